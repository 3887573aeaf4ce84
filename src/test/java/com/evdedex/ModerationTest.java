package com.evdedex;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.evdedex.standin.RelayServer;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.FormBody;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Reports of illegal content and of bugs, and what the server's moderators (played through the relay stand-in) send back. */
public class ModerationTest extends AppTestBase {

    private static final String BOB = UUID.randomUUID().toString();

    @Test
    public void aFriendsMessageReportedFromTheChatReachesTheModeratorsBoundToIt() {
        ChatActivity chat = chatWithBobsMessage("081400000001", "buy stolen cards here");
        long msgId = Long.parseLong(LocalRepo.getInstance(chat).getLastChat(BOB).get("id"));
        longPress(chat, "buy stolen cards here");
        clickRow(dialogRoot(), "Report Illegal Content");
        click(dialogRoot(), "Report");
        find(dialogRoot(), EditText.class).setText("selling stolen card numbers");
        click(dialogRoot(), "Submit Report");
        waitFor(() -> visibleTexts(dialogRoot()).contains("Report Submitted"));

        List<Map<String, String>> reports = RelayServer.reports();
        assertEquals(1, reports.size());
        Map<String, String> report = reports.get(0);
        assertEquals(DeviceHelper.getDeviceID(chat) + " against " + BOB + ": selling stolen card numbers",
                report.get("reporter") + " against " + report.get("reported") + ": " + report.get("topic"));
        assertEquals(String.valueOf(msgId), bindings(chat).getString(report.get("report_uuid"), null));
    }

    @Test
    public void theReportsPanelSendsAnAppealAndResolvesAReportWhoseMessageIsGone() {
        MainActivity main = register("081400000002", "alice", "123456");
        String me = DeviceHelper.getDeviceID(main);
        String carol = UUID.randomUUID().toString();
        String against = fileReport(carol, me, "threats");
        String mine = fileReport(me, carol, "scam links");
        RelayServer.reviewReport(against, "VALID", "");
        RelayServer.reviewReport(mine, "VALID", "");
        LocalRepo repo = LocalRepo.getInstance(main);
        long msgId = repo.saveChatWithStatus(carol, carol, "TEXT", ChatTextHelper.buildMessageRefTag() + "free money", null, 2);
        bindings(main).edit().putString(mine, String.valueOf(msgId)).commit(); // as the report from the chat left it
        repo.deleteSingleChatMessage(msgId); // carol deleted it for everyone

        main.findViewById(R.id.side_miscellaneous).performClick();
        idle(1000);
        clickRow(main.activityPanelContainer, "Illegal Reports");
        View panel = dialogRoot();
        waitFor(() -> findText(panel, "ACTION REQUIRED (REPORTED)") != null && findText(panel, "YOUR REPORT (REPORTER)") != null);
        clickRow(panel, "threats");
        click(dialogRoot(), "Submit Appeal");
        find(dialogRoot(), EditText.class).setText("it was a quote from a film");
        click(dialogRoot(), "Submit");
        waitFor(() -> visibleTexts(dialogRoot()).contains("Appeal submitted successfully."));
        assertEquals("it was a quote from a film", report(against).get("appeal_text"));

        clickRow(panel, "scam links");
        click(dialogRoot(), "Verify Deletion Now");
        waitFor(() -> visibleTexts(dialogRoot()).contains("Case Resolved"));
        assertEquals("RESOLVED", report(mine).get("status"));
    }

    @Test
    public void afterLoginTheWarningVerdictAndBugReplyShowAndTheWarningIsAppealed() {
        MainActivity first = register("081400000003", "alice", "123456");
        String me = DeviceHelper.getDeviceID(first);
        String carol = UUID.randomUUID().toString();
        String against = fileReport(carol, me, "threats");
        RelayServer.reviewReport(against, "VALID", "");
        RelayServer.reviewReport(fileReport(me, carol, "scam links"), "VALID", "");
        JSONObject bug = NetworkHelper.postForm(MainActivity.API_URL + "submit_report.php", new FormBody.Builder()
                .add("dev_id", me).add("action", "report_bug").add("reporter_dev_id", me).add("bug_text", "crash").build());
        RelayServer.answerBug(bug.optString("bug_id"), "Fixed in the next release.");
        first.finish();
        MainActivity.isAuthenticated = false;

        MainActivity main = launch();
        typePin(main, "123456");
        waitFor(() -> shown("Illegal Content Warning") != null && shown("Report Validated by Moderator") != null
                && shown("Bug Report Response") != null);
        click(shown("Illegal Content Warning"), "Appeal");
        find(dialogRoot(), EditText.class).setText("it was a quote from a film");
        click(dialogRoot(), "Submit");
        waitFor(() -> "it was a quote from a film".equals(report(against).get("appeal_text")));
    }

    @Test
    public void aBugReportFromTheChatIsFiledForTheDevelopers() {
        ChatActivity chat = chatWithBobsMessage("081400000004", "did you get my photo?");
        longPress(chat, "did you get my photo?");
        clickRow(dialogRoot(), "Report Bug");
        click(dialogRoot(), "Report");
        find(dialogRoot(), EditText.class).setText("photos never finish downloading");
        click(dialogRoot(), "Ok");
        waitFor(() -> visibleTexts(dialogRoot()).contains("Bug Report Received"));
        List<Map<String, String>> bugs = RelayServer.submissions("report_bug");
        assertEquals(1, bugs.size());
        assertEquals(DeviceHelper.getDeviceID(chat) + ": photos never finish downloading",
                bugs.get(0).get("reporter_dev_id") + ": " + bugs.get(0).get("bug_text"));
    }

    // ---------------------------------------------------------------- helpers

    /** Registers alice with bob as a friend, puts a message from bob in their chat and opens it. */
    private static ChatActivity chatWithBobsMessage(String phone, String text) {
        MainActivity main = register(phone, "alice", "123456");
        LocalRepo repo = LocalRepo.getInstance(main);
        repo.addPeerFriend(BOB, "bob", "081499999999", "");
        repo.saveChatWithStatus(BOB, BOB, "TEXT", ChatTextHelper.buildMessageRefTag() + text, null, 2);
        Intent open = new Intent(main, ChatActivity.class).putExtra("peer_id", BOB).putExtra("peer_name", "bob");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        waitFor(() -> findText(chat.getWindow().getDecorView(), text) != null);
        return chat;
    }

    /** The showing dialog with the given title, or null. */
    private static View shown(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && findText(d.getWindow().getDecorView(), title) != null) return d.getWindow().getDecorView();
        }
        return null;
    }

    /** A report filed at the server by one device against another, as the reporter's app files it; its id. */
    private static String fileReport(String reporter, String reported, String topic) {
        JSONObject res = NetworkHelper.postForm(MainActivity.API_URL + "submit_report.php", new FormBody.Builder()
                .add("dev_id", reporter).add("action", "report_illegal").add("reporter_dev_id", reporter)
                .add("reported_dev_id", reported).add("report_desc", topic).add("screenshot_data", "").build());
        return res.optString("report_id");
    }

    private static Map<String, String> report(String id) {
        return RelayServer.reports().stream().filter(r -> id.equals(r.get("report_uuid"))).findFirst().orElse(null);
    }

    private static SharedPreferences bindings(Context app) {
        return app.getSharedPreferences("ReportBindings", Context.MODE_PRIVATE);
    }
}
