/*
 * Holds static Android UI helpers for one app. They handle window-inset margins and padding,
 * bitmap decoding, circular masks and size-capped JPEG re-encoding, PIN keypad dialogs, a loading
 * dialog, MediaStore and folder media scans, image, audio and video previews, and an interactive
 * cropper. The single-file picker path runs through openFilePicker, which may first ask for
 * storage permission and park its arguments in static fields until
 * handleMediaPickerPermissionResult replays them. It then scans on a worker thread and returns to
 * the UI thread to show the picker, and the chosen file goes to openCropper for avatar and
 * background types. The selfie path likewise parks its callback and temp file in static fields
 * between launchFrontCameraForAvatar and handleSelfieCameraResult. Inline audio lives in static
 * fields that stopInlineAudio tears down, and decoded avatars sit in a static LRU cache that
 * createProfileAvatar32k clears after writing a new file.
 */
package com.evdedex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UIManager {

    private static final String TAG = "UIManager";

    // --- Navigation bar inset helpers ---
    public static int getSafeBottomInset(Activity activity, WindowInsetsCompat insets) {
        // Takes the largest of three bottom measurements: the navigation-bar inset, the
        // system-gesture inset and CustomKeyboardManager's own reading for the activity. With null
        // insets only that fallback counts, which is how the first pass, before any insets
        // dispatch, still gets a value; a null activity turns the fallback into 0. Example: nav 48
        // px, gesture 60 px, fallback 0 gives 60.
        int navBottom = 0;
        int gestureBottom = 0;
        if (insets != null) {
            navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            gestureBottom = insets.getInsets(WindowInsetsCompat.Type.systemGestures()).bottom;
        }
        int fallback = (activity == null) ? 0 : CustomKeyboardManager.getBottomNavigationInset(activity);
        return Math.max(Math.max(navBottom, gestureBottom), fallback);
    }

    /**
     * Sets every target's bottom margin to the same base plus the bottom inset at once, then keeps
     * it current through an insets listener on root. That listener replaces any listener root
     * already had, so only the latest of these calls on a given root stays active. It returns the
     * insets unconsumed so children still receive them, and targets without MarginLayoutParams are
     * left untouched.
     */
    public static void applyBottomMarginsForNavBar(Activity activity, View root, int baseBottomMarginPx, View... targets) {
        if (root == null || targets == null || targets.length == 0) return;
        // Null insets here so the margin starts from the fallback inset before the first real
        // dispatch arrives.
        applyBottomMargins(baseBottomMarginPx, getSafeBottomInset(activity, null), targets);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            applyBottomMargins(baseBottomMarginPx, getSafeBottomInset(activity, insets), targets);
            return insets;
        });
    }

    /**
     * Variant taking one base margin per target by index, with the shared inset added to each.
     * Example: bases {16, 8}, three targets and an inset of 48 give margins 64, 56 and 48. A null
     * base array makes the first pass and every later dispatch do nothing.
     */
    public static void applyBottomMarginsForNavBar(Activity activity, View root, int[] baseBottomMarginsPx, View... targets) {
        if (root == null || targets == null || targets.length == 0) return;
        applyBottomMargins(baseBottomMarginsPx, getSafeBottomInset(activity, null), targets);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            applyBottomMargins(baseBottomMarginsPx, getSafeBottomInset(activity, insets), targets);
            return insets;
        });
    }

    /**
     * Adds the bottom inset to root's own bottom padding and keeps its left, top and right
     * padding, first with the fallback inset and then on every insets dispatch. Because the base
     * is passed in rather than read back from the view, repeated dispatches don't stack the inset.
     * Example: base 72 px and inset 48 px give a bottom padding of 120 px on every dispatch.
     */
    public static void applyBottomPaddingForNavBar(Activity activity, View root, int baseBottomPaddingPx) {
        if (root == null) return;
        applyBottomPadding(root, baseBottomPaddingPx, getSafeBottomInset(activity, null));
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            applyBottomPadding(root, baseBottomPaddingPx, getSafeBottomInset(activity, insets));
            return insets;
        });
    }

    /**
     * Asks the framework to dispatch insets to root again; the dialogs below call it right after
     * show() so the listeners installed earlier run once the window is attached.
     */
    public static void requestNavBarInsets(View root) {
        if (root != null) ViewCompat.requestApplyInsets(root);
    }

    private static void applyBottomPadding(View target, int baseBottomPaddingPx, int safeBottomInset) {
        target.setPadding(target.getPaddingLeft(), target.getPaddingTop(), target.getPaddingRight(), baseBottomPaddingPx + safeBottomInset);
    }

    /**
     * Null entries are skipped, and setLayoutParams is called with the same modified params object
     * so the view is asked to lay out again with the new margin.
     */
    private static void applyBottomMargins(int baseBottomMarginPx, int safeBottomInset, View... targets) {
        for (View target : targets) {
            if (target == null) continue;
            ViewGroup.LayoutParams params = target.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                marginParams.bottomMargin = baseBottomMarginPx + safeBottomInset;
                target.setLayoutParams(marginParams);
            }
        }
    }

    /**
     * Pairs targets[i] with baseBottomMarginsPx[i] by position; the inset is the same for all
     * targets.
     */
    private static void applyBottomMargins(int[] baseBottomMarginsPx, int safeBottomInset, View... targets) {
        if (baseBottomMarginsPx == null) return;
        for (int i = 0; i < targets.length; i++) {
            View target = targets[i];
            if (target == null) continue;
            ViewGroup.LayoutParams params = target.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                // Targets without a matching entry get no base margin
                int baseBottomMarginPx = (i < baseBottomMarginsPx.length) ? baseBottomMarginsPx[i] : 0;
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                marginParams.bottomMargin = baseBottomMarginPx + safeBottomInset;
                target.setLayoutParams(marginParams);
            }
        }
    }

    // --- Finalizer watchdog bypass (API 25 and below) ---
    public static void stopFinalizerWatchdogDaemon() {
        // Stops the finalizer watchdog daemon via reflection on older Android versions
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            // Only acts on API level 25 and below. It reads the static INSTANCE of the runtime's
            // internal FinalizerWatchdogDaemon class by reflection and calls its private stop().
            // Any failure, such as a missing class, field or method, is caught as Throwable and
            // only logged as a warning, so callers never see an exception; on newer releases the
            // method does nothing.
            try {
                Class<?> clazz = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
                Field field = clazz.getDeclaredField("INSTANCE");
                field.setAccessible(true);
                Object watchdog = field.get(null);
                if (watchdog != null) {
                    Method method = clazz.getDeclaredMethod("stop");
                    method.setAccessible(true);
                    method.invoke(watchdog);
                }
            } catch (Throwable t) {
                Log.w(TAG, "FinalizerWatchdogDaemon bypass notice: " + t.getMessage());
            }
        }
    }

    // Circular cropping utility
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        // Returns null for null, recycled or empty input. Otherwise it fills a circle into a new
        // square whose side is the shorter source edge, then draws the centre square of the source
        // with SRC_IN so only pixels inside the circle keep their colour. Example: a 300x200
        // source gives a 200x200 output read from source rect (50,0)-(250,200). On any Throwable,
        // including OutOfMemoryError, the unchanged input comes back, so callers compare identity
        // before recycling the source.
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) return null;

        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int minSize = Math.min(width, height);
            if (minSize <= 0) return bitmap;

            // ARGB_8888 is needed for the transparent corners; a format without an alpha channel
            // such as RGB_565 could not hold them.
            Bitmap output = Bitmap.createBitmap(minSize, minSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            float radius = minSize / 2f;
            // The filled circle becomes the destination that SRC_IN keeps; only the paint's alpha
            // matters for this first draw.
            canvas.drawCircle(radius, radius, radius, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            // Centres the square on the longer axis; integer division drops half a pixel when the
            // difference is odd.
            int left = (width - minSize) / 2;
            int top = (height - minSize) / 2;
            Rect srcRect = new Rect(left, top, left + minSize, top + minSize);
            Rect dstRect = new Rect(0, 0, minSize, minSize);

            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            return output;
        } catch (Throwable e) {
            return bitmap;
        }
    }

    private static final ExecutorService thumbExecutor = Executors.newFixedThreadPool(4);
    /**
     * LruCache counts entries here because sizeOf is not overridden, so it holds up to 120
     * bitmaps; clearAllAvatarCache evicts it together with the avatar cache.
     */
    private static final LruCache<String, Bitmap> thumbCache = new LruCache<>(120);
    /**
     * Up to 40 circular avatars keyed by a caller-chosen string, filled by getCachedCircularAvatar
     * and emptied by invalidateAvatarCache, clearAllAvatarCache or an out-of-memory error during
     * decoding.
     */
    private static final LruCache<String, Bitmap> avatarMemoryCache = new LruCache<>(40);

    /**
     * Returns null for a null key or file, a missing or empty file, or any decode failure. A
     * cached bitmap that is not recycled is returned as is, so callers share that instance and
     * must not recycle it. Otherwise the file is decoded in two passes with a sample size for
     * 120x120, which leaves both sides under 240 px for a larger image, then masked to a circle
     * and cached under the key.
     */
    public static Bitmap getCachedCircularAvatar(String key, File file) {
        if (key == null || file == null || !file.exists() || file.length() == 0) return null;
        Bitmap cached = avatarMemoryCache.get(key);
        if (cached != null && !cached.isRecycled()) return cached;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the header into outWidth and outHeight without allocating
            // pixels; calculateInSampleSize needs exactly those two fields.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), opts);

            opts.inSampleSize = calculateInSampleSize(opts, 120, 120);
            opts.inJustDecodeBounds = false;
            // RGB_565 halves the memory per pixel of the raw decode; getCircularBitmap creates its
            // own ARGB_8888 output, so the final avatar still has transparent corners.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            // inPurgeable and inInputShareable are set through reflection and only on API level 22
            // and below; if either field cannot be set, the error is swallowed and decoding goes
            // on without it.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    opts.getClass().getField("inPurgeable").setBoolean(opts, true);
                    opts.getClass().getField("inInputShareable").setBoolean(opts, true);
                } catch (Throwable e) {}
            }

            Bitmap rawBmp = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            if (rawBmp != null) {
                Bitmap circular = getCircularBitmap(rawBmp);
                // The raw decode is recycled only when masking produced a new bitmap; if
                // getCircularBitmap fell back to returning its input, recycling would destroy the
                // bitmap that is about to be cached.
                if (circular != rawBmp && rawBmp != null && !rawBmp.isRecycled()) {
                    rawBmp.recycle();
                }
                if (circular != null) {
                    avatarMemoryCache.put(key, circular);
                    return circular;
                }
            }
        } catch (OutOfMemoryError e) {
            // Out of memory empties the whole avatar cache after requesting a collection, and the
            // method returns null; the next call for the key decodes again.
            System.gc();
            avatarMemoryCache.evictAll();
        } catch (Throwable e) {}
        return null;
    }

    /**
     * Drops one entry so the next getCachedCircularAvatar for that key decodes the file afresh; a
     * null key is ignored.
     */
    public static void invalidateAvatarCache(String key) {
        if (key != null) avatarMemoryCache.remove(key);
    }

    /**
     * Empties both the avatar and thumbnail caches; createProfileAvatar32k calls it after
     * replacing an avatar file so a stale circle is not served.
     */
    public static void clearAllAvatarCache() {
        avatarMemoryCache.evictAll();
        thumbCache.evictAll();
    }

    /**
     * Returns the power of two that BitmapFactory should sample by to land near the requested
     * size. It halves the source once and keeps doubling the factor while either halved side still
     * reaches the request, so both decoded sides end below twice the request. Example: 4000x3000
     * at 120x120 steps 1, 2, 4, 8, 16, 32 and stops when 2000/32 = 62 and 1500/32 = 46 fall below
     * 120, decoding to about 125x93.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        if (options == null) return 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Bounds of 0 or less mean the header pass could not read the image; a fixed factor of 8
        // is returned before the request is even checked, and a non-positive request gives 1.
        if (height <= 0 || width <= 0) return 8;
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) return 1;
        // An image already within the request on both sides keeps factor 1, so it is neither
        // sampled down nor scaled up.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight || (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return Math.max(1, inSampleSize);
    }

    // --- Secured Auth Keypad Dialog ---
    public interface AuthCallback {
        /**
         * Called once, after the keypad dialog has been dismissed, when the six entered digits
         * equal the expected PIN.
         */
        void onSuccess();
    }

    public interface NewPinCallback {
        /**
         * Receives the six entered digits as a string, after the keypad dialog has been dismissed.
         */
        void onNewPinEntered(String newPin);
    }

    /**
     * Same dialog without the top-right close button.
     */
    public static void showAuthKeypadDialog(AppCompatActivity ctx, String expectedPin, boolean isChangePass, AuthCallback callback) {
        showAuthKeypadDialog(ctx, expectedPin, isChangePass, false, callback);
    }

    /**
     * Builds a non-cancelable keypad dialog whose keys edit one six-digit buffer shared by all key
     * listeners. Each press redraws the dots line, and the sixth digit triggers the check at once,
     * so there is no submit key. A match dismisses and calls onSuccess; a mismatch shows Access
     * Denied and dismisses with no callback, so a caller learns of failure only by the callback
     * never arriving. A finishing or destroyed activity makes it return without showing anything.
     */
    public static void showAuthKeypadDialog(AppCompatActivity ctx, String expectedPin, boolean isChangePass, boolean showCancelButton, AuthCallback callback) {
        if (ctx == null || ctx.isFinishing() || ctx.isDestroyed()) return;
        Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back press and outside taps cannot close it; the exits are a full six-digit entry or the
        // optional close button.
        d.setCancelable(false);
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        // The extra top padding when the close button is shown leaves room for it in the top-right
        // corner of the FrameLayout built below.
        l.setPadding(40, showCancelButton ? 60 : 50, 40, 50); 
        // The theme flag is read from ThemePrefs on every call; a missing isDark key means the
        // light palette.
        boolean isDark = ctx.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        l.setBackground(AppPanels.getFlatGlass(ctx, isDark)); 
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = new TextView(ctx);
        title.setText(isChangePass ? "Enter Current Password" : "Enter Password");
        title.setTextColor(isDark ? Color.WHITE : Color.parseColor("#1F2937"));
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        l.addView(title);
        TextView tvDots = new TextView(ctx);
        tvDots.setText("Enter PIN");
        tvDots.setTextColor(isDark ? Color.CYAN : Color.BLUE);
        tvDots.setPadding(30, 30, 30, 30);
        tvDots.setTextSize(20);
        tvDots.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(-1, -2);
        dotParams.setMargins(0, 30, 0, 30);
        tvDots.setLayoutParams(dotParams);
        tvDots.setBackground(AppPanels.getShadowGlassMenuBg(ctx, isDark));
        l.addView(tvDots);

        GridLayout grid = new GridLayout(ctx);
        grid.setColumnCount(3);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(-2, -2);
        gridParams.gravity = Gravity.CENTER_HORIZONTAL;
        grid.setLayoutParams(gridParams);

        int screenW = ctx.getResources().getDisplayMetrics().widthPixels;
        // Each key is a square 16 percent of the screen width, so three columns plus margins take
        // about half the width. Example: a 1080 px wide screen gives 172 px keys.
        int bS = (int) (screenW * 0.16); 

        // Twelve keys in a three-column grid: digits 1 to 9, then DEL, 0 and C on the last row.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "DEL", "0", "C"};
        // The entered digits live only in this builder, captured by the key listeners; nothing is
        // kept once the dialog closes.
        StringBuilder inputPin = new StringBuilder();

        for (String key : keys) {
            Button btn = new Button(ctx);
            btn.setText(key);
            btn.setTextColor(Color.WHITE);
            btn.setBackground(AppPanels.getFlatGlassCircle(ctx, isDark)); 
            btn.setTextSize(22);
            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            p.width = bS; p.height = bS; 
            p.setMargins(10, 10, 10, 10);
            btn.setLayoutParams(p);

            btn.setOnClickListener(v -> {
                // DEL on an empty buffer and digits beyond the sixth are ignored; C clears all
                // digits.
                if (key.equals("DEL")) {
                    if (inputPin.length() > 0) inputPin.deleteCharAt(inputPin.length() - 1);
                } else if (key.equals("C")) inputPin.setLength(0);
                else { if (inputPin.length() < 6) inputPin.append(key); }

                StringBuilder dots = new StringBuilder();
                // One bullet per digit, so the digits themselves never appear on screen.
                for (int i = 0; i < inputPin.length(); i++) dots.append("●  ");
                tvDots.setText(dots.length() == 0 ? "Enter PIN" : dots.toString());

                // Reaching six digits always ends the dialog, match or not. A null expectedPin
                // never matches, because equals on the entered string returns false for null.
                if (inputPin.length() == 6) {
                    if (inputPin.toString().equals(expectedPin)) {
                        d.dismiss();
                        callback.onSuccess();
                    } else {
                        GlassDialog.showTransientInfo(ctx, "Access Denied");
                        d.dismiss();
                    }
                }
            });
            grid.addView(btn);
        }
        l.addView(grid);
        FrameLayout dialogRoot = new FrameLayout(ctx);
        dialogRoot.addView(l, new FrameLayout.LayoutParams(-1, -2));
        // The close button is laid over the panel in the FrameLayout, 42 dp square and 8 dp from
        // the top and end edges; it receives the dialog d.
        if (showCancelButton) {
            float density = ctx.getResources().getDisplayMetrics().density;
            Button closeButton = GlassDialog.createCircularCancelButton(ctx, d);
            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                    (int) (42 * density),
                    (int) (42 * density));
            closeParams.gravity = Gravity.TOP | Gravity.END;
            closeParams.setMargins(0, (int) (8 * density), (int) (8 * density), 0);
            closeButton.setLayoutParams(closeParams);
            dialogRoot.addView(closeButton);
        }
        d.setContentView(dialogRoot);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The transparent window background lets the panel's own drawable shape show; the
            // width is 88 percent of the screen and the height wraps content. Example: a 1080 px
            // screen gives a 950 px dialog.
            d.getWindow().setLayout((int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.88), -2);
        }
        // show() throws if the activity's window token is no longer valid; that failure is
        // swallowed and the dialog simply does not appear.
        try { d.show(); } catch(Exception e) {}
    }

    // --- Secured New 6-Digit PIN Registration Dialog ---
    public static void showNewPinKeypadDialog(AppCompatActivity ctx, NewPinCallback callback) {
        showNewPinKeypadDialog(ctx, false, callback);
    }

    /**
     * Same keypad and six-digit buffer as showAuthKeypadDialog, but nothing is compared: the sixth
     * digit dismisses the dialog and hands the digits to the callback. Closing through the
     * optional cancel button gives no callback at all. Title and dot colours are fixed white
     * regardless of theme, and the dots line starts empty instead of showing a prompt.
     */
    public static void showNewPinKeypadDialog(AppCompatActivity ctx, boolean showCancelButton, NewPinCallback callback) {
        if (ctx == null || ctx.isFinishing() || ctx.isDestroyed()) return;
        Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(40, showCancelButton ? 60 : 50, 40, 50); 
        boolean isDark = ctx.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        l.setBackground(AppPanels.getFlatGlass(ctx, isDark)); 
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = new TextView(ctx);
        title.setText("Enter New 6-Digit PIN");
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        l.addView(title);
        TextView tvDots = new TextView(ctx);
        tvDots.setText(""); 
        tvDots.setTextColor(Color.WHITE);
        tvDots.setPadding(30, 30, 30, 30);
        tvDots.setTextSize(20);
        tvDots.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(-1, -2);
        dotParams.setMargins(0, 30, 0, 30);
        tvDots.setLayoutParams(dotParams);
        tvDots.setBackground(AppPanels.getShadowGlassMenuBg(ctx, isDark));
        l.addView(tvDots);

        GridLayout grid = new GridLayout(ctx);
        grid.setColumnCount(3);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(-2, -2);
        gridParams.gravity = Gravity.CENTER_HORIZONTAL;
        grid.setLayoutParams(gridParams);
        int screenW = ctx.getResources().getDisplayMetrics().widthPixels;
        int bS = (int) (screenW * 0.16); 
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "DEL", "0", "C"};
        StringBuilder inputPin = new StringBuilder();

        for (String key : keys) {
            Button btn = new Button(ctx);
            btn.setText(key);
            btn.setTextColor(Color.WHITE);
            btn.setBackground(AppPanels.getFlatGlassCircle(ctx, isDark)); 
            btn.setTextSize(22);
            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            p.width = bS; p.height = bS; 
            p.setMargins(10, 10, 10, 10);
            btn.setLayoutParams(p);
            btn.setOnClickListener(v -> {
                if (key.equals("DEL")) { if (inputPin.length() > 0) inputPin.deleteCharAt(inputPin.length() - 1); }
                else if (key.equals("C")) inputPin.setLength(0); 
                else { if (inputPin.length() < 6) inputPin.append(key); } 
                StringBuilder dots = new StringBuilder();
                for (int i = 0; i < inputPin.length(); i++) dots.append("●  ");
                // An empty buffer leaves the dots line blank, matching its empty start.
                tvDots.setText(dots.toString());
                // Dismissal comes before the callback, so a dialog opened from the callback is not
                // stacked over this one.
                if (inputPin.length() == 6) {
                    d.dismiss();
                    callback.onNewPinEntered(inputPin.toString());
                }
            });
            grid.addView(btn);
        }
        l.addView(grid);
        FrameLayout dialogRoot = new FrameLayout(ctx);
        dialogRoot.addView(l, new FrameLayout.LayoutParams(-1, -2));
        if (showCancelButton) {
            float density = ctx.getResources().getDisplayMetrics().density;
            Button closeButton = GlassDialog.createCircularCancelButton(ctx, d);
            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                    (int) (42 * density),
                    (int) (42 * density));
            closeParams.gravity = Gravity.TOP | Gravity.END;
            closeParams.setMargins(0, (int) (8 * density), (int) (8 * density), 0);
            closeButton.setLayoutParams(closeParams);
            dialogRoot.addView(closeButton);
        }
        d.setContentView(dialogRoot);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.88), -2);
        }
        try { d.show(); } catch(Exception e) {}
    }

    // --- 6-Digit PIN Dialog with custom title and placeholder ---
    public static void showCustomPinKeypadDialog(AppCompatActivity ctx, String headerTitle, String placeholderText, NewPinCallback callback) {
        // Keypad variant with a caller-supplied title and prompt and no close button; the panel is
        // the content view directly, without a FrameLayout. Six digits dismiss the dialog and are
        // passed on unchecked. A null placeholder shows an empty line, and since every key press
        // rewrites the line with dots, the prompt is gone after the first press even if DEL leaves
        // the buffer empty.
        if (ctx == null || ctx.isFinishing() || ctx.isDestroyed()) return;
        Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(40, 50, 40, 50);
        boolean isDark = ctx.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        l.setBackground(AppPanels.getFlatGlass(ctx, isDark));
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = new TextView(ctx);
        title.setText(headerTitle);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        l.addView(title);
        TextView tvDots = new TextView(ctx);
        tvDots.setText(placeholderText != null ? placeholderText : "");
        tvDots.setTextColor(Color.WHITE);
        tvDots.setPadding(30, 30, 30, 30);
        tvDots.setTextSize(20);
        tvDots.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(-1, -2);
        dotParams.setMargins(0, 30, 0, 30);
        tvDots.setLayoutParams(dotParams);
        tvDots.setBackground(AppPanels.getShadowGlassMenuBg(ctx, isDark));
        l.addView(tvDots);

        GridLayout grid = new GridLayout(ctx);
        grid.setColumnCount(3);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(-2, -2);
        gridParams.gravity = Gravity.CENTER_HORIZONTAL;
        grid.setLayoutParams(gridParams);
        int screenW = ctx.getResources().getDisplayMetrics().widthPixels;
        int bS = (int) (screenW * 0.16);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "DEL", "0", "C"};
        StringBuilder inputPin = new StringBuilder();

        for (String key : keys) {
            Button btn = new Button(ctx);
            btn.setText(key);
            btn.setTextColor(Color.WHITE);
            btn.setBackground(AppPanels.getFlatGlassCircle(ctx, isDark));
            btn.setTextSize(22);
            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            p.width = bS; p.height = bS;
            p.setMargins(10, 10, 10, 10);
            btn.setLayoutParams(p);
            btn.setOnClickListener(v -> {
                if (key.equals("DEL")) { if (inputPin.length() > 0) inputPin.deleteCharAt(inputPin.length() - 1); }
                else if (key.equals("C")) inputPin.setLength(0);
                else { if (inputPin.length() < 6) inputPin.append(key); }
                StringBuilder dots = new StringBuilder();
                for (int i = 0; i < inputPin.length(); i++) dots.append("●  ");
                tvDots.setText(dots.toString());
                if (inputPin.length() == 6) {
                    d.dismiss();
                    callback.onNewPinEntered(inputPin.toString());
                }
            });
            grid.addView(btn);
        }
        l.addView(grid);
        d.setContentView(l);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.88), -2);
        }
        try { d.show(); } catch(Exception e) {}
    }

    // ─── Premium Loading Glass Dialog ───
    public static Dialog showLoadingMediaDialog(Context ctx) {
        // Builds and shows a non-cancelable dialog with an icon and a fixed message, and returns
        // it so the caller can dismiss it when scanning finishes; a null context returns null. It
        // never dismisses itself, so every caller must keep the reference. If show() throws, the
        // unshown dialog is still returned.
        if (ctx == null) return null;
        Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        boolean isDark = ctx.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        // Sizes are dp values converted with this density; the window is 82 percent of the screen
        // width.
        float density = ctx.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding((int)(30 * density), (int)(32 * density), (int)(30 * density), (int)(32 * density));
        layout.setBackground(AppPanels.getFlatGlass(ctx, isDark));

        ImageView ivIcon = new ImageView(ctx);
        ivIcon.setImageDrawable(GlassDialog.getCustomProgrammaticInfoIcon(ctx));
        LinearLayout.LayoutParams icLp = new LinearLayout.LayoutParams((int)(68 * density), (int)(68 * density));
        icLp.bottomMargin = (int)(16 * density);
        ivIcon.setLayoutParams(icLp);
        layout.addView(ivIcon);

        TextView tvMsg = new TextView(ctx);
        tvMsg.setText("Reading media files, please wait...");
        tvMsg.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvMsg.setTextSize(15);
        tvMsg.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvMsg.setGravity(Gravity.CENTER);
        layout.addView(tvMsg);

        d.setContentView(layout);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int)(ctx.getResources().getDisplayMetrics().widthPixels * 0.82), -2);
        }
        try { d.show(); } catch (Throwable t) {}
        return d;
    }

    // --- Complete Media Scanner (System MediaStore + Directories) ---
    public static ArrayList<File> scanDeviceAudios(Context ctx) {
        // Collects existing non-empty audio files, newest first from the MediaStore audio table,
        // then adds files found under the public Downloads and Music folders. seenPaths makes each
        // path appear once across both steps. Each step has its own catch, so a failed MediaStore
        // query still lets the folder walk run, and the list may be empty but is never null.
        ArrayList<File> result = new ArrayList<>();
        HashSet<String> seenPaths = new HashSet<>();
        try {
            // 1. Scan System Audio MediaStore
            android.net.Uri uriAud = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] proj = { android.provider.MediaStore.Images.Media.DATA };
            android.database.Cursor cAud = ctx.getContentResolver().query(uriAud, proj, null, null, android.provider.MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (cAud != null) {
                // The DATA column holds a file path; rows with a null path, a file that no longer
                // exists or a zero length are skipped.
                int colIdx = cAud.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.DATA);
                while (cAud.moveToNext()) {
                    String path = cAud.getString(colIdx);
                    if (path != null && !seenPaths.contains(path)) {
                        File f = new File(path);
                        if (f.exists() && f.length() > 0) {
                            seenPaths.add(path);
                            result.add(f);
                        }
                    }
                }
                cAud.close();
            }
        } catch (Throwable t) {
            Log.w(TAG, "MediaStore audio scan notice: " + t.getMessage());
        }

        try {
            // 2. Scan common audio directories (Downloads, Music)
            File[] commonDirs = {
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
            };
            for (File cDir : commonDirs) {
                if (cDir != null && cDir.exists() && cDir.canRead()) {
                    // scanDirectoryRecursive has no branch of its own for AUDIO, so its general
                    // suffix list applies here: images, videos, audio and documents.
                    scanDirectoryRecursive(cDir, result, seenPaths, "AUDIO", 0);
                }
            }
        } catch (Throwable t) {
            // Ignore random errors
        }
        return result;
    }

    /**
     * Walks only the public Downloads and Documents folders, without MediaStore.
     * scanDirectoryRecursive has no branch for DOCUMENT, so its general list of image, video,
     * audio and document suffixes applies; errors end the walk and return what was found so far.
     */
    public static ArrayList<File> scanDeviceDocuments(Context ctx) {
        ArrayList<File> result = new ArrayList<>();
        HashSet<String> seenPaths = new HashSet<>();
        try {
            // Scan common document directories (Downloads, Documents)
            File[] commonDirs = {
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            };
            for (File cDir : commonDirs) {
                if (cDir != null && cDir.exists() && cDir.canRead()) {
                    scanDirectoryRecursive(cDir, result, seenPaths, "DOCUMENT", 0);
                }
            }
        } catch (Throwable t) {
            // Ignore random errors
        }
        return result;
    }

    /**
     * Dispatches on fileType. Audio and document types delegate to the scanners above and drop
     * repeated paths; image and video edit types rerun this method with MEDIA and keep one
     * category each. Every other type reads the MediaStore image table and, unless it is an avatar
     * type, the video and audio tables and six public folders. All of these share one seenPaths
     * set, so a path appears once, MediaStore rows first and newest first within each table.
     */
    public static ArrayList<File> scanAllDeviceMedia(Context ctx, String fileType) {
        ArrayList<File> result = new ArrayList<>();
        HashSet<String> seenPaths = new HashSet<>();
        // AVATAR and GROUP_AVATAR both mean still images only; MUSE_MEDIA keeps all kinds but
        // drops GIF and PNG names from the MediaStore image pass.
        boolean isAvatarMode = "AVATAR".equalsIgnoreCase(fileType) || "GROUP_AVATAR".equalsIgnoreCase(fileType);
        boolean isMuseMedia = "MUSE_MEDIA".equalsIgnoreCase(fileType);

        if ("AUDIO".equalsIgnoreCase(fileType) || "AUDIO_EDIT".equalsIgnoreCase(fileType)) {
            ArrayList<File> base = scanDeviceAudios(ctx);
            HashSet<String> seenAudio = new HashSet<>();
            ArrayList<File> deduped = new ArrayList<>();
            for (File f : base) {
                // Set.add returns false for a path already present, so the first occurrence wins
                // and order is kept.
                if (f != null && seenAudio.add(f.getAbsolutePath())) {
                    deduped.add(f);
                }
            }
            return deduped;
        }
        if ("DOCUMENT".equalsIgnoreCase(fileType) || "BROADCAST_DOCUMENT".equalsIgnoreCase(fileType) || "BACKUP".equalsIgnoreCase(fileType)) {
            ArrayList<File> base = scanDeviceDocuments(ctx);
            HashSet<String> seenDoc = new HashSet<>();
            ArrayList<File> deduped = new ArrayList<>();
            for (File f : base) {
                if (f != null && seenDoc.add(f.getAbsolutePath())) {
                    deduped.add(f);
                }
            }
            return deduped;
        }
        if ("IMAGE_EDIT".equalsIgnoreCase(fileType) || "VIDEO_EDIT".equalsIgnoreCase(fileType)) {
            // MEDIA matches none of the special branches, so the recursive call takes the full
            // path below with the general suffix list.
            ArrayList<File> base = scanAllDeviceMedia(ctx, "MEDIA");
            HashSet<String> seenEdit = new HashSet<>();
            ArrayList<File> filtered = new ArrayList<>();
            for (File f : base) {
                if (f != null && seenEdit.add(f.getAbsolutePath())) {
                    // Categories come from MediaPickerHelper.getFileTabCategory; IMAGE_EDIT keeps
                    // only category 0 and VIDEO_EDIT only category 3, everything else is dropped.
                    int cat = MediaPickerHelper.getFileTabCategory(f);
                    if ("IMAGE_EDIT".equalsIgnoreCase(fileType) && cat == 0) filtered.add(f);
                    if ("VIDEO_EDIT".equalsIgnoreCase(fileType) && cat == 3) filtered.add(f);
                }
            }
            return filtered;
        }

        try {
            // 1. Scan System Image MediaStore
            android.net.Uri uriImg = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] proj = { android.provider.MediaStore.Images.Media.DATA };
            android.database.Cursor cImg = ctx.getContentResolver().query(uriImg, proj, null, null, android.provider.MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (cImg != null) {
                int colIdx = cImg.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.DATA);
                while (cImg.moveToNext()) {
                    String path = cImg.getString(colIdx);
                    if (path != null && !seenPaths.contains(path)) {
                        File f = new File(path);
                        if (f.exists() && f.length() > 0) {
                            // Suffix checks use the lower-cased, trimmed name; file contents are
                            // never inspected.
                            String nameLower = f.getName().toLowerCase().trim();
                            // Avatar rules: skip files over 20 MiB (20 * 1024 * 1024 = 20,971,520
                            // bytes), skip GIF and PNG, then accept only JPG, JPEG, WEBP, BMP or
                            // HEIC; a name with no extension is skipped too. Skipped rows are not
                            // added to seenPaths.
                            if (isAvatarMode) {
                                if (f.length() > 20 * 1024 * 1024) continue;
                                if (nameLower.endsWith(".gif") || nameLower.endsWith(".png")) continue;
                                boolean isOrdinaryImg = (nameLower.endsWith(".jpg") || nameLower.endsWith(".jpeg") || 
                                                         nameLower.endsWith(".webp") || nameLower.endsWith(".bmp") || 
                                                         nameLower.endsWith(".heic"));
                                if (!isOrdinaryImg) continue;
                            }
                            if (isMuseMedia) {
                                if (nameLower.endsWith(".gif")) continue;
                                if (nameLower.endsWith(".png")) continue;
                            }
                            seenPaths.add(path);
                            result.add(f);
                        }
                    }
                }
                cImg.close();
            }
        } catch (Throwable t) {
            Log.w(TAG, "MediaStore images scan notice: " + t.getMessage());
        }

        // Returning here also skips the folder walk below, so avatar candidates come only from
        // MediaStore images.
        if (isAvatarMode) return result; // Avatars are images only! No videos or audios!

        try {
            // 2. Scan System Video MediaStore
            android.net.Uri uriVid = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] proj = { android.provider.MediaStore.Video.Media.DATA };
            android.database.Cursor cVid = ctx.getContentResolver().query(uriVid, proj, null, null, android.provider.MediaStore.Video.Media.DATE_MODIFIED + " DESC");
            if (cVid != null) {
                int colIdx = cVid.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.DATA);
                while (cVid.moveToNext()) {
                    String path = cVid.getString(colIdx);
                    if (path != null && !seenPaths.contains(path)) {
                        File f = new File(path);
                        if (f.exists() && f.length() > 0) {
                            seenPaths.add(path);
                            result.add(f);
                        }
                    }
                }
                cVid.close();
            }
        } catch (Throwable t) {
            Log.w(TAG, "MediaStore video scan notice: " + t.getMessage());
        }

        try {
            // 3. Scan System Audio MediaStore
            android.net.Uri uriAud = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] proj = { android.provider.MediaStore.Audio.Media.DATA };
            android.database.Cursor cAud = ctx.getContentResolver().query(uriAud, proj, null, null, android.provider.MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
            if (cAud != null) {
                int colIdx = cAud.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.DATA);
                while (cAud.moveToNext()) {
                    String path = cAud.getString(colIdx);
                    if (path != null && !seenPaths.contains(path)) {
                        File f = new File(path);
                        if (f.exists() && f.length() > 0) {
                            seenPaths.add(path);
                            result.add(f);
                        }
                    }
                }
                cAud.close();
            }
        } catch (Throwable t) {
            Log.w(TAG, "MediaStore audio scan notice: " + t.getMessage());
        }

        try {
            // 4. Scan common public folders
            File[] commonDirs = {
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
            };
            for (File cDir : commonDirs) {
                if (cDir != null && cDir.exists() && cDir.canRead()) {
                    // Passes the caller's fileType down, so the per-type suffix rules in
                    // scanDirectoryRecursive apply; files already taken from MediaStore are
                    // skipped through the shared seenPaths.
                    scanDirectoryRecursive(cDir, result, seenPaths, fileType, 0);
                }
            }
        } catch (Throwable t) {
            // Ignore random errors
        }

        return result;
    }

    /**
     * Walks dir depth-first, entering subfolders whose names don't start with a dot, and lists
     * files at depths 0, 1 and 2; a call at depth 3 returns at once, so each public folder is read
     * with at most two levels below it. Files are accepted by lower-cased suffix per type and
     * added once by absolute path. The 800-entry limit is tested only on entry to a directory, so
     * one large folder can push the list past it.
     */
    private static void scanDirectoryRecursive(File dir, ArrayList<File> result, HashSet<String> seen, String fileType, int depth) {
        if (dir == null || depth > 2 || result.size() > 800) return; // Prevent stack / OOM flood
        // listFiles returns null for an unreadable folder or an I/O error; such folders are
        // skipped.
        File[] files = dir.listFiles();
        if (files == null) return;
        boolean isAvatarMode = "AVATAR".equalsIgnoreCase(fileType) || "GROUP_AVATAR".equalsIgnoreCase(fileType);
        boolean isMuseMedia = "MUSE_MEDIA".equalsIgnoreCase(fileType);
        boolean isBroadcastMedia = "BROADCAST_MEDIA".equalsIgnoreCase(fileType);
        for (File f : files) {
            // Hidden folders are never entered, while hidden files are still checked by suffix.
            if (f.isDirectory() && !f.getName().startsWith(".")) {
                scanDirectoryRecursive(f, result, seen, fileType, depth + 1);
            } else if (f.isFile() && f.length() > 0) {
                String name = f.getName().toLowerCase().trim();
                // Same avatar limits as the MediaStore pass; the continue keeps avatar types away
                // from the general list below.
                if (isAvatarMode) {
                    if (f.length() > 20 * 1024 * 1024) continue;
                    if (name.endsWith(".gif") || name.endsWith(".png")) continue;
                    boolean isOrdinaryImg = (name.endsWith(".jpg") || name.endsWith(".jpeg") || 
                                             name.endsWith(".webp") || name.endsWith(".bmp") || 
                                             name.endsWith(".heic"));
                    if (isOrdinaryImg && !seen.contains(f.getAbsolutePath())) {
                        seen.add(f.getAbsolutePath());
                        result.add(f);
                    }
                    continue;
                }
                // MUSE_MEDIA accepts JPG, JPEG, BMP and WEBP images plus the four video and six
                // audio suffixes, but no PNG, GIF or documents.
                if (isMuseMedia) {
                    boolean isImg = (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".bmp") || name.endsWith(".webp"));
                    boolean isVid = (name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".mkv") || name.endsWith(".webm"));
                    boolean isAud = (name.endsWith(".mp3") || name.endsWith(".wav") || name.endsWith(".m4a") || name.endsWith(".flac") || name.endsWith(".aac") || name.endsWith(".ogg"));
                    if (isImg || isVid || isAud) {
                        if (!seen.contains(f.getAbsolutePath())) {
                            seen.add(f.getAbsolutePath());
                            result.add(f);
                        }
                    }
                    continue;
                }
                boolean isImg = (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || 
                                 name.endsWith(".bmp") || name.endsWith(".webp") || name.endsWith(".gif"));
                boolean isVid = (name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".mkv") || name.endsWith(".webm"));
                boolean isAud = (name.endsWith(".mp3") || name.endsWith(".wav") || name.endsWith(".m4a") || 
                                 name.endsWith(".flac") || name.endsWith(".aac") || name.endsWith(".ogg"));
                boolean isDoc = false;
                // BROADCAST_MEDIA gets the general image, video and audio lists without document
                // suffixes; every other type also accepts the office, text, archive and cmb
                // suffixes.
                if (!isBroadcastMedia) {
                    isDoc = (name.endsWith(".pdf") || name.endsWith(".doc") || name.endsWith(".docx") || 
                             name.endsWith(".xls") || name.endsWith(".xlsx") || name.endsWith(".ppt") || 
                             name.endsWith(".pptx") || name.endsWith(".txt") || name.endsWith(".cmb") || 
                             name.endsWith(".zip") || name.endsWith(".rar"));
                }
                if (isImg || isVid || isAud || isDoc) {
                    if (!seen.contains(f.getAbsolutePath())) {
                        seen.add(f.getAbsolutePath());
                        result.add(f);
                    }
                }
            }
        }
    }

    /**
     * Shortens a name for display: the last extension is split off and lower-cased, the rest is
     * cut to 15 characters plus three dots, and the extension is added back. Example:
     * HolidayPhotosFromTheBeach.JPG becomes HolidayPhotosFr....jpg. No dot or a trailing dot keeps
     * the whole name as the base, a leading-dot name is all extension, and null or blank gives an
     * empty string.
     */
    public static String formatFileNameWithExtension(String fullName) {
        if (fullName == null || fullName.trim().isEmpty()) return "";
        String ext = "";
        String baseName = fullName.trim();
        int dotIdx = baseName.lastIndexOf('.');
        if (dotIdx >= 0 && dotIdx < baseName.length() - 1) {
            ext = baseName.substring(dotIdx).toLowerCase();
            baseName = baseName.substring(0, dotIdx);
        }
        if (baseName.length() > 15) {
            return baseName.substring(0, 15) + "..." + ext;
        }
        return baseName + ext;
    }

    /**
     * Zero or negative sizes give 0 KB. From 0.1 MiB (104,858 bytes) up it prints mebibytes with
     * one decimal and the suffix Mb, below that whole kibibytes rounded down. Example: 50,000
     * bytes gives 48 KB and 2,500,000 gives 2.4 Mb; Locale.US keeps the decimal separator a dot.
     */
    public static String formatFileSizeShort(long bytes) {
        if (bytes <= 0) return "0 KB";
        double mb = bytes / (1024.0 * 1024.0);
        if (mb >= 0.1) return String.format(Locale.US, "%.1f Mb", mb);
        long kb = bytes / 1024;
        return kb + " KB";
    }

    /**
     * Returns a sort rank by lower-cased suffix: 0 for cmb, 1 images, 2 videos, 3 audio, 4
     * anything else and 5 for null. The groups are tested in that order, so the first match wins.
     * The image group here includes HEIC and the video group AVI and MOV, which the folder walk's
     * suffix lists do not contain.
     */
    public static int getFileCategoryPriority(String fileName) {
        if (fileName == null) return 5;
        String name = fileName.toLowerCase();
        if (name.endsWith(".cmb")) return 0;
        boolean isImg = (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || 
                         name.endsWith(".bmp") || name.endsWith(".webp") || name.endsWith(".gif") || 
                         name.endsWith(".heic"));
        if (isImg) return 1;
        boolean isVid = (name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".mkv") || 
                         name.endsWith(".webm") || name.endsWith(".avi") || name.endsWith(".mov"));
        if (isVid) return 2;
        boolean isAud = (name.endsWith(".mp3") || name.endsWith(".wav") || name.endsWith(".m4a") || 
                         name.endsWith(".flac") || name.endsWith(".aac") || name.endsWith(".ogg"));
        if (isAud) return 3;
        return 4;
    }

    /**
     * Returns the text after the last dot, lower-cased, or an empty string for null, no dot or a
     * trailing dot. Example: archive.tar.GZ gives gz.
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) return "";
        int dotIdx = fileName.lastIndexOf('.');
        if (dotIdx >= 0 && dotIdx < fileName.length() - 1) {
            return fileName.substring(dotIdx + 1).toLowerCase();
        }
        return "";
    }

    /**
     * Request code tying the storage permission prompt from openFilePicker to
     * handleMediaPickerPermissionResult.
     */
    public static final int REQ_MEDIA_PICKER_PERMISSION = 113;

    /**
     * Request code for the camera activity started by launchFrontCameraForAvatar and matched in
     * handleSelfieCameraResult.
     */
    public static final int REQ_SELFIE_CAMERA_AVATAR = 114;

    /**
     * Arguments of one picker call kept while the storage permission prompt is open;
     * handleMediaPickerPermissionResult reads and clears all three. Being static, a second
     * deferred call before the result arrives overwrites the first.
     */
    private static FileCallback pendingPickerCallback = null;
    private static String pendingPickerFileType = null;
    private static String pendingPickerTitle = null;

    // Pending custom crop configurations for front camera onActivityResult
    public static File pendingSelfieTempFile = null;
    /**
     * Callback and output name for the selfie path, set at launch and read in
     * handleSelfieCameraResult. The temp file and callback are cleared there, while the output
     * name keeps its last value until the next launch sets it.
     */
    public static FileCallback pendingSelfieCallback = null;
    public static String pendingSelfieOutputName = "profile.jpg";

    /**
     * Returns false for any other request code so the caller can try other handlers. For this code
     * it takes and clears the parked picker arguments before anything else, so a repeated result
     * cannot reopen the picker. A finishing activity stops there; with permission granted it
     * reruns openFilePicker with the parked type, otherwise it shows a notice and the parked
     * callback is dropped.
     */
    public static boolean handleMediaPickerPermissionResult(AppCompatActivity ctx, int requestCode) {
        if (requestCode != REQ_MEDIA_PICKER_PERMISSION) {
            return false;
        }
        FileCallback cb = pendingPickerCallback;
        String fileType = pendingPickerFileType;
        String titleText = pendingPickerTitle;
        pendingPickerCallback = null;
        pendingPickerFileType = null;
        pendingPickerTitle = null;
        if (ctx == null || ctx.isFinishing()) return true;
        if (PermissionManager.isMediaImagesPermissionGranted(ctx)) {
            if (fileType != null) {
                openFilePicker(ctx, fileType, titleText, cb);
            }
        } else {
            GlassDialog.showTransientInfo(ctx, "Storage permission is required to choose an image.");
        }
        return true;
    }

    /**
     * Without CAMERA permission it sets the app-wide permission flags, requests the permission
     * with request code 110 and returns without launching; this method does not relaunch after a
     * grant, so the caller must call it again. With permission it parks the callback, the output
     * name (profile.jpg when null or empty) and a new timestamped temp file in the cache
     * directory, then starts the capture intent for REQ_SELFIE_CAMERA_AVATAR.
     */
    public static void launchFrontCameraForAvatar(AppCompatActivity ctx, String targetOutputFileName, FileCallback cb) {
        if (ctx == null || ctx.isFinishing()) return;
        if (androidx.core.content.ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            MainActivity.isRequestingPermission = true;
            ChatActivity.isExternalIntentActive = true;
            androidx.core.app.ActivityCompat.requestPermissions(ctx, new String[]{android.Manifest.permission.CAMERA}, 110);
            return;
        }
        try {
            pendingSelfieCallback = cb;
            pendingSelfieOutputName = (targetOutputFileName != null && !targetOutputFileName.isEmpty()) ? targetOutputFileName : "profile.jpg";
            
            File tempFile = new File(ctx.getCacheDir(), "selfie_avatar_" + System.currentTimeMillis() + ".jpg");
            pendingSelfieTempFile = tempFile;
            
            // Front-camera hints under several extra names; a camera app honours whichever of
            // these keys it reads, and one that reads none opens its default camera.
            android.content.Intent cameraIntent = new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            cameraIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
            cameraIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
            cameraIntent.putExtra("common.facing", 1);
            cameraIntent.putExtra("android.intent.extra.CAMERA_FACING", 1);
            
            android.net.Uri photoURI;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoURI = androidx.core.content.FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", tempFile);
            } else {
                photoURI = android.net.Uri.fromFile(tempFile);
            }
            
            cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoURI);
            // Grants the camera app read and write access to that URI for this one request.
            cameraIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            
            // The flags are set just before leaving the activity; handleSelfieCameraResult clears
            // them when the result returns.
            ChatActivity.isExternalIntentActive = true;
            MainActivity.isSwitchingActivity = true;
            ctx.startActivityForResult(cameraIntent, REQ_SELFIE_CAMERA_AVATAR);
        } catch (Throwable t) {
            // Any failure, such as no activity for the intent or a missing FileProvider authority,
            // is logged and shown; the parked callback and temp file stay set until the next
            // result or launch.
            android.util.Log.e("UIManager", "Launch front camera error: " + t.getMessage());
            GlassDialog.showTransientInfo(ctx, "Cannot open front camera: " + t.getMessage());
        }
    }

    /**
     * Returns false for other request codes. For the selfie code it always returns true and clears
     * both activity flags, whatever the result. Success needs RESULT_OK and a non-empty temp file;
     * then the file, callback and name are copied out, the statics cleared and openCropper
     * scheduled. Any other outcome just clears the temp file and callback fields.
     */
    public static boolean handleSelfieCameraResult(AppCompatActivity ctx, int requestCode, int resultCode, android.content.Intent data) {
        if (requestCode != REQ_SELFIE_CAMERA_AVATAR) return false;
        ChatActivity.isExternalIntentActive = false;
        MainActivity.isSwitchingActivity = false;
        
        if (resultCode == android.app.Activity.RESULT_OK && pendingSelfieTempFile != null && pendingSelfieTempFile.exists() && pendingSelfieTempFile.length() > 0) {
            File capturedFile = pendingSelfieTempFile;
            FileCallback finalCb = pendingSelfieCallback;
            String finalOutputName = pendingSelfieOutputName;
            
            pendingSelfieTempFile = null;
            pendingSelfieCallback = null;
            
            // Delay 200ms, then open the cropper
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The activity is checked again when the delayed task runs, since it may have
                // finished during the wait.
                if (ctx == null || ctx.isFinishing()) return;
                openCropper(ctx, capturedFile, finalOutputName, finalCb);
            }, 200);
            return true;
        }
        
        pendingSelfieTempFile = null;
        pendingSelfieCallback = null;
        return true;
    }

    /**
     * Entry point for picking one file. Image types (AVATAR, BACKGROUND, GROUP_AVATAR) first need
     * media-image permission: without it the arguments are parked and the prompt is shown, and
     * handleMediaPickerPermissionResult calls this again later. Then a loading dialog appears, a
     * plain thread scans, and the UI thread dismisses the dialog and opens the tabbed picker; the
     * first chosen file goes to openCropper for image types or straight to the callback otherwise.
     */
    public static void openFilePicker(AppCompatActivity ctx, String fileType, String titleText, FileCallback cb) {
        ChatActivity.isExternalIntentActive = true;
        
        // Stop any inline audio preview before opening the picker
        stopInlineAudio();

        // Type strings are compared case-sensitively here.
        if ("AVATAR".equals(fileType) || "BACKGROUND".equals(fileType) || "GROUP_AVATAR".equals(fileType)) {
            if (!PermissionManager.isMediaImagesPermissionGranted(ctx)) {
                pendingPickerCallback = cb;
                pendingPickerFileType = fileType;
                pendingPickerTitle = titleText;
                MainActivity.isRequestingPermission = true;
                java.util.ArrayList<String> perms = new java.util.ArrayList<>();
                // API level 33 and up asks for READ_MEDIA_IMAGES, plus
                // READ_MEDIA_VISUAL_USER_SELECTED from API level 34 for partial photo access;
                // older releases ask for READ_EXTERNAL_STORAGE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    perms.add("android.permission.READ_MEDIA_IMAGES");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        perms.add("android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
                    }
                } else {
                    perms.add("android.permission.READ_EXTERNAL_STORAGE");
                }
                androidx.core.app.ActivityCompat.requestPermissions(ctx, perms.toArray(new String[0]), REQ_MEDIA_PICKER_PERMISSION);
                return;
            }
        }
        
        // Shown before the scan thread starts and dismissed on the UI thread once the list is
        // ready; a failed dismiss is ignored.
        Dialog loadingDialog = showLoadingMediaDialog(ctx);
        FileCallback callback = cb;
        new Thread(() -> {
            ArrayList<File> scannedFiles = scanAllDeviceMedia(ctx, fileType);
            ArrayList<File> mediaFiles = new ArrayList<>();
            boolean isCircularAvatarPicker = "AVATAR".equals(fileType) || "GROUP_AVATAR".equals(fileType);
            
            for (File f : scannedFiles) {
                String lowerName = f.getName().toLowerCase().trim();
                
                // Repeats the 20 MiB and GIF/PNG exclusions for the two avatar types; BACKGROUND
                // and all other types keep every scanned file.
                if (isCircularAvatarPicker) {
                    if (f.length() > 20 * 1024 * 1024) continue;
                    if (lowerName.endsWith(".gif") || lowerName.endsWith(".png")) continue;
                }
                mediaFiles.add(f);
            }
            
            ctx.runOnUiThread(() -> {
                if (loadingDialog != null) {
                    try { loadingDialog.dismiss(); } catch (Throwable t) {}
                }
                // false asks the picker for single selection; only the first file of the returned
                // list is used, and a null or empty list or a null callback ends the flow
                // silently.
                MediaPickerHelper.showTabbedMediaPicker(ctx, mediaFiles, fileType, titleText, false, selectedList -> {
                    if (selectedList == null || selectedList.isEmpty() || callback == null) return;
                    File chosen = selectedList.get(0);
                    // AVATAR writes profile.jpg and BACKGROUND bg_chat.png, while GROUP_AVATAR
                    // gets a timestamped name so each group avatar is a new file. The name also
                    // steers openCropper: names containing bg_chat get the rectangle, names ending
                    // in .png get PNG output.
                    if ("AVATAR".equals(fileType)) {
                        openCropper(ctx, chosen, "profile.jpg", callback);
                    } else if ("BACKGROUND".equals(fileType)) {
                        openCropper(ctx, chosen, "bg_chat.png", callback);
                    } else if ("GROUP_AVATAR".equals(fileType)) {
                        openCropper(ctx, chosen, "group_avatar_" + System.currentTimeMillis() + ".jpg", callback);
                    } else {
                        callback.onSaved(chosen);
                    }
                });
            });
        }).start();
    }

    /**
     * Shortcut for the two image picker types with fixed titles.
     */
    public static void openFilePicker(AppCompatActivity ctx, boolean isBackground, FileCallback cb) {
        openFilePicker(ctx, isBackground ? "BACKGROUND" : "AVATAR", isBackground ? "Choose Background Picture" : "Choose Profile Picture", cb);
    }

    /**
     * Multi-select variant with no permission gate and no cropping: the scanned list goes to the
     * tabbed picker with multi-selection on, and that picker calls cb directly.
     */
    public static void openMultiFilePicker(AppCompatActivity ctx, String fileType, String titleText, MultiFileCallback cb) {
        ChatActivity.isExternalIntentActive = true;

        // Stop any inline audio preview before opening the picker
        stopInlineAudio();

        Dialog loadingDialog = showLoadingMediaDialog(ctx);
        new Thread(() -> {
            ArrayList<File> mediaFiles = scanAllDeviceMedia(ctx, fileType);
            
            ctx.runOnUiThread(() -> {
                if (loadingDialog != null) {
                    try { loadingDialog.dismiss(); } catch (Throwable t) {}
                }
                MediaPickerHelper.showTabbedMediaPicker(ctx, mediaFiles, fileType, titleText, true, cb);
            });
        }).start();
    }

    // --- Full-Screen Media Preview Dialog (Dual-Render: WebView for GIF, ImageView for Static Images) ---
    public static void showFullScreenImagePreviewDialog(AppCompatActivity activity, File imgFile) {
        // Shows a file in a black full-screen dialog. GIF names load into a WebView through a
        // small HTML page so they animate; other images are decoded once near screen size, fitted
        // into an ImageView through a matrix, and can be pinched between 0.8 and 5 times the
        // fitted size and dragged while zoomed in. The root's click listener toggles the Close
        // button. The dialog is registered in ChatActionMenuHelper.activeImagePreviewDialog while
        // open, and its decoded bitmap is recycled on dismiss.
        if (activity == null || activity.isFinishing()) return;
        if (activity.isDestroyed()) return;

        Dialog previewDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Registered before show; the dismiss listener clears the field only if it still points to
        // this dialog, so a newer preview is not unregistered by an older one closing.
        com.evdedex.ChatActionMenuHelper.activeImagePreviewDialog = previewDialog;
        previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        previewDialog.setCancelable(true);
        if (previewDialog.getWindow() != null) {
            previewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            previewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        float density = activity.getResources().getDisplayMetrics().density;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        RelativeLayout root = new RelativeLayout(activity);
        root.setBackgroundColor(Color.BLACK);

        // GIF is recognised by name suffix alone.
        boolean isFileGif = imgFile.getName().toLowerCase().endsWith(".gif");
        // One-slot array so the post-layout task, the gesture code and the dismiss listener share
        // one reference that the dismiss listener can null.
        Bitmap[] currentLoadedBmp = new Bitmap[]{null};

        if (isFileGif) {
            WebView webView = new WebView(activity);
            webView.setBackgroundColor(Color.BLACK);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            // File access is switched on so the page, loaded with a null base URL, can load the
            // image from its file URI.
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);

            // Encoded file URI, so quotes and other special characters in the name stay inside the attribute
            String html = "<html><head><style>html, body { margin:0; padding:0; background:black; width:100%; height:100%; overflow:hidden; display:flex; align-items:center; justify-content:center; text-align:center; }img { max-width:100%; max-height:100%; object-fit:contain; display:block; margin:auto; }</style></head><body>" +
                    "<img src='" + Uri.fromFile(imgFile).toString() + "'/></body></html>";
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(lp);
            root.addView(webView);
        } else {
            ImageView iv = new ImageView(activity);
            RelativeLayout.LayoutParams ivLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            iv.setLayoutParams(ivLp);
            iv.setScaleType(ImageView.ScaleType.MATRIX);

            // Pinch Zoom & Drag
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opts);
            // The sample size here comes from MemorySafetyChecker with the screen size as target,
            // not from this class's calculateInSampleSize.
            opts.inSampleSize = MemorySafetyChecker.calculateInSampleSize(opts, dm.widthPixels, dm.heightPixels);
            opts.inJustDecodeBounds = false;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bmp = null;
            try {
                bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opts);
                if (bmp != null) {
                    // The displayed and later recycled bitmap is whatever
                    // ChatImageHelper.rotateBitmapIfRequired returns for this file.
                    bmp = ChatImageHelper.rotateBitmapIfRequired(bmp, imgFile);
                }
            } catch (OutOfMemoryError e) {
                // On out-of-memory the view stays empty and the fit task below returns early
                // because the slot is null.
                System.gc();
            }
            currentLoadedBmp[0] = bmp;
            if (bmp != null) {
                iv.setImageBitmap(bmp);
            }

            // currentScale is relative to the fitted size: 1.0 means fitted, so the 0.8 to 5.0
            // window in onScale is measured from there.
            final Matrix currentMatrix = new Matrix();
            final float[] currentScale = {1.0f};
            
            // Posted so it runs after layout, when the view has its size. It scales by the smaller
            // of the two ratios and centres the leftover space. Example: a 1080x2000 view and an
            // 800x600 bitmap give ratios 1.35 and 3.33, so scale 1.35, no horizontal shift and
            // (2000 - 810) / 2 = 595 px vertically.
            iv.post(() -> {
                if (currentLoadedBmp[0] == null) return;
                float frameW = iv.getWidth(), frameH = iv.getHeight();
                float imgW = currentLoadedBmp[0].getWidth(), imgH = currentLoadedBmp[0].getHeight();
                if (frameW > 0 && frameH > 0 && imgW > 0 && imgH > 0) {
                    float scaleX = frameW / imgW, scaleY = frameH / imgH;
                    float scale = Math.min(scaleX, scaleY);
                    currentMatrix.setScale(scale, scale);
                    float transX = (frameW - imgW * scale) / 2f;
                    float transY = (frameH - imgH * scale) / 2f;
                    currentMatrix.postTranslate(transX, transY);
                    iv.setImageMatrix(currentMatrix);
                }
            });

            final android.view.ScaleGestureDetector scaleDetector = new android.view.ScaleGestureDetector(activity, new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(android.view.ScaleGestureDetector detector) {
                    float factor = detector.getScaleFactor();
                    float newScale = currentScale[0] * factor;
                    // A step that would leave the window is dropped whole rather than clamped, so
                    // the zoom halts just short of a limit.
                    if (newScale >= 0.8f && newScale <= 5.0f) {
                        currentScale[0] = newScale;
                        // postScale about the gesture focus keeps the point under the fingers in
                        // place.
                        currentMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        iv.setImageMatrix(currentMatrix);
                    }
                    return true;
                }
            });

            iv.setOnTouchListener(new View.OnTouchListener() {
                private PointF lastPoint = new PointF();
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    scaleDetector.onTouchEvent(event);
                    // Single-finger handling is skipped while a pinch is in progress; panning
                    // happens only above the fitted size, and the last point is updated after each
                    // move so deltas don't add up.
                    if (!scaleDetector.isInProgress()) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                lastPoint.set(event.getX(), event.getY());
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (currentScale[0] > 1.0f) {
                                    float dx = event.getX() - lastPoint.x;
                                    float dy = event.getY() - lastPoint.y;
                                    currentMatrix.postTranslate(dx, dy);
                                    iv.setImageMatrix(currentMatrix);
                                    lastPoint.set(event.getX(), event.getY());
                                }
                                break;
                        }
                    }
                    return true;
                }
            });
            root.addView(iv);
        }

        // Bottom Close Button
        Button btnClose = new Button(activity);
        btnClose.setText("Close");
        btnClose.setTextColor(Color.WHITE);
        btnClose.setTextSize(13);
        btnClose.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnClose.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));

        // Anchored at the bottom center, above the navigation bar
        RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams(
                (int) (140 * density), (int) (44 * density));
        // Anchored bottom-centre with a 25 dp margin; the next call rewrites that margin as 25 dp
        // plus the bottom inset and keeps it current through root's insets listener.
        btnLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        btnLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btnLp.bottomMargin = (int) (25 * density);
        btnClose.setLayoutParams(btnLp);

        applyBottomMarginsForNavBar(activity, root, (int) (25 * density), btnClose);

        btnClose.setOnClickListener(v -> previewDialog.dismiss());
        root.addView(btnClose);

        // The report button is added only inside ChatActivity with a non-blank target that is not
        // blocked, and is brought to the front so it stays above the image.
        if (activity instanceof com.evdedex.ChatActivity) {
            com.evdedex.ChatActivity chatAct = (com.evdedex.ChatActivity) activity;
            if (chatAct.targetId != null && !chatAct.targetId.trim().isEmpty() && !chatAct.isTargetBlocked()) {
                android.widget.ImageButton btnReport = com.evdedex.ChatActionMenuHelper.createReportIllegalFloatingButton(activity, chatAct.targetId, chatAct.targetName, root, null, null);
                if (btnReport != null) {
                    root.addView(btnReport);
                    btnReport.bringToFront();
                }
            }
        }

        // Auto hide close button on single tap:
        final boolean[] isCloseVisible = new boolean[]{true};
        // Each click flips the flag, hiding the Close button with GONE and showing it on the next
        // click.
        View.OnClickListener toggleListener = vToggle -> {
            isCloseVisible[0] = !isCloseVisible[0];
            btnClose.setVisibility(isCloseVisible[0] ? View.VISIBLE : View.GONE);
        };

        root.setOnClickListener(toggleListener);

        // Memory cleanup when closed:
        previewDialog.setOnDismissListener(dialog -> {
            if (com.evdedex.ChatActionMenuHelper.activeImagePreviewDialog == previewDialog) {
                com.evdedex.ChatActionMenuHelper.activeImagePreviewDialog = null;
            }
            // Recycles the decoded bitmap and nulls the slot so nothing uses it afterwards; a GIF
            // preview has no bitmap here.
            if (currentLoadedBmp[0] != null && !currentLoadedBmp[0].isRecycled()) {
                currentLoadedBmp[0].recycle();
                currentLoadedBmp[0] = null;
            }
        });
        previewDialog.setContentView(root);
        try {
            previewDialog.show();
            // Insets are requested after show so the Close button margin is computed from the
            // attached window's insets.
            requestNavBarInsets(root);
        } catch (Exception e) {}
    }

    // --- Mini Audio Player Dialog (inline playback) ---
    private static MediaPlayer inlineAudioPlayer = null;
    private static String currentPlayingAudioPath = null;
    /**
     * Main-looper handler that runs the progress task of the inline audio player.
     */
    private static final Handler inlineAudioHandler = new Handler(Looper.getMainLooper());
    /**
     * The current progress task; stopInlineAudio removes it from the handler and nulls it.
     */
    private static Runnable inlineAudioRunnable = null;

    /**
     * Opens a small dialog that plays one audio file through the static inline player, stopping
     * any playback already running. The player is prepared asynchronously and starts by itself
     * when ready; the seek bar maximum becomes the duration and a 300 ms task moves the thumb
     * while playing. Play/Pause toggles, dragging seeks, and any dismissal releases the player.
     */
    public static void showMiniAudioPlayerDialog(AppCompatActivity activity, File audioFile) {
        if (activity == null || activity.isFinishing()) return;
        if (activity.isDestroyed()) return;

        stopInlineAudio();

        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);

        boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding((int)(20 * density), (int)(24 * density), (int)(20 * density), (int)(24 * density));
        // Replaces the bottom padding just set with 24 dp plus the bottom inset, and keeps it
        // current on later insets dispatches.
        applyBottomPaddingForNavBar(activity, root, (int) (24 * density));
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));

        TextView tvTitle = new TextView(activity);
        tvTitle.setText("🎵 Audio Preview");
        tvTitle.setTextSize(16);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        root.addView(tvTitle);

        SeekBar sb = new SeekBar(activity);
        LinearLayout.LayoutParams sbLp = new LinearLayout.LayoutParams(-1, -2);
        sbLp.topMargin = (int)(16 * density);
        sbLp.bottomMargin = (int)(16 * density);
        sb.setLayoutParams(sbLp);
        root.addView(sb);

        Button btnPlay = new Button(activity);
        btnPlay.setText("Play");
        btnPlay.setTextColor(Color.WHITE);
        btnPlay.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams((int)(110 * density), (int)(42 * density));
        pLp.bottomMargin = (int)(10 * density);
        btnPlay.setLayoutParams(pLp);
        root.addView(btnPlay);

        Button btnClose = new Button(activity);
        btnClose.setText("Close");
        btnClose.setTextColor(Color.WHITE);
        btnClose.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnClose.setLayoutParams(new LinearLayout.LayoutParams((int)(110 * density), (int)(42 * density)));
        btnClose.setOnClickListener(v -> d.dismiss());
        root.addView(btnClose);

        // Setup custom media player
        inlineAudioPlayer = new MediaPlayer();
        // Any failure from opening the file through preparAsync lands in the catch below, before
        // the dialog is shown.
        try {
            // The descriptor may be closed once setDataSource returns, so try-with-resources
            // closes the stream right away.
            try (java.io.FileInputStream fis = new java.io.FileInputStream(audioFile)) {
                inlineAudioPlayer.setDataSource(fis.getFD());
            }
            inlineAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The prepared callback reads the static inlineAudioRunnable when it runs; preparation
            // completes asynchronously on this thread's looper, after the assignment below.
            inlineAudioPlayer.setOnPreparedListener(mp -> {
                sb.setMax(mp.getDuration());
                mp.start();
                btnPlay.setText("Pause");
                inlineAudioHandler.post(inlineAudioRunnable);
            });
            // On completion the button returns to Play and the thumb to 0; the progress task ends
            // itself because isPlaying is then false.
            inlineAudioPlayer.setOnCompletionListener(mp -> {
                btnPlay.setText("Play");
                sb.setProgress(0);
            });
            inlineAudioPlayer.prepareAsync();

            // Reschedules itself every 300 ms only while playing; once paused or finished it
            // stops, which is why Play and the prepared callback post it again.
            inlineAudioRunnable = new Runnable() {
                @Override
                public void run() {
                    if (inlineAudioPlayer != null && inlineAudioPlayer.isPlaying()) {
                        try {
                            sb.setProgress(inlineAudioPlayer.getCurrentPosition());
                        } catch (Throwable e) {}
                        inlineAudioHandler.postDelayed(this, 300);
                    }
                }
            };
            // This first run usually finds the player still preparing and ends; the prepared
            // callback starts the loop again.
            inlineAudioHandler.post(inlineAudioRunnable);
        } catch (Throwable e) {
            // A file that cannot be opened or used as a source shows a notice, releases the player
            // and returns before anything is shown.
            GlassDialog.showTransientInfo(activity, "Cannot play this audio file.");
            stopInlineAudio();
            return;
        }

        btnPlay.setOnClickListener(v -> {
            if (inlineAudioPlayer != null) {
                if (inlineAudioPlayer.isPlaying()) {
                    inlineAudioPlayer.pause();
                    btnPlay.setText("Play");
                } else {
                    inlineAudioPlayer.start();
                    btnPlay.setText("Pause");
                    inlineAudioHandler.post(inlineAudioRunnable);
                }
            }
        });

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; setProgress calls from the progress task also reach this
                // listener but with fromUser false.
                if (fromUser && inlineAudioPlayer != null) {
                    try { inlineAudioPlayer.seekTo(progress); } catch(Throwable t){}
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Close, back press and outside taps all dismiss, since the dialog is cancelable, so every
        // exit reaches stopInlineAudio.
        d.setOnDismissListener(dialog -> stopInlineAudio());
        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.85), -2);
        }
        try {
            d.show();
            requestNavBarInsets(root);
        } catch (Exception e) {}
    }

    /**
     * Writes a small JPEG under a new timestamped name per call. The sample size aims at 160x160
     * and the first encode uses quality 60. Above 4096 bytes it is re-encoded as a copy scaled to
     * fit 100x100, keeping its aspect ratio, at quality 45 and written even if still larger. Any
     * failure gives null.
     */
    public static File createThumbnail4k(Context ctx, File origFile) {
        // Both decodes read the file by path, the first only into outWidth and outHeight. A file
        // that is not a decodable image ends at the null check below. Example: a 4000x3000 photo
        // samples by 16 to about 250x188.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(origFile.getAbsolutePath(), options);
            
            int targetDim = 160;
            options.inSampleSize = calculateInSampleSize(options, targetDim, targetDim);
            options.inJustDecodeBounds = false;
            
            Bitmap bmp = BitmapFactory.decodeFile(origFile.getAbsolutePath(), options);
            if (bmp == null) return null;
            
            File thumbFile = new File(ctx.getFilesDir(), "thumb_4k_" + System.currentTimeMillis() + ".jpg");
            int quality = 60;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            
            if (baos.size() > 4096) {
                baos.reset();
                // The fit factor is 100 over the longer side, so the longer side becomes 100 and
                // the shorter keeps the ratio, never below 1 px. Example: 250x188 gives 0.4 and
                // 100x75.
                float fit = 100f / Math.max(bmp.getWidth(), bmp.getHeight());
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * fit)), Math.max(1, Math.round(bmp.getHeight() * fit)), true);
                scaled.compress(Bitmap.CompressFormat.JPEG, 45, baos);
                // createScaledBitmap can return the source itself when the size is unchanged; the
                // identity check keeps the source from being recycled here.
                if (scaled != bmp) scaled.recycle();
            }
            
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(thumbFile)) {
                fos.write(baos.toByteArray());
                fos.flush();
            }
            baos.close();
            if (bmp != null && !bmp.isRecycled()) bmp.recycle();
            return thumbFile;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes a JPEG avatar of at most 320x320 aimed at 32,768 bytes and stores it under
     * outputFileName in the files directory, replacing any file with that name. It returns
     * origFile for null, missing or empty input, unreadable bounds, a failed decode or any
     * exception. Being static synchronized, two calls never write and rename at the same time.
     */
    public static synchronized File createProfileAvatar32k(Context ctx, File origFile, String outputFileName) {
        if (origFile == null || !origFile.exists() || origFile.length() == 0) return origFile;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(origFile.getAbsolutePath(), options);
            int origW = options.outWidth;
            int origH = options.outHeight;
            if (origW <= 0 || origH <= 0) return origFile;

            int targetDim = 320;
            // Example: a 1000x800 source samples by 2 to 500x400, which the step below then scales
            // to 320x320.
            options.inSampleSize = calculateInSampleSize(options, targetDim, targetDim);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            Bitmap bmp = BitmapFactory.decodeFile(origFile.getAbsolutePath(), options);
            if (bmp == null) return origFile;

            // Any bitmap larger than 320 on either side is resized to exactly 320x320, so a
            // non-square image becomes square by scaling, not by cropping.
            if (bmp.getWidth() > targetDim || bmp.getHeight() > targetDim) {
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, targetDim, targetDim, true);
                if (scaled != bmp) {
                    bmp.recycle();
                    bmp = scaled;
                }
            }

            // The JPEG goes to a timestamped temp name first and is renamed onto the final name
            // after the old final file is deleted.
            File tempOutFile = new File(ctx.getFilesDir(), "temp_" + System.currentTimeMillis() + "_" + outputFileName);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int quality = 80;
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            
            // Quality steps down from 80 to 60 to 40 only while the encoded size exceeds 32,768
            // bytes; the last attempt is written even if still larger.
            if (baos.size() > 32768) {
                baos.reset();
                quality = 60;
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }
            if (baos.size() > 32768) {
                baos.reset();
                quality = 40;
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }

            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tempOutFile)) {
                fos.write(baos.toByteArray());
                fos.flush();
            }
            baos.close();
            if (bmp != null && !bmp.isRecycled()) bmp.recycle();

            File finalAvatarFile = new File(ctx.getFilesDir(), outputFileName);
            // The final File is returned once the rename has been attempted, and clearing both
            // caches makes the next avatar lookup decode the new file.
            if (finalAvatarFile.exists()) finalAvatarFile.delete();
            tempOutFile.renameTo(finalAvatarFile);
            com.evdedex.UIManager.clearAllAvatarCache();
            return finalAvatarFile;
        } catch (Exception e) {
            return origFile;
        }
    }

    /**
     * Re-encodes an image as a JPEG in the files directory under a new timestamped name, sampled
     * so both sides stay below 2048 and aimed at 131,072 bytes. Quality steps 80, 60, 45 while the
     * output stays above that size, and the last attempt is written regardless. Only the
     * power-of-two sampling reduces dimensions. Example: 4000x3000 samples by 2 to 2000x1500; bad
     * bounds, a failed decode or an exception return origFile.
     */
    public static File createReRenderedImage128k(Context ctx, File origFile) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(origFile.getAbsolutePath(), options);
            int origW = options.outWidth;
            int origH = options.outHeight;
            if (origW <= 0 || origH <= 0) return origFile;

            int targetDim = 1024;
            int sampleSize = calculateInSampleSize(options, targetDim, targetDim);
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            Bitmap bmp = BitmapFactory.decodeFile(origFile.getAbsolutePath(), options);
            if (bmp == null) return origFile;

            String ext = ".jpg";
            File renderedFile = new File(ctx.getFilesDir(), "rendered_128k_" + System.currentTimeMillis() + ext);
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int quality = 80;
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            
            if (baos.size() > 131072) {
                baos.reset();
                quality = 60;
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }
            if (baos.size() > 131072) {
                baos.reset();
                quality = 45;
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }

            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(renderedFile)) {
                fos.write(baos.toByteArray());
                fos.flush();
            }
            baos.close();
            if (bmp != null && !bmp.isRecycled()) bmp.recycle();
            return renderedFile;
        } catch (Exception e) {
            return origFile;
        }
    }

    /**
     * Shows a video in a black dialog 88 percent of the screen wide and 67 percent high, with a
     * seek row, transport and action buttons, and vertical volume and brightness sliders. Playback
     * state lives in one-element arrays shared by the listeners. The MediaPlayer is created on a
     * worker thread once the TextureView has a surface, starts when prepared, and is released on
     * another worker thread on dismiss; both lock the player array and use isDismissed, so a late
     * surface callback cannot build a player after release. With a callback Select closes this
     * dialog and the optional parent and passes the file on; without one the button reads Close.
     */
    public static void showMiniVideoPlayerDialog(AppCompatActivity activity, File videoFile, FileCallback onSelectCallback, Dialog parentDialogToDismiss) {
        if (activity == null || activity.isFinishing()) return;
        if (activity.isDestroyed()) return;

        stopInlineAudio(); // Ensure mutual exclusion with audio feed panels

        final Dialog miniDialog = new Dialog(activity);
        miniDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        miniDialog.setCancelable(false); // Closed via the Cancel/Select buttons

        if (miniDialog.getWindow() != null) {
            miniDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        float density = activity.getResources().getDisplayMetrics().density;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int dialogW = (int)(dm.widthPixels * 0.88);
        int dialogH = (int)(dm.heightPixels * 0.67);

        // Root Layout
        final RelativeLayout root = new RelativeLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        root.setPadding((int)(12 * density), (int)(14 * density), (int)(12 * density), (int)(14 * density));

        // TextureView for video output; aspect ratio follows the rotation read by MediaMetadataRetriever
        final TextureView tvVideo = new TextureView(activity);
        RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(-1, -1);
        tvLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        tvVideo.setLayoutParams(tvLp);
        tvVideo.setOpaque(true);
        root.addView(tvVideo);

        // Shared state for the dismiss listener and lambdas
        final MediaPlayer[] player = {null};
        // Surface wrapping the TextureView's current texture; replaced on each availability
        // callback and released when the texture is destroyed or the dialog closes.
        final Surface[] surfaceRef = {null};
        final java.io.FileInputStream fis[] = {null}; // Held open until the dialog is dismissed
        // Video size and rotation
        final int[] nativeW = {0}, nativeH = {0}, nativeRot = {0};
        // isPrepared gates every control so nothing calls into a player that is still preparing;
        // isDismissed is set under the player lock when teardown starts.
        final boolean[] isPrepared = {false};
        final boolean[] isDismissed = {false};
        // Duration kept from prepare time, and the last whole second shown, which lets the
        // progress task rewrite the time label only when the second changes.
        final int[] cachedTotalDurationMs = {-1};
        final int[] lastReportedSec = {-1};

        // Seek enclosure
        LinearLayout seekRow;
        SeekBar sbSeek;
        TextView tvCurrentTime, tvTotalTime;
        {
            tvCurrentTime = new TextView(activity);
            tvCurrentTime.setText("00:00");
            tvCurrentTime.setTextColor(Color.WHITE);
            tvCurrentTime.setTextSize(11f);

            tvTotalTime = new TextView(activity);
            tvTotalTime.setText("00:00");
            tvTotalTime.setTextColor(Color.WHITE);
            tvTotalTime.setTextSize(11f);

            sbSeek = new SeekBar(activity);
            LinearLayout.LayoutParams sbLp = new LinearLayout.LayoutParams(0, -2, 1f);
            sbLp.setMargins((int)(8*density), 0, (int)(8*density), 0);
            sbSeek.setLayoutParams(sbLp);

            seekRow = new LinearLayout(activity);
            seekRow.setOrientation(LinearLayout.HORIZONTAL);
            seekRow.setGravity(Gravity.CENTER_VERTICAL);
            seekRow.setPadding((int)(8*density), 0, (int)(8*density), 0);
            seekRow.addView(tvCurrentTime);
            seekRow.addView(sbSeek);
            seekRow.addView(tvTotalTime);

            RelativeLayout.LayoutParams seekLp = new RelativeLayout.LayoutParams(-1, -2);
            seekLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // 56 dp clears the 50 dp control row beneath with 6 dp to spare; the insets code below
            // adds the bottom inset on top.
            seekLp.bottomMargin = (int)(56 * density);
            seekRow.setLayoutParams(seekLp);
            root.addView(seekRow);
        }

        // Control buttons row
        LinearLayout ctrlRow;
        {
            ctrlRow = new LinearLayout(activity);
            ctrlRow.setOrientation(LinearLayout.HORIZONTAL);
            ctrlRow.setGravity(Gravity.CENTER_VERTICAL);
            ctrlRow.setPadding((int)(6*density), (int)(4*density), (int)(6*density), 0);
            RelativeLayout.LayoutParams ctrlLp = new RelativeLayout.LayoutParams(-1, (int)(50*density));
            ctrlLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ctrlRow.setLayoutParams(ctrlLp);

            // Apply Bottom Navigation Insets Awareness to Video Player panels
            {
                // Margins are set once from the fallback inset and then updated by root's insets
                // listener; the seek row keeps its 56 dp plus the inset and the control row gets
                // the inset alone, so both rows rise together.
                int initialBottomInset = getSafeBottomInset(activity, null);
                // Adjust bottom margins to avoid system navigation stacking!
                RelativeLayout.LayoutParams dynamicSeekLp = (RelativeLayout.LayoutParams) seekRow.getLayoutParams();
                dynamicSeekLp.bottomMargin = (int)(56 * density) + initialBottomInset;
                seekRow.setLayoutParams(dynamicSeekLp);
                
                RelativeLayout.LayoutParams dynamicCtrlLp = (RelativeLayout.LayoutParams) ctrlRow.getLayoutParams();
                dynamicCtrlLp.bottomMargin = initialBottomInset;
                ctrlRow.setLayoutParams(dynamicCtrlLp);

                ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
                    int safeBottom = getSafeBottomInset(activity, insets);
                    // Actively update bottom margins when system gesture bar changes!
                    RelativeLayout.LayoutParams sLp = (RelativeLayout.LayoutParams) seekRow.getLayoutParams();
                    sLp.bottomMargin = (int)(56 * density) + safeBottom;
                    seekRow.setLayoutParams(sLp);
                    RelativeLayout.LayoutParams cLp = (RelativeLayout.LayoutParams) ctrlRow.getLayoutParams();
                    cLp.bottomMargin = safeBottom;
                    ctrlRow.setLayoutParams(cLp);
                    return insets;
                });
            }

            // The four symbol buttons share this one LayoutParams object, so they always get the
            // same size and margins.
            int symBtnW = (int)(42 * density);
            int symBtnH = (int)(38 * density);
            LinearLayout.LayoutParams symLp = new LinearLayout.LayoutParams(symBtnW, symBtnH);
            symLp.setMargins((int)(2*density), 0, (int)(2*density), 0);

            Button btnPlayPause = new Button(activity);
            btnPlayPause.setText("▶");
            btnPlayPause.setTextColor(Color.WHITE);
            btnPlayPause.setTextSize(14f);
            btnPlayPause.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));
            btnPlayPause.setLayoutParams(symLp);
            ctrlRow.addView(btnPlayPause);

            Button btnRewind = new Button(activity);
            btnRewind.setText("◄◄");
            btnRewind.setTextColor(Color.WHITE);
            btnRewind.setTextSize(12f);
            btnRewind.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));
            btnRewind.setLayoutParams(symLp);
            ctrlRow.addView(btnRewind);

            Button btnFastFwd = new Button(activity);
            btnFastFwd.setText("►►");
            btnFastFwd.setTextColor(Color.WHITE);
            btnFastFwd.setTextSize(12f);
            btnFastFwd.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));
            btnFastFwd.setLayoutParams(symLp);
            ctrlRow.addView(btnFastFwd);

            Button btnStop = new Button(activity);
            btnStop.setText("■");
            btnStop.setTextColor(Color.WHITE);
            btnStop.setTextSize(12f);
            btnStop.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));
            btnStop.setLayoutParams(symLp);
            ctrlRow.addView(btnStop);

            // Spacer
            View spacer = new View(activity);
            // A zero-width weighted spacer pushes Cancel and Select to the end of the row.
            ctrlRow.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));

            // Cancel button
            Button btnCancel = new Button(activity);
            btnCancel.setText("Cancel");
            btnCancel.setTextColor(Color.WHITE);
            btnCancel.setTextSize(11f);
            btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));
            LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams((int)(72*density), symBtnH);
            cancelLp.rightMargin = (int)(4*density);
            btnCancel.setLayoutParams(cancelLp);
            
            // Show Cancel button only if there's a selection callback
            if (onSelectCallback != null) {
                btnCancel.setVisibility(View.VISIBLE);
            } else {
                btnCancel.setVisibility(View.GONE);
            }
            
            ctrlRow.addView(btnCancel);

            // Select / Close button
            Button btnSelect = new Button(activity);
            btnSelect.setText(onSelectCallback != null ? "Select" : "Close");
            btnSelect.setTextColor(Color.WHITE);
            btnSelect.setTextSize(11f);
            btnSelect.setTypeface(Typeface.DEFAULT_BOLD);
            btnSelect.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));
            btnSelect.setLayoutParams(new LinearLayout.LayoutParams((int)(76*density), symBtnH));
            ctrlRow.addView(btnSelect);

            root.addView(ctrlRow);

            // --- Premium 3D Floating Glass Volume SeekBar container (Left Edge) ---
            AudioManager miniAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            LinearLayout miniVolumeControl = new LinearLayout(activity);
            miniVolumeControl.setOrientation(LinearLayout.VERTICAL);
            miniVolumeControl.setGravity(Gravity.CENTER_HORIZONTAL);
            RelativeLayout.LayoutParams miniVolumeLp = new RelativeLayout.LayoutParams((int)(40 * density), (int)(150 * density));
            miniVolumeLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            miniVolumeLp.addRule(RelativeLayout.CENTER_VERTICAL);
            miniVolumeLp.leftMargin = (int)(6 * density);
            miniVolumeControl.setLayoutParams(miniVolumeLp);
            miniVolumeControl.setClickable(true);

            TextView miniVolumeLabel = new TextView(activity);
            miniVolumeLabel.setText("🔊");
            miniVolumeLabel.setTextColor(Color.WHITE);
            miniVolumeLabel.setTextSize(16f);
            miniVolumeLabel.setGravity(Gravity.CENTER);
            miniVolumeControl.addView(miniVolumeLabel);

            SeekBar miniVolumeSeekBar = new SeekBar(activity);
            // The range is the music stream's maximum and the start value its current volume;
            // without an AudioManager the slider keeps SeekBar defaults. Rotation 270 turns it
            // vertical with the maximum at the top, the 110 dp width sitting rotated in the 40x150
            // dp column.
            if (miniAudioManager != null) {
                miniVolumeSeekBar.setMax(miniAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                miniVolumeSeekBar.setProgress(miniAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
            miniVolumeSeekBar.setRotation(270);
            LinearLayout.LayoutParams miniVolumeSeekLp = new LinearLayout.LayoutParams((int)(110 * density), LinearLayout.LayoutParams.WRAP_CONTENT);
            miniVolumeSeekLp.topMargin = (int)(36 * density);
            miniVolumeSeekBar.setLayoutParams(miniVolumeSeekLp);
            miniVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && miniAudioManager != null) {
                        // User drags set the device-wide music volume directly, with flags 0 so no
                        // system volume panel appears.
                        miniAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            miniVolumeControl.addView(miniVolumeSeekBar);
            root.addView(miniVolumeControl);

            // --- Premium 3D Floating Glass Brightness SeekBar container (Right Edge) ---
            LinearLayout miniBrightnessControl = new LinearLayout(activity);
            miniBrightnessControl.setOrientation(LinearLayout.VERTICAL);
            miniBrightnessControl.setGravity(Gravity.CENTER_HORIZONTAL);
            RelativeLayout.LayoutParams miniBrightnessLp = new RelativeLayout.LayoutParams((int)(40 * density), (int)(150 * density));
            miniBrightnessLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            miniBrightnessLp.addRule(RelativeLayout.CENTER_VERTICAL);
            miniBrightnessLp.rightMargin = (int)(6 * density);
            miniBrightnessControl.setLayoutParams(miniBrightnessLp);
            miniBrightnessControl.setClickable(true);

            TextView miniBrightnessLabel = new TextView(activity);
            miniBrightnessLabel.setText("☀️");
            miniBrightnessLabel.setTextColor(Color.WHITE);
            miniBrightnessLabel.setTextSize(16f);
            miniBrightnessLabel.setGravity(Gravity.CENTER);
            miniBrightnessControl.addView(miniBrightnessLabel);

            SeekBar miniBrightnessSeekBar = new SeekBar(activity);
            miniBrightnessSeekBar.setMax(100);
            // Starts from this window's own brightness; a negative value there means no override,
            // so the system setting is read and mapped from 0..255 to 0..1, with 0.5 when it can't
            // be read. Example: a system value of 128 gives 0.502 and a thumb at 50.
            float miniCurrentBrightness = -1.0f;
            if (miniDialog.getWindow() != null) {
                miniCurrentBrightness = miniDialog.getWindow().getAttributes().screenBrightness;
            }
            if (miniCurrentBrightness < 0) {
                try {
                    miniCurrentBrightness = android.provider.Settings.System.getInt(activity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
                } catch (Exception e) {
                    miniCurrentBrightness = 0.5f;
                }
            }
            miniBrightnessSeekBar.setProgress((int) (miniCurrentBrightness * 100));
            miniBrightnessSeekBar.setRotation(270);
            LinearLayout.LayoutParams miniBrightnessSeekLp = new LinearLayout.LayoutParams((int)(110 * density), LinearLayout.LayoutParams.WRAP_CONTENT);
            miniBrightnessSeekLp.topMargin = (int)(36 * density);
            miniBrightnessSeekBar.setLayoutParams(miniBrightnessSeekLp);
            miniBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (miniDialog.getWindow() != null) {
                            WindowManager.LayoutParams lp = miniDialog.getWindow().getAttributes();
                            // Changes apply only to this dialog's window attributes; progress is
                            // raised to at least 1, so brightness ranges from 0.01 to 1.0 and
                            // never reaches 0.
                            lp.screenBrightness = Math.max(progress, 1) / 100f;
                            miniDialog.getWindow().setAttributes(lp);
                        }
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            miniBrightnessControl.addView(miniBrightnessSeekBar);
            root.addView(miniBrightnessControl);

            // Floating report button; pauses playback when used
            if (activity instanceof com.evdedex.ChatActivity) {
                com.evdedex.ChatActivity chatAct = (com.evdedex.ChatActivity) activity;
                if (chatAct.targetId != null && !chatAct.targetId.trim().isEmpty() && !chatAct.isTargetBlocked()) {
                    String targetId = chatAct.targetId;
                    String targetName = chatAct.targetName;
                    // The callback handed over pauses a prepared, playing video and resets the
                    // play glyph.
                    android.widget.ImageButton btnReport = com.evdedex.ChatActionMenuHelper.createReportIllegalFloatingButton(activity, targetId, targetName, root, () -> {
                        if (isPrepared[0] && player[0] != null && player[0].isPlaying()) {
                            try { player[0].pause(); btnPlayPause.setText("▶"); } catch (Throwable t) {}
                        }
                    }, null);
                    if (btnReport != null) {
                        root.addView(btnReport);
                        btnReport.bringToFront();
                    }
                }
            }

            // Auto hide UI panels on single tap:
            final boolean[] areControlsVisible = new boolean[]{true};
            // Each click flips all four panels between VISIBLE and GONE together; it is set on
            // both root and the TextureView so clicks on the video reach it.
            View.OnClickListener toggleControlsListener = vToggle -> {
                areControlsVisible[0] = !areControlsVisible[0];
                int vis = areControlsVisible[0] ? View.VISIBLE : View.GONE;
                if (seekRow != null) seekRow.setVisibility(vis);
                if (ctrlRow != null) ctrlRow.setVisibility(vis);
                if (miniVolumeControl != null) miniVolumeControl.setVisibility(vis);
                if (miniBrightnessControl != null) miniBrightnessControl.setVisibility(vis);
            };
            root.setOnClickListener(toggleControlsListener);
            tvVideo.setOnClickListener(toggleControlsListener);

            // Progress sync handler (every 300ms)
            final Handler loopHandler = new Handler(Looper.getMainLooper());
            // Reschedules every 300 ms for as long as the dialog is showing, even when paused, but
            // touches views only while playing. The thumb moves on every tick; the time label
            // changes once per new whole second.
            final Runnable loopRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isPrepared[0] && player[0] != null && player[0].isPlaying()) {
                            int cur = player[0].getCurrentPosition();
                            int curSec = cur / 1000;
                            if (curSec != lastReportedSec[0]) {
                                lastReportedSec[0] = curSec;
                                sbSeek.setProgress(cur);
                                tvCurrentTime.setText(formatTimeSimple(cur));
                            } else {
                                sbSeek.setProgress(cur);
                            }
                        }
                    } catch (Throwable t) {}
                    if (miniDialog.isShowing()) loopHandler.postDelayed(this, 300);
                }
            };

            // Read the video rotation on a background thread
            new Thread(() -> {
                // Rotation is read from the file's metadata off the UI thread into nativeRot;
                // parse or read failures leave 0. The aspect step reads the value whenever it next
                // runs, so the rotation counts only once this thread has stored it.
                android.media.MediaMetadataRetriever retriever = null;
                try {
                    retriever = new android.media.MediaMetadataRetriever();
                    retriever.setDataSource(videoFile.getAbsolutePath());
                    String rotStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    if (rotStr != null) {
                        nativeRot[0] = Integer.parseInt(rotStr);
                    }
                } catch (Throwable t) {
                    // Ignore
                } finally {
                    try {
                        if (retriever != null) retriever.release();
                    } catch (Throwable t) {}
                }
            }).start();

            // Creates the player once the surface is available
            tvVideo.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // Each new texture gets a new Surface, with the previous one released first;
                    // the player is then created or re-pointed on a worker thread.
                    if (surfaceRef[0] != null) try { surfaceRef[0].release(); } catch (Throwable t) {}
                    surfaceRef[0] = new Surface(surface);
                    
                    new Thread(() -> {
                        // Locks the same array as the dismiss teardown, so creation and release
                        // never overlap, and returns at once if the dialog has already been
                        // dismissed.
                        synchronized (player) {
                        if (isDismissed[0]) return;
                        try {
                            // Player already exists: only reattach the new surface
                            if (player[0] != null) {
                                if (surfaceRef[0] != null && surfaceRef[0].isValid()) {
                                    player[0].setSurface(surfaceRef[0]);
                                }
                                // Reapplies the known video size and rotation on the UI thread for
                                // the new texture.
                                if (nativeW[0] > 0 && nativeH[0] > 0) {
                                    activity.runOnUiThread(() -> StatusCanvasManager.adjustTextureViewAspectRatio(tvVideo, nativeW[0], nativeH[0], nativeRot[0]));
                                }
                                return;
                            }
                            
                            player[0] = new MediaPlayer();
                            fis[0] = new java.io.FileInputStream(videoFile);
                            player[0].setDataSource(fis[0].getFD());
                            player[0].setAudioStreamType(AudioManager.STREAM_MUSIC);
                            if (surfaceRef[0] != null && surfaceRef[0].isValid()) {
                                player[0].setSurface(surfaceRef[0]);
                            }
                            // Posted to the UI thread because it touches views: records the video
                            // size, applies the aspect ratio with the stored rotation, sets the
                            // seek range and total time, reattaches the current surface in case it
                            // changed during preparation, starts playback and starts the progress
                            // loop.
                            player[0].setOnPreparedListener(mp -> activity.runOnUiThread(() -> {
                                try {
                                    isPrepared[0] = true;
                                    nativeW[0] = mp.getVideoWidth();
                                    nativeH[0] = mp.getVideoHeight();
                                    if (nativeW[0] > 0 && nativeH[0] > 0) {
                                        StatusCanvasManager.adjustTextureViewAspectRatio(tvVideo, nativeW[0], nativeH[0], nativeRot[0]);
                                    }
                                    int dur = mp.getDuration();
                                    cachedTotalDurationMs[0] = dur;
                                    sbSeek.setMax(dur);
                                    tvTotalTime.setText(formatTimeSimple(dur));
                                    
                                    if (surfaceRef[0] != null && surfaceRef[0].isValid()) mp.setSurface(surfaceRef[0]);
                                    mp.start();
                                    btnPlayPause.setText("❚❚");
                                    loopHandler.post(loopRunnable);
                                } catch (Throwable ignored) {}
                            }));
                            player[0].setOnCompletionListener(mp -> activity.runOnUiThread(() -> {
                                try {
                                    btnPlayPause.setText("▶");
                                    sbSeek.setProgress(sbSeek.getMax());
                                } catch (Throwable ignored) {}
                            }));
                            // Errors are logged and reported as handled by returning true, which
                            // keeps MediaPlayer from also calling the completion listener.
                            player[0].setOnErrorListener((mp, what, extra) -> {
                                Log.w(TAG, "MiniPlayer onError what=" + what + " extra=" + extra);
                                return true;
                            });
                            player[0].prepareAsync();
                        } catch (Throwable t) {
                            Log.e(TAG, "Mini video player init error: " + t.getMessage());
                        }
                        }
                    }).start();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    if (nativeW[0] > 0 && nativeH[0] > 0) {
                        StatusCanvasManager.adjustTextureViewAspectRatio(tvVideo, nativeW[0], nativeH[0], nativeRot[0]);
                    }
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // The player is detached before the surface is released so it never draws into
                    // a released surface; returning true lets the TextureView release the
                    // SurfaceTexture itself.
                    if (player[0] != null) try { player[0].setSurface(null); } catch (Throwable t) {}
                    if (surfaceRef[0] != null) {
                        try { surfaceRef[0].release(); } catch (Throwable t) {}
                        surfaceRef[0] = null;
                    }
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
            });

            // Control listeners
            btnPlayPause.setOnClickListener(v -> {
                try {
                    if (isPrepared[0] && player[0] != null) {
                        if (player[0].isPlaying()) {
                            player[0].pause();
                            btnPlayPause.setText("▶");
                        } else {
                            player[0].start();
                            btnPlayPause.setText("❚❚");
                            loopHandler.post(loopRunnable);
                        }
                    }
                } catch (Throwable t) {}
            });

            btnRewind.setOnClickListener(v -> {
                try {
                    if (isPrepared[0] && player[0] != null) {
                        // Rewind steps back 5,000 ms, never below 0. Example: at 3,200 ms it seeks
                        // to 0.
                        int pos = player[0].getCurrentPosition() - 5000;
                        player[0].seekTo(Math.max(0, pos));
                        sbSeek.setProgress(Math.max(0, pos));
                    }
                } catch (Throwable t) {}
            });

            btnFastFwd.setOnClickListener(v -> {
                try {
                    if (isPrepared[0] && player[0] != null) {
                        // Fast-forward adds 5,000 ms to the current position and seeks there,
                        // moving the thumb to the same value.
                        int pos = player[0].getCurrentPosition() + 5000;
                        player[0].seekTo(pos);
                        sbSeek.setProgress(pos);
                    }
                } catch (Throwable t) {}
            });

            btnStop.setOnClickListener(v -> {
                try {
                    // Stop pauses and rewinds to 0 instead of calling stop(), so the player stays
                    // prepared and Play can resume without preparing again.
                    if (isPrepared[0] && player[0] != null) {
                        player[0].pause();
                        player[0].seekTo(0);
                        sbSeek.setProgress(0);
                        tvCurrentTime.setText("00:00");
                        btnPlayPause.setText("▶");
                    }
                } catch (Throwable t) {}
            });

            // Seek bar interaction listener
            sbSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // While dragging only the time label follows the thumb; the actual seek waits
                    // for release.
                    if (fromUser) {
                        tvCurrentTime.setText(formatTimeSimple(progress));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // The progress loop is removed during the drag so it doesn't move the thumb
                    // under the finger, and posted again after the seek.
                    loopHandler.removeCallbacks(loopRunnable);
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        if (isPrepared[0] && player[0] != null) {
                            player[0].seekTo(seekBar.getProgress());
                        }
                    } catch (Throwable t) {}
                    loopHandler.post(loopRunnable);
                }
            });

            // Cancel + Select buttons
            btnCancel.setOnClickListener(v -> miniDialog.dismiss());

            // Closes this dialog, then the parent if showing, then calls back, so the callback
            // runs with both closed.
            btnSelect.setOnClickListener(v -> {
                miniDialog.dismiss();
                if (parentDialogToDismiss != null && parentDialogToDismiss.isShowing()) {
                    try { parentDialogToDismiss.dismiss(); } catch (Throwable t) {}
                }
                if (onSelectCallback != null) {
                    onSelectCallback.onSaved(videoFile);
                }
            });

            miniDialog.setOnDismissListener(dialog -> {
                // The UI-side loop stops first; the worker then sets isDismissed under the player
                // lock, so a creation thread waiting on that lock returns without building a new
                // player.
                loopHandler.removeCallbacks(loopRunnable);
                // Release the player, stream and surface on a background thread
                new Thread(() -> {
                    synchronized (player) {
                    isDismissed[0] = true;
                    if (player[0] != null) {
                        try {
                            if (player[0].isPlaying()) player[0].stop();
                            player[0].setSurface(null);
                            player[0].reset();
                            player[0].release();
                        } catch (Throwable t) {}
                        player[0] = null;
                    }
                    if (fis[0] != null) {
                        try { fis[0].close(); } catch (Throwable t) {}
                        fis[0] = null;
                    }
                    if (surfaceRef[0] != null) {
                        try { surfaceRef[0].release(); } catch (Throwable t) {}
                        surfaceRef[0] = null;
                    }
                    }
                }).start();
            });

            miniDialog.setContentView(root);
            if (miniDialog.getWindow() != null) {
                miniDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                miniDialog.getWindow().setLayout(dialogW, dialogH);
            }
            try {
                miniDialog.show();
                requestNavBarInsets(root);
            } catch (Exception ignored) {}
            return;
        }
    }

    /**
     * Formats milliseconds as two-digit minutes and seconds; minutes wrap at 60 and hours are not
     * shown. Example: 125,000 ms gives 02:05, and so does 3,725,000 ms.
     */
    private static String formatTimeSimple(int ms) {
        int s = (ms / 1000) % 60, m = (ms / 60000) % 60;
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Stops and releases the static inline player and removes its progress task; with no player it
     * only clears the fields. The pickers, the audio dialog and the video dialog call it before
     * starting.
     */
    public static void stopInlineAudio() {
        if (inlineAudioRunnable != null) {
            inlineAudioHandler.removeCallbacks(inlineAudioRunnable);
            inlineAudioRunnable = null;
        }
        if (inlineAudioPlayer != null) {
            try {
                // Errors during teardown are swallowed and the field is nulled regardless, so the
                // next audio dialog creates a fresh player.
                if (inlineAudioPlayer.isPlaying()) inlineAudioPlayer.stop();
                inlineAudioPlayer.reset();
                inlineAudioPlayer.release();
            } catch (Exception ignored) {}
            inlineAudioPlayer = null;
        }
        currentPlayingAudioPath = null;
    }

    // --- Interactive Full-Screen Cropper for Profile & Background Pictures ---
    public static void openCropper(AppCompatActivity ctx, File file, String outputFileName, FileCallback cb) {
        // Full-screen cropper. An output name containing bg_chat selects a rectangle at the
        // screen's aspect ratio; any other name gives a centred circle and a circular avatar. The
        // image is decoded near screen size on a worker thread, then fitted under the overlay on
        // the UI thread; pinching scales between 0.3 and 5 times the decoded bitmap and one-finger
        // drags pan. Crop maps the overlay rectangle back to bitmap pixels, writes PNG or JPEG
        // under outputFileName in the files directory on another thread, and reports through cb on
        // the UI thread.
        if (ctx == null || ctx.isFinishing()) return;
        if (ctx.isDestroyed()) return;

        boolean isBackgroundCrop = (outputFileName != null && outputFileName.contains("bg_chat"));

        Dialog d = new Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        float density = ctx.getResources().getDisplayMetrics().density;
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        FrameLayout rootLayout = new FrameLayout(ctx);
        rootLayout.setBackgroundColor(Color.BLACK);

        ImageView ivPreview = new ImageView(ctx);
        ivPreview.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        ivPreview.setScaleType(ImageView.ScaleType.MATRIX);
        rootLayout.addView(ivPreview);

        InteractiveCropOverlayView cropOverlay = new InteractiveCropOverlayView(ctx);
        cropOverlay.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        rootLayout.addView(cropOverlay);

        int baseActionBottomPadding = (int) (24 * density);
        // The first bottom padding uses CustomKeyboardManager's inset alone; the insets listener
        // below raises it once real insets arrive.
        int detectedNavBarBottom = CustomKeyboardManager.getBottomNavigationInset(ctx);
        
        // Action row padded with the base padding plus the navigation bar inset
        LinearLayout actionRow = new LinearLayout(ctx);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER);
        actionRow.setPadding(0, 0, 0, baseActionBottomPadding + detectedNavBarBottom);
        FrameLayout.LayoutParams actLp = new FrameLayout.LayoutParams(-1, -2);
        actLp.gravity = Gravity.BOTTOM;
        actionRow.setLayoutParams(actLp);

        int btnWidth = (int) (120 * density);
        int btnHeight = (int) (44 * density);

        Button btnCancel = new Button(ctx);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(ctx, true));
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(btnWidth, btnHeight);
        cLp.rightMargin = (int) (14 * density);
        btnCancel.setLayoutParams(cLp);
        btnCancel.setOnClickListener(v -> d.dismiss());
        actionRow.addView(btnCancel);

        Button btnCrop = new Button(ctx);
        btnCrop.setText("Crop");
        btnCrop.setTextColor(Color.WHITE);
        btnCrop.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnCrop.setBackground(GlassDialog.get3DBlueButtonDrawable(ctx, true));
        btnCrop.setLayoutParams(new LinearLayout.LayoutParams(btnWidth, btnHeight));
        actionRow.addView(btnCrop);

        rootLayout.addView(actionRow);

        // Bottom padding follows the largest of the detected, navigation bar and gesture insets
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            int navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            int gestureBottom = insets.getInsets(WindowInsetsCompat.Type.systemGestures()).bottom;
            int safeBottom = Math.max(detectedNavBarBottom, Math.max(navBottom, gestureBottom));
            actionRow.setPadding(0, 0, 0, baseActionBottomPadding + safeBottom);
            return insets;
        });

        // Decode the image on a background thread
        new Thread(() -> {
            Bitmap orientedBmpTemp = null;
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                // The sampling target is the screen size, so a large photo decodes near display
                // resolution and the cropped output is limited to that resolution too.
                opts.inSampleSize = calculateInSampleSize(opts, dm.widthPixels, dm.heightPixels);
                opts.inJustDecodeBounds = false;
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap rawLoadedBmp = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                orientedBmpTemp = (rawLoadedBmp != null) ? ChatImageHelper.rotateBitmapIfRequired(rawLoadedBmp, file) : null;
            } catch (Throwable t) {
                Log.e(TAG, "Decode preview error: " + t.getMessage());
            }
            final Bitmap orientedBmp = orientedBmpTemp;

            ctx.runOnUiThread(() -> {
                // A decode failure of any kind ends here with a notice and the dialog closed.
                if (orientedBmp == null) {
                    GlassDialog.showTransientInfo(ctx, "Failed to load image for cropping.");
                    try { d.dismiss(); } catch (Throwable t) {}
                    return;
                }
                ivPreview.setImageBitmap(orientedBmp);

                final Matrix imageMatrix = new Matrix();
                final float[] currentScale = {1.0f};

                // Initialize dynamic cropping boundaries and layout scales
                Runnable initLayoutAndDrawCrop = () -> {
                    // Runs after layout through post, when the image view has its size; it places
                    // the crop shape, sets the starting scale and positions the image.
                    int vW = ivPreview.getWidth();
                    int vH = ivPreview.getHeight();
                    int bW = orientedBmp.getWidth();
                    int bH = orientedBmp.getHeight();

                    // Rectangle: 85 percent of the view width at the screen's aspect ratio,
                    // reduced to 80 percent of the view height if taller. Example: a 1080x2400
                    // screen and view give ratio 0.45 and 918x2040, clamped to 864x1920 at (108,
                    // 240). The image is scaled by the larger of the two ratios so it covers the
                    // rectangle, then centred in the view.
                    if (isBackgroundCrop) {
                        // Crop rectangle with the screen aspect ratio
                        float screenRatio = (float) dm.widthPixels / dm.heightPixels;
                        float targetCropW = vW * 0.85f;
                        float targetCropH = targetCropW / screenRatio;
                        
                        if (targetCropH > vH * 0.80f) {
                            targetCropH = vH * 0.80f;
                            targetCropW = targetCropH * screenRatio;
                        }
                        float cLeft = (vW - targetCropW) / 2f;
                        float cTop = (vH - targetCropH) / 2f;
                        float cRight = cLeft + targetCropW;
                        float cBottom = cTop + targetCropH;
                        cropOverlay.initProportionalRectangle(cLeft, cTop, cRight, cBottom);

                        // Center crop aspect ratio scaling
                        float scale = Math.max(targetCropW / bW, targetCropH / bH);
                        currentScale[0] = scale;

                        imageMatrix.reset();
                        imageMatrix.postScale(scale, scale);
                        float transX = (vW - bW * scale) / 2f;
                        float transY = (vH - bH * scale) / 2f;
                        imageMatrix.postTranslate(transX, transY);
                    } else {
                        // Circular profile crop
                        float cx = vW / 2f;
                        // The circle radius is 38 percent of the smaller view side, 410 px on a
                        // 1080 px wide view. The scale makes the bitmap's shorter side span the
                        // diameter: a 1000x800 bitmap gets max(0.82, 1.026) = 1.026.
                        float cy = vH / 2f;
                        float radius = Math.min(vW, vH) * 0.38f;
                        cropOverlay.initStaticCircle(cx, cy, radius);

                        // Scale so the image covers the circle, centered on it
                        float scale = Math.max((float) (radius * 2) / bW, (float) (radius * 2) / bH);
                        // currentScale holds the absolute scale from decoded pixels, not a ratio
                        // to the start, so the 0.3 to 5.0 limits in onScale are measured against
                        // the decoded bitmap.
                        currentScale[0] = scale;

                        imageMatrix.reset();
                        imageMatrix.postScale(scale, scale);
                        float transX = (cx - bW * scale / 2f);
                        float transY = (cy - bH * scale / 2f);
                        imageMatrix.postTranslate(transX, transY);
                    }
                    ivPreview.setImageMatrix(imageMatrix);
                    ivPreview.invalidate();
                };
                ivPreview.post(initLayoutAndDrawCrop);

                // Gesture detector for pinch zooming and panning
                ScaleGestureDetector scaleDetector = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float factor = detector.getScaleFactor();
                        float targetScale = currentScale[0] * factor;
                        if (targetScale >= 0.3f && targetScale <= 5.0f) {
                            currentScale[0] = targetScale;
                            imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                            ivPreview.setImageMatrix(imageMatrix);
                            ivPreview.invalidate();
                        }
                        return true;
                    }
                });

                final PointF lastTouch = new PointF();
                // The listener sits on the overlay, the topmost full-size view, and moves the
                // image matrix beneath it; the crop shape itself never moves. Dragging is ignored
                // during a pinch or with more than one finger.
                cropOverlay.setOnTouchListener((vTouch, ev) -> {
                    scaleDetector.onTouchEvent(ev);
                    switch (ev.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            lastTouch.set(ev.getX(), ev.getY());
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (!scaleDetector.isInProgress() && ev.getPointerCount() == 1) {
                                float dx = ev.getX() - lastTouch.x;
                                float dy = ev.getY() - lastTouch.y;
                                imageMatrix.postTranslate(dx, dy);
                                ivPreview.setImageMatrix(imageMatrix);
                                ivPreview.invalidate();
                                lastTouch.set(ev.getX(), ev.getY());
                            }
                            break;
                    }
                    return true;
                });

                btnCrop.setOnClickListener(vClick -> {
                    // Both buttons are disabled before the work starts, so a second Crop or a
                    // Cancel cannot run during processing.
                    btnCrop.setEnabled(false);
                    btnCancel.setEnabled(false);
                    btnCrop.setText("Processing...");
                    new Thread(() -> {
                        File outCroppedFile = null;
                        try {
                            Matrix inverseMatrix = new Matrix();
                            // A positive scale plus translation cannot give a singular matrix, so
                            // the inverse exists; mapRect then yields the crop area in
                            // decoded-bitmap pixels.
                            imageMatrix.invert(inverseMatrix);

                            RectF cropRectOnBitmap = new RectF();
                            inverseMatrix.mapRect(cropRectOnBitmap, cropOverlay.cropRect);

                            int bW = orientedBmp.getWidth();
                            int bH = orientedBmp.getHeight();
                            // Clamped to the bitmap so overlay area outside the image is cut off:
                            // x and y to the last pixel, width and height to what remains and at
                            // least 1. Example: a rect spanning -20 to 380 on a 300-wide bitmap
                            // gives x 0 and width 300.
                            int cropX = Math.max(0, Math.min(bW - 1, (int) cropRectOnBitmap.left));
                            int cropY = Math.max(0, Math.min(bH - 1, (int) cropRectOnBitmap.top));
                            int cropW = Math.max(1, Math.min(bW - cropX, (int) cropRectOnBitmap.width()));
                            int cropH = Math.max(1, Math.min(bH - cropY, (int) cropRectOnBitmap.height()));

                            Bitmap croppedResultBmp;
                            if (isBackgroundCrop) {
                                croppedResultBmp = Bitmap.createBitmap(orientedBmp, cropX, cropY, cropW, cropH);
                            } else {
                                // Square crop for the circular avatar
                                int squareDim = Math.min(cropW, cropH);
                                // The square uses the shorter of the two clamped sides from the
                                // same top-left corner, and the circular mask is applied to it.
                                Bitmap squareBmp = Bitmap.createBitmap(orientedBmp, cropX, cropY, squareDim, squareDim);
                                croppedResultBmp = getCircularBitmap(squareBmp);
                                // As in getCachedCircularAvatar, the square is recycled only when
                                // the mask produced a new bitmap.
                                if (croppedResultBmp != squareBmp && squareBmp != null && !squareBmp.isRecycled()) {
                                    squareBmp.recycle();
                                }
                            }

                            File finalTargetFile = new File(ctx.getFilesDir(), outputFileName);
                            // The old file is deleted and the new one written directly under the
                            // final name, with no temporary file.
                            if (finalTargetFile.exists()) finalTargetFile.delete();
                            outCroppedFile = finalTargetFile;

                            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(outCroppedFile)) {
                                // Format follows the name: .png writes PNG, where the quality
                                // value is ignored, and anything else JPEG at 95.
                                if (outputFileName.endsWith(".png")) {
                                    croppedResultBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                } else {
                                    croppedResultBmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                                }
                                fos.flush();
                            }

                            // For names containing profile the other extension's profile file is
                            // deleted, so profile.jpg and profile.png don't both remain; a profile
                            // name ending in neither deletes profile.jpg.
                            if (outputFileName.contains("profile")) {
                                File altOldFile = null;
                                if (outputFileName.endsWith(".jpg")) {
                                    altOldFile = new File(ctx.getFilesDir(), "profile.png");
                                } else {
                                    altOldFile = new File(ctx.getFilesDir(), "profile.jpg");
                                }
                                if (altOldFile.exists()) altOldFile.delete();
                            }

                            if (croppedResultBmp != null && !croppedResultBmp.isRecycled()) croppedResultBmp.recycle();
                        } catch (Throwable t) {
                            Log.e(TAG, "Crop error: " + t.getMessage(), t);
                        }
                        // After a failure outCroppedFile may still name the target; the UI step
                        // accepts it only if it exists and is non-empty.
                        final File fFinal = outCroppedFile;
                        ctx.runOnUiThread(() -> {
                            // The view lets go of the bitmap before it is recycled, both on the UI
                            // thread, so the view never draws a recycled bitmap.
                            try { ivPreview.setImageBitmap(null); } catch (Throwable t) {}
                            if (orientedBmp != null && !orientedBmp.isRecycled()) orientedBmp.recycle();
                            try { d.dismiss(); } catch (Throwable t) {}
                            // Success needs an existing, non-empty file and a callback; names
                            // containing profile also call
                            // ThemeHelper.notifyProfileChangedGlobally before cb.
                            if (fFinal != null && fFinal.exists() && fFinal.length() > 0 && cb != null) {
                                if (outputFileName.contains("profile")) {
                                    ThemeHelper.notifyProfileChangedGlobally(ctx);
                                }
                                cb.onSaved(fFinal);
                            } else {
                                GlassDialog.showTransientInfo(ctx, "Failed to crop image.");
                            }
                        });
                    }).start();
                });
            });
        }).start();

        // Clears the preview image on every dismissal, Cancel and back press included.
        d.setOnDismissListener(dialog -> {
            try { ivPreview.setImageBitmap(null); } catch (Throwable t) {}
        });
        d.setContentView(rootLayout);
        try {
            d.show(); 
            // Insets are requested after show so the listener above sees the attached window's
            // insets.
            ViewCompat.requestApplyInsets(rootLayout);
        } catch (Exception e) {}
    }

    /**
     * Single-result callback used by the picker, the cropper, the selfie path and the video Select
     * button.
     */
    public interface FileCallback { void onSaved(File f); }
    /**
     * Multi-result callback that openMultiFilePicker hands straight to MediaPickerHelper.
     */
    public interface MultiFileCallback { void onFilesSelected(ArrayList<File> files); }

    // Overlay drawing the dimmed mask and the crop border
    public static class InteractiveCropOverlayView extends View {
        /**
         * The mode flag picks the shape, the circle fields describe the circle, and cropRect is
         * what openCropper reads as the crop area in view coordinates; in circle mode it is the
         * circle's bounding square.
         */
        public boolean isRectangularMode = false;
        public float circleCenterX = 0f, circleCenterY = 0f, circleRadius = 0f;
        public RectF cropRect = new RectF();

        private final Paint pDarkOverlay = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path maskPath = new Path();
        private final float density;

        /**
         * The border stroke is 2.5 dp converted to pixels once, at construction.
         */
        public InteractiveCropOverlayView(Context ctx) {
            super(ctx);
            density = ctx.getResources().getDisplayMetrics().density;
            pDarkOverlay.setColor(Color.parseColor("#B3000000"));
            pDarkOverlay.setStyle(Paint.Style.FILL);

            pBorder.setColor(Color.parseColor("#00D2C4"));
            pBorder.setStyle(Paint.Style.STROKE);
            pBorder.setStrokeWidth(2.5f * density);
        }

        /**
         * Switches to circle mode and sets cropRect to the bounding square; centre (540, 1200)
         * with radius 410 gives (130, 790)-(950, 1610). invalidate schedules a redraw.
         */
        public void initStaticCircle(float cx, float cy, float radius) {
            isRectangularMode = false;
            circleCenterX = cx;
            circleCenterY = cy;
            circleRadius = radius;
            cropRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
            invalidate();
        }

        /**
         * Switches to rectangle mode; the rectangle is used as given, without ordering or bounds
         * checks.
         */
        public void initProportionalRectangle(float left, float top, float right, float bottom) {
            isRectangularMode = true;
            cropRect.set(left, top, right, bottom);
            invalidate();
        }

        /**
         * Draws the dim mask as a full-view rectangle plus the crop shape with EVEN_ODD fill, so
         * the overlap stays unpainted and the image shows through, then strokes the border. The
         * path is rebuilt on every draw. In circle mode nothing is drawn until a positive radius
         * is set; in rectangle mode an empty rect dims the whole view.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;

            maskPath.reset();
            maskPath.setFillType(Path.FillType.EVEN_ODD);
            maskPath.addRect(0, 0, w, h, Path.Direction.CW);

            if (isRectangularMode) {
                maskPath.addRect(cropRect, Path.Direction.CW);
                canvas.drawPath(maskPath, pDarkOverlay);
                canvas.drawRect(cropRect, pBorder);
            } else {
                if (circleRadius <= 0f) return;
                maskPath.addCircle(circleCenterX, circleCenterY, circleRadius, Path.Direction.CW);
                canvas.drawPath(maskPath, pDarkOverlay);
                canvas.drawCircle(circleCenterX, circleCenterY, circleRadius, pBorder);
            }
        }
    }
}
