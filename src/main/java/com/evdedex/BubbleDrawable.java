/*
 * Draws a chat-bubble background: a rounded shape with a pointed tail, at the bottom-right when
 * isMine is true and at the top-left otherwise, with an optional outline. rebuildPath recomputes
 * the shared path whenever the bounds change, and draw rebuilds it lazily while it is still empty.
 * draw then fills the path and, when a border width is set, strokes the same path clipped to
 * itself.
 */
package com.evdedex;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Latar balon chat dengan sudut membulat dan satu ekor lancip (opsional bergaris tepi).
 */
public class BubbleDrawable extends Drawable {
    private final Paint paint;
    private final Paint borderPaint;
    private final Path path;
    private final RectF rectF;
    private final float density;
    private final int color;
    private final boolean isMine;
    /**
     * Kept in dp and only tested against zero in draw; the stroke's pixel width, borderWidthDp
     * times density, is fixed in the constructor.
     */
    private final float borderWidth;
    private final int borderColor;

    public BubbleDrawable(int color, boolean isMine, float density) {
        this(color, isMine, density, 0f, 0);
    }

    public BubbleDrawable(int color, boolean isMine, float density, float borderWidthDp, int borderColor) {
        this.color = color;
        this.isMine = isMine;
        this.density = density;
        this.borderWidth = borderWidthDp;
        this.borderColor = borderColor;

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(color);
        this.paint.setStyle(Paint.Style.FILL);

        this.borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.borderPaint.setColor(borderColor);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(borderWidthDp * density);

        this.path = new Path();
        this.rectF = new RectF();
    }

    public int getColor() {
        return color;
    }

    public boolean isMine() {
        return isMine;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        rebuildPath(bounds);
    }

    /**
     * Null or zero-sized bounds leave the path untouched, so an empty path stays empty and draw
     * tries again later.
     */
    private void rebuildPath(Rect bounds) {
        if (bounds == null) return;
        int w = bounds.width();
        int h = bounds.height();
        if (w <= 0 || h <= 0) return;

        path.reset();

        float radiusDp = 10f; // material bubble corner radius
        float tailWidth = 6f;
        float tailHeight = 4f;
        final float radius = radiusDp * density;

        // Sizes are dp times density: at density 2 the corner radius is 20px and the tail is 12px
        // wide and 8px tall.
        float tw = tailWidth * density;
        float th = tailHeight * density;

        // Terlalu kecil untuk sudut + ekor: pakai persegi biasa.
        if (w <= radius * 2 || h <= radius * 2 + th) {
            // With those numbers, a bubble 40px wide or less, or 48px tall or less, gets this
            // rectangle, because two corners plus the tail would not fit.
            path.addRect(bounds.left, bounds.top, bounds.right, bounds.bottom, Path.Direction.CW);
            return;
        }

        float L = bounds.left;
        float T = bounds.top;
        float R = bounds.right;
        float B = bounds.bottom;

        if (isMine) {
            // Milik sendiri: ekor lancip di pojok kanan bawah.
            final float cut = tw;
            path.moveTo(L + radius, T);
            path.lineTo(R - radius, T);
            rectF.set(R - radius * 2, T, R, T + radius * 2);
            path.arcTo(rectF, -90, 90);
            // There is no bottom-right arc: the bubble's corner point is the tail tip, and the
            // edge then cuts back in. For bounds 0..200 by 0..100 at density 2 it runs from
            // (200,100) to (188,92), so the bottom edge sits 8px up.
            path.lineTo(R, B);
            // ekor serong kembali ke dasar balon
            path.lineTo(R - cut, B - th);
            path.lineTo(L + radius, B - th);
            rectF.set(L, B - th - radius * 2, L + radius * 2, B - th);
            path.arcTo(rectF, 90, 90);
            path.lineTo(L, T + radius);
            rectF.set(L, T, L + radius * 2, T + radius * 2);
            path.arcTo(rectF, 180, 90);
        } else {
            // Lawan bicara: ekor lancip di pojok kiri atas.
            path.moveTo(L + tw, T + th);
            path.lineTo(R - radius, T + th);
            rectF.set(R - radius * 2, T + th, R, T + th + radius * 2);
            path.arcTo(rectF, -90, 90);
            path.lineTo(R, B - radius);
            rectF.set(R - radius * 2, B - radius * 2, R, B);
            path.arcTo(rectF, 0, 90);
            path.lineTo(L + radius, B);
            rectF.set(L, B - radius * 2, L + radius * 2, B);
            path.arcTo(rectF, 90, 90);
            // The top edge starts th below the top, and the top-left corner (L,T) is the tail tip;
            // the last line returns to the start point.
            path.lineTo(L, T);
            path.lineTo(L + tw, T + th);
        }
        path.close();
    }

    @Override
    public void draw(Canvas canvas) {
        if (path.isEmpty()) {
            rebuildPath(getBounds());
        }
        canvas.drawPath(path, paint);
        if (borderWidth > 0f) {
            canvas.save();
            // A stroke is centred on the path, so clipping to the path hides its outer half; the
            // visible border is half the stroke width, lies inside the shape and never crosses the
            // bubble's edge.
            canvas.clipPath(path);
            canvas.drawPath(path, borderPaint);
            canvas.restore();
        }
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
        return PixelFormat.TRANSLUCENT;
    }
}
