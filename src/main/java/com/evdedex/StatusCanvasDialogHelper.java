/*
 * Builds the icons and pop-up dialogs for composing a status canvas. It has four icon drawables
 * painted directly with Paint and Path calls, a progress dialog that cannot be cancelled, a media
 * trim dialog with a looping preview and a two-knob range slider, a text format dialog, an RGB
 * color picker and a freeline pen setup dialog. The trim, format, color and freeline dialogs
 * register themselves through StatusCanvasManager.setActiveSubDialog and clear that registration
 * before their own buttons dismiss them. The format and freeline dialogs open the color picker as
 * a nested dialog and get its choice back through ColorCallback. A shared single-thread executor
 * releases trim preview players once their dialog closes, and StoryHighlightEditText draws rounded
 * color blocks behind each paragraph of its text.
 */
package com.evdedex;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.Layout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

/**
 * Holds only static factory methods, callback interfaces and two nested view classes; the one
 * static field is the cleanup executor shared by the trim dialogs.
 */
public class StatusCanvasDialogHelper {

    /**
     * Returns a Drawable that repaints a media icon on every draw call instead of holding a
     * bitmap, so it scales to whatever bounds the host sets. dp is captured once from the context,
     * so stroke widths and corner radii keep a fixed physical size while shape positions scale
     * with the bounds.
     */
    public static Drawable getAddMediaVectorDrawable(Context ctx, int iconColor) {
        final float dp = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                android.graphics.Rect b = getBounds();
                // A new Drawable has empty bounds until the host sets them, and every coordinate
                // below would then collapse onto one point, so drawing is skipped.
                if (b.width() <= 0 || b.height() <= 0) return;
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                // size and halfH are 88% of the width and height, and every coordinate below is cx
                // or cy plus a fraction of them. For 48x48 bounds size is 42.24, so the frame
                // reaches 0.4 * 42.24 = 16.9 px on each side of centre.
                float size = b.width() * 0.88f;
                float halfH = b.height() * 0.88f;

                // A fresh Paint is built on each draw, so the drawable keeps no paint state
                // between frames, at the cost of one allocation per frame.
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(iconColor);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.2f * dp);
                
                // The outer frame is centred and measures 80% of size wide (0.4 on each side) and
                // 76% of halfH tall (0.38 above and below).
                RectF r = new RectF(cx - size * 0.4f, cy - halfH * 0.38f, cx + size * 0.4f, cy + halfH * 0.38f);
                canvas.drawRoundRect(r, 4f * dp, 4f * dp, p);

                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.0f * dp);
                // This open polyline of four segments sits mostly below centre. It is stroked
                // rather than filled, using the thinner 2.0 dp width set just above.
                Path mountains = new Path();
                mountains.moveTo(cx - size * 0.30f, cy + halfH * 0.22f);
                mountains.lineTo(cx - size * 0.08f, cy - halfH * 0.05f);
                mountains.lineTo(cx + size * 0.12f, cy + halfH * 0.12f);
                mountains.lineTo(cx + size * 0.22f, cy + halfH * 0.02f);
                mountains.lineTo(cx + size * 0.32f, cy + halfH * 0.22f);
                canvas.drawPath(mountains, p);

                // FILL stays in force for the circle and line below. drawLine ignores the style
                // and strokes with the current 2.0 dp width.
                p.setStyle(Paint.Style.FILL);
                Path playTriangle = new Path();
                playTriangle.moveTo(cx - size * 0.08f, cy - halfH * 0.24f);
                playTriangle.lineTo(cx + size * 0.14f, cy - halfH * 0.12f);
                playTriangle.lineTo(cx - size * 0.08f, cy);
                playTriangle.close();
                canvas.drawPath(playTriangle, p);

                // This is a filled dot of fixed 2.5 dp radius. A vertical stroke attached at its
                // right edge rises from the dot's centre height to 0.26 * halfH above cy.
                canvas.drawCircle(cx - size * 0.20f, cy - halfH * 0.12f, 2.5f * dp, p);
                canvas.drawLine(cx - size * 0.20f + 2.5f * dp, cy - halfH * 0.12f,
                                cx - size * 0.20f + 2.5f * dp, cy - halfH * 0.26f, p);
            }
            // Alpha and color filters are ignored and opacity is always reported as translucent.
            // Callers therefore cannot tint or fade this drawable, and its only color is the
            // iconColor fixed when it was created.
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Uses the same bounds-driven scheme as the media icon to draw a camera: an outlined rounded
     * body, a trapezoid hump on its top edge, a lens circle and a filled flash dot.
     */
    public static Drawable getAddPhotoVectorDrawable(Context ctx, int iconColor) {
        final float dp = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                android.graphics.Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                float size = b.width() * 0.88f;
                float halfH = b.height() * 0.88f;

                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(iconColor);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.2f * dp);

                // The body sits lower than centre, running from 0.22 * halfH above cy to 0.35 *
                // halfH below. This leaves room for the hump, which rises to 0.36 * halfH above
                // cy.
                RectF body = new RectF(cx - size * 0.40f, cy - halfH * 0.22f, cx + size * 0.40f, cy + halfH * 0.35f);
                canvas.drawRoundRect(body, 4f * dp, 4f * dp, p);

                // The hump is an open path. Its two feet lie on the body's top edge at 0.20 * size
                // each side of centre, so the body outline closes it.
                Path top = new Path();
                top.moveTo(cx - size * 0.20f, cy - halfH * 0.22f);
                top.lineTo(cx - size * 0.12f, cy - halfH * 0.36f);
                top.lineTo(cx + size * 0.12f, cy - halfH * 0.36f);
                top.lineTo(cx + size * 0.20f, cy - halfH * 0.22f);
                canvas.drawPath(top, p);

                // The lens radius follows only the width (0.16 * size), while its centre follows
                // the height at 0.06 * halfH below cy.
                canvas.drawCircle(cx, cy + halfH * 0.06f, size * 0.16f, p);

                // The flash dot is filled and keeps a fixed 2 dp radius whatever the bounds.
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx + size * 0.26f, cy - halfH * 0.10f, 2.0f * dp, p);
            }
            // Alpha and filters are no-ops here too; the color comes only from iconColor.
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Draws a camcorder: an outlined rounded body spanning from 0.40 * size left of centre to 0.14
     * * size right of it, and a filled wedge on the right whose narrow side starts 0.02 * size
     * past the body.
     */
    public static Drawable getAddVideoRecordingVectorDrawable(Context ctx, int iconColor) {
        final float dp = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                android.graphics.Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                float size = b.width() * 0.88f;
                float halfH = b.height() * 0.88f;

                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(iconColor);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.2f * dp);

                // The body height is 0.52 * halfH, centred on cy. The wedge's wide edge matches it
                // at 0.26 * halfH above and below.
                RectF camBody = new RectF(cx - size * 0.40f, cy - halfH * 0.26f, cx + size * 0.14f, cy + halfH * 0.26f);
                canvas.drawRoundRect(camBody, 4f * dp, 4f * dp, p);

                Path lens = new Path();
                lens.moveTo(cx + size * 0.16f, cy - halfH * 0.10f);
                lens.lineTo(cx + size * 0.40f, cy - halfH * 0.26f);
                lens.lineTo(cx + size * 0.40f, cy + halfH * 0.26f);
                lens.lineTo(cx + size * 0.16f, cy + halfH * 0.10f);
                lens.close();
                // The style switches to FILL only after the body has been stroked, so the wedge
                // and the record dot below are solid while the body stays an outline.
                p.setStyle(Paint.Style.FILL);
                canvas.drawPath(lens, p);

                // The record dot has a fixed 3.5 dp radius and sits inside the body, 0.13 * size
                // left of centre.
                canvas.drawCircle(cx - size * 0.13f, cy, 3.5f * dp, p);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Draws a pen over a scribble: a stroked pen body, a filled nib and a curved line beneath.
     * Round caps and joins are set before any path, so the pen outline's corners and the
     * scribble's ends come out rounded.
     */
    public static Drawable getAddFreelineVectorDrawable(Context ctx, int iconColor) {
        final float dp = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                android.graphics.Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                float size = b.width() * 0.88f;
                float halfH = b.height() * 0.88f;

                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(iconColor);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.2f * dp);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);

                // This anchor is the pen tip. The pen body and the nib both start here, so they
                // meet at one point just right of and above centre.
                float penX = cx + size * 0.05f;
                float penY = cy - halfH * 0.05f;

                // This closed outline runs up and to the right from the tip. For 48x48 bounds
                // (size = halfH = 42.24) its far corner lands about 0.28 * 42.24 = 11.8 px right
                // of and 11.8 px above the tip.
                Path penBody = new Path();
                penBody.moveTo(penX, penY);
                penBody.lineTo(penX + size * 0.28f, penY - halfH * 0.28f);
                penBody.lineTo(penX + size * 0.36f, penY - halfH * 0.20f);
                penBody.lineTo(penX + size * 0.08f, penY + halfH * 0.08f);
                penBody.close();
                canvas.drawPath(penBody, p);

                p.setStyle(Paint.Style.FILL);
                // The nib is a filled triangle below the tip, 0.16 * size wide at its base and
                // 0.08 * halfH tall, sharing its base corners with the pen body's lower edge.
                Path nib = new Path();
                nib.moveTo(penX, penY);
                nib.lineTo(penX - size * 0.08f, penY + halfH * 0.08f);
                nib.lineTo(penX + size * 0.08f, penY + halfH * 0.08f);
                nib.close();
                canvas.drawPath(nib, p);

                // The style goes back to STROKE with a slightly thicker 2.4 dp width, so the
                // scribble reads heavier than the pen outline.
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.4f * dp);
                p.setStrokeCap(Paint.Cap.ROUND);
                // One cubic and one quadratic segment make a wave from 0.38 * size left of centre
                // to 0.35 * size right. All its points, control points included, lie between 0.10
                // and 0.40 * halfH below cy, under the pen.
                Path freeLine = new Path();
                freeLine.moveTo(cx - size * 0.38f, cy + halfH * 0.25f);
                freeLine.cubicTo(cx - size * 0.25f, cy + halfH * 0.40f, cx - size * 0.10f, cy + halfH * 0.10f, cx + size * 0.05f, cy + halfH * 0.28f);
                freeLine.quadTo(cx + size * 0.15f, cy + halfH * 0.35f, cx + size * 0.35f, cy + halfH * 0.30f);
                canvas.drawPath(freeLine, p);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Builds a blocking progress dialog but does not show it; the caller must call show() and
     * later dismiss() on the returned Dialog. Back presses and outside taps are disabled and
     * nothing here dismisses it. A null message falls back to a fixed video-processing text.
     */
    public static Dialog showProcessingDialog(Context ctx, String message) {
        Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        // The theme comes from the isDark flag in the private ThemePrefs file and is light when
        // the flag is absent. It chooses the glass panel variant and the message color.
        SharedPreferences sp = ctx.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDark = sp.getBoolean("isDark", false);

        float density = ctx.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int)(30*density), (int)(30*density), (int)(30*density), (int)(30*density));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackground(AppPanels.getFlatGlass(ctx, isDark));

        ProgressBar pb = new ProgressBar(ctx);
        // The spinner is a fixed 46 dp square with 15 dp of space below, centred above the message
        // by the layout's horizontal gravity.
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams((int)(46*density), (int)(46*density));
        pbLp.bottomMargin = (int)(15*density);
        pb.setLayoutParams(pbLp);
        layout.addView(pb);

        TextView tvMsg = new TextView(ctx);
        tvMsg.setText(message != null ? message : "Processing video, please wait...");
        tvMsg.setTextSize(14f);
        tvMsg.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvMsg.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvMsg.setGravity(Gravity.CENTER);
        layout.addView(tvMsg);

        d.setContentView(layout);
        // When a window is available, its background is made transparent so only the rounded glass
        // panel shows. Its width is pinned to 82% of the screen width and its height wraps the
        // content.
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int)(ctx.getResources().getDisplayMetrics().widthPixels * 0.82), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return d;
    }

    /**
     * A single worker thread stops and releases trim preview players after their dialog closes,
     * keeping that teardown off the UI thread. Tasks from every trim dialog run one at a time, in
     * submission order.
     */
    private static final java.util.concurrent.ExecutorService dialogMediaCleanupExecutor = 
        java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Receives the result of the trim dialog's Apply button: the same file the dialog was opened
     * with, plus the chosen bounds in milliseconds from the start of the media.
     */
    public interface TrimCallback {
        void onTrimConfirmed(File trimmedFile, long startMs, long endMs);
    }

    /**
     * Shows a dialog for choosing a window of at most 20 seconds inside mediaFile while the media
     * plays. Metadata is read first for duration, frame size and rotation. Video then plays on a
     * TextureView once its surface exists, while audio starts as soon as it is prepared. A 300 ms
     * main-thread loop rewinds to the slider start whenever playback passes the slider end, and
     * each user drag seeks to the new start. Cancel and Apply both stop the loop, hand the player
     * to the cleanup executor and dismiss; only Apply calls the callback.
     */
    public static void showMediaTrimPreviewDialog(Context ctx, File mediaFile, boolean isVideo, TrimCallback callback) {
        Dialog d = new Dialog(ctx);
        // The dialog registers as the active sub dialog when it is created. Back and outside taps
        // are disabled, so the two buttons are the only way this code closes it, and each resets
        // the registration to null first.
        StatusCanvasManager.setActiveSubDialog(d);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        SharedPreferences sp = ctx.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDark = sp.getBoolean("isDark", false);
        float density = ctx.getResources().getDisplayMetrics().density;

        android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int)(20*density), (int)(22*density), (int)(20*density), (int)(22*density));
        layout.setBackground(AppPanels.getFlatGlass(ctx, isDark));

        TextView tvTitle = new TextView(ctx);
        tvTitle.setText(isVideo ? "Trim Video (Max 20s)" : "Trim Audio (Max 20s)");
        tvTitle.setTextSize(16f);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        layout.addView(tvTitle);

        TextureView tvPreview = new TextureView(ctx);
        // One-element arrays let the listeners and lambdas below replace these values, because
        // captured locals must be effectively final. previewPlayer is shared by the surface
        // listener, the loop runnable, the slider listener and both buttons. The buttons set it to
        // null so later callbacks find no player.
        final MediaPlayer[] previewPlayer = new MediaPlayer[1];
        final boolean[] previewCompleted = {false};
        final int[] trimVideoRot = {0};

        // These defaults apply when metadata cannot be read: 20000 ms and a 368x640 portrait
        // frame.
        final long[] fDur = {20000};
        int extractedW = 368;
        int extractedH = 640;
        android.media.MediaMetadataRetriever r = null;
        try {
            r = new android.media.MediaMetadataRetriever();
            // The retriever reads through the file descriptor of a stream that try-with-resources
            // closes. Every metadata read happens inside this block, before the stream is closed.
            try (FileInputStream fisMeta = new FileInputStream(mediaFile)) {
                r.setDataSource(fisMeta.getFD());
                String d2 = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (d2 != null) {
                    // If the duration string is malformed, parseLong throws into the outer catch.
                    // The duration then stays 20000 and the size and rotation reads below are
                    // skipped.
                    fDur[0] = Long.parseLong(d2);
                }
                
                if (isVideo) {
                    // Width, height and rotation are read only for files larger than 32768 bytes.
                    // Smaller videos keep the 368x640 default and zero rotation.
                    if (mediaFile.length() > 32768) {
                        String wStr = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String hStr = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        String rotStr = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                        
                        int rot = 0;
                        if (rotStr != null) {
                            // Rotation is normalised into 0..359 even when negative: -90 gives
                            // (-90 % 360 + 360) % 360 = 270.
                            rot = (Integer.parseInt(rotStr) % 360 + 360) % 360;
                        }
                        trimVideoRot[0] = rot;

                        int rawW = (wStr != null) ? Integer.parseInt(wStr) : 368;
                        int rawH = (hStr != null) ? Integer.parseInt(hStr) : 640;

                        // At 90 or 270 degrees the stream is stored sideways, so the display size
                        // swaps. A 1920x1080 stream with rotation 90 is recorded as 1080 wide by
                        // 1920 tall.
                        if (rot == 90 || rot == 270) {
                            extractedW = rawH;
                            extractedH = rawW;
                        } else {
                            extractedW = rawW;
                            extractedH = rawH;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            // The retriever is released even when reading failed, and release errors are swallowed
            // so the dialog still opens.
            if (r != null) {
                try {
                    r.release();
                } catch (Throwable ignored) {}
            }
        }

        // The slider track is never shorter than 20 seconds, so a 12 second clip still gets a
        // 20000 ms track.
        long totalDurMs = Math.max(fDur[0], 20000);
        // These undo the swap above to recover the stream's own size before rotation: with
        // rotation 90 and an extracted 1080x1920 they are 1920x1080. adjustPreviewTextureView
        // expects this unrotated size together with the rotation.
        final int[] trimNativeVideoW = {(trimVideoRot[0] == 90 || trimVideoRot[0] == 270) ? extractedH : extractedW};
        final int[] trimNativeVideoH = {(trimVideoRot[0] == 90 || trimVideoRot[0] == 270) ? extractedW : extractedH};
        final Surface[] previewSurface = {null};

        if (isVideo) {
            // The preview box must fit inside 75% of the screen width and 38% of the screen height
            // while keeping the display aspect ratio.
            int maxBoxW = (int)(dm.widthPixels * 0.75);
            int maxBoxH = (int)(dm.heightPixels * 0.38);
            
            double vAspect = (double) extractedW / extractedH;
            int targetBoxW = maxBoxW;
            // The box is fitted by width first, then capped by height. On a 1080x2400 screen a
            // 1080x1920 video gives maxBoxW 810 and targetBoxH 810 / 0.5625 = 1440. That exceeds
            // maxBoxH 912, so the box becomes 513x912.
            int targetBoxH = (int) (targetBoxW / vAspect);
            
            if (targetBoxH > maxBoxH) {
                targetBoxH = maxBoxH;
                targetBoxW = (int) (targetBoxH * vAspect);
            }
            
            LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(targetBoxW, targetBoxH);
            tvLp.setMargins(0, (int)(10*density), 0, (int)(10*density));
            tvLp.gravity = Gravity.CENTER_HORIZONTAL;
            tvPreview.setLayoutParams(tvLp);
            layout.addView(tvPreview);
            
            // The video player is created only once the TextureView has a SurfaceTexture, since
            // MediaPlayer needs a Surface to render into.
            tvPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // A Surface left from an earlier texture is released before the new one is
                    // wrapped, so at most one Surface is held at a time.
                    if (previewSurface[0] != null) {
                        try { previewSurface[0].release(); } catch (Throwable ignored) {}
                    }
                    previewSurface[0] = new Surface(surface);
                    // The first available surface creates and prepares the player. Later surfaces,
                    // after the texture was destroyed and recreated, just reattach the existing
                    // player.
                    if (previewPlayer[0] == null) {
                        previewPlayer[0] = new MediaPlayer();
                        try (FileInputStream fis = new FileInputStream(mediaFile)) {
                            previewPlayer[0].setDataSource(fis.getFD());
                            previewPlayer[0].setAudioStreamType(AudioManager.STREAM_MUSIC);
                            previewPlayer[0].setSurface(previewSurface[0]);
                            // When the player is prepared, the transform is fitted using the
                            // decoder's frame size, which can differ from the metadata values.
                            // Playback then starts once without looping; the handler loop does the
                            // repeating so it can follow the slider window.
                            previewPlayer[0].setOnPreparedListener(mp -> {
                                try {
                                    int w = mp.getVideoWidth();
                                    int h = mp.getVideoHeight();
                                    if (w > 0 && h > 0) {
                                        adjustPreviewTextureView(tvPreview, w, h, trimVideoRot[0]);
                                    }
                                    mp.setLooping(false);
                                    mp.start();
                                } catch (Exception ignored) {}
                            });
                            // Returning true marks errors as handled, so MediaPlayer does not also
                            // call the completion listener for them, and the dialog shows no
                            // error.
                            previewPlayer[0].setOnErrorListener((mp, what, extra) -> true);
                            // Completion sets a flag that makes the loop runnable restart from the
                            // slider start on its next tick.
                            previewPlayer[0].setOnCompletionListener(mp -> previewCompleted[0] = true);
                            // prepareAsync returns at once and the prepared listener runs later.
                            // Any setup failure is swallowed, and the dialog opens without preview
                            // playback.
                            previewPlayer[0].prepareAsync();
                        } catch (Exception ignored) {}
                    } else {
                        try {
                            previewPlayer[0].setSurface(previewSurface[0]);
                            // The metadata sizes are used here, because the prepared listener does
                            // not run again for a player that already exists.
                            adjustPreviewTextureView(tvPreview, trimNativeVideoW[0], trimNativeVideoH[0], trimVideoRot[0]);
                        } catch (Exception ignored) {}
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    // Refits the transform to the new view size using the metadata-based sizes.
                    adjustPreviewTextureView(tvPreview, trimNativeVideoW[0], trimNativeVideoH[0], trimVideoRot[0]);
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // The player is detached before its Surface is released, so it never renders
                    // into a released Surface. The player itself is kept for the next surface.
                    if (previewPlayer[0] != null) {
                        try {
                            previewPlayer[0].setSurface(null);
                        } catch (Throwable ignored) {}
                    }
                    if (previewSurface[0] != null) {
                        try { previewSurface[0].release(); } catch (Throwable ignored) {}
                        previewSurface[0] = null;
                    }
                    // Returning true lets TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
            });
        } else {
            // Audio has no surface to wait for, so its player is built and prepared immediately
            // and starts as soon as it is ready. A cyan label with the file name fills the preview
            // slot.
            TextView tvAudioIcon = new TextView(ctx);
            tvAudioIcon.setText("\ud83c\udfb5 " + mediaFile.getName());
            tvAudioIcon.setTextSize(14f);
            tvAudioIcon.setTextColor(Color.CYAN);
            tvAudioIcon.setGravity(Gravity.CENTER);
            tvAudioIcon.setPadding(0, (int)(20*density), 0, (int)(20*density));
            layout.addView(tvAudioIcon);
            previewPlayer[0] = new MediaPlayer();
            try (FileInputStream fis = new FileInputStream(mediaFile)) {
                previewPlayer[0].setDataSource(fis.getFD());
                previewPlayer[0].setAudioStreamType(AudioManager.STREAM_MUSIC);
                previewPlayer[0].setOnPreparedListener(mp -> {
                    try { mp.start(); } catch (Exception ignored) {}
                });
                previewPlayer[0].setOnErrorListener((mp, what, extra) -> true);
                previewPlayer[0].setOnCompletionListener(mp -> previewCompleted[0] = true);
                previewPlayer[0].prepareAsync();
            } catch (Exception ignored) {}
        }

        TextView tvRange = new TextView(ctx);
        // This text matches the slider's starting window of 0 to about 20000 ms, which holds
        // because the slider's total is at least 20000 ms. The slider listener rewrites it on
        // every change.
        tvRange.setText("Selection: 00:00 - 00:20 (20.0s)");
        tvRange.setTextSize(12f);
        tvRange.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        layout.addView(tvRange);

        // This slot is filled right after the slider is built. The loop runnable checks it for
        // null because the loop is posted before the slider exists.
        final RangeSliderView[] rangeSliderRef = new RangeSliderView[1];
        // Either button sets this before teardown. The loop and the slider listener test it so
        // that no seek or restart reaches a player that is being released.
        final boolean[] isDialogClosing = {false};
        final android.os.Handler loopHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        final Runnable[] loopRunnable = new Runnable[1];

        // Runs every 300 ms on the main thread. When the player is playing or has completed, and
        // its position has reached the slider end, it seeks back to the slider start and plays
        // again, so the preview repeats the selected window. Because the position is only polled,
        // playback can run up to about one poll interval past the end.
        loopRunnable[0] = new Runnable() {
            @Override
            public void run() {
                if (isDialogClosing[0]) return;
                try {
                    if (rangeSliderRef[0] != null && d.isShowing() && previewPlayer[0] != null && (previewPlayer[0].isPlaying() || previewCompleted[0])) {
                        long curStart = rangeSliderRef[0].getStartMs();
                        long curEnd = rangeSliderRef[0].getEndMs();
                        // Completion also triggers the rewind. This covers a slider end beyond the
                        // media's real end, where the position could never reach curEnd.
                        if (previewCompleted[0] || previewPlayer[0].getCurrentPosition() >= curEnd) {
                            previewCompleted[0] = false;
                            previewPlayer[0].seekTo((int) curStart);
                            previewPlayer[0].start();
                        }
                    }
                } catch (Exception ignored) {}
                // The loop reschedules only while the dialog is showing and not closing. Once the
                // dialog is gone, the loop stops by itself on its next tick.
                if (!isDialogClosing[0] && d.isShowing()) {
                    loopHandler.postDelayed(this, 300);
                }
            }
        };
        // Posting rather than running directly moves the first tick to a later message on the main
        // looper.
        loopHandler.post(loopRunnable[0]);

        // The listener formats each end as mm:ss and the length with one decimal. startMs 5500 and
        // endMs 23000 give s1 5 and s2 23, so the text reads Selection: 00:05 - 00:23 (17.5s).
        // Seconds are truncated, not rounded.
        RangeSliderView rangeSlider = new RangeSliderView(ctx, totalDurMs, (startMs, endMs, fromUser) -> {
            float selectionSec = (endMs - startMs) / 1000f;
            int s1 = (int) (startMs / 1000);
            int s2 = (int) (endMs / 1000);
            tvRange.setText(String.format(Locale.US, "Selection: %02d:%02d - %02d:%02d (%.1fs)", s1 / 60, s1 % 60, s2 / 60, s2 % 60, selectionSec));
            // Only user drags seek. Each drag event restarts playback from the current start, so
            // the preview always plays from the left knob.
            if (fromUser && !isDialogClosing[0]) {
                if (previewPlayer[0] != null) {
                    try {
                        previewPlayer[0].seekTo((int) startMs);
                        previewPlayer[0].start();
                    } catch (Exception ignored) {}
                }
            }
        });
        rangeSliderRef[0] = rangeSlider;

        // -1 is MATCH_PARENT, so the slider spans the panel width at a height of 54 dp.
        LinearLayout.LayoutParams rlP = new LinearLayout.LayoutParams(-1, (int)(54*density));
        rlP.setMargins(0, (int)(8*density), 0, (int)(16*density));
        rangeSlider.setLayoutParams(rlP);
        layout.addView(rangeSlider);

        LinearLayout btnRow = new LinearLayout(ctx);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        int fBtnW = (int)(105*density), fBtnH = (int)(44*density);

        Button btnCancel = new Button(ctx);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(com.evdedex.GlassDialog.get3DBlueButtonDrawable(ctx, isDark));
        // Teardown order matters. Mark closing, clear the registration and stop the loop, then
        // take the player out of the shared slot before handing it to the executor. After that, no
        // UI callback can reach the player while the worker stops and releases it.
        btnCancel.setOnClickListener(v -> {
            isDialogClosing[0] = true;
            StatusCanvasManager.setActiveSubDialog(null);
            // Passing null removes every pending callback and message on this handler; the loop
            // runnable is the only thing ever posted to it.
            loopHandler.removeCallbacksAndMessages(null);
            final MediaPlayer oldPlayer = previewPlayer[0];
            previewPlayer[0] = null;
            // Stop, surface detach, reset and release run on the cleanup thread, and their
            // failures are swallowed.
            dialogMediaCleanupExecutor.submit(() -> {
                if (oldPlayer != null) {
                    try {
                        if (oldPlayer.isPlaying()) oldPlayer.stop();
                        oldPlayer.setSurface(null);
                        oldPlayer.reset();
                        oldPlayer.release();
                    } catch (Exception ignored) {}
                }
            });
            try { d.dismiss(); } catch (Exception ignored) {}
        });
        btnRow.addView(btnCancel, new LinearLayout.LayoutParams(fBtnW, fBtnH));
        View sp4 = new View(ctx); btnRow.addView(sp4, new LinearLayout.LayoutParams((int)(15*density), 1));

        Button btnApply = new Button(ctx);
        btnApply.setText("Apply");
        btnApply.setTextColor(Color.WHITE);
        btnApply.setBackground(com.evdedex.GlassDialog.get3DBlueButtonDrawable(ctx, isDark));
        // Works like Cancel, except that the bounds are read from the slider before teardown and
        // the callback runs after dismiss.
        btnApply.setOnClickListener(v -> {
            isDialogClosing[0] = true;
            StatusCanvasManager.setActiveSubDialog(null);
            loopHandler.removeCallbacksAndMessages(null);
            // The bounds are truncated milliseconds derived from the slider ratios, read on the UI
            // thread while the slider still belongs to the open dialog.
            final long startMs = rangeSlider.getStartMs();
            final long endMs = rangeSlider.getEndMs();
            final MediaPlayer oldPlayer = previewPlayer[0];
            previewPlayer[0] = null;
            dialogMediaCleanupExecutor.submit(() -> {
                if (oldPlayer != null) {
                    try {
                        if (oldPlayer.isPlaying()) oldPlayer.stop();
                        oldPlayer.setSurface(null);
                        oldPlayer.reset();
                        oldPlayer.release();
                    } catch (Exception ignored) {}
                }
            });
            try { d.dismiss(); } catch (Exception ignored) {}
            // The file argument is mediaFile itself; only the bounds come from the slider. The
            // callback runs on the UI thread after dismiss, and the old player may still be
            // releasing on the cleanup thread at this point.
            callback.onTrimConfirmed(mediaFile, startMs, endMs);
        });
        btnRow.addView(btnApply, new LinearLayout.LayoutParams(fBtnW, fBtnH));
        layout.addView(btnRow);

        d.setContentView(layout);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is fixed at 90% of the screen width, and the height wraps the content.
            d.getWindow().setLayout((int)(ctx.getResources().getDisplayMetrics().widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A failed show is swallowed. The loop runnable then ends on its first tick, because
        // isShowing is false.
        try { d.show(); } catch (Exception ignored) {}
    }

    /**
     * Sets a TextureView transform that letterboxes a videoW x videoH frame, given before
     * rotation, inside the view and turns it by the given rotation about the view centre.
     * TextureView first stretches the frame to fill the view, so the matrix scales it back to the
     * fitted box. Nothing happens until the view has been laid out and both sizes are positive.
     */
    public static void adjustPreviewTextureView(TextureView tv, int videoW, int videoH, int rotation) {
        if (tv == null || videoW <= 0 || videoH <= 0) return;
        int viewW = tv.getWidth();
        int viewH = tv.getHeight();
        if (viewW <= 0 || viewH <= 0) return;

        // Normalises rotation the same way as the metadata read, so -90 and 270 give the same
        // result.
        int cleanRot = (rotation % 360 + 360) % 360;
        float cx = viewW / 2f;
        float cy = viewH / 2f;
        Matrix matrix = new Matrix();

        // For a quarter turn, the frame's on-screen size is its height by its width.
        if (cleanRot == 90 || cleanRot == 270) {
            int rotW = videoH;
            int rotH = videoW;
            float viewAspect = (float) viewW / viewH;
            float rotAspect = (float) rotW / rotH;
            float bBoxW, bBoxH;
            // The rotated aspect is fitted into the view: a view wider than the content is
            // height-bound, otherwise width-bound.
            if (viewAspect > rotAspect) {
                bBoxH = viewH;
                bBoxW = bBoxH * rotAspect;
            } else {
                bBoxW = viewW;
                bBoxH = bBoxW / rotAspect;
            }
            // The scales are crossed against the box because the quarter turn that follows turns
            // the scaled x extent into the on-screen height. With a 513x912 view and a 1920x1080
            // frame at 90 degrees, the box is 513x912, scaleX = 912/513 and scaleY = 513/912. The
            // stretched content becomes 912 by 513, and the rotation stands it up as 513 by 912.
            float scaleX = bBoxH / viewW;
            float scaleY = bBoxW / viewH;
            matrix.setScale(scaleX, scaleY, cx, cy);
            matrix.postRotate(cleanRot, cx, cy);
        } else {
            // Without a quarter turn this is a plain letterbox. A 1080x1080 view with a 1920x1080
            // frame is width-bound, giving a 1080x607.5 box and scales of 1 by 0.5625.
            float viewAspect = (float) viewW / viewH;
            float videoAspect = (float) videoW / videoH;
            float bBoxW, bBoxH;
            if (viewAspect > videoAspect) {
                bBoxH = viewH;
                bBoxW = bBoxH * videoAspect;
            } else {
                bBoxW = viewW;
                bBoxH = bBoxW / videoAspect;
            }
            float scaleX = bBoxW / viewW;
            float scaleY = bBoxH / viewH;
            matrix.setScale(scaleX, scaleY, cx, cy);
            // Any remaining non-zero rotation, such as 180, is applied without swapping the box.
            if (cleanRot != 0) {
                matrix.postRotate(cleanRot, cx, cy);
            }
        }
        // setTransform replaces the previous matrix, so repeated calls on resize or reattach do
        // not stack up.
        tv.setTransform(matrix);
        tv.invalidate();
    }

    /**
     * A two-knob slider that stores the selection as fractions of totalDurationMs, with startRatio
     * and endRatio kept in 0..1 and end never before start. Touch edits keep the window no longer
     * than 20000 ms and push a dragged knob to stay 1000 ms from the other before the final clamp
     * to the track. Ratios become milliseconds only in the getters, and the listener hears of
     * every touch change with fromUser set to true.
     */
    public static class RangeSliderView extends View {
        public interface OnRangeChangeListener {
            void onRangeChanged(long startMs, long endMs, boolean fromUser);
        }

        /**
         * Positions are fractions of the track, so a change in view width needs no conversion.
         * Milliseconds are derived only when asked for.
         */
        private float startRatio = 0f;
        private float endRatio = 1f;
        /**
         * The track length in milliseconds; the constructor raises it to at least 20000.
         */
        private long totalDurationMs = 20000;

        private final Paint pTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pKnob = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pCenterLine = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final float density;
        private OnRangeChangeListener listener;

        private final RectF trackRect = new RectF();
        private final RectF selectedRect = new RectF();
        /**
         * Records which part the current gesture drags: 0 is nothing, 1 the start knob, 2 the end
         * knob and 3 the whole window. It is chosen on ACTION_DOWN and cleared on UP or CANCEL.
         */
        private int activeTouch = 0;

        public RangeSliderView(Context ctx, long totalDurationMs, OnRangeChangeListener l) {
            super(ctx);
            density = ctx.getResources().getDisplayMetrics().density;
            // Holding the total at 20000 ms or more keeps the maximum window ratio at or below 1.
            // A 60000 ms clip starts with a window from 0 to 1/3 of the track.
            this.totalDurationMs = Math.max(totalDurationMs, 20000);
            this.listener = l;

            startRatio = 0f;
            // For a track of exactly 20000 ms the window starts as the whole track.
            endRatio = Math.min(1.0f, 20000f / this.totalDurationMs);

            pTrack.setColor(Color.parseColor("#334B5563"));
            pTrack.setStyle(Paint.Style.FILL);

            pSelected.setColor(Color.parseColor("#4D00D2C4"));
            pSelected.setStyle(Paint.Style.FILL);

            pKnob.setColor(Color.parseColor("#00D2C4"));
            pKnob.setStyle(Paint.Style.FILL);

            pBorder.setColor(Color.WHITE);
            pBorder.setStyle(Paint.Style.STROKE);
            pBorder.setStrokeWidth(2f * density);

            pCenterLine.setColor(Color.WHITE);
            pCenterLine.setStrokeWidth(2f * density);
            pCenterLine.setStrokeCap(Paint.Cap.ROUND);
        }

        public long getStartMs() {
            // The result is truncated to whole milliseconds: a startRatio of 0.25 on a 60000 ms
            // track gives 15000.
            return (long) (startRatio * totalDurationMs);
        }

        public long getEndMs() {
            return (long) (endRatio * totalDurationMs);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;

            // Knob centres travel from knobW / 2 to w - knobW / 2, so no knob pokes outside the
            // view. onTouchEvent uses the same mapping, and the two must change together.
            float knobW = 24f * density;
            // The track fills the middle 65% of the height. The knobs extend 4 dp above and below
            // it, and their white centre lines are inset 4 dp from the track edges.
            float trackH = h * 0.65f;
            float trackTop = (h - trackH) / 2f;
            float trackBottom = trackTop + trackH;

            trackRect.set(knobW / 2f, trackTop, w - knobW / 2f, trackBottom);
            canvas.drawRoundRect(trackRect, 8f * density, 8f * density, pTrack);

            // For example, w = 400 px at density 2 gives knobW = 48 and a usable length of 352. A
            // startRatio of 0.25 then puts the left knob centre at 24 + 88 = 112.
            float rangeStartX = knobW / 2f + startRatio * (w - knobW);
            float rangeEndX = knobW / 2f + endRatio * (w - knobW);

            selectedRect.set(rangeStartX, trackTop, rangeEndX, trackBottom);
            // The selection is painted with the translucent fill and then outlined in white using
            // the same rectangle.
            canvas.drawRect(selectedRect, pSelected);
            canvas.drawRect(selectedRect, pBorder);

            // Each knob is 24 dp wide and centred on its end of the selection, so half of it
            // overlaps the selected area.
            RectF leftKnob = new RectF(rangeStartX - knobW / 2f, trackTop - 4f * density, rangeStartX + knobW / 2f, trackBottom + 4f * density);
            canvas.drawRoundRect(leftKnob, 6f * density, 6f * density, pKnob);
            canvas.drawLine(rangeStartX, trackTop + 4f * density, rangeStartX, trackBottom - 4f * density, pCenterLine);

            RectF rightKnob = new RectF(rangeEndX - knobW / 2f, trackTop - 4f * density, rangeEndX + knobW / 2f, trackBottom + 4f * density);
            canvas.drawRoundRect(rightKnob, 6f * density, 6f * density, pKnob);
            canvas.drawLine(rangeEndX, trackTop + 4f * density, rangeEndX, trackBottom - 4f * density, pCenterLine);
        }

        /**
         * Maps the finger's x to a ratio with the same offset as onDraw and updates the ratios for
         * the part being dragged. Once the view is wider than a knob it returns true for every
         * event, so it keeps receiving the rest of the gesture.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int w = getWidth();
            float knobW = 24f * density;
            float trackW = w - knobW;
            // A view no wider than one knob refuses touches, which also avoids dividing by zero or
            // a negative length below.
            if (trackW <= 0) return false;

            float x = e.getX();
            // The ratio is clamped to 0..1, so dragging past either end pins the knob there. With
            // knobW 48 and trackW 352, x = 200 gives (200 - 24) / 352 = 0.5.
            float ratio = (x - knobW / 2f) / trackW;
            ratio = Math.max(0f, Math.min(1f, ratio));

            // This is the longest allowed window as a ratio: 20000 over a 60000 ms track is 0.333.
            float maxRangeRatio = 20000f / totalDurationMs;

            float rangeStartX = knobW / 2f + startRatio * trackW;
            float rangeEndX = knobW / 2f + endRatio * trackW;
            // A touch within 36 dp of a knob centre grabs that knob, a zone wider than the 24 dp
            // knob itself.
            float touchRadius = 36f * density;

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // When both knobs are within reach, as with short windows, a touch at or left
                    // of the start knob takes the start and anything to its right takes the end.
                    if (Math.abs(x - rangeStartX) <= touchRadius && Math.abs(x - rangeEndX) <= touchRadius) {
                        activeTouch = (x <= rangeStartX) ? 1 : 2;
                    } else if (Math.abs(x - rangeStartX) <= touchRadius) {
                        activeTouch = 1;
                    } else if (Math.abs(x - rangeEndX) <= touchRadius) {
                        activeTouch = 2;
                    } else if (x > rangeStartX && x < rangeEndX) {
                        activeTouch = 3;
                    } else {
                        // A touch outside the window and away from both knobs makes the window
                        // jump to centre on the finger. It keeps its length, stays inside 0..1 and
                        // continues as a window drag. With winSize 0.333 and ratio 0.9, start
                        // becomes 0.733, which would end past 1, so it is pulled back to 0.667
                        // with end 1.0. The listener is told at once because the ratios moved.
                        float winSize = endRatio - startRatio;
                        startRatio = ratio - winSize / 2f;
                        if (startRatio < 0) startRatio = 0;
                        if (startRatio + winSize > 1) startRatio = 1 - winSize;
                        endRatio = startRatio + winSize;
                        activeTouch = 3;
                        invalidate();
                        if (listener != null) listener.onRangeChanged(getStartMs(), getEndMs(), true);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The start knob stays at least 1000 ms before the end. If the window would
                    // exceed the maximum, the end follows the start: on a 60000 ms track, moving
                    // start to 0.5 with end at 0.9 pulls end to 0.5 + 0.333 = 0.833.
                    if (activeTouch == 1) {
                        startRatio = ratio;
                        if (startRatio > endRatio - (1000f / totalDurationMs)) {
                            startRatio = endRatio - (1000f / totalDurationMs);
                        }
                        if (endRatio - startRatio > maxRangeRatio) {
                            endRatio = startRatio + maxRangeRatio;
                        }
                    } else if (activeTouch == 2) {
                        // The end knob mirrors the start knob: it stays at least 1000 ms after the
                        // start, and the start is pulled along when the window would exceed the
                        // maximum.
                        endRatio = ratio;
                        if (endRatio < startRatio + (1000f / totalDurationMs)) {
                            endRatio = startRatio + (1000f / totalDurationMs);
                        }
                        if (endRatio - startRatio > maxRangeRatio) {
                            startRatio = endRatio - maxRangeRatio;
                        }
                    } else if (activeTouch == 3) {
                        // A window drag keeps the length fixed, centres the window on the finger
                        // and stops at either end of the track.
                        float winSize = endRatio - startRatio;
                        startRatio = ratio - winSize / 2f;
                        if (startRatio < 0) startRatio = 0;
                        if (startRatio + winSize > 1) startRatio = 1 - winSize;
                        endRatio = startRatio + winSize;
                    }
                    
                    // This final clamp keeps both ratios in 0..1 with end never before start, even
                    // where the 1000 ms gap pushed a knob past an end of the track.
                    startRatio = Math.max(0f, Math.min(1f, startRatio));
                    endRatio = Math.max(startRatio, Math.min(1f, endRatio));
                    
                    invalidate();
                    // Every move event reports with fromUser true, even when nothing changed, so
                    // the trim dialog seeks on each one.
                    if (listener != null) listener.onRangeChanged(getStartMs(), getEndMs(), true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting the finger ends the grab; the ratios stay where they are.
                    activeTouch = 0;
                    break;
            }
            return true;
        }
    }

    /**
     * Receives the picked color as an ARGB int. Color.TRANSPARENT comes back only from the
     * Transparent button of the background variant.
     */
    public interface ColorCallback {
        void onColorSelected(int color);
    }

    /**
     * Shows a dialog that edits an EditText's bold, italic, underline, strikethrough, font family,
     * size and color. The toggles and spinners start at fixed defaults rather than et's current
     * style, while the color starts from et's current color. Nothing is written until Apply, which
     * sets every property on et at once, asks et and box to lay out again and marks the status
     * modified. Cancel leaves et untouched.
     */
    public static void showTextFormatCustomDialog(Context ctx, android.widget.EditText et, View box) {
        Dialog d = new Dialog(ctx);
        StatusCanvasManager.setActiveSubDialog(d);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);
        android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

        SharedPreferences sp = ctx.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDark = sp.getBoolean("isDark", false);
        float density = ctx.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int)(20*density), (int)(22*density), (int)(20*density), (int)(22*density));
        layout.setBackground(AppPanels.getFlatGlass(ctx, isDark));

        TextView title = new TextView(ctx);
        title.setText("Format Text");
        title.setTextSize(17f);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        title.setGravity(Gravity.CENTER);
        layout.addView(title);

        LinearLayout rowStyles = new LinearLayout(ctx);
        rowStyles.setOrientation(LinearLayout.HORIZONTAL);
        rowStyles.setGravity(Gravity.CENTER);
        rowStyles.setPadding(0, (int)(12*density), 0, (int)(14*density));

        // The toggles are 38 dp squares with 4 dp side margins, and all four share this one
        // LayoutParams object.
        int btnSz = (int)(38*density);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(btnSz, btnSz);
        btnLp.setMargins((int)(4*density), 0, (int)(4*density), 0);

        ToggleButton btnB = new ToggleButton(ctx);
        btnB.setText("B");
        btnB.setTextOn("B");
        btnB.setTextOff("B");
        btnB.setTypeface(Typeface.DEFAULT_BOLD);
        btnB.setTextColor(Color.WHITE);
        btnB.setBackground(ChatDialogManager.getCircularFormatButtonDrawable(ctx, false));
        btnB.setLayoutParams(btnLp);

        ToggleButton btnItalic = new ToggleButton(ctx);
        btnItalic.setText("I");
        btnItalic.setTextOn("I");
        btnItalic.setTextOff("I");
        btnItalic.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
        btnItalic.setTextColor(Color.WHITE);
        btnItalic.setBackground(ChatDialogManager.getCircularFormatButtonDrawable(ctx, false));
        btnItalic.setLayoutParams(btnLp);

        ToggleButton btnU = new ToggleButton(ctx);
        btnU.setText("U");
        btnU.setTextOn("U");
        btnU.setTextOff("U");
        // The U and S labels show their own effect by setting the matching paint flag on the
        // button text.
        btnU.setPaintFlags(btnU.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        btnU.setTextColor(Color.WHITE);
        btnU.setBackground(ChatDialogManager.getCircularFormatButtonDrawable(ctx, false));
        btnU.setLayoutParams(btnLp);

        ToggleButton btnS = new ToggleButton(ctx);
        btnS.setText("S");
        btnS.setTextOn("S");
        btnS.setTextOff("S");
        btnS.setPaintFlags(btnS.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
        btnS.setTextColor(Color.WHITE);
        btnS.setBackground(ChatDialogManager.getCircularFormatButtonDrawable(ctx, false));
        btnS.setLayoutParams(btnLp);

        // One listener swaps any toggle's background to the checked or unchecked circle drawable,
        // so the look follows the checked state.
        android.widget.CompoundButton.OnCheckedChangeListener btnCheckedListener = (buttonView, isChecked) -> {
            buttonView.setBackground(ChatDialogManager.getCircularFormatButtonDrawable(ctx, isChecked));
        };
        btnB.setOnCheckedChangeListener(btnCheckedListener);
        btnItalic.setOnCheckedChangeListener(btnCheckedListener);
        btnU.setOnCheckedChangeListener(btnCheckedListener);
        btnS.setOnCheckedChangeListener(btnCheckedListener);

        rowStyles.addView(btnB);
        rowStyles.addView(btnItalic);
        rowStyles.addView(btnU);
        rowStyles.addView(btnS);
        layout.addView(rowStyles);

        TextView lblFont = new TextView(ctx);
        lblFont.setText("Font Family:");
        lblFont.setTextColor(isDark ? Color.WHITE : Color.BLACK);
        layout.addView(lblFont);

        Spinner spinnerFont = new Spinner(ctx);
        // These family names go to Typeface.create, and the spinner's selected index picks one on
        // Apply.
        final String[] fontNames = {"sans-serif", "serif", "monospace", "cursive", "fantasy", "casual", "sans-serif-light", "sans-serif-condensed", "sans-serif-medium"};
        android.widget.ArrayAdapter<String> fontAdapter = new android.widget.ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, fontNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row shows its name in its own family, so the list previews the fonts;
                // drop-down rows also get themed backgrounds and 12 dp padding.
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setText(fontNames[position]);
                tv.setTextColor(isDark ? Color.WHITE : Color.BLACK);
                tv.setTypeface(Typeface.create(fontNames[position], Typeface.NORMAL));
                return tv;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
                tv.setText(fontNames[position]);
                tv.setTextColor(isDark ? Color.WHITE : Color.BLACK);
                tv.setBackgroundColor(isDark ? Color.parseColor("#1E2937") : Color.WHITE);
                tv.setTypeface(Typeface.create(fontNames[position], Typeface.NORMAL));
                int padPx = (int)(12*density);
                tv.setPadding(padPx, padPx, padPx, padPx);
                return tv;
            }
        };
        spinnerFont.setAdapter(fontAdapter);
        layout.addView(spinnerFont);

        TextView lblSize = new TextView(ctx);
        lblSize.setText("Font Size (16 - 60):");
        lblSize.setTextColor(isDark ? Color.WHITE : Color.BLACK);
        lblSize.setPadding(0, (int)(8*density), 0, 0);
        layout.addView(lblSize);

        Spinner spinnerSize = new Spinner(ctx);
        // The sizes run from 16 to 60 in steps of 2, which makes 23 entries. setTextSize applies
        // the chosen value in sp.
        android.widget.ArrayAdapter<Integer> sizeAdapter = new android.widget.ArrayAdapter<>(ctx, android.R.layout.simple_spinner_dropdown_item, new java.util.ArrayList<Integer>() {{
            for (int i = 16; i <= 60; i+=2) add(i);
        }});
        spinnerSize.setAdapter(sizeAdapter);
        spinnerSize.setSelection(3); // Default 22
        layout.addView(spinnerSize);

        TextView lblColor = new TextView(ctx);
        lblColor.setText("Text Color (Tap to Pick):");
        lblColor.setTextColor(isDark ? Color.WHITE : Color.BLACK);
        lblColor.setPadding(0, (int)(8*density), 0, 0);
        layout.addView(lblColor);

        View colorIndicator = new View(ctx);
        // The color starts from et's current color, so Apply without a pick keeps it. The picker
        // callback overwrites this slot.
        final int[] selectedColor = {et.getCurrentTextColor()};
        colorIndicator.setBackgroundColor(selectedColor[0]);
        LinearLayout.LayoutParams ciParams = new LinearLayout.LayoutParams(-1, (int)(26*density));
        ciParams.setMargins(0, 4, 0, (int)(14*density));
        colorIndicator.setLayoutParams(ciParams);
        colorIndicator.setOnClickListener(vCol -> {
            // The picker opens on top of this dialog. It also calls setActiveSubDialog, which
            // replaces this dialog as the registered one, and it sets the registration to null
            // when it closes.
            showRGBColorPickerDialog(ctx, "Select Text Color", color -> {
                selectedColor[0] = color;
                colorIndicator.setBackgroundColor(color);
            });
        });
        layout.addView(colorIndicator);


        LinearLayout rowActions = new LinearLayout(ctx);
        rowActions.setOrientation(LinearLayout.HORIZONTAL);
        rowActions.setGravity(Gravity.CENTER);

        Button btnCancel = new Button(ctx);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(com.evdedex.GlassDialog.get3DBlueButtonDrawable(ctx, isDark));
        // Cancel only clears the registration and closes; et is not changed.
        btnCancel.setOnClickListener(v -> {
            StatusCanvasManager.setActiveSubDialog(null);
            d.dismiss();
        });
        rowActions.addView(btnCancel, new LinearLayout.LayoutParams((int)(110*density), (int)(44*density)));
        View sp4 = new View(ctx); rowActions.addView(sp4, new LinearLayout.LayoutParams((int)(15*density), 1));

        Button btnApply = new Button(ctx);
        btnApply.setText("Apply");
        btnApply.setTextColor(Color.WHITE);
        btnApply.setBackground(com.evdedex.GlassDialog.get3DBlueButtonDrawable(ctx, isDark));
        btnApply.setOnClickListener(v -> {
            StatusCanvasManager.setActiveSubDialog(null);
            // Bold and italic combine into one Typeface style constant. Underline and
            // strikethrough are paint flags rather than typeface styles, so they are handled
            // separately below.
            int style = Typeface.NORMAL;
            if (btnB.isChecked() && btnItalic.isChecked()) style = Typeface.BOLD_ITALIC;
            else if (btnB.isChecked()) style = Typeface.BOLD;
            else if (btnItalic.isChecked()) style = Typeface.ITALIC;

            String chosenFont = fontNames[spinnerFont.getSelectedItemPosition()];
            et.setTypeface(Typeface.create(chosenFont, style));

            // Each flag is set or cleared on its own, so any other paint flags on et are kept.
            int paintFlags = et.getPaintFlags();
            if (btnU.isChecked()) paintFlags |= android.graphics.Paint.UNDERLINE_TEXT_FLAG;
            else paintFlags &= ~android.graphics.Paint.UNDERLINE_TEXT_FLAG;
            if (btnS.isChecked()) paintFlags |= android.graphics.Paint.STRIKE_THRU_TEXT_FLAG;
            else paintFlags &= ~android.graphics.Paint.STRIKE_THRU_TEXT_FLAG;
            et.setPaintFlags(paintFlags);

            int chosenSize = sizeAdapter.getItem(spinnerSize.getSelectedItemPosition());
            et.setTextSize(chosenSize);

            et.setTextColor(selectedColor[0]);

            // New typeface and size settings can change et's measured size, so et and its
            // container both lay out again; box may be null.
            et.requestLayout();
            if (box != null) box.requestLayout();
            // The status is marked modified only after every property has been written.
            StatusCanvasManager.markStatusModified();
            d.dismiss();
        });
        rowActions.addView(btnApply, new LinearLayout.LayoutParams((int)(110*density), (int)(44*density)));
        layout.addView(rowActions);

        d.setContentView(layout);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int)(dm.widthPixels * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        try { d.show(); } catch (Exception ignored) {}
    }

    /**
     * Shows three 0..255 seek bars that compose an opaque RGB color, previewed in a strip as they
     * move, and reports the color through cb on Apply. The title picks the variant: one containing
     * "line" starts at red, any other starts at white, and one containing "background" adds a
     * Transparent button. The picker always uses the dark panel and buttons whatever the saved
     * theme, and it never starts from the caller's current color.
     */
    public static void showRGBColorPickerDialog(Context ctx, String titleStr, ColorCallback cb) {
        Dialog d = new Dialog(ctx);
        StatusCanvasManager.setActiveSubDialog(d);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        float density = ctx.getResources().getDisplayMetrics().density;
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding((int)(20*density), (int)(22*density), (int)(20*density), (int)(22*density));
        l.setBackground(AppPanels.getFlatGlass(ctx, true));

        TextView tvTitle = new TextView(ctx);
        tvTitle.setText(titleStr != null ? titleStr : "Select Color");
        tvTitle.setTextSize(16f);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setGravity(Gravity.CENTER);
        l.addView(tvTitle);

        // Matching is a case-insensitive substring test on the title. "Select Line Color" matches
        // line, and a null title matches neither variant.
        boolean isLineColor = titleStr != null && titleStr.toLowerCase().contains("line");
        boolean isBgColor = titleStr != null && titleStr.toLowerCase().contains("background");

        // The starting color is pure red (255, 0, 0) for line titles and white (255, 255, 255) for
        // all others.
        int initialR = 255;
        int initialG = isLineColor ? 0 : 255;
        int initialB = isLineColor ? 0 : 255;
        int initialColor = Color.rgb(initialR, initialG, initialB);

        View colorIndicator = new View(ctx);
        LinearLayout.LayoutParams ciParams = new LinearLayout.LayoutParams(-1, (int)(32*density));
        ciParams.setMargins(0, (int)(10*density), 0, (int)(10*density));
        colorIndicator.setLayoutParams(ciParams);
        colorIndicator.setBackgroundColor(initialColor);
        l.addView(colorIndicator);

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. These two params objects are shared by all
        // three sliders and all three labels.
        LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(-1, -2);
        sliderParams.setMargins(0, (int)(4*density), 0, (int)(12*density));

        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
        labelParams.setMargins(0, (int)(8*density), 0, 0);

        TextView labelR = new TextView(ctx);
        labelR.setText("Red");
        labelR.setTextColor(Color.parseColor("#EF4444"));
        labelR.setTextSize(13f);
        labelR.setTypeface(Typeface.DEFAULT_BOLD);
        labelR.setLayoutParams(labelParams);
        l.addView(labelR);

        SeekBar sbR = new SeekBar(ctx);
        sbR.setMax(255);
        sbR.setProgress(initialR);
        sbR.setLayoutParams(sliderParams);
        l.addView(sbR);

        TextView labelG = new TextView(ctx);
        labelG.setText("Green");
        labelG.setTextColor(Color.parseColor("#10B981"));
        labelG.setTextSize(13f);
        labelG.setTypeface(Typeface.DEFAULT_BOLD);
        labelG.setLayoutParams(labelParams);
        l.addView(labelG);

        SeekBar sbG = new SeekBar(ctx);
        sbG.setMax(255);
        sbG.setProgress(initialG);
        sbG.setLayoutParams(sliderParams);
        l.addView(sbG);

        TextView labelB = new TextView(ctx);
        labelB.setText("Blue");
        labelB.setTextColor(Color.parseColor("#3B82F6"));
        labelB.setTextSize(13f);
        labelB.setTypeface(Typeface.DEFAULT_BOLD);
        labelB.setLayoutParams(labelParams);
        l.addView(labelB);

        SeekBar sbB = new SeekBar(ctx);
        sbB.setMax(255);
        sbB.setProgress(initialB);
        sbB.setLayoutParams(sliderParams);
        l.addView(sbB);

        // One listener serves all three bars and rebuilds the preview from all three progress
        // values, so it makes no difference which bar moved.
        android.widget.SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int col = Color.rgb(sbR.getProgress(), sbG.getProgress(), sbB.getProgress());
                colorIndicator.setBackgroundColor(col);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        };
        sbR.setOnSeekBarChangeListener(listener);
        sbG.setOnSeekBarChangeListener(listener);
        sbB.setOnSeekBarChangeListener(listener);

        LinearLayout rowBtn = new LinearLayout(ctx);
        rowBtn.setOrientation(LinearLayout.HORIZONTAL);
        rowBtn.setGravity(Gravity.CENTER);
        rowBtn.setPadding(0, (int)(8*density), 0, 0);

        // The Transparent button exists only for background titles. It returns Color.TRANSPARENT
        // with alpha 0, which the sliders cannot produce, because Color.rgb always makes an opaque
        // color.
        if (isBgColor) {
            Button btnTransparent = new Button(ctx);
            btnTransparent.setText("Transparent");
            btnTransparent.setTextColor(Color.WHITE);
            btnTransparent.setTextSize(12f);
            btnTransparent.setBackground(com.evdedex.GlassDialog.get3DBlueButtonDrawable(ctx, true));
            LinearLayout.LayoutParams trParams = new LinearLayout.LayoutParams((int)(110*density), (int)(42*density));
            trParams.rightMargin = (int)(10*density);
            btnTransparent.setLayoutParams(trParams);
            btnTransparent.setOnClickListener(v -> {
                // Every exit clears the registration first; here and in Apply, cb runs before
                // dismiss.
                StatusCanvasManager.setActiveSubDialog(null);
                cb.onColorSelected(Color.TRANSPARENT);
                d.dismiss();
            });
            rowBtn.addView(btnTransparent);
        }

        Button btnCancel = new Button(ctx);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(com.evdedex.GlassDialog.get3DBlueButtonDrawable(ctx, true));
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams((int)(95*density), (int)(42*density));
        cancelParams.rightMargin = (int)(10*density);
        btnCancel.setLayoutParams(cancelParams);
        btnCancel.setOnClickListener(v -> {
            StatusCanvasManager.setActiveSubDialog(null);
            d.dismiss();
        });
        rowBtn.addView(btnCancel);

        Button btnOk = new Button(ctx);
        btnOk.setText("Apply");
        btnOk.setTextColor(Color.WHITE);
        btnOk.setTypeface(Typeface.DEFAULT_BOLD);
        btnOk.setBackground(com.evdedex.GlassDialog.get3DBlueButtonDrawable(ctx, true));
        btnOk.setLayoutParams(new LinearLayout.LayoutParams((int)(95*density), (int)(42*density)));
        btnOk.setOnClickListener(v -> {
            StatusCanvasManager.setActiveSubDialog(null);
            // The bars are read at click time, and alpha is always 255.
            cb.onColorSelected(Color.rgb(sbR.getProgress(), sbG.getProgress(), sbB.getProgress()));
            d.dismiss();
        });
        rowBtn.addView(btnOk);

        l.addView(rowBtn);
        d.setContentView(l);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int)(ctx.getResources().getDisplayMetrics().widthPixels * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        try { d.show(); } catch(Exception ignored) {}
    }

    /**
     * Receives the stroke width in pixels, the stroke color and a pattern index from 0 to 19 when
     * the user starts drawing.
     */
    public interface FreelineConfigCallback {
        void onConfigConfirmed(float strokeWidthPx, int strokeColor, int patternType);
    }

    /**
     * Shows a dialog for the freehand pen's pattern, thickness and color, starting from the
     * current values, and passes the choice to cb on Start Drawing. The three choices live in
     * one-element arrays that each spinner row's preview line reads at draw time. Every change
     * calls notifyDataSetChanged, so the previews redraw with the new width and color.
     */
    public static void showFreelineConfigDialog(Context ctx, float currentStrokeWidthPx, int currentStrokeColor, int currentPatternType, FreelineConfigCallback cb) {
        Dialog d = new Dialog(ctx);
        StatusCanvasManager.setActiveSubDialog(d);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        SharedPreferences sp = ctx.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDark = sp.getBoolean("isDark", false);
        float density = ctx.getResources().getDisplayMetrics().density;
        android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int)(20*density), (int)(22*density), (int)(20*density), (int)(22*density));
        layout.setBackground(AppPanels.getFlatGlass(ctx, isDark));

        TextView tvTitle = new TextView(ctx);
        tvTitle.setText("Freeline Configuration");
        tvTitle.setTextSize(17f);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        layout.addView(tvTitle);

        TextView tvSub = new TextView(ctx);
        tvSub.setText("Select line model, thickness, and color:");
        tvSub.setTextSize(12f);
        tvSub.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        tvSub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(-1, -2);
        subLp.topMargin = (int)(4*density);
        subLp.bottomMargin = (int)(12*density);
        tvSub.setLayoutParams(subLp);
        layout.addView(tvSub);

        // A width of 0 or less becomes 1 dp, a color of 0 is treated as unset and becomes the
        // default red, and the pattern is clamped to 0..19.
        final float defaultWidthPx = 1f * density;
        final int defaultColor = android.graphics.Color.parseColor("#EF4444");
        final float[] selectedWidthPx = {currentStrokeWidthPx > 0 ? currentStrokeWidthPx : defaultWidthPx};
        final int currentPattern = Math.max(0, Math.min(19, currentPatternType));
        final int[] selectedColor = {currentStrokeColor != 0 ? currentStrokeColor : defaultColor};
        final int[] selectedPattern = {currentPattern};

        TextView lblPattern = new TextView(ctx);
        lblPattern.setText("Line Model (20 Available Models):");
        lblPattern.setTextSize(13f);
        lblPattern.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        lblPattern.setTextColor(isDark ? Color.WHITE : android.graphics.Color.parseColor("#0F172A"));
        layout.addView(lblPattern);

        // Twenty labels, indexed 0..19 to match the clamp above. The row position is the index
        // passed to FreehandDrawingView.createDashPathEffectForPattern.
        final String[] linePatternNames = {
            "1. Solid (Continuous)",
            "2. Fine Dotted (Dense)",
            "3. Wide Dotted (Spaced)",
            "4. Short Dashed",
            "5. Medium Dashed",
            "6. Long Dashed",
            "7. Dash - Dot",
            "8. Dash - Double Dot",
            "9. Dash - Triple Dot",
            "10. Long - Short Dash",
            "11. Sparse Dashed",
            "12. Morse Rhythm",
            "13. Chain Link",
            "14. Dense Micro Dots",
            "15. Alternating Spaced",
            "16. Double Dash - Gap",
            "17. Triple Dash - Gap",
            "18. Telegraph (Dot-Dash-Dot)",
            "19. Wide Pulse",
            "20. Staccato (Dot-Wide Gap)"
        };

        Spinner spinnerPattern = new Spinner(ctx);
        spinnerPattern.setBackground(AppPanels.getShadowGlassMenuBg(ctx, isDark));
        android.widget.BaseAdapter patternAdapter = new android.widget.BaseAdapter() {
            @Override public int getCount() { return linePatternNames.length; }
            @Override public Object getItem(int position) { return linePatternNames[position]; }
            @Override public long getItemId(int position) { return position; }

            // Each call builds a fresh row and ignores convertView, so every notifyDataSetChanged
            // rebuilds the rows and their preview lines.
            private View createItemView(int position, View convertView, ViewGroup parent, boolean isDropdown) {
                LinearLayout rowLayout = new LinearLayout(ctx);
                rowLayout.setOrientation(LinearLayout.VERTICAL);
                rowLayout.setGravity(Gravity.CENTER_VERTICAL);
                int padH = (int)(10*density);
                int padV = (int)((isDropdown ? 8f : 4f) * density);
                rowLayout.setPadding(padH, padV, padH, padV);

                if (isDropdown) {
                    rowLayout.setBackgroundColor(isDark ? Color.parseColor("#1E293B") : Color.WHITE);
                }

                final int currentPatternIdx = position;
                // This anonymous view draws a horizontal sample of its pattern. It reads
                // selectedColor and selectedWidthPx at draw time, so any redraw picks up the
                // latest choices.
                View lineVisualView = new View(ctx) {
                    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    @Override
                    protected void onDraw(Canvas canvas) {
                        super.onDraw(canvas);
                        int w = getWidth();
                        int h = getHeight();
                        if (w <= 0 || h <= 0) return;

                        linePaint.setStyle(Paint.Style.STROKE);
                        linePaint.setColor(selectedColor[0]);
                        // The preview stroke is at least 2.5 dp so thin settings stay visible. The
                        // dash effect is built for this displayed width, not the selected one.
                        linePaint.setStrokeWidth(Math.max(2.5f * density, selectedWidthPx[0]));
                        linePaint.setStrokeCap(Paint.Cap.ROUND);
                        linePaint.setStrokeJoin(Paint.Join.ROUND);
                        linePaint.setPathEffect(FreehandDrawingView.createDashPathEffectForPattern(currentPatternIdx, linePaint.getStrokeWidth()));

                        float centerY = h / 2f;
                        canvas.drawLine(4f * density, centerY, w - 4f * density, centerY, linePaint);
                    }
                };
                LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(-1, (int)(14 * density));
                lineLp.bottomMargin = (int)(3 * density);
                lineVisualView.setLayoutParams(lineLp);
                rowLayout.addView(lineVisualView);

                TextView tvName = new TextView(ctx);
                tvName.setText(linePatternNames[position]);
                tvName.setTextColor(isDark ? Color.WHITE : android.graphics.Color.parseColor("#0F172A"));
                tvName.setTextSize(12.5f);
                tvName.setTypeface(Typeface.create("sans-serif", isDropdown ? Typeface.NORMAL : Typeface.BOLD));
                rowLayout.addView(tvName);

                return rowLayout;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return createItemView(position, convertView, parent, false);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return createItemView(position, convertView, parent, true);
            }
        };
        spinnerPattern.setAdapter(patternAdapter);
        // Preselects the clamped current pattern.
        spinnerPattern.setSelection(selectedPattern[0]);
        spinnerPattern.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                selectedPattern[0] = position;
                // Stores the pick and refreshes the rows.
                patternAdapter.notifyDataSetChanged();
            }
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
        LinearLayout.LayoutParams spLp = new LinearLayout.LayoutParams(-1, (int)(54*density));
        spLp.setMargins(0, (int)(4*density), 0, (int)(12*density));
        spinnerPattern.setLayoutParams(spLp);
        layout.addView(spinnerPattern);

        TextView lblThickness = new TextView(ctx);
        // The thickness is shown in dp but labelled pt, rounded and at least 1: a 6 px width at
        // density 2 shows as 3.
        int currentThicknessDp = Math.max(1, Math.round(selectedWidthPx[0] / density));
        lblThickness.setText("Line Thickness: " + currentThicknessDp + " pt");
        lblThickness.setTextSize(13f);
        lblThickness.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        lblThickness.setTextColor(isDark ? Color.WHITE : android.graphics.Color.parseColor("#0F172A"));
        layout.addView(lblThickness);

        android.widget.SeekBar sbThickness = new android.widget.SeekBar(ctx);
        sbThickness.setMax(30); // 1 to 31 pt
        // Progress is the thickness minus one, clamped to the bar's range, so a thickness of 3
        // sits at progress 2.
        sbThickness.setProgress(Math.max(0, Math.min(30, currentThicknessDp - 1)));
        LinearLayout.LayoutParams sbLp = new LinearLayout.LayoutParams(-1, -2);
        sbLp.topMargin = (int)(4*density);
        sbLp.bottomMargin = (int)(12*density);
        sbThickness.setLayoutParams(sbLp);
        sbThickness.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                int ptVal = progress + 1;
                // Moving the bar sets the width to (progress + 1) dp in pixels: progress 4 at
                // density 2 gives 10 px. Until the bar moves, the caller's original width is
                // passed through unrounded.
                selectedWidthPx[0] = ptVal * density;
                lblThickness.setText("Line Thickness: " + ptVal + " pt");
                patternAdapter.notifyDataSetChanged();
            }
            @Override public void onStartTrackingTouch(android.widget.SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(android.widget.SeekBar seekBar) {}
        });
        layout.addView(sbThickness);

        TextView lblColor = new TextView(ctx);
        lblColor.setText("Line Color (Tap to Pick):");
        lblColor.setTextSize(13f);
        lblColor.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        lblColor.setTextColor(isDark ? Color.WHITE : android.graphics.Color.parseColor("#0F172A"));
        layout.addView(lblColor);

        View colorIndicator = new View(ctx);
        colorIndicator.setBackgroundColor(selectedColor[0]);
        LinearLayout.LayoutParams ciParams = new LinearLayout.LayoutParams(-1, (int)(30 * density));
        ciParams.setMargins(0, (int)(4 * density), 0, (int)(16 * density));
        colorIndicator.setLayoutParams(ciParams);
        colorIndicator.setOnClickListener(vCol -> {
            // The picker title contains "line", so it opens at red without the Transparent button.
            // The rows redraw with the new color once it is chosen.
            showRGBColorPickerDialog(ctx, "Select Line Color", color -> {
                selectedColor[0] = color;
                colorIndicator.setBackgroundColor(color);
                patternAdapter.notifyDataSetChanged();
            });
        });
        layout.addView(colorIndicator);

        LinearLayout rowActions = new LinearLayout(ctx);
        rowActions.setOrientation(LinearLayout.HORIZONTAL);
        rowActions.setGravity(Gravity.CENTER);
        int minBtnWidth = (int)(110 * density);
        int btnHeight = (int)(44 * density);

        Button btnCancel = new Button(ctx);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(android.graphics.Color.WHITE);
        btnCancel.setBackground(com.evdedex.GlassDialog.get3DBlueButtonDrawable(ctx, isDark));
        btnCancel.setOnClickListener(v -> {
            StatusCanvasManager.setActiveSubDialog(null);
            d.dismiss();
        });
        rowActions.addView(btnCancel, new LinearLayout.LayoutParams(minBtnWidth, btnHeight));
        View spacer = new View(ctx); rowActions.addView(spacer, new LinearLayout.LayoutParams((int)(16 * density), 1));

        Button btnStartDraw = new Button(ctx);
        btnStartDraw.setText("Start Drawing");
        btnStartDraw.setTextColor(android.graphics.Color.WHITE);
        btnStartDraw.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnStartDraw.setBackground(com.evdedex.GlassDialog.get3DBlueButtonDrawable(ctx, isDark));
        // The dialog is dismissed before cb runs, so the callback sees it already gone; cb may be
        // null.
        btnStartDraw.setOnClickListener(v -> {
            StatusCanvasManager.setActiveSubDialog(null);
            d.dismiss();
            if (cb != null) {
                cb.onConfigConfirmed(selectedWidthPx[0], selectedColor[0], selectedPattern[0]);
            }
        });
        rowActions.addView(btnStartDraw, new LinearLayout.LayoutParams((int)(130 * density), btnHeight));
        layout.addView(rowActions);

        d.setContentView(layout);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            d.getWindow().setLayout((int)(dm.widthPixels * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        try { d.show(); } catch (Exception ignored) {}
    }

    /**
     * An EditText that paints one rounded block of solid color behind each paragraph before its
     * text is drawn, and that ignores touches until editing is switched on. A paragraph is a run
     * of layout lines ending in a newline or at the last line. Its block spans the leftmost to
     * rightmost edge of its non-blank lines, plus padding.
     */
    public static class StoryHighlightEditText extends androidx.appcompat.widget.AppCompatEditText {
        /**
         * TRANSPARENT means no highlight; any other stored value is an opaque color.
         */
        private int highlightBgColor = Color.TRANSPARENT;
        private Paint highlightPaint = null;
        private float cornerRadius = 0f;
        private float paddingHorizontal = 0f;
        private float paddingVertical = 0f;
        private boolean isEditingActive = false;

        public StoryHighlightEditText(Context context) {
            super(context);
            init(context);
        }

        public StoryHighlightEditText(Context context, android.util.AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public StoryHighlightEditText(Context context, android.util.AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init(context);
        }

        /**
         * All three constructors share this setup. It sets the block's dp corner radius and
         * padding, removes the default EditText background so only the blocks show, and sets line
         * spacing to 6 dp extra with a 1.18 multiplier.
         */
        private void init(Context ctx) {
            float density = ctx.getResources().getDisplayMetrics().density;
            cornerRadius = 7f * density;
            paddingHorizontal = 10f * density;
            paddingVertical = 2f * density;
            if (highlightPaint == null) {
                highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                highlightPaint.setStyle(Paint.Style.FILL);
            }
            setBackground(null);
            setLineSpacing(6f * density, 1.18f);
        }

        /**
         * Focus, clicks, long clicks and the cursor are switched together with the flag that
         * onTouchEvent reads. While editing is off the text shows but cannot be edited by touch.
         */
        public void setEditingActive(boolean active) {
            this.isEditingActive = active;
            setFocusable(active);
            setFocusableInTouchMode(active);
            setClickable(active);
            setLongClickable(active);
            setCursorVisible(active);
        }

        public boolean isEditingActive() {
            return isEditingActive;
        }

        @Override
        public boolean onTouchEvent(android.view.MotionEvent event) {
            // Returning false while inactive means this view does not consume the touch, so the
            // gesture is offered to other views.
            if (!isEditingActive) {
                return false;
            }
            return super.onTouchEvent(event);
        }

        /**
         * Any color with alpha 0 turns the highlight off. Other colors lose their alpha and become
         * opaque, so a half-transparent red is drawn as full red.
         */
        public void setStoryHighlightColor(int color) {
            if (color == Color.TRANSPARENT || Color.alpha(color) == 0) {
                this.highlightBgColor = Color.TRANSPARENT;
            } else {
                this.highlightBgColor = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
            }
            if (highlightPaint == null) {
                highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                highlightPaint.setStyle(Paint.Style.FILL);
            }
            highlightPaint.setColor(highlightBgColor);
            invalidate();
        }

        public int getStoryHighlightColor() {
            return highlightBgColor;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The blocks are drawn before super.onDraw so the text appears on top of them.
            if (highlightBgColor != Color.TRANSPARENT && Color.alpha(highlightBgColor) > 0) {
                if (highlightPaint == null) {
                    highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    highlightPaint.setStyle(Paint.Style.FILL);
                }
                highlightPaint.setColor(highlightBgColor);
                Layout layout = getLayout();
                CharSequence text = getText();
                if (layout != null && text != null && text.length() > 0) {
                    int lineCount = layout.getLineCount();
                    int padLeft = getTotalPaddingLeft();
                    int padTop = getTotalPaddingTop();

                    int pStartLine = 0;
                    while (pStartLine < lineCount) {
                        int pEndLine = pStartLine;
                        while (pEndLine < lineCount) {
                            int lineEnd = layout.getLineEnd(pEndLine);
                            if ((lineEnd > 0 && lineEnd <= text.length() && text.charAt(lineEnd - 1) == '\n') || pEndLine == lineCount - 1) {
                                break;
                            }
                            pEndLine++;
                        }

                        int pStartChar = layout.getLineStart(pStartLine);
                        int pEndChar = layout.getLineEnd(pEndLine);
                        CharSequence pText = text.subSequence(pStartChar, pEndChar);

                        // A paragraph made only of whitespace gets no block.
                        if (pText.toString().trim().length() > 0) {
                            float minLeft = Float.MAX_VALUE;
                            float maxRight = Float.MIN_VALUE;
                            boolean hasTextInPara = false;

                            // Only non-blank lines set the horizontal extent, so a whitespace-only
                            // line does not widen the block. The vertical extent still runs from
                            // the top of the paragraph's first line to the bottom of its last.
                            for (int i = pStartLine; i <= pEndLine; i++) {
                                int lStart = layout.getLineStart(i);
                                int lEnd = layout.getLineEnd(i);
                                if (lEnd > lStart && text.subSequence(lStart, lEnd).toString().trim().length() > 0) {
                                    hasTextInPara = true;
                                    float lLeft = layout.getLineLeft(i);
                                    float lRight = layout.getLineRight(i);
                                    if (lLeft < minLeft) minLeft = lLeft;
                                    if (lRight > maxRight) maxRight = lRight;
                                }
                            }

                            if (hasTextInPara && minLeft < maxRight) {
                                int pTop = layout.getLineTop(pStartLine);
                                int pBottom = layout.getLineBottom(pEndLine);
                                // Layout coordinates are relative to the text area, so the total
                                // padding is added to place the block in view coordinates. The
                                // block is then grown by 10 dp on each side and 2 dp above and
                                // below.
                                RectF paraRect = new RectF(
                                        padLeft + minLeft - paddingHorizontal,
                                        padTop + pTop - paddingVertical,
                                        padLeft + maxRight + paddingHorizontal,
                                        padTop + pBottom + paddingVertical
                                );
                                canvas.drawRoundRect(paraRect, cornerRadius, cornerRadius, highlightPaint);
                            }
                        }
                        pStartLine = pEndLine + 1;
                    }
                }
            }
            // The text, cursor and selection are drawn last, over the blocks.
            super.onDraw(canvas);
        }
    }
}
