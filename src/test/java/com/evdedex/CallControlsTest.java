package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Group calls, the controls on the call screen and the call history panel; the peers are played on the relay stand-in. */
public class CallControlsTest extends AppTestBase {

    private static final String AUDIO_ANSWER = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=ice-ufrag:peer\r\na=mid:0\r\na=sendrecv\r\n";

    @Before
    public void microphone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void endLeftoverCall() {
        if (P2PVoiceCallManager.getActiveCallInstance() != null) P2PVoiceCallManager.getActiveCallInstance().endCallAndCleanup(null, false);
        idle(100);
    }

    @Test
    public void aGroupVoiceCallRingsTwoMembersAndAThirdIsAddedOnceItIsAnswered() throws Exception {
        MainActivity main = register("081200000031", "alice", "123456");
        String bob = friend(main, "bob"), carol = friend(main, "carol"), dave = friend(main, "dave");
        String gid = "GRP_" + UUID.randomUUID();
        LocalRepo.getInstance(main).createGroup(gid, "Chess", "", "", DeviceHelper.getDeviceID(main),
                new ArrayList<>(List.of(DeviceHelper.getDeviceID(main), bob, carol)), "ACCEPTED");

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(main, ChatActivity.class).putExtra("peer_id", gid).putExtra("peer_name", "Chess")).setup().get();
        idle(500);
        chat.findViewById(R.id.btn_header_voice_call).performClick();
        View picker = dialogRoot();
        assertTrue(visibleTexts(picker).contains("Group Voice Call"));
        ListView members = find(picker, ListView.class);
        assertEquals(2, members.getAdapter().getCount());
        for (int i = 0; i < 2; i++) find(members.getAdapter().getView(i, null, members), CheckBox.class).performClick();
        click(picker, "Start Call");

        VoiceCallActivity screen = open(VoiceCallActivity.class);
        waitFor(() -> relayedTypes(bob).contains("SYS_CALL_OFFER") && relayedTypes(carol).contains("SYS_CALL_OFFER"));
        View add = buttons(screen).getChildAt(1);
        assertEquals(View.GONE, add.getVisibility());

        peerSends(main, bob, "SYS_CALL_ANSWER", AUDIO_ANSWER);
        waitFor(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        View invite = dialogRoot();
        assertTrue(visibleTexts(invite).contains("Add Participant to Call"));
        ListView others = find(invite, ListView.class);
        assertEquals(1, others.getAdapter().getCount());
        others.performItemClick(others.getAdapter().getView(0, null, others), 0, 0);

        waitFor(() -> relayedTypes(dave).contains("SYS_VOICE_CALL_REQUEST") && relayedTypes(dave).contains("SYS_CALL_OFFER"));
        waitFor(() -> count(dave, "SYS_CALL_PARTICIPANT_JOINED") == 2
                && count(bob, "SYS_CALL_PARTICIPANT_JOINED") == 2 && count(carol, "SYS_CALL_PARTICIPANT_JOINED") == 2);
        idle(300);
        assertTrue(visibleTexts(screen.getWindow().getDecorView()).contains("dave"));
        assertEquals(3, P2PVoiceCallManager.getActiveCallInstance().getParticipantsList().size());
    }

    @Test
    public void muteAndTheSpeakerToggleOnAnAnsweredCallThenHangUpTellsThePeer() throws Exception {
        MainActivity main = register("081200000032", "alice", "123456");
        String bob = friend(main, "bob");
        P2PVoiceCallManager.initiateCall(main, bob, "bob");
        VoiceCallActivity screen = open(VoiceCallActivity.class);
        waitFor(() -> relayedTypes(bob).contains("SYS_CALL_OFFER"));
        peerSends(main, bob, "SYS_CALL_ANSWER", AUDIO_ANSWER);
        waitFor(() -> visibleTexts(screen.getWindow().getDecorView()).contains("Connected..."));
        LinearLayout buttons = buttons(screen);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);

        assertFalse(audio.isSpeakerphoneOn());
        buttons.getChildAt(0).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        buttons.getChildAt(4).performClick();
        waitFor(() -> WebRtcMediaProvider.getExistingInstance() != null);
        assertFalse(WebRtcMediaProvider.getExistingInstance().getLocalAudioTrack().enabled());
        buttons.getChildAt(4).performClick();
        assertTrue(WebRtcMediaProvider.getExistingInstance().getLocalAudioTrack().enabled());

        buttons.getChildAt(3).performClick();
        idle(300);
        assertTrue(screen.isFinishing());
        assertNull(P2PVoiceCallManager.getActiveCallInstance());
        assertFalse(audio.isSpeakerphoneOn());
        waitFor(() -> relayedTypes(bob).contains("SYS_CALL_HANGUP"));
        assertEquals("OUTGOING", LocalRepo.getInstance(main).getCallLogsForPeer(bob).get(0).get("direction"));
    }

    @Test
    public void callHistoryListsEachPeerOpensTheirCallsAndClearsThem() throws Exception {
        MainActivity main = register("081200000033", "alice", "123456");
        String bob = friend(main, "bob"), carol = friend(main, "carol");
        LocalRepo repo = LocalRepo.getInstance(main);
        repo.recordCallLog(bob, "VOICE", "OUTGOING", 65);
        repo.recordCallLog(bob, "VIDEO", "MISSED", 0);
        repo.recordCallLog(carol, "VOICE", "INCOMING", 5);

        main.findViewById(R.id.side_call_history).performClick();
        idle(1000);
        ListView rows = find(main.activityPanelContainer, ListView.class);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        idle(300);
        List<String> panel = visibleTexts(rows);
        assertTrue(panel.toString(), panel.indexOf("bob") >= 0 && panel.indexOf("carol") > panel.indexOf("bob"));
        assertTrue(panel.get(panel.indexOf("bob") + 1), panel.get(panel.indexOf("bob") + 1).startsWith("Total: 2 calls"));

        for (int i = 0; i < rows.getChildCount(); i++) {
            if (findText(rows.getChildAt(i), "bob") != null) rows.getChildAt(i).performClick();
        }
        View history = dialogRoot();
        idle(300);
        List<String> calls = visibleTexts(history);
        assertTrue(calls.toString(), calls.contains("Peer Call History") && calls.contains("Voice Outgoing Call") && calls.contains("Video Missed Call"));
        assertTrue(calls.toString(), calls.stream().anyMatch(t -> t.endsWith(" • 01:05")));

        click(history, "Clear");
        assertTrue(repo.getCallLogsForPeer(bob).isEmpty());
        assertEquals(1, repo.getCallLogsForPeer(carol).size());
        ListView after = find(main.activityPanelContainer, ListView.class);
        waitFor(() -> after.getAdapter() != null && after.getAdapter().getCount() == 1);
        idle(300);
        assertFalse(visibleTexts(after).contains("bob"));
    }

    // ---------------------------------------------------------------- helpers

    /** A call signal from the peer as it comes off the relay, encrypted for this device. */
    private static void peerSends(MainActivity main, String peer, String type, String sdp) throws Exception {
        String me = DeviceHelper.getDeviceID(main);
        String body = new JSONObject().put("sdp", sdp).put("sender_id", peer).toString();
        SyncRelayManager.handleDispatchedTierMessage(main, LocalRepo.getInstance(main), peer, type,
                SecurityHelper.encryptPayloadE2EE(main, body, me), null);
        idle(300);
    }

    /** The call screen's button row: route, add, pick up, hang up, mute. */
    private static LinearLayout buttons(VoiceCallActivity screen) {
        ViewGroup card = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        card = (ViewGroup) card.getChildAt(0);
        return (LinearLayout) card.getChildAt(card.getChildCount() - 1);
    }

    private static int count(String device, String type) {
        return relayed(device, type).size();
    }
}
