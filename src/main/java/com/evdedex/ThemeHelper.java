/*
 * Holds the app's shared theming helpers. It saves a picked chat background as a size-limited JPEG
 * and loads the chat background and the user's circular avatar off the UI thread. It also builds
 * the button, border and panel drawables and animates the sidebar selection indicator. The
 * background and avatar loaders each keep a static bitmap plus the file timestamp it was decoded
 * from, so a later load of an unchanged file reuses the bitmap without decoding.
 * invalidateBackgroundCache and invalidateProfileCache reset these caches, and saveBackgroundAsJpg
 * and notifyProfileChangedGlobally call them after a change so the next load decodes again.
 */
package com.evdedex;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public class ThemeHelper {

    /**
     * Timestamp of the profile file that cachedProfileBitmap was decoded from; -1 means nothing is
     * cached. Volatile because loader threads write it and the UI thread reads it.
     */
    private static volatile long lastProfileFileModified = -1;
    private static volatile Bitmap cachedProfileBitmap = null;
    /**
     * Timestamp of the background file behind cachedBgBitmap, with the same -1 meaning and the
     * same cross-thread use as the profile pair.
     */
    private static volatile long lastBgModified = -1;
    private static volatile Bitmap cachedBgBitmap = null;

    public static int getDialogBodyTextColor(boolean isDark) {
        return isDark ? Color.parseColor("#CBD5E1") : Color.BLACK;
    }

    /**
     * Copies src to dst byte for byte in 8 KB chunks, overwriting dst. Null arguments and a src
     * equal to dst by absolute path are silent no-ops, the latter because opening dst for writing
     * would truncate the very file being read. Both streams close through try-with-resources, and
     * any IOException goes to the caller.
     */
    public static void copyFile(java.io.File src, java.io.File dst) throws java.io.IOException {
        if (src == null || dst == null) return;
        if (src.getAbsolutePath().equals(dst.getAbsolutePath())) return;
        try (java.io.InputStream in = new java.io.FileInputStream(src);
             java.io.OutputStream out = new java.io.FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
        }
    }

    /**
     * Decodes src, shrinks it to fit the screen, JPEG-encodes it under targetMaxBytes and writes
     * it to dst, returning true only once the bytes are written. Every earlier failure returns
     * false, including an image still over the limit after all quality and size reductions. dst is
     * opened only after that size check passes.
     */
    public static boolean saveBackgroundAsJpg(Context ctx, java.io.File src, java.io.File dst, int targetMaxBytes) {
        if (ctx == null || src == null || dst == null) return false;
        if (!src.exists() || src.length() == 0) return false;

        try {
            android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            // The request size passed to UIManager.calculateInSampleSize is never below 720x1280,
            // even on smaller screens.
            int reqWidth = Math.max(720, dm.widthPixels);
            int reqHeight = Math.max(1280, dm.heightPixels);
            android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
            // First pass reads only the dimensions without allocating pixels; an unreadable or
            // non-image file leaves them unset and the method returns false.
            bounds.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(src.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;

            android.graphics.BitmapFactory.Options decodeOpts = new android.graphics.BitmapFactory.Options();
            decodeOpts.inSampleSize = UIManager.calculateInSampleSize(bounds, reqWidth, reqHeight);
            // RGB_565 uses half the memory per pixel of ARGB_8888 and drops alpha, which JPEG
            // cannot store anyway.
            decodeOpts.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;

            android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(src.getAbsolutePath(), decodeOpts);
            if (bitmap == null) return false;

            // Caps the longest side at the larger of 1600 and the screen's longest side. On a
            // 1080x2400 screen maxDim is 2400, so a 3000x4000 decode is scaled by 0.6 to
            // 1800x2400, while a 1200x1600 decode is left alone.
            int maxDim = Math.max(1600, Math.max(dm.widthPixels, dm.heightPixels));
            int currentMax = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (currentMax > maxDim) {
                float scale = (float) maxDim / (float) currentMax;
                int targetW = Math.max(1, Math.round(bitmap.getWidth() * scale));
                int targetH = Math.max(1, Math.round(bitmap.getHeight() * scale));
                android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);
                // createScaledBitmap returns the source object when no resize is needed, so only a
                // genuinely new bitmap replaces the reference.
                if (scaled != null && scaled != bitmap) {
                    bitmap = scaled;
                }
            }

            byte[] best = compressJpegWithinLimit(bitmap, targetMaxBytes);
            if (best == null) return false;

            // If even the lowest quality is too big, shrink by 10% per side and re-encode, at most
            // six times and never once the longest side is 640 or less. Six rounds take a 2400 px
            // side to about 0.9^6 ≈ 0.53 of it, roughly 1275 px.
            int attempts = 0;
            while (best.length > targetMaxBytes && attempts < 6) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                int longest = Math.max(w, h);
                if (longest <= 640) break;

                float downScale = 0.90f;
                int sw = Math.max(1, Math.round(w * downScale));
                int sh = Math.max(1, Math.round(h * downScale));
                android.graphics.Bitmap scaledDown = android.graphics.Bitmap.createScaledBitmap(bitmap, sw, sh, true);
                if (scaledDown == null || scaledDown == bitmap) break;

                bitmap = scaledDown;
                best = compressJpegWithinLimit(bitmap, targetMaxBytes);
                if (best == null) return false;
                attempts++;
            }

            // Still over the limit after every round: report failure rather than write an
            // oversized file.
            if (best.length > targetMaxBytes) {
                return false;
            }

            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(dst)) {
                fos.write(best);
                fos.flush();
            }

            // loadBackgroundImage looks for bg_chat.png before bg_chat.jpg, so a leftover PNG
            // would keep being shown instead of a newly written JPEG; it is deleted unless it is
            // the very file just written.
            java.io.File legacy = new java.io.File(ctx.getFilesDir(), "bg_chat.png");
            if (!dst.getAbsolutePath().equals(legacy.getAbsolutePath())) {
                if (legacy.exists()) {
                    legacy.delete();
                }
            }

            // Drops the in-memory background so the next loadBackgroundImage decodes the new file
            // instead of reusing the old bitmap.
            invalidateBackgroundCache();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Encodes at quality 92, 86, 80 and so on down to 50 (eight tries; the next step, 44, is below
     * the floor of 45) and returns the first encoding within targetMaxBytes. If none fits, it
     * returns the smallest one produced so the caller can compare its length and decide to shrink.
     * It returns null only when every compress call fails.
     */
    private static byte[] compressJpegWithinLimit(android.graphics.Bitmap bitmap, int targetMaxBytes) {
        byte[] best = null;
        int quality = 92;
        while (quality >= 45) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            if (bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, out)) {
                byte[] data = out.toByteArray();
                if (best == null || data.length < best.length) {
                    best = data;
                }
                if (data.length <= targetMaxBytes) {
                    return best;
                }
            }
            quality -= 6;
        }
        return best;
    }

    /**
     * Resets the avatar memory cache so the next loadProfileImage decodes the file again.
     */
    public static synchronized void invalidateProfileCache() {
        lastProfileFileModified = -1;
        cachedProfileBitmap = null;
    }

    /**
     * Clears the local avatar cache before broadcasting, so receivers that reload on these
     * broadcasts decode the new picture. setPackage limits both CM_PROFILE_CHANGED and
     * CM_CONTACTS_UPDATE to this app's own receivers. A null context does nothing.
     */
    public static void notifyProfileChangedGlobally(Context ctx) {
        if (ctx == null) return;
        invalidateProfileCache();
        // Clear the avatar cache so the previous avatar is not reused.
        UIManager.clearAllAvatarCache();

        android.content.Intent intent = new android.content.Intent("CM_PROFILE_CHANGED");
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);

        android.content.Intent contactsIntent = new android.content.Intent("CM_CONTACTS_UPDATE");
        contactsIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(contactsIntent);
    }

    /**
     * Resets the background memory cache so the next loadBackgroundImage decodes from disk.
     */
    public static synchronized void invalidateBackgroundCache() {
        lastBgModified = -1;
        cachedBgBitmap = null;
    }

    /**
     * Shows the chat background on bgView: bg_chat.png if present and non-empty, otherwise
     * bg_chat.jpg, otherwise the bundled drawable named bg_chat. ImageViews get it as content,
     * other views as background. A cached bitmap with a matching timestamp is applied right away
     * on the calling thread. Otherwise decoding runs on a new thread and the result is posted back
     * with runOnUiThread.
     */
    public static void loadBackgroundImage(Activity activity, android.view.View bgView) {
      if (activity == null || bgView == null) return;
        if (activity.isFinishing() || activity.isDestroyed()) return;

        java.io.File f = new java.io.File(activity.getFilesDir(), "bg_chat.png");
        if (!f.exists() || f.length() == 0) {
            f = new java.io.File(activity.getFilesDir(), "bg_chat.jpg");
        }

        if (f.exists() && f.length() > 0) {
            long currentModified = f.lastModified();

            Bitmap memBmp = cachedBgBitmap;
            // Reuse only when the file's lastModified equals the one recorded at decode time and
            // the bitmap was not recycled; rewriting the file changes the timestamp and forces a
            // fresh decode.
            if (memBmp != null && !memBmp.isRecycled() && currentModified == lastBgModified) {
                if (bgView instanceof ImageView) {
                    ((ImageView) bgView).setImageBitmap(memBmp);
                } else {
                    bgView.setBackground(new BitmapDrawable(activity.getResources(), memBmp));
                }
                return;
            }

            // Effectively final copies for the lambda, since f is reassigned above.
            java.io.File finalFile = f;
            android.view.View bgTarget = bgView;
            new Thread(() -> {
                try {
                    android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                    android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    // The bounds pass and the real decode each open their own stream, because the
                    // first decode consumes the stream it reads.
                    java.io.FileInputStream boundsStream = new java.io.FileInputStream(finalFile);
                    android.graphics.BitmapFactory.decodeStream(boundsStream, null, bounds);
                    boundsStream.close();

                    android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                    // Subsampling here targets the actual screen size, not the 720x1280 floor used
                    // when saving.
                    opts.inSampleSize = UIManager.calculateInSampleSize(bounds, dm.widthPixels, dm.heightPixels);
                    opts.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;

                    java.io.FileInputStream fis = new java.io.FileInputStream(finalFile);
                    android.graphics.Bitmap decoded = android.graphics.BitmapFactory.decodeStream(fis, null, opts);
                    fis.close();
                    if (decoded != null) {
                        // Cache and timestamp are stored from this worker thread; currentModified
                        // is the timestamp read before the decode started.
                        cachedBgBitmap = decoded;
                        lastBgModified = currentModified;

                        activity.runOnUiThread(() -> {
                            // The activity may have finished while decoding, in which case the
                            // views are left alone.
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            if (bgTarget instanceof ImageView) {
                                ((ImageView) bgTarget).setImageBitmap(decoded);
                            } else {
                                bgTarget.setBackground(new BitmapDrawable(activity.getResources(), decoded));
                            }
                            bgTarget.invalidate();
                        });
                    }
                } catch (Exception ignored) {}
            }).start();
        } else {
            android.view.View bgTarget = bgView;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // getIdentifier returns 0 when no drawable named bg_chat exists, and then the view
                // keeps whatever it showed.
                int resId = activity.getResources().getIdentifier("bg_chat", "drawable", activity.getPackageName());
                if (resId != 0) {
                    if (bgTarget instanceof ImageView) {
                        ((ImageView) bgTarget).setImageResource(resId);
                    } else {
                        bgTarget.setBackgroundResource(resId);
                    }
                }
            });
        }
    }

    /**
     * Shows the user's avatar as a circle: profile.png, else profile.jpg, else the bundled
     * ic_profile_vec drawable. Unlike the background, profile.png is picked on existence alone, so
     * an empty profile.png skips profile.jpg and ends at the default icon.
     */
    public static void loadProfileImage(Activity activity, android.widget.ImageView ivProfile) {
        if (activity == null || ivProfile == null) return;
        if (activity.isFinishing() || activity.isDestroyed()) return; 

        java.io.File f = new java.io.File(activity.getFilesDir(), "profile.png");
        if (!f.exists()) f = new java.io.File(activity.getFilesDir(), "profile.jpg");

        if (f.exists() && f.length() > 0) {
            long currentModified = f.lastModified();

            Bitmap memBmp = cachedProfileBitmap;
            // Same timestamp-and-recycled check as the background cache; a hit is applied
            // synchronously with no thread.
            if (memBmp != null && !memBmp.isRecycled() && currentModified == lastProfileFileModified) {
                ivProfile.setImageBitmap(memBmp);
                return;
            }

            java.io.File finalFile = f;
            ImageView ivProfileTarget = ivProfile;
            new Thread(() -> {
                try {
                    // Second-level lookup in UIManager keyed by the file timestamp, so a rewritten
                    // file gets a new key such as my_profile_12345 and an old circle is not
                    // matched.
                    String cacheKey = "my_profile_" + currentModified;
                    Bitmap cached = UIManager.getCachedCircularAvatar(cacheKey, finalFile);
                    if (cached != null) {
                        cachedProfileBitmap = cached;
                        lastProfileFileModified = currentModified;

                        activity.runOnUiThread(() -> {
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            ivProfileTarget.setImageBitmap(cached);
                            ivProfileTarget.postInvalidate();
                        });
                        return;
                    }

                    java.io.FileInputStream fis = new java.io.FileInputStream(finalFile);
                    android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                    // inSampleSize 2 decodes at half width and half height, a quarter of the
                    // pixels; a 1024x1024 photo becomes 512x512 before it is cropped to a circle.
                    opts.inSampleSize = 2;
                    opts.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;

                    android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(fis, null, opts);
                    fis.close();
                    if (bitmap != null) {
                        android.graphics.Bitmap circular = UIManager.getCircularBitmap(bitmap);
                        // The decoded source is recycled only when getCircularBitmap returned a
                        // different bitmap, so the bitmap handed to the view is never the recycled
                        // one.
                        if (circular != bitmap && bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        cachedProfileBitmap = circular;
                        lastProfileFileModified = currentModified;

                        activity.runOnUiThread(() -> {
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            ivProfileTarget.setImageBitmap(circular);
                            ivProfileTarget.postInvalidate();
                        });
                    }
                } catch (Exception ignored) {}
            }).start();
        } else {
            ImageView ivProfileTarget = ivProfile;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // As with the background, a 0 id means no such drawable, and the view is left
                // unchanged.
                int resId = activity.getResources().getIdentifier("ic_profile_vec", "drawable", activity.getPackageName());
                if (resId != 0) ivProfileTarget.setImageResource(resId);
            });
        }
    }

    /**
     * Reads isDark from ThemePrefs, defaulting to light, and re-applies the theme on the activity.
     */
    public static void refreshThemeWithoutLogin(MainActivity activity) { boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false); activity.refreshThemeUI(isDark); }

    /**
     * Builds a circle that swaps fill and border color while pressed. Stroke widths are 1.2 dp
     * truncated to whole pixels: at density 2.625 that is 3.15, stored as 3 px.
     */
    public static Drawable getFlatCircleButtonDrawable(Context ctx, int normalColor, int pressedColor) {
        float density = ctx.getResources().getDisplayMetrics().density;
        GradientDrawable normalState = new GradientDrawable();
        normalState.setShape(GradientDrawable.OVAL);
        normalState.setColor(normalColor);
        normalState.setStroke((int) (1.2f * density), Color.parseColor("#80FFFFFF"));
        GradientDrawable pressedState = new GradientDrawable();
        pressedState.setShape(GradientDrawable.OVAL);
        pressedState.setColor(pressedColor);
        pressedState.setStroke((int) (1.2f * density), Color.parseColor("#B3FFFFFF"));
        StateListDrawable sld = new StateListDrawable();
        // StateListDrawable uses the first matching entry and the empty state set matches every
        // state, so the pressed entry has to be added first or it would never show.
        sld.addState(new int[]{android.R.attr.state_pressed}, pressedState);
        sld.addState(new int[]{}, normalState);
        return sld;
    }

    /**
     * get3DBlueCircleDrawable does not use isDark; both methods return the same blue flat circle
     * from getFlatCircleButtonDrawable.
     */
    public static Drawable get3DBlueCircleDrawable(Context ctx, boolean isDark) { return getFlatCircleButtonDrawable(ctx, Color.parseColor("#005BDB"), Color.parseColor("#0048AE")); }
    public static Drawable getSidebarSelectorBlueDrawable(Context ctx) { return getFlatCircleButtonDrawable(ctx, Color.parseColor("#005BDB"), Color.parseColor("#0048AE")); }

    /**
     * Transparent oval with only a 3.5 dp ring, drawn around an avatar; getDynamicGlowingBorder
     * below is the same shape with a caller-chosen ring color.
     */
    public static Drawable getGlowingProfileBorder(Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;
        GradientDrawable inner = new GradientDrawable();
        inner.setShape(GradientDrawable.OVAL);
        inner.setColor(Color.TRANSPARENT);
        inner.setStroke((int) (3.5f * density), Color.parseColor("#00D2C4"));
        return inner;
    }

    public static Drawable getDynamicGlowingBorder(Context ctx, int colorVal) {
        float density = ctx.getResources().getDisplayMetrics().density;
        GradientDrawable inner = new GradientDrawable();
        inner.setShape(GradientDrawable.OVAL);
        inner.setColor(Color.TRANSPARENT);
        inner.setStroke((int) (3.5f * density), colorVal);
        return inner;
    }

    /**
     * Stacks two layers: a translucent rounded rectangle as the shadow, then the AppPanels glass
     * panel inset 1.5 dp from the bottom. The shadow shows as a thin strip beneath the panel, 3 px
     * at density 2.
     */
    public static Drawable getShadowGlassMenuBg(Context ctx, boolean isDark) {
        float density = ctx.getResources().getDisplayMetrics().density;
        GradientDrawable shadow = new GradientDrawable();
        shadow.setShape(GradientDrawable.RECTANGLE);
        shadow.setColor(Color.parseColor(isDark ? "#15000000" : "#1F000000"));
        shadow.setCornerRadius(12f * density);
        Drawable mainBg = AppPanels.getFlatGlass(ctx, isDark);
        Drawable[] layers = {shadow, mainBg};
        LayerDrawable ld = new LayerDrawable(layers);
        ld.setLayerInset(0, 0, 0, 0, 0);
        ld.setLayerInset(1, 0, 0, 0, (int)(1.5f * density));
        return ld;
    }

    /**
     * White box with 8 dp corners and a 1.2 dp grey border.
     */
    public static Drawable getPinBoxBg(Context ctx) { GradientDrawable gd = new GradientDrawable(); gd.setColor(Color.WHITE); gd.setStroke((int) (1.2f * ctx.getResources().getDisplayMetrics().density), Color.parseColor("#CBD5E1")); gd.setCornerRadius(8f * ctx.getResources().getDisplayMetrics().density); return gd; }
    /**
     * Dark and light variants differ only in fill and border color; the shape and stroke width are
     * shared.
     */
    public static Drawable getKeypadButtonDrawable(Context ctx, boolean isDark) {
        float density = ctx.getResources().getDisplayMetrics().density;
        GradientDrawable mainCircle = new GradientDrawable();
        mainCircle.setShape(GradientDrawable.OVAL);
        if (isDark) {
            mainCircle.setColor(Color.parseColor("#2A2A2A"));
            mainCircle.setStroke((int) (1.2f * density), Color.parseColor("#40FFFFFF"));
        } else {
            mainCircle.setColor(Color.parseColor("#F1F5F9"));
            mainCircle.setStroke((int) (1.2f * density), Color.parseColor("#80CBD5E1"));
        }
        return mainCircle;
    }
    /**
     * Pressed keys show GlassDialog's blue button and all other states the plain keypad circle;
     * the pressed entry goes first for the same first-match reason as above.
     */
    public static Drawable getKeypadStateListDrawable(Context ctx, boolean isDark) {
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, GlassDialog.get3DBlueButtonDrawable(ctx, isDark));
        sld.addState(new int[]{}, getKeypadButtonDrawable(ctx, isDark));
        return sld;
    }

    /**
     * Slides sideIndicator onto target by animating translation, not layout, after sizing it to
     * the target. getLeft and getTop are relative to each view's parent, so the offset lines up
     * only when both views share a parent.
     */
    public static void moveFloatingIndicator(MainActivity activity, View target, View sideIndicator) {
        if (target == null || sideIndicator == null) return;
        activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", true);
        sideIndicator.setVisibility(View.VISIBLE);
        sideIndicator.setBackground(getSidebarSelectorBlueDrawable(activity));
        ViewGroup.LayoutParams lp = sideIndicator.getLayoutParams();
        lp.width = target.getWidth();
        lp.height = target.getHeight();
        sideIndicator.setLayoutParams(lp);
        // A hardware layer lets the scale and translation animate without redrawing the view's
        // content every frame.
        sideIndicator.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        float targetX = target.getLeft() - sideIndicator.getLeft();
        float targetY = target.getTop() - sideIndicator.getTop();
        float currentX = sideIndicator.getTranslationX();
        // Only the horizontal distance decides which animation style is used.
        float distance = Math.abs(targetX - currentX);

        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, targetX);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, targetY);

        ObjectAnimator anim;

        // Moves of more than 5 px pulse, with scale rising to 1.28 at the halfway point and back
        // to 1 over 280 ms. Smaller moves just settle into place in 200 ms.
        if (distance > 5f) {
            Keyframe kfScale0 = Keyframe.ofFloat(0f, 1.0f);
            Keyframe kfScaleMid = Keyframe.ofFloat(0.5f, 1.28f);
            Keyframe kfScaleEnd = Keyframe.ofFloat(1f, 1.0f);

            PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X, kfScale0, kfScaleMid, kfScaleEnd);
            PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y, kfScale0, kfScaleMid, kfScaleEnd);

            anim = ObjectAnimator.ofPropertyValuesHolder(sideIndicator, pvhX, pvhY, pvhScaleX, pvhScaleY);
            anim.setDuration(280L);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
        } else {
            anim = ObjectAnimator.ofPropertyValuesHolder(sideIndicator, pvhX, pvhY);
            anim.setDuration(200L);
            anim.setInterpolator(new DecelerateInterpolator());
        }

        // Full opacity while moving and 0.70 at rest. Both end and cancel reset the scale, so an
        // interrupted pulse does not leave the indicator enlarged.
        sideIndicator.setAlpha(1.0f);
        anim.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                sideIndicator.setAlpha(0.70f);
                sideIndicator.setScaleX(1.0f);
                sideIndicator.setScaleY(1.0f);
            }
            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                sideIndicator.setAlpha(0.70f);
                sideIndicator.setScaleX(1.0f);
                sideIndicator.setScaleY(1.0f);
            }
        });
        anim.start();
    }
    
}
