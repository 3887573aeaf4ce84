package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GroupManagerTest extends AppTestBase {

    @Test
    public void creatingAGroupWithTwoFriendsListsItAndSendsItToEach() throws Exception {
        MainActivity activity = register("081200000001", "alice", "123456");
        String bob = friend(activity, "bob");
        String carol = friend(activity, "carol");

        activity.findViewById(R.id.side_group).performClick();
        idle(1000);
        activity.findViewById(R.id.btn_sidebar_add_action).performClick();
        ((View) findText(dialogRoot(), "Create New Group").getParent()).performClick(); // the row takes the tap
        idle(300);
        View form = dialogRoot();
        find(form, EditText.class).setText("\u202EHiking\u0007 Club");
        click(form, "Create");

        ListView candidates = find(dialogRoot(), ListView.class);
        assertEquals(2, candidates.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            find(candidates.getAdapter().getView(i, null, candidates), CheckBox.class).performClick();
        }
        click(dialogRoot(), "Ok");

        ListView groups = activity.findViewById(R.id.lv_groups);
        waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 1);
        idle(500);
        assertTrue(visibleTexts(groups).toString(), visibleTexts(groups).contains("Hiking Club"));
        assertTrue(visibleTexts(groups).contains("3 members"));

        String me = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(activity)).toLowerCase();
        for (String peer : new String[]{bob, carol}) {
            List<JSONObject> sent = new ArrayList<>();
            waitFor(() -> {
                sent.clear();
                sent.addAll(relayed(peer, "SYS_GROUP_CREATE"));
                return !sent.isEmpty();
            });
            assertEquals(1, sent.size());
            assertEquals(me, sent.get(0).getString("sender_id").toLowerCase());
            assertTrue(sent.get(0).getString("payload").startsWith("[E2EE_V2]:"));
        }
    }

    @Test
    public void membersAddedLaterAreInvitedWhileTheOthersGetTheNewList() throws Exception {
        MainActivity activity = register("081200000003", "alice", "123456");
        LocalRepo repo = LocalRepo.getInstance(activity);
        String bob = friend(activity, "bob");
        String carol = friend(activity, "carol");
        String me = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(activity)).toLowerCase();
        String gid = "GRP_" + UUID.randomUUID();
        repo.createGroup(gid, "Chess", "", "", me, new ArrayList<>(List.of(me, bob)), "ACCEPTED");
        repo.addGroupMember(gid, carol);
        GroupManager.broadcastGroupCreationToMembers(activity, gid, "Chess", "", null, new ArrayList<>(List.of(carol)));
        waitFor(() -> !relayed(carol, "SYS_GROUP_INVITE").isEmpty() && !relayed(bob, "SYS_GROUP_CREATE").isEmpty());
        assertTrue(relayed(carol, "SYS_GROUP_CREATE").isEmpty() && relayed(bob, "SYS_GROUP_INVITE").isEmpty());
    }

    @Test
    public void aFriendsInvitationWaitsAsPendingAndAcceptingTellsTheCreator() throws Exception {
        MainActivity activity = register("081200000002", "alice", "123456");
        LocalRepo repo = LocalRepo.getInstance(activity);
        String bob = friend(activity, "bob");
        String me = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(activity)).toLowerCase();
        String gid = "GRP_" + UUID.randomUUID();
        JSONObject invite = new JSONObject().put("group_id", gid).put("group_name", "Book\u200F Club\u0000")
                .put("group_description", "").put("creator_id", bob).put("avatar_b64", "")
                .put("members", new JSONArray().put(bob).put(me));
        SyncRelayManager.handleDispatchedTierMessage(activity, repo, bob, "SYS_GROUP_INVITE",
                SecurityHelper.encryptPayloadE2EE(activity, invite.toString(), me), String.valueOf(System.currentTimeMillis()));

        activity.findViewById(R.id.side_group).performClick();
        idle(1000);
        ListView groups = activity.findViewById(R.id.lv_groups);
        waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 1);
        idle(500);
        assertTrue(visibleTexts(groups).toString(), visibleTexts(groups).contains("Book Club"));
        assertTrue(visibleTexts(groups).contains("Invitation pending · tap to respond"));

        groups.performItemClick(groups.getChildAt(0), 0, 0);
        click(dialogRoot(), "Accept");
        waitFor(() -> !relayed(bob, "SYS_GROUP_ACCEPTED").isEmpty());
        assertEquals("ACCEPTED", repo.getGroupById(gid).get("status"));
        assertTrue(repo.getAcceptedGroupMembers(gid).contains(me));
    }

    @Test
    public void displayTextLosesControlBidiAndInvisibleMarksButKeepsLineBreaks() {
        assertEquals("abc", GroupManager.sanitizeDisplayText("\u0000a\u0007b\u009Bc\u0085"));
        assertEquals("gnp.exe", GroupManager.sanitizeDisplayText("\u202Egnp\u200B.exe\u2066\uFEFF"));
        assertEquals("two\nlines\tand tab", GroupManager.sanitizeDisplayText("  two\nlines\tand tab \u200E"));
        assertEquals("", GroupManager.sanitizeDisplayText(null));
        assertEquals("", GroupManager.sanitizeDisplayText("\u200F\u202A \u0001"));
    }

}
