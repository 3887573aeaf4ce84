package com.evdedex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import androidx.core.content.FileProvider;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Photos and files in a chat, a broadcast and Data Storage; the friends are played through the relay stand-in. */
public class ChatMediaTest extends AppTestBase {
    private String bob;

    /**
     * Storage as on a phone: the public folders (Download) lie under the external storage root, and
     * the FileProvider reads its roots afresh, as in a new process (it keeps them in a static).
     */
    @Before
    public void phoneStorage() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    @Test
    public void aCameraPhotoTakenAfterThePermissionIsSentWithItsCaption() throws Exception {
        ChatActivity chat = chatWithBob();
        tray(chat, "Camera");
        assertEquals(Manifest.permission.CAMERA, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(chat).getNextStartedActivityForResult(); // the system's permission prompt
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chat.onRequestPermissionsResult(110, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        shoot(chat, jpeg(64, 48));
        caption("at the beach");
        waitFor(() -> !relayed(bob, "IMAGE").isEmpty());
        HashMap<String, String> row = LocalRepo.getInstance(chat).getLastChat(bob);
        assertEquals("IMAGE", row.get("msg_type"));
        assertTrue(row.get("payload"), row.get("payload").contains("at the beach"));
    }

    @Test
    public void thePhotoCanvasRotatesTheCameraPhotoAndBurnsItsTextIntoTheSentImage() throws Exception {
        ChatActivity chat = chatWithBob();
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tray(chat, "Camera");
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLACK);
        Canvas left = new Canvas(photo);
        left.clipRect(0, 0, 200, 300);
        left.drawColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        shoot(chat, jpeg.toByteArray());
        click(dialogRoot(), "Edit");
        waitFor(() -> ChatPhotoCanvasManager.isPhotoCanvasOpen()
                && ReflectionHelpers.getStaticField(ChatPhotoCanvasManager.class, "basePhotoBitmap") != null); // decoded off the main thread
        View canvas = ChatPhotoCanvasManager.photoCanvasOverlayView;
        button(canvas, android.R.drawable.ic_menu_rotate).performClick();
        button(canvas, android.R.drawable.ic_menu_edit).performClick();
        idle(300);
        find(canvas, StatusCanvasDialogHelper.StoryHighlightEditText.class).setText("HELLO");
        ViewGroup textBar = (ViewGroup) ((ViewGroup) canvas).getChildAt(((ViewGroup) canvas).getChildCount() - 1);
        textBar.getChildAt(textBar.getChildCount() - 1).performClick(); // the bar's last button: done
        idle(300);
        button(canvas, android.R.drawable.ic_menu_send).performClick();

        LocalRepo repo = LocalRepo.getInstance(chat);
        waitFor(() -> repo.getLastChat(bob).get("payload").contains("\"is_ready\":true"));
        Bitmap sent = BitmapFactory.decodeFile(repo.getLastChat(bob).get("attachment_path"));
        assertEquals(300, sent.getWidth());
        assertEquals(400, sent.getHeight());
        assertTrue("the left half did not turn to the top", Color.red(sent.getPixel(150, 20)) > 200 && Color.red(sent.getPixel(150, 380)) < 60);
        int white = 0;
        for (int y = 0; y < 400; y += 2) for (int x = 0; x < 300; x += 2) if (Color.blue(sent.getPixel(x, y)) > 200) white++;
        assertTrue("no text in the sent image", white > 0);
        waitFor(() -> !relayed(bob, "IMAGE").isEmpty());
    }

    @Test
    public void aReceivedPhotosOriginalIsPulledFromThePeerThroughTheMediaRelay() throws Exception {
        Context app = chatWithBob();
        String me = DeviceHelper.getDeviceID(app);
        byte[] original = jpeg(200, 150);
        String name = "EvdeDex_Img_" + System.currentTimeMillis() + ".jpg", mediaId = "m_" + hex(16), secret = hex(32);
        JSONObject image = new JSONObject().put("original_name", name).put("compressed_name", name).put("thumb_base64", "")
                .put("file_size", original.length).put("original_size", original.length).put("is_ready", true)
                .put("media_id", mediaId).put("media_secret", secret);
        post("p2p_chat.php", "dev_id", bob, "action", "send", "target_id", me, "msg_type", "IMAGE",
                "payload", SecurityHelper.encryptPayloadE2EE(app, "[JSON_IMG]:" + image, me));

        waitFor(() -> poll(app) && !relayed(bob, "SYS_REQ_MEDIA").isEmpty());
        postRaw("https://media-relay.example/p2pchat/p2p_media.php", sealChunk(secret, mediaId, original), "X-Action", "push_chunk", "X-File-Name", mediaId,
                "X-Chunk-Index", "0", "X-Total-Chunks", "1", "X-Sender-Id", bob, "X-Receiver-Id", me);

        LocalRepo repo = LocalRepo.getInstance(app);
        waitFor(() -> repo.getLastChat(bob).getOrDefault("attachment_path", "").length() > 0);
        File saved = new File(repo.getLastChat(bob).get("attachment_path"));
        assertEquals(name, saved.getName());
        assertArrayEquals(original, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aSentPhotoOpensFullScreenAndADocumentOpensThroughTheFileProvider() throws Exception {
        ChatActivity chat = chatWithBob();
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tray(chat, "Camera");
        shoot(chat, jpeg(64, 48));
        caption("");
        waitFor(() -> !relayed(bob, "IMAGE").isEmpty());
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        byte[] pdf = "%PDF-1.4 minutes of the meeting".getBytes(UTF_8);
        File doc = Files.write(new File(dir, "minutes.pdf").toPath(), pdf).toFile();
        tray(chat, "Document");
        waitFor(() -> find(dialogRoot(), GridView.class) != null && find(dialogRoot(), GridView.class).getCount() > 0);
        GridView picker = find(dialogRoot(), GridView.class);
        for (int i = 0; i < picker.getCount(); i++) if (doc.equals(picker.getItemAtPosition(i))) picker.performItemClick(null, i, i);
        click(dialogRoot(), "Ok");
        caption("");
        waitFor(() -> chat.getChatList().stream().anyMatch(m -> "DOCUMENT".equals(m.get("msg_type"))));

        tapBubble(chat, "IMAGE");
        waitFor(() -> ChatActionMenuHelper.activeImagePreviewDialog != null && ChatActionMenuHelper.activeImagePreviewDialog.isShowing());
        ImageView full = find(ChatActionMenuHelper.activeImagePreviewDialog.getWindow().getDecorView(), ImageView.class);
        Bitmap shown = ((BitmapDrawable) full.getDrawable()).getBitmap();
        assertEquals(64, shown.getWidth());
        assertEquals(48, shown.getHeight());
        ChatActionMenuHelper.activeImagePreviewDialog.dismiss();

        tapBubble(chat, "DOCUMENT");
        Intent chooser;
        do chooser = shadowOf(chat).getNextStartedActivity(); // past the camera started before
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        assertNotNull("no chooser was started", chooser);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.evdedex.fileprovider", view.getData().getAuthority());
        try (InputStream in = chat.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(pdf, in.readAllBytes());
        }
    }

    @Test
    public void aBroadcastReachesBothChosenFriendsEachSealedToItsOwnKey() throws Exception {
        MainActivity main = register("081255500001", "alice", "123456");
        Map<String, KeyPair> friends = new HashMap<>();
        for (String name : new String[]{"bob", "carol"}) {
            KeyPair k = keys();
            friends.put(friend(main, name, k), k);
        }
        main.findViewById(R.id.side_miscellaneous).performClick();
        idle(1000);
        ((View) findText(main.activityPanelContainer, "Broadcast").getParent()).performClick();
        ListView list = find(dialogRoot(), ListView.class);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        assertTrue(visibleTexts(dialogRoot()).contains("Recipients: 2 selected"));
        click(dialogRoot(), "Compose");
        find(dialogRoot(), EditText.class).setText("Meeting at noon");
        click(dialogRoot(), "Send");

        waitFor(() -> friends.keySet().stream().noneMatch(id -> relayed(id, "TEXT").isEmpty()));
        for (Map.Entry<String, KeyPair> f : friends.entrySet()) {
            String read = openAs(f.getValue(), main, relayed(f.getKey(), "TEXT").get(0).getString("payload"));
            assertTrue(read, read.startsWith("[BC_REF]:1|||") && read.contains("Meeting at noon"));
            assertEquals(read, LocalRepo.getInstance(main).getLastChat(f.getKey()).get("payload"));
        }
    }

    @Test
    public void aStoredPhotoIsSharedThroughTheFileProviderAndThenDeleted() throws Exception {
        MainActivity main = register("081255500001", "alice", "123456");
        bob = friend(main, "bob", keys());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "connetMe_image");
        dir.mkdirs();
        byte[] photo = jpeg(300, 200);
        File stored = Files.write(new File(dir, "EvdeDex_Img_1.jpg").toPath(), photo).toFile();
        LocalRepo repo = LocalRepo.getInstance(main);
        repo.recordDownloadedMedia(bob, stored.getName(), stored.getAbsolutePath(), "IMAGE", photo.length);

        main.findViewById(R.id.side_miscellaneous).performClick();
        idle(1000);
        ((View) findText(main.activityPanelContainer, "Data Storage").getParent()).performClick();
        assertTrue(visibleTexts(dialogRoot()).contains("bob"));
        find(dialogRoot(), ListView.class).performItemClick(null, 0, 0);
        waitFor(() -> find(dialogRoot(), GridView.class) != null);
        GridView grid = find(dialogRoot(), GridView.class);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ((View) findText(dialogRoot(), "Share").getParent()).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        try (InputStream in = main.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))) {
            assertArrayEquals(photo, in.readAllBytes());
        }

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ((View) findText(dialogRoot(), "Delete").getParent()).performClick();
        click(dialogRoot(), "Delete");
        assertTrue(!stored.exists() && repo.getDownloadedMediaForPeer(bob).isEmpty());
        assertEquals(0, grid.getCount());
    }

    // ---------------------------------------------------------------- helpers

    /** Registers alice, makes bob her friend and opens his chat. */
    private ChatActivity chatWithBob() throws Exception {
        MainActivity main = register("081255500001", "alice", "123456");
        bob = friend(main, "bob", keys());
        return chatWith(main, bob);
    }

    /** A raw POST with the fields as headers, as the peer's app makes it. */
    private static void postRaw(String url, byte[] body, String... headers) throws Exception {
        Request.Builder req = new Request.Builder().url(url);
        for (int i = 0; i < headers.length; i += 2) req.header(headers[i], headers[i + 1]);
        req.post(RequestBody.create(body, MediaType.get("application/octet-stream")));
        try (Response res = NetworkHelper.getSecureOkHttpClient().newCall(req.build()).execute()) {
            assertTrue(res.body().string(), res.isSuccessful());
        }
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        new Random().nextBytes(b);
        return ChatImageHelper.bytesToHex(b);
    }

    /** Taps, with a finger, the bubble of the chat's newest message of that type. */
    private static void tapBubble(ChatActivity chat, String type) throws InterruptedException {
        Thread.sleep(250); // the chat takes taps on bubbles at least 200 ms apart, in real time
        int i = chat.getChatList().size() - 1;
        while (!type.equals(chat.getChatList().get(i).get("msg_type"))) i--;
        ListView list = chat.getListView();
        list.setSelection(i);
        idle(500);
        View bubble = list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.chat_bubble_container);
        int[] at = new int[2];
        bubble.getLocationOnScreen(at);
        float x = at[0] + bubble.getWidth() / 2f, y = at[1] + bubble.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        chat.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chat.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /** Taps an entry of the chat's plus tray. */
    private static void tray(ChatActivity chat, String entry) {
        chat.findViewById(R.id.btn_chat_add).performClick();
        View tray = dialogRoot();
        assertNotNull(entry + " is not in " + visibleTexts(tray), findText(tray, entry));
        ((View) findText(tray, entry).getParent()).performClick();
        idle(300);
    }

    /** Plays the camera app that the chat opened: it writes the shot to the given output and returns OK. */
    private static void shoot(ChatActivity chat, byte[] jpeg) throws Exception {
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertNotNull("the camera was not opened", camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        try (OutputStream out = chat.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
            out.write(jpeg);
        }
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(() -> visibleTexts(dialogRoot()).contains("Send Photo"));
    }

    /** The image button showing the given drawable resource. */
    private static View button(View root, int drawable) {
        if (root instanceof ImageButton && shadowOf(((ImageButton) root).getDrawable()).getCreatedFromResId() == drawable) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View f = button(((ViewGroup) root).getChildAt(i), drawable);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Types the caption into the open caption prompt and sends. */
    private static void caption(String text) {
        find(dialogRoot(), EditText.class).setText(text);
        click(dialogRoot(), "Send");
    }

    /** A photo of coloured noise, as a JPEG. */
    private static byte[] jpeg(int w, int h) {
        Bitmap noise = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) noise.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        noise.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A media chunk as the sender's app seals it: AES-CBC under a key drawn from the message's media secret and id, IV first. */
    private static byte[] sealChunk(String secret, String mediaId, byte[] plain) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        for (String part : new String[]{"EVDEDEX_MEDIA_SECRET_KEY_V4", secret, mediaId}) sha.update(part.getBytes(UTF_8));
        byte[] iv = new byte[16];
        new Random().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sha.digest(), 16), "AES"), new IvParameterSpec(iv));
        byte[] sealed = aes.doFinal(plain);
        byte[] chunk = Arrays.copyOf(iv, 16 + sealed.length);
        System.arraycopy(sealed, 0, chunk, 16, sealed.length);
        return chunk;
    }
}
