package com.evdedex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Code-drawn icons for the media editors and the chat screens. Like the icons in
 * StatusCanvasDialogHelper, each draws from the bounds centre using 88% of the width and height,
 * ignores alpha and colour filters, and draws nothing for empty bounds.
 */
public class MediaEditingIcons {

    private abstract static class IconDrawable extends Drawable {
        final int color;
        final float dp;

        IconDrawable(Context ctx, int color) {
            this.color = color;
            this.dp = ctx.getResources().getDisplayMetrics().density;
        }

        /** s and h are 88% of the bounds width and height; cx and cy the bounds centre. */
        abstract void drawIcon(Canvas canvas, Paint p, float cx, float cy, float s, float h);

        @Override
        public void draw(Canvas canvas) {
            android.graphics.Rect b = getBounds();
            if (b.width() <= 0 || b.height() <= 0) return;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(color);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2.0f * dp);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            drawIcon(canvas, p, b.exactCenterX(), b.exactCenterY(), b.width() * 0.88f, b.height() * 0.88f);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** Stopwatch: a dial with a crown, two hands and a small flame on the upper right. */
    public static Drawable getAutoDestroyVectorDrawable(Context ctx, int color) {
        return new IconDrawable(ctx, color) {
            @Override
            void drawIcon(Canvas c, Paint p, float cx, float cy, float s, float h) {
                float r = Math.min(s, h) * 0.34f;
                float dialY = cy + h * 0.06f;
                c.drawCircle(cx, dialY, r, p);
                c.drawLine(cx, dialY - r, cx, dialY - r - h * 0.08f, p);
                c.drawLine(cx - s * 0.07f, dialY - r - h * 0.09f, cx + s * 0.07f, dialY - r - h * 0.09f, p);
                c.drawLine(cx, dialY, cx, dialY - r * 0.62f, p);
                c.drawLine(cx, dialY, cx + r * 0.45f, dialY + r * 0.2f, p);
                p.setStyle(Paint.Style.FILL);
                Path flame = new Path();
                float fx = cx + s * 0.34f;
                float fy = cy - h * 0.26f;
                flame.moveTo(fx, fy - h * 0.14f);
                flame.quadTo(fx + s * 0.1f, fy, fx, fy + h * 0.06f);
                flame.quadTo(fx - s * 0.1f, fy, fx, fy - h * 0.14f);
                flame.close();
                c.drawPath(flame, p);
            }
        };
    }

    /** Speaker cone with a plus sign to its right. */
    public static Drawable getAudioAmplifyBoosterVectorDrawable(Context ctx, int color) {
        return new IconDrawable(ctx, color) {
            @Override
            void drawIcon(Canvas c, Paint p, float cx, float cy, float s, float h) {
                drawSpeaker(c, p, cx - s * 0.14f, cy, s, h);
                float px = cx + s * 0.28f;
                c.drawLine(px - s * 0.12f, cy, px + s * 0.12f, cy, p);
                c.drawLine(px, cy - h * 0.12f, px, cy + h * 0.12f, p);
            }
        };
    }

    /** Speaker cone followed by three arcs that fade with distance. */
    public static Drawable getAudioEchoVectorDrawable(Context ctx, int color) {
        return new IconDrawable(ctx, color) {
            @Override
            void drawIcon(Canvas c, Paint p, float cx, float cy, float s, float h) {
                drawSpeaker(c, p, cx - s * 0.2f, cy, s, h);
                int[] alphas = {255, 170, 90};
                for (int i = 0; i < 3; i++) {
                    float r = s * (0.12f + i * 0.11f);
                    RectF arc = new RectF(cx - s * 0.08f - r, cy - r, cx - s * 0.08f + r, cy + r);
                    p.setAlpha(alphas[i]);
                    c.drawArc(arc, -40f, 80f, false, p);
                }
                p.setAlpha(255);
            }
        };
    }

    /** Five vertical tracks with knobs at different heights. */
    public static Drawable getGraphicEqualizerVectorDrawable(Context ctx, int color) {
        return new IconDrawable(ctx, color) {
            @Override
            void drawIcon(Canvas c, Paint p, float cx, float cy, float s, float h) {
                float[] knobs = {0.15f, -0.2f, 0.05f, -0.28f, 0.22f};
                float step = s * 0.18f;
                for (int i = 0; i < 5; i++) {
                    float x = cx + (i - 2) * step;
                    p.setStyle(Paint.Style.STROKE);
                    c.drawLine(x, cy - h * 0.38f, x, cy + h * 0.38f, p);
                    p.setStyle(Paint.Style.FILL);
                    c.drawCircle(x, cy + knobs[i] * h, 2.8f * dp, p);
                }
            }
        };
    }

    /** A frame corner at the bottom left and a diagonal double arrow to the top right. */
    public static Drawable getResizeVectorDrawable(Context ctx, int color) {
        return new IconDrawable(ctx, color) {
            @Override
            void drawIcon(Canvas c, Paint p, float cx, float cy, float s, float h) {
                RectF frame = new RectF(cx - s * 0.4f, cy - h * 0.05f, cx + s * 0.05f, cy + h * 0.4f);
                c.drawRoundRect(frame, 2f * dp, 2f * dp, p);
                float x1 = cx - s * 0.1f, y1 = cy + h * 0.1f;
                float x2 = cx + s * 0.38f, y2 = cy - h * 0.38f;
                c.drawLine(x1, y1, x2, y2, p);
                c.drawLine(x2, y2, x2 - s * 0.16f, y2, p);
                c.drawLine(x2, y2, x2, y2 + h * 0.16f, p);
            }
        };
    }

    /** Selection rectangle with a thick L handle on each corner. */
    public static Drawable getCrop4HandleVectorDrawable(Context ctx, int color) {
        return new IconDrawable(ctx, color) {
            @Override
            void drawIcon(Canvas c, Paint p, float cx, float cy, float s, float h) {
                float l = cx - s * 0.36f, t = cy - h * 0.36f, r = cx + s * 0.36f, b = cy + h * 0.36f;
                p.setStrokeWidth(1.2f * dp);
                c.drawRect(l, t, r, b, p);
                p.setStrokeWidth(2.8f * dp);
                float arm = Math.min(s, h) * 0.16f;
                c.drawLine(l, t, l + arm, t, p); c.drawLine(l, t, l, t + arm, p);
                c.drawLine(r, t, r - arm, t, p); c.drawLine(r, t, r, t + arm, p);
                c.drawLine(l, b, l + arm, b, p); c.drawLine(l, b, l, b - arm, p);
                c.drawLine(r, b, r - arm, b, p); c.drawLine(r, b, r, b - arm, p);
            }
        };
    }

    /** Open scissors: two ring handles and two crossing blades. */
    public static Drawable getVideoTrimVectorDrawable(Context ctx, int color) {
        return new IconDrawable(ctx, color) {
            @Override
            void drawIcon(Canvas c, Paint p, float cx, float cy, float s, float h) {
                float ringR = Math.min(s, h) * 0.11f;
                float ringX = cx - s * 0.28f;
                c.drawCircle(ringX, cy - h * 0.2f, ringR, p);
                c.drawCircle(ringX, cy + h * 0.2f, ringR, p);
                c.drawLine(ringX + ringR * 0.8f, cy - h * 0.15f, cx + s * 0.38f, cy + h * 0.22f, p);
                c.drawLine(ringX + ringR * 0.8f, cy + h * 0.15f, cx + s * 0.38f, cy - h * 0.22f, p);
            }
        };
    }

    /** A circle whose left half is filled, with eight short rays around it. */
    public static Drawable getBrightnessContrastVectorDrawable(Context ctx, int color) {
        return new IconDrawable(ctx, color) {
            @Override
            void drawIcon(Canvas c, Paint p, float cx, float cy, float s, float h) {
                float r = Math.min(s, h) * 0.22f;
                c.drawCircle(cx, cy, r, p);
                p.setStyle(Paint.Style.FILL);
                c.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), 90f, 180f, true, p);
                p.setStyle(Paint.Style.STROKE);
                for (int i = 0; i < 8; i++) {
                    double a = Math.PI / 4 * i;
                    float in = r + 3f * dp;
                    float out = Math.min(s, h) * 0.44f;
                    c.drawLine(cx + (float) Math.cos(a) * in, cy + (float) Math.sin(a) * in,
                            cx + (float) Math.cos(a) * out, cy + (float) Math.sin(a) * out, p);
                }
            }
        };
    }

    /** Three overlapping circles, like colour channels. */
    public static Drawable getFilter20VectorDrawable(Context ctx, int color) {
        return new IconDrawable(ctx, color) {
            @Override
            void drawIcon(Canvas c, Paint p, float cx, float cy, float s, float h) {
                float r = Math.min(s, h) * 0.22f;
                c.drawCircle(cx, cy - h * 0.13f, r, p);
                c.drawCircle(cx - s * 0.13f, cy + h * 0.1f, r, p);
                c.drawCircle(cx + s * 0.13f, cy + h * 0.1f, r, p);
            }
        };
    }

    /** A letter A standing on a filled rounded highlight bar. */
    public static Drawable getTextBackgroundVectorDrawable(Context ctx, int color) {
        return new IconDrawable(ctx, color) {
            @Override
            void drawIcon(Canvas c, Paint p, float cx, float cy, float s, float h) {
                c.drawLine(cx - s * 0.2f, cy + h * 0.12f, cx, cy - h * 0.36f, p);
                c.drawLine(cx, cy - h * 0.36f, cx + s * 0.2f, cy + h * 0.12f, p);
                c.drawLine(cx - s * 0.11f, cy - h * 0.06f, cx + s * 0.11f, cy - h * 0.06f, p);
                p.setStyle(Paint.Style.FILL);
                c.drawRoundRect(new RectF(cx - s * 0.4f, cy + h * 0.22f, cx + s * 0.4f, cy + h * 0.38f), 3f * dp, 3f * dp, p);
            }
        };
    }

    /** A thick X. */
    public static Drawable getActionCloseVectorDrawable(Context ctx, int color) {
        return new IconDrawable(ctx, color) {
            @Override
            void drawIcon(Canvas c, Paint p, float cx, float cy, float s, float h) {
                p.setStrokeWidth(2.6f * dp);
                float d = Math.min(s, h) * 0.3f;
                c.drawLine(cx - d, cy - d, cx + d, cy + d, p);
                c.drawLine(cx + d, cy - d, cx - d, cy + d, p);
            }
        };
    }

    /** A thick check mark. */
    public static Drawable getActionCheckVectorDrawable(Context ctx, int color) {
        return new IconDrawable(ctx, color) {
            @Override
            void drawIcon(Canvas c, Paint p, float cx, float cy, float s, float h) {
                p.setStrokeWidth(2.6f * dp);
                Path check = new Path();
                check.moveTo(cx - s * 0.34f, cy + h * 0.02f);
                check.lineTo(cx - s * 0.1f, cy + h * 0.26f);
                check.lineTo(cx + s * 0.36f, cy - h * 0.24f);
                c.drawPath(check, p);
            }
        };
    }

    /** Two triangles mirrored about a dashed vertical axis; the left one filled. */
    public static Drawable getFlipHorizontalVectorDrawable(Context ctx, int color) {
        return new IconDrawable(ctx, color) {
            @Override
            void drawIcon(Canvas c, Paint p, float cx, float cy, float s, float h) {
                drawFlip(c, p, cx, cy, s, h, false);
            }
        };
    }

    /** Two triangles mirrored about a dashed horizontal axis; the upper one filled. */
    public static Drawable getFlipVerticalVectorDrawable(Context ctx, int color) {
        return new IconDrawable(ctx, color) {
            @Override
            void drawIcon(Canvas c, Paint p, float cx, float cy, float s, float h) {
                drawFlip(c, p, cx, cy, s, h, true);
            }
        };
    }

    /** Waveform bars of varying height inside a rounded frame. */
    public static Drawable getAudioEditingMenuIcon(Context ctx, int color) {
        return new IconDrawable(ctx, color) {
            @Override
            void drawIcon(Canvas c, Paint p, float cx, float cy, float s, float h) {
                c.drawRoundRect(new RectF(cx - s * 0.42f, cy - h * 0.36f, cx + s * 0.42f, cy + h * 0.36f), 4f * dp, 4f * dp, p);
                float[] bars = {0.08f, 0.18f, 0.26f, 0.14f, 0.22f, 0.1f, 0.05f};
                float step = s * 0.1f;
                for (int i = 0; i < bars.length; i++) {
                    float x = cx + (i - 3) * step;
                    c.drawLine(x, cy - bars[i] * h, x, cy + bars[i] * h, p);
                }
            }
        };
    }

    /** Picture frame with mountains and a sun, and a pencil across the lower right corner. */
    public static Drawable getImageEditingMenuIcon(Context ctx, int color) {
        return new IconDrawable(ctx, color) {
            @Override
            void drawIcon(Canvas c, Paint p, float cx, float cy, float s, float h) {
                c.drawRoundRect(new RectF(cx - s * 0.42f, cy - h * 0.34f, cx + s * 0.3f, cy + h * 0.26f), 4f * dp, 4f * dp, p);
                Path m = new Path();
                m.moveTo(cx - s * 0.34f, cy + h * 0.18f);
                m.lineTo(cx - s * 0.14f, cy - h * 0.04f);
                m.lineTo(cx + s * 0.02f, cy + h * 0.12f);
                m.lineTo(cx + s * 0.1f, cy + h * 0.04f);
                m.lineTo(cx + s * 0.22f, cy + h * 0.18f);
                c.drawPath(m, p);
                c.drawCircle(cx + s * 0.12f, cy - h * 0.18f, 2.2f * dp, p);
                p.setStrokeWidth(3.2f * dp);
                c.drawLine(cx + s * 0.12f, cy + h * 0.4f, cx + s * 0.42f, cy + h * 0.08f, p);
            }
        };
    }

    /** Film frame with sprocket holes along both sides and a filled play triangle. */
    public static Drawable getVideoEditingMenuIcon(Context ctx, int color) {
        return new IconDrawable(ctx, color) {
            @Override
            void drawIcon(Canvas c, Paint p, float cx, float cy, float s, float h) {
                float l = cx - s * 0.42f, t = cy - h * 0.36f, r = cx + s * 0.42f, b = cy + h * 0.36f;
                c.drawRoundRect(new RectF(l, t, r, b), 3f * dp, 3f * dp, p);
                c.drawLine(l + s * 0.14f, t, l + s * 0.14f, b, p);
                c.drawLine(r - s * 0.14f, t, r - s * 0.14f, b, p);
                p.setStyle(Paint.Style.FILL);
                for (int i = 0; i < 4; i++) {
                    float y = t + h * 0.1f + i * h * 0.17f;
                    c.drawCircle(l + s * 0.07f, y + h * 0.03f, 1.2f * dp, p);
                    c.drawCircle(r - s * 0.07f, y + h * 0.03f, 1.2f * dp, p);
                }
                Path play = new Path();
                play.moveTo(cx - s * 0.09f, cy - h * 0.14f);
                play.lineTo(cx + s * 0.13f, cy);
                play.lineTo(cx - s * 0.09f, cy + h * 0.14f);
                play.close();
                c.drawPath(play, p);
            }
        };
    }

    /**
     * Four text lines of alternating length aligned by alignState: 0 left, 1 centre, 2 right.
     */
    public static Drawable getTextAlignCycleVectorDrawable(Context ctx, int color, int alignState) {
        return new IconDrawable(ctx, color) {
            @Override
            void drawIcon(Canvas c, Paint p, float cx, float cy, float s, float h) {
                float left = cx - s * 0.38f;
                float right = cx + s * 0.38f;
                float[] lengths = {0.76f, 0.48f, 0.66f, 0.4f};
                for (int i = 0; i < 4; i++) {
                    float y = cy - h * 0.3f + i * h * 0.2f;
                    float len = lengths[i] * s;
                    float x1;
                    if (alignState == 0) x1 = left;
                    else if (alignState == 2) x1 = right - len;
                    else x1 = cx - len / 2f;
                    c.drawLine(x1, y, x1 + len, y, p);
                }
            }
        };
    }

    private static void drawSpeaker(Canvas c, Paint p, float x, float cy, float s, float h) {
        Path speaker = new Path();
        speaker.moveTo(x - s * 0.22f, cy - h * 0.1f);
        speaker.lineTo(x - s * 0.1f, cy - h * 0.1f);
        speaker.lineTo(x + s * 0.06f, cy - h * 0.26f);
        speaker.lineTo(x + s * 0.06f, cy + h * 0.26f);
        speaker.lineTo(x - s * 0.1f, cy + h * 0.1f);
        speaker.lineTo(x - s * 0.22f, cy + h * 0.1f);
        speaker.close();
        c.drawPath(speaker, p);
    }

    private static void drawFlip(Canvas c, Paint p, float cx, float cy, float s, float h, boolean vertical) {
        float[] a = vertical
                ? new float[]{cx - s * 0.3f, cy - h * 0.08f, cx + s * 0.3f, cy - h * 0.08f, cx, cy - h * 0.38f}
                : new float[]{cx - s * 0.08f, cy - h * 0.3f, cx - s * 0.08f, cy + h * 0.3f, cx - s * 0.38f, cy};
        float[] b = vertical
                ? new float[]{cx - s * 0.3f, cy + h * 0.08f, cx + s * 0.3f, cy + h * 0.08f, cx, cy + h * 0.38f}
                : new float[]{cx + s * 0.08f, cy - h * 0.3f, cx + s * 0.08f, cy + h * 0.3f, cx + s * 0.38f, cy};
        p.setStyle(Paint.Style.FILL);
        c.drawPath(triangle(a), p);
        p.setStyle(Paint.Style.STROKE);
        c.drawPath(triangle(b), p);
        p.setStrokeWidth(p.getStrokeWidth() * 0.6f);
        int dashes = 5;
        for (int i = 0; i < dashes; i++) {
            float f0 = -0.42f + i * 0.18f;
            float f1 = f0 + 0.09f;
            if (vertical) c.drawLine(cx + f0 * s, cy, cx + f1 * s, cy, p);
            else c.drawLine(cx, cy + f0 * h, cx, cy + f1 * h, p);
        }
    }

    private static Path triangle(float[] pts) {
        Path t = new Path();
        t.moveTo(pts[0], pts[1]);
        t.lineTo(pts[2], pts[3]);
        t.lineTo(pts[4], pts[5]);
        t.close();
        return t;
    }
}
