package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StatusCanvasManagerTest extends AppTestBase {

    @Test
    public void aTextMuseIsStoredListedAndPublished() {
        MainActivity a = openMuseTray();
        trayRow("Text & Drawing Muse");
        FrameLayout canvas = canvasOf(a);
        ((LinearLayout) canvas.getChildAt(1)).getChildAt(2).performClick();
        find(canvas, EditText.class).setText("Hello Muse");
        idle(300);
        canvas.getChildAt(2).performClick();

        HashMap<String, String> slide = waitForPublishedSlide(a);
        Bitmap published = BitmapFactory.decodeFile(slide.get("local_file_path"));
        int lit = 0;
        for (int y = 0; y < published.getHeight(); y += 4) {
            for (int x = 0; x < published.getWidth(); x += 2) if (Color.red(published.getPixel(x, y)) > 200) lit++;
        }
        assertTrue("the text is drawn on the slide", lit > 20);
        idle(500);
        assertTrue(visibleTexts(a.activityPanelContainer).contains("My Status (alice)"));
    }

    @Test
    public void aPhotoMusePublishesThePickedImage() throws Exception {
        File pic = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "beach.jpg");
        pic.getParentFile().mkdirs();
        Bitmap red = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(pic)) {
            red.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        MainActivity a = openMuseTray();
        trayRow("Photo / Video from Gallery");
        waitFor(() -> pickerGrid() != null && pickerGrid().getAdapter().getCount() == 1);
        pickerGrid().performItemClick(null, 0, 0);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ok");
        canvasOf(a).getChildAt(2).performClick();

        HashMap<String, String> slide = waitForPublishedSlide(a);
        Bitmap published = BitmapFactory.decodeFile(slide.get("local_file_path"));
        int centre = published.getPixel(published.getWidth() / 2, published.getHeight() / 2);
        assertTrue("centre " + Integer.toHexString(centre), Color.red(centre) > 200 && Color.green(centre) < 60);
    }

    @Test
    public void anEmptyCanvasOrAFullShelfPublishesNothing() {
        MainActivity a = openMuseTray();
        trayRow("Text & Drawing Muse");
        canvasOf(a).getChildAt(2).performClick();
        assertTrue(visibleTexts(dialogRoot()).contains("Add some text or a drawing first."));
        String me = DeviceHelper.getDeviceID(a);
        LocalRepo repo = LocalRepo.getInstance(a);
        assertEquals(0, repo.getActiveStatuses(me).size());

        long now = System.currentTimeMillis();
        for (int i = 0; i < LocalRepo.MAX_ACTIVE_STATUS_SLIDES; i++) repo.saveSingleStatusSlide(me, "", now - i, false, "");
        StatusCanvasManager.showCreateStatusBaki(a);
        assertTrue(visibleTexts(dialogRoot()).contains("Muse Limit"));
        assertEquals("0", relayStatus(me));
    }

    @Test
    public void aFriendsMuseTakesAReactionAndOnesOwnMuseIsDeletedForFriendsToo() throws Exception {
        MainActivity a = register("081234567801", "alice", "123456");
        LocalRepo repo = LocalRepo.getInstance(a);
        String me = DeviceHelper.getDeviceID(a);
        String bob = UUID.randomUUID().toString();
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        repo.addPeerFriend(bob, "bob", "081377770000",
                Base64.getEncoder().encodeToString(gen.generateKeyPair().getPublic().getEncoded()));
        long now = System.currentTimeMillis();
        repo.saveSingleStatusSlide(bob, slideFile(a, bob, now - 60000), now - 60000, false, "");
        repo.saveSingleStatusSlide(me, slideFile(a, me, now - 30000), now - 30000, false, "");

        a.findViewById(R.id.side_new).performClick();
        idle(500);
        ListView muses = a.activityPanelContainer.findViewById(R.id.lv_muse_updates);
        waitFor(() -> muses.getAdapter() != null && muses.getAdapter().getCount() == 2);
        idle(500);
        firstSlideOf(muses, "bob").performClick();
        idle(500);
        Dialog viewer = ShadowDialog.getLatestDialog();
        cornerButton(viewer.getWindow().getDecorView()).performClick();
        View reply = dialogRoot();
        assertTrue(visibleTexts(reply).contains("Reply to bob's Muse"));
        find(reply, EditText.class).setText("nice view");
        click(reply, "Send");
        waitFor(() -> !relayed(bob, "TEXT").isEmpty());
        String reaction = repo.getLastChat(bob).get("payload");
        assertTrue(reaction, reaction.startsWith("[MUSE_REACT]:") && reaction.endsWith("|||nice view"));
        viewer.onBackPressed();
        idle(300);

        firstSlideOf(muses, "My Status (alice)").performClick();
        idle(500);
        cornerButton(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performClick();
        View confirm = dialogRoot();
        assertTrue(visibleTexts(confirm).contains("Delete Status"));
        click(confirm, "Ok");
        assertTrue(repo.getActiveStatuses(me).isEmpty());
        assertEquals(1, repo.getActiveStatuses(bob).size());
        waitFor(() -> !relayed(bob, "SYS_PEER_DELETE_STATUS").isEmpty());
    }

    private static MainActivity openMuseTray() {
        MainActivity a = register("081234567800", "alice", "123456");
        a.findViewById(R.id.side_new).performClick();
        idle(500);
        a.findViewById(R.id.btn_sidebar_add_action).performClick();
        return a;
    }

    /** A downloaded slide picture as the muse download leaves it: status_<id>_<time>.jpg. */
    private static String slideFile(MainActivity a, String owner, long createdAt) throws Exception {
        File f = new File(a.getFilesDir(), "status_" + owner + "_" + createdAt + ".jpg");
        Bitmap bmp = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 640; y++) for (int x = 0; x < 360; x++) bmp.setPixel(x, y, Color.rgb(x % 256, y % 256, (x * y) % 256));
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getAbsolutePath();
    }

    /** The first slide thumbnail on the muse card whose title is the given one. */
    private static View firstSlideOf(ListView muses, String title) {
        for (int i = 0; i < muses.getChildCount(); i++) {
            if (findText(muses.getChildAt(i), title) != null) {
                ViewGroup row = (ViewGroup) find(muses.getChildAt(i), HorizontalScrollView.class).getChildAt(0);
                return row.getChildAt(0);
            }
        }
        throw new AssertionError("no muse card " + title + " in " + visibleTexts(muses));
    }

    /** The round button in the viewer's bottom right corner: react on a friend's muse, delete on one's own. */
    private static View cornerButton(View v) {
        if (v.getLayoutParams() instanceof RelativeLayout.LayoutParams && v.isClickable()) {
            int[] rules = ((RelativeLayout.LayoutParams) v.getLayoutParams()).getRules();
            if (rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0 && rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = cornerButton(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    /** A tray row reacts to a tap on the row, not on its label. */
    private static void trayRow(String label) {
        ((View) findText(dialogRoot(), label).getParent()).performClick();
        idle(300);
    }

    /** The canvas overlay: render area, top tool bar, publish button. */
    private static FrameLayout canvasOf(MainActivity a) {
        idle(300);
        ViewGroup content = a.findViewById(android.R.id.content);
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private static GridView pickerGrid() {
        GridView g = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        return g != null && g.getAdapter() != null ? g : null;
    }

    /** Waits until the slide is stored and the server knows its time, which must be the slide's. */
    private static HashMap<String, String> waitForPublishedSlide(MainActivity a) {
        String me = DeviceHelper.getDeviceID(a);
        LocalRepo repo = LocalRepo.getInstance(a);
        waitFor(() -> !"0".equals(relayStatus(me)));
        List<HashMap<String, String>> slides = repo.getActiveStatuses(me);
        assertEquals(1, slides.size());
        HashMap<String, String> slide = slides.get(0);
        assertEquals(slide.get("created_at"), relayStatus(me));
        assertTrue(slide.get("local_file_path").endsWith(".jpg"));
        assertTrue(slide.get("payload").startsWith("[JSON_STATUS_HEAD]:"));
        return slide;
    }

    /** The status time the relay hands to contacts syncing with this device. */
    private static String relayStatus(String devId) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(MainActivity.API_URL + "sync_contacts.php").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(("contact_ids=" + devId).getBytes(StandardCharsets.UTF_8));
            JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            return reply.getJSONArray("data").getJSONObject(0).getString("status");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
