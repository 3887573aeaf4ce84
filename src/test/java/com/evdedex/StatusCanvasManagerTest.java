package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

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

    private static MainActivity openMuseTray() {
        MainActivity a = register("081234567800", "alice", "123456");
        a.findViewById(R.id.side_new).performClick();
        idle(500);
        a.findViewById(R.id.btn_sidebar_add_action).performClick();
        return a;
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
