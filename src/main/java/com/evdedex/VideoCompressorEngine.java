/*
 * Prepares a video for sending. It copies the file into the public Downloads folder under the
 * given name and trims video-chat clips longer than 30 seconds to their first 30 seconds. It then
 * writes a thumbnail and returns a result. compressVideoAsync runs compressVideoSync on a shared
 * two-thread pool and calls the callback on that pool thread, not the UI thread. The result's
 * original and compressed fields always hold the same file and the same size.
 */
package com.evdedex;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoCompressorEngine {

    private static final String TAG = "VideoCompressorEngine";

    /**
     * Returned by calculateAdaptiveBitrate for every input: 3,500,000 bits per second.
     */
    private static final int BITRATE_VCHAT_FIXED = 3500000;

    /**
     * At most two videos are processed at once; further submissions wait in the pool's queue.
     */
    private static final ExecutorService compressionExecutor = Executors.newFixedThreadPool(2);

    public interface CompressionCallback {
        void onCompleted(CompressionResult result);
        void onError(Throwable t);
    }

    public static class CompressionResult {
        public final File originalFile;
        public final File compressedFile;
        public final String thumbBase64;
        public final long originalSize;
        public final long compressedSize;
        public final String cleanOriginalName;
        public final String cleanCompressedName;

        public CompressionResult(File originalFile, File compressedFile, String thumbBase64, 
                                 long originalSize, long compressedSize, 
                                 String cleanOriginalName, String cleanCompressedName) {
            this.originalFile = originalFile;
            this.compressedFile = compressedFile;
            this.thumbBase64 = thumbBase64;
            this.originalSize = originalSize;
            this.compressedSize = compressedSize;
            this.cleanOriginalName = cleanOriginalName;
            this.cleanCompressedName = cleanCompressedName;
        }
    }

    /**
     * Ignores both arguments and returns the fixed rate.
     */
    public static int calculateAdaptiveBitrate(double durationSec, boolean isVideoChat) {
        return BITRATE_VCHAT_FIXED;
    }

    public static void compressVideoAsync(final Context context, 
                                          final File srcVideoFile, 
                                          final String baseOriginalName, 
                                          final boolean isVideoChat, 
                                          final CompressionCallback callback) {
        // A null result, which compressVideoSync returns for a missing or empty source, is
        // reported through onError. Any exception, including one thrown by onCompleted, is logged
        // and also passed to onError.
        compressionExecutor.submit(() -> {
            try {
                CompressionResult result = compressVideoSync(context, srcVideoFile, baseOriginalName, isVideoChat);
                if (result != null && callback != null) {
                    callback.onCompleted(result);
                } else if (callback != null) {
                    callback.onError(new Exception("Video processing produced null result"));
                }
            } catch (Throwable t) {
                Log.e(TAG, "Video processing error: " + t.getMessage(), t);
                if (callback != null) {
                    callback.onError(t);
                }
            }
        });
    }

    public static CompressionResult compressVideoSync(Context context, File srcVideoFile, String baseOriginalName, boolean isVideoChat) {
        if (srcVideoFile == null || !srcVideoFile.exists() || srcVideoFile.length() == 0) return null;

        String cleanBase = ChatImageHelper.getCleanFileName(baseOriginalName);
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!downloadsDir.exists()) downloadsDir.mkdirs();
        
        // The target uses baseOriginalName as given, while cleanBase only names the thumbnail;
        // copyFile overwrites any existing Downloads file of that name.
        File targetStorageFile = new File(downloadsDir, baseOriginalName);

        long durationMs = CameraRecorder.dapatkanDurasiVideoMs(srcVideoFile);
        // Unknown duration (0 or less) defaults to 30 s for chat and 60 s otherwise, and chat is
        // capped at 30 s. A 45 s chat clip gives endMs 30000 and needsTrim true; a 20 s clip gives
        // 20000 and is only copied.
        long endMs = durationMs > 0 ? durationMs : (isVideoChat ? 30000 : 60000);
        if (isVideoChat) endMs = Math.min(endMs, 30000);

        boolean needsTrim = isVideoChat && (durationMs > 30000);
        
        if (needsTrim) {
            boolean cutSuccess = VideoCutterEngine.potongVideoPresisi(srcVideoFile, targetStorageFile, 0, endMs, false, null);
            // A failed cut or an output under 1 KB falls back to copying the whole source; if that
            // copy throws, the source file itself becomes the result.
            if (!cutSuccess || !targetStorageFile.exists() || targetStorageFile.length() < 1024) {
                try {
                    ThemeHelper.copyFile(srcVideoFile, targetStorageFile);
                } catch (Exception e) {
                    targetStorageFile = srcVideoFile;
                }
            }
        } else {
            try {
                if (!srcVideoFile.getAbsolutePath().equals(targetStorageFile.getAbsolutePath())) {
                    ThemeHelper.copyFile(srcVideoFile, targetStorageFile);
                }
            } catch (Exception e) {
                targetStorageFile = srcVideoFile;
            }
        }

        // The size is taken from the target if it exists, otherwise from the source.
        long finalFileSize = targetStorageFile.exists() ? targetStorageFile.length() : srcVideoFile.length();
        
        File thumbFile = new File(context.getFilesDir(), "thumb_" + cleanBase);
        String thumbB64 = StatusVideoEngine.generateVideoChatThumbnail4k(context, targetStorageFile, thumbFile);

        return new CompressionResult(
                targetStorageFile, 
                targetStorageFile, 
                thumbB64, 
                finalFileSize, 
                finalFileSize,
                baseOriginalName,
                baseOriginalName
        );
    }
}
