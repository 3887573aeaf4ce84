/*
 * Presents a two-thumb slider over a span of totalMs milliseconds, keeping the selection as start
 * and end ratios from 0 to 1 of the track width. onDraw and onTouchEvent both derive positions
 * from the same 13dp side padding, so a ratio maps to the same x in drawing and hit-testing. A
 * touch-down picks the start thumb, end thumb or whole range, each move rewrites the ratios and
 * reports milliseconds to the change listener, and lifting reports the final range to the commit
 * listener only if the finger moved.
 */
package com.evdedex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class DualRangeSliderView extends View {

    public interface OnDualRangeChangeListener {
        void onRangeChange(long startMs, long endMs);
    }

    public interface OnDualRangeCommitListener {
        void onRangeCommit(long startMs, long endMs);
    }

    private final float density;
    private final long totalMs;
    private final OnDualRangeChangeListener listener;
    private final OnDualRangeCommitListener commitListener;

    private float startRatio = 0f;
    private float endRatio = 1f;
    private boolean hasMoved = false;

    private final Paint pTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pThumb = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pBorder = new Paint(Paint.ANTI_ALIAS_FLAG);

    // activeTouch: 0=none, 1=start, 2=end, 3=range
    private int activeTouch = 0;

    /**
     * With no commit listener, only the per-move change callbacks are delivered.
     */
    public DualRangeSliderView(Context ctx, long totalMs, long initialStartMs, long initialEndMs, OnDualRangeChangeListener listener) {
        this(ctx, totalMs, initialStartMs, initialEndMs, listener, null);
    }

    public DualRangeSliderView(Context ctx, long totalMs, long initialStartMs, long initialEndMs, OnDualRangeChangeListener listener, OnDualRangeCommitListener commitListener) {
        super(ctx);
        density = ctx.getResources().getDisplayMetrics().density;
        // totalMs is floored at 1000 so the ratio divisions below never divide by zero; start is
        // clamped only below 0 and end only above 1, e.g. 2000 of 10000 gives a start ratio of
        // 0.2.
        this.totalMs = Math.max(1000, totalMs);
        this.startRatio = Math.max(0f, (float) initialStartMs / this.totalMs);
        this.endRatio = Math.min(1f, (float) initialEndMs / this.totalMs);
        this.listener = listener;
        this.commitListener = commitListener;

        pTrack.setColor(Color.parseColor("#4B5563"));
        pTrack.setStyle(Paint.Style.FILL);

        pSelected.setColor(Color.parseColor("#0070F3"));
        pSelected.setStyle(Paint.Style.FILL);

        pThumb.setColor(Color.parseColor("#00D2C4")); // Bright teal/cyan handle
        pThumb.setStyle(Paint.Style.FILL);

        pBorder.setColor(Color.WHITE);
        pBorder.setStyle(Paint.Style.STROKE);
        pBorder.setStrokeWidth(2f * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // The 13dp padding equals half the 26dp thumb width, so a thumb at ratio 0 or 1 stays
        // fully inside the view.
        float pad = 13f * density;
        float trackH = 10f * density;
        float trackTop = (h - trackH) / 2f;
        float trackBottom = trackTop + trackH;

        // Background track
        RectF trackRect = new RectF(pad, trackTop, w - pad, trackBottom);
        canvas.drawRoundRect(trackRect, 5f * density, 5f * density, pTrack);

        float usedW = w - 2 * pad;
        float startX = pad + startRatio * usedW;
        float endX = pad + endRatio * usedW;

        // Selected segment
        RectF selectedRect = new RectF(startX, trackTop, endX, trackBottom);
        canvas.drawRect(selectedRect, pSelected);

        // Draw thumbs
        float thumbW = 26f * density;
        float thumbH = 32f * density;
        float thumbRx = 6f * density;

        // Start thumb
        RectF startThumbRect = new RectF(startX - thumbW / 2f, (h - thumbH) / 2f, startX + thumbW / 2f, (h + thumbH) / 2f);
        canvas.drawRoundRect(startThumbRect, thumbRx, thumbRx, pThumb);
        canvas.drawRoundRect(startThumbRect, thumbRx, thumbRx, pBorder);

        // End thumb
        RectF endThumbRect = new RectF(endX - thumbW / 2f, (h - thumbH) / 2f, endX + thumbW / 2f, (h + thumbH) / 2f);
        canvas.drawRoundRect(endThumbRect, thumbRx, thumbRx, pThumb);
        canvas.drawRoundRect(endThumbRect, thumbRx, thumbRx, pBorder);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int w = getWidth();
        float pad = 13f * density;
        float usedW = w - 2 * pad;
        // Before layout the width is 0, so touches are refused rather than dividing by a
        // non-positive track width.
        if (usedW <= 0) return false;

        float x = event.getX();
        float startX = pad + startRatio * usedW;
        float endX = pad + endRatio * usedW;
        float touchRadius = 36f * density;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                hasMoved = false;
                // When both thumbs are within reach, the midpoint decides; with startX 100, endX
                // 120 and x 108, 108 is below 110, so the start thumb is taken.
                if (Math.abs(x - startX) <= touchRadius && Math.abs(x - endX) <= touchRadius) {
                    activeTouch = (x <= (startX + endX) / 2f) ? 1 : 2;
                } else if (Math.abs(x - startX) <= touchRadius) {
                    activeTouch = 1;
                } else if (Math.abs(x - endX) <= touchRadius) {
                    activeTouch = 2;
                } else if (x > startX && x < endX) {
                    activeTouch = 3;
                } else {
                    // A press outside the selection and out of reach jumps the nearer thumb to the
                    // finger on the first move.
                    activeTouch = (Math.abs(x - startX) < Math.abs(x - endX)) ? 1 : 2;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                hasMoved = true;
                float newRatio = (x - pad) / usedW;
                newRatio = Math.max(0f, Math.min(1f, newRatio));

                // For totalMs 10000 this is 0.05, keeping the thumbs at least 500 ms apart when
                // one is dragged.
                float minDurationRatio = 500f / totalMs; // Minimum 0.5s section

                if (activeTouch == 1) {
                    startRatio = Math.min(newRatio, endRatio - minDurationRatio);
                } else if (activeTouch == 2) {
                    endRatio = Math.max(newRatio, startRatio + minDurationRatio);
                } else if (activeTouch == 3) {
                    float span = endRatio - startRatio;
                    // The span is centred on the finger, then clamped to fit; with span 0.3 and
                    // finger at 0.9, start becomes 0.75, clamped to 0.7, so end is 1.0.
                    startRatio = Math.max(0f, Math.min(1f - span, newRatio - span / 2f));
                    endRatio = startRatio + span;
                }
                invalidate();
                if (listener != null) {
                    // Milliseconds are truncated by the long cast.
                    listener.onRangeChange((long) (startRatio * totalMs), (long) (endRatio * totalMs));
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activeTouch = 0;
                // A tap without movement commits nothing.
                if (hasMoved && commitListener != null) {
                    commitListener.onRangeCommit((long) (startRatio * totalMs), (long) (endRatio * totalMs));
                }
                hasMoved = false;
                return true;
        }
        // Returning true after ACTION_DOWN is what keeps the following move and up events coming
        // to this view.
        return true;
    }
}
