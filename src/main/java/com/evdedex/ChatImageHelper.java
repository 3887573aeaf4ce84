/*
 * Moves chat media between devices: it derives clean names, manages per-file encryption, queues
 * and pulls downloads, files received media into storage and the local database, and pushes
 * uploads to the relay. A download request becomes a DownloadSession in a priority-sorted queue.
 * One scheduler pass picks the first idle session and tries a direct LAN socket, then a WebRTC
 * request, then a chunked relay pull; finalizeDirectStreamFile then stores the result and hands it
 * to the matching assemble method. Uploads read the file in 512 KB chunks, encrypt each with a key
 * derived from the media id and secret, and push them with retries. Nearly all state sits in
 * static concurrent maps keyed by the clean name and its base name (original_/compressed_
 * stripped), so writers must set and clear both keys. Cancellation is a flag that other threads
 * write and the transfer loops poll.
 */
package com.evdedex;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so every screen and background task in the process shares one download
 * queue, the same executors and the same maps; nothing is tied to an instance.
 */
public class ChatImageHelper {

    private static final String TAG = "ChatImageHelper";

    // =========================================================================
    // STRICT PRIVILEGED PRIORITY TIER CODES
    // =========================================================================
    public static final int PRIORITY_MUSE_BACKGROUND = 8;

    /**
     * Smaller numbers are served first because the session queue is sorted ascending by this
     * value, so documents (1) jump ahead of videos (6), general files (7) and status background
     * media (8, declared above).
     */
    public static final int PRIORITY_DOCUMENT = 1;  // Highest Priority
    public static final int PRIORITY_AUDIO = 2;
    public static final int PRIORITY_PHOTO = 3;
    public static final int PRIORITY_IMAGE = 4;
    public static final int PRIORITY_VIDEO_CHAT = 5;
    public static final int PRIORITY_VIDEO = 6;
    public static final int PRIORITY_GENERAL_MEDIA = 7;

    /**
     * 524,288 bytes. The uploader slices files at this size and the puller writes chunk i at
     * offset i times this size, so both ends must use the same value or chunks land at the wrong
     * offsets.
     */
    public static final int CHUNK_SIZE_BYTES = 512 * 1024; // 512 KB per chunk

    /**
     * Both handlers post to the main looper. A runnable can only be removed through the handler it
     * was posted on: cancelDownloadAndCleanup removes retransmit tasks from retransmitHandler, and
     * clearAllDownloadKeys removes watchdogs from schedulerHandler.
     */
    public static final android.os.Handler retransmitHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    public static final android.os.Handler schedulerHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    // Download progress per file name
    public static final ConcurrentHashMap<String, Integer> activeConcurrentDownloads = new ConcurrentHashMap<>();
    /**
     * Pending retransmit runnables by clean name. An entry here makes isDownloadInProgress report
     * true, and cancelDownloadAndCleanup removes it together with its attempt count in the next
     * map.
     */
    public static final ConcurrentHashMap<String, Runnable> retransmitTasksMap = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, Integer> retransmitAttemptMap = new ConcurrentHashMap<>();
    /**
     * Guard for the assemble methods. It is set before their worker thread starts and removed by
     * clearAllDownloadKeys when that thread ends, so a second assemble call for the same clean
     * name returns without doing anything.
     */
    public static final ConcurrentHashMap<String, Boolean> activeAssemblingMap = new ConcurrentHashMap<>();
    /**
     * Per-file dispatch lock. The scheduler writes it under the clean name before submitting a
     * transfer and removes it in that task's finally block, and it skips any session whose entry
     * is TRUE.
     */
    public static final ConcurrentHashMap<String, Boolean> activePipelineRunningMap = new ConcurrentHashMap<>();
    /**
     * Upload cancel flags under both the clean and base names, polled before each chunk and before
     * each retry of the upload loop. A new upload for the same name clears them before it claims
     * its lock.
     */
    public static final ConcurrentHashMap<String, Boolean> activeUploadCancellationMap = new ConcurrentHashMap<>();
    /**
     * Upload lock, taken with putIfAbsent under the clean name. markUploadCancelled drops it at
     * once, so a new upload can start while the cancelled task is still finishing its current
     * request.
     */
    public static final ConcurrentHashMap<String, Boolean> inFlightMediaUploads = new ConcurrentHashMap<>();
    /**
     * The upload task that currently owns each clean name. A task replaced by a newer upload
     * stops and leaves the newer task's lock and flags alone.
     */
    private static final ConcurrentHashMap<String, Object> uploadOwnerTokens = new ConcurrentHashMap<>();
    /**
     * Download cancel flags, written under the clean, base, original_ and compressed_ names. The
     * scheduler's prune step and every transfer loop check them, and
     * requestOriginalImageBackground removes the clean and base entries when a fresh request comes
     * in.
     */
    public static final ConcurrentHashMap<String, Boolean> cancelledDownloadsMap = new ConcurrentHashMap<>();
    /**
     * Completion time in milliseconds per name. It is written when an existing local file is found
     * or when an assembly finishes.
     */
    public static final ConcurrentHashMap<String, Long> completedDownloadsMap = new ConcurrentHashMap<>();
    /**
     * Holds at most one runnable per clean name. triggerAutoOpenIfRegistered removes it before
     * posting, so it runs once even if completion is reported twice.
     */
    public static final ConcurrentHashMap<String, Runnable> pendingAutoOpenMap = new ConcurrentHashMap<>();
    /**
     * Names requested through the automatic (no callback) flow in this process. A repeat automatic
     * request is dropped while that name is still in progress and goes through once it is not.
     */
    private static final Set<String> sessionDownloadRequests = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // =========================================================================
    // COMPRESSION CANCELLATION & ABORT MANAGERS
    // =========================================================================
    private static final ConcurrentHashMap<String, Runnable> watchdogMap = new ConcurrentHashMap<>();
    /**
     * Start times by clean name. Entries prefixed with T2REQ_ hold the time the last Tier 2
     * request went out for that name.
     */
    private static final ConcurrentHashMap<String, Long> sessionStartTimes = new ConcurrentHashMap<>();
    /**
     * Holds the OkHttp call for the chunk being pulled, under both clean and base names.
     * clearAllDownloadKeys cancels it, the blocked execute() throws, and the pull loop then finds
     * the download is no longer in progress and stops.
     */
    private static final ConcurrentHashMap<String, Call> activeStreamCallsMap = new ConcurrentHashMap<>();
    /**
     * Running compressions by local message id (ids of zero or less are never stored).
     * fileNameToMsgIdMap maps a clean name back to that id.
     */
    public static final ConcurrentHashMap<Long, Future<?>> activeCompressionFutures = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, Long> fileNameToMsgIdMap = new ConcurrentHashMap<>();

    // =========================================================================
    // ACTIVE DOWNLOAD & ENCRYPTION KEY STORAGE
    // =========================================================================
    public static final ConcurrentHashMap<String, String> mediaKeyCache = new ConcurrentHashMap<>();
    /**
     * Full encryption metadata under the clean, base, original_ and compressed_ names.
     * mediaKeyCache above holds only the secret under those names and, when
     * registerMediaEncryption wrote it, under the media id as well; deriveMediaChunkAesKey reads
     * both maps.
     */
    private static final ConcurrentHashMap<String, MediaEncryptionMetadata> mediaEncryptionMap = new ConcurrentHashMap<>();
    // Dispatches handed to the executor and not yet finished. Backstop against the
    // stale activePipelineRunningMap wedging the scheduler into a permanent "busy" state.
    private static final AtomicInteger activeInFlightDispatches
            = new AtomicInteger(0);

    // =========================================================================
    // DEDICATED MEDIA EXECUTORS
    // =========================================================================
    // 2 threads for relay uploads.
    private static final ExecutorService mediaStreamExecutor = Executors.newFixedThreadPool(2);

    // =========================================================================
    // SELF-CONTAINED PROTOCOL DOWNLOAD ENGINE
    // =========================================================================
    private static final LinkedList<DownloadSession> activePrioritySessions = new LinkedList<>();
    
    // 2 background threads to manage and parallelize pull execution without blocking UI
    private static final ExecutorService downloadExecutor = Executors.newFixedThreadPool(2);

    /**
     * Media id and secret for one attachment. registerMediaEncryption stores the secret
     * lower-cased and puts this same instance under all four name variants.
     */
    public static final class MediaEncryptionMetadata {
        public final String mediaId;
        public final String secretHex;

        MediaEncryptionMetadata(String mediaId, String secretHex) {
            this.mediaId = mediaId;
            this.secretHex = secretHex;
        }
    }

    /**
     * One queued download. Duplicates are found by comparing originalName (already a clean name)
     * case-insensitively against the clean and base names, not by object identity.
     */
    public static class DownloadSession {
        public final String originalName;
        public final String targetId;
        public final String targetName;
        public final int priority;
        /**
         * Null for the automatic flow. When set, it runs after a usable local file is found, or
         * later through the completion path that finalizeDirectStreamFile chooses.
         */
        public final Runnable onComplete;
        public final long sessionToken;

        public DownloadSession(String originalName, String targetId, String targetName, int priority, Runnable onComplete) {
            this.originalName = originalName;
            this.targetId = targetId;
            this.targetName = targetName;
            this.priority = priority;
            this.onComplete = onComplete;
            // Wall-clock milliseconds at the moment the session was created.
            this.sessionToken = System.currentTimeMillis();
        }
    }

    /**
     * Lower-case digits, so bytesToHex output has the same form as the lower-cased secrets that
     * registerMediaEncryption stores.
     */
    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two characters, one for its high nibble and one for its low nibble; null
     * gives an empty string. Example: byte 0xAB, held in Java as -85, becomes "ab".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) return "";
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns the signed value -85 into 171, so v >>> 4 is 10 ('a') and v
            // & 0x0F is 11 ('b').
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Inverse of bytesToHex: every two characters make one byte, and null or empty input gives an
     * empty array. Character.digit accepts both cases, so "1F" and "1f" both give 31.
     */
    public static byte[] hexToBytes(String s) {
        if (s == null || s.length() == 0) return new byte[0];
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The high digit is shifted four bits and added to the low digit: for "1f", 1 << 4 =
            // 16, plus 15, gives 31.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Records a running compression so abortCompressionImmediately can cancel it by message id.
     * Non-positive ids and null futures are ignored.
     */
    public static void registerCompressionTask(long localMsgId, String fileName, Future<?> future) {
        if (localMsgId <= 0 || future == null) return;
        activeCompressionFutures.put(localMsgId, future);
        if (fileName != null && !fileName.isEmpty()) {
            // getCleanFileName also registers any encryption metadata embedded in the name before
            // it returns the clean form.
            String clean = getCleanFileName(fileName);
            fileNameToMsgIdMap.put(clean, localMsgId);
        }
    }

    /**
     * Drops only the future; the name-to-id entry in fileNameToMsgIdMap stays as it is.
     */
    public static void unregisterCompressionTask(long localMsgId) {
        if (localMsgId <= 0) return;
        activeCompressionFutures.remove(localMsgId);
    }

    /**
     * Cancels a running compression, flags the upload as cancelled and deletes matching temp files
     * in the files dir. Any failure is logged and swallowed, so callers never see an exception
     * from here.
     */
    public static void abortCompressionImmediately(Context ctx, long localMsgId, String payload) {
        try {
            // Removing the entry first means a second abort for the same id finds no future and
            // skips the cancel.
            Future<?> future = activeCompressionFutures.remove(localMsgId);
            if (future != null && !future.isDone() && !future.isCancelled()) {
                // cancel(true) interrupts the worker thread; code that does not check for
                // interrupts keeps running until it reaches a point that does.
                future.cancel(true);
                Log.d(TAG, "Task cancelled immediately for msgId: " + localMsgId);
            }

            if (payload != null && ctx != null) {
                String cleanName = getCleanFileName(payload);
                // 1. Mark the upload as cancelled
                markUploadCancelled(cleanName);

                // 2. Clear temporary files immediately
                File filesDir = ctx.getFilesDir();
                if (filesDir != null) {
                    File[] list = filesDir.listFiles();
                    if (list != null) {
                        for (File f : list) {
                            // This is a substring match plus a temp marker. With clean name a.jpg,
                            // "downloading_a.jpg.tmp" and "temp_a.jpg" are deleted, while "a.jpg"
                            // itself is kept because it neither ends in .tmp or .tmx nor starts
                            // with temp_.
                            if (f.getName().contains(cleanName) &&
                                (f.getName().endsWith(".tmp") || f.getName().endsWith(".tmx") || f.getName().startsWith("temp_"))) {
                                f.delete();
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error aborting task: " + t.getMessage());
        }
    }

    /**
     * This method and the compression methods below pass their arguments unchanged to
     * ChatMediaCompressor and add no logic of their own.
     */
    public static int getExifRotationDegrees(File file) {
        return ChatMediaCompressor.getExifRotationDegrees(file);
    }

    public static Bitmap rotateBitmapIfRequired(Bitmap img, File file) {
        return ChatMediaCompressor.rotateBitmapIfRequired(img, file);
    }

    /**
     * Result holder for the WebP compression delegate; all fields are final and set once in the
     * constructor.
     */
    public static class WebpCompressionResult {
        public final File compressedWebpFile;
        public final String thumbBase64;
        public final long compressedSize;
        public final String cleanCompressedName;
        public WebpCompressionResult(File compressedWebpFile, String thumbBase64, long compressedSize, String cleanCompressedName) {
            this.compressedWebpFile = compressedWebpFile;
            this.thumbBase64 = thumbBase64;
            this.compressedSize = compressedSize;
            this.cleanCompressedName = cleanCompressedName;
        }
    }

    public static WebpCompressionResult compressImageToWebpMax1920(Context ctx, File origFile, String targetBaseName) {
        return ChatMediaCompressor.compressImageToWebpMax1920(ctx, origFile, targetBaseName);
    }

    public static class VideoCompressionResult {
        public final File compressedVideoFile;
        public final String thumbBase64;
        public final long compressedSize;
        public final String cleanCompressedName;

        public VideoCompressionResult(File compressedVideoFile, String thumbBase64, long compressedSize, String cleanCompressedName) {
            this.compressedVideoFile = compressedVideoFile;
            this.thumbBase64 = thumbBase64;
            this.compressedSize = compressedSize;
            this.cleanCompressedName = cleanCompressedName;
        }
    }

    public static VideoCompressionResult compressVideoToAdaptiveQuality(Context ctx, File origVideoFile, String targetBaseName, boolean isVideoChat) {
        return ChatMediaCompressor.compressVideoToAdaptiveQuality(ctx, origVideoFile, targetBaseName, isVideoChat);
    }

    public static File compressImageToThumbnail(Context ctx, File origFile, String targetName) {
        return ChatMediaCompressor.compressImageToThumbnail(ctx, origFile, targetName);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        return ChatMediaCompressor.calculateInSampleSize(options, reqWidth, reqHeight);
    }

    // =========================================================================
    // MEDIA AES KEY (E2E) + PER-CHUNK AES CRYPTOGRAPHY HELPERS
    // =========================================================================
    public static void registerMediaKey(String fileName, String secretHexKey) {
        // Stores the trimmed key under the clean name, its base with original_/compressed_
        // stripped, and both prefixed forms, so a lookup by any of them finds it. No media id or
        // metadata is stored, so unless metadata exists from elsewhere, deriveMediaChunkAesKey
        // uses the stripped name as context.
        if (fileName == null || secretHexKey == null || secretHexKey.trim().isEmpty()) return;
        String clean = normalizeFileName(fileName);
        String base = stripMediaNamePrefixes(clean);
        mediaKeyCache.put(clean, secretHexKey.trim());
        mediaKeyCache.put(base, secretHexKey.trim());
        mediaKeyCache.put("original_" + base, secretHexKey.trim());
        mediaKeyCache.put("compressed_" + base, secretHexKey.trim());
    }

    /**
     * Returns an AES-128 key made from the first 16 bytes of SHA-256(fixed label, secret, context
     * id), or null when no secret is cached or hashing fails. Callers pass the media id:
     * registerMediaEncryption caches the secret under that id, and mediaEncryptionMap has no id
     * key, so the context becomes the id itself. Uploader and puller therefore derive the same key
     * from the same id and secret.
     */
    public static SecretKeySpec deriveMediaChunkAesKey(String fileName) {
        try {
            String base = normalizeFileName(fileName);
            String strippedBase = stripMediaNamePrefixes(base);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Each lookup tries the normalized, prefix-stripped name first and then the raw
            // argument.
            String secretKey = mediaKeyCache.get(strippedBase);
            if (secretKey == null && fileName != null) secretKey = mediaKeyCache.get(fileName);
            MediaEncryptionMetadata metadata = mediaEncryptionMap.get(strippedBase);
            if (metadata == null && fileName != null) metadata = mediaEncryptionMap.get(fileName);
            if (secretKey != null && !secretKey.isEmpty()) {
                // With metadata, the context is its media id; without it, the stripped name. The
                // same secret therefore gives different keys for different context strings.
                String contextId = metadata != null ? metadata.mediaId : strippedBase;
                md.update("EVDEDEX_MEDIA_SECRET_KEY_V4".getBytes(StandardCharsets.UTF_8));
                md.update(secretKey.getBytes(StandardCharsets.UTF_8));
                md.update(contextId.getBytes(StandardCharsets.UTF_8));
            } else {
                // No media key is known for this payload, so no chunk key can be derived.
                return null;
            }
            // Only the first 16 of the 32 digest bytes are kept, which gives an AES-128 key.
            byte[] keyBytes = new byte[16];
            System.arraycopy(md.digest(), 0, keyBytes, 0, 16);
            return new SecretKeySpec(keyBytes, "AES");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each call uses a fresh random IV and puts it in front of the ciphertext. PKCS5 padding
     * always adds 1 to 16 bytes, so a full 524,288-byte chunk becomes 524,304 bytes of ciphertext
     * and 524,320 bytes in total, and an empty chunk becomes 32 bytes. Any failure returns null.
     */
    public static byte[] encryptChunkAes128(byte[] plainChunk, SecretKeySpec aesKey) {
        if (plainChunk == null || aesKey == null) return null;
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
            byte[] cipherBytes = cipher.doFinal(plainChunk);
            byte[] combined = new byte[iv.length + cipherBytes.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(cipherBytes, 0, combined, iv.length, cipherBytes.length);
            return combined;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Expects the layout encryptChunkAes128 produces: 16 IV bytes, then ciphertext. Input of 16
     * bytes or less, or bad padding (the usual outcome of a wrong key), gives null, which the pull
     * loop treats as a chunk not yet received.
     */
    public static byte[] decryptChunkAes128(byte[] combined, SecretKeySpec aesKey) {
        if (combined == null || combined.length <= 16 || aesKey == null) return null;
        try {
            byte[] iv = new byte[16];
            System.arraycopy(combined, 0, iv, 0, 16);
            byte[] cipherBytes = new byte[combined.length - 16];
            System.arraycopy(combined, 16, cipherBytes, 0, cipherBytes.length);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
            return cipher.doFinal(cipherBytes);
        } catch (Exception e) {
            Log.e(TAG, "Chunk AES decryption failed: " + e.getMessage());
            return null;
        }
    }

    // =========================================================================
    // SYSTEM SCHEDULING GATEKEEPER POSITIONING SYSTEM
    // =========================================================================
    public static int getFileCategoryPriority(String fileName) {
        // Same ladder as determineInitialPriority without the avatar and status checks. Branch
        // order decides overlaps: "EvdeDex_VC_clip.mp4" is VIDEO_CHAT, while "x_vc_.jpg" is
        // IMAGE.
        if (fileName == null) return PRIORITY_GENERAL_MEDIA;
        String name = fileName.toLowerCase();

        // 1. Documents (including EvdeDex_Doc_)
        if (name.endsWith(".pdf") || name.endsWith(".doc") || name.endsWith(".docx") || name.endsWith(".txt") || name.endsWith(".xls") || name.endsWith(".xlsx") || name.contains("evdedex_doc_")) {
            return PRIORITY_DOCUMENT;
        }
        // 2. Voice messages (including EvdeDex_Voice_)
        else if (name.endsWith(".mp3") || name.endsWith(".wav") || name.endsWith(".m4a") || name.endsWith(".aac") || name.endsWith(".flac") || name.endsWith(".ogg") || name.contains("evdedex_aud_") || name.contains("evdedex_voice_")) {
            return PRIORITY_AUDIO;
        }
        // 3. Profile photos
        else if (name.contains("photo") || name.contains("temp_camera") || name.contains("profile")) {
            // This test runs before the image extensions, so "profile.png" ranks as PHOTO (3)
            // rather than IMAGE (4).
            return PRIORITY_PHOTO;
        }
        // 4. Images (including EvdeDex_Img_)
        else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".bmp") || name.endsWith(".webp") || name.endsWith(".gif") || name.contains("evdedex_img_")) {
            return PRIORITY_IMAGE;
        }
        // 5. Video Chat streams (including EvdeDex_VC_)
        else if (name.contains("evdedex_vc_") || name.contains("_vc_") || name.contains("video_chat")) {
            return PRIORITY_VIDEO_CHAT;
        }
        // 6. Video messages (including EvdeDex_Med_)
        else if (name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".mkv") || name.endsWith(".webm") || name.contains("evdedex_med_")) {
            return PRIORITY_VIDEO;
        }
        // Any name that no branch matches ends up here, as does null above, with tier 7.
        return PRIORITY_GENERAL_MEDIA;
    }

    // Priority Tier Codes
    public static int determineInitialPriority(String fileName) {
        // Used to rank queued downloads. Branches are tested in order and the first match wins, so
        // tier 8 can only be reached by status names that match none of the earlier tests.
        if (fileName == null) return PRIORITY_GENERAL_MEDIA;
        String nameLower = fileName.toLowerCase();

        // 1. Document
        if (nameLower.endsWith(".pdf") ||
            nameLower.endsWith(".doc") ||
            nameLower.endsWith(".docx") ||
            nameLower.endsWith(".txt") ||
            nameLower.endsWith(".xls") ||
            nameLower.endsWith(".xlsx") ||
            nameLower.contains("evdedex_doc_")) {
            return PRIORITY_DOCUMENT;
        }
        // 2. Voice Message
        else if (nameLower.endsWith(".mp3") ||
                 nameLower.endsWith(".wav") ||
                 nameLower.endsWith(".m4a") ||
                 nameLower.endsWith(".aac") ||
                 nameLower.endsWith(".flac") ||
                 nameLower.endsWith(".ogg") ||
                 nameLower.contains("evdedex_aud_") ||
                 nameLower.contains("evdedex_voice_")) {
            return PRIORITY_AUDIO;
        }
        // 3. Photo
        else if (nameLower.contains("photo") ||
                 nameLower.contains("profile") ||
                 nameLower.contains("avatar") ||
                 nameLower.contains("temp_camera")) {
            return PRIORITY_PHOTO;
        }
        // 4. Image
        else if (nameLower.endsWith(".webp") ||
                 nameLower.endsWith(".jpg") ||
                 nameLower.endsWith(".jpeg") ||
                 nameLower.endsWith(".png") ||
                 nameLower.endsWith(".bmp") ||
                 nameLower.endsWith(".gif") ||
                 nameLower.contains("evdedex_img_")) {
            return PRIORITY_IMAGE;
        }
        // 5. Video Chat
        else if (nameLower.contains("evdedex_vc_") ||
                 nameLower.contains("_vc_") ||
                 nameLower.contains("video_chat")) {
            return PRIORITY_VIDEO_CHAT;
        }
        // 6. Video Message
        else if (nameLower.endsWith(".mp4") ||
                 nameLower.endsWith(".mkv") ||
                 nameLower.endsWith(".3gp") ||
                 nameLower.endsWith(".webm") ||
                 nameLower.contains("evdedex_med_")) {
            return PRIORITY_VIDEO;
        }
        // 8. Muse Background
        else if (nameLower.startsWith("status_") || nameLower.startsWith("thumb_status_")) {
            // "status_12345.jpg" ends in .jpg and ranks IMAGE (4). Only a status name with no
            // listed extension or marker, such as "status_12345.dat", gets 8.
            return PRIORITY_MUSE_BACKGROUND;
        }
        // 7. File / others
        else {
            return PRIORITY_GENERAL_MEDIA;
        }
    }

    /**
     * True while anything download-related remains: queued sessions, entries in either progress
     * map, running locks or dispatched tasks. Progress entries stay until clearAllDownloadKeys
     * runs, so a file shown at 100% still counts until it is cleared.
     */
    public static boolean isDownloadingActive() {
        synchronized (activePrioritySessions) {
            return !activePrioritySessions.isEmpty()
                    || !activeConcurrentDownloads.isEmpty()
                    || !ChatActivity.activeImageDownloads.isEmpty()
                    || !activePipelineRunningMap.isEmpty()
                    || activeInFlightDispatches.get() > 0;
        }
    }

    /**
     * Cancellation wins: a flag on the clean or base name returns false before anything else is
     * checked. Otherwise the name counts as in progress if either name has an assembling mark, a
     * progress entry, a running lock, a queued session, image progress strictly between 0 and 100,
     * or a pending retransmit.
     */
    public static boolean isDownloadInProgress(String rawName) {
        if (rawName == null) return false;
        String clean = getCleanFileName(rawName);
        String base = clean;
        while (base.startsWith("original_") || base.startsWith("compressed_")) {
            if (base.startsWith("original_")) base = base.substring("original_".length());
            if (base.startsWith("compressed_")) base = base.substring("compressed_".length());
        }

        if (Boolean.TRUE.equals(cancelledDownloadsMap.get(clean)) ||
            Boolean.TRUE.equals(cancelledDownloadsMap.get(base))) {
            return false;
        }

        if (activeAssemblingMap.containsKey(clean) || activeAssemblingMap.containsKey(base)) return true;
        if (activeConcurrentDownloads.containsKey(clean) || activeConcurrentDownloads.containsKey(base)) return true;
        if (Boolean.TRUE.equals(activePipelineRunningMap.get(clean)) || Boolean.TRUE.equals(activePipelineRunningMap.get(base))) return true;

        synchronized (activePrioritySessions) {
            for (DownloadSession s : activePrioritySessions) {
                if (s.originalName.equalsIgnoreCase(clean) || s.originalName.equalsIgnoreCase(base)) return true;
            }
        }

        Integer pct1 = ChatActivity.activeImageDownloads.get(clean);
        if (pct1 != null && pct1 > 0 && pct1 < 100) return true;
        Integer pct2 = ChatActivity.activeImageDownloads.get(base);
        if (pct2 != null && pct2 > 0 && pct2 < 100) return true;

        return retransmitTasksMap.containsKey(clean) || retransmitTasksMap.containsKey(base);
    }

    /**
     * A later registration for the same clean name replaces the earlier action.
     */
    public static void registerAutoOpenAction(String rawOriginalName, Runnable onCompleteAction) {
        if (rawOriginalName == null || onCompleteAction == null) return;
        String cleanName = getCleanFileName(rawOriginalName);
        pendingAutoOpenMap.put(cleanName, onCompleteAction);
    }

    /**
     * Removing before posting makes the action one-shot, and it always runs on the main thread,
     * whichever thread reports completion.
     */
    public static void triggerAutoOpenIfRegistered(String rawOriginalName) {
        if (rawOriginalName == null) return;
        String cleanName = getCleanFileName(rawOriginalName);
        Runnable action = pendingAutoOpenMap.remove(cleanName);
        if (action != null) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(action);
        }
    }

    /**
     * Besides returning the normalized name, this parses any JSON payload in rawName and registers
     * its media id and secret, so cleaning an incoming payload name is enough to make its chunk
     * key derivable. No context is passed, so nothing is written to the database here.
     */
    public static String getCleanFileName(String rawName) {
        registerMediaEncryptionFromPayload(rawName);
        return normalizeFileName(rawName);
    }

    /**
     * Reduces a raw name or message payload to a file name made only of letters, digits, dot,
     * hyphen and underscore. Null gives "temp_file".
     */
    private static String normalizeFileName(String rawName) {
        if (rawName == null) return "temp_file";
        String name = rawName.trim();

        // Group payloads carry a group id before "|||", and the text after the first "|||"
        // replaces the name; without that separator the whole string is kept and only sanitized.
        // Example: "[GRP_ID]:g7|||[JSON_IMG]:{...}" continues as "[JSON_IMG]:{...}", which the
        // JSON branch below then handles.
        if (name.contains("[GRP_ID]:")) {
            int gIdx = name.indexOf("[GRP_ID]:");
            String gPart = name.substring(gIdx + "[GRP_ID]:".length());
            if (gPart.contains("|||")) {
                String[] parts = gPart.split("\\|\\|\\|", 2);
                name = parts[1];
            }
        }

        // Image and media payloads prefer original_name, then compressed_name, then the raw input.
        // If parsing fails, the raw input is used and its brackets and colon are sanitized:
        // "[JSON_IMG]:bad" becomes "_JSON_IMG__bad".
        if (name.startsWith("[JSON_IMG]:")) {
            try {
                JSONObject obj = new JSONObject(name.substring("[JSON_IMG]:".length()));
                name = obj.optString("original_name", obj.optString("compressed_name", rawName));
            } catch (Exception ignored) {
                name = rawName;
            }
        } else if (name.startsWith("[JSON_MED]:")) {
            try {
                JSONObject obj = new JSONObject(name.substring("[JSON_MED]:".length()));
                name = obj.optString("original_name", obj.optString("compressed_name", rawName));
            } catch (Exception ignored) {
                name = rawName;
            }
        } else if (name.startsWith("[JSON_VOICE]:")) {
            try {
                JSONObject obj = new JSONObject(name.substring("[JSON_VOICE]:".length()));
                // Voice and document payloads require original_name: getString throws when it is
                // missing, and the catch falls back to the raw input.
                name = obj.getString("original_name");
            } catch (Exception ignored) {
                name = rawName;
            }
        } else if (name.startsWith("[JSON_DOC]:")) {
            try {
                JSONObject obj = new JSONObject(name.substring("[JSON_DOC]:".length()));
                name = obj.getString("original_name");
            } catch (Exception ignored) {
                name = rawName;
            }
        } else if (name.startsWith("[JSON_MULTI_MED]:")) {
            try {
                JSONObject obj = new JSONObject(name.substring("[JSON_MULTI_MED]:".length()));
                // Only the first item names a multi-media payload. An empty or missing items array
                // leaves the payload text itself to be sanitized.
                JSONArray items = obj.optJSONArray("items");
                if (items != null && items.length() > 0) {
                    JSONObject first = items.getJSONObject(0);
                    name = first.optString("original_name", first.optString("compressed_name", rawName));
                }
            } catch (Exception ignored) {
                name = rawName;
            }
        }

        // Security sanitization: block any directory traversal or illegal characters before writing to disk
        return name.replace("..", "_")
                   .replace("/", "_")
                   .replace("\\", "_")
                   .replaceAll("[^a-zA-Z0-9.\\-_]", "_")
                   .trim();
    }

    /**
     * Removes leading original_ and compressed_ in any mix and number, so
     * "original_compressed_a.jpg" becomes "a.jpg". Several methods below repeat this same loop
     * inline.
     */
    private static String stripMediaNamePrefixes(String name) {
        String base = name;
        while (base.startsWith("original_") || base.startsWith("compressed_")) {
            if (base.startsWith("original_")) base = base.substring("original_".length());
            if (base.startsWith("compressed_")) base = base.substring("compressed_".length());
        }
        return base;
    }

    /**
     * Variant without a context, so the metadata is cached in memory only.
     */
    public static void registerMediaEncryptionFromPayload(String rawName) {
        registerMediaEncryptionFromPayload(null, rawName);
    }

    /**
     * Removes the ChatTextHelper tags first; each strip is guarded, so one that throws leaves the
     * text as it was. It then searches for every known JSON prefix anywhere in the text and
     * registers encryption for each payload it finds. Parse errors are ignored per prefix, so one
     * bad payload does not stop the others.
     */
    public static void registerMediaEncryptionFromPayload(Context context, String rawName) {
        if (rawName == null) return;
        String clean = rawName.trim();
        try { clean = ChatTextHelper.stripAutoDestroyTag(clean); } catch (Throwable ignored) {}
        try { clean = ChatTextHelper.stripBroadcastRefTag(clean); } catch (Throwable ignored) {}
        try { clean = ChatTextHelper.stripForwardRefTag(clean); } catch (Throwable ignored) {}
        try { clean = ChatTextHelper.stripReplyRefTag(clean); } catch (Throwable ignored) {}

        // The list includes the status header prefix, which normalizeFileName does not handle, so
        // its metadata is registered even though the clean name never comes from it.
        String[] prefixes = {"[JSON_IMG]:", "[JSON_MED]:", "[JSON_VOICE]:", "[JSON_DOC]:", "[JSON_MULTI_MED]:", "[JSON_STATUS_HEAD]:"};
        for (String prefix : prefixes) {
            int idx = clean.indexOf(prefix);
            if (idx < 0) continue;
            String jsonPart = clean.substring(idx + prefix.length());
            // Anything after a "|||" is cut off so that only the JSON object is parsed.
            int marker = jsonPart.indexOf("|||");
            if (marker >= 0) jsonPart = jsonPart.substring(0, marker);
            try {
                JSONObject obj = new JSONObject(jsonPart);
                if ("[JSON_MULTI_MED]:".equals(prefix)) {
                    JSONArray items = obj.optJSONArray("items");
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            registerPayloadItemEncryption(context, item);
                        }
                    }
                } else {
                    registerPayloadItemEncryption(context, obj);
                }
            } catch (Throwable ignored) {}
        }

        // A bare JSON object with no prefix is accepted as a single item.
        if (clean.startsWith("{")) {
            try {
                registerPayloadItemEncryption(context, new JSONObject(clean));
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Recurses into any items array first, then registers the object itself if it has a non-empty
     * media_id, media_secret and file name. Objects missing any of these are skipped without
     * error.
     */
    private static void registerPayloadItemEncryption(Context context, JSONObject obj) {
        JSONArray nestedItems = obj.optJSONArray("items");
        if (nestedItems != null) {
            for (int i = 0; i < nestedItems.length(); i++) {
                try {
                    registerPayloadItemEncryption(context, nestedItems.getJSONObject(i));
                } catch (Throwable ignored) {}
            }
        }
        String mediaId = obj.optString("media_id", "");
        String secretHex = obj.optString("media_secret", "");
        if (mediaId.isEmpty() || secretHex.isEmpty()) return;
        String fileName = obj.optString("original_name", obj.optString("compressed_name", ""));
        if (fileName.isEmpty()) return;
        registerMediaEncryption(context, fileName, mediaId, secretHex);
    }

    /**
     * Validates the values, then writes the metadata under four name variants and the secret under
     * those names plus the media id. With a context, it also persists them under the base name,
     * which is the key that ensureMediaEncryption and getMediaEncryption read back.
     */
    public static void registerMediaEncryption(Context context, String fileName, String mediaId, String secretHex) {
        if (fileName == null || mediaId == null || secretHex == null) return;
        // Ids must be 8 to 128 letters, digits, underscores or hyphens, and secrets 32 to 128 hex
        // digits; anything else is dropped without notice. The values ensureMediaEncryption
        // generates (a 34-character id and a 64-digit secret) pass both checks.
        if (!mediaId.matches("[A-Za-z0-9_-]{8,128}") || !secretHex.matches("[0-9a-fA-F]{32,128}")) return;
        String clean = normalizeFileName(fileName);
        String base = stripMediaNamePrefixes(clean);
        // A name that strips down to nothing is not registered, which leaves ensureMediaEncryption
        // with nothing to return for it.
        if (base.isEmpty()) return;
        MediaEncryptionMetadata metadata = new MediaEncryptionMetadata(mediaId, secretHex.trim().toLowerCase(Locale.ROOT));
        mediaEncryptionMap.put(clean, metadata);
        mediaEncryptionMap.put(base, metadata);
        mediaEncryptionMap.put("original_" + base, metadata);
        mediaEncryptionMap.put("compressed_" + base, metadata);
        mediaKeyCache.put(clean, metadata.secretHex);
        mediaKeyCache.put(base, metadata.secretHex);
        mediaKeyCache.put("original_" + base, metadata.secretHex);
        mediaKeyCache.put("compressed_" + base, metadata.secretHex);
        // This id key is what deriveMediaChunkAesKey finds when the uploader or puller passes the
        // media id.
        mediaKeyCache.put(mediaId, metadata.secretHex);
        if (context != null) {
            try {
                LocalRepo.getInstance(context.getApplicationContext()).saveMediaEncryption(base, mediaId, metadata.secretHex);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns the metadata for a name, trying memory first, then the database row under the base
     * name, then generating a new random id and secret. Only the last step creates new values, so
     * repeated uploads of the same name reuse the first pair.
     */
    public static MediaEncryptionMetadata ensureMediaEncryption(Context context, String fileName) {
        String clean = normalizeFileName(fileName);
        String base = stripMediaNamePrefixes(clean);

        MediaEncryptionMetadata existing = mediaEncryptionMap.get(clean);
        if (existing == null) existing = mediaEncryptionMap.get(base);
        if (existing != null) return existing;

        if (context != null) {
            try {
                HashMap<String, String> stored = LocalRepo.getInstance(context.getApplicationContext()).getMediaEncryption(base);
                if (stored != null) {
                    String mediaId = stored.get("media_id");
                    String secretHex = stored.get("secret_hex");
                    if (mediaId != null && secretHex != null && mediaId.matches("[A-Za-z0-9_-]{8,128}") && secretHex.matches("[0-9a-fA-F]{32,128}")) {
                        registerMediaEncryption(context, fileName, mediaId, secretHex);
                        // Returns the base-name entry, because registerMediaEncryption writes that
                        // key whenever it accepts the values.
                        return mediaEncryptionMap.get(base);
                    }
                }
            } catch (Throwable ignored) {}
        }

        // 32 random bytes give a 64-digit secret, and 16 bytes give a 34-character id made of "m_"
        // plus 32 hex digits.
        byte[] secretBytes = new byte[32];
        byte[] idBytes = new byte[16];
        new SecureRandom().nextBytes(secretBytes);
        new SecureRandom().nextBytes(idBytes);
        String mediaId = "m_" + bytesToHex(idBytes);
        String secretHex = bytesToHex(secretBytes);
        registerMediaEncryption(context, fileName, mediaId, secretHex);
        return mediaEncryptionMap.get(base);
    }

    /**
     * Works like ensureMediaEncryption but never generates. With nothing in memory or the database
     * the result is null, and the pull and cancel paths then use a file name as the storage name
     * instead.
     */
    public static MediaEncryptionMetadata getMediaEncryption(Context context, String fileName) {
        String clean = normalizeFileName(fileName);
        String base = stripMediaNamePrefixes(clean);
        MediaEncryptionMetadata metadata = mediaEncryptionMap.get(clean);
        if (metadata == null) metadata = mediaEncryptionMap.get(base);
        if (metadata != null) return metadata;

        if (context != null) {
            try {
                HashMap<String, String> stored = LocalRepo.getInstance(context.getApplicationContext()).getMediaEncryption(base);
                if (stored != null) {
                    String mediaId = stored.get("media_id");
                    String secretHex = stored.get("secret_hex");
                    if (mediaId != null && secretHex != null && mediaId.matches("[A-Za-z0-9_-]{8,128}") && secretHex.matches("[0-9a-fA-F]{32,128}")) {
                        registerMediaEncryption(context, fileName, mediaId, secretHex);
                        return mediaEncryptionMap.get(base);
                    }
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Looks for the local copy to upload and returns the first non-empty match. It tries the files
     * dir under the clean, base and lower-cased names, then the incoming dirs, then the external
     * Downloads dir, then (for status names) the statuses table and a files-dir sweep, and finally
     * ChatHistoryHelper.findLocalFile.
     */
    public static File findFileForUpload(Context context, String fileName) {
        if (context == null || fileName == null) return null;
        String cleanName = getCleanFileName(fileName);
        String baseClean = cleanName;
        while (baseClean.startsWith("original_") || baseClean.startsWith("compressed_")) {
            if (baseClean.startsWith("original_")) baseClean = baseClean.substring("original_".length());
            if (baseClean.startsWith("compressed_")) baseClean = baseClean.substring("compressed_".length());
        }

        File fInternal = new File(context.getFilesDir(), cleanName);
        if (fInternal.exists() && fInternal.length() > 0) return fInternal;

        File fInternalBase = new File(context.getFilesDir(), baseClean);
        if (fInternalBase.exists() && fInternalBase.length() > 0) return fInternalBase;

        File fInternalLower = new File(context.getFilesDir(), cleanName.toLowerCase());
        if (fInternalLower.exists() && fInternalLower.length() > 0) return fInternalLower;

        File found = ChatFileStorageHelper.findInIncomingDirs(cleanName);
        if (found != null) return found;

        if (!baseClean.equals(cleanName)) {
            File foundBase = ChatFileStorageHelper.findInIncomingDirs(baseClean);
            if (foundBase != null) return foundBase;
        }

        try {
            File extDownloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (extDownloads != null && extDownloads.exists()) {
                File fExt = new File(extDownloads, cleanName);
                if (fExt.exists() && fExt.length() > 0) return fExt;
                File fExtBase = new File(extDownloads, baseClean);
                if (fExtBase.exists() && fExtBase.length() > 0) return fExtBase;
            }
        } catch (Throwable ignored) {}

        // Status files: look the original up by the timestamp at the end of the name
        if (cleanName.startsWith("status_") || cleanName.contains("_status_")) {
            // Status names end in a numeric timestamp. "status_vid_12345.mp4" loses ".mp4", is
            // split on underscores, and its last part gives 12345. A non-numeric tail throws and
            // leaves the value at 0, which skips both lookups below.
            long extractedTimestamp = 0;
            try {
                String nameNoExt = cleanName;
                int dotIdx = nameNoExt.lastIndexOf('.');
                if (dotIdx != -1) nameNoExt = nameNoExt.substring(0, dotIdx);
                String[] parts = nameNoExt.split("_");
                if (parts.length >= 2) extractedTimestamp = Long.parseLong(parts[parts.length - 1]);
            } catch (Exception ignored) {}

            if (extractedTimestamp > 0) {
                Cursor cStat = null;
                try {
                    LocalRepo repo = LocalRepo.getInstance(context);
                    SQLiteDatabase dbR = repo.getReadableDatabase();
                    if (dbR != null) {
                        cStat = dbR.rawQuery("SELECT local_file_path, video_path, image_path FROM statuses WHERE created_at = ? LIMIT 1", new String[]{String.valueOf(extractedTimestamp)});
                        if (cStat != null && cStat.moveToFirst()) {
                            String[] candidatePaths = {cStat.getString(0), cStat.getString(1), cStat.getString(2)};
                            for (String cp : candidatePaths) {
                                if (cp != null && !cp.isEmpty()) {
                                    File fCandidate = new File(cp);
                                    // Files of 512 bytes or less are treated as unusable here.
                                    if (fCandidate.exists() && fCandidate.length() > 512) {
                                        try {
                                            // The found file is copied into the files dir under
                                            // the clean name when no non-empty copy is there yet,
                                            // so later lookups succeed at the first check. If a
                                            // copy already exists, or the copy does not produce a
                                            // non-empty file, the database path itself is
                                            // returned.
                                            File stdFile = new File(context.getFilesDir(), cleanName);
                                            if (!stdFile.exists() || stdFile.length() == 0) {
                                                ThemeHelper.copyFile(fCandidate, stdFile);
                                                if (stdFile.exists() && stdFile.length() > 0) {
                                                    if (cStat != null) cStat.close();
                                                    return stdFile;
                                                }
                                            }
                                        } catch (Throwable ignored) {}
                                        if (cStat != null) cStat.close();
                                        return fCandidate;
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                } finally {
                    if (cStat != null) cStat.close();
                }

                // Sweep the files dir for a file carrying the timestamp
                try {
                    File filesDir = context.getFilesDir();
                    if (filesDir != null && filesDir.exists()) {
                        File[] fList = filesDir.listFiles();
                        if (fList != null) {
                            // Matches any files-dir name that contains an underscore followed by
                            // the timestamp, for example "_12345".
                            String targetSuffix = "_" + extractedTimestamp;
                            for (File f : fList) {
                                if (f != null && f.isFile() && f.getName().contains(targetSuffix)) {
                                    if (f.length() > 512) return f;
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }
        }

        return ChatHistoryHelper.findLocalFile(context, null, cleanName);
    }

    // =========================================================================
    // AUTO-ABORT & MASSIVE CLEANUP SYSTEM (SINGLE-FILE & RELAY-AWARE)
    // =========================================================================

    private static void safelyReloadChatHistory() {
        // Reads the static instance once and uses that captured reference inside the posted
        // runnable. The finishing and destroyed checks and the reload therefore apply to the same
        // activity, even if the static field changes in between.
        ChatActivity capturedActivity = ChatActivity.activeChatActivityInstance;
        if (capturedActivity == null) return;
        android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        mainHandler.post(() -> {
            if (capturedActivity.isFinishing()) return;
            if (capturedActivity.isDestroyed()) return;
            try {
                capturedActivity.loadChatHistory(false);
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Flags the clean and base names for the upload loop and drops both in-flight locks right
     * away, so a retry can claim the lock before the cancelled task has noticed the flag.
     */
    public static void markUploadCancelled(String rawFileName) {
        if (rawFileName == null) return;
        String clean = getCleanFileName(rawFileName);
        String base = clean;
        while (base.startsWith("original_") || base.startsWith("compressed_")) {
            if (base.startsWith("original_")) base = base.substring("original_".length());
            if (base.startsWith("compressed_")) base = base.substring("compressed_".length());
        }
        activeUploadCancellationMap.put(clean, true);
        activeUploadCancellationMap.put(base, true);
        // Flush any explicitly seeded 'inFlightMediaUploads' locks so cancelled transfers can be re-triggered safely
        inFlightMediaUploads.remove(clean);
        inFlightMediaUploads.remove(base);
    }

    /**
     * Removes every trace of a download under the raw, clean, base and prefixed names: progress
     * entries, assembling and running marks, start times, queued sessions and watchdogs. It also
     * cancels the in-flight pull call. Cancel flags are left untouched, so a cancelled name stays
     * cancelled. It ends by posting a chat reload.
     */
    public static void clearAllDownloadKeys(String name) {
        if (name == null) return;
        String clean = getCleanFileName(name);
        String base = clean;
        while (base.startsWith("original_") || base.startsWith("compressed_")) {
            if (base.startsWith("original_")) base = base.substring("original_".length());
            if (base.startsWith("compressed_")) base = base.substring("compressed_".length());
        }

        ChatActivity.activeImageDownloads.remove(clean);
        ChatActivity.activeImageDownloads.remove(base);
        ChatActivity.activeImageDownloads.remove("compressed_" + base);
        ChatActivity.activeImageDownloads.remove("original_" + base);
        // The raw name is removed too, because updateProgressMapAcrossAllKeys also writes progress
        // under the caller's original name.
        ChatActivity.activeImageDownloads.remove(name);
        activeConcurrentDownloads.remove(clean);
        activeConcurrentDownloads.remove(base);
        activeConcurrentDownloads.remove("original_" + base);
        activeConcurrentDownloads.remove("compressed_" + base);
        activeAssemblingMap.remove(clean);
        activeAssemblingMap.remove(base);
        activePipelineRunningMap.remove(clean);
        activePipelineRunningMap.remove(base);
        sessionStartTimes.remove(clean);
        sessionStartTimes.remove(base);
        
        // Purge from active parallel round-robin queue sessions
        removeFromActiveSessions(clean);
        removeFromActiveSessions(base);
        removeFromActiveSessions("original_" + base);
        removeFromActiveSessions("compressed_" + base);
        
        Runnable wd = watchdogMap.remove(clean);
        if (wd != null) schedulerHandler.removeCallbacks(wd);
        wd = watchdogMap.remove(base);
        if (wd != null) schedulerHandler.removeCallbacks(wd);
        
        // Cancelling makes the pull loop's blocked execute() throw. The loop then finds the
        // download gone from the progress maps and exits.
        Call c = activeStreamCallsMap.remove(clean);
        if (c != null) {
            try { c.cancel(); } catch(Throwable ignored){}
        }
        c = activeStreamCallsMap.remove(base);
        if (c != null) {
            try { c.cancel(); } catch(Throwable ignored){}
        }

        // Reload the open chat so progress indicators refresh
        safelyReloadChatHistory();
    }

    /**
     * Removes only the first case-insensitive match and stops there, which is why callers pass
     * each name variant separately.
     */
    private static void removeFromActiveSessions(String cleanName) {
        if (cleanName == null) return;
        synchronized (activePrioritySessions) {
            Iterator<DownloadSession> it = activePrioritySessions.iterator();
            while (it.hasNext()) {
                DownloadSession s = it.next();
                if (s.originalName.equalsIgnoreCase(cleanName)) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Same effect as clearAllDownloadKeys; this method only forwards the name.
     */
    public static void removeFromQueue(String cleanName) {
        clearAllDownloadKeys(cleanName);
    }

    /**
     * Cancels a download the user stopped. The cancel flags are written before progress is
     * cleared, so a pull loop that wakes between the two steps already sees the flag. After that,
     * auto-open actions, upload flags and the retransmit task are removed, temp files are deleted,
     * the peer and the relay are told, and the scheduler is asked to start the next queued file.
     */
    public static void cancelDownloadAndCleanup(Context context, String cleanName, String targetId) {
        String safeCleanName = getCleanFileName(cleanName);
        String base = safeCleanName;
        while (base.startsWith("original_") || base.startsWith("compressed_")) {
            if (base.startsWith("original_")) base = base.substring("original_".length());
            if (base.startsWith("compressed_")) base = base.substring("compressed_".length());
        }

        // 1. --- MARK EVERY NAME VARIANT AS CANCELLED ---
        cancelledDownloadsMap.put(safeCleanName, true);
        cancelledDownloadsMap.put(base, true);

        cancelledDownloadsMap.put("original_" + base, true);
        cancelledDownloadsMap.put("compressed_" + base, true);

        // 2. --- CLEAR ACTIVE PROGRESS TRACKERS ---
        clearAllDownloadKeys(safeCleanName);
        clearAllDownloadKeys(base);

        pendingAutoOpenMap.remove(safeCleanName);
        pendingAutoOpenMap.remove(base);

        // 3. --- CANCEL UPLOAD FLAGS & PENDING RETRANSMIT TASK ---
        markUploadCancelled(safeCleanName);
        markUploadCancelled(base);

        // The retransmit task and its attempt count are looked up by the clean name only.
        Runnable task = retransmitTasksMap.remove(safeCleanName);
        if (task != null) retransmitHandler.removeCallbacks(task);
        retransmitAttemptMap.remove(safeCleanName);

        // 4. --- DELETE LOCAL TEMP FILES ---
        File filesDir = (context != null) ? context.getFilesDir() : null;
        if (filesDir != null) {
            File[] files = filesDir.listFiles();
            if (files != null) {
                // Deletes tempimage_<clean>_* files and downloading_<clean>.tmp, the file the
                // relay pull assembles into.
                String prefix = "tempimage_" + safeCleanName + "_";
                for (File f : files) {
                    if (f.isFile() && f.getName().startsWith(prefix)) {
                        f.delete();
                    }
                }
                File downloadingTmp = new File(filesDir, "downloading_" + safeCleanName + ".tmp");
                if (downloadingTmp.exists()) downloadingTmp.delete();
            }
        }

        // 5. --- TELL THE SENDING PEER ---
        if (targetId != null && !targetId.trim().isEmpty() && context != null) {
            // Network sends run on their own threads so that they do not block the caller.
            new Thread(() -> {
                try {
                    JSONObject cancelSig = new JSONObject();
                    cancelSig.put("original_name", safeCleanName);
                    cancelSig.put("action", "CANCEL_DOWNLOAD");
                    NetworkHelper.sendSystemMsgAES(context, targetId, "SYS_CANCEL_DOWNLOAD", cancelSig.toString());
                } catch (Exception ignored) {}
            }).start();
        }

        // 5.5. --- TELL THE RELAY SERVER ---
        new Thread(() -> {
            try {
                // Runs even when there is no target id. When metadata is known the relay is given
                // the media id, which is the name chunks are pulled under; otherwise it gets the
                // clean name.
                String myDevId = DeviceHelper.getDeviceID(context);
                String rawMyUUID = myDevId != null ? SecurityHelper.getRawStaticUUID(myDevId) : "";
                
                MediaEncryptionMetadata cancelMeta = getMediaEncryption(context, safeCleanName);
                String cancelStorageName = cancelMeta != null ? cancelMeta.mediaId : safeCleanName;

                Request req = new Request.Builder()
                        .url("https://media-relay.example/p2pchat/p2p_media.php")
                        .post(RequestBody.create(MediaType.parse("application/octet-stream"), new byte[0]))
                        .header("X-Action", "cancel_media")
                        .header("X-Dev-Id", rawMyUUID)
                        .header("X-File-Name", cancelStorageName)
                        .build();
                // Fire and forget: failures are ignored, and any response is closed at once to
                // release its connection.
                SslHelper.getMediaOkHttpClient().newCall(req).enqueue(new Callback() {
                    @Override public void onFailure(Call c, IOException e) {}
                    @Override public void onResponse(Call c, Response r) { r.close(); }
                });
            } catch (Throwable ignored) {}
        }).start();

        // 6. --- SCHEDULE THE NEXT QUEUED DOWNLOAD ---
        scheduleNextRoundRobinChunk(context);
    }

    /**
     * The incoming folder type of a pulled original: it comes from the name's extension, and
     * anything that is not video or audio is IMAGE.
     */
    private static String incomingMediaType(String name) {
        // Chooses the incoming folder only. It also knows .mov and .opus, which the priority
        // ladders above do not list.
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp4") || lower.endsWith(".mkv") || lower.endsWith(".webm") || lower.endsWith(".3gp") || lower.endsWith(".mov")) {
            return "VIDEO";
        } else if (lower.endsWith(".mp3") || lower.endsWith(".wav") || lower.endsWith(".m4a") || lower.endsWith(".aac") || lower.endsWith(".ogg") || lower.endsWith(".opus")) {
            return "VOICE";
        }
        return "IMAGE";
    }

    public static void onChunkReceivedDirect(Context context, String originalName, int chunkIndex, int totalChunks, byte[] chunkBytes, DownloadSession session) {
        // Chunks arrive through the stream tiers; nothing to do here
    }

    public static void onChunkReceivedFromRelay(Context context, String originalName, int chunkIndex, int totalChunks, byte[] chunkBytes, String senderId) {
        // Chunks arrive through the stream tiers; nothing to do here
    }

    // =========================================================================
    // SELF-CONTAINED REAL PROTOCOL ENGINE PULL COMMAND
    // =========================================================================
    public static void requestOriginalImage(Context context, String rawOriginalName, 
                                            String targetId, String targetName) {
        // Automatic flow: with no callback, repeat requests are filtered through
        // sessionDownloadRequests.
        requestOriginalImage(context, rawOriginalName, targetId, targetName, null);
    }

    public static void requestOriginalImage(Context context, String rawOriginalName, 
                                            String targetId, String targetName, Runnable onComplete) {
        // The queued task captures only the application context, so an Activity passed in is not
        // held by it. All work, including the disk checks, runs on the download executor.
        if (context == null || rawOriginalName == null) return;
        Context appContext = context.getApplicationContext();
        // Run on the download executor
        downloadExecutor.submit(() -> {
            requestOriginalImageBackground(appContext, rawOriginalName, targetId, targetName, onComplete);
        });
    }

    /**
     * Entry point for every pull. It filters out repeat automatic requests, clears old cancel
     * flags, stops early when a usable file already exists, seeds progress at 1%, queues a session
     * in priority order and starts a scheduler pass.
     */
    private static void requestOriginalImageBackground(Context context, String rawOriginalName, 
                                            String targetId, String targetName, Runnable onComplete) {
        if (context == null || rawOriginalName == null) return;
        String targetFileName = getCleanFileName(rawOriginalName);
        
        String baseClean = targetFileName;
        while (baseClean.startsWith("original_") || baseClean.startsWith("compressed_")) {
            if (baseClean.startsWith("original_")) baseClean = baseClean.substring("original_".length());
            if (baseClean.startsWith("compressed_")) baseClean = baseClean.substring("compressed_".length());
        }

        // A callback marks a manual request, which is never dropped as a repeat.
        boolean isManualFlow = (onComplete != null);

        if (!isManualFlow) {
            // An automatic repeat is dropped only while the earlier request is still in progress;
            // after a failure or a cancel it goes through again.
            if (sessionDownloadRequests.contains(targetFileName) || sessionDownloadRequests.contains(baseClean)) {
                if (isDownloadInProgress(targetFileName)) return; // already downloading
            }
            sessionDownloadRequests.add(targetFileName);
            sessionDownloadRequests.add(baseClean);
        }

        cancelledDownloadsMap.remove(targetFileName);
        cancelledDownloadsMap.remove(baseClean);

        // Looks for an existing copy in the incoming dirs and then in the files dir, under the
        // clean and base names. Each step runs only if the previous candidate is missing or 1024
        // bytes or smaller.
        File existingLocal = ChatFileStorageHelper.findInIncomingDirs(targetFileName);
        if (existingLocal == null || !existingLocal.exists() || existingLocal.length() <= 1024) {
            existingLocal = ChatFileStorageHelper.findInIncomingDirs(baseClean);
        }
        if (existingLocal == null || !existingLocal.exists() || existingLocal.length() <= 1024) {
            existingLocal = new File(context.getFilesDir(), targetFileName);
        }
        if (!existingLocal.exists() || existingLocal.length() <= 1024) {
            existingLocal = new File(context.getFilesDir(), baseClean);
        }

        // A file over 1024 bytes counts as already downloaded: progress is set to 100, both names
        // are marked ready and completed, and the callback and any auto-open action run with no
        // network work. The callback runs on the download executor thread.
        boolean isValidExisting = existingLocal != null && existingLocal.exists() && existingLocal.length() > 1024;
        if (isValidExisting) {
            updateProgressMapAcrossAllKeys(targetFileName, targetFileName, 100);
            completedDownloadsMap.put(targetFileName, System.currentTimeMillis());
            completedDownloadsMap.put(baseClean, System.currentTimeMillis());
            LocalRepo.getInstance(context).markMediaAsReady(targetId, targetFileName);
            LocalRepo.getInstance(context).markMediaAsReady(targetId, baseClean);
            if (onComplete != null) onComplete.run();
            triggerAutoOpenIfRegistered(targetFileName);
            return;
        }

        // For a new download, progress is seeded at 1% and broadcast. An active download with no
        // positive progress only gets 1% written, so its indicator shows.
        boolean alreadyActive = isDownloadInProgress(targetFileName) || isDownloadInProgress(baseClean);
        Integer existingPct = ChatActivity.activeImageDownloads.get(targetFileName);
        if (existingPct == null) existingPct = ChatActivity.activeImageDownloads.get(baseClean);

        if (!alreadyActive) {
            updateProgressMapAcrossAllKeys(targetFileName, targetFileName, 1);
            sessionStartTimes.put(targetFileName, System.currentTimeMillis());
            broadcastChunkProgressIntent(context, rawOriginalName, targetFileName, 1);
        } else if (existingPct == null || existingPct <= 0) {
            updateProgressMapAcrossAllKeys(targetFileName, targetFileName, 1);
        }

        int priority = determineInitialPriority(targetFileName);

        // Adds at most one session per name (clean or base, compared case-insensitively) and then
        // re-sorts. A repeat request keeps the earlier session, including that session's callback.
        synchronized (activePrioritySessions) {
            boolean exists = false;
            for (DownloadSession s : activePrioritySessions) {
                if (s.originalName.equalsIgnoreCase(targetFileName) || s.originalName.equalsIgnoreCase(baseClean)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                DownloadSession newSession = new DownloadSession(targetFileName, targetId, targetName, priority, onComplete);
                activePrioritySessions.add(newSession);
                // Collections.sort is stable, so sessions in the same tier keep their arrival
                // order. Example: with [video(6)] queued, an arriving document gives [document(1),
                // video(6)].
                Collections.sort(activePrioritySessions, (a, b) -> Integer.compare(a.priority, b.priority));
            }
        }

        scheduleNextRoundRobinChunk(context);
    }

    // Global Gatekeeper Scheduler Engine
    public static synchronized void scheduleNextRoundRobinChunk(Context context) {
        // Submits the scheduling pass to the download executor and returns at once. Because it is
        // static synchronized, it shares the class monitor with the background pass and the
        // assemble methods.
        if (context == null) return;
        final Context appContext = context.getApplicationContext();
        // Hand the scheduling off to the download executor
        downloadExecutor.submit(() -> {
            scheduleNextRoundRobinChunkBackground(appContext);
        });
    }
    
    /**
     * One scheduling pass: reset a stale dispatch counter, prune cancelled sessions and sessions
     * whose file is already present, pick the first unlocked session in priority order, lock it
     * and submit its transfer. Each finished transfer schedules another pass, so the queue keeps
     * draining until it is empty.
     */
    private static synchronized void scheduleNextRoundRobinChunkBackground(Context context) {
        if (context == null) return;

        // Backstop against a stale dispatch counter wedging the scheduler:
        // if the counter says busy but no queued session holds a running lock,
        // self-heal by resetting the counter so downloads resume.
        if (activeInFlightDispatches.get() >= 2) {
            // With the counter at 2 or more, the pass returns only if some queued session holds a
            // running lock; otherwise the counter is reset to 0 and dispatch goes on.
            boolean hasActiveRunner = false;
            synchronized (activePrioritySessions) {
                for (DownloadSession s : activePrioritySessions) {
                    String cleanKey = getCleanFileName(s.originalName);
                    if (Boolean.TRUE.equals(activePipelineRunningMap.get(cleanKey))) {
                        hasActiveRunner = true;
                        break;
                    }
                }
            }
            if (hasActiveRunner) {
                // A live pull is genuinely in progress — let it finish.
                return;
            }
            // Stale state: counter says busy, nothing is running. Self-heal.
            activeInFlightDispatches.set(0);
        }

        // Prunes while holding the queue lock: cancelled sessions, and sessions whose file already
        // exists at over 1024 bytes, are removed along with their running locks.
        DownloadSession targetSession = null;
        synchronized (activePrioritySessions) {
            Iterator<DownloadSession> it = activePrioritySessions.iterator();
            while (it.hasNext()) {
                DownloadSession s = it.next();
                
                String baseClean = s.originalName;
                while (baseClean.startsWith("original_") || baseClean.startsWith("compressed_")) {
                    if (baseClean.startsWith("original_")) baseClean = baseClean.substring("original_".length());
                    if (baseClean.startsWith("compressed_")) baseClean = baseClean.substring("compressed_".length());
                }
                
                if (Boolean.TRUE.equals(cancelledDownloadsMap.get(s.originalName)) ||
                    Boolean.TRUE.equals(cancelledDownloadsMap.get(baseClean))) {
                    activePipelineRunningMap.remove(s.originalName);
                    activePipelineRunningMap.remove(baseClean);
                    it.remove();
                    continue;
                }
                
                // Immediately prune completed downloads to stop duplicate processing!
                File existingLocal = ChatFileStorageHelper.findInIncomingDirs(s.originalName);
                if (existingLocal == null || !existingLocal.exists() || existingLocal.length() <= 1024) {
                    existingLocal = ChatFileStorageHelper.findInIncomingDirs(baseClean);
                }
                if (existingLocal == null || !existingLocal.exists() || existingLocal.length() <= 1024) {
                    existingLocal = new File(context.getFilesDir(), s.originalName);
                }
                if (!existingLocal.exists() || existingLocal.length() <= 1024) {
                    existingLocal = new File(context.getFilesDir(), baseClean);
                }
                if (existingLocal != null && existingLocal.exists() && existingLocal.length() > 1024) {
                    activePipelineRunningMap.remove(s.originalName);
                    activePipelineRunningMap.remove(baseClean);
                    it.remove();
                    continue;
                }
            }
            
            // An empty queue also resets the dispatch counter to zero.
            if (activePrioritySessions.isEmpty()) {
                activeInFlightDispatches.set(0);
                return;
            }
            
            // Hunt down any session that is not currently locked/executing its pull chain
            for (DownloadSession s : activePrioritySessions) {
                // The first session without a TRUE lock is chosen; because the queue is sorted,
                // that is the highest-priority idle file.
                String cleanKey = getCleanFileName(s.originalName);
                if (!Boolean.TRUE.equals(activePipelineRunningMap.get(cleanKey))) {
                    targetSession = s;
                    break;
                }
            }
        }
        
        // Every queued file already has a running dispatch, so there is nothing to start.
        if (targetSession == null) return; // all active pipelines are currently running
        
        final DownloadSession currentSession = targetSession;
        String lockKey = getCleanFileName(currentSession.originalName);
        // The lock and the counter are set before submitting, so the next pass does not pick the
        // same session.
        activePipelineRunningMap.put(lockKey, true);
        activeInFlightDispatches.incrementAndGet();

        // Every exit path of the dispatch lambda must release both the executor
        // slot and this file's activePipelineRunningMap lock, otherwise the file
        // can never be retried and its scheduler state leaks.
        try {
            downloadExecutor.submit(() -> {
                try {
                    long now = System.currentTimeMillis();
                    String targetUUID = SecurityHelper.getRawStaticUUID(currentSession.targetId).toLowerCase().trim();
                    Long lastFallback = NetworkHelper.peerP2pFallbackTimestamp.get(targetUUID);
                    // P2P is skipped for 5000 ms after a failure. If a failure is recorded at t=0,
                    // a pull at t=3000 goes straight to the relay, while one at t=5000 tries P2P
                    // again.
                    boolean shouldTryP2P = (lastFallback == null || now - lastFallback >= 5000);

                    boolean tier1Success = false;
                    boolean tier2Success = false;

                    if (shouldTryP2P) {
                        // Tier 1: direct local TCP stream
                        tier1Success = attemptTier1DirectP2PStream(context, currentSession);

                        // Tier 2: WebRTC DataChannel request
                        if (!tier1Success) {
                            tier2Success = attemptTier2WebRtcDataChannelStream(context, currentSession);
                        }
                    }

                    if (tier1Success || tier2Success) {
                        // Reset the P2P cooldown after a successful P2P transfer
                        NetworkHelper.peerP2pFallbackTimestamp.remove(targetUUID);
                    } else {
                        // P2P failed: remember when, then fall back to Tier 3, the relay chunk pull
                        NetworkHelper.peerP2pFallbackTimestamp.put(targetUUID, System.currentTimeMillis());
                        // The relay pull runs on this worker and blocks it until the file
                        // completes, is cancelled or times out; the session's lock stays held for
                        // that whole time.
                        startPipelinedChunkPullPipeline(context, currentSession);
                    }
                } finally {
                    // Release the executor slot and free the session lock before
                    // trying to schedule the next file.
                    activeInFlightDispatches.decrementAndGet();
                    activePipelineRunningMap.remove(lockKey);
                    // Rescheduling from the finally keeps the queue moving after a success, a
                    // failure, or an exception in any tier.
                    scheduleNextRoundRobinChunk(context);
                }
            });
        } catch (Throwable submitErr) {
            // Submit can fail (executor shut down) — make sure we don't leak state.
            activeInFlightDispatches.decrementAndGet();
            activePipelineRunningMap.remove(lockKey);
            Log.w("ChatImageHelper", "Download dispatch submit failed: " + submitErr.getMessage());
        }
    }

    /**
     * TIER 1: Mencoba unduh file menggunakan jalur Raw TCP Binary Stream ke IP Lokal WiFi Target.
     */
    private static boolean attemptTier1DirectP2PStream(Context context, DownloadSession session) {
        // Tier 1 is attempted only when a local IP is cached for the peer and both addresses are
        // on the same subnet. It returns true only after a non-empty file has been received and
        // handed to finalizeDirectStreamFile.
        String cleanTargetUUID = SecurityHelper.getRawStaticUUID(session.targetId).toLowerCase().trim();
        String targetLocalIp = NetworkHelper.peerLocalIpCache.get(cleanTargetUUID);

        if (targetLocalIp == null || targetLocalIp.isEmpty()) {
            return false; // Peer tidak memiliki IP Lokal di Cache
        }

        String myLocalIp = NetworkHelper.getLocalIpAddress();
        boolean isSameLan = NetworkHelper.isSameLocalSubnet(myLocalIp, targetLocalIp);
        if (!isSameLan) {
            return false; // Peer tidak di jaringan yang sama
        }

        // Two short connect attempts (350 ms, then 450 ms)
        int[] timeouts = {350, 450};

        // Each attempt opens a fresh socket. Cancellation is checked first, and a failed
        // handshake, a missing file or a non-positive size moves on to the next attempt.
        for (int attempt = 0; attempt < timeouts.length; attempt++) {
            if (Boolean.TRUE.equals(cancelledDownloadsMap.get(session.originalName))) return false;
            Socket socket = null;
            File partialStreamFile = null;
            try {
                socket = new Socket();
                socket.setTcpNoDelay(true);
                socket.setReceiveBufferSize(256 * 1024);
                socket.setSendBufferSize(256 * 1024);
                // Connects to port 9998 on the peer. The timeouts array bounds the connect, and
                // after that a 35 s read timeout applies to every read.
                socket.connect(new InetSocketAddress(targetLocalIp, 9998), timeouts[attempt]);
                socket.setSoTimeout(35000);

                BufferedInputStream bis = new BufferedInputStream(socket.getInputStream(), 128 * 1024);
                DataInputStream dis = new DataInputStream(bis);
                BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream(), 128 * 1024);
                DataOutputStream dos = new DataOutputStream(bos);

                // 1. Handshake Peer Auth
                String cleanMyId = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(context)).toLowerCase().trim();
                // The handshake order is fixed: send our own id, read the challenge, reply with it
                // decrypted by the private key, then read the peer's verdict. Changing the order
                // puts the two streams out of step.
                dos.writeUTF(cleanMyId);
                dos.flush();

                String encryptedChallenge = dis.readUTF();
                String decryptedChallenge = SecurityHelper.decryptWithPrivateKey(context, encryptedChallenge);
                dos.writeUTF(decryptedChallenge);
                dos.flush();

                boolean authSuccess = dis.readBoolean();
                if (!authSuccess) { socket.close(); continue; }

                // 2. Request File Binary Stream
                JSONObject reqObj = new JSONObject();
                // The request carries the clean name and is end-to-end encrypted for the peer.
                reqObj.put("original_name", getCleanFileName(session.originalName));

                dos.writeUTF("SYS_REQ_FILE_STREAM");
                dos.writeUTF(SecurityHelper.encryptPayloadE2EE(context, reqObj.toString(), session.targetId));
                dos.flush();

                boolean fileFound = dis.readBoolean();
                if (!fileFound) { socket.close(); continue; }

                // 3. Stream Raw Binary Bytes
                long fileSize = dis.readLong();
                // A non-positive size is handled the same way as a missing file.
                if (fileSize <= 0) { socket.close(); continue; }

                // The millisecond stamp keeps the temp names of separate attempts apart. The
                // finally block deletes any temp file still present, whether or not the attempt
                // succeeded.
                File targetDownloadFile = new File(context.getFilesDir(), "stream_" + System.currentTimeMillis() + "_" + getCleanFileName(session.originalName));
                partialStreamFile = targetDownloadFile;
                byte[] buffer = new byte[64 * 1024];
                long totalRead = 0;
                long lastBroadcastTime = 0;

                try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(targetDownloadFile), 128 * 1024)) {
                    while (totalRead < fileSize) {
                        // Check for cancellation frequently!
                        String base = session.originalName;
                        // Checked once per 64 KB buffer, and only under session.originalName.
                        if (Boolean.TRUE.equals(cancelledDownloadsMap.get(base))) {
                            targetDownloadFile.delete();
                            socket.close();
                            return false; // Download canceled!
                        }

                        // Reads at most one buffer and never past fileSize, so the last read takes
                        // just the remainder.
                        int toRead = (int) Math.min(buffer.length, fileSize - totalRead);
                        dis.readFully(buffer, 0, toRead);
                        fos.write(buffer, 0, toRead);
                        totalRead += toRead;

                        // The division is done in float before scaling, so 3 MB of 12 MB gives 25.
                        // The progress map gets every value (at least 1), while broadcasts go out
                        // at most once every 80 ms.
                        int pct = (int) (((float) totalRead / fileSize) * 100);
                        updateProgressMapAcrossAllKeys(session.originalName, session.originalName, Math.max(1, pct));
                        long now = System.currentTimeMillis();
                        if (now - lastBroadcastTime > 80) {
                            lastBroadcastTime = now;
                            broadcastChunkProgressIntent(context, session.originalName, session.originalName, pct);
                        }
                    }
                    fos.flush();
                }

                socket.close();

                // An empty result is not finalized, and the attempt counts as failed.
                if (targetDownloadFile.exists() && targetDownloadFile.length() > 0) {
                    finalizeDirectStreamFile(context, targetDownloadFile, session);
                    return true; // Tier 1 Success!
                }

            } catch (Throwable ignored) {
            } finally {
                if (socket != null && !socket.isClosed()) {
                    try { socket.close(); } catch (Throwable ignored) {}
                }
                // Runs on every path, so a partial file left by a timeout or a cancelled read is
                // removed.
                if (partialStreamFile != null && partialStreamFile.exists()) partialStreamFile.delete();
            }
        }
        return false; // Tier 1 Gagal / Timeout
    }

    /**
     * TIER 2: Mengirim permintaan stream ke peer lewat WebRTC DataChannel.
     */
    private static boolean attemptTier2WebRtcDataChannelStream(Context context, DownloadSession session) {
        // Sends a REQ_MEDIA_STREAM request over an open DataChannel, at most once per 15 s for
        // each name. Both paths return false, so the dispatcher records a P2P failure and moves on
        // to the relay pull.
        String cleanTarget = SecurityHelper.getRawStaticUUID(session.targetId).toLowerCase().trim();
        if (!WebRtcDataChannelHelper.isChannelOpen(cleanTarget)) {
            return false; // DataChannel belum membuka koneksi P2P dengan target
        }

        try {
            // 1. Buat request ke peer via DataChannel
            String cleanName = getCleanFileName(session.originalName);
            // Cooldown kirim REQ_MEDIA_STREAM agar tidak spam flood ke receiver
            long now = System.currentTimeMillis();
            Long lastReq = sessionStartTimes.get("T2REQ_" + cleanName);
            // The cooldown is 15,000 ms, so a dispatch 10 s after a sent request does not send
            // again. The time is stored only when the send reports success, so a failed send is
            // tried again on the next pass.
            if (lastReq == null || now - lastReq > 15000) {
                JSONObject reqObj = new JSONObject();
                reqObj.put("action", "REQ_MEDIA_STREAM");
                reqObj.put("original_name", cleanName);
                reqObj.put("sender_id", SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(context)).toLowerCase().trim());

                String encPayload = SecurityHelper.encryptPayloadE2EE(context, reqObj.toString(), cleanTarget);
                boolean sent = WebRtcDataChannelHelper.sendDataViaTier2(context, cleanTarget, encPayload);
                if (sent) {
                    sessionStartTimes.put("T2REQ_" + cleanName, now);
                    Log.d(TAG, "Tier 2 WebRTC DataChannel request sent: " + session.originalName);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Tier 2 attempt notice: " + t.getMessage());
        }
        // The request alone does not deliver the file, so the relay pull still runs.
        return false;
    }

    /**
     * TIER 3: Chunk-by-chunk pull from the relay server when the P2P tiers did not deliver the file.
     */
    private static void startPipelinedChunkPullPipeline(Context context, DownloadSession session) {
        // Tier 3 asks the peer to upload the file to the relay, then pulls chunks 0, 1, 2 and so
        // on in order, decrypts each with the chunk key and writes it at its offset in
        // downloading_<clean>.tmp. The loop ends on completion, cancellation, loss of in-progress
        // state or a missed wait deadline. The file is then either finalized, or deleted with all
        // its keys cleared.
        String cleanName = getCleanFileName(session.originalName);
        String targetPeerId = session.targetId;

        String baseClean = cleanName;
        String reqMediaType = "SYS_REQ_MEDIA";
        while (baseClean.startsWith("original_") || baseClean.startsWith("compressed_")) {
            if (baseClean.startsWith("original_")) baseClean = baseClean.substring("original_".length());
            if (baseClean.startsWith("compressed_")) baseClean = baseClean.substring("compressed_".length());
        }

        File assembledTargetFile = new File(context.getFilesDir(), "downloading_" + cleanName + ".tmp");
        RandomAccessFile raf = null;
        FileChannel outChannel = null;

        try {
            String myDevId = DeviceHelper.getDeviceID(context);
            String rawMyUUID = myDevId != null ? SecurityHelper.getRawStaticUUID(myDevId).toLowerCase().trim() : "";

            // Media ID berformat m_... jika ada metadata enkripsi
            MediaEncryptionMetadata mediaMeta = getMediaEncryption(context, cleanName);
            // Without metadata the base name is used as the media id, and deriveMediaChunkAesKey
            // then needs a secret cached under that name.
            String mediaId = mediaMeta != null ? mediaMeta.mediaId : baseClean;

            // Minta peer mengunggah file ke relay menggunakan SYS_REQ_MEDIA
            JSONObject reqObj = new JSONObject();
            // The request carries the secret when it is known, so the peer receives the same media
            // id and secret that the chunk key is derived from.
            reqObj.put("file_name", cleanName);
            reqObj.put("media_id", mediaId);
            if (mediaMeta != null) {
                reqObj.put("media_secret", mediaMeta.secretHex);
            }

            NetworkHelper.sendSystemMsgAES(context, targetPeerId, reqMediaType, reqObj.toString());

            int nextChunkToPull = 0;
            int totalChunks = -1;
            int waitAttempts = 0;
            // The peer needs time to upload. The first chunk may take up to 60 s from this point,
            // and each later chunk up to 45 s after the previous one.
            long waitDeadlineMs = System.currentTimeMillis() + 60000; // 60 s for the first chunk
            
            // Derive key
            SecretKeySpec chunkAesKey = deriveMediaChunkAesKey(mediaId);
            // Without a key nothing can be decrypted, so the pull is abandoned before the temp
            // file is opened.
            if (chunkAesKey == null) {
                Log.w(TAG, "Media key unavailable; aborting pull for: " + cleanName);
                clearAllDownloadKeys(session.originalName);
                return;
            }

            // Each pull starts from an empty file, and chunks are written at absolute positions
            // rather than appended.
            if (assembledTargetFile.exists()) assembledTargetFile.delete();
            raf = new RandomAccessFile(assembledTargetFile, "rw");
            outChannel = raf.getChannel();
            int completedChunksCount = 0;

            while (true) {
                // Check for app/session cancellation
                if (Boolean.TRUE.equals(cancelledDownloadsMap.get(cleanName)) || 
                    Boolean.TRUE.equals(cancelledDownloadsMap.get(baseClean)) ||
                    Boolean.TRUE.equals(cancelledDownloadsMap.get(session.originalName))) {
                    Log.d(TAG, "Download session cancelled explicitly: " + cleanName);
                    break;
                }
                
                // Stop once the download is no longer tracked as in progress
                if (!isDownloadInProgress(session.originalName) && !isDownloadInProgress(cleanName)) {
                    break;
                }

                // Chunks are pulled strictly in order; the index advances only after a chunk has
                // been decrypted and written.
                int chunkIndex = nextChunkToPull;
                byte[] rawBody = new byte[0];
                boolean chunkReceived = false;

                Request.Builder pullBuilder = new Request.Builder()
                        .url("https://media-relay.example/p2pchat/p2p_media.php")
                        .post(RequestBody.create(MediaType.parse("application/octet-stream"), rawBody));

                // Signs the empty body together with the action, the media id and the chunk index;
                // the two trailing fields are "0" for a pull.
                SecurityHelper.signMediaRequest(context, pullBuilder, rawMyUUID, rawBody, "pull_chunk", rawMyUUID, "", mediaId, String.valueOf(chunkIndex), "0", "0");
                
                Request pullReq = pullBuilder.build();
                final Call activePullCall = SslHelper.getMediaOkHttpClient().newCall(pullReq);
                // Stored so that a cancel on another thread can abort this blocking call.
                activeStreamCallsMap.put(cleanName, activePullCall);
                activeStreamCallsMap.put(baseClean, activePullCall);
                
                Response pullResp = null;
                try {
                    pullResp = activePullCall.execute();
                    
                    // Logs a failing HTTP status only on every 20th wait attempt, counting attempt
                    // 0.
                    if (!pullResp.isSuccessful() && waitAttempts % 20 == 0) {
                        Log.w(TAG, "Pull chunk HTTP " + pullResp.code() + " for " + cleanName + " idx=" + chunkIndex);
                    }
                    
                    if (pullResp.isSuccessful() && pullResp.body() != null) {
                        // A missing X-Status header counts as SUCCESS, and X-Total-Chunks sets the
                        // total whenever it holds a positive number.
                        String xStatus = pullResp.header("X-Status", "SUCCESS");
                        String xTotal = pullResp.header("X-Total-Chunks");
                        if (xTotal != null) {
                            try {
                                int t = Integer.parseInt(xTotal);
                                if (t > 0) totalChunks = t;
                            } catch (Exception ignored) {}
                        }
                        if ("SUCCESS".equalsIgnoreCase(xStatus)) {
                            ResponseBody body = pullResp.body();
                            byte[] rawBytes = body.bytes();
                            // A body of 16 bytes or less cannot hold an IV plus data, so it is
                            // treated as not yet available.
                            if (rawBytes != null && rawBytes.length > 16) {
                                byte[] encryptedChunkBytes = rawBytes;
                                // The relay may also answer with a JSON envelope holding base64 chunk data
                                if (rawBytes.length > 2 && rawBytes[0] == '{') {
                                    try {
                                        String jsonStr = new String(rawBytes, StandardCharsets.UTF_8);
                                        JSONObject jObj = new JSONObject(jsonStr);
                                        if ("SUCCESS".equalsIgnoreCase(jObj.optString("status"))) {
                                            String b64Data = jObj.optString("chunk_data", "");
                                            if (!b64Data.isEmpty()) {
                                                encryptedChunkBytes = Base64.decode(b64Data, Base64.NO_WRAP);
                                            }
                                            int tChk = jObj.optInt("total_chunks", -1);
                                            if (tChk > 0) totalChunks = tChk;
                                        }
                                    } catch (Exception ignored) {}
                                }

                                byte[] chunkPlainBytes = decryptChunkAes128(encryptedChunkBytes, chunkAesKey);
                                if (chunkPlainBytes != null && chunkPlainBytes.length > 0) {
                                    // The long cast matters: 524,288 times 4,096 is 2^31, which
                                    // overflows an int. As a long, chunk 4,096 lands at byte
                                    // 2,147,483,648.
                                    long byteOffset = (long) CHUNK_SIZE_BYTES * chunkIndex;
                                    outChannel.position(byteOffset);
                                    ByteBuffer buf = ByteBuffer.wrap(chunkPlainBytes);
                                    // FileChannel.write may write fewer bytes than remain, so the
                                    // loop repeats until the buffer is empty.
                                    while (buf.hasRemaining()) {
                                        outChannel.write(buf);
                                    }
                                    completedChunksCount++;
                                    chunkReceived = true;
                                    waitAttempts = 0;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Pull binary chunk notice: " + e.getMessage());
                } finally {
                    activeStreamCallsMap.remove(cleanName);
                    activeStreamCallsMap.remove(baseClean);
                    if (pullResp != null) pullResp.close();
                }

                if (chunkReceived) {
                    nextChunkToPull++;
                    waitDeadlineMs = System.currentTimeMillis() + 45000; // 45 s for the next chunk

                    // With no known total, the estimate is one chunk more than has been received:
                    // after the first chunk 1/2 gives 50%, after the third 3/4 gives 75%. With a
                    // known total of 8, three chunks give 37 (37.5 truncated). The result stays
                    // within 1 to 99, and the 100 is sent by the assemble step.
                    int effectiveTotal = totalChunks > 0 ? totalChunks : Math.max(nextChunkToPull + 1, 1);
                    int pct = Math.min(99, Math.max(1, (int) (((float) completedChunksCount / effectiveTotal) * 100)));

                    updateProgressMapAcrossAllKeys(cleanName, session.originalName, pct);
                    broadcastChunkProgressIntent(context, session.originalName, cleanName, pct);

                    // Only a known total can end the loop as a success.
                    if (totalChunks > 0 && completedChunksCount >= totalChunks) {
                        break; // Download complete!
                    }

                    try { Thread.sleep(10); } catch (Exception ignored) {} // Short pause between chunks
                } else {
                    waitAttempts++;

                    // While chunk 0 has not arrived, the request to the peer is sent again after
                    // every 20 failed attempts (at 20, 40, and so on).
                    if (waitAttempts % 20 == 0 && nextChunkToPull == 0 && waitAttempts > 0) {
                        NetworkHelper.sendSystemMsgAES(context, targetPeerId, reqMediaType, reqObj.toString());
                    }

                    if (System.currentTimeMillis() > waitDeadlineMs) {
                        Log.w(TAG, "Pull timed out waiting for chunk " + nextChunkToPull + " on: " + cleanName);
                        break;
                    }

                    // Backoff while the chunk is not available yet
                    long backoffMs = (waitAttempts <= 5)  ? 500L  :
                                    (waitAttempts <= 15) ? 1000L : 2000L;
                    // The backoff grows with failed attempts: 500 ms for attempts 1 to 5, 1000 ms
                    // for 6 to 15, and 2000 ms after that, each plus up to 200 ms of random
                    // jitter.
                    try { Thread.sleep(backoffMs + (long)(Math.random() * 200)); } catch (Exception ignored) {}
                }
            }

            // force(true) writes data and metadata to disk before the file is closed and its
            // length checked.
            if (outChannel != null) {
                try {
                    // Flush data to disk before finalizing
                    outChannel.force(true);
                    outChannel.close();
                } catch(Throwable ignored){}
                outChannel = null;
            }
            if (raf != null) {
                try { raf.close(); } catch(Throwable ignored){}
                raf = null;
            }

            // The download is complete only with a known total, every chunk counted, and a
            // non-empty file on disk.
            boolean isDownloadComplete = (totalChunks > 0 && completedChunksCount >= totalChunks && assembledTargetFile.exists() && assembledTargetFile.length() > 0);

            // Success needs a known total, every chunk counted and a non-empty file. The
            // in-progress check then stops a cancel that arrived after the last chunk from being
            // overridden by finalizing.
            if (isDownloadComplete) {
                if (isDownloadInProgress(session.originalName) || isDownloadInProgress(cleanName)) {
                    finalizeDirectStreamFile(context, assembledTargetFile, session);
                    return; // Done!
                }
            }

            // Every other outcome deletes the partial file and clears all keys, which also removes
            // the session from the queue.
            if (assembledTargetFile.exists()) assembledTargetFile.delete();
            clearAllDownloadKeys(session.originalName);

        } catch (Throwable t) {
            // Exceptions from setup or from disk writes end up here and get the same cleanup as a
            // failed pull.
            Log.e(TAG, "Accelerated chunk pull pipeline error: " + t.getMessage(), t);
            if (outChannel != null) {
                try { outChannel.close(); } catch (Throwable ignored) {}
            }
            if (raf != null) {
                try { raf.close(); } catch (Throwable ignored) {}
            }
            if (assembledTargetFile.exists()) assembledTargetFile.delete();
            clearAllDownloadKeys(session.originalName);
        }
    }

    /**
     * Reports chunk progress to open screens; the progress sent is never below 1.
     */
    public static void broadcastChunkProgressIntent(Context context, String originalName, String cleanName, int pct) {
        if (context == null) return;
        Intent intent = new Intent("CM_ORIGINAL_IMAGE_CHUNK_RECEIVED");
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra("original_name", originalName);
        intent.putExtra("clean_name", cleanName);
        intent.putExtra("progress_pct", Math.max(1, pct));
        context.sendBroadcast(intent);
    }

    /**
     * Moves a finished temp file into its final place and records it. A missing or empty input
     * only clears keys. A file that needs a scan and is not judged SAFE is deleted, the reason is
     * shown on the main thread, and keys are cleared. Otherwise the file is copied by category,
     * the temp file is deleted, and the matching assemble method updates the database and the UI.
     */
    private static void finalizeDirectStreamFile(Context context, File tempFile, DownloadSession session) {
        if (context == null || tempFile == null || !tempFile.exists() || tempFile.length() == 0) {
            clearAllDownloadKeys(session != null ? session.originalName : null);
            return;
        }
        // ── MediaSafetyEngine ─────────────────────────────────────────────
        if (MediaSafetyEngine.requiresScan(tempFile)) {
            MediaSafetyEngine.Verdict verdict =
                MediaSafetyEngine.scan(context, tempFile);
            if (verdict != MediaSafetyEngine.Verdict.SAFE) {
                Log.w(TAG, "Downloaded stream rejected by MediaSafetyEngine: "
                    + tempFile.getName());
                try { tempFile.delete(); } catch (Throwable ignored) {}
                final String reasonMsg = MediaSafetyEngine.getMessage(verdict);
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    if (ChatActivity.activeChatActivityInstance != null && !ChatActivity.activeChatActivityInstance.isFinishing()) {
                        MediaSafetyEngine.showProhibitedContentDialog(
                            ChatActivity.activeChatActivityInstance, tempFile, reasonMsg, null);
                    }
                });
                clearAllDownloadKeys(session != null ? session.originalName : null);
                return;
            }
        }
        // ──────────────────────────────────────────────────────────────────
        String cleanName = getCleanFileName(session.originalName);
        String baseClean = cleanName;
        while (baseClean.startsWith("original_") || baseClean.startsWith("compressed_")) {
            if (baseClean.startsWith("original_")) baseClean = baseClean.substring("original_".length());
            if (baseClean.startsWith("compressed_")) baseClean = baseClean.substring("compressed_".length());
        }

        // startsWith("status_") alone already covers the status_vid_, status_aud_ and status_img_
        // forms.
        boolean isStatus = cleanName.startsWith("status_") || cleanName.startsWith("status_vid_") || cleanName.startsWith("status_aud_") || cleanName.startsWith("status_img_");
        // The voice and document name markers are matched case-sensitively here, unlike the
        // lower-cased tests in the priority ladders.
        boolean isVoice = cleanName.contains("EvdeDex_Voice_");
        boolean isDoc = cleanName.contains("EvdeDex_Doc_") || cleanName.toLowerCase().endsWith(".pdf") || cleanName.toLowerCase().endsWith(".doc") || cleanName.toLowerCase().endsWith(".docx");

        File targetDestFile = null;
        // Status files go to the files dir under the clean name, which is the exact path
        // assembleAndSaveOriginalStatus records.
        if (isStatus) {
            File targetDestFile1 = new File(context.getFilesDir(), cleanName);
            try {
                if (targetDestFile1.exists()) targetDestFile1.delete();
                ThemeHelper.copyFile(tempFile, targetDestFile1);
            } catch (Throwable ignored) {
                // If the copy throws, the temp file is renamed into place instead.
                tempFile.renameTo(targetDestFile1);
            }
        } else {
            boolean savedSuccessfully = false;
            try {
                // Everything that is neither voice nor document goes to the same extension-based
                // incoming dir that assembleAndSaveOriginalImageViaRelay reads, under the base
                // name.
                String storageType = isVoice ? "VOICE" : (isDoc ? "DOCUMENT" : incomingMediaType(baseClean));
                File targetDir = ChatFileStorageHelper.getIncomingMediaDir(storageType, baseClean);
                targetDestFile = new File(targetDir, baseClean);

                if (targetDestFile.exists()) targetDestFile.delete();
                ThemeHelper.copyFile(tempFile, targetDestFile);
                
                if (targetDestFile.exists() && targetDestFile.length() > 0) {
                    savedSuccessfully = true;
                }
            } catch (Throwable ignored) {}

            // If the incoming dir fails, the app's external Downloads dir is tried next, and then
            // the files dir under the base name.
            if (!savedSuccessfully) {
                try {
                    File extDownloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (extDownloadsDir != null) {
                        if (!extDownloadsDir.exists()) extDownloadsDir.mkdirs();
                        targetDestFile = new File(extDownloadsDir, baseClean);
                        if (targetDestFile.exists()) targetDestFile.delete();
                        ThemeHelper.copyFile(tempFile, targetDestFile);
                        
                        if (targetDestFile.exists() && targetDestFile.length() > 0) {
                            savedSuccessfully = true;
                        }
                    }
                } catch (Throwable ignored) {}
            }

            if (!savedSuccessfully || targetDestFile == null) {
                File targetDestFile1 = new File(context.getFilesDir(), baseClean);
                try {
                    if (targetDestFile1.exists()) targetDestFile1.delete();
                    ThemeHelper.copyFile(tempFile, targetDestFile1);
                } catch (Throwable t) {
                    tempFile.renameTo(targetDestFile1);
                }
            }
        }

        // The temp file is removed whichever destination was used; after a successful rename there
        // is nothing left to delete.
        if (tempFile.exists()) tempFile.delete();

        // Status, voice and document assembly report completion through the auto-open hook, so
        // the session callback runs from there.
        if (session.onComplete != null && (isStatus || isVoice || isDoc)) {
            final Runnable sessionDone = session.onComplete;
            final Runnable priorAction = pendingAutoOpenMap.get(cleanName);
            // An action already registered for auto-open is kept: the combined runnable runs the
            // session callback first and then the earlier action. Image downloads skip this,
            // because their callback goes straight to the assemble method.
            pendingAutoOpenMap.put(cleanName, priorAction == null ? sessionDone : () -> { sessionDone.run(); priorAction.run(); });
        }

        // Registrasi database sesuai kategori
        if (isStatus) {
            assembleAndSaveOriginalStatus(context, cleanName, session.targetId);
        } else if (isVoice) {
            assembleAndSaveOriginalVoiceViaRelay(context, cleanName, session.targetId);
        } else if (isDoc) {
            assembleAndSaveOriginalDocumentViaRelay(context, cleanName, session.targetId, session.targetName);
        } else {
            assembleAndSaveOriginalImageViaRelay(context, cleanName, session.targetId, session.targetName, session.onComplete);
        }

        // The session is removed under all three names so that the scheduler cannot dispatch it
        // again.
        removeFromActiveSessions(session.originalName);
        removeFromActiveSessions(cleanName);
        removeFromActiveSessions(baseClean);
    }

    /**
     * Writes one percentage under the clean, base and original names in both progress maps. A
     * value below the stored clean-name value is ignored unless it is 1 or 100: with 40 stored, 30
     * is dropped, 55 is written, and 1 resets the bar for a restart. Values are clamped to 1..100.
     */
    public static void updateProgressMapAcrossAllKeys(String cleanName, String originalName, int pct) {
        // Ignore progress that goes backwards, except the 1% start and 100% finish markers
        Integer existing = ChatActivity.activeImageDownloads.get(cleanName);
        int currentVal = existing != null ? existing : 0;
        if (pct < currentVal && pct != 1 && pct != 100) {
            return;
        }

        String base = cleanName;
        while (base.startsWith("original_") || base.startsWith("compressed_")) {
            if (base.startsWith("original_")) base = base.substring("original_".length());
            if (base.startsWith("compressed_")) base = base.substring("compressed_".length());
        }

        // Minimal percentage 1% starts routing. Safely cap at 100%.
        int safePct = Math.min(100, Math.max(1, pct));

        ChatActivity.activeImageDownloads.put(cleanName, safePct);
        ChatActivity.activeImageDownloads.put(base, safePct);
        activeConcurrentDownloads.put(cleanName, safePct);
        activeConcurrentDownloads.put(base, safePct);

        if (originalName != null) {
            ChatActivity.activeImageDownloads.put(originalName, safePct);
            activeConcurrentDownloads.put(originalName, safePct);
        }
    }

    // =========================================================================
    // MUSE EXCLUSIVE RELAY STATUS HANDLER
    // =========================================================================
    public static synchronized void assembleAndSaveOriginalStatus(Context context, String originalName, String targetId) {
        // Records a downloaded status file as a status slide for the peer, on a new thread. The
        // method is static synchronized, but only the guard check runs under the lock; the thread
        // does the work outside it.
        if (context == null) return;
        String cleanName = getCleanFileName(originalName);
        if (Boolean.TRUE.equals(activeAssemblingMap.get(cleanName))) return;
        activeAssemblingMap.put(cleanName, true);

        new Thread(() -> {
            try {
                // 1. Ekstraksi Timestamp dari File Name
                // Pola baku file: status_{timestamp}.{ext} atau status_vid_{timestamp}.{ext}
                long statusTimestamp = System.currentTimeMillis();
                // The timestamp is the last underscore-separated part without its extension, so
                // "status_vid_12345.mp4" gives 12345. If parsing fails, the current time is used.
                try {
                    String[] parts = cleanName.split("_");
                    if (parts.length >= 2) {
                        String timePart = parts[parts.length - 1];
                        int dotIdx = timePart.indexOf('.');
                        if (dotIdx != -1) timePart = timePart.substring(0, dotIdx);
                        statusTimestamp = Long.parseLong(timePart);
                    }
                } catch (Exception ignored) {}
                final long finalStatusTimestamp = statusTimestamp;

                // 2. Clean up expired statuses before saving the new one
                LocalRepo repo = LocalRepo.getInstance(context);
                repo.cleanExpiredStatusesCaller();

                // 3. The downloaded status file lives in the files dir under its clean name
                File tmpFile = new File(context.getFilesDir(), cleanName);
                // The recorded path is the files-dir copy that finalizeDirectStreamFile writes for
                // status names.
                final String safeStoredPath = tmpFile.getAbsolutePath();

                // A status counts as video if its name ends in .mp4 or contains status_vid_.
                boolean isVideo = cleanName.endsWith(".mp4") || cleanName.contains("status_vid_");

                // 4. Save the status slide
                repo.saveSingleStatusSlide(targetId, safeStoredPath, finalStatusTimestamp, isVideo, null);

                // 5. Update the peer's status timestamp
                repo.updatePeerStatus(targetId, String.valueOf(finalStatusTimestamp));

                ChatHistoryHelper.invalidateFileCacheForName(cleanName);
                completedDownloadsMap.put(cleanName, System.currentTimeMillis());

                // On the main thread, keys are cleared, contact screens are notified and auto-open
                // runs, in that order. Clearing the keys also releases the assembling guard.
                new Handler(Looper.getMainLooper()).post(() -> {
                    clearAllDownloadKeys(cleanName);
                    Intent contactsIntent = new Intent("CM_CONTACTS_UPDATE");
                    contactsIntent.setPackage(context.getPackageName());
                    context.sendBroadcast(contactsIntent);
                    triggerAutoOpenIfRegistered(cleanName);
                });
            } catch (Exception e) {
                // On failure only the keys are cleared, which still releases the guard, so a later
                // call can assemble this file again.
                new Handler(Looper.getMainLooper()).post(() -> clearAllDownloadKeys(cleanName));
            } finally {
                System.gc();
            }
        }).start();
    }

    // =========================================================================
    // MULTIMEDIA IMAGE / VIDEO RELAY UPDATE
    // =========================================================================
    public static synchronized void assembleAndSaveOriginalImageViaRelay(Context context, 
                                                                         String originalName, 
                                                                         String targetId, 
                                                                         String targetName) {
        assembleAndSaveOriginalImageViaRelay(context, originalName, targetId, targetName, null);
    }

    public static synchronized void assembleAndSaveOriginalImageViaRelay(Context context, 
                                                                         String originalName, 
                                                                         String targetId, 
                                                                         String targetName,
                                                                         Runnable onAssemblyFinished) {
        // Records a downloaded image or video: copies it into the incoming folder if needed,
        // updates the attachment rows and the downloads table, then reports 100% and refreshes the
        // chat.
        if (context == null) return;
        String cleanName = getCleanFileName(originalName);

        // Status names go to the status path, which has its own guard.
        if (cleanName.startsWith("status_vid_") || cleanName.startsWith("status_aud_") || cleanName.startsWith("status_img_") || cleanName.startsWith("status_")) {
            assembleAndSaveOriginalStatus(context, cleanName, targetId);
            return;
        }

        if (Boolean.TRUE.equals(activeAssemblingMap.get(cleanName))) return;
        activeAssemblingMap.put(cleanName, true);

        new Thread(() -> {
            try {
                String baseClean = cleanName;
                while (baseClean.startsWith("original_") || baseClean.startsWith("compressed_")) {
                    if (baseClean.startsWith("original_")) baseClean = baseClean.substring("original_".length());
                    if (baseClean.startsWith("compressed_")) baseClean = baseClean.substring("compressed_".length());
                }

                boolean isFound = false;
                File targetSavedFile = null;

                // Copy the downloaded file into the public incoming media folder
                try {
                    // The incoming folder is chosen by extension and the file is named by the base
                    // name, the same place finalizeDirectStreamFile writes, so the copy is
                    // normally skipped and the existing file is used.
                    String stype = incomingMediaType(baseClean);
                    File targetDir = ChatFileStorageHelper.getIncomingMediaDir(stype, baseClean);
                    File pubFile = new File(targetDir, baseClean);
                    
                    if (!pubFile.exists() || pubFile.length() == 0) {
                        File downloadedSrc = new File(context.getFilesDir(), cleanName);
                        if (!downloadedSrc.exists() || downloadedSrc.length() == 0) {
                            downloadedSrc = new File(context.getFilesDir(), baseClean);
                        }
                        if (downloadedSrc.exists() && downloadedSrc.length() > 0) {
                            ThemeHelper.copyFile(downloadedSrc, pubFile);
                        }
                    }
                    if (pubFile.exists() && pubFile.length() > 0) {
                        targetSavedFile = pubFile;
                        isFound = true;
                    }
                } catch (Throwable ignored) {}

                // Falls back to the external Downloads dir and then to a files-dir path; if no
                // file exists at the chosen path, the size recorded below is 0.
                if (!isFound) {
                    try {
                        File extDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        if (extDir != null) {
                            if (!extDir.exists()) extDir.mkdirs();
                            File extFile = new File(extDir, baseClean);
                            File downloadedSrc = new File(context.getFilesDir(), cleanName);
                            if (downloadedSrc.exists() && downloadedSrc.length() > 0) {
                                ThemeHelper.copyFile(downloadedSrc, extFile);
                            }
                            if (extFile.exists() && extFile.length() > 0) {
                                targetSavedFile = extFile;
                                isFound = true;
                            }
                        }
                    } catch (Throwable ignored) {}
                }

                if (!isFound || targetSavedFile == null) {
                    targetSavedFile = new File(context.getFilesDir(), baseClean);
                }

                final File finalFile = targetSavedFile;
                LocalRepo repo = LocalRepo.getInstance(context);
                long fileSize = finalFile.exists() ? finalFile.length() : 0;

                // Rows are updated under the clean and base names, and marked ready under the
                // original name as well, so messages stored with any of these forms see the file.
                repo.updateAttachmentPath(targetId, cleanName, finalFile.getAbsolutePath());
                repo.updateAttachmentPath(targetId, baseClean, finalFile.getAbsolutePath());

                repo.markMediaAsReady(targetId, cleanName, fileSize);
                repo.markMediaAsReady(targetId, baseClean, fileSize);
                repo.markMediaAsReady(targetId, originalName, fileSize);

                // These are the type names for the downloads table; audio is recorded here as
                // AUDIO, while its incoming folder type is VOICE.
                String nameLower = cleanName.toLowerCase();
                String detectedType;
                if (nameLower.endsWith(".mp4") || nameLower.endsWith(".3gp") || nameLower.endsWith(".mkv") || nameLower.endsWith(".webm")) {
                    detectedType = "VIDEO";
                } else if (nameLower.endsWith(".mp3") || nameLower.endsWith(".wav") || nameLower.endsWith(".m4a")) {
                    detectedType = "AUDIO";
                } else if (nameLower.endsWith(".pdf") || nameLower.endsWith(".doc") || nameLower.endsWith(".docx") || nameLower.endsWith(".txt")) {
                    detectedType = "DOCUMENT";
                } else {
                    detectedType = "IMAGE";
                }
                // Only an existing, non-empty file is added to the downloads table.
                if (finalFile.exists() && fileSize > 0) {
                    repo.recordDownloadedMedia(targetId, finalFile.getName(), finalFile.getAbsolutePath(), detectedType, fileSize);
                }

                ChatHistoryHelper.invalidateFileCacheForName(cleanName);
                ChatHistoryHelper.invalidateFileCacheForName(baseClean);
                completedDownloadsMap.put(cleanName, System.currentTimeMillis());
                completedDownloadsMap.put(baseClean, System.currentTimeMillis());

                final String finalBaseClean = baseClean;
                // On the main thread, 100% is written and broadcast first, then the callback runs,
                // then all keys are cleared. The broadcast therefore carries 100 even though the
                // map entries disappear right after.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Emit 100% progress so open screens drop their loading state
                    updateProgressMapAcrossAllKeys(cleanName, originalName, 100);
                    broadcastChunkProgressIntent(context, originalName, cleanName, 100);

                    if (onAssemblyFinished != null) {
                        onAssemblyFinished.run();
                    }
                    clearAllDownloadKeys(cleanName);
                    clearAllDownloadKeys(finalBaseClean);
                    
                    if (ChatActivity.activeChatActivityInstance != null && !ChatActivity.activeChatActivityInstance.isFinishing()) {
                        ChatActivity.activeChatActivityInstance.loadChatHistory(false);
                    } else {
                        Intent chatIntent = new Intent("CM_NEW_MESSAGE");
                        chatIntent.setPackage(context.getPackageName());
                        context.sendBroadcast(chatIntent);
                    }
                    triggerAutoOpenIfRegistered(cleanName);
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> clearAllDownloadKeys(cleanName));
            } finally {
                System.gc();
            }
        }).start();
    }

    /**
     * Voice version of the image assembly: the file is looked up and stored by the clean name
     * only, and recorded with type VOICE.
     */
    public static synchronized void assembleAndSaveOriginalVoiceViaRelay(Context context,
                                                                         String originalName,
                                                                         String targetId) {
        if (context == null) return;
        String cleanName = getCleanFileName(originalName);

        if (Boolean.TRUE.equals(activeAssemblingMap.get(cleanName))) return;
        activeAssemblingMap.put(cleanName, true);

        new Thread(() -> {
            File targetVoiceFile = null;
            boolean isFound = false;

            // Copy the downloaded file into the public incoming voice folder
            try {
                File targetDir = ChatFileStorageHelper.getIncomingMediaDir("VOICE", cleanName);
                File pubFile = new File(targetDir, cleanName);

                File downloadedSrc = new File(context.getFilesDir(), cleanName);
                // The copy is skipped when source and destination are the same path, so a file is
                // never deleted and then copied onto itself.
                if (downloadedSrc.exists() && downloadedSrc.length() > 0
                        && !downloadedSrc.getAbsolutePath().equals(pubFile.getAbsolutePath())) {
                    if (pubFile.exists()) pubFile.delete();
                    ThemeHelper.copyFile(downloadedSrc, pubFile);
                }
                if (pubFile.exists() && pubFile.length() > 0) {
                    targetVoiceFile = pubFile;
                    isFound = true;
                }
            } catch (Throwable ignored) {}

            if (!isFound) {
                try {
                    File extDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (extDir != null) {
                        if (!extDir.exists()) extDir.mkdirs();
                        File extFile = new File(extDir, cleanName);
                        File downloadedSrc = new File(context.getFilesDir(), cleanName);
                        if (downloadedSrc.exists() && downloadedSrc.length() > 0) {
                            ThemeHelper.copyFile(downloadedSrc, extFile);
                        }
                        if (extFile.exists() && extFile.length() > 0) {
                            targetVoiceFile = extFile;
                            isFound = true;
                        }
                    }
                } catch (Throwable ignored) {}
            }

            try {
                if (!isFound || targetVoiceFile == null) {
                    targetVoiceFile = new File(context.getFilesDir(), cleanName);
                }

                LocalRepo repo = LocalRepo.getInstance(context);
                repo.updateAttachmentPath(targetId, cleanName, targetVoiceFile.getAbsolutePath());
                // The length is read from the chosen file, so a fallback path with no file behind
                // it records 0.
                repo.markMediaAsReady(targetId, cleanName, targetVoiceFile.length());
                repo.markMediaAsReady(targetId, originalName, targetVoiceFile.length());
                repo.recordDownloadedMedia(targetId, cleanName, targetVoiceFile.getAbsolutePath(), "VOICE", targetVoiceFile.length());

                ChatHistoryHelper.invalidateFileCacheForName(cleanName);
                completedDownloadsMap.put(cleanName, System.currentTimeMillis());

                new Handler(Looper.getMainLooper()).post(() -> {
                    clearAllDownloadKeys(cleanName);
                    if (ChatActivity.activeChatActivityInstance != null && !ChatActivity.activeChatActivityInstance.isFinishing()) {
                        ChatActivity.activeChatActivityInstance.loadChatHistory(false);
                    } else {
                        Intent chatIntent = new Intent("CM_NEW_MESSAGE");
                        chatIntent.setPackage(context.getPackageName());
                        context.sendBroadcast(chatIntent);
                    }
                    triggerAutoOpenIfRegistered(cleanName);
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> clearAllDownloadKeys(cleanName));
            } finally {
                System.gc();
            }
        }).start();
    }

    // =========================================================================
    // DOCUMENT ASSEMBLAGE DELIVERY HANDLER
    // =========================================================================
    public static synchronized void assembleAndSaveOriginalDocumentViaRelay(Context context,
                                                                            String originalName,
                                                                            String targetId,
                                                                            String targetName) {
        // Document version of the assembly: it stores the file under a public name built from the
        // sender name and a display name, and sends the incoming-message broadcast extras when no
        // chat screen is open.
        if (context == null) return;
        String cleanName = getCleanFileName(originalName);

        if (Boolean.TRUE.equals(activeAssemblingMap.get(cleanName))) return;
        activeAssemblingMap.put(cleanName, true);

        new Thread(() -> {
            try {
                String tempDisplayName = cleanName;
                // "EvdeDex_Doc_a_b_report.pdf" splits into at most four parts, so the display
                // name is "b_report.pdf".
                if (cleanName.startsWith("EvdeDex_Doc_")) {
                    String[] parts = cleanName.split("_", 4);
                    if (parts.length >= 4) tempDisplayName = parts[3];
                }
                final String finalDisplayName = tempDisplayName;

                // Every non-alphanumeric character in the sender name becomes an underscore: a
                // sender name "A B" with display name "report.pdf" gives "A_B_report.pdf".
                String cleanTargetName = targetName.replaceAll("[^a-zA-Z0-9]", "_");
                String publicFileName = cleanTargetName + "_" + finalDisplayName;

                File publicFile = null;
                boolean isFound = false;

                // Copy the downloaded file into the public incoming document folder
                try {
                    File targetDir = ChatFileStorageHelper.getIncomingMediaDir("DOCUMENT", publicFileName);
                    File pFile = new File(targetDir, publicFileName);

                    File downloadedSrc = new File(context.getFilesDir(), cleanName);
                    // When the files dir has no copy, the incoming dirs are searched under the
                    // clean name.
                    if (!downloadedSrc.exists()) {
                        downloadedSrc = ChatFileStorageHelper.findInIncomingDirs(cleanName);
                    }
                    if (downloadedSrc != null && downloadedSrc.exists() && downloadedSrc.length() > 0
                            && !downloadedSrc.getAbsolutePath().equals(pFile.getAbsolutePath())) {
                        if (pFile.exists()) pFile.delete();
                        ThemeHelper.copyFile(downloadedSrc, pFile);
                    }
                    if (pFile.exists() && pFile.length() > 0) {
                        publicFile = pFile;
                        isFound = true;
                    }
                } catch (Throwable ignored) {}

                if (!isFound) {
                    try {
                        File extDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        if (extDir != null) {
                            if (!extDir.exists()) extDir.mkdirs();
                            File extFile = new File(extDir, publicFileName);
                            File downloadedSrc = new File(context.getFilesDir(), cleanName);
                            if (downloadedSrc.exists() && downloadedSrc.length() > 0) {
                                ThemeHelper.copyFile(downloadedSrc, extFile);
                            }
                            if (extFile.exists() && extFile.length() > 0) {
                                publicFile = extFile;
                                isFound = true;
                            }
                        }
                    } catch (Throwable ignored) {}
                }

                if (!isFound || publicFile == null) {
                    publicFile = new File(context.getFilesDir(), publicFileName);
                }

                final File finalPublic = publicFile;
                LocalRepo repo = LocalRepo.getInstance(context);
                repo.updateAttachmentPath(targetId, cleanName, finalPublic.getAbsolutePath());
                repo.markMediaAsReady(targetId, cleanName, finalPublic.length());
                repo.markMediaAsReady(targetId, originalName, finalPublic.length());
                // The downloads table gets the public name, while the attachment row stays keyed
                // by the clean name.
                repo.recordDownloadedMedia(targetId, publicFileName, finalPublic.getAbsolutePath(), "DOCUMENT", finalPublic.length());

                ChatHistoryHelper.invalidateFileCacheForName(cleanName);
                completedDownloadsMap.put(cleanName, System.currentTimeMillis());

                new Handler(Looper.getMainLooper()).post(() -> {
                    clearAllDownloadKeys(cleanName);
                    if (ChatActivity.activeChatActivityInstance != null && !ChatActivity.activeChatActivityInstance.isFinishing()) {
                        ChatActivity.activeChatActivityInstance.loadChatHistory(false);
                    } else {
                        Intent chatIntent = new Intent("CM_NEW_MESSAGE");
                        chatIntent.setPackage(context.getPackageName());
                        // Without an open chat, the broadcast marks the message as incoming and
                        // names the sender, which is empty when targetId is null.
                        chatIntent.putExtra("is_incoming", true);
                        chatIntent.putExtra("sender_id", targetChatPeerIdCaller(targetId));
                        context.sendBroadcast(chatIntent);
                    }
                    triggerAutoOpenIfRegistered(cleanName);
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> clearAllDownloadKeys(cleanName));
            } finally {
                System.gc();
            }
        }).start();
    }

    private static String targetChatPeerIdCaller(String tId) {
        return tId != null ? tId : "";
    }

    // =========================================================================
    // SELF-CONTAINED COMPLETELY SECURE MOBILE ENCRYPTED UPLOAD (MOBILE RELAY)
    // =========================================================================
    public static void uploadMediaFileViaRelay(Context context, File file, String fileName, String targetPeerId, Runnable onComplete) {
        // Pushes a local file to the relay in encrypted 512 KB chunks on mediaStreamExecutor.
        // Nothing is queued for a missing or empty file, a null target, or a non-broadcast target
        // that neither NetworkHelper check finds reachable or online.
        if (context == null || file == null || !file.exists() || file.length() == 0) return;

        // Upload only for broadcast or for a target that is reachable or known online
        if (targetPeerId == null ||
            (!"broadcast".equalsIgnoreCase(targetPeerId) &&
             !NetworkHelper.isPeerReachableForTransit(context, targetPeerId) &&
             !NetworkHelper.isPeerKnownOnlineForRelay(targetPeerId))) {
            return;
        }

        // ── MediaSafetyEngine ─────────────────────────────────────────────
        if (MediaSafetyEngine.requiresScan(file)) {
            // A file that needs a scan and is not judged SAFE is never uploaded; the reason is
            // shown on the main thread if a chat screen is open.
            MediaSafetyEngine.Verdict verdict =
                MediaSafetyEngine.scan(context, file);
            if (verdict != MediaSafetyEngine.Verdict.SAFE) {
                Log.w(TAG, "Relay media upload aborted by MediaSafetyEngine: " + fileName);
                final String reason = MediaSafetyEngine.getMessage(verdict);
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    if (ChatActivity.activeChatActivityInstance != null && !ChatActivity.activeChatActivityInstance.isFinishing()) {
                        MediaSafetyEngine.showProhibitedContentDialog(
                            ChatActivity.activeChatActivityInstance, file, reason, null);
                    }
                });
                return;
            }
        }
        // ──────────────────────────────────────────────────────────────────
        String cleanFileName = getCleanFileName(fileName);

        String base = cleanFileName;
        while (base.startsWith("original_") || base.startsWith("compressed_")) {
            if (base.startsWith("original_")) base = base.substring("original_".length());
            if (base.startsWith("compressed_")) base = base.substring("compressed_".length());
        }
        final String finalBase = base;

        // Old cancel flags are cleared before the lock is claimed, so a file that was cancelled
        // earlier can be uploaded again.
        activeUploadCancellationMap.remove(cleanFileName);
        activeUploadCancellationMap.remove(finalBase);

        // ANTI-REDUNDANCY: Prevent duplicate uploads from queuing up if already active
        if (inFlightMediaUploads.putIfAbsent(cleanFileName, true) != null) {
            Log.d(TAG, "Upload already in progress for: " + cleanFileName + ", skipping redundant task.");
            return;
        }
        // A fresh token marks this task as the owner of the clean name. If a later upload replaces
        // the token, this task sees the change at its next check and returns, and its finally
        // leaves the newer task's flags and lock alone. Example: a cancel drops the lock, a retry
        // claims it and replaces the token, and the old task stops before its next chunk.
        final Object uploadToken = new Object();
        uploadOwnerTokens.put(cleanFileName, uploadToken);

        // The in-flight lock is held under the clean name only. The task's finally releases it on
        // every exit, including the early returns, unless a newer upload has taken the name over.
        mediaStreamExecutor.submit(() -> {
            long uploadStartMs = System.currentTimeMillis();
            try {
                String myDevId = DeviceHelper.getDeviceID(context);
                String rawMyUUID = myDevId != null ? SecurityHelper.getRawStaticUUID(myDevId).toLowerCase().trim() : "";
                String cleanTargetUUID = (targetPeerId != null && !targetPeerId.trim().isEmpty()) ? SecurityHelper.getRawStaticUUID(targetPeerId).toLowerCase().trim() : "broadcast";
                
                // ensureMediaEncryption generates an id and secret when none exists yet, so every
                // upload gets a key unless its name strips down to nothing.
                MediaEncryptionMetadata mediaMeta = ensureMediaEncryption(context, cleanFileName);
                String mediaId = mediaMeta != null ? mediaMeta.mediaId : cleanFileName;
                // The key is derived from the media id, the same value the puller passes, so both
                // ends end up with the same key.
                SecretKeySpec chunkAesKey = deriveMediaChunkAesKey(mediaId);
                if (chunkAesKey == null) {
                    Log.w(TAG, "Media key unavailable; aborting upload for: " + cleanFileName);
                    return;
                }

                long fileSize = file.length();
                // Example: 1,200,000 bytes divided by 524,288 is about 2.29, which rounds up to 3
                // chunks; the last chunk holds 151,424 bytes.
                int totalChunks = (int) Math.ceil((double) fileSize / CHUNK_SIZE_BYTES);

                Log.i(TAG, "[UPLOAD_DIAG] start file=" + cleanFileName + " size=" + fileSize + " chunks=" + totalChunks + " target=" + cleanTargetUUID);

                // One buffer is reused for every chunk; encryption copies the data out before the
                // next read overwrites it.
                byte[] buf = new byte[CHUNK_SIZE_BYTES];
                try (FileInputStream fis = new FileInputStream(file); 
                     FileChannel channel = fis.getChannel()) {
                     
                    for (int idx = 0; idx < totalChunks; idx++) {
                        // FAST CANCELLATION CHECK INSIDE CHUNK LOOP
                        if (Boolean.TRUE.equals(activeUploadCancellationMap.get(cleanFileName)) ||
                            Boolean.TRUE.equals(activeUploadCancellationMap.get(finalBase)) ||
                            uploadOwnerTokens.get(cleanFileName) != uploadToken) {
                            return;
                        }
                        
                        long byteOffset = (long) CHUNK_SIZE_BYTES * idx;
                        channel.position(byteOffset);
                        ByteBuffer byteBuffer = ByteBuffer.wrap(buf);
                        int bytesRead = channel.read(byteBuffer);
                        
                        byte[] exactBytes = buf;
                        // A short read is copied into an array of exactly that length, so the
                        // padding and the relay see the real chunk size. A read of -1 gives an
                        // empty array.
                        if (bytesRead != CHUNK_SIZE_BYTES) {
                            exactBytes = new byte[Math.max(0, bytesRead)];
                        }
                        if (bytesRead < CHUNK_SIZE_BYTES && bytesRead > 0) {
                            System.arraycopy(buf, 0, exactBytes, 0, bytesRead);
                        }
                        
                        byte[] encryptedChunk = encryptChunkAes128(exactBytes, chunkAesKey);
                        if (encryptedChunk == null) {
                            Log.w(TAG, "Chunk encryption failed; aborting upload for: " + cleanFileName);
                            return;
                        }

                        // The same request body is sent on every retry of this chunk.
                        final RequestBody rawBinaryBody = RequestBody.create(
                                MediaType.parse("application/octet-stream"), encryptedChunk);
                        
                        // Retry up to 10 times per chunk
                        boolean chunkPushedOk = false;
                        // Up to 10 tries, with cancellation and ownership checked before each one.
                        for (int retry = 0; retry < 10 && !chunkPushedOk; retry++) {
                            if (Boolean.TRUE.equals(activeUploadCancellationMap.get(cleanFileName)) ||
                                Boolean.TRUE.equals(activeUploadCancellationMap.get(finalBase)) ||
                                uploadOwnerTokens.get(cleanFileName) != uploadToken) {
                                return;
                            }
                            Response resp = null;
                            try {
                                Request.Builder pushBuilder = new Request.Builder()
                                        .url("https://media-relay.example/p2pchat/p2p_media.php")
                                        .post(rawBinaryBody);
                                
                                SecurityHelper.signMediaRequest(context, pushBuilder, rawMyUUID, encryptedChunk, "push_chunk", rawMyUUID, cleanTargetUUID, mediaId, String.valueOf(idx), String.valueOf(totalChunks), "0");
                                Request pushReq = pushBuilder.build();
                                resp = SslHelper.getMediaOkHttpClient().newCall(pushReq).execute();
                                if (resp.isSuccessful()) {
                                    chunkPushedOk = true;
                                } else {
                                    // After a failure, waits 150 ms, then 300 ms, then 450 ms for
                                    // each later retry before trying again.
                                    try { Thread.sleep(150L * Math.min(retry + 1, 3)); } catch (Exception ignored) {}
                                }
                            } catch (Exception e) {
                                try { Thread.sleep(150L * Math.min(retry + 1, 3)); } catch (Exception ignored) {}
                            } finally {
                                if (resp != null) resp.close();
                            }
                        }
                        // One chunk failing all ten tries ends the upload, and onComplete does not
                        // run.
                        if (!chunkPushedOk) {
                            Log.w(TAG, "[UPLOAD_DIAG] chunk failed file=" + cleanFileName + " idx=" + idx + "/" + totalChunks + " elapsedMs=" + (System.currentTimeMillis() - uploadStartMs));
                            return; // failed to deliver this chunk, stop
                        }
                        if (idx == 0 || idx == totalChunks - 1 || idx % 10 == 0) {
                            Log.i(TAG, "[UPLOAD_DIAG] chunk ok file=" + cleanFileName + " idx=" + idx + "/" + totalChunks + " elapsedMs=" + (System.currentTimeMillis() - uploadStartMs));
                        }

                        // DYNAMIC THROTTLING: short pause between chunks
                        long pauseMs = totalChunks > 20 ? 25 : 10;
                        // The pause between chunks is 25 ms for files over 20 chunks (more than 10
                        // MiB) and 10 ms otherwise.
                        try { Thread.sleep(pauseMs); } catch (Exception ignored) {}
                    }
                }
                Log.i(TAG, "[UPLOAD_DIAG] upload done file=" + cleanFileName + " chunks=" + totalChunks + " elapsedMs=" + (System.currentTimeMillis() - uploadStartMs));
                // The callback runs on the upload executor thread, not on the main thread.
                if (onComplete != null) onComplete.run();
            } catch (Throwable t) {
                Log.e(TAG, "[UPLOAD_DIAG] upload error file=" + cleanFileName + " elapsedMs=" + (System.currentTimeMillis() - uploadStartMs) + " err=" + t.getMessage());
            } finally {
                // Runs on every exit, so a failed or cancelled upload can be started again. A task
                // replaced by a newer upload leaves that upload's flags and lock in place.
                if (uploadOwnerTokens.remove(cleanFileName, uploadToken)) {
                    // Only the task that still owns the name clears its flags and locks; it also
                    // removes a lock key under the base name.
                    activeUploadCancellationMap.remove(cleanFileName);
                    activeUploadCancellationMap.remove(finalBase);
                    inFlightMediaUploads.remove(cleanFileName);
                    inFlightMediaUploads.remove(finalBase);
                }
            }
        });
    }
}
