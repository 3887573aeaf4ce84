package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.List;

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
