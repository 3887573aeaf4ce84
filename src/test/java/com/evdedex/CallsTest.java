package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Voice and video calls through the app's entry points, with bob as the peer on the relay stand-in. */
public class CallsTest extends AppTestBase {

    /** A caller's offer as the org.webrtc stand-in reads it: audio, and video for a video call. */
    private static final String AUDIO_OFFER = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=ice-ufrag:bobf\r\na=mid:0\r\na=sendrecv\r\n";
    private static final String VIDEO_OFFER = AUDIO_OFFER + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=ice-ufrag:bobf\r\na=mid:1\r\na=sendrecv\r\n";

    private String bob;

    @Before
    public void micAndCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        MainActivity.clearPendingCall();
    }

    @After
    public void endLeftoverCalls() {
        if (P2PVoiceCallManager.getActiveCallInstance() != null) P2PVoiceCallManager.getActiveCallInstance().endCallAndCleanup(null, false);
        if (P2PVideoCallManager.getActiveVideoCallInstance() != null) P2PVideoCallManager.getActiveVideoCallInstance().endCallAndCleanup(null, false);
        MainActivity.clearPendingCall();
        idle(100);
    }

    @Test
    public void outgoingVoiceCallFromTheChatHeaderRingsAndEndsWithACallLogEntry() throws Exception {
        MainActivity main = loggedInWithFriendBob("081200000021");
        MainActivity.launchChatActivity(main, bob, "bob");
        open(ChatActivity.class).findViewById(R.id.btn_header_voice_call).performClick();
        VoiceCallActivity screen = open(VoiceCallActivity.class);
        waitFor(() -> visibleTexts(screen.getWindow().getDecorView()).contains("Ringing..."));
        assertTrue(relayedTo(bob).contains("SYS_CALL_OFFER"));

        screen.getOnBackPressedDispatcher().onBackPressed();
        idle(300);
        assertNull(P2PVoiceCallManager.getActiveCallInstance());
        assertCallLog("VOICE", "OUTGOING");
        waitFor(() -> relayedTo(bob).contains("SYS_CALL_HANGUP"));
    }

    @Test
    public void incomingVideoOfferAsksForThePinThenOpensTheCallScreenWithTheCallersName() throws Exception {
        MainActivity main = loggedInWithFriendBob("081200000022");
        receiveOffer(main, true);
        assertTrue(visibleTexts(main.getWindow().getDecorView()).toString().contains("Incoming Video Call from bob"));

        typePin(main, "123456");
        waitFor(() -> MainActivity.isAuthenticated);
        VideoCallActivity screen = open(VideoCallActivity.class);
        List<String> texts = visibleTexts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("bob") && texts.contains("Incoming Video Call..."));

        P2PVideoCallManager.getActiveVideoCallInstance().acceptIncomingVideoCall();
        waitFor(() -> relayedTo(bob).contains("SYS_CALL_ANSWER"));
    }

    @Test
    public void aWrongPinRejectsTheWaitingCallAsMissedAndHangsUpOnTheCaller() throws Exception {
        MainActivity main = loggedInWithFriendBob("081200000023");
        receiveOffer(main, true);
        typePin(main, "654321");
        assertFalse(MainActivity.isAuthenticated);
        assertTrue(visibleTexts(dialogRoot()).contains("Unauthorized Access"));
        assertNull(P2PVideoCallManager.getActiveVideoCallInstance());
        assertCallLog("VIDEO", "MISSED");
        waitFor(() -> relayedTo(bob).contains("SYS_CALL_HANGUP"));
    }

    @Test
    public void anUnansweredCallGivesUpAfter25Seconds() throws Exception {
        MainActivity main = loggedInWithFriendBob("081200000024");
        P2PVoiceCallManager.initiateCall(main, bob, "bob");
        idle(24000);
        assertNotNull(P2PVoiceCallManager.getActiveCallInstance());
        waitFor(() -> P2PVoiceCallManager.getActiveCallInstance() == null); // the timer may start a moment after the call
        assertCallLog("VOICE", "OUTGOING");
        waitFor(() -> relayedTo(bob).contains("SYS_CALL_HANGUP"));
    }

    @Test
    public void aNetworkChangeOnAnAnsweredVoiceCallSendsTheCallerAFreshOffer() throws Exception {
        MainActivity main = loggedInWithFriendBob("081200000025");
        receiveOffer(main, false);
        P2PVoiceCallManager call = P2PVoiceCallManager.getActiveCallInstance();
        call.acceptIncomingCall();
        waitFor(() -> relayedTo(bob).contains("SYS_CALL_ANSWER") && relayedTo(bob).contains("SYS_ICE_CANDIDATE"));
        assertFalse(relayedTo(bob).contains("SYS_CALL_OFFER"));
        call.onNetworkChangedRebindSockets();
        waitFor(() -> relayedTo(bob).contains("SYS_CALL_OFFER"));
    }

    private MainActivity loggedInWithFriendBob(String phone) throws Exception {
        MainActivity main = register(phone, "alice", "123456");
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        String publicKey = java.util.Base64.getEncoder().encodeToString(gen.generateKeyPair().getPublic().getEncoded());
        bob = UUID.randomUUID().toString();
        LocalRepo.getInstance(main).addPeerFriend(bob, "bob", "081299990000", publicKey);
        return main;
    }

    /** Bob's offer as it comes off the relay: encrypted for this device, handed to the relay dispatcher. */
    private void receiveOffer(MainActivity main, boolean video) throws Exception {
        String me = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(main));
        String offer = new JSONObject().put("sdp", video ? VIDEO_OFFER : AUDIO_OFFER).put("sender_id", bob)
                .put("caller_id", bob).put("is_video", video).toString();
        SyncRelayManager.handleDispatchedTierMessage(main, LocalRepo.getInstance(main), bob, "SYS_CALL_OFFER",
                SecurityHelper.encryptPayloadE2EE(main, offer, me), null);
        idle(500);
    }

    private void assertCallLog(String type, String direction) {
        ArrayList<HashMap<String, Object>> logs = LocalRepo.getInstance(RuntimeEnvironment.getApplication()).getCallLogsForPeer(bob);
        assertEquals(logs.toString(), 1, logs.size());
        assertEquals(type + " " + direction, logs.get(0).get("call_type") + " " + logs.get(0).get("direction"));
    }

    /** Opens the next activity the app started of the given class, as Android would. */
    private static <T extends Activity> T open(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull("no " + type.getSimpleName() + " was started", intent);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(300);
        return activity;
    }

    /** The message types waiting on the relay for a device, as it would fetch them. */
    private static List<String> relayedTo(String devId) {
        List<String> types = new ArrayList<>();
        for (JSONObject m : relayed(devId, null)) types.add(m.optString("msg_type"));
        return types;
    }
}
