/*
 * Plays an animated image decoded with android.graphics.Movie as a Drawable, choosing each frame
 * from the uptime elapsed since the first draw. Both constructors read the whole source into a
 * byte array and decode it; on any failure movie stays null and draw does nothing. Each draw picks
 * a frame time, scales the frame to fit centered in the bounds, and while running posts itself to
 * a main-thread handler 40 ms later, so run() invalidates and triggers the next draw. Once the
 * loop count reaches a positive maxLoops it freezes on the last frame and stops posting.
 */
package com.evdedex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Drawable that plays a GIF through android.graphics.Movie, driven by SystemClock,
 * for a limited number of loops before freezing on the last frame.
 */
public class MovieDrawable extends Drawable implements Runnable {
    /**
     * Null until a constructor decodes successfully; draw and the intrinsic size methods check for
     * null.
     */
    private Movie movie;
    /**
     * Zero means not started: the next draw stores the current uptime here, which is how
     * restartAnimation restarts the clock.
     */
    private long startTime = 0;
    /**
     * Zero or negative plays forever, because draw only stops when maxLoops is positive; both
     * constructors overwrite this default.
     */
    private int maxLoops = 3; // Default to exactly 3 loops
    private int currentLoop = 0;
    private boolean isRunning = true;
    
    /**
     * Bound to the main looper, so run() and its invalidateSelf happen on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * setAlpha and setColorFilter change this paint, and draw uses it for every frame.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public MovieDrawable(Context ctx, int rawOrDrawableResId, int maxLoops) {
        this.maxLoops = maxLoops;
        try (InputStream is = ctx.getResources().openRawResource(rawOrDrawableResId)) {
            // Read the whole resource into memory, then decode it from the byte array.
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
                byte[] data = baos.toByteArray();
                // decodeByteArray can return null for data it cannot decode, which also leaves
                // movie null.
                movie = Movie.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception e) {
            // Gracefully fail if resource cannot be decoded as a Movie
        }
    }

    /**
     * Missing or unreadable files are ignored silently and leave movie null.
     */
    public MovieDrawable(File file, int maxLoops) {
        this.maxLoops = maxLoops;
        try (java.io.FileInputStream fis = new java.io.FileInputStream(file)) {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
                byte[] data = baos.toByteArray();
                movie = Movie.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public void restartAnimation() {
        startTime = 0;
        currentLoop = 0;
        isRunning = true;
        // No handler post is needed: the resulting draw reschedules itself, so this also resumes
        // after stopAnimation.
        invalidateSelf();
    }

    public void stopAnimation() {
        isRunning = false;
        // Clearing the flag keeps draw from posting again, and removing the callback drops a frame
        // already queued.
        handler.removeCallbacks(this);
    }

    @Override
    public void draw(Canvas canvas) {
        if (movie == null) return;

        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }

        int duration = movie.duration();
        // A zero or negative duration falls back to 1000 ms, so the division and modulo below
        // never divide by zero.
        if (duration <= 0) duration = 1000;

        long elapsed = now - startTime;
        // Example: duration 800 ms and elapsed 2500 ms give loop 3 and frame time 2500 % 800 =
        // 100.
        currentLoop = (int) (elapsed / duration);

        // With maxLoops 3 and duration 800, every draw from elapsed 2400 on shows time 799 and
        // scheduling ends.
        if (maxLoops > 0 && currentLoop >= maxLoops) {
            // We have reached loop limits. Freeze on last frame.
            movie.setTime(duration - 1);
            isRunning = false;
        } else {
            int relTime = (int) (elapsed % duration);
            movie.setTime(relTime);
        }

        // Calculate scaling & aspect ratio to center movie inside drawable dimensions
        Rect bounds = getBounds();
        float boundsWidth = bounds.width();
        float boundsHeight = bounds.height();
        float movieWidth = movie.width();
        float movieHeight = movie.height();

        // Empty bounds or a zero-sized movie skip drawing, but the next frame is still scheduled.
        if (boundsWidth > 0 && boundsHeight > 0 && movieWidth > 0 && movieHeight > 0) {
            float scaleX = boundsWidth / movieWidth;
            float scaleY = boundsHeight / movieHeight;
            // Taking the smaller scale keeps the aspect ratio: a 100x50 movie in 300x300 bounds
            // gets scale 3, is drawn 300x150, and dy is top + 75.
            float scale = Math.min(scaleX, scaleY);

            // Center the scaled movie canvas drawing frame
            float dx = bounds.left + (boundsWidth - movieWidth * scale) / 2.0f;
            float dy = bounds.top + (boundsHeight - movieHeight * scale) / 2.0f;

            // save and restore keep the translate and scale from affecting later drawing on the
            // same canvas.
            canvas.save();
            canvas.translate(dx, dy);
            canvas.scale(scale, scale);
            movie.draw(canvas, 0, 0, paint);
            canvas.restore();
        }

        if (isRunning) {
            // Self-invalidate to keep animation alive (approximately 25 FPS)
            handler.removeCallbacks(this);
            handler.postDelayed(this, 40); 
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 reports no intrinsic size when nothing was decoded.
        return movie != null ? movie.width() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return movie != null ? movie.height() : -1;
    }

    @Override
    public void run() {
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because frames may contain transparent pixels and the alpha can be changed.
        return PixelFormat.TRANSLUCENT;
    }
}
