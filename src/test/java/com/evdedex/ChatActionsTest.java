package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/**
 * Contacts and chat: a peer request rejected, a peer blocked and deleted, the profile picture, a chat opened from
 * the Chats panel, and what the long-press tray does to a message. The peers are played on the relay stand-in.
 */
public class ChatActionsTest extends AppTestBase {

    @Test
    public void aRejectedPeerRequestLeavesNoContactAndTheRequesterIsTold() throws Exception {
        MainActivity app = register("081200000107", "alice", "123456");
        KeyPair bobKeys = keys();
        String bob = UUID.randomUUID().toString();
        post("register_device.php", "dev_id", bob, "phone_hash", SecurityHelper.getPhoneHash("081377770001"), "name", "bob",
                "public_key", publicKey(bobKeys), "pass", "x", "installation_id", "bob-phone");
        dispatch(app, bob, "SYS_PEER_REQUEST", "bob|||081377770001||||||" + publicKey(bobKeys));
        assertTrue(visibleTexts(dialogRoot()).contains("Wants to connect with you. Accept connection?"));
        assertEquals("PENDING", LocalRepo.getInstance(app).getContactById(bob).get("type"));

        click(dialogRoot(), "Reject");
        assertNull(LocalRepo.getInstance(app).getContactById(bob));
        waitFor(() -> !relayed(bob, "SYS_PEER_REJECTED").isEmpty());
        assertEquals("alice|||081200000107", openAs(bobKeys, app, relayed(bob, "SYS_PEER_REJECTED").get(0).getString("payload")));
    }

    @Test
    public void aBlockedPeerIsNotHeardUntilUnblockedAndADeletedPeerIsToldAndGone() throws Exception {
        MainActivity app = register("081200000108", "alice", "123456");
        KeyPair bobKeys = keys();
        String bob = friend(app, "bob", bobKeys);
        LocalRepo repo = LocalRepo.getInstance(app);
        app.findViewById(R.id.side_contacts).performClick();
        idle(1000);

        tapContact(app, "bob");
        click(dialogRoot(), "Block");
        click(dialogRoot(), "Ok");
        assertTrue(repo.isPeerBlocked(bob));
        dispatch(app, bob, "TEXT", ChatTextHelper.buildMessageRefTag() + "are you there?");
        assertTrue(repo.getAllChats(bob).isEmpty());

        tapContact(app, "bob");
        assertTrue(visibleTexts(dialogRoot()).contains("Status: Blocked"));
        click(dialogRoot(), "Unblock");
        dispatch(app, bob, "TEXT", ChatTextHelper.buildMessageRefTag() + "hello again");
        assertEquals(1, repo.getAllChats(bob).size());

        ListView contacts = app.findViewById(R.id.lv_contacts);
        int at = contactRow(app, "bob");
        contacts.getOnItemLongClickListener().onItemLongClick(contacts, contacts.getAdapter().getView(at, null, contacts), at, at);
        idle(500);
        ViewGroup controls = app.findViewById(R.id.layout_delete_controls);
        controls.getChildAt(controls.getChildCount() - 1).performClick();  // the red bin, last of the row
        assertTrue(visibleTexts(dialogRoot()).contains("Delete Peer Friends"));
        click(dialogRoot(), "Ok");
        waitFor(() -> repo.getContactById(bob) == null && repo.getAllChats(bob).isEmpty());
        waitFor(() -> !relayed(bob, "SYS_PEER_DELETED").isEmpty());
    }

    @Test
    public void aNewProfilePictureIsCroppedStoredUploadedAndAnnouncedToFriends() throws Exception {
        MainActivity app = register("081200000109", "alice", "123456");
        KeyPair bobKeys = keys();
        String bob = friend(app, "bob", bobKeys);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File photo = new File(dir, "me.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        mediaStoreHolds(photo);

        app.findViewById(R.id.iv_profile_placeholder).performClick();
        assertTrue(visibleTexts(dialogRoot()).contains("My Vault Profile"));
        click(dialogRoot(), "Change Profile Picture");
        int[] at = {-1};
        waitFor(() -> {  // the picker's grid fills in once its scan is done
            GridView g = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
            for (int i = 0; g != null && i < g.getAdapter().getCount(); i++) if (photo.equals(g.getAdapter().getItem(i))) at[0] = i;
            return at[0] >= 0;
        });
        GridView grid = find(dialogRoot(), GridView.class);
        grid.performItemClick(grid.getAdapter().getView(at[0], null, grid), at[0], at[0]);
        click(dialogRoot(), "Ok");
        waitFor(() -> findText(dialogRoot(), "Crop") != null);
        click(dialogRoot(), "Crop");

        waitFor(() -> !relayed(bob, "SYS_PEER_CHANGE_AVATAR").isEmpty());
        Bitmap avatar = BitmapFactory.decodeFile(new File(app.getFilesDir(), "profile.jpg").getPath());
        assertEquals("the avatar is cut square", avatar.getWidth(), avatar.getHeight());
        JSONObject server = new JSONObject(post("get_avatar.php", "target_id", DeviceHelper.getDeviceID(app)));
        assertEquals(1, server.getInt("avatar_version"));
        assertEquals(server.getString("avatar_base64"), openAs(bobKeys, app, relayed(bob, "SYS_PEER_CHANGE_AVATAR").get(0).getString("payload")));
    }

    @Test
    public void aChatsPanelRowOpensThatChatAndMarksItRead() throws Exception {
        MainActivity app = register("081200000110", "alice", "123456");
        String bob = friend(app, "bob", keys());
        dispatch(app, bob, "TEXT", ChatTextHelper.buildMessageRefTag() + "lunch tomorrow?");
        LocalRepo repo = LocalRepo.getInstance(app);
        String me = DeviceHelper.getDeviceID(app);
        assertTrue(repo.hasUnreadMessagesFromPeer(bob, me));

        app.findViewById(R.id.side_chat).performClick();
        ListView chats = app.findViewById(R.id.lv_chats);
        waitFor(() -> chats.getAdapter() != null && chats.getAdapter().getCount() == 1);
        chats.performItemClick(chats.getAdapter().getView(0, null, chats), 0, 0);
        assertFalse(repo.hasUnreadMessagesFromPeer(bob, me));

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(bob, opened.getStringExtra("peer_id"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, opened).setup().get();
        waitFor(() -> findText(chat.findViewById(R.id.lv_chat_history), "lunch tomorrow?") != null);
    }

    @Test
    public void replyQuotesTheMessageInTheSentPayload() throws Exception {
        MainActivity app = register("081200000101", "alice", "123456");
        KeyPair bobKeys = keys();
        String bob = friend(app, "bob", bobKeys);
        ChatActivity chat = chatWith(app, bob);
        send(chat, "where shall we meet?");

        tapEntry(longPress(chat, "where shall we meet?"), "Reply");
        assertTrue(visibleTexts(chat.findViewById(R.id.layout_reply_preview_bar)).contains("where shall we meet?"));
        send(chat, "at the station");
        waitFor(() -> relayed(bob, "TEXT").size() == 2);
        String wire = openAs(bobKeys, app, relayed(bob, "TEXT").get(1).getString("payload"));
        assertTrue(wire, wire.contains("[REPLY_REF]:") && wire.contains("where shall we meet?") && wire.endsWith("|||at the station"));
    }

    @Test
    public void anEditedMessageIsRewrittenHereAndTheEditGoesToThePeer() throws Exception {
        MainActivity app = register("081200000102", "alice", "123456");
        KeyPair bobKeys = keys();
        String bob = friend(app, "bob", bobKeys);
        ChatActivity chat = chatWith(app, bob);
        send(chat, "see you at noon");
        waitFor(() -> !relayed(bob, "TEXT").isEmpty());
        String sent = lastRow(app, bob).get("payload");

        tapEntry(longPress(chat, "see you at noon"), "Edit");
        EditText field = find(dialogRoot(), EditText.class);
        assertEquals("see you at noon", field.getText().toString());
        field.setText("see you at one");
        click(dialogRoot(), "Save");
        assertEquals("1", lastRow(app, bob).get("is_edited"));
        String edited = lastRow(app, bob).get("payload");
        assertTrue(edited, edited.endsWith("|||see you at one"));
        assertEquals("the edit keeps the message's ref", ChatTextHelper.extractMessageRef(sent), ChatTextHelper.extractMessageRef(edited));
        waitFor(() -> findText(chat.findViewById(R.id.lv_chat_history), "see you at one") != null);
        waitFor(() -> !relayed(bob, "SYS_CHAT_EDIT").isEmpty());
        assertEquals(sent + "|||" + edited, openAs(bobKeys, app, relayed(bob, "SYS_CHAT_EDIT").get(0).getString("payload")));

        String ref = ChatTextHelper.buildMessageRefTag();  // bob edits his own message the same way
        LocalRepo.getInstance(app).saveChatWithStatus(bob, bob, "TEXT", ref + "running late", "", 1);
        SyncRelayManager.handleDispatchedTierMessage(app, LocalRepo.getInstance(app), bob, "SYS_CHAT_EDIT",
                SecurityHelper.encryptPayloadE2EE(app, ref + "running late|||" + ref + "running very late", DeviceHelper.getDeviceID(app)), null);
        assertEquals(ref + "running very late", lastRow(app, bob).get("payload"));
    }

    @Test
    public void anOwnMessageDeletedForEveryoneLeavesTheChatAndThePeerIsTold() throws Exception {
        MainActivity app = register("081200000103", "alice", "123456");
        KeyPair bobKeys = keys();
        String bob = friend(app, "bob", bobKeys);
        ChatActivity chat = chatWith(app, bob);
        send(chat, "wrong chat, sorry");
        waitFor(() -> !relayed(bob, "TEXT").isEmpty());
        String sent = lastRow(app, bob).get("payload");

        tapEntry(longPress(chat, "wrong chat, sorry"), "Delete");
        assertTrue(visibleTexts(dialogRoot()).contains("Delete this message for everyone?"));
        click(dialogRoot(), "Ok");
        waitFor(() -> LocalRepo.getInstance(app).getAllChats(bob).isEmpty());
        waitFor(() -> findText(chat.findViewById(R.id.lv_chat_history), "wrong chat, sorry") == null);
        waitFor(() -> !relayed(bob, "SYS_CHAT_DELETE").isEmpty());
        assertEquals(sent, openAs(bobKeys, app, relayed(bob, "SYS_CHAT_DELETE").get(0).getString("payload")));
    }

    @Test
    public void copyInfoAndShareOfferTheMessagesPlainText() throws Exception {
        MainActivity app = register("081200000104", "alice", "123456");
        String bob = friend(app, "bob", keys());
        ChatActivity chat = chatWith(app, bob);
        send(chat, "the code is 4711");
        String text = "the code is 4711";

        tapEntry(longPress(chat, text), "Copy Chat's Text");
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tapEntry(longPress(chat, text), "Get Chat Info");
        List<String> info = visibleTexts(dialogRoot());
        assertTrue(info.toString(), info.contains("Message Info") && info.toString().contains("Created / Sent Locally:"));
        click(dialogRoot(), "Ok");

        tapEntry(longPress(chat, text), "Share");
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aMessageForwardedToTwoPeersReachesBothMarkedAsForwarded() throws Exception {
        MainActivity app = register("081200000105", "alice", "123456");
        String bob = friend(app, "bob", keys());
        KeyPair carolKeys = keys(), daveKeys = keys();
        String carol = friend(app, "carol", carolKeys);
        String dave = friend(app, "dave", daveKeys);
        ChatActivity chat = chatWith(app, bob);
        send(chat, "party on friday");

        tapEntry(longPress(chat, "party on friday"), "Forward");
        assertTrue(visibleTexts(chat.findViewById(R.id.layout_forward_selection_bar)).contains("1 selected"));
        chat.findViewById(R.id.btn_forward_selection_next).performClick();
        View picker = dialogRoot();
        assertTrue(visibleTexts(picker).contains("Forward 1 Messages"));
        ListView peers = find(picker, ListView.class);
        for (int i = 0; i < peers.getAdapter().getCount(); i++) {
            View row = peers.getAdapter().getView(i, null, peers);
            if (!visibleTexts(row).contains("bob")) find(row, CheckBox.class).performClick();
        }
        click(picker, "Forward");

        for (String peer : new String[]{carol, dave}) {
            KeyPair k = peer.equals(carol) ? carolKeys : daveKeys;
            waitFor(() -> !relayed(peer, "TEXT").isEmpty());
            String wire = openAs(k, app, relayed(peer, "TEXT").get(0).getString("payload"));
            assertTrue(wire, wire.startsWith("[FORWARD_REF]:") && wire.endsWith("|||party on friday"));
            assertTrue(lastRow(app, peer).get("payload").startsWith("[FORWARD_REF]:"));
        }
        waitFor(() -> chat.findViewById(R.id.layout_forward_selection_bar).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aStickyMessageIsKeptAndTheHeaderPinJumpsBackToIt() throws Exception {
        MainActivity app = register("081200000106", "alice", "123456");
        String bob = friend(app, "bob", keys());
        LocalRepo repo = LocalRepo.getInstance(app);
        for (int i = 1; i <= 40; i++) {
            repo.saveChatWithStatus(bob, bob, "TEXT", ChatTextHelper.buildMessageRefTag() + "message " + i, "", 1);
        }
        ChatActivity chat = chatWith(app, bob);
        ListView list = chat.findViewById(R.id.lv_chat_history);
        list.setSelection(0);
        idle(300);

        tapEntry(longPress(chat, "message 1"), "Make Sticky Chat");
        View pin = chat.findViewById(R.id.iv_header_sticky_chat);
        waitFor(() -> pin.getVisibility() == View.VISIBLE);
        String first = repo.getAllChats(bob).get(0).get("id");
        assertEquals(first, chat.getSharedPreferences("StickyChatPrefs", Context.MODE_PRIVATE).getString("sticky_chat_" + bob, null));

        list.setSelection(39);
        idle(300);
        assertTrue(findText(list, "message 1") == null);
        pin.performClick();
        waitFor(() -> findText(list, "message 1") != null);
    }

    // ---------------------------------------------------------------- helpers

    /** Taps an entry of the action tray; the row, not its label, takes the tap. */
    private static void tapEntry(View tray, String label) {
        View entry = findText(tray, label);
        assertNotNull(label + " is not in " + visibleTexts(tray), entry);
        ((View) entry.getParent()).performClick();
        idle(300);
    }

    /** A message from a peer as the relay poll hands it on: sealed to this device, through the dispatcher. */
    private static void dispatch(MainActivity app, String from, String type, String plain) {
        String me = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(app));
        SyncRelayManager.handleDispatchedTierMessage(app, LocalRepo.getInstance(app), from, type,
                SecurityHelper.encryptPayloadE2EE(app, plain, me), String.valueOf(System.currentTimeMillis()));
        idle(300);
    }

    /** The Contacts panel's position of the row showing the name. */
    private static int contactRow(MainActivity app, String name) {
        ListView contacts = app.findViewById(R.id.lv_contacts);
        waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() > 0);
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            if (visibleTexts(contacts.getAdapter().getView(i, null, contacts)).contains(name)) return i;
        }
        throw new AssertionError(name + " is not in the Contacts panel");
    }

    private static void tapContact(MainActivity app, String name) {
        ListView contacts = app.findViewById(R.id.lv_contacts);
        int at = contactRow(app, name);
        contacts.performItemClick(contacts.getAdapter().getView(at, null, contacts), at, at);
        idle(300);
    }

    /** The device's media store, as the avatar picker queries it, holding one photo. */
    private static void mediaStoreHolds(File photo) {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri)) rows.addRow(new Object[]{photo.getAbsolutePath()});
                return rows;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String where, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
    }

}
