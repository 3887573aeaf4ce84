package com.evdedex;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Locale;

/**
 * Standalone perceptual hashing (dHash) engine for whitelist/blacklist matching.
 */
public class PerceptualHashEngine {
    private static final String TAG = "PerceptualHashEngine";

    // Strict threshold used as the upper bound for whitelist matching.
    public static final int WHITELIST_HAMMING_THRESHOLD = 4;

    // Default Hamming distance threshold for matching.
    public static final int DEFAULT_HAMMING_THRESHOLD = 8;

    /**
     * UNKNOWN means no hash could be computed. It is kept separate from CLEAN so that callers can
     * decide.
     */
    public enum MatchState {
        CLEAN,
        MATCH,
        UNKNOWN
    }

    @Nullable
    public static Long computeDHashOrNull(@Nullable Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        }

        Bitmap scaled = null;
        try {
            // The 9x8 size gives each of the 8 rows 8 adjacent pixel pairs, so there are exactly
            // 64 comparison bits. Bit index is y*8+x, so row 2, column 3 sets bit 19.
            scaled = Bitmap.createScaledBitmap(bitmap, 9, 8, true);
            long hash = 0L;

            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    int p1 = scaled.getPixel(x, y);
                    int p2 = scaled.getPixel(x + 1, y);
                    // Integer luma weights sum to 1000, keeping gray in 0..255. For example, white
                    // is 255*1000/1000 = 255.
                    int g1 = (Color.red(p1) * 299 + Color.green(p1) * 587 + Color.blue(p1) * 114) / 1000;
                    int g2 = (Color.red(p2) * 299 + Color.green(p2) * 587 + Color.blue(p2) * 114) / 1000;
                    // A bit is set only when the left pixel is strictly brighter. A flat image
                    // therefore hashes to 0, which isHashInList never matches.
                    if (g1 > g2) {
                        hash |= (1L << (y * 8 + x));
                    }
                }
            }

            return hash;
        } catch (OutOfMemoryError e) {
            System.gc();
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error computing dHash: " + e.getMessage());
            return null;
        } finally {
            // createScaledBitmap returns the source itself when the size already matches, so
            // recycling it here would destroy the caller's bitmap.
            if (scaled != null && !scaled.isRecycled() && scaled != bitmap) {
                scaled.recycle();
            }
        }
    }

    /**
     * Returns 0 on failure, which is the same value a flat image hashes to.
     */
    public static long computeDHash(@Nullable Bitmap bitmap) {
        Long hash = computeDHashOrNull(bitmap);
        return hash == null ? 0L : hash;
    }

    @Nullable
    public static Long computeDHashFromFileOrNull(@Nullable File file) {
        if (file == null || !file.exists() || file.length() == 0) {
            return null;
        }

        String name = file.getName().toLowerCase(Locale.ROOT);
        // The type is decided by extension only, compared case-insensitively.
        boolean isVideo = name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".mkv")
                || name.endsWith(".webm") || name.endsWith(".avi") || name.endsWith(".mov")
                || name.endsWith(".m4v");
        Bitmap bitmap = null;
        try {
            if (isVideo) {
                // Use the hash of the first sampled frame.
                long[] hashes = computeVideoHashesOrNull(file);
                // Only one hash is kept: the first sampled frame, or the thumbnail when no frame
                // could be hashed.
                return hashes != null && hashes.length > 0 ? hashes[0] : null;
            } else {
                // SAMPLE SMALL RESOLUTION to save memory
                android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                // A bounds-only decode reads the dimensions without allocating pixels.
                opts.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
                // The image is downsampled toward 64x64, since the hash needs only 9x8.
                opts.inSampleSize = MemorySafetyChecker.calculateInSampleSize(opts, 64, 64);
                opts.inJustDecodeBounds = false;
                // RGB_565 uses two bytes per pixel, and alpha plays no part in the gray values.
                opts.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
                bitmap = android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                return bitmap == null ? null : computeDHashOrNull(bitmap);
            }
        } catch (OutOfMemoryError e) {
            System.gc();
            Log.e(TAG, "OOM prevented in computeDHashFromFile on Android 5");
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error decoding file for dHash: " + e.getMessage());
            return null;
        } finally {
            // computeDHashOrNull never recycles its input, so the decoded bitmap is released here.
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
    }

    public static long computeDHashFromFile(@Nullable File file) {
        Long hash = computeDHashFromFileOrNull(file);
        return hash == null ? 0L : hash;
    }

    /**
     * Samples up to five frames spread across a video and returns their dHashes.
     * Falls back to the video thumbnail if no frame could be hashed.
     * Returns null if nothing could be hashed.
     */
    @Nullable
    public static long[] computeVideoHashesOrNull(@Nullable File file) {
        if (file == null || !file.exists() || file.length() == 0) {
            return null;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        FileInputStream fis = null;
        // At most five timestamps are sampled. The capacity check keeps count within bounds.
        long[] temp = new long[6];
        int count = 0;

        try {
            fis = new FileInputStream(file);
            // The retriever reads through this descriptor, so the stream stays open until after
            // release() in the finally block.
            retriever.setDataSource(fis.getFD());

            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long durationMs = 0;
            if (durationStr != null) {
                try {
                    durationMs = Long.parseLong(durationStr);
                } catch (Exception ignored) {

                }
            }

            // Pick sample timestamps (microseconds) based on the duration
            long[] timesUs;
            
            // Worked example: a 10000 ms video samples 1500, 3000, 5000, 7000 and 8500 ms, each
            // converted to microseconds.
            if (durationMs >= 3000) {
                timesUs = new long[] {
                    (long) (durationMs * 0.15) * 1000L,
                    (long) (durationMs * 0.30) * 1000L,
                    (long) (durationMs * 0.50) * 1000L,
                    (long) (durationMs * 0.70) * 1000L,
                    (long) (durationMs * 0.85) * 1000L
                };
            } else if (durationMs >= 1000) {
                // Worked example: a 2000 ms video samples 500, 1000 and 1500 ms.
                timesUs = new long[] {
                    (long) (durationMs * 0.25) * 1000L,
                    (long) (durationMs * 0.50) * 1000L,
                    (long) (durationMs * 0.75) * 1000L
                };
            } else {
                // Videos shorter than one second, or with a missing or unparseable duration,
                // sample only the first frame.
                timesUs = new long[] { 0L };
            }

            for (long timeUs : timesUs) {
                Bitmap frame = null;
                // A failure on one frame is swallowed so that the remaining timestamps are still
                // tried.
                try {
                    // CLOSEST may return null. In that case the nearest sync frame is tried
                    // instead.
                    frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
                    if (frame == null) {
                        frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    }
                    if (frame != null) {
                        Long hash = computeDHashOrNull(frame);
                        if (hash != null) {
                            temp[count++] = hash;
                            if (count >= temp.length) break;
                        }
                    }
                } catch (Throwable ignored) {
                    // Skip frames that fail to decode
                } finally {
                    if (frame != null && !frame.isRecycled()) frame.recycle();
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error sampling video frames: " + e.getMessage());
        } finally {
            try { retriever.release(); } catch (Throwable ignored) {}
            try { if (fis != null) fis.close(); } catch (Throwable ignored) {}
        }

        // The thumbnail is used only when no sampled frame produced a hash.
        if (count == 0) {
            Bitmap fallback = null;
            try {
                fallback = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
                if (fallback != null) {
                    Long hash = computeDHashOrNull(fallback);
                    if (hash != null) temp[count++] = hash;
                }
            } catch (Throwable ignored) {
            } finally {
                if (fallback != null && !fallback.isRecycled()) fallback.recycle();
            }
        }

        if (count == 0) return null;

        long[] result = new long[count];
        System.arraycopy(temp, 0, result, 0, count);
        return result;
    }

    @Nullable
    public static long[] computeHashesFromFileOrNull(@Nullable File file) {
        if (file == null || !file.exists() || file.length() == 0) {
            return null;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        boolean isVideo = name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".mkv")
                || name.endsWith(".webm") || name.endsWith(".avi") || name.endsWith(".mov")
                || name.endsWith(".m4v");
        if (isVideo) {
            return computeVideoHashesOrNull(file);
        }

        Long hash = computeDHashFromFileOrNull(file);
        return hash == null ? null : new long[] { hash };
    }

    public static int calculateHammingDistance(long hash1, long hash2) {
        // Counts the differing bits, giving a result in the range 0..64.
        return Long.bitCount(hash1 ^ hash2);
    }

    /**
     * List version of hash cross-check.
     * @param targetHash the file hash to test
     * @param list the hashes to compare against
     * @param maxDistance the max allowable Hamming distance for a match
     * @return true if the hash is within the allowed distance of any item in the list
     */
    public static boolean isHashInList(long targetHash, @Nullable List<Long> list, int maxDistance) {
        // A zero target, or a zero or null entry, is treated as no hash and never matches.
        if (targetHash == 0 || list == null || list.isEmpty()) {
            return false;
        }
        int best = Integer.MAX_VALUE;
        for (Long stored : list) {
            if (stored == null || stored == 0) continue;
            int distance = calculateHammingDistance(targetHash, stored);
            if (distance < best) best = distance;
            // This is inclusive, and the first entry within range wins. The best distance is
            // tracked only for the log line.
            if (distance <= maxDistance) {
                Log.d(TAG, "Hash match found. target=" + hashToHex(targetHash)
                        + " candidate=" + hashToHex(stored)
                        + " distance=" + distance);
                return true;
            }
        }
        Log.d(TAG, "No hash match. target=" + hashToHex(targetHash)
                + " listSize=" + list.size()
                + " bestDistance=" + (best == Integer.MAX_VALUE ? "N/A" : String.valueOf(best)));
        return false;
    }

    /**
     * Hashes the bitmap and checks it against the list.
     *
     * @param track the bitmap to convert to a hash and compare to the list
     * @param list the whitelist or blacklist of hashes
     * @param maxDistance the max allowable Hamming distance for a match
     * @return MATCH if the hash is close to one on the list, UNKNOWN if the bitmap could not be
     *      hashed, CLEAN otherwise (including a null bitmap or an empty list)
     */
    public static MatchState checkBitmap(@Nullable Bitmap track,
            @Nullable List<Long> list,
            int maxDistance) {
        // A null bitmap gives CLEAN here, while checkFile gives UNKNOWN for a missing file.
        if (track == null || list == null || list.isEmpty()) {
            return MatchState.CLEAN;
        }

        Long targetHash = computeDHashOrNull(track);
        if (targetHash == null) {
            return MatchState.UNKNOWN;
        }

        return isHashInList(targetHash, list, maxDistance) ? MatchState.MATCH : MatchState.CLEAN;
    }

    /**
     * Similar to checkBitmap but hashes the file, sampling several frames for videos.
     * @param file the media file to test
     * @param list list of hashes to compare against
     * @param maxDistance allowed Hamming distance (e.g. PerceptualHashEngine.WHITELIST_HAMMING_THRESHOLD)
     * @return MATCH if any file hash is close to at least one hash on the list, CLEAN if not
     *      or if the hash list is empty, UNKNOWN if the file is missing or can't be hashed.
     */
    public static MatchState checkFile(@Nullable File file,
            @Nullable List<Long> list,
            int maxDistance) {
        // This returns UNKNOWN for an unreadable file before the list is checked, so an empty list
        // still hashes the file first.
        if (file == null || !file.exists() || file.length() == 0) {
            return MatchState.UNKNOWN;
        }

        long[] fileHashes = computeHashesFromFileOrNull(file);
        if (fileHashes == null || fileHashes.length == 0) {
            return MatchState.UNKNOWN;
        }

        if (list == null || list.isEmpty()) {
            return MatchState.CLEAN;
        }

        // The file is a MATCH if any one sampled frame matches any entry.
        for (long frameHash : fileHashes) {
            if (isHashInList(frameHash, list, maxDistance)) {
                return MatchState.MATCH;
            }
        }

        return MatchState.CLEAN;
    }

    public static boolean isMediaBlacklisted(@Nullable File file,
            @Nullable List<Long> blackHashes,
            int maxDistance) {
        // UNKNOWN counts as not blacklisted, just like CLEAN.
        return checkFile(file, blackHashes, maxDistance) == MatchState.MATCH;
    }

    public static boolean isMediaWhitelisted(@Nullable File file,
            @Nullable List<Long> whiteHashes,
            int maxDistance) {
        // Whitelist matching never gets looser than 4. Passing 8 yields 4, and passing 2 keeps 2.
        // A negative value never matches.
        int strict = Math.min(maxDistance, WHITELIST_HAMMING_THRESHOLD);
        return checkFile(file, whiteHashes, strict) == MatchState.MATCH;
    }

    public static boolean isValidHexHash(@Nullable String hex) {
        if (hex == null) {
            return false;
        }
        // "0x" and "#" are removed anywhere in the string. An uppercase "0X" is kept and then
        // fails the digit check.
        String clean = hex.trim().replace("0x", "").replace("#", "");
        if (clean.length() != 16) {
            return false;
        }
        for (int i = 0; i < clean.length(); i++) {
            char ch = clean.charAt(i);
            boolean digit = ch >= '0' && ch <= '9';
            boolean lower = ch >= 'a' && ch <= 'f';
            boolean upper = ch >= 'A' && ch <= 'F';
            if (!digit && !lower && !upper) {
                return false;
            }
        }
        return true;
    }

    public static long hexToHash(@Nullable String hex) {
        // Invalid input yields 0, which the matchers treat as no hash.
        Long hash = hexToHashOrNull(hex);
        return hash == null ? 0L : hash;
    }

    @Nullable
    public static Long hexToHashOrNull(@Nullable String hex) {
        if (!isValidHexHash(hex)) {
            return null;
        }
        try {
            String clean = hex.trim().replace("0x", "").replace("#", "");
            // Unsigned parsing accepts values with the top bit set. For example,
            // "FFFFFFFFFFFFFFFF" becomes -1L.
            return Long.parseUnsignedLong(clean, 16);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String hashToHex(long hash) {
        // Produces 16 zero-padded uppercase digits, so 255 becomes "00000000000000FF". The result
        // parses back through hexToHashOrNull.
        return String.format(Locale.US, "%016X", hash);
    }
}
