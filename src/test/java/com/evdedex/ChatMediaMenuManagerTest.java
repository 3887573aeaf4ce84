package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class ChatMediaMenuManagerTest extends AppTestBase {

    private static final String PEER = "peer-bob-0001";

    @Test
    public void thePlusMenuOffersItsEntriesAndAPickedPhotoIsEditedUnderRequest119() throws Exception {
        ChatActivity chat = CustomKeyboardManagerTest.openChat();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        chat.findViewById(R.id.btn_chat_add).performClick();
        List<String> entries = visibleTexts(dialogRoot());
        for (String e : new String[]{"Gallery", "Camera", "Video Chat", "Video", "Audio", "Document", "Multiple", "Emoji", "Poke", "My Position", "Peer Card"}) {
            assertTrue(e + " missing from " + entries, entries.contains(e));
        }
        File photo = attach("Gallery", "beach.jpg", jpeg.toByteArray());
        assertTrue(visibleTexts(dialogRoot()).contains("Send Photo"));
        click(dialogRoot(), "Edit");
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        assertNotNull("no editor was started", started);
        assertEquals(119, started.requestCode);
        assertEquals(ImageEditorCanvasActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), started.intent.getStringExtra("image_file_path"));

        File edited = new File(chat.getCacheDir(), "edited_beach.jpg");
        Files.write(edited.toPath(), jpeg.toByteArray());
        shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("edited_file_path", edited.getAbsolutePath()).putExtra("edited_media_type", "IMAGE"));
        idle(400);
        assertTrue(visibleTexts(dialogRoot()).contains("Send Photo / Image"));
        click(dialogRoot(), "Send");
        waitForSent(chat, "IMAGE");
    }

    @Test
    public void theAutoDestroyTimerIsKeptForTheChatsNextMessage() throws Exception {
        ChatActivity chat = CustomKeyboardManagerTest.openChat();
        View timerIcon = chat.getWindow().getDecorView().findViewWithTag("auto_destroy_icon");
        timerIcon.performClick();
        click(dialogRoot(), "1 minute");
        assertEquals(60, chat.getAutoDestroyDurationSeconds());
        timerIcon.performClick();
        assertTrue(visibleTexts(dialogRoot()).contains("✓  1 minute"));
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) chat.findViewById(R.id.et_chat_input)).setText("see you");
        chat.findViewById(R.id.btn_send_text).performClick();
        waitForSent(chat, "TEXT");
        assertTrue(LocalRepo.getInstance(chat).getLastChat(PEER).get("payload").contains("[AUTO_DESTROY]:60|||"));
        assertEquals("the timer applies to one message only", 0, chat.getAutoDestroyDurationSeconds());
    }

    @Test
    public void aDocumentGetsAPlainCaptionAndIsSentAsADocument() throws Exception {
        ChatActivity chat = CustomKeyboardManagerTest.openChat();
        chat.findViewById(R.id.btn_chat_add).performClick();
        attach("Document", "notes.pdf", "%PDF-1.4".getBytes());
        List<String> texts = visibleTexts(dialogRoot());
        assertTrue(texts.toString(), texts.contains("Add Document Caption"));
        assertFalse("a document has nothing to edit", texts.contains("Edit"));
        click(dialogRoot(), "Send");
        waitForSent(chat, "DOCUMENT");
    }

    /** The clip the camera app records is sent from its prompt as a video chat. */
    @Test
    public void aRecordedVideoChatClipReachesThePeerAsAVideoChat() throws Exception {
        ChatActivity chat = CustomKeyboardManagerTest.openChat();
        KeyPair bob = bobsKeys(chat);
        recordClip(chat);
        assertTrue(visibleTexts(dialogRoot()).contains("Send Video"));
        click(dialogRoot(), "Send");
        waitFor(() -> !relayed(PEER, "MEDIA").isEmpty());
        String wire = relayed(PEER, "MEDIA").get(0).getString("payload");
        SecurityHelper.setEphemeralLocalPrivateKey(bob.getPrivate());
        JSONObject clip;
        try {
            String open = SecurityHelper.decryptPayloadE2EE(chat, wire);
            clip = new JSONObject(open.substring(open.indexOf("[JSON_MED]:") + "[JSON_MED]:".length()));
        } finally {
            SecurityHelper.clearEphemeralLocalPrivateKey();
        }
        assertTrue(clip.toString(), clip.getBoolean("is_video_chat"));
        assertTrue(clip.getString("original_name").startsWith("EvdeDex_VC_"));
    }

    /** A picked video is edited in VideoEditorCanvasActivity under request 119. */
    @Test
    public void aPickedVideosEditOpensTheVideoEditorAndItsResultIsOffered() throws Exception {
        ChatActivity chat = CustomKeyboardManagerTest.openChat();
        chat.findViewById(R.id.btn_chat_add).performClick();
        File clip = attach("Video", "holiday.mp4", mp4(3000));
        click(dialogRoot(), "Edit");
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        assertNotNull("no editor was started", started);
        assertEquals(119, started.requestCode);
        assertEquals(VideoEditorCanvasActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(clip.getAbsolutePath(), started.intent.getStringExtra("video_file_path"));

        File edited = Files.write(new File(chat.getCacheDir(), "edited_holiday.mp4").toPath(), mp4(5000)).toFile();
        shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("edited_file_path", edited.getAbsolutePath()).putExtra("edited_media_type", "MEDIA"));
        idle(400);
        assertTrue(visibleTexts(dialogRoot()).contains("Send Video"));
        click(dialogRoot(), "Send");
        waitForSent(chat, "MEDIA");
        waitFor(() -> LocalRepo.getInstance(chat).getLastChat(PEER).get("payload").contains("\"file_size\":5000"));
    }

    /** A recorded clip's Edit opens the in-chat video canvas, which sends it with the caption typed there. */
    @Test
    public void theInChatVideoCanvasSendsARecordedClipWithItsCaption() throws Exception {
        ChatActivity chat = CustomKeyboardManagerTest.openChat();
        recordClip(chat);
        click(dialogRoot(), "Edit");
        idle(500);
        ViewGroup content = chat.findViewById(android.R.id.content);
        View canvas = content.getChildAt(content.getChildCount() - 1);
        EditText caption = find(canvas, EditText.class);
        assertEquals("Add a caption (optional)...", caption.getHint().toString());
        caption.setText("from the beach");
        ((ViewGroup) caption.getParent()).getChildAt(1).performClick();
        idle(300);
        assertNull("the canvas stayed open", canvas.getParent());

        LocalRepo repo = LocalRepo.getInstance(chat);
        waitFor(() -> repo.getLastChat(PEER) != null && repo.getLastChat(PEER).get("payload").contains("\"is_ready\":true"));
        JSONObject sent = new JSONObject(repo.getLastChat(PEER).get("payload").substring("[JSON_MED]:".length()));
        assertEquals("from the beach", sent.getString("caption"));
        assertTrue(sent.getBoolean("is_video_chat"));
        waitFor(() -> !relayed(PEER, "MEDIA").isEmpty());
    }

    /** Bob's key is one this test holds, so it can read what reaches him. */
    private static KeyPair bobsKeys(ChatActivity chat) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        KeyPair k = g.generateKeyPair();
        LocalRepo.getInstance(chat).addPeerFriend(PEER, "bob", "081234567801", Base64.getEncoder().encodeToString(k.getPublic().getEncoded()));
        return k;
    }

    /** Taps Video Chat and plays the camera app: it records a clip into the MediaStore row it was handed. */
    private static void recordClip(ChatActivity chat) {
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.btn_chat_add).performClick();
        ((View) findText(dialogRoot(), "Video Chat").getParent()).performClick();
        idle(300);
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(chat.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(mp4(4000)));
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        idle(500);
    }

    /** An MP4 as far as its boxes go: ftyp, then an mdat filling it to the given size. */
    private static byte[] mp4(int size) {
        ByteBuffer b = ByteBuffer.allocate(size);
        b.putInt(24).put("ftypmp42".getBytes()).putInt(0).put("mp42isom".getBytes());
        b.putInt(size - 24).put("mdat".getBytes());
        return b.array();
    }

    private static void waitForSent(ChatActivity chat, String type) {
        LocalRepo repo = LocalRepo.getInstance(chat);
        waitFor(() -> repo.getAllChats(PEER).stream().anyMatch(m -> type.equals(m.get("msg_type"))));
    }

    /** Puts the file in Downloads, taps the open tray's entry, then selects the file in the app's picker. */
    private static File attach(String entry, String name, byte[] content) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File file = Files.write(new File(dir, name).toPath(), content).toFile();
        ((View) findText(dialogRoot(), entry).getParent()).performClick();
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            GridView g = d == null ? null : find(d.getWindow().getDecorView(), GridView.class);
            return g != null && g.getAdapter().getCount() > 0;
        });
        GridView grid = find(dialogRoot(), GridView.class);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (file.equals(grid.getAdapter().getItem(i))) grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        }
        click(dialogRoot(), "Ok");
        return file;
    }
}
