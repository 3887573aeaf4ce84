package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.security.KeyPair;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

/** Voice and video calls through the app's entry points, with bob as the peer on the relay stand-in. */
public class CallsTest extends AppTestBase {

    /** A caller's offer as WebRtcClient's comes out of the org.webrtc stand-in: its audio track, and its video track for a video call. */
    private static final String CALLER_ICE = "c=IN IP4 0.0.0.0\r\na=ice-ufrag:bobfBobf\r\na=ice-pwd:bobfBobfBobfBobfBobfBobf\r\na=ice-options:trickle\r\n"
            + "a=fingerprint:sha-256 3A:1F:5C:88:0D:E2:47:B9:6A:C4:13:7E:F0:29:D5:8B:64:A7:1E:C3:92:5F:08:BD:E6:31:7C:A4:0B:D9:52:8E\r\na=setup:actpass\r\n";
    private static final String AUDIO_SECTION = "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" + CALLER_ICE + "a=mid:0\r\na=sendrecv\r\na=msid:ARDAMS ARDAMSa0\r\n"
            + "a=rtcp-mux\r\na=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n";
    private static final String VIDEO_SECTION = "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" + CALLER_ICE + "a=mid:1\r\na=sendrecv\r\na=msid:ARDAMS ARDAMSv0\r\n"
            + "a=rtcp-mux\r\na=rtpmap:96 VP8/90000\r\na=rtcp-fb:96 nack\r\n";
    private static final String HEADER = "v=0\r\no=- 7301496285503427915 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n";
    private static final String AUDIO_OFFER = HEADER + "a=group:BUNDLE 0\r\na=extmap-allow-mixed\r\na=msid-semantic: WMS ARDAMS\r\n" + AUDIO_SECTION;
    private static final String VIDEO_OFFER = HEADER + "a=group:BUNDLE 0 1\r\na=extmap-allow-mixed\r\na=msid-semantic: WMS ARDAMS\r\n" + AUDIO_SECTION + VIDEO_SECTION;

    private String bob;
    private KeyPair bobKeys;

    @Before
    public void micCameraAndSpeaker() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0)); // plays the app's sounds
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
        assertTrue(relayedTypes(bob).contains("SYS_CALL_OFFER"));

        screen.getOnBackPressedDispatcher().onBackPressed();
        idle(300);
        assertNull(P2PVoiceCallManager.getActiveCallInstance());
        assertCallLog("VOICE", "OUTGOING");
        waitFor(() -> relayedTypes(bob).contains("SYS_CALL_HANGUP"));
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
        waitFor(() -> relayedTypes(bob).contains("SYS_CALL_ANSWER"));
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
        waitFor(() -> relayedTypes(bob).contains("SYS_CALL_HANGUP"));
    }

    @Test
    public void anUnansweredCallGivesUpAfter25Seconds() throws Exception {
        MainActivity main = loggedInWithFriendBob("081200000024");
        P2PVoiceCallManager.initiateCall(main, bob, "bob");
        idle(24000);
        assertNotNull(P2PVoiceCallManager.getActiveCallInstance());
        waitFor(() -> P2PVoiceCallManager.getActiveCallInstance() == null); // the timer may start a moment after the call
        assertCallLog("VOICE", "OUTGOING");
        waitFor(() -> relayedTypes(bob).contains("SYS_CALL_HANGUP"));
    }

    @Test
    public void aNetworkChangeOnAnAnsweredVoiceCallSendsTheCallerAFreshOffer() throws Exception {
        MainActivity main = loggedInWithFriendBob("081200000025");
        receiveOffer(main, false);
        P2PVoiceCallManager call = P2PVoiceCallManager.getActiveCallInstance();
        call.acceptIncomingCall();
        waitFor(() -> relayedTypes(bob).contains("SYS_CALL_ANSWER") && relayedTypes(bob).contains("SYS_ICE_CANDIDATE"));
        assertFalse(relayedTypes(bob).contains("SYS_CALL_OFFER"));
        call.onNetworkChangedRebindSockets();
        waitFor(() -> relayedTypes(bob).contains("SYS_CALL_OFFER"));
    }

    @Test
    public void anUnansweredVideoCallGivesUpAfter25SecondsEvenWhenItsRingbackThreadRunsLate() throws Exception {
        MainActivity main = loggedInWithFriendBob("081200000026");
        MainActivity.launchChatActivity(main, bob, "bob");
        View videoButton = open(ChatActivity.class).findViewById(R.id.btn_header_video_call);
        // While the tap holds the main message queue, the ringback thread's stopRingtoneSound waits
        // and so runs after the no-answer timer is armed, as it does on a busy phone.
        synchronized (Looper.getMainLooper().getQueue()) {
            videoButton.performClick();
        }
        waitFor(() -> !ShadowToneGenerator.getPlayedTones().isEmpty()); // the ringback thread has run
        idle(24000);
        assertNotNull(P2PVideoCallManager.getActiveVideoCallInstance());
        idle(1500);
        assertNull(P2PVideoCallManager.getActiveVideoCallInstance());
        assertCallLog("VIDEO", "OUTGOING");
        waitFor(() -> relayedTypes(bob).contains("SYS_CALL_HANGUP"));
    }

    @Test
    public void incomingVoiceAndVideoCallsEachPostAFullScreenCallNotification() throws Exception {
        MainActivity main = loggedInWithFriendBob("081200000027");
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        receiveOffer(main, false);
        assertCallNotification(nm, 9901, "CM_Voice_Call_Channel_V24", "VOICE_CALL");
        P2PVoiceCallManager.getActiveCallInstance().endCallAndCleanup(null, false);
        assertNull(shadowOf(nm).getNotification(9901));

        receiveOffer(main, true);
        assertCallNotification(nm, 9902, "CM_Video_Call_Channel_V24", "VIDEO_CALL");
        String[] asked = main.getPackageManager().getPackageInfo(main.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(List.of(asked).contains(Manifest.permission.USE_FULL_SCREEN_INTENT));
    }

    @Test
    public void aPeersScreenShareLocksTheShareButtonWithANoticeAndItsStopFreesIt() throws Exception {
        VideoCallActivity screen = answeredVideoCall("081200000028");
        MainActivity main = MainActivity.activeMainActivityInstance;
        ImageView share = ReflectionHelpers.getField(screen, "btnScreenShare");
        fromBob(main, "SYS_SCREEN_SHARE_START", bob + "|||bob");
        waitFor(() -> share.getAlpha() == 0.5f);
        assertTrue(visibleTexts(dialogRoot()).contains("bob started sharing their screen."));
        share.performClick();
        assertTrue(visibleTexts(dialogRoot()).contains("bob is currently sharing their screen. Please wait until they finish."));

        fromBob(main, "SYS_SCREEN_SHARE_STOP", bob + "|||");
        waitFor(() -> share.getAlpha() == 1f);
        assertTrue(visibleTexts(dialogRoot()).contains("Screen sharing ended. You can now share your screen."));
    }

    @Test
    public void sharingTheScreenInAVideoCallTellsThePeerWhenItStartsAndStops() throws Exception {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics(); // the phone's camera
        shadowOf(camera).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", camera);
        VideoCallActivity screen = answeredVideoCall("081200000029");
        ImageView share = ReflectionHelpers.getField(screen, "btnScreenShare");
        share.performClick();
        ShadowActivity.IntentForResult ask;
        do {
            ask = shadowOf(screen).getNextStartedActivityForResult();
            assertNotNull("no screen capture was asked for", ask);
        } while (ask.requestCode < 0); // plain starts, such as this call screen's own
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());
        idle(300);
        assertTrue(P2PVideoCallManager.getActiveVideoCallInstance().isLocalScreenSharing());
        String me = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(screen)).toLowerCase();
        waitFor(() -> !relayed(bob, "SYS_SCREEN_SHARE_START").isEmpty());
        assertTrue(openAsBob(relayed(bob, "SYS_SCREEN_SHARE_START").get(0)).startsWith(me + "|||"));

        share.performClick();
        assertFalse(P2PVideoCallManager.getActiveVideoCallInstance().isLocalScreenSharing());
        waitFor(() -> !relayed(bob, "SYS_SCREEN_SHARE_STOP").isEmpty());
        assertEquals(me + "|||", openAsBob(relayed(bob, "SYS_SCREEN_SHARE_STOP").get(0)));
    }

    @Test
    public void anotherFriendsOfferDuringAnAnsweredVideoCallIsNeitherAnsweredNorAppliedToTheCall() throws Exception {
        answeredVideoCall("081200000090");
        MainActivity main = MainActivity.activeMainActivityInstance;
        String carol = friend(main, "carol");
        receiveOffer(main, carol, true);
        idle(1000);
        assertTrue(relayed(carol, "SYS_CALL_ANSWER").isEmpty());
        assertEquals(java.util.Collections.singleton(bob), P2PVideoCallManager.getActiveVideoCallInstance().getPeerClients().keySet());
        assertEquals(1, relayed(bob, "SYS_CALL_ANSWER").size());
    }

    @Test
    public void aGroupPickedInCallHistorysStartCallOpensTheParticipantPicker() throws Exception {
        MainActivity main = loggedInWithFriendBob("081200000030");
        LocalRepo repo = LocalRepo.getInstance(main);
        String carol = UUID.randomUUID().toString();
        repo.addPeerFriend(carol, "carol", "081299990001", java.util.Base64.getEncoder().encodeToString(bobKeys.getPublic().getEncoded()));
        String me = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(main)).toLowerCase();
        repo.createGroup("GRP_" + UUID.randomUUID(), "Chess", "", "", me, new ArrayList<>(List.of(me, bob, carol)), "ACCEPTED");

        main.findViewById(R.id.side_call_history).performClick();
        idle(1000);
        main.findViewById(R.id.btn_sidebar_add_action).performClick();
        View start = dialogRoot();
        assertTrue(visibleTexts(start).contains("Start Call"));
        ListView targets = find(start, ListView.class);
        targets.performItemClick(targets.getChildAt(0), 0, 0); // groups come first
        find(start, ImageButton.class).performClick();             // the voice call button
        idle(300);

        View picker = dialogRoot();
        assertTrue(visibleTexts(picker).toString(), visibleTexts(picker).contains("Group Voice Call"));
        assertEquals(2, find(picker, ListView.class).getAdapter().getCount());
    }

    @Test
    public void aCallFromAChatLeavesItsOfferSealedForTheCalleeInTheRealtimeDatabaseAndTheCalleeRingsOnce() throws Exception {
        MainActivity main = loggedInWithFriendBob("081200000031");
        String me = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(main)).toLowerCase();
        MainActivity.launchChatActivity(main, bob, "bob");
        open(ChatActivity.class).findViewById(R.id.btn_header_voice_call).performClick();
        waitFor(() -> offerAt(bob) != null && relayedTypes(bob).contains("SYS_CALL_OFFER"));
        JSONObject written = new JSONObject(openAsBob(offerAt(bob)));
        JSONObject relayedOffer = new JSONObject(openAsBob(relayed(bob, "SYS_CALL_OFFER").get(0)));
        assertEquals(me, written.getString("caller_id"));
        assertFalse(written.getBoolean("is_video"));
        assertTrue(written.getString("sdp").startsWith("v=0"));
        assertEquals(relayedOffer.getString("sdp"), written.getString("sdp"));
        P2PVoiceCallManager.getActiveCallInstance().endCallAndCleanup(null, false);

        // This phone as a callee: bob's call arrives both ways, through SyncService's database
        // listener and through the relay, and rings once.
        ShadowSettings.setCanDrawOverlays(true);
        String offer = new JSONObject().put("sdp", AUDIO_OFFER).put("sender_id", bob).put("caller_id", bob).put("is_video", false).toString();
        signaling(me).child("offer").setValue(SecurityHelper.encryptPayloadE2EE(main, offer, me));
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
        try {
            waitFor(() -> offerAt(me) == null && P2PVoiceCallManager.getActiveCallInstance() != null);
            receiveOffer(main, false);
            idle(500);
            int rings = 0;
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if ("VOICE_CALL".equals(i.getStringExtra("target_panel"))) rings++;
            }
            assertEquals(1, rings);
        } finally { // once its startup has run out, so that no LAN listener outlives the service
            waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "SyncServiceStartup".equals(t.getName())));
            service.destroy();
        }
    }

    private MainActivity loggedInWithFriendBob(String phone) throws Exception {
        MainActivity main = register(phone, "alice", "123456");
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        bobKeys = gen.generateKeyPair();
        String publicKey = java.util.Base64.getEncoder().encodeToString(bobKeys.getPublic().getEncoded());
        bob = UUID.randomUUID().toString();
        LocalRepo.getInstance(main).addPeerFriend(bob, "bob", "081299990000", publicKey);
        return main;
    }

    /** Bob's offer as it comes off the relay: encrypted for this device, handed to the relay dispatcher. */
    private void receiveOffer(MainActivity main, boolean video) throws Exception {
        receiveOffer(main, bob, video);
    }

    /** A friend's offer, as bob's above. */
    private static void receiveOffer(MainActivity main, String from, boolean video) throws Exception {
        String me = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(main));
        String offer = new JSONObject().put("sdp", video ? VIDEO_OFFER : AUDIO_OFFER).put("sender_id", from)
                .put("caller_id", from).put("is_video", video).toString();
        SyncRelayManager.handleDispatchedTierMessage(main, LocalRepo.getInstance(main), from, "SYS_CALL_OFFER",
                SecurityHelper.encryptPayloadE2EE(main, offer, me), null);
        idle(500);
    }

    private void assertCallLog(String type, String direction) {
        ArrayList<HashMap<String, Object>> logs = LocalRepo.getInstance(RuntimeEnvironment.getApplication()).getCallLogsForPeer(bob);
        assertEquals(logs.toString(), 1, logs.size());
        assertEquals(type + " " + direction, logs.get(0).get("call_type") + " " + logs.get(0).get("direction"));
    }

    /** An incoming video call from bob, past the PIN, its screen open and picked up. */
    private VideoCallActivity answeredVideoCall(String phone) throws Exception {
        MainActivity main = loggedInWithFriendBob(phone);
        receiveOffer(main, true);
        typePin(main, "123456");
        waitFor(() -> MainActivity.isAuthenticated);
        VideoCallActivity screen = open(VideoCallActivity.class);
        ((View) ReflectionHelpers.getField(screen, "btnPickUpCall")).performClick();
        idle(300);
        assertTrue(P2PVideoCallManager.getActiveVideoCallInstance().isCallActive());
        return screen;
    }

    /** A system message from bob, sealed to this device, as the relay poll hands it on. */
    private void fromBob(MainActivity main, String type, String payload) {
        String me = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(main));
        SyncRelayManager.handleDispatchedTierMessage(main, LocalRepo.getInstance(main), bob, type,
                SecurityHelper.encryptPayloadE2EE(main, payload, me), null);
        idle(300);
    }

    private void assertCallNotification(NotificationManager nm, int id, String channel, String panel) {
        Notification n = shadowOf(nm).getNotification(id);
        assertNotNull("no call notification " + id, n);
        assertNotNull("not ringing", ReflectionHelpers.getStaticField(SoundManager.class, "activeRingtonePlayer"));
        assertEquals(channel, n.getChannelId());
        assertNotNull(n.fullScreenIntent);
        assertEquals(panel, shadowOf(n.fullScreenIntent).getSavedIntent().getStringExtra("target_panel"));
    }

    /** What bob reads of a payload sealed to him: a relayed message's, or a sealed string. */
    private String openAsBob(Object sealed) {
        String wire = sealed instanceof JSONObject ? ((JSONObject) sealed).optString("payload") : (String) sealed;
        SecurityHelper.setEphemeralLocalPrivateKey(bobKeys.getPrivate());
        try {
            return SecurityHelper.decryptPayloadE2EE(RuntimeEnvironment.getApplication(), wire);
        } finally {
            SecurityHelper.clearEphemeralLocalPrivateKey();
        }
    }

    /** webrtc_signaling/<device> in the realtime database SyncService listens to. */
    private static DatabaseReference signaling(String device) {
        return FirebaseDatabase.getInstance("https://sync-project.firebaseio.example/").getReference("webrtc_signaling").child(device);
    }

    /** The offer waiting at webrtc_signaling/<device>/offer, or null. */
    private static String offerAt(String device) {
        Object[] held = {null};
        ValueEventListener read = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { held[0] = s.getValue(); }
            @Override public void onCancelled(DatabaseError e) { }
        };
        signaling(device).child("offer").addValueEventListener(read);
        idle(10);
        signaling(device).child("offer").removeEventListener(read);
        return (String) held[0];
    }

}
