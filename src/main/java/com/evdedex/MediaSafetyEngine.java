/*
 * Decides whether an image, video or audio file may be sent, returning a Verdict, and wraps that
 * decision in modal dialogs and background reporting. scan is the entry point: it checks an LRU
 * cache keyed by path, size and modification time, otherwise runs doScan, which validates
 * structure, consults a perceptual-hash whitelist, scores pixels with a reflectively loaded TFLite
 * model or a skin-tone heuristic, and checks a hash blacklist. BLOCKED_HASH and
 * BLOCKED_EXPLICIT_CONTENT verdicts trigger a background upload of a hash and a 64x64 thumbnail,
 * at most once per hash per process. checkMediaSafetyAsync shows a waiting modal, scans on a
 * worker thread and reports on the main thread, while showProhibitedContentDialog offers dismissal
 * or an appeal posted to the same report endpoint. The cache, interpreter, reported-hash set and
 * current waiting dialog are static and shared by every caller in the process.
 */
package com.evdedex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaSafetyEngine {

    private static final String TAG = "MediaSafetyEngine";
    /**
     * Upper bound of the verdict cache; the 65th distinct key evicts the least recently used
     * entry.
     */
    private static final int CACHE_MAX = 64;

    // ─────────────────────────────────────────────────────────────────────
    // ON-DEVICE AI MEDIA INSPECTION ENGINE CONSTANTS & STATE
    // ─────────────────────────────────────────────────────────────────────
    private static final String MODEL_ASSET_NAME = "vision_moderation.tflite";
    /**
     * Side length in pixels of the square input the model receives; bitmaps are rescaled to
     * 224x224 before inference.
     */
    private static final int TFLITE_INPUT_SIZE = 224;
    /**
     * Score at or above which a single image is blocked; video frames also use it, combined with a
     * second hit or a 0.82 score.
     */
    private static final float EXPLICIT_THRESHOLD = 0.65f;
    /**
     * Hex hashes already uploaded as auto-flagged evidence in this process; putIfAbsent makes
     * check-and-mark atomic across concurrent scan threads, and nothing in this class removes
     * entries.
     */
    private static final ConcurrentHashMap<String, Boolean> autoReportedHashes = new ConcurrentHashMap<>();
    /**
     * Held as Object because the interpreter is built by reflection; it stays null when the model
     * or library is unavailable.
     */
    private static volatile Object sharedTfliteInterpreter = null;
    /**
     * Set on the first load attempt so a failed load is not retried for the life of the process.
     */
    private static volatile boolean isTfliteInitAttempted = false;
    /**
     * The single waiting modal shared by show and dismiss; a second show while it is visible
     * reuses it instead of stacking another.
     */
    private static volatile Dialog activeInspectionDialog = null;
    /**
     * Time the waiting modal appeared, used by dismissInspectionDialog to keep it on screen for at
     * least 400 ms.
     */
    private static volatile long inspectionDialogShowTime = 0;

    /**
     * Only SAFE permits transfer; BLOCKED_STRUCTURE means a validator rejected the file, UNKNOWN
     * means it could not be judged.
     */
    public enum Verdict { SAFE, BLOCKED_HASH, BLOCKED_STRUCTURE, BLOCKED_EXPLICIT_CONTENT, UNKNOWN }

    public interface SafetyCheckCallback {
        void onResult(boolean isSafe, Verdict verdict, String reason);
    }

    /**
     * Classification is by file extension only, lowercased with the root locale so the result does
     * not depend on the device language; file contents are never read here.
     */
    public static boolean isImage(File file) {
        if (file == null) return false;
        String n = file.getName().toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif")
                || n.endsWith(".bmp") || n.endsWith(".webp") || n.endsWith(".heic") || n.endsWith(".heif");
    }

    public static boolean isVideo(File file) {
        if (file == null) return false;
        String n = file.getName().toLowerCase(Locale.ROOT);
        return n.endsWith(".mp4") || n.endsWith(".3gp") || n.endsWith(".mkv") || n.endsWith(".webm")
                || n.endsWith(".avi") || n.endsWith(".mov") || n.endsWith(".m4v");
    }

    /**
     * True for images and videos only; audio is not included, although doScan still structurally
     * validates audio files.
     */
    public static boolean requiresScan(File file) {
        return isImage(file) || isVideo(file);
    }

    public static boolean isAudio(File file) {
        if (file == null) return false;
        String n = file.getName().toLowerCase(Locale.ROOT);
        return n.endsWith(".mp3") || n.endsWith(".wav") || n.endsWith(".m4a") || n.endsWith(".flac")
                || n.endsWith(".aac") || n.endsWith(".ogg") || n.endsWith(".opus");
    }

    /**
     * Returns true only when the scan verdict is SAFE; UNKNOWN and all BLOCKED states are not safe.
     */
    public static boolean isSafeForTransfer(Context ctx, File file) {
        // Runs the full scan on the calling thread, including decoding and model inference, unless
        // a cached verdict exists for the file's current path, size and timestamp.
        Verdict v = scan(ctx, file);
        return v == Verdict.SAFE;
    }

    public static Verdict scan(Context ctx, File file) {
        // Missing, null and empty files return UNKNOWN without touching the cache, so they are
        // re-evaluated on every call.
        if (file == null || !file.exists() || file.length() == 0) return Verdict.UNKNOWN;

        // Falls back to the main activity's application context when ctx is null.
        Context safeCtx = resolveContext(ctx);

        // The key includes size and modification time, so rewriting the file at the same path
        // misses the cache and forces a fresh scan.
        String key = cacheKey(file);
        Verdict cached = CACHE.get(key);
        // A cache hit returns without dispatching evidence again; evidence is only sent for
        // freshly computed verdicts.
        if (cached != null) {
            return cached;
        }

        // With a null context, doScan returns BLOCKED_STRUCTURE for images, videos and audio, and
        // SAFE for any other extension.
        Verdict v = doScan(safeCtx, file); // safeCtx may still be null
        CACHE.put(key, v);

        // Dispatch Auto-report and Evidence upload in background thread for AI flagged detections
        if (v == Verdict.BLOCKED_HASH || v == Verdict.BLOCKED_EXPLICIT_CONTENT) {
            // Runs on its own thread and returns immediately when the context is null, so the
            // verdict is returned without waiting for the upload.
            dispatchAutoFlaggedEvidenceToServer(safeCtx, file, v);
        }

        return v;
    }

    // ─────────────────────────────────────────────────────────────────────
    // ON-DEVICE AI MEDIA ASYNC SCANNER & DYNAMIC MODAL
    // ─────────────────────────────────────────────────────────────────────

    private static Activity findValidActivity(Context ctx) {
        // Prefers the caller's activity when it is still alive, then the static chat activity,
        // then the main activity; the two static fallbacks are checked only for finishing, not for
        // destroyed.
        if (ctx instanceof Activity) {
            Activity act = (Activity) ctx;
            if (!act.isFinishing() && !act.isDestroyed()) return act;
        }
        if (ChatActivity.activeChatActivityInstance != null && !ChatActivity.activeChatActivityInstance.isFinishing()) {
            return ChatActivity.activeChatActivityInstance;
        }
        if (MainActivity.activeMainActivityInstance != null && !MainActivity.activeMainActivityInstance.isFinishing()) {
            return MainActivity.activeMainActivityInstance;
        }
        return null;
    }

    /**
     * Shows the "Verifying Content Safety" modal. When called off the main thread, waits
     * up to 500 ms on a CountDownLatch for the UI thread to show it.
     */
    public static void showInspectionDialog(Context ctx) {
        Activity act = findValidActivity(ctx);
        if (act == null) return;

        final java.util.concurrent.CountDownLatch[] latchRef = {null};
        // Only a worker thread gets a latch; on the main thread runOnUiThread runs the block
        // immediately, and waiting there would block the thread that must run it.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            latchRef[0] = new java.util.concurrent.CountDownLatch(1);
        }

        act.runOnUiThread(() -> {
            try {
                if (act.isFinishing() || act.isDestroyed()) return;
                // Counting the latch down here and again in finally is harmless because a
                // CountDownLatch never goes below zero.
                if (activeInspectionDialog != null && activeInspectionDialog.isShowing()) {
                    if (latchRef[0] != null) latchRef[0].countDown();
                    return;
                }

                activeInspectionDialog = new Dialog(act);
                activeInspectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                activeInspectionDialog.setCancelable(false);
                activeInspectionDialog.setCanceledOnTouchOutside(false);

                // Dark mode is read from the ThemePrefs preference file's isDark flag, defaulting
                // to light colours when it is absent.
                SharedPreferences prefs = act.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
                boolean isDarkMode = prefs.getBoolean("isDark", false);
                float density = act.getResources().getDisplayMetrics().density;
                DisplayMetrics metrics = act.getResources().getDisplayMetrics();

                LinearLayout root = new LinearLayout(act);
                root.setOrientation(LinearLayout.VERTICAL);
                root.setGravity(android.view.Gravity.CENTER);
                root.setPadding((int)(26*density), (int)(24*density), (int)(26*density), (int)(24*density));
                root.setBackground(AppPanels.getFlatGlass(act, isDarkMode));

                // Spinner Icon
                ProgressBar pb = new ProgressBar(act);
                LinearLayout.LayoutParams lpPb = new LinearLayout.LayoutParams((int)(48*density), (int)(48*density));
                lpPb.bottomMargin = (int)(14*density);
                pb.setLayoutParams(lpPb);
                root.addView(pb);

                // Title
                TextView tvTitle = new TextView(act);
                tvTitle.setText("Verifying Content Safety");
                tvTitle.setTextSize(16);
                tvTitle.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
                tvTitle.setTextColor(isDarkMode ? 0xFFFFFFFF : android.graphics.Color.parseColor("#0F172A"));
                tvTitle.setGravity(android.view.Gravity.CENTER);
                root.addView(tvTitle);

                // Details
                TextView tvMsg = new TextView(act);
                tvMsg.setText("Analyzing media against safety guidelines.\nPlease wait a moment...");
                tvMsg.setTextSize(12.5f);
                tvMsg.setTextColor(ThemeHelper.getDialogBodyTextColor(isDarkMode));
                tvMsg.setGravity(android.view.Gravity.CENTER);
                LinearLayout.LayoutParams lpMsg = new LinearLayout.LayoutParams(-2, -2);
                lpMsg.topMargin = (int)(6*density);
                tvMsg.setLayoutParams(lpMsg);
                root.addView(tvMsg);

                activeInspectionDialog.setContentView(root);
                if (activeInspectionDialog.getWindow() != null) {
                    activeInspectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // The window is 82 percent of screen width; on a 1080 px wide display that is
                    // (int)(885.6) = 885 px, with height wrapping the content.
                    int w = (int)(metrics.widthPixels * 0.82);
                    activeInspectionDialog.getWindow().setLayout(w, -2);
                }

                activeInspectionDialog.show();
                // Stamped after show so the minimum display time is measured from when the modal
                // actually appeared.
                inspectionDialogShowTime = System.currentTimeMillis();
            } catch (Throwable t) {
                android.util.Log.w(TAG, "Notice showing inspection modal: " + t.getMessage());
            } finally {
                if (latchRef[0] != null) latchRef[0].countDown();
            }
        });

        if (latchRef[0] != null) {
            try {
                // After 500 ms the caller proceeds regardless, so scanning may start before the
                // modal is visible; an interrupt also ends the wait early.
                latchRef[0].await(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {}
        }
    }

    public static void dismissInspectionDialog() {
        long elapsed = System.currentTimeMillis() - inspectionDialogShowTime;
        // Keeps the modal visible for at least 400 ms: dismissed 150 ms after showing gives a 250
        // ms delay; if it was never shown the stored time is 0, elapsed is huge and the delay is
        // 0.
        long delay = (elapsed < 400 && activeInspectionDialog != null) ? (400 - elapsed) : 0;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                if (activeInspectionDialog != null && activeInspectionDialog.isShowing()) {
                    activeInspectionDialog.dismiss();
                }
            } catch (Throwable ignored) {}
            // Cleared even when dismiss throws, so the next showInspectionDialog builds a fresh
            // dialog.
            activeInspectionDialog = null;
        }, delay);
    }

    public static void checkMediaSafetyAsync(Context ctx, File file, SafetyCheckCallback callback) {
        if (file == null || !file.exists()) {
            // Posted rather than called directly so the callback always runs on the main thread,
            // matching the success path.
            if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onResult(false, Verdict.UNKNOWN, "File does not exist."));
            return;
        }
        // Shown before the worker starts; from a worker thread this call may block up to 500 ms
        // waiting for the UI thread.
        showInspectionDialog(ctx);
        new Thread(() -> {
            // Passes the original context; scan itself substitutes the main activity's application
            // context when it is null.
            Verdict v = scan(ctx, file);
            boolean isSafe = (v == Verdict.SAFE);
            String reason = getMessage(v);
            new Handler(Looper.getMainLooper()).post(() -> {
                // The modal is dismissed before the callback runs, though the actual dismissal may
                // be delayed up to 400 ms by the minimum display rule.
                dismissInspectionDialog();
                // For SAFE the reason is getMessage's fallback text, so callers should decide by
                // isSafe or the verdict, not by the message.
                if (callback != null) callback.onResult(isSafe, v, reason);
            });
        }).start();
    }

    public static void showProhibitedContentDialog(Context ctx, File blockedFile, String reason, Runnable onDismiss) {
        // Closes any waiting modal first so the warning is not layered over the spinner.
        dismissInspectionDialog();
        Activity act = findValidActivity(ctx);
        if (act == null) return;

        Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        SharedPreferences prefs = act.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDarkMode = prefs.getBoolean("isDark", false);
        float density = act.getResources().getDisplayMetrics().density;
        DisplayMetrics metrics = act.getResources().getDisplayMetrics();

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int)(22*density), (int)(24*density), (int)(22*density), (int)(24*density));
        root.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        root.setBackground(AppPanels.getFlatGlass(act, isDarkMode));

        // 1. Warning Icon
        ImageView ivAlert = new ImageView(act);
        LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams((int)(72*density), (int)(72*density));
        lpIcon.bottomMargin = (int)(14*density);
        ivAlert.setLayoutParams(lpIcon);
        ivAlert.setImageDrawable(GlassDialog.getCustomRedInfoIcon(act));
        root.addView(ivAlert);

        // 2. Title
        TextView tvTitle = new TextView(act);
        tvTitle.setText("Security Warning: Prohibited Content");
        tvTitle.setTextSize(17);
        tvTitle.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        tvTitle.setTextColor(android.graphics.Color.parseColor("#EF4444"));
        tvTitle.setGravity(android.view.Gravity.CENTER);
        root.addView(tvTitle);

        // 3. Detailed Message
        TextView tvMsg = new TextView(act);
        // A non-blank reason replaces the default text; either one goes through Html.fromHtml, so
        // markup such as br tags in a reason is rendered rather than shown literally.
        String msg = (reason != null && !reason.trim().isEmpty()) ? reason : 
                "The selected media has been blocked by evdeDex on-device AI safety filter due to potential violation of content guidelines (explicit, violent, or adult material).<br/><br/>This media will not be transmitted. A cryptographic hash and micro-evidence have been securely forwarded to human moderators for compliance review.";
        tvMsg.setText(Html.fromHtml(msg));
        tvMsg.setTextSize(13f);
        tvMsg.setGravity(android.view.Gravity.CENTER);
        tvMsg.setTextColor(ThemeHelper.getDialogBodyTextColor(isDarkMode));
        LinearLayout.LayoutParams lpMsg = new LinearLayout.LayoutParams(-1, -2);
        lpMsg.topMargin = (int)(10*density);
        lpMsg.bottomMargin = (int)(20*density);
        tvMsg.setLayoutParams(lpMsg);
        root.addView(tvMsg);

        // 4. Buttons row
        LinearLayout btnRow = new LinearLayout(act);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(android.view.Gravity.CENTER);

        // Both buttons share a fixed 115 by 44 dp size, converted to pixels with the display
        // density.
        int btnWidth = (int)(115*density);
        int btnHeight = (int)(44*density);

        Button btnDismiss = new Button(act);
        btnDismiss.setText("Dismiss");
        btnDismiss.setTextColor(0xFFFFFFFF);
        btnDismiss.setTextSize(12f);
        btnDismiss.setBackground(GlassDialog.get3DBlueButtonDrawable(act, isDarkMode));
        // Closes the warning before running onDismiss, so the callback sees no dialog left open.
        btnDismiss.setOnClickListener(v -> {
            dialog.dismiss();
            if (onDismiss != null) onDismiss.run();
        });
        LinearLayout.LayoutParams lpDis = new LinearLayout.LayoutParams(btnWidth, btnHeight);
        btnRow.addView(btnDismiss, lpDis);

        View spacer = new View(act);
        LinearLayout.LayoutParams lpSpacer = new LinearLayout.LayoutParams((int)(12*density), 1);
        btnRow.addView(spacer, lpSpacer);

        Button btnAppeal = new Button(act);
        btnAppeal.setText("Appeal");
        btnAppeal.setTextColor(0xFFFFFFFF);
        btnAppeal.setTextSize(12f);
        btnAppeal.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        btnAppeal.setBackground(GlassDialog.get3DBlueButtonDrawable(act, isDarkMode));
        // The appeal prompt is opened before onDismiss runs; it uses the same activity and appears
        // even if onDismiss navigates elsewhere.
        btnAppeal.setOnClickListener(v -> {
            dialog.dismiss();
            promptUserAppealDialog(act, blockedFile);
            if (onDismiss != null) onDismiss.run();
        });
        LinearLayout.LayoutParams lpApp = new LinearLayout.LayoutParams(btnWidth, btnHeight);
        btnRow.addView(btnAppeal, lpApp);

        root.addView(btnRow);

        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout((int)(metrics.widthPixels * 0.88), -2);
        }
        // If showing fails, for example because the window is gone, the error is swallowed and
        // neither button's onDismiss path can run.
        try { dialog.show(); } catch (Throwable ignored) {}
    }

    private static void promptUserAppealDialog(Context ctx, File file) {
        Activity act = findValidActivity(ctx);
        if (act == null) return;
        GlassDialog.show(act,
            "Submit Review Appeal",
            "Explain why this media should be allowed (e.g. medical, educational, personal art, false positive):",
            "State your reason here...",
            true, false,
            (yes, explanation) -> {
                // Only a confirmed, non-blank explanation is submitted, trimmed; cancelling or
                // leaving it blank sends nothing and gives no feedback.
                if (yes && explanation != null && !explanation.trim().isEmpty()) {
                    submitAppealToServer(act, file, explanation.trim());
                }
            }
        );
    }

    private static void submitAppealToServer(Context ctx, File file, String explanation) {
        if (file == null || !file.exists()) return;
        // Work runs on a new thread because hashing and thumbnail creation read and decode the
        // file.
        new Thread(() -> {
            try {
                String myDevId = DeviceHelper.getDeviceID(ctx);
                // Without a device id the appeal is dropped silently, with no message shown to the
                // user.
                if (myDevId == null) return;

                Long hashVal = PerceptualHashEngine.computeDHashFromFileOrNull(file);
                // An unhashable file still produces an appeal, carrying an empty file_hash; the
                // thumbnail likewise falls back to an empty string.
                String hashHex = (hashVal != null) ? PerceptualHashEngine.hashToHex(hashVal) : "";

                byte[] microThumbBytes = createMicroThumbnailBytes(file);
                String b64Thumb = (microThumbBytes != null) ? Base64.encodeToString(microThumbBytes, Base64.NO_WRAP) : "";

                // Starts from SecurityHelper's builder, seeded with the device id, and appends the
                // appeal fields to it.
                okhttp3.RequestBody body = SecurityHelper.getSignedFormBodyBuilder(ctx, myDevId)
                        .add("action", "appeal_ai_flag")
                        .add("dev_id", myDevId)
                        .add("file_hash", hashHex)
                        .add("thumb_data", b64Thumb)
                        .add("explanation", explanation)
                        .build();

                okhttp3.Request req = new okhttp3.Request.Builder()
                        .url("https://reports.example/p2pchat/submit_report.php")
                        .post(body)
                        .build();

                // enqueue returns at once; OkHttp runs the callbacks on its own threads, so
                // user-facing messages are posted to the main looper.
                NetworkHelper.getSecureOkHttpClient().newCall(req).enqueue(new okhttp3.Callback() {
                    @Override public void onFailure(okhttp3.Call call, java.io.IOException e) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            GlassDialog.showTransientInfo(ctx, "Appeal could not be submitted. Please try again later.");
                        });
                    }
                    @Override public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                        boolean ok = response.isSuccessful();
                        // Closed before posting so the connection is released whatever the status.
                        response.close();
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // A non-2xx response reports the same failure text as a network error.
                            GlassDialog.showTransientInfo(ctx, ok ? "Appeal submitted. Moderator will review the content." : "Appeal could not be submitted. Please try again later.");
                        });
                    }
                });
            } catch (Throwable t) {
                android.util.Log.e(TAG, "Appeal transmission failed: " + t.getMessage());
            }
        }).start();
    }

    /**
     * A null context ends here, so scans without a resolvable context never send evidence.
     */
    private static void dispatchAutoFlaggedEvidenceToServer(Context ctx, File file, Verdict v) {
        if (ctx == null || file == null || !file.exists()) return;
        new Thread(() -> {
            try {
                Long hashVal = PerceptualHashEngine.computeDHashFromFileOrNull(file);
                // Unlike an appeal, no report is sent when the file cannot be hashed.
                if (hashVal == null) return;
                String hashHex = PerceptualHashEngine.hashToHex(hashVal);

                // The hash is marked before the upload is attempted, so a failed upload is not
                // retried for that hash within this process.
                if (autoReportedHashes.putIfAbsent(hashHex, true) != null) return; // Already reported by this process

                String myDevId = DeviceHelper.getDeviceID(ctx);
                if (myDevId == null) return;

                byte[] microThumbBytes = createMicroThumbnailBytes(file);
                String b64Thumb = (microThumbBytes != null) ? Base64.encodeToString(microThumbBytes, Base64.NO_WRAP) : "";

                okhttp3.RequestBody body = SecurityHelper.getSignedFormBodyBuilder(ctx, myDevId)
                        .add("action", "ai_auto_flagged")
                        .add("dev_id", myDevId)
                        .add("file_hash", hashHex)
                        .add("verdict_type", v.name())
                        .add("thumb_data", b64Thumb)
                        .build();

                okhttp3.Request req = new okhttp3.Request.Builder()
                        .url("https://reports.example/p2pchat/submit_report.php")
                        .post(body)
                        .build();

                NetworkHelper.getSecureOkHttpClient().newCall(req).enqueue(new okhttp3.Callback() {
                    // Upload outcome is ignored in both callbacks; the response is only closed to
                    // free the connection.
                    @Override public void onFailure(okhttp3.Call call, java.io.IOException e) {}
                    @Override public void onResponse(okhttp3.Call call, okhttp3.Response response) { response.close(); }
                });
            } catch (Throwable t) {
                android.util.Log.w(TAG, "Auto flag upload notice: " + t.getMessage());
            }
        }).start();
    }

    /**
     * Builds JPEG bytes of a 64x64 thumbnail, returning null on any failure so callers can send an
     * empty field.
     */
    private static byte[] createMicroThumbnailBytes(File file) {
        try {
            android.graphics.Bitmap thumbBmp;
            if (isVideo(file)) {
                thumbBmp = android.media.ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), android.provider.MediaStore.Images.Thumbnails.MICRO_KIND);
            } else {
                android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                // The first decode reads dimensions only; the sample size then shrinks the full
                // decode toward roughly 96x96 before final scaling.
                opts.inSampleSize = MemorySafetyChecker.calculateInSampleSize(opts, 96, 96);
                opts.inJustDecodeBounds = false;
                // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving decode
                // memory; transparency is not needed for the thumbnail.
                opts.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
                thumbBmp = android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            }
            if (thumbBmp == null) return null;

            // Resize down to 64x64 micro-evidence
            android.graphics.Bitmap micro = android.graphics.Bitmap.createScaledBitmap(thumbBmp, 64, 64, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Output is always 64x64 regardless of aspect ratio, compressed as JPEG at quality 40
            // before either bitmap is recycled.
            micro.compress(android.graphics.Bitmap.CompressFormat.JPEG, 40, baos);
            // createScaledBitmap may return the source itself when it is already 64x64, so the
            // source is recycled only when it is a different object.
            if (micro != thumbBmp && thumbBmp != null && !thumbBmp.isRecycled()) thumbBmp.recycle();
            if (micro != null && !micro.isRecycled()) micro.recycle();
            return baos.toByteArray();
        } catch (Throwable ignored) { return null; }
    }

    private static Context resolveContext(Context ctx) {
        // A non-null context is returned unchanged, even an activity; only null falls back to the
        // main activity's application context, or null if none is registered.
        if (ctx != null) return ctx;

        if (MainActivity.activeMainActivityInstance != null)
            return MainActivity.activeMainActivityInstance.getApplicationContext();
        return null;
    }

    public static void invalidate(File file) {
        if (file == null) return;
        // Removes only the entry for the file's current size and timestamp; an entry made before
        // the file changed has a different key and stays until LRU eviction.
        CACHE.remove(cacheKey(file));
    }

    public static void clearCache() {
        CACHE.clear();
    }

    private static final Map<String, Verdict> CACHE =
            Collections.synchronizedMap(new LinkedHashMap<String, Verdict>(CACHE_MAX, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Verdict> eldest) {
                    // Evaluated after each put: when size reaches 65 the eldest entry is dropped,
                    // keeping at most 64 verdicts.
                    return size() > CACHE_MAX;
                }
            });

    /**
     * TIERED SCAN: Validates structure, lets whitelisted media through, then runs the hybrid
     * visual classifier (and, for images, the perceptual hash blacklist) on images and videos.
     * Without a Context, images, videos and audio are reported as BLOCKED_STRUCTURE.
     */
    private static Verdict doScan(Context ctx, File file) {
        if (isImage(file)) {
            // A null context or a failed structural check blocks the image before any hash or
            // model work is done.
            if (ctx == null || !StrictImageValidator.isAllowedAndSafeImage(ctx, file)) return Verdict.BLOCKED_STRUCTURE;

            // Whitelisted media skip AI inspection
            if (checkWhitelistImage(ctx, file)) {
                android.util.Log.d(TAG, "Tier 0: Media matches Whitelist! 100% EXEMPT from AI inspection: " + file.getName());
                // A whitelist match short-circuits both the classifier and the blacklist, so
                // whitelisted files are never scored.
                return Verdict.SAFE;
            }

            // SECURITY: Always run the TFLite/Heuristic visual classifier to prevent transmitting explicit content
            Verdict aiVerdict = runHybridVisualClassifier(ctx, file);
            // The explicit-content verdict wins when both checks would block, and the blacklist
            // lookup is skipped in that case.
            if (aiVerdict == Verdict.BLOCKED_EXPLICIT_CONTENT) {
                return aiVerdict;
            }
            // Supplemental perceptual blacklist hash check
            Verdict blacklistVerdict = checkBlacklistImage(ctx, file);
            // Only BLOCKED_HASH changes the outcome; an UNKNOWN from the blacklist check falls
            // through to SAFE.
            if (blacklistVerdict == Verdict.BLOCKED_HASH) {
                return blacklistVerdict;
            }
            return Verdict.SAFE;
        }

        if (isVideo(file)) {
            // Videos use the media validator rather than the image validator, then the same
            // whitelist lookup as images.
            if (ctx == null || !StrictMediaValidator.isAllowedAndSafeMedia(ctx, file)) return Verdict.BLOCKED_STRUCTURE;

            // Whitelisted media skip AI inspection
            if (checkWhitelistImage(ctx, file)) {
                android.util.Log.d(TAG, "Tier 0: Video matches Whitelist! 100% EXEMPT from AI inspection: " + file.getName());
                return Verdict.SAFE;
            }

            // Multi-frame temporal video scanning: samples up to 10 points in the video timeline
            // and runs TFLite/heuristic + blacklist hash checks on each frame.
            return checkVideoTemporalHybridScan(ctx, file);
        }

        if (isAudio(file)) {
            // Audio files: structural validation only
            if (ctx == null || !StrictMediaValidator.isAllowedAndSafeMedia(ctx, file)) return Verdict.BLOCKED_STRUCTURE;
            return Verdict.SAFE;
        }

        // Documents and other types: pass through (no image/video hash needed)
        return Verdict.SAFE;
    }

    private static boolean checkWhitelistImage(Context ctx, File file) {
        try {
            java.util.List<Long> whitelist = HashBlacklistManager.getWhitelistHashes(ctx);
            if (whitelist != null && !whitelist.isEmpty()) {
                // Passes the same third argument, 8, that the blacklist checks use; an empty or
                // unavailable whitelist, or any exception, counts as not whitelisted so scanning
                // continues.
                return PerceptualHashEngine.isMediaWhitelisted(file, whitelist, 8);
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static Verdict checkBlacklistImage(Context ctx, File file) {
        java.util.List<Long> blacklist;
        try {
            blacklist = HashBlacklistManager.getBlacklistHashes(ctx);
        } catch (Throwable t) {
            // Failing to load the blacklist yields UNKNOWN, while a loaded but empty list yields
            // SAFE.
            return Verdict.UNKNOWN;
        }
        if (blacklist == null || blacklist.isEmpty()) return Verdict.SAFE;

        android.util.Log.d(TAG, "Checking blacklist for file: " + file.getName() + " (blacklistSize=" + blacklist.size() + ")");
        // checkFile returns a three-state result; MATCH blocks, UNKNOWN propagates, and anything
        // else is SAFE.
        PerceptualHashEngine.MatchState state = PerceptualHashEngine.checkFile(file, blacklist, 8);
        if (state == PerceptualHashEngine.MatchState.MATCH) {
            android.util.Log.w(TAG, "File matches blacklist hash: " + file.getName());
            return Verdict.BLOCKED_HASH;
        }
        if (state == PerceptualHashEngine.MatchState.UNKNOWN) {
            return Verdict.UNKNOWN;
        }
        return Verdict.SAFE;
    }

    /**
     * SINGLE-FRAME HYBRID AI ENGINE:
     * 1. Decodes the image bitmap downsampled to about 480x480.
     * 2. Scores it with the TFLite model if available, otherwise with the anatomical skin heuristic.
     * 3. Blocks transmission if score >= 0.65.
     * Decoding failures and out-of-memory conditions are treated as SAFE.
     */
    private static Verdict runHybridVisualClassifier(Context ctx, File file) {
        Bitmap bmp = null;
        try {
            android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            // The bounds-only decode reports zero or negative size for undecodable files, which
            // are passed as SAFE here; structure was already validated in doScan.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return Verdict.SAFE;

            // Sampling toward 480x480 bounds memory before the bitmap is rescaled again inside
            // scoring.
            opts.inSampleSize = MemorySafetyChecker.calculateInSampleSize(opts, 480, 480);
            opts.inJustDecodeBounds = false;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            bmp = android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            if (bmp == null) return Verdict.SAFE;

            float score = evaluateBitmapExplicitScore(ctx, bmp);
            // For example a score of 0.72 from the heuristic's cluster rule is at or above 0.65
            // and blocks, while its 0.15 default passes.
            if (score >= EXPLICIT_THRESHOLD) {
                android.util.Log.w(TAG, "Explicit visual content detected (Score: " + score + ") on " + file.getName());
                return Verdict.BLOCKED_EXPLICIT_CONTENT;
            }
            return Verdict.SAFE;
        } catch (OutOfMemoryError oom) {
            // Out-of-memory requests a collection and treats the image as SAFE rather than
            // propagating the error.
            System.gc();
            return Verdict.SAFE;
        } catch (Throwable t) {
            android.util.Log.w(TAG, "Visual inspection notice: " + t.getMessage());
            return Verdict.SAFE;
        } finally {
            // Runs on every return path, including early SAFE returns and exceptions, so the
            // decoded bitmap is never left for the caller.
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
    }

    /**
     * HIGH-PRECISION TEMPORAL VIDEO SCANNER:
     * 1. Extracts 2 to 10 frames evenly across the video timeline, depending on its duration.
     * 2. Runs TFLite / Heuristic classification on each sampled frame.
     * 3. Computes perceptual hashes of each frame and blocks if any match database blacklist.
     * Any error while scanning ends the scan with SAFE.
     */
    private static Verdict checkVideoTemporalHybridScan(Context ctx, File file) {
        android.media.MediaMetadataRetriever retriever = null;
        java.io.FileInputStream fis = null;
        try {
            java.util.List<Long> blacklist = null;
            // A blacklist load failure leaves it null; frames are then only visually scored.
            try { blacklist = HashBlacklistManager.getBlacklistHashes(ctx); } catch (Throwable ignored) {}

            retriever = new android.media.MediaMetadataRetriever();
            fis = new java.io.FileInputStream(file);
            // The stream stays open until the finally block because the retriever reads through
            // its file descriptor.
            retriever.setDataSource(fis.getFD());

            String durStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Missing duration becomes 0; a non-numeric value throws NumberFormatException, which
            // the outer catch turns into SAFE.
            long durationMs = (durStr != null) ? Long.parseLong(durStr) : 0;
            
            // Scale frame sampling based on duration
            int numSamples = 6; // Default baseline for medium videos
            // Checked longest first: 30000 ms gives 10 samples, 15000 ms gives 8, 5000 ms keeps 6,
            // and anything under 2000 ms, including 0, gives 2.
            if (durationMs > 20000) {
                numSamples = 10; // 10 frames for long videos > 20 seconds
            } else if (durationMs > 10000) {
                numSamples = 8; // 8 frames for moderate videos > 10 seconds
            } else if (durationMs < 2000) {
                numSamples = 2; // 2 frames for very short videos < 2 seconds
            }
            
            long[] sampleTimesUs = new long[numSamples];
            // Splits the duration into numSamples+1 gaps with a 200 ms floor: 30000 ms and 10
            // samples gives 2727 ms steps; 0 ms and 2 samples gives sample times of 200 and 400
            // ms.
            long intervalMs = Math.max(200, durationMs / (numSamples + 1));
            for (int i = 0; i < numSamples; i++) {
                // Converted to microseconds as getFrameAtTime expects; the 200 ms floor can place
                // samples past the end of very short clips.
                sampleTimesUs[i] = ((i + 1) * intervalMs) * 1000;
            }

            int explicitFrameHits = 0;
            for (int i = 0; i < sampleTimesUs.length; i++) {
                Bitmap frame = null;
                try {
                    // OPTION_CLOSEST asks for the exact frame; when that returns null the nearest
                    // sync frame is tried instead.
                    frame = retriever.getFrameAtTime(sampleTimesUs[i], android.media.MediaMetadataRetriever.OPTION_CLOSEST);
                    if (frame == null) frame = retriever.getFrameAtTime(sampleTimesUs[i], android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame != null) {
                        // 1. Visual Model Classification
                        float score = evaluateBitmapExplicitScore(ctx, frame);
                        if (score >= EXPLICIT_THRESHOLD) {
                            // One frame at 0.82 or above blocks immediately, otherwise a second
                            // frame at 0.65 or above is needed; heuristic scores of 0.88 block
                            // alone while 0.78 and 0.72 need two hits.
                            if (++explicitFrameHits >= 2 || score >= 0.82f) {
                                android.util.Log.w(TAG, "Tier 1: Explicit video sequence detected at sample " + (i+1) + " (Score: " + score + ")");
                                return Verdict.BLOCKED_EXPLICIT_CONTENT;
                            }
                        }
                        
                        // 2. Perceptual Hash Blacklist Check
                        if (blacklist != null && !blacklist.isEmpty()) {
                            // The hash check runs on every decoded frame, including ones whose
                            // score reached the threshold without blocking.
                            PerceptualHashEngine.MatchState state = PerceptualHashEngine.checkBitmap(frame, blacklist, 8);
                            if (state == PerceptualHashEngine.MatchState.MATCH) {
                                android.util.Log.w(TAG, "Tier 2: Video frame matches blacklist hash at sample " + (i+1));
                                return Verdict.BLOCKED_HASH;
                            }
                        }
                    }
                } finally {
                    // Each frame is recycled before the next is fetched, so at most one frame
                    // bitmap is held at a time.
                    if (frame != null && !frame.isRecycled()) {
                        frame.recycle();
                    }
                }
            }
            return Verdict.SAFE;
        } catch (OutOfMemoryError outOfMem) {
            System.gc();
            return Verdict.SAFE;
        } catch (Throwable t) {
            android.util.Log.w(TAG, "Video inspection notice: " + t.getMessage());
            return Verdict.SAFE;
        } finally {
            // Both are released on every exit path, with their own errors swallowed so cleanup
            // cannot change the verdict.
            if (retriever != null) {
                try { retriever.release(); } catch (Throwable ignored) {}
            }
            if (fis != null) {
                try { fis.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Computes the explicit-content score of a Bitmap: the highest TFLite score over the original,
     * grayscale and desaturated variants if the model is available, otherwise the 120x120
     * anatomical heuristic score.
     */
    private static float evaluateBitmapExplicitScore(Context ctx, Bitmap bitmap) {
        // Null or zero-sized bitmaps score 0, which is below every threshold.
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) return 0.0f;

        // 1. Try TFLite MobileNet visual evaluation across multiple visual color variants
        Float tfliteScore = runMobileNetTfliteInferenceOnVariants(ctx, bitmap);
        // Any model score takes precedence, even a low one; the heuristic runs only when no
        // inference succeeded.
        if (tfliteScore != null) {
            return tfliteScore;
        }

        // 2. Fallback to the anatomical heuristic
        return calculateAdvancedAnatomicalScore(bitmap);
    }

    /**
     * Creates a desaturated or grayscale ARGB_8888 copy of the input Bitmap.
     */
    private static Bitmap createSaturationVariant(Bitmap src, float saturation) {
        // The copy has the source's size; a ColorMatrix saturation of 0 yields grayscale and 0.5
        // halves colour intensity.
        Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(dest);
        android.graphics.Paint paint = new android.graphics.Paint();
        android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
        cm.setSaturation(saturation);
        paint.setColorFilter(new android.graphics.ColorMatrixColorFilter(cm));
        canvas.drawBitmap(src, 0, 0, paint);
        return dest;
    }

    /**
     * Runs the bitmap and its color variants through the model and returns the highest score,
     * or null if no inference succeeded.
     */
    private static Float runMobileNetTfliteInferenceOnVariants(Context ctx, Bitmap bitmap) {
        if (ctx == null || bitmap == null) return null;
        Bitmap bwBitmap = null;
        Bitmap lowSatBitmap = null;
        try {
            bwBitmap = createSaturationVariant(bitmap, 0.0f); // Pure Grayscale (B&W)
            lowSatBitmap = createSaturationVariant(bitmap, 0.5f); // Desaturated

            // Up to three inferences per bitmap, each tolerating failure independently through a
            // null result.
            Float normal = runMobileNetTfliteInference(ctx, bitmap);
            Float bw = (bwBitmap != null) ? runMobileNetTfliteInference(ctx, bwBitmap) : null;
            Float lowSat = (lowSatBitmap != null) ? runMobileNetTfliteInference(ctx, lowSatBitmap) : null;

            float maxScore = 0.0f;
            boolean hasResult = false;
            if (normal != null) { maxScore = Math.max(maxScore, normal); hasResult = true; }
            if (bw != null) { maxScore = Math.max(maxScore, bw); hasResult = true; }
            if (lowSat != null) { maxScore = Math.max(maxScore, lowSat); hasResult = true; }

            // Takes the highest available score: 0.40 original, 0.70 grayscale and 0.50
            // desaturated gives 0.70; null only when all three failed.
            return hasResult ? maxScore : null;
        } catch (Throwable t) {
            return null;
        } finally {
            // Only the two copies made here are recycled; the input bitmap stays owned by the
            // caller.
            if (bwBitmap != null && !bwBitmap.isRecycled()) bwBitmap.recycle();
            if (lowSatBitmap != null && !lowSatBitmap.isRecycled()) lowSatBitmap.recycle();
        }
    }

    private static Float runMobileNetTfliteInference(Context ctx, Bitmap bitmap) {
        if (ctx == null) return null;
        try {
            // Null here makes the caller fall back to the heuristic.
            Object interpreter = getOrCreateTfliteInterpreter(ctx);
            if (interpreter == null) return null;

            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, TFLITE_INPUT_SIZE, TFLITE_INPUT_SIZE, true);
            // One float per channel for 224x224 RGB pixels: 224*224*3*4 = 602112 bytes, in native
            // byte order.
            ByteBuffer inputBuffer = ByteBuffer.allocateDirect(1 * TFLITE_INPUT_SIZE * TFLITE_INPUT_SIZE * 3 * 4);
            inputBuffer.order(ByteOrder.nativeOrder());
            inputBuffer.rewind();

            int[] intValues = new int[TFLITE_INPUT_SIZE * TFLITE_INPUT_SIZE];
            scaled.getPixels(intValues, 0, TFLITE_INPUT_SIZE, 0, 0, TFLITE_INPUT_SIZE, TFLITE_INPUT_SIZE);
            int pixel = 0;
            for (int i = 0; i < TFLITE_INPUT_SIZE; ++i) {
                for (int j = 0; j < TFLITE_INPUT_SIZE; ++j) {
                    // Pixels are read row by row and written as red, green, blue floats: a channel
                    // value of 255 becomes 1.0, 0 becomes -1.0.
                    int val = intValues[pixel++];
                    // NHWC format: normalize RGB channel signals to [-1.0, 1.0]
                    inputBuffer.putFloat((((val >> 16) & 0xFF) - 127.5f) / 127.5f);
                    inputBuffer.putFloat((((val >> 8) & 0xFF) - 127.5f) / 127.5f);
                    inputBuffer.putFloat(((val & 0xFF) - 127.5f) / 127.5f);
                }
            }
            // createScaledBitmap may return the input when it is already 224x224, so only a
            // distinct scaled copy is recycled.
            if (scaled != bitmap && !scaled.isRecycled()) scaled.recycle();

            // Execute using reflection to avoid a hard compile-time TF dependency
            java.lang.reflect.Method runMethod = interpreter.getClass().getMethod("run", Object.class, Object.class);
            // The model output is read as one row of five probabilities; indices 1, 3 and 4 feed
            // the composite score.
            float[][] outputProbabilities = new float[1][5];
            // The interpreter is shared by every scan thread, so runs are serialized on it.
            synchronized (interpreter) {
                runMethod.invoke(interpreter, inputBuffer, outputProbabilities);
            }

            float prnScore = outputProbabilities[0][3]; // Porn
            float sexyScore = outputProbabilities[0][4]; // Suggestive/Sexy
            float hntScore = outputProbabilities[0][1]; // Hentai

            // Composite confidence score reflecting adult/explicit content signals
            float nsfwConfidence = (sexyScore * 0.75f) + prnScore + (hntScore * 0.85f);
            // Weighted sum clamped to 1.0: suggestive 0.4, porn 0.3 and hentai 0.1 give 0.3 + 0.3
            // + 0.085 = 0.685, which blocks an image.
            return Math.min(1.0f, nsfwConfidence);
        } catch (Throwable t) {
            // Model is unavailable; fall back to the heuristic filter
            return null;
        }
    }

    /**
     * Static synchronized so concurrent first calls perform a single load; later calls return the
     * cached instance or null.
     */
    private static synchronized Object getOrCreateTfliteInterpreter(Context ctx) {
        if (sharedTfliteInterpreter != null) return sharedTfliteInterpreter;
        if (isTfliteInitAttempted) return null;
        // Marked before loading so any failure below leaves the engine permanently on the
        // heuristic for this process.
        isTfliteInitAttempted = true;

        Class<?> interpreterClass;
        try {
            // Reflective class load; only succeeds if the TFLite dependency is on the classpath
            interpreterClass = Class.forName("org.tensorflow.lite.Interpreter");
            
            // Option A: Model file located in local filesDir
            File localModel = new File(ctx.getFilesDir(), MODEL_ASSET_NAME);
            // A filesDir model must exceed 1024 bytes; a missing or smaller file falls through to
            // the bundled asset.
            if (localModel.exists() && localModel.length() > 1024) {
                java.lang.reflect.Constructor<?> ctor = interpreterClass.getConstructor(File.class);
                sharedTfliteInterpreter = ctor.newInstance(localModel);
                android.util.Log.d(TAG, "TFLite Interpreter initialized from filesDir: " + MODEL_ASSET_NAME);
                return sharedTfliteInterpreter;
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "TFLite initialization notice: " + t.getMessage());
            // If the TFLite class is absent or the filesDir load throws, null is returned and the
            // asset is not tried.
            return null;
        }

        try {
            // Option B: Model file located in app assets directory
            android.content.res.AssetFileDescriptor fileDescriptor = ctx.getAssets().openFd(MODEL_ASSET_NAME);
            java.io.FileInputStream inputStream = new java.io.FileInputStream(fileDescriptor.getFileDescriptor());
            java.nio.channels.FileChannel fileChannel = inputStream.getChannel();
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            // The mapping stays valid after the stream and descriptor are closed below, since a
            // FileChannel mapping does not depend on its channel.
            java.nio.MappedByteBuffer modelBuffer = fileChannel.map(java.nio.channels.FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
            inputStream.close();
            fileDescriptor.close();

            java.lang.reflect.Constructor<?> ctor = interpreterClass.getConstructor(java.nio.ByteBuffer.class);
            sharedTfliteInterpreter = ctor.newInstance(modelBuffer);
            android.util.Log.d(TAG, "TFLite Interpreter initialized from assets: " + MODEL_ASSET_NAME);
            return sharedTfliteInterpreter;
        } catch (Throwable ignored) {
            // Model asset is missing; the heuristic fallback is used instead
            return null;
        }
    }

    /**
     * Heuristic skin-tone, skin-cluster and edge-density evaluator on a 120x120 downscaled copy.
     */
    private static float calculateAdvancedAnatomicalScore(Bitmap bitmap) {
        Bitmap scaled = null;
        try {
            // Resample down to 120x120 for pixel neighborhood clustering
            int w = 120;
            int h = 120;
            // Nearest-neighbour scaling (filter false) keeps raw pixel colours for the skin tests
            // instead of blended ones.
            scaled = Bitmap.createScaledBitmap(bitmap, w, h, false);
            int area = w * h;
            int[] pixels = new int[area];
            scaled.getPixels(pixels, 0, w, 0, 0, w, h);

            int skinCount = 0;
            int centralSkinCount = 0;
            int edgeCount = 0;
            // Indexed [x][y], the same order findLargestSkinCluster uses.
            boolean[][] skinGrid = new boolean[w][h];

            float[] hsv = new float[3];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int idx = y * w + x;
                    int color = pixels[idx];

                    int r = (color >> 16) & 0xFF;
                    int g = (color >> 8) & 0xFF;
                    int b = color & 0xFF;

                    // YCbCr Color Space Transformation
                    double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
                    // Example pixel r=220, g=170, b=140 gives cb of about 104.6 and cr of about
                    // 155.4, inside both YCbCr ranges; its hue of 22.5 and saturation of about
                    // 0.36 also pass.
                    double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;

                    Color.colorToHSV(color, hsv);
                    float hue = hsv[0]; // hue: 0 - 360
                    float saturation = hsv[1]; // saturation: 0.0 - 1.0

                    // YCbCr skin bounds
                    boolean isYCbCrSkin = (cb >= 77 && cb <= 127) && (cr >= 133 && cr <= 173);
                    
                    // HSV Hue & Saturation double filter
                    boolean isHsvSkin = (hue >= 0 && hue <= 48) && (saturation >= 0.18f && saturation <= 0.72f);

                    // Skin red components follow r > g > b and (r-g) >= 12
                    boolean allowedRgb = (r > g && g > b && (r - g) >= 12);

                    // A pixel counts as skin only when all three colour tests agree.
                    if (isYCbCrSkin && isHsvSkin && allowedRgb) {
                        skinGrid[x][y] = true;
                        skinCount++;

                        // Central torso region
                        if (x >= (int)(w * 0.20) && x <= (int)(w * 0.80) && y >= (int)(h * 0.25) && y <= (int)(h * 0.85)) {
                            // With w and h of 120 the central box spans x 24 to 96 and y 30 to
                            // 102, inclusive.
                            centralSkinCount++;
                        }
                    }

                    // Horizontal red-channel contrast with the left neighbour counts as an edge
                    if (x > 0 && y > 0) {
                        int leftPixel = pixels[idx - 1];
                        int rL = (leftPixel >> 16) & 0xFF;
                        // Only pixels past the first row and column are compared, and only on red;
                        // a difference above 35 counts as one edge.
                        if (Math.abs(r - rL) > 35) edgeCount++;
                    }
                }
            }

            // Ratios are over all 14400 pixels; the central ratio divides by 72*72 = 5184, so it
            // can slightly exceed 1.0 because the inclusive box holds 73*73 pixels.
            float skinRatio = (float) skinCount / area;
            // Central target saturation ratio
            float centralTorsoSaturation = (float) centralSkinCount / ((w * 0.60f) * (h * 0.60f));
            // More than 4032 edges (0.28 of 14400) returns 0.12 before the costlier cluster search
            // runs.
            float edgeDensity = (float) edgeCount / area;

            // HEURISTIC FILTER LOGIC
            // Scenario 1: Highly textured scenes are treated as low risk
            if (edgeDensity > 0.28f) return 0.12f;

            // Cluster boundary labeling evaluation
            int largestCluster = findLargestSkinCluster(skinGrid, w, h);
            // Fraction of the image covered by the largest 4-connected skin region, e.g. 3744
            // pixels gives exactly 0.26.
            float clusterRatio = (float) largestCluster / area;

            // Scenario 2: Dense clusters occupying focus areas
            if (clusterRatio >= 0.26f && centralTorsoSaturation >= 0.52f && skinRatio >= 0.42f) return 0.88f;
            // Rules are tried in order and the first match wins; all three results are at or above
            // 0.65, so any match blocks a still image.
            if (centralTorsoSaturation >= 0.68f && skinRatio >= 0.38f) return 0.78f;
            if (clusterRatio >= 0.35f && edgeDensity < 0.12f) return 0.72f;

            // Scores 0.15 and 0.12 both stay below the threshold.
            return 0.15f; // Clean
        } catch (Throwable ignored) {
            // Any error scores 0, which counts as safe.
            return 0.0f;
        } finally {
            // The scaled copy is recycled unless createScaledBitmap returned the input itself,
            // which the caller still owns.
            if (scaled != null && !scaled.isRecycled() && scaled != bitmap) {
                scaled.recycle();
            }
        }
    }

    /**
     * Breadth-first flood fill over 4-connected skin cells, returning the pixel count of the
     * largest region.
     */
    private static int findLargestSkinCluster(boolean[][] skinGrid, int w, int h) {
        boolean[][] visited = new boolean[w][h];
        int maxCluster = 0;
        // Each cell is marked visited when enqueued, so it enters a queue at most once and w*h
        // slots always suffice.
        int[] qx = new int[w * h];
        int[] qy = new int[w * h];

        // Seeds are tried at every second row and column; a flood started there still extends to
        // all connected cells at any coordinate.
        for (int y = 0; y < h; y += 2) for (int x = 0; x < w; x += 2) {
            if (skinGrid[x][y] && !visited[x][y]) {
                int count = 0;
                int head = 0;
                int tail = 0;
                qx[tail] = x;
                qy[tail] = y;
                tail++;
                visited[x][y] = true;

                while (head < tail) {
                    int cx = qx[head];
                    int cy = qy[head];
                    head++;
                    count++;

                    int[] nx = {cx + 1, cx - 1, cx, cx};
                    int[] ny = {cy, cy, cy + 1, cy - 1};

                    for (int i = 0; i < 4; i++) {
                        int tx = nx[i];
                        int ty = ny[i];
                        if (tx >= 0 && tx < w && ty >= 0 && ty < h && skinGrid[tx][ty] && !visited[tx][ty]) {
                            visited[tx][ty] = true;
                            qx[tail] = tx;
                            qy[tail] = ty;
                            tail++;
                        }
                    }
                }
                if (count > maxCluster) {
                    maxCluster = count;
                }
            }
        }
        return maxCluster;
    }

    private static String cacheKey(File f) {
        // Joins absolute path, byte length and modification time with pipes, e.g. a 2048-byte file
        // gives path|2048|timestamp.
        return f.getAbsolutePath() + "|" + f.length() + "|" + f.lastModified();
    }
    
    /**
     * Each BLOCKED verdict has its own text; SAFE, UNKNOWN and any other value share the last
     * fallback string.
     */
    public static String getMessage(Verdict v) {
        if (v == Verdict.BLOCKED_HASH) return "Upload Rejected: The selected media matches prohibited content in our security database.";
        if (v == Verdict.BLOCKED_EXPLICIT_CONTENT) return "Upload Rejected: The selected media contains prohibited explicit, violent, or adult content.";
        if (v == Verdict.BLOCKED_STRUCTURE) return "Upload Rejected: The selected file is corrupted or not a supported media format.";
        return "Upload Rejected: Unable to verify the safety of this media. Please select another file.";
    }
}
