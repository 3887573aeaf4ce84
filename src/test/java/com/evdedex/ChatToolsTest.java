package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;
import java.security.KeyPair;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;

/** The chat's tools beside plain messages: search, filter, poke, position, peer cards, safety code, typing, mute, link previews. */
public class ChatToolsTest extends AppTestBase {

    @Test
    public void theChatsPanelSearchFindsAMessageAndOpensItsChatAtIt() throws Exception {
        MainActivity app = register("081200000061", "alice", "123456");
        String bob = friend(app, "bob", keys());
        long id = LocalRepo.getInstance(app).saveChatWithStatus(bob, bob, "TEXT", "the ferry leaves at nine", "", 1);
        LocalRepo.getInstance(app).saveChatWithStatus(bob, bob, "TEXT", "bring a coat", "", 1);
        openChats(app);
        waitFor(() -> app.getWindow().getDecorView().findViewWithTag("btn_search_msgs") != null);

        app.getWindow().getDecorView().findViewWithTag("btn_search_msgs").performClick();
        View search = dialogRoot();
        find(search, EditText.class).setText("ferry");
        ListView results = find(search, ListView.class);
        waitFor(() -> results.getCount() == 1 && findText(results, "the ferry leaves at nine") != null);
        assertNotNull(findText(results, "bob"));
        results.performItemClick(results.getChildAt(0), 0, 0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(bob, opened.getStringExtra("peer_id"));
        assertEquals(id, opened.getLongExtra("target_msg_id", -1));
    }

    @Test
    public void filteringTheChatsListKeepsTheMatchingRowAndClearingBringsAllBack() throws Exception {
        MainActivity app = register("081200000062", "alice", "123456");
        for (String name : new String[]{"bob", "carol"}) {
            String peer = friend(app, name, keys());
            LocalRepo.getInstance(app).saveChatWithStatus(peer, peer, "TEXT", "hi from " + name, "", 1);
        }
        waitFor(() -> app.findViewById(R.id.lv_chats) != null);
        AppPanels.renderConversations(app, LocalRepo.getInstance(app)); // still loading when the panel is opened again
        openChats(app);
        waitFor(() -> shown(app, "bob") && shown(app, "carol"));

        EditText search = app.findViewById(R.id.et_search_chats);
        search.setText("car");
        waitFor(() -> !shown(app, "bob"));
        assertTrue(shown(app, "carol"));
        View clear = app.findViewById(R.id.btn_clear_search_chats);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        waitFor(() -> shown(app, "bob") && shown(app, "carol"));
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void aPokeFromThePlusMenuReachesThePeer() throws Exception {
        MainActivity app = register("081200000063", "alice", "123456");
        KeyPair bobKeys = keys();
        String bob = friend(app, "bob", bobKeys);
        ChatActivity chat = chatWith(app, bob);

        plusMenu(chat, "Poke");
        waitFor(() -> !relayed(bob, "POKE").isEmpty());
        assertTrue(openAs(bobKeys, app, relayed(bob, "POKE").get(0).getString("payload")).contains("POKE_SIGNAL_"));
        assertEquals("POKE", LocalRepo.getInstance(app).getLastChat(bob).get("msg_type"));
    }

    @Test
    public void myPositionIsSentAsCoordinatesAndTappingItOffersAMap() throws Exception {
        MainActivity app = register("081200000064", "alice", "123456");
        KeyPair bobKeys = keys();
        String bob = friend(app, "bob", bobKeys);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.175);
        fix.setLongitude(106.827);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ChatActivity chat = chatWith(app, bob);

        plusMenu(chat, "My Position");
        waitFor(() -> !relayed(bob, "TEXT").isEmpty());
        assertTrue(openAs(bobKeys, app, relayed(bob, "TEXT").get(0).getString("payload")).contains("[MY_POSITION]:-6.175,106.827"));

        ListView list = chat.findViewById(R.id.lv_chat_history);
        waitFor(() -> list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent map = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:-6.175,106.827"));
    }

    @Test
    public void aPeerCardIsSentToTheChatAndACardReceivedThereSendsAFriendRequest() throws Exception {
        MainActivity app = register("081200000065", "alice", "123456");
        KeyPair bobKeys = keys();
        String bob = friend(app, "bob", bobKeys);
        String carol = friend(app, "carol", keys());
        String carolPhone = SecurityHelper.decrypt(LocalRepo.getInstance(app).getContactById(carol).get("phone"));
        ChatActivity chat = chatWith(app, bob);

        plusMenu(chat, "Peer Card");
        find(dialogRoot(), EditText.class).setText("car");
        ListView friends = find(dialogRoot(), ListView.class);
        waitFor(() -> friends.getChildCount() == 1 && findText(friends, "carol") != null);
        friends.performItemClick(friends.getChildAt(0), 0, 0);
        click(dialogRoot(), "Send");
        waitFor(() -> !relayed(bob, "TEXT").isEmpty());
        String card = openAs(bobKeys, app, relayed(bob, "TEXT").get(0).getString("payload"));
        assertTrue(card, card.contains("[JSON_PEER_SHARE]:") && card.contains("\"phone\":\"" + carolPhone + "\""));

        String dave = UUID.randomUUID().toString();
        post("register_device.php", "dev_id", dave, "phone_hash", SecurityHelper.getPhoneHash("081355554444"), "name", "dave",
                "public_key", publicKey(keys()), "pass", "x", "installation_id", "dave-phone");
        String me = DeviceHelper.getDeviceID(app);
        String daveCard = ChatTextHelper.buildMessageRefTag() + "[JSON_PEER_SHARE]:"
                + new JSONObject().put("name", "dave").put("phone", "081355554444").put("avatar_b64", "");
        post("p2p_chat.php", "dev_id", bob, "action", "send", "target_id", me, "msg_type", "TEXT",
                "payload", SecurityHelper.encryptPayloadE2EE(app, daveCard, me));
        ListView list = chat.findViewById(R.id.lv_chat_history);
        waitFor(() -> poll(app) && list.getChildCount() == 2);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(visibleTexts(dialogRoot()).toString().contains("081355554444"));
        click(dialogRoot(), "Ok");
        answer("081355554444");
        waitFor(() -> !relayed(dave, "SYS_PEER_REQUEST").isEmpty());
        assertEquals("INVITED", LocalRepo.getInstance(app).getContactById(dave).get("type"));
    }

    @Test
    public void theSafetyCodeFromAMessagesActionsIsMarkedVerified() throws Exception {
        MainActivity app = register("081200000066", "alice", "123456");
        String bob = friend(app, "bob", keys());
        LocalRepo.getInstance(app).saveChatWithStatus(bob, bob, "TEXT", "hello alice", "", 1);
        ChatActivity chat = chatWith(app, bob);

        View actions = longPress(chat, "hello alice");
        ((View) findText(actions, "View Security Code").getParent()).performClick();
        View code = dialogRoot();
        assertTrue(visibleTexts(code).toString(), visibleTexts(code).contains("Security Code")
                && visibleTexts(code).toString().contains("not verified"));
        click(code, "Ok");
        assertTrue(LocalRepo.getInstance(app).isPeerIdentityVerified(bob));
    }

    @Test
    public void typingStartsAndClearingStopsTheSignalToThePeer() throws Exception {
        MainActivity app = register("081200000067", "alice", "123456");
        KeyPair bobKeys = keys();
        String bob = friend(app, "bob", bobKeys);
        ChatActivity chat = chatWith(app, bob);

        EditText input = chat.findViewById(R.id.et_chat_input);
        for (char c : "on my wa".toCharArray()) input.append(String.valueOf(c));
        waitFor(() -> !relayed(bob, "SYS_TYPING_START").isEmpty());
        assertEquals("alice", openAs(bobKeys, app, relayed(bob, "SYS_TYPING_START").get(0).getString("payload")));
        assertTrue(relayed(bob, "SYS_TYPING_STOP").isEmpty());
        chat.findViewById(R.id.btn_clear_chat_input).performClick();
        waitFor(() -> !relayed(bob, "SYS_TYPING_STOP").isEmpty());
    }

    @Test
    public void aChatIsMutedForADayFromThePeerCardAndUnmuted() throws Exception {
        MainActivity app = register("081200000068", "alice", "123456");
        String bob = friend(app, "bob", keys());
        LocalRepo repo = LocalRepo.getInstance(app);
        ChatActivity chat = chatWith(app, bob);

        chat.findViewById(R.id.iv_chat_target_profile).performClick();
        View card = dialogRoot();
        ImageView mute = muteButton(card);
        mute.performClick();
        click(dialogRoot(), "1 day");
        long left = repo.getMuteUntil(bob) - System.currentTimeMillis();
        assertTrue(left + " ms", left > 86_000_000L && left <= 86_400_000L);
        assertTrue(visibleTexts(card).toString(), visibleTexts(card).contains("Muted: 23h 59m"));

        mute.performClick();
        idle(300);
        assertFalse(repo.isMuted(bob));
        assertEquals(0L, repo.getMuteUntil(bob));
    }

    @Test
    public void aTypedLinkGetsAPreviewBoxWithAThumbnail() throws Exception {
        MainActivity app = register("081200000069", "alice", "123456");
        String bob = friend(app, "bob", keys());
        ChatActivity chat = chatWith(app, bob);

        ((EditText) chat.findViewById(R.id.et_chat_input)).setText("read https://example.com/today");
        chat.findViewById(R.id.btn_send_text).performClick();
        ListView list = chat.findViewById(R.id.lv_chat_history);
        waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.link_preview_container).getVisibility() == View.VISIBLE);
        ImageView thumb = list.getChildAt(0).findViewById(R.id.iv_link_preview);
        idle(9000);
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
        File[] saved = new File(app.getFilesDir(), "url_thumbs").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0 && saved[0].length() <= 4096);
    }

    // ---------------------------------------------------------------- the peer's side

    // ---------------------------------------------------------------- this device's side

    /** Opens the chat's plus menu and taps an entry; the tile, not its label, takes the tap. */
    private static void plusMenu(ChatActivity chat, String entry) {
        chat.findViewById(R.id.btn_chat_add).performClick();
        View label = findText(dialogRoot(), entry);
        assertNotNull(entry + " is not in the plus menu", label);
        ((View) label.getParent()).performClick();
        idle(300);
    }

    /** Taps Chats in the sidebar, once the app has put up its first panel after login. */
    private static void openChats(MainActivity app) {
        waitFor(() -> app.findViewById(R.id.lv_chats) != null);
        app.findViewById(R.id.side_chat).performClick();
        idle(300);
    }

    /** Whether the Chats panel's list shows a row of that name. */
    private static boolean shown(MainActivity app, String name) {
        return findText(app.findViewById(R.id.lv_chats), name) != null;
    }

    /** The round mute button pinned over the peer card, beside its scrolling body. */
    private static ImageView muteButton(View card) {
        ViewGroup root = (ViewGroup) find(card, ScrollView.class).getParent();
        assertTrue(root instanceof RelativeLayout);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ImageView && root.getChildAt(i).hasOnClickListeners()) return (ImageView) root.getChildAt(i);
        }
        throw new AssertionError("no mute button on the peer card");
    }
}
