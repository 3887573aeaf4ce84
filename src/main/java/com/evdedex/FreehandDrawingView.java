/*
 * Records finger strokes as path and paint pairs, each paint built from the brush settings at the
 * moment the stroke begins, so later setting changes never restyle finished strokes. While drawing
 * is enabled, touch-down starts currentPath, moves extend it with smoothed curves, and lifting
 * moves it into strokeHistory, which onDraw replays oldest first followed by the stroke still in
 * progress. History is capped at 50 strokes by dropping the oldest, each stroke at 2000 segments,
 * and moves under 4 pixels are ignored. The listener hears of each stroke start and of the stroke
 * count after every finish, undo and clear.
 */
package com.evdedex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Reusable transparent freehand drawing surface.
 *
 * It can be toggled on/off, drawn by finger, undone and cleared.
 */
public class FreehandDrawingView extends View {

    /**
     * onStrokeFinished receives the stroke count after the change, including after undo, and 0
     * after clear.
     */
    public interface OnDrawingStrokeListener {
        void onStrokeStarted();
        void onStrokeFinished(int totalStrokesCount);
    }

    /**
     * Pattern ids accepted by setStrokeConfig and createDashPathEffectForPattern; any other value
     * draws solid.
     */
    public static final int PATTERN_SOLID = 0;
    public static final int PATTERN_DOTTED_FINE = 1;
    public static final int PATTERN_DOTTED_WIDE = 2;
    public static final int PATTERN_DASHED_SHORT = 3;
    public static final int PATTERN_DASHED_MEDIUM = 4;
    public static final int PATTERN_DASHED_LONG = 5;
    public static final int PATTERN_DASH_DOT = 6;
    public static final int PATTERN_DASH_DOUBLE_DOT = 7;
    public static final int PATTERN_DASH_TRIPLE_DOT = 8;
    public static final int PATTERN_LONG_SHORT_DASH = 9;
    public static final int PATTERN_SPARSE_DASH = 10;
    public static final int PATTERN_MORSE_RHYTHM = 11;
    public static final int PATTERN_CHAIN_LINK = 12;
    public static final int PATTERN_DENSE_MICRO_DOT = 13;
    public static final int PATTERN_ALTERNATING_SPACED = 14;
    public static final int PATTERN_DOUBLE_DASH = 15;
    public static final int PATTERN_TRIPLE_DASH = 16;
    public static final int PATTERN_TELEGRAPH = 17;
    public static final int PATTERN_WIDE_PULSE = 18;
    public static final int PATTERN_STACCATO = 19;

    private OnDrawingStrokeListener strokeListener;
    /**
     * Oldest first; later strokes draw on top.
     */
    private final ArrayList<StrokeItem> strokeHistory = new ArrayList<>();
    /**
     * Disabled by default, so touches pass through to views beneath until setDrawingEnabled(true).
     */
    private boolean isDrawingEnabled = false;

    private float currentStrokeWidth = 8f;
    private int currentStrokeColor = Color.parseColor("#00D2C4");
    private int currentPatternType = PATTERN_SOLID; // Use solid line by default

    /**
     * currentPath and currentPaint are non-null only between a touch-down and the matching up or
     * cancel.
     */
    private Path currentPath = null;
    private Paint currentPaint = null;
    /**
     * The last touch is the control point of the next curve, and the last added point is the
     * origin of the minimum-distance check; both are updated together.
     */
    private float lastTouchX = 0f;
    private float lastTouchY = 0f;
    private float lastAddedX = 0f;
    private float lastAddedY = 0f;
    private int currentStrokePointCount = 0;
    private Paint reusablePaint = null;
    /**
     * On reaching 50, a new stroke removes the oldest before it starts.
     */
    private static final int MAX_STROKES = 50;
    private static final int MAX_POINTS_PER_STROKE = 2000;
    /**
     * In pixels, compared squared (16) against each move.
     */
    private static final float MIN_DIST_BETWEEN_POINTS = 4f;

    private static class StrokeItem {
        final Path path;
        final Paint paint;

        StrokeItem(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }
    }

    public FreehandDrawingView(Context context) {
        super(context);
        init();
    }

    public FreehandDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FreehandDrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
        setFocusable(false);
    }

    public void setOnDrawingStrokeListener(OnDrawingStrokeListener listener) {
        this.strokeListener = listener;
    }

    public void setDrawingEnabled(boolean enabled) {
        // Clickable and focusable track the flag so the view only claims input while drawing.
        this.isDrawingEnabled = enabled;
        setClickable(enabled);
        setFocusable(enabled);
    }

    public boolean isDrawingEnabled() {
        return isDrawingEnabled;
    }

    /**
     * Configures brush width, color and dash pattern for new strokes.
     */
    public void setStrokeConfig(float strokeWidthPx, int strokeColor, int patternType) {
        // Width is floored at 1 px, e.g. 0.5 becomes 1; settings affect only strokes started
        // afterwards.
        this.currentStrokeWidth = Math.max(1f, strokeWidthPx);
        this.currentStrokeColor = strokeColor;
        this.currentPatternType = patternType;
    }

    public float getStrokeWidth() {
        return currentStrokeWidth;
    }

    public int getStrokeColor() {
        return currentStrokeColor;
    }

    public int getPatternType() {
        return currentPatternType;
    }

    /**
     * Builds the dash sequence for a pattern, scaled by the stroke width.
     * Returns null for a solid line.
     */
    public static DashPathEffect createDashPathEffectForPattern(int patternType, float width) {
        // Each array alternates on and off lengths scaled by width, e.g. DOTTED_FINE at width 10
        // gives 6 on, 13 off.
        float w = Math.max(1f, width);
        switch (patternType) {
            case PATTERN_DOTTED_FINE:
                // Discrete dots
                return new DashPathEffect(new float[]{w * 0.6f, w * 1.3f}, 0f);
            case PATTERN_DOTTED_WIDE:
                // Sparse large dots
                return new DashPathEffect(new float[]{w * 0.8f, w * 2.8f}, 0f);
            case PATTERN_DASHED_SHORT:
                // Short dashes
                return new DashPathEffect(new float[]{w * 2.0f, w * 1.5f}, 0f);
            case PATTERN_DASHED_MEDIUM:
                // Medium dashes
                return new DashPathEffect(new float[]{w * 3.2f, w * 1.8f}, 0f);
            case PATTERN_DASHED_LONG:
                // Long dashes
                return new DashPathEffect(new float[]{w * 5.0f, w * 2.2f}, 0f);
            case PATTERN_DASH_DOT:
                // Dash-Dot combo
                return new DashPathEffect(new float[]{w * 3.5f, w * 1.6f, w * 0.8f, w * 1.6f}, 0f);
            case PATTERN_DASH_DOUBLE_DOT:
                // Dash-Dot-Dot combo
                return new DashPathEffect(new float[]{w * 3.5f, w * 1.4f, w * 0.8f, w * 1.2f, w * 0.8f, w * 1.4f}, 0f);
            case PATTERN_DASH_TRIPLE_DOT:
                // Dash-Dot-Dot-Dot combo
                return new DashPathEffect(new float[]{w * 3.5f, w * 1.3f, w * 0.8f, w * 1.1f, w * 0.8f, w * 1.1f, w * 0.8f, w * 1.3f}, 0f);
            case PATTERN_LONG_SHORT_DASH:
                // Long dash, short gap, short dash, short gap
                return new DashPathEffect(new float[]{w * 4.5f, w * 1.5f, w * 1.8f, w * 1.5f}, 0f);
            case PATTERN_SPARSE_DASH:
                // Sparse short dashes
                return new DashPathEffect(new float[]{w * 3.0f, w * 4.5f}, 0f);
            case PATTERN_MORSE_RHYTHM:
                // Morse-code rhythm (dash, dash, dit, dit)
                return new DashPathEffect(new float[]{w * 4.0f, w * 1.4f, w * 4.0f, w * 1.4f, w * 1.0f, w * 1.4f, w * 1.0f, w * 1.4f}, 0f);
            case PATTERN_CHAIN_LINK:
                // Compact chain dashes
                return new DashPathEffect(new float[]{w * 2.5f, w * 0.8f, w * 0.8f, w * 0.8f}, 0f);
            case PATTERN_DENSE_MICRO_DOT:
                // Very small, tight dots
                return new DashPathEffect(new float[]{w * 0.4f, w * 0.8f}, 0f);
            case PATTERN_ALTERNATING_SPACED:
                // Long dashes with wide gaps
                return new DashPathEffect(new float[]{w * 4.0f, w * 3.5f}, 0f);
            case PATTERN_DOUBLE_DASH:
                // Paired dashes
                return new DashPathEffect(new float[]{w * 1.8f, w * 1.0f, w * 1.8f, w * 2.8f}, 0f);
            case PATTERN_TRIPLE_DASH:
                // Grouped triple dashes
                return new DashPathEffect(new float[]{w * 1.6f, w * 0.9f, w * 1.6f, w * 0.9f, w * 1.6f, w * 2.8f}, 0f);
            case PATTERN_TELEGRAPH:
                // Staggered telegraph rhythm
                return new DashPathEffect(new float[]{w * 0.8f, w * 1.2f, w * 3.2f, w * 1.2f, w * 0.8f, w * 2.2f}, 0f);
            case PATTERN_WIDE_PULSE:
                // Pulsing large bursts
                return new DashPathEffect(new float[]{w * 6.0f, w * 1.5f}, 0f);
            case PATTERN_STACCATO:
                // Quick short hits
                return new DashPathEffect(new float[]{w * 0.8f, w * 4.0f}, 0f);
            // Null makes setPathEffect clear any effect, giving a continuous line.
            case PATTERN_SOLID:
            default:
                return null;
        }
    }

    /**
     * On low-end devices anti-aliasing is kept only below 6dp, e.g. density 3 gives an 18 px
     * limit, so a 20 px stroke is drawn aliased; if the capability check throws, anti-aliasing and
     * dithering stay on.
     */
    private Paint createPaintForCurrentConfig() {
        boolean useAntiAlias = true;
        boolean useDither = true;
        try {
            Context ctx = getContext();
            if (ctx != null && DeviceCapabilityHelper.isLowEndDevice(ctx)) {
                // Low-end devices keep anti-aliasing only for thin strokes and skip dithering
                useAntiAlias = currentStrokeWidth < getResources().getDisplayMetrics().density * 6f;
                useDither = false;
            }
        } catch (Throwable ignored) {}

        Paint paint;
        if (useAntiAlias) paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        else paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(currentStrokeColor);
        paint.setStrokeWidth(currentStrokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (useDither) {
            paint.setDither(true);
        }

        // Apply rhythmic dash pattern path effect, except for thick strokes on low-end devices
        boolean skipDash = DeviceCapabilityHelper.isLowEndDevice(getContext())
                && currentStrokeWidth >= getResources().getDisplayMetrics().density * 8f;
        // Strokes at 8dp or wider on low-end devices get no dash, so the chosen pattern is drawn
        // solid.
        if (!skipDash) {
            paint.setPathEffect(createDashPathEffectForPattern(currentPatternType, currentStrokeWidth));
        }
        return paint;
    }

    /**
     * Removes the newest stroke; on an empty history nothing happens and the listener is not
     * called.
     */
    public synchronized void undoLastStroke() {
        if (!strokeHistory.isEmpty()) {
            strokeHistory.remove(strokeHistory.size() - 1);
            invalidate();
            if (strokeListener != null) {
                strokeListener.onStrokeFinished(strokeHistory.size());
            }
        }
    }

    /**
     * Also drops any stroke in progress, and reports 0 even when history was already empty.
     */
    public synchronized void clearAllStrokes() {
        strokeHistory.clear();
        currentPath = null;
        currentPaint = null;
        currentStrokePointCount = 0;
        invalidate();
        if (strokeListener != null) {
            strokeListener.onStrokeFinished(0);
        }
    }

    public synchronized boolean hasStrokes() {
        return !strokeHistory.isEmpty();
    }

    public synchronized int getStrokesCount() {
        return strokeHistory.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Holding the monitor keeps undo and clear from changing the list while it is iterated.
        synchronized (this) {
            // Draw stored history paths
            for (int i = 0; i < strokeHistory.size(); i++) {
                StrokeItem item = strokeHistory.get(i);
                if (item == null || item.path == null || item.paint == null) continue;

                canvas.drawPath(item.path, item.paint);
            }

            // Draw active stroke being constructed
            if (null != currentPath && null != currentPaint) {
                canvas.drawPath(currentPath, currentPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isDrawingEnabled) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // After this stroke is added, history is back at 50.
                if (strokeHistory.size() >= MAX_STROKES) {
                    strokeHistory.remove(0);
                }
                currentPath = new Path();
                currentPath.moveTo(x, y);

                // Snapshot the current brush settings for this stroke
                currentPaint = createPaintForCurrentConfig();

                lastTouchX = x;
                lastTouchY = y;
                lastAddedX = x;
                lastAddedY = y;
                currentStrokePointCount = 0;

                if (strokeListener != null) {
                    strokeListener.onStrokeStarted();
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    float dX = x - lastAddedX;
                    float dY = y - lastAddedY;
                    // Squared distances avoid a square root; a move of (3, 2) gives 13, under 16,
                    // so it is skipped.
                    if ((dX * dX + dY * dY) >= (MIN_DIST_BETWEEN_POINTS * MIN_DIST_BETWEEN_POINTS)) {
                        // Past 2000 segments no curve is added, but the last points still advance,
                        // so the closing line runs from the last midpoint straight to the lift
                        // point.
                        if (currentStrokePointCount < MAX_POINTS_PER_STROKE) {
                            // Use quadratic curves for smooth interpolation
                            float midX = (lastTouchX + x) / 2f;
                            float midY = (lastTouchY + y) / 2f;
                            currentPath.quadTo(lastTouchX, lastTouchY, midX, midY);
                            currentStrokePointCount++;
                        }
                        lastAddedX = x;
                        lastAddedY = y;
                        lastTouchX = x;
                        lastTouchY = y;
                        invalidate();
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentPath != null && currentPaint != null) {
                    // Ends the path at the lift point; a tap with no accepted moves gives a
                    // zero-length segment.
                    currentPath.lineTo(x, y);
                    synchronized (this) {
                        strokeHistory.add(new StrokeItem(currentPath, currentPaint));
                    }
                    currentPath = null;
                    currentPaint = null;
                    currentStrokePointCount = 0;
                    invalidate();

                    if (strokeListener != null) {
                        strokeListener.onStrokeFinished(strokeHistory.size());
                    }
                }
                return true;

            default:
                // Other actions, such as a second pointer, get default View handling.
                return super.onTouchEvent(event);
        }
    }
}
