package com.evdedex;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoEditorCanvasActivity extends AppCompatActivity {

    private File previewVideoSampleFile = null;
    private File previewAudioSampleFile = null;
    private final AtomicInteger effectPreviewToken = new AtomicInteger();
    private Thread activeEffectPreviewThread = null;

    private final CopyOnWriteArrayList<View> textElementList = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<View> stickerElementList = new CopyOnWriteArrayList<>();

    @Override
    protected void onDestroy() {

        // The token is advanced before the thread is interrupted and the files are deleted, so any
        // token value read earlier no longer matches from this point on.
        effectPreviewToken.incrementAndGet();
        if (activeEffectPreviewThread != null && activeEffectPreviewThread.isAlive()) {
            activeEffectPreviewThread.interrupt();
        }
        stopPreviewAudioSample();
        if (previewVideoSampleFile != null && previewVideoSampleFile.exists()) {
            previewVideoSampleFile.delete();
        }
        if (previewAudioSampleFile != null && previewAudioSampleFile.exists()) {
            previewAudioSampleFile.delete();
        }
        haltPlaybackProcesses();
        textElementList.clear();
        stickerElementList.clear();
        super.onDestroy();
    }

    private interface OnSliderChange {
        void onChange(int val);
    }

    private static class OverlayStickerMetadata {
        final File file;
        final boolean isGif;
        final View childView;

        OverlayStickerMetadata(File file, boolean isGif, View childView) {
            this.file = file;
            this.isGif = isGif;
            this.childView = childView;
        }
    }

    public static class ContinuousGifView extends View {
        private Movie movieInstance;
        private long animStartTime = 0;
        private final Paint filterPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public ContinuousGifView(Context ctx, File file) {
            super(ctx);
            // Movie frames are drawn on a software layer because hardware-accelerated canvases do
            // not render Movie reliably.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            if (file != null && file.exists()) {
                try (FileInputStream fis = new FileInputStream(file);
                     ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = fis.read(buffer)) != -1) baos.write(buffer, 0, len);
                    byte[] bytes = baos.toByteArray();
                    // The whole file is read into memory because decodeStream needs a stream that
                    // supports mark and reset. If reading or decoding fails, movieInstance stays
                    // null and onDraw draws nothing.
                    movieInstance = Movie.decodeByteArray(bytes, 0, bytes.length);
                    animStartTime = SystemClock.uptimeMillis();
                } catch (Throwable ignored) { }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (movieInstance == null) return;
            int duration = movieInstance.duration();
            // A GIF that reports no duration, such as a single frame, loops over 1000 ms instead,
            // which avoids a modulo by zero.
            if (duration <= 0) duration = 1000;
            long now = SystemClock.uptimeMillis();
            // The animation loops from its start time. For example, 2500 ms elapsed with a 1000 ms
            // duration shows the frame at 500.
            int currentFrameTime = (int) ((now - animStartTime) % duration);
            movieInstance.setTime(currentFrameTime);

            int w = getWidth();
            int h = getHeight();
            // When the movie reports a zero size, the view size is used, so that axis scales by 1
            // instead of dividing by zero.
            int movieW = movieInstance.width() > 0 ? movieInstance.width() : w;
            int movieH = movieInstance.height() > 0 ? movieInstance.height() : h;

            if (w > 0 && h > 0) {
                canvas.save();

                // This fits the movie inside the view and centers it. For example, a 200x100 view
                // with a 100x100 movie gives scale 1, dx 50 and dy 0.
                float scale = Math.min((float) w / movieW, (float) h / movieH);

                float dx = (w - movieW * scale) / 2f;
                float dy = (h - movieH * scale) / 2f;

                canvas.translate(dx, dy);
                canvas.scale(scale, scale);

                movieInstance.draw(canvas, 0, 0, filterPaint);
                canvas.restore();
            }
            // This schedules the next frame about 35 ms later, so redrawing continues for as long
            // as a movie is loaded.
            postInvalidateDelayed(35);
        }
    }

    public static class DualRangeSliderView extends View {

        public interface OnRangeChangeListener {
            void onRangeChanged(long startMs, long endMs);
        }

        public interface OnRangeCommitListener {
            void onRangeCommitted(long startMs, long endMs);
        }

        private float startRatio = 0f;
        private float endRatio = 1f;
        private long totalDurationMs = 10000;

        private OnRangeChangeListener listener;
        private OnRangeCommitListener commitListener;

        private final Paint pTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pKnob = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pCenterLine = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final RectF trackRect = new RectF();
        private final RectF selectedRect = new RectF();

        private final float density;
        // 0 = none, 1 = start knob, 2 = end knob, 3 = whole selected window
        private int activeTouch = 0;

        private boolean hasMoved = false;

        public DualRangeSliderView(Context ctx, long durationMs, long initialStartMs, long initialEndMs, OnRangeChangeListener listener, OnRangeCommitListener commitListener) {
            super(ctx);
            this.density = ctx.getResources().getDisplayMetrics().density;
            // Durations are floored at 1000 ms, so ratio divisions never use zero. An input of 0
            // becomes 1000.
            this.totalDurationMs = Math.max(durationMs, 1000);
            this.listener = listener;
            this.commitListener = commitListener;

            this.startRatio = Math.max(0f, Math.min(1f, (float) initialStartMs / this.totalDurationMs));
            // Both ratios are clamped to 0..1, and end is never allowed below start.
            this.endRatio = Math.max(this.startRatio, Math.min(1f, (float) initialEndMs / this.totalDurationMs));

            pTrack.setColor(Color.parseColor("#334B5563"));
            pTrack.setStyle(Paint.Style.FILL);

            pSelected.setColor(Color.parseColor("#4D00D2C4"));
            pSelected.setStyle(Paint.Style.FILL);

            pKnob.setColor(Color.parseColor("#00D2C4"));
            pKnob.setStyle(Paint.Style.FILL);

            pBorder.setColor(Color.WHITE);
            pBorder.setStyle(Paint.Style.STROKE);
            pBorder.setStrokeWidth(2 * density);

            pCenterLine.setColor(Color.WHITE);
            pCenterLine.setStrokeWidth(2 * density);
            pCenterLine.setStrokeCap(Paint.Cap.ROUND);
        }

        public DualRangeSliderView(Context ctx, long durationMs, long initialStartMs, long initialEndMs, OnRangeChangeListener listener) {
            this(ctx, durationMs, initialStartMs, initialEndMs, listener, null);
        }

        /**
         * Milliseconds are truncated. For example, 0.3333 × 10000 gives 3333.
         */
        public long getStartMs() { return (long) (startRatio * totalDurationMs); }
        public long getEndMs() { return (long) (endRatio * totalDurationMs); }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(); int h = getHeight();
            if (w <= 0 || h <= 0) return;

            // This leaves a 12 dp margin on each side, and each knob is the full 24 dp wide, so a
            // knob centered on either track end stays inside the view.
            float paddingHorizontal = 24f * density;
            float lineHeight = h * 0.65f;
            float lineY = (h - lineHeight) / 2f;
            float lineYBottom = lineY + lineHeight;

            trackRect.set(paddingHorizontal / 2f, lineY, w - paddingHorizontal / 2f, lineYBottom);
            canvas.drawRoundRect(trackRect, 8f * density, 8f * density, pTrack);

            float availableWidth = w - paddingHorizontal;
            float startX = (paddingHorizontal / 2f) + (startRatio * availableWidth);
            float endX = (paddingHorizontal / 2f) + (endRatio * availableWidth);

            selectedRect.set(startX, lineY, endX, lineYBottom);
            canvas.drawRect(selectedRect, pSelected);
            canvas.drawRect(selectedRect, pBorder);

            float knobWidth = paddingHorizontal;
            RectF knobLeft = new RectF(startX - knobWidth / 2f, lineY - (4f * density), startX + knobWidth / 2f, lineYBottom + (4f * density));
            canvas.drawRoundRect(knobLeft, 6f * density, 6f * density, pKnob);

            float linePadding = 4f * density;
            canvas.drawLine(startX, lineY + linePadding, startX, lineYBottom - linePadding, pCenterLine);

            RectF knobRight = new RectF(endX - knobWidth / 2f, lineY - (4f * density), endX + knobWidth / 2f, lineYBottom + (4f * density));
            canvas.drawRoundRect(knobRight, 6f * density, 6f * density, pKnob);

            canvas.drawLine(endX, lineY + linePadding, endX, lineYBottom - linePadding, pCenterLine);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int w = getWidth();
            float paddingHorizontal = 24f * density;
            float availableWidth = w - paddingHorizontal;
            // Before layout the width is 0 and availableWidth is negative, so the touch is
            // declined.
            if (availableWidth <= 0) return false;

            float touchX = e.getX();
            float touchRatio = Math.max(0f, Math.min(1f, (touchX - (paddingHorizontal / 2f)) / availableWidth));

            float startX = (paddingHorizontal / 2f) + (startRatio * availableWidth);
            float endX = (paddingHorizontal / 2f) + (endRatio * availableWidth);
            float touchSlop = 36f * density;

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    hasMoved = false;
                    // When the window is narrow enough that both knobs are within reach, a touch
                    // at or left of the start knob picks start and anything else picks end. This
                    // lets a collapsed window be widened in either direction.
                    if (Math.abs(touchX - startX) <= touchSlop && Math.abs(touchX - endX) <= touchSlop) {
                        activeTouch = touchX <= startX ? 1 : 2;
                    } else if (Math.abs(touchX - startX) <= touchSlop) {
                        activeTouch = 1;
                    } else if (Math.abs(touchX - endX) <= touchSlop) {
                        activeTouch = 2;
                    } else if (touchX > startX && touchX < endX) {
                        activeTouch = 3;
                    } else {
                        // Tap outside the selection: center the window on the touch point
                        float windowWidth = endRatio - startRatio;
                        // The window keeps its width and stays inside 0..1. For example, width 0.2
                        // tapped at 0.95 gives 0.8 to 1.0.
                        startRatio = Math.max(0f, Math.min(1f - windowWidth, touchRatio - (windowWidth / 2f)));
                        endRatio = startRatio + windowWidth;
                        activeTouch = 3;
                        // This marks the jump as a change, so ACTION_UP commits it even if the
                        // finger never moves.
                        hasMoved = true;
                        invalidate();
                        if (listener != null) listener.onRangeChanged(getStartMs(), getEndMs());
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    hasMoved = true;
                    // This keeps a 500 ms minimum window, expressed as a ratio. With 10000 ms that
                    // is 0.05.
                    float minDurationRatio = 500f / totalDurationMs;
                    if (activeTouch == 1) {
                        startRatio = Math.max(0f, Math.min(touchRatio, endRatio - minDurationRatio));
                    } else if (activeTouch == 2) {
                        endRatio = Math.min(1f, Math.max(touchRatio, startRatio + minDurationRatio));
                    } else if (activeTouch == 3) {
                        float windowWidth = endRatio - startRatio;
                        startRatio = Math.max(0f, Math.min(1f - windowWidth, touchRatio - (windowWidth / 2f)));
                        endRatio = startRatio + windowWidth;
                    }
                    invalidate();
                    if (listener != null) listener.onRangeChanged(getStartMs(), getEndMs());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    activeTouch = 0;
                    // Only gestures that changed the range are committed. A cancelled gesture
                    // commits too.
                    if (hasMoved && commitListener != null) {
                        commitListener.onRangeCommitted(getStartMs(), getEndMs());
                    }
                    hasMoved = false;
                    break;
            }
            // Returning true on every event keeps the MOVE and UP events of the gesture coming to
            // this view.
            return true;
        }
    }

}
