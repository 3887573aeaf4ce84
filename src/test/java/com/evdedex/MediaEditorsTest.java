package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MediaEditorsTest extends AppTestBase {

    @Test
    public void theImageEditorCropsAPickedImageAndReturnsTheEditedFile() throws Exception {
        ImageEditorCanvasActivity editor = openImageEditor(Color.RED, Color.BLUE);
        View root = editor.getWindow().getDecorView();
        fromSandwich(root, "Crop Image");
        ImageEditorCanvasActivity.CropOverlay4HandleView crop = find(root, ImageEditorCanvasActivity.CropOverlay4HandleView.class);
        float right = crop.cropRect.right, bottom = crop.cropRect.bottom;
        long t = SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, bottom, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, crop.imageBoundsRect.centerX() - 10, bottom, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, crop.imageBoundsRect.centerX() - 10, bottom, 0));
        tap(root, "Apply Crop");

        Bitmap out = saveAndDecode(editor);
        assertTrue("width " + out.getWidth(), out.getWidth() < 200 && out.getWidth() > 150);
        assertEquals(300, out.getHeight());
        assertTrue(Color.red(out.getPixel(out.getWidth() - 2, 150)) > 200);
    }

    @Test
    public void aChosenFilterRecoloursTheSavedImage() throws Exception {
        ImageEditorCanvasActivity editor = openImageEditor(Color.RED, Color.RED);
        View root = editor.getWindow().getDecorView();
        fromSandwich(root, "Image Filters (20 Effects)");
        tap(root, "Invert");
        int p = saveAndDecode(editor).getPixel(200, 150);
        assertTrue(Integer.toHexString(p), Color.red(p) < 40 && Color.green(p) > 215 && Color.blue(p) > 215);
    }

    /** Blur and Pixelate, neutral in the colour matrices, still change the saved picture as named. */
    @Test
    public void blurSoftensAnEdgeAndPixelateSquaresIt() throws Exception {
        Bitmap blurred = savedWithFilter("Blur");
        int far = Color.red(blurred.getPixel(100, 150)), nearEdge = Color.red(blurred.getPixel(199, 150));
        assertTrue("far from the edge black stays black: " + far, far < 30);
        assertTrue("the edge is not softened: " + nearEdge, nearEdge > 40);

        Bitmap squared = savedWithFilter("Pixelate");
        int black = Color.red(squared.getPixel(201, 150)), white = Color.red(squared.getPixel(206, 150));
        assertTrue("the block from 200 to 207 is not one grey: " + black + " " + white, Math.abs(black - white) < 30 && black > 60);
    }

    /** Miscellaneous > Video Editing, past the size warning and the picker, opens the editor on the clip. */
    @Test
    public void theVideoEditingRowOpensTheVideoEditorOnAPickedClip() throws Exception {
        File clip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "trip.mp4");
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), ByteBuffer.allocate(4096).putInt(24).put("ftypmp42".getBytes()).array());
        MainActivity main = register("081234567810", "alice", "123456");
        main.findViewById(R.id.side_miscellaneous).performClick();
        idle(1000);
        tap(main.activityPanelContainer, "Video Editing");
        click(dialogRoot(), "Continue");
        waitFor(() -> {
            GridView g = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
            return g != null && g.getAdapter() != null && g.getAdapter().getCount() == 1;
        });
        find(dialogRoot(), GridView.class).performItemClick(null, 0, 0);
        click(dialogRoot(), "Ok");

        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull("no editor was started", started);
        assertEquals(VideoEditorCanvasActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(clip.getAbsolutePath(), started.getStringExtra("video_file_path"));
        VideoEditorCanvasActivity editor = Robolectric.buildActivity(VideoEditorCanvasActivity.class, started).setup().get();
        idle(300);
        assertFalse("the editor closed instead of opening the clip", editor.isFinishing());
    }

    @Test
    public void theEditorSlidersShiftScaleAndDesaturate() {
        int grey = Color.rgb(100, 100, 100);
        assertEquals(140, Color.red(filtered(grey, ImageFilterEngine.createMasterColorMatrix(0, 40f, 1f, 0f, 1f))));
        assertEquals(72, Color.red(filtered(grey, ImageFilterEngine.createMasterColorMatrix(0, 0f, 2f, 0f, 1f))), 1);
        int flat = filtered(Color.rgb(200, 40, 40), ImageFilterEngine.createMasterColorMatrix(0, 0f, 1f, 0f, 0f));
        assertEquals(Color.red(flat), Color.green(flat), 1);
        int mono = filtered(Color.rgb(200, 40, 40), ImageFilterEngine.createMasterColorMatrix(1, 0f, 1f, 0f, 1f));
        assertEquals(Color.red(mono), Color.blue(mono), 1);
    }

    /**
     * Apply renders the edit through AudioDspEngine's preview and bakes it in as the new source.
     * Robolectric's MediaCodec copies its input and its MediaMuxer writes the samples as given, so
     * the baked file holds the processed PCM itself.
     */
    @Test
    public void theAudioEditorsBoosterRaisesAShortWavsSamples() throws Exception {
        short[] tone = tone();
        File wav = writeWav(tone);
        Intent intent = new Intent().putExtra("audio_file_path", wav.getAbsolutePath()).putExtra("from_chat", true);
        AudioEditorCanvasActivity editor = Robolectric.buildActivity(AudioEditorCanvasActivity.class, intent).setup().get();
        idle(300);
        fromSandwich(editor.getWindow().getDecorView(), "Amplify / Booster");
        View booster = dialogRoot();
        find(booster, SeekBar.class).setProgress(100);
        tap(booster, "Apply");
        File baked = new File(editor.getCacheDir(), "edited_source_1.m4a");
        waitFor(baked::exists);
        idle(500);
        short[] out = pcm(Files.readAllBytes(baked.toPath()), 0);
        assertEquals(tone.length, out.length);
        for (int i = 0; i < tone.length; i += 97) assertEquals(2 * tone[i], out[i], 2);
    }

    /** The editor saves a name ending in .wav as PCM WAV: the trim range with the echo fed back. */
    @Test
    public void aWavSaveKeepsTheTrimRangeWithItsEcho() throws Exception {
        short[] tone = tone();
        File wav = writeWav(tone);
        AudioDspEngine.AudioEditParams params = new AudioDspEngine.AudioEditParams();
        params.startMs = 100; params.endMs = 300;
        params.echoDelayMs = 10; params.echoDecay = 0.5f;
        File saved = File.createTempFile("cut", ".wav");
        assertTrue(AudioDspEngine.processAndSaveAudio(null, wav, saved, params, null));
        byte[] bytes = Files.readAllBytes(saved.toPath());
        assertEquals("RIFF", new String(bytes, 0, 4));
        short[] out = pcm(bytes, 44);
        assertEquals(3200, out.length);
        assertEquals(tone[1600 + 50], out[50], 1);
        double withEcho = tone[1600 + 400] + 0.5 * (tone[1600 + 240] + 0.5 * (tone[1600 + 80]));
        assertEquals(withEcho, out[400], 2);
    }

    private static ImageEditorCanvasActivity openImageEditor(int left, int right) throws Exception {
        return openImageEditor(left, right, 200);
    }

    /** A 400 x 300 picture: the left colour up to x = split, the right one after it. */
    private static ImageEditorCanvasActivity openImageEditor(int left, int right, int split) throws Exception {
        Bitmap src = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        src.eraseColor(right);
        Paint p = new Paint();
        p.setColor(left);
        new Canvas(src).drawRect(0, 0, split, 300, p);
        File file = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            src.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Intent intent = new Intent().putExtra("image_file_path", file.getAbsolutePath()).putExtra("from_chat", true);
        return Robolectric.buildActivity(ImageEditorCanvasActivity.class, intent).setup().get();
    }

    /** Black up to x = 203, white after it, saved with the named filter. */
    private static Bitmap savedWithFilter(String filter) throws Exception {
        ImageEditorCanvasActivity editor = openImageEditor(Color.BLACK, Color.WHITE, 203);
        View root = editor.getWindow().getDecorView();
        fromSandwich(root, "Image Filters (20 Effects)");
        tap(root, filter);
        return saveAndDecode(editor);
    }

    private static void fromSandwich(View root, String item) {
        find(root, ImageButton.class).performClick();
        idle(200);
        tap(root, item);
    }

    private static Bitmap saveAndDecode(Activity editor) {
        fromSandwich(editor.getWindow().getDecorView(), "Save Image");
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Bitmap out = BitmapFactory.decodeFile(shadowOf(editor).getResultIntent().getStringExtra("edited_file_path"));
        assertNotNull(out);
        return out;
    }

    private static int filtered(int color, android.graphics.ColorMatrix matrix) {
        Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), src = b.copy(Bitmap.Config.ARGB_8888, true);
        src.eraseColor(color);
        Paint p = new Paint();
        p.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(b).drawBitmap(src, 0, 0, p);
        return b.getPixel(0, 0);
    }

    /** Half a second of 440 Hz at 16 kHz, well below full scale. */
    private static short[] tone() {
        short[] pcm = new short[8000];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (6000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
        return pcm;
    }

    /** A 16 kHz mono 16-bit PCM WAV, as a recorder writes it. */
    private static File writeWav(short[] pcm) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length * 2);
        for (short s : pcm) b.putShort(s);
        File f = File.createTempFile("voice", ".wav");
        Files.write(f.toPath(), b.array());
        return f;
    }

    private static short[] pcm(byte[] bytes, int offset) {
        short[] out = new short[(bytes.length - offset) / 2];
        ByteBuffer.wrap(bytes, offset, out.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        return out;
    }

    /** Taps what shows the label: the label itself when clickable, else the row holding it. */
    static void tap(View root, String label) {
        View v = findText(root, label);
        assertNotNull("nothing shows \"" + label + "\" in " + visibleTexts(root), v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle(300);
    }
}
