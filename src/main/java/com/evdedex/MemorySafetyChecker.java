/*
 * Decides whether a received image or video file can be shown inside the app without exhausting
 * the heap, and otherwise hands the file to another app through a system chooser.
 * isSafeToRenderInternally samples the heap once, then reads only an image's bounds, shrinks them
 * by the factor from calculateInSampleSize, and compares the RGB_565 size to 70% of free heap. For
 * videos it reads the frame size from metadata instead. openWithExternalDefaultApp is the separate
 * launch path and sets ChatActivity.isExternalIntentActive before anything else.
 */
package com.evdedex;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;

public class MemorySafetyChecker {
    public static final long MAX_SAFE_BITMAP_BYTES = 4194304L;
    public static final long MIN_SAFE_HEAP_FOR_DECODE = 16777216L;
    private static final String TAG = "MemorySafetyChecker";

    /**
     * Returns false only in three cases: a missing or empty file, an image whose scaled size is
     * over the heap threshold, or a video above 1920x1080 while under 32 MiB is free. Every other
     * case returns true, including unknown msgType values, unreadable image bounds and metadata
     * failures. msgType is matched case-insensitively.
     */
    public static boolean isSafeToRenderInternally(Context ctx, File file, String msgType) {
        if (file == null || !file.exists() || file.length() == 0) {
            return false;
        }

        // Asks for a collection before reading the counters so that garbage is less likely to
        // count as used heap; the runtime may ignore the request.
        System.gc();
        Runtime runtime = Runtime.getRuntime();
        long maxHeap = runtime.maxMemory();
        long usedHeap = runtime.totalMemory() - runtime.freeMemory();
        // Headroom includes heap the runtime has not yet claimed, because maxMemory is the ceiling
        // and totalMemory minus freeMemory is what is in use.
        long availableHeap = maxHeap - usedHeap;

        if ("IMAGE".equalsIgnoreCase(msgType)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            if (imageWidth <= 0 || imageHeight <= 0) {
                return true; // fallback
            }

            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            int inSampleSize = calculateInSampleSize(options, screenWidth, screenHeight);

            int scaledWidth = imageWidth / inSampleSize;
            int scaledHeight = imageHeight / inSampleSize;
            // Example: a 4000x3000 image on a 1080x2340 screen gets a factor of 2, so 2000x1500
            // pixels at two bytes each is 6,000,000 bytes.
            long allocationRequired = (long) scaledWidth * (long) scaledHeight * 2L; // RGB_565 memory sizing

            Log.d(TAG, "Image Original: " + imageWidth + "x" + imageHeight + " | Scaled: " + scaledWidth + "x" + scaledHeight + " | RAM Size: " + (allocationRequired / (1024 * 1024)) + "MB | Available Heap: " + (availableHeap / (1024 * 1024)) + "MB");

            // Threshold check: if required allocation is bigger than 70% of available heap, trigger Safeguard
            if (allocationRequired > (availableHeap * 0.70)) {
                // With 8 MiB available the limit is 5,872,025.6 bytes, so the 6,000,000-byte
                // example is rejected.
                Log.w(TAG, "OOM Risk Detected: Image exceeds 70% of available heap memory!");
                return false;
            }
            return true;
        } else if ("MEDIA".equalsIgnoreCase(msgType) || "VIDEO".equalsIgnoreCase(msgType)) {
            MediaMetadataRetriever retriever = null;
            FileInputStream fs = null;
            try {
                retriever = new MediaMetadataRetriever();
                fs = new FileInputStream(file);
                // The retriever reads through the stream's descriptor, so the finally block
                // releases the retriever before closing the stream.
                retriever.setDataSource(fs.getFD());
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                if (width != null && height != null) {
                    // A non-numeric value makes parseInt throw; the catch logs it and the method
                    // falls through to return true.
                    int vW = Integer.parseInt(width);
                    int vH = Integer.parseInt(height);
                    // If resolution > 1080p and device free heap is < 32MB, block
                    if (vW > 1920 || vH > 1080) {
                        // Example: a 3840x2160 clip with 20 MiB free is blocked, while a 1280x720
                        // clip passes whatever the heap state.
                        if (availableHeap < (32 * 1024 * 1024)) {
                            Log.w(TAG, "OOM Risk Detected: High resolution video on low memory state!");
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Video metadata check notice: " + e.getMessage());
            } finally {
                try { if (retriever != null) retriever.release(); } catch (Throwable ignored) {}
                try { if (fs != null) fs.close(); } catch (Throwable ignored) {}
            }
        }
        return true;
    }

    /**
     * Picks a power-of-two shrink factor from outWidth and outHeight alone, so options should come
     * from a bounds-only decode. Returns 1 for null options or a non-positive request, and 8 when
     * the bounds are not positive.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        if (options == null) return 1;
        final int height = options.outHeight;
        final int width = options.outWidth;

        // Bulletproof Safety Check: Image information must have valid, positive width and height
        if (height <= 0 || width <= 0) {
            Log.w(TAG, "Invalid bitmap dimensions (width=" + width + ", height=" + height + "). Force safe inSampleSize.");
            return 8;
        }

        // Security Overflow Guard: ensure request dimensions are sane
        if (reqWidth <= 0 || reqHeight <= 0) {
            return 1;
        }

        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Keeps doubling while either halved side still reaches its request, so both sides end
            // below twice the request.
            while ((halfHeight / inSampleSize) >= reqHeight || (halfWidth / inSampleSize) >= reqWidth) {
                // Example: 4000x3000 against 1080x2340 halves to 2000x1500. At factor 1 the width
                // 2000 reaches 1080, so it doubles to 2; at 2 neither 1000 nor 750 reaches its
                // request, so it stops there.
                inSampleSize *= 2;
            }
        }

        // Strict floor output check to safeguard memory allocation bounds
        return Math.max(1, inSampleSize);
    }

    /**
     * Failures are shown through GlassDialog messages instead of being thrown, and the
     * external-intent flag set first is not cleared here.
     */
    public static void openWithExternalDefaultApp(Context ctx, File file, String msgType) {
        try {
            ChatActivity.isExternalIntentActive = true;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    // From API 24 a FileProvider content URI under the package name plus
                    // ".fileprovider" is used, with read access granted. A file outside the
                    // provider's configured paths makes this throw, and a plain file URI is used
                    // instead.
                    uri = FileProvider.getUriForFile(
                            ctx,
                            ctx.getPackageName() + ".fileprovider",
                            file
                    );
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    Log.e(TAG, "FileProvider URI creation failed, falling back: " + e.getMessage());
                    uri = Uri.fromFile(file);
                }
            } else {
                uri = Uri.fromFile(file);
            }

            if (uri == null) {
                GlassDialog.showTransientInfo(ctx, "Failed to resolve file path.");
                return;
            }

            String mimeType = "*/*";
            String extension = "";
            if (file.getName().toLowerCase().contains(".")) {
                // The extension is the lowercased text after the last dot, so "Clip.MP4" gives
                // "mp4"; a name without a dot leaves it empty.
                extension = file.getName().toLowerCase().substring(file.getName().toLowerCase().lastIndexOf(".") + 1);
            }
            
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String autoMimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
            if (autoMimeType != null && !autoMimeType.isEmpty()) {
                mimeType = autoMimeType;
            } else if ("IMAGE".equalsIgnoreCase(msgType)) {
                mimeType = "image/*";
            } else if ("MEDIA".equalsIgnoreCase(msgType) || "VIDEO".equalsIgnoreCase(msgType)) {
                mimeType = "video/*";
            }

            intent.setDataAndType(uri, mimeType);
            // Both intents get NEW_TASK because ctx may not be an Activity, and starting an
            // activity from such a context fails without it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            GlassDialog.showTransientInfo(ctx, "Opening with system default app...");
            Intent chooser = Intent.createChooser(intent, "Open media with...");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(chooser);
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch external default app: " + e.getMessage());
            GlassDialog.showTransientInfo(ctx, "No default app found to open this media.");
        }
    }
}
