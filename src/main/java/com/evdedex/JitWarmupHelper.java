package com.evdedex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Performs light warmup of commonly used classes and graphics primitives on a background
 * thread, so their first use on the UI is cheaper. View warmup is posted to the main thread.
 */
public class JitWarmupHelper {
    private static final String TAG = "JitWarmup";

    // Guard so the helper only runs once per process lifetime.
    private static volatile boolean hasWarmedUp = false;

    /** Kick off a single background warmup pass. Safe to call multiple times. */
    public static void warmupInBackground(Context ctx) {
        if (ctx == null) return;
        if (hasWarmedUp) return;
        // Set before the thread starts and never cleared, so a failed pass is not retried and
        // later calls return at once.
        hasWarmedUp = true;
        // Only the application context reaches the thread, so the pass never holds an Activity.
        final Context appCtx = ctx.getApplicationContext();

        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                long start = System.currentTimeMillis();
                try {
                    // 1) Preload core UI classes so class-loading cost happens now instead
                    //    of on the first user interaction with a media surface.
                    preloadClasses();
                    // 2) Warm up frequently-used Typeface lookups (system fonts).
                    warmupTypefaces();
                    // 3) Warm up Paint operations.
                    warmupPaints();
                    // 4) Warm up a small Bitmap allocation.
                    warmupBitmapPool(appCtx);
                    // 5) Warm up Drawable creation.
                    warmupDrawables();
                    // 6) Touch text style spans.
                    warmupSpannableStyles();
                    // 7) Warm up Matrix operations.
                    warmupMatrix();
                    // 8) Warm up JSON building.
                    warmupJson();
                    // 9) Warm up the View path on the main thread (View only).
                    final Context uiCtx = appCtx;
                    // Views are built on the main thread. This post is queued after the background
                    // steps above, and its failures are swallowed there.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            try { warmupViewInflationSafe(uiCtx); } catch (Throwable ignored) {}
                        }
                    });

                    // 10) Extra rounds of the already-touched primitives on legacy Android
                    //     devices. This does NOT create threads beyond the single
                    //     background thread.
                    if (DeviceCapabilityHelper.isLegacyAndroid()) {
                        // Two extra rounds with a 30 ms sleep after each add at least 60 ms, all
                        // on this background thread.
                        for (int i = 0; i < 2; i++) {
                            warmupPaints();
                            warmupDrawables();
                            warmupMatrix();
                            try { Thread.sleep(30); } catch (Throwable ignored) {}
                        }
                    }

                    // Covers the background steps only. The posted View warmup may run after this
                    // is logged.
                    long elapsed = System.currentTimeMillis() - start;
                    Log.d(TAG, "Warmup completed in " + elapsed + "ms");
                } catch (Throwable t) {
                    // Any throw that escapes a step ends the remaining steps. Only the message is
                    // logged.
                    Log.e(TAG, "Warmup failed: " + t.getMessage());
                }
            }
        }, "EvdeDex-JitWarmup");
        t.start();
    }

    // ---------------------------------------------------------------------
    // Class preloading — forces class data to be loaded and verified now,
    // so the first click on a canvas button does not do it.
    // ---------------------------------------------------------------------

    private static void preloadClasses() {
        String[] classes = {
            "com.evdedex.ChatPhotoCanvasManager",
            "com.evdedex.ChatVideoCanvasManager",
            "com.evdedex.ChatImageHelper",
            "com.evdedex.ChatMediaCompressor",
            "com.evdedex.FreehandDrawingView",
            "com.evdedex.GlassDialog",
            "com.evdedex.StatusCanvasDialogHelper",
            "com.evdedex.StatusCanvasManager",
            "com.evdedex.UIManager",
            "com.evdedex.ChatDialogManager",
            "com.evdedex.AppPanels",
            "com.evdedex.ThemeHelper",
            "com.evdedex.BubbleDrawable"
        };
        for (String cls : classes) {
            // One-argument Class.forName also runs static initializers. Each name has its own
            // catch, so a missing or failing class does not stop the rest.
            try { Class.forName(cls); } catch (Throwable ignored) {}
        }
    }

    // ---------------------------------------------------------------------
    // Typeface warmup
    // ---------------------------------------------------------------------

    private static void warmupTypefaces() {
        try {
            Typeface.create("sans-serif", Typeface.NORMAL);
            Typeface.create("sans-serif", Typeface.BOLD);
            Typeface.create("sans-serif", Typeface.ITALIC);
            Typeface.create("sans-serif-medium", Typeface.NORMAL);
            Typeface.create("serif", Typeface.NORMAL);
            Typeface.create("monospace", Typeface.NORMAL);
            Typeface.create("sans-serif-light", Typeface.NORMAL);
            Typeface.create("sans-serif-condensed", Typeface.NORMAL);
            Typeface.create("cursive", Typeface.NORMAL);
            // Touch the static DEFAULT fields so the class init happens now.
            Typeface tDefault = Typeface.DEFAULT;
            Typeface tDefaultBold = Typeface.DEFAULT_BOLD;
            Typeface tSerif = Typeface.SERIF;
            Typeface tMonospace = Typeface.MONOSPACE;
            // Runs only when all four static typefaces are null, so normally nothing is logged.
            if (tDefault == null && tDefaultBold == null && tSerif == null && tMonospace == null) {
                Log.d(TAG, "Typeface static init done");
            }
        } catch (Throwable ignored) {}
    }

    // ---------------------------------------------------------------------
    // Paint warmup
    // ---------------------------------------------------------------------

    private static void warmupPaints() {
        try {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.FILL);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setStrokeWidth(1f);
            p.setColor(Color.BLACK);
            p.setAlpha(255);
            p.setDither(true);
            p.setFilterBitmap(true);
            p.measureText("warmup");
            // 6 is the length of "warmup", so the whole string is measured.
            p.getTextBounds("warmup", 0, 6, new Rect());
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            p.setXfermode(null);
            p.setPathEffect(new DashPathEffect(new float[]{2f, 2f}, 0f));
            p.setPathEffect(null);
            p.setShader(new LinearGradient(0, 0, 1, 1, Color.BLACK, Color.WHITE, Shader.TileMode.CLAMP));
            p.setShader(null);
        } catch (Throwable ignored) {}
    }

    // ---------------------------------------------------------------------
    // Bitmap warmup — a small bitmap allocation.
    // ---------------------------------------------------------------------

    private static void warmupBitmapPool(Context ctx) {
        try {
            // 64 by 64 at 2 bytes per pixel is 8192 bytes, recycled right away so nothing is
            // retained.
            Bitmap b1 = Bitmap.createBitmap(64, 64, Bitmap.Config.RGB_565);
            if (b1 != null && !b1.isRecycled()) b1.recycle();
        } catch (Throwable ignored) {}
    }

    // ---------------------------------------------------------------------
    // Drawable warmup — GradientDrawable / LayerDrawable / StateListDrawable.
    // ---------------------------------------------------------------------

    private static void warmupDrawables() {
        try {
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setCornerRadius(1f);
            // Eight values: one x/y radius pair for each of the four corners.
            gd.setCornerRadii(new float[]{1f,1f,1f,1f,1f,1f,1f,1f});
            gd.setColor(Color.BLACK);
            gd.setColors(new int[]{Color.BLACK, Color.WHITE});
            gd.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            gd.setStroke(1, Color.WHITE);
            LayerDrawable ld = new LayerDrawable(new Drawable[]{gd, gd});
            ld.setLayerInset(0, 0, 0, 0, 0);
            // Both layers are the same drawable. The second is inset by 1 px on every side.
            ld.setLayerInset(1, 1, 1, 1, 1);
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[]{android.R.attr.state_pressed}, gd);
            sld.addState(new int[]{}, gd);
            // Touch a few common system drawables; each lookup is guarded so a
            // missing drawable is skipped.
            int[] commonDrawables = new int[]{
                android.R.drawable.ic_menu_close_clear_cancel,
                android.R.drawable.ic_menu_edit,
                android.R.drawable.ic_menu_rotate,
                android.R.drawable.ic_menu_send,
                android.R.drawable.ic_menu_camera,
                android.R.drawable.ic_menu_gallery,
                android.R.drawable.ic_menu_save,
                android.R.drawable.ic_menu_add,
                android.R.drawable.ic_menu_search
            };
            for (int id : commonDrawables) {
                // Resources.getSystem gives framework resources only, which is why the list holds
                // android.R ids. Each lookup has its own catch so one missing icon does not skip
                // the others.
                try { Resources.getSystem().getDrawable(id); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    // ---------------------------------------------------------------------
    // Span warmup
    // ---------------------------------------------------------------------

    private static void warmupSpannableStyles() {
        try {
            new StyleSpan(Typeface.BOLD);
            new StyleSpan(Typeface.ITALIC);
            new UnderlineSpan();
            new StrikethroughSpan();
            new TypefaceSpan("sans-serif");
            new ForegroundColorSpan(Color.BLACK);
            // true makes 14 a density-independent size rather than raw pixels.
            new AbsoluteSizeSpan(14, true);
        } catch (Throwable ignored) {}
    }

    // ---------------------------------------------------------------------
    // Safe View-inflation warmup — create a throwaway off-screen ViewGroup,
    // measure/layout it, and then discard. Does NOT add it to any window.
    // ---------------------------------------------------------------------

    private static void warmupViewInflationSafe(Context ctx) {
        // Returns on any thread other than main, since Views are built only there.
        if (Looper.myLooper() != Looper.getMainLooper()) return;
        try {
            LinearLayout container = new LinearLayout(ctx);
            container.setOrientation(LinearLayout.VERTICAL);
            TextView tv = new TextView(ctx);
            tv.setText("w");
            container.addView(tv);
            // Under UNSPECIFIED the 10 sets no limit. The layout call then fixes a 10 by 10 box.
            // The container is never attached to a window and is dropped on return.
            int unspecified = View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.UNSPECIFIED);
            container.measure(unspecified, unspecified);
            container.layout(0, 0, 10, 10);
        } catch (Throwable ignored) {}
    }

    // ---------------------------------------------------------------------
    // Matrix warmup
    // ---------------------------------------------------------------------

    private static void warmupMatrix() {
        try {
            Matrix m = new Matrix();
            m.postRotate(0f);
            m.postScale(1f, 1f);
            m.postTranslate(0f, 0f);
            RectF rf = new RectF(0, 0, 100, 100);
            m.mapRect(rf);
            m.mapPoints(new float[]{0f, 0f, 1f, 1f});
            // The matrix is the identity after the no-op steps above, so inverting it into itself
            // succeeds.
            m.invert(m);
        } catch (Throwable ignored) {}
    }

    // ---------------------------------------------------------------------
    // JSON warmup
    // ---------------------------------------------------------------------

    private static void warmupJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("k", "v");
            obj.optString("k", "");
            JSONArray arr = new JSONArray();
            arr.put("x");
            arr.length();
        } catch (Throwable ignored) {}
    }
}
