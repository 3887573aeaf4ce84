/*
 * Plays a GIF through android.graphics.Movie a limited number of times and then holds its last
 * frame, scaled to fit the view. The GIF bytes are read from the first resource that opens and
 * kept in a static cache; each instance decodes its own Movie from those bytes. onDraw picks the
 * frame from elapsed uptime and re-posts itself every 40 ms while animating. restartAnimation,
 * showFinalFrame and the attach and detach hooks only set flags and the start time and then
 * request a redraw.
 */
package com.evdedex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PokeAnimationView extends View {
    private static final String TAG = "PokeAnimationView";
    /**
     * Shared by all instances. It stays null until some resource opens, so each construction
     * repeats the lookup until one does.
     */
    private static byte[] cachedPokeGifBytes = null;

    private Movie movie;
    private long startTime = 0;
    /**
     * Number of full passes through the GIF before it freezes on its last frame.
     */
    private int maxLoops = 3;
    private boolean isAnimating = false;
    private boolean autoPlayOnAttach = false;

    public PokeAnimationView(Context context, int pokeResId) {
        super(context);
        // Draws this view through a software layer, so Movie.draw receives a software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        try {
            if (cachedPokeGifBytes == null) {
                InputStream is = null;
                // Lookup order is the given id first, then fixed names across several resource
                // types; getIdentifier returns 0 for a missing name, and those entries are
                // skipped.
                int[] candidateIds = new int[]{
                        pokeResId,
                        context.getResources().getIdentifier("poke_cm", "drawable", context.getPackageName()),
                        context.getResources().getIdentifier("poke_cm", "raw", context.getPackageName()),
                        context.getResources().getIdentifier("poke_cm", "mipmap", context.getPackageName()),
                        context.getResources().getIdentifier("poke", "drawable", context.getPackageName()),
                        context.getResources().getIdentifier("poke", "raw", context.getPackageName())
                };

                for (int cId : candidateIds) {
                    if (cId == 0) continue;
                    try {
                        TypedValue val = new TypedValue();
                        is = context.getResources().openRawResource(cId, val);
                        if (is != null) {
                            break;
                        }
                    } catch (Throwable ignored) {}
                }

                // Copies the whole stream into memory in 16 KB chunks.
                if (is != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[16384];
                    int read;
                    while ((read = is.read(buf)) != -1) {
                        baos.write(buf, 0, read);
                    }
                    is.close();
                    cachedPokeGifBytes = baos.toByteArray();
                    baos.close();
                }
            }

            // With no resource found or an empty array, movie stays null and onDraw draws nothing.
            if (cachedPokeGifBytes != null && cachedPokeGifBytes.length > 0) {
                movie = Movie.decodeByteArray(cachedPokeGifBytes, 0, cachedPokeGifBytes.length);
            }
        } catch (Throwable e) {
            // Any failure, including a decode error, leaves the view blank instead of throwing
            // from the constructor.
            Log.e(TAG, "Error decoding poke_cm.gif: " + e.getMessage());
            movie = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Default footprint: ~110dp wide by ~85dp tall.
        float density = getResources().getDisplayMetrics().density;
        // Example: at density 2.0 the default is 220 x 170 px, which resolveSize shrinks to fit an
        // AT_MOST limit or replaces with an EXACTLY size.
        int defaultW = (int) (110 * density);
        int defaultH = (int) (85 * density);
        int w = resolveSize(defaultW, widthMeasureSpec);
        int h = resolveSize(defaultH, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    public void setMaxLoops(int loops) {
        // Clamped so that 0 or a negative value still plays one pass.
        this.maxLoops = Math.max(1, loops);
    }

    public void setAutoPlayOnAttach(boolean autoPlay) {
        this.autoPlayOnAttach = autoPlay;
    }

    public void restartAnimation() {
        // A zero start time makes the next onDraw use its own uptime as the start.
        startTime = 0;
        isAnimating = true;
        postInvalidate();
    }

    public void showFinalFrame() {
        isAnimating = false;
        if (movie != null) {
            int duration = movie.duration();
            if (duration <= 0) duration = 1000;
            // duration - 1 selects the last frame; a GIF that reports no duration is treated as
            // 1000 ms, so time 999 is used.
            movie.setTime(duration - 1);
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Without auto-play, the view shows the last frame at once instead of animating.
        if (movie != null && autoPlayOnAttach) {
            startTime = 0;
            isAnimating = true;
            postInvalidate();
        } else if (movie != null) {
            showFinalFrame();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the 40 ms redraw chain once the view leaves the window.
        isAnimating = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null) return;

        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }

        int duration = movie.duration();
        if (duration <= 0) duration = 1000;

        long elapsed = now - startTime;
        // Example: with a duration of 800 ms and maxLoops 3, an elapsed time of 1700 gives
        // loopCount 2 and frame time 100; at 2500, loopCount reaches 3 and the view freezes on the
        // last frame.
        int loopCount = (int) (elapsed / duration);

        if (!isAnimating || loopCount >= maxLoops) {
            movie.setTime(duration - 1);
            isAnimating = false;
        } else {
            int relTime = (int) (elapsed % duration);
            movie.setTime(relTime);
        }

        // Scale and center the Movie to fit this view's bounds.
        int w = getWidth();
        int h = getHeight();
        int mw = movie.width();
        int mh = movie.height();
        if (w > 0 && h > 0) {
            // A GIF that reports no size is treated as the view's own size, giving a scale of 1.
            if (mw <= 0) mw = w;
            if (mh <= 0) mh = h;

            // Takes the smaller scale so the whole frame fits, then centers the leftover space.
            // Example: a 220 x 170 view and a 100 x 100 GIF give scale 1.7, a drawn size of 170 x
            // 170, dx 25 and dy 0.
            float scaleX = w / (float) mw;
            float scaleY = h / (float) mh;
            float scale = Math.min(scaleX, scaleY);

            float dx = (w - mw * scale) / 2f;
            float dy = (h - mh * scale) / 2f;

            canvas.save();
            canvas.translate(dx, dy);
            canvas.scale(scale, scale);
            movie.draw(canvas, 0, 0);
            canvas.restore();
        }

        if (isAnimating) {
            // About 25 frames per second while animating; the chain stops after a draw clears
            // isAnimating.
            postInvalidateDelayed(40);
        }
    }
}
