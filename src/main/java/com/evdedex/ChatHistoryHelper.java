/*
 * Resolves chat attachment names to files on disk, finds their thumbnails, opens documents in an
 * external viewer, and formats server timestamps and JSON fields for display. File lookups go
 * through two process-wide caches: an LRU map for findLocalFile and an unbounded session map for
 * thumbnails. Each cache stores a sentinel File for a miss, so a repeated failed search skips the
 * disk until an invalidate or clear method, or LRU eviction, drops the entry. Every timestamp
 * formatter parses through parseCreatedAt, which accepts epoch digits or UTC date-time text, and
 * renders in the device time zone. The JSON helpers scan raw text for one key without a parser.
 */
package com.evdedex;

import android.content.Intent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChatHistoryHelper {

    private static final String TAG = "ChatHistoryHelper";

    /**
     * Holds up to 500 findLocalFile results keyed by dbPath, "|||" and the cleaned name; a miss is
     * stored as NO_FILE_SENTINEL, which is only ever compared by identity and never opened.
     */
    private static final android.util.LruCache<String, File> resolvedFileCache = new android.util.LruCache<String, File>(500);
    private static final File NO_FILE_SENTINEL = new File("/dev/null/no_file_found");

    /**
     * Rendered HH:mm strings from formatTimeOnly, keyed by the raw timestamp text, so a repeated
     * row skips parsing.
     */
    private static final android.util.LruCache<String, String> timeOnlyCache = new android.util.LruCache<String, String>(500);

    /**
     * Rendered HH:mm strings from formatChatTimestamp, keyed by the raw timestamp text;
     * unparseable inputs are never stored here.
     */
    private static final android.util.LruCache<String, String> chatTimestampCache = new android.util.LruCache<String, String>(500);

    /**
     * Thumbnail results keyed "compressed|original" with no size limit; a hit is returned without
     * checking the disk again, so entries stay until cleared.
     */
    private static final java.util.concurrent.ConcurrentHashMap<String, File> sessionThumbnailCache = new java.util.concurrent.ConcurrentHashMap<String, File>();

    private static final File NO_THUMBNAIL_SENTINEL = new File("/dev/null/no_thumb");

    /**
     * Drops both file caches, including cached misses, so the next lookups search the disk again.
     */
    public static void clearSessionThumbnailCache() {
        sessionThumbnailCache.clear();
        synchronized (resolvedFileCache) {
            resolvedFileCache.evictAll();
        }
    }

    /**
     * Returns the shared Documents folder, creating it if missing; a failed mkdirs is swallowed,
     * so callers still check exists() before using it.
     */
    public static File getPublicDocumentsDir() {
        File docDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS);
        if (docDir != null && !docDir.exists()) {
            try {
                docDir.mkdirs();
            } catch (Throwable ignored) {
            }
        }
        return docDir;
    }

    /**
     * Looks for "thumb_" plus the compressed name in internal files, then "thumb_" plus the
     * original name, and caches the file found or the sentinel under the pair of cleaned names.
     */
    public static File findThumbnailFileFast(android.content.Context context, String cleanCompName, String cleanOrigName) {
        if (context == null) return null;
        String safeComp = cleanCompName != null ? com.evdedex.ChatImageHelper.getCleanFileName(cleanCompName) : "";
        String safeOrig = cleanOrigName != null ? com.evdedex.ChatImageHelper.getCleanFileName(cleanOrigName) : "";
        String cacheKey = safeComp + "|" + safeOrig;
        File cached = sessionThumbnailCache.get(cacheKey);
        if (cached != null) {
            // A cached sentinel means an earlier search found nothing, so null is returned without
            // touching the disk.
            return (cached != NO_THUMBNAIL_SENTINEL) ? cached : null;
        }
        File thumb1 = !safeComp.isEmpty() ? new File(context.getFilesDir(), "thumb_" + safeComp) : null;
        if (thumb1 != null && thumb1.exists() && thumb1.length() > 0) {
            sessionThumbnailCache.put(cacheKey, thumb1);
            return thumb1;
        }
        File thumb2 = !safeOrig.isEmpty() ? new File(context.getFilesDir(), "thumb_" + safeOrig) : null;
        if (thumb2 != null && thumb2.exists() && thumb2.length() > 0) {
            sessionThumbnailCache.put(cacheKey, thumb2);
            return thumb2;
        }
        sessionThumbnailCache.put(cacheKey, NO_THUMBNAIL_SENTINEL);
        return null;
    }

    /**
     * Shortens the part before the last dot to 15 characters and appends the lowercased extension,
     * e.g. "quarterly_report_final.PDF" becomes "quarterly_repor...pdf" with its dot kept; a
     * trailing dot counts as no extension, and blank input gives "".
     */
    public static String formatTruncatedFileName(String fullName) {
        if (fullName == null || fullName.trim().isEmpty()) return "";
        String baseName = fullName.trim();
        String ext = "";
        int lastDot = baseName.lastIndexOf('.');
        if (lastDot >= 0 && lastDot < baseName.length() - 1) {
            ext = baseName.substring(lastDot).toLowerCase();
            baseName = baseName.substring(0, lastDot);
        }
        if (baseName.length() > 15) {
            return baseName.substring(0, 15) + "..." + ext;
        }
        return baseName + ext;
    }

    /**
     * Resolves an attachment to a readable local file, trying in order the stored path, the cache,
     * internal compressed copies (for compressed names), incoming media folders and Documents (for
     * other names), internal original/plain/send copies, an internal compressed copy, the cache
     * dir, and finally the downloaded_media table. Each hit is cached; a total miss caches the
     * sentinel, so a file created later stays hidden until an invalidate method evicts the entry.
     */
    public static File findLocalFile(android.content.Context context, String dbPath, String rawInputName) {
        if (context == null) return null;

        // The stored path wins when it names a non-empty file that is not a thumbnail or temporary
        // file; this check runs before the cache, so such hits are never cached.
        if (dbPath != null && !dbPath.trim().isEmpty()) {
            File fDirect = new File(dbPath.trim());
            if (fDirect.exists() && fDirect.length() > 0 && !fDirect.getName().startsWith("thumb_") &&
                    !fDirect.getName().endsWith(".tmx") && !fDirect.getName().endsWith(".tmp") &&
                    !fDirect.getName().startsWith("tempimage_")) {
                return fDirect;
            }
        }

        String extractedName = rawInputName != null ? rawInputName.trim() : "";
        // Names of the form "[JSON_...:{...}" carry a JSON object after the first colon; its
        // original_name replaces the raw text, and a parse failure keeps the raw text.
        if (extractedName.startsWith("[JSON_")) {
            int colonIdx = extractedName.indexOf(":");
            if (colonIdx != -1) {
                try {
                    String jsonStr = extractedName.substring(colonIdx + 1);
                    org.json.JSONObject obj = new org.json.JSONObject(jsonStr);
                    extractedName = obj.optString("original_name", extractedName);
                } catch (Exception ignored) {
                }
            }
        }

        String rawClean = com.evdedex.ChatImageHelper.getCleanFileName(extractedName);
        // Only one of these flags can be true, since a name cannot start with both prefixes;
        // together they pick which copy families are searched below.
        boolean isExplicitCompressed = rawClean.startsWith("compressed_");
        boolean isExplicitOriginal = rawClean.startsWith("original_");

        String baseClean = rawClean;
        // Strips stacked prefixes in any order, e.g. "original_compressed_a.jpg" becomes "a.jpg",
        // so every candidate path below is built from the bare name.
        while (baseClean.startsWith("original_") || baseClean.startsWith("compressed_")) {
            if (baseClean.startsWith("original_")) {
                baseClean = baseClean.substring("original_".length());
            }
            if (baseClean.startsWith("compressed_")) {
                baseClean = baseClean.substring("compressed_".length());
            }
        }

        // A name that is only prefixes has nothing to search for; this returns null without
        // caching a miss.
        if (baseClean.trim().isEmpty()) return null;

        // The key uses rawClean, so "a.jpg" and "compressed_a.jpg" from the same dbPath are cached
        // separately even though they share baseClean.
        String cacheKey = (dbPath != null ? dbPath : "") + "|||" + rawClean;
        synchronized (resolvedFileCache) {
            File cached = resolvedFileCache.get(cacheKey);
            if (cached != null) {
                if (cached == NO_FILE_SENTINEL) return null;
                // A cached hit is only reused while the file is still present and usable
                if (cached.exists() && cached.length() > 0 && !cached.getName().startsWith("thumb_") &&
                        !cached.getName().endsWith(".tmx") && !cached.getName().endsWith(".tmp") &&
                        !cached.getName().startsWith("tempimage_")) {
                    return cached;
                }
            }
        }

        File documentsDir = getPublicDocumentsDir();

        // A compressed name first tries the internal compressed copy, then the name exactly as
        // given in internal files.
        if (isExplicitCompressed) {
            File fComp = new File(context.getFilesDir(), "compressed_" + baseClean);
            if (fComp.exists() && fComp.length() > 0 && !fComp.getName().endsWith(".tmx") && !fComp.getName().endsWith(".tmp")) {
                synchronized (resolvedFileCache) {
                    resolvedFileCache.put(cacheKey, fComp);
                }
                return fComp;
            }

            File fCompDirect = new File(context.getFilesDir(), rawClean);
            if (fCompDirect.exists() && fCompDirect.length() > 0 && !fCompDirect.getName().endsWith(".tmx") && !fCompDirect.getName().endsWith(".tmp")) {
                synchronized (resolvedFileCache) {
                    resolvedFileCache.put(cacheKey, fCompDirect);
                }
                return fCompDirect;
            }
        }

        // True exactly when the name lacks the "compressed_" prefix, so plain and original names
        // search the public folders, where "original_" copies are preferred over the bare name.
        if (isExplicitOriginal || !isExplicitCompressed) {
            File[] incomingDirs = com.evdedex.ChatFileStorageHelper.getAllIncomingMediaDirs();
            for (File dir : incomingDirs) {
                if (dir == null || !dir.exists()) continue;

                File fPubOrig = new File(dir, "original_" + baseClean);
                if (fPubOrig.exists() && fPubOrig.length() > 0) {
                    synchronized (resolvedFileCache) {
                        resolvedFileCache.put(cacheKey, fPubOrig);
                    }
                    return fPubOrig;
                }

                File fPubDirect = new File(dir, baseClean);
                if (fPubDirect.exists() && fPubDirect.length() > 0 && !fPubDirect.getName().startsWith("compressed_")) {
                    synchronized (resolvedFileCache) {
                        resolvedFileCache.put(cacheKey, fPubDirect);
                    }
                    return fPubDirect;
                }

                File fPubRaw = new File(dir, rawClean);
                if (fPubRaw.exists() && fPubRaw.length() > 0 && !fPubRaw.getName().startsWith("compressed_")) {
                    synchronized (resolvedFileCache) {
                        resolvedFileCache.put(cacheKey, fPubRaw);
                    }
                    return fPubRaw;
                }
            }

            if (documentsDir != null && documentsDir.exists()) {
                File fDocOrig = new File(documentsDir, "original_" + baseClean);
                if (fDocOrig.exists() && fDocOrig.length() > 0) {
                    synchronized (resolvedFileCache) {
                        resolvedFileCache.put(cacheKey, fDocOrig);
                    }
                    return fDocOrig;
                }
                File fDocDirect = new File(documentsDir, baseClean);
                if (fDocDirect.exists() && fDocDirect.length() > 0 && !fDocDirect.getName().startsWith("compressed_")) {
                    synchronized (resolvedFileCache) {
                        resolvedFileCache.put(cacheKey, fDocDirect);
                    }
                    return fDocDirect;
                }
            }
        }

        // Internal storage is checked for the original, plain and "send_" copies in that order,
        // whatever the prefix flags.
        File fInternalOrig = new File(context.getFilesDir(), "original_" + baseClean);
        if (fInternalOrig.exists() && fInternalOrig.length() > 0 && !fInternalOrig.getName().endsWith(".tmx") && !fInternalOrig.getName().endsWith(".tmp") && !fInternalOrig.getName().startsWith("tempimage_")) {
            synchronized (resolvedFileCache) {
                resolvedFileCache.put(cacheKey, fInternalOrig);
            }
            return fInternalOrig;
        }

        File fInternalDirect = new File(context.getFilesDir(), baseClean);
        if (fInternalDirect.exists() && fInternalDirect.length() > 0 && !fInternalDirect.getName().startsWith("thumb_") && !fInternalDirect.getName().endsWith(".tmx") && !fInternalDirect.getName().endsWith(".tmp") && !fInternalDirect.getName().startsWith("tempimage_")) {
            synchronized (resolvedFileCache) {
                resolvedFileCache.put(cacheKey, fInternalDirect);
            }
            return fInternalDirect;
        }

        File fInternalSend = new File(context.getFilesDir(), "send_" + baseClean);
        if (fInternalSend.exists() && fInternalSend.length() > 0 && !fInternalSend.getName().endsWith(".tmx") && !fInternalSend.getName().endsWith(".tmp") && !fInternalSend.getName().startsWith("tempimage_")) {
            synchronized (resolvedFileCache) {
                resolvedFileCache.put(cacheKey, fInternalSend);
            }
            return fInternalSend;
        }

        // A plain or compressed name may still fall back to the internal compressed copy; an
        // explicit original request never does.
        if (!isExplicitOriginal) {
            File fCompressedFallback = new File(context.getFilesDir(), "compressed_" + baseClean);
            if (fCompressedFallback.exists() && fCompressedFallback.length() > 0 && !fCompressedFallback.getName().endsWith(".tmx") && !fCompressedFallback.getName().endsWith(".tmp")) {
                synchronized (resolvedFileCache) {
                    resolvedFileCache.put(cacheKey, fCompressedFallback);
                }
                return fCompressedFallback;
            }
        }

        File fCacheDirect = new File(context.getCacheDir(), baseClean);
        if (fCacheDirect.exists() && fCacheDirect.length() > 0 && !fCacheDirect.getName().endsWith(".tmx") && !fCacheDirect.getName().endsWith(".tmp")) {
            synchronized (resolvedFileCache) {
                resolvedFileCache.put(cacheKey, fCacheDirect);
            }
            return fCacheDirect;
        }

        // Last resort: any database or file error here is logged and treated as a miss, so the
        // sentinel below is still cached.
        try {
            com.evdedex.LocalRepo repo = com.evdedex.LocalRepo.getInstance(context);
            if (repo != null) {
                net.zetetic.database.sqlcipher.SQLiteDatabase db = repo.getReadableDatabase();
                if (db != null) {
                    android.database.Cursor cMedia = null;
                    try {
                        // Matches the bare name anywhere in the stored name or path and checks
                        // only the three newest rows, returning the first that exists on disk and
                        // is not a thumbnail.
                        cMedia = db.rawQuery("SELECT file_path FROM downloaded_media WHERE (file_name LIKE ? OR file_path LIKE ?) ORDER BY id DESC LIMIT 3",
                                new String[]{"%" + baseClean + "%", "%" + baseClean + "%"});
                        if (cMedia != null && cMedia.moveToFirst()) {
                            do {
                                String p = cMedia.getString(0);
                                if (p != null && !p.trim().isEmpty()) {
                                    File fDb = new File(p.trim());
                                    if (fDb.exists() && fDb.length() > 0 && !fDb.getName().endsWith(".tmx") && !fDb.getName().startsWith("thumb_")) {
                                        synchronized (resolvedFileCache) {
                                            resolvedFileCache.put(cacheKey, fDb);
                                        }
                                        return fDb;
                                    }
                                }
                            } while (cMedia.moveToNext());
                        }
                    } finally {
                        if (cMedia != null) {
                            cMedia.close();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "Database local file resolution notice: " + t.getMessage());
        }

        synchronized (resolvedFileCache) {
            resolvedFileCache.put(cacheKey, NO_FILE_SENTINEL);
        }
        return null;
    }

    /**
     * Any non-null argument clears both caches in full; null leaves them untouched.
     */
    public static void invalidateFileCache(String cleanName) {
        if (cleanName == null) return;
        synchronized (resolvedFileCache) {
            resolvedFileCache.evictAll();
        }
        sessionThumbnailCache.clear();
    }

    /**
     * Removes only cache entries tied to one attachment: its cleaned name and bare name are
     * matched by equality or substring, so "a.jpg" also removes keys ending "original_a.jpg" or
     * "xa.jpg".
     */
    public static void invalidateFileCacheForName(String cleanName) {
        if (cleanName == null) return;
        String raw = com.evdedex.ChatImageHelper.getCleanFileName(cleanName);
        String base = raw;
        while (base.startsWith("original_") || base.startsWith("compressed_")) {
            if (base.startsWith("original_")) base = base.substring("original_".length());
            if (base.startsWith("compressed_")) base = base.substring("compressed_".length());
        }

        synchronized (resolvedFileCache) {
            java.util.List<String> keysToRemove = new java.util.ArrayList<String>();
            // Iterating a snapshot and removing afterwards keeps the live cache from changing
            // during the loop.
            for (String key : resolvedFileCache.snapshot().keySet()) {
                int sep = key.indexOf("|||");
                String namePart = sep >= 0 ? key.substring(sep + 3) : key;
                if (namePart.equals(raw) || namePart.equals(base) ||
                        (!raw.isEmpty() && namePart.contains(raw)) ||
                        (!base.isEmpty() && namePart.contains(base))) {
                    keysToRemove.add(key);
                }
            }
            for (String k : keysToRemove) {
                resolvedFileCache.remove(k);
            }
        }

        // Thumbnail keys join both names with "|", so a substring test catches the name on either
        // side.
        synchronized (sessionThumbnailCache) {
            java.util.List<String> tKeysToRemove = new java.util.ArrayList<String>();
            for (String key : sessionThumbnailCache.keySet()) {
                if ((!raw.isEmpty() && key.contains(raw)) || (!base.isEmpty() && key.contains(base))) {
                    tKeysToRemove.add(key);
                }
            }
            for (String k : tKeysToRemove) {
                sessionThumbnailCache.remove(k);
            }
        }
    }

    /**
     * Opens the file through a FileProvider content URI in an app chosen by the user; when that
     * launch throws, it opens the system downloads view, and when that fails too it shows a short
     * message naming the file.
     */
    public static void openDocumentFile(android.content.Context context, File docFile) {
        if (context == null || docFile == null || !docFile.exists()) return;

        try {
            // These flags are set before each launch attempt, so they hold whichever path runs.
            com.evdedex.ChatActivity.isExternalIntentActive = true;
            com.evdedex.MainActivity.isSwitchingActivity = true;
            com.evdedex.MainActivity.mustForceLoginOnResume = false;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            android.net.Uri uri;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                uri = androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", docFile);
            } else {
                try {
                    uri = androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", docFile);
                } catch (Exception e) {
                    uri = android.net.Uri.fromFile(docFile);
                }
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String ext = "";
            String fileName = docFile.getName().toLowerCase();
            if (fileName.contains(".")) {
                ext = fileName.substring(fileName.lastIndexOf(".") + 1);
            }
            android.webkit.MimeTypeMap myMime = android.webkit.MimeTypeMap.getSingleton();
            String mimeType = myMime.getMimeTypeFromExtension(ext);
            if (mimeType == null || mimeType.isEmpty()) {
                if ("pdf".equals(ext)) {
                    mimeType = "application/pdf";
                } else {
                    mimeType = "*/*";
                }
            }
            intent.setDataAndType(uri, mimeType);

            // Before Jelly Bean the chooser does not pass the grant on, so read access is granted
            // there to every app that can handle the intent. A failure here does not stop the launch.
            try {
                java.util.List<android.content.pm.ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
                if (resInfoList != null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    for (android.content.pm.ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
            } catch (Throwable ignored) {
            }

            Intent chooser = Intent.createChooser(intent, "Open Document");
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A context that is not an Activity has no task to start into, so the launch needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof android.app.Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(chooser);
        } catch (Exception e) {
            // try downloads fallback
            try {
                com.evdedex.ChatActivity.isExternalIntentActive = true;
                com.evdedex.MainActivity.isSwitchingActivity = true;
                com.evdedex.MainActivity.mustForceLoginOnResume = false;

                Intent downloadIntent = new Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS);
                if (!(context instanceof android.app.Activity)) {
                    downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(downloadIntent);
            } catch (Exception e2) {
                com.evdedex.GlassDialog.showTransientInfo(context, "Saved in Documents: " + docFile.getName());
            }
        }
    }

    /**
     * Finds the largest power of two that keeps both halved dimensions at or above the request,
     * e.g. 4000x3000 for 1000x1000: halves 2000x1500, step 2 gives 1000x750, which still meets the
     * width, so the result is 4. An image already within bounds gets 1.
     */
    public static int calculateInSampleSize(android.graphics.BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight ||
                    (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return Math.max(1, inSampleSize);
    }

    /**
     * Renders a server timestamp as local HH:mm; the cache is checked and filled under its own
     * lock, and unparseable input is returned unchanged without being cached.
     */
    public static String formatChatTimestamp(String mysqlDate) {
        if (mysqlDate == null || mysqlDate.isEmpty()) return "";

        synchronized (chatTimestampCache) {
            String cached = chatTimestampCache.get(mysqlDate);
            if (cached != null) return cached;
        }

        Date date = parseDateForDisplay(mysqlDate);
        if (date == null) return mysqlDate;

        SimpleDateFormat textSdf = new SimpleDateFormat("HH:mm", Locale.US);
        textSdf.setTimeZone(TimeZone.getDefault());
        String res = textSdf.format(date);

        synchronized (chatTimestampCache) {
            chatTimestampCache.put(mysqlDate, res);
        }
        return res;
    }

    /**
     * Renders time and date in the device locale and zone; unlike the other formatters it uses no
     * cache.
     */
    public static String formatChatTimestampShortDate(String mysqlDate) {
        if (mysqlDate == null || mysqlDate.isEmpty()) return "";
        Date date = parseDateForDisplay(mysqlDate);
        if (date == null) return mysqlDate;

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm, d MMM yyyy", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }

    /**
     * Same HH:mm output as formatChatTimestamp, but unparseable input gives "" and formatting
     * reuses a per-thread formatter.
     */
    public static String formatTimeOnly(String mysqlDate) {
        if (mysqlDate == null || mysqlDate.isEmpty()) return "";

        synchronized (timeOnlyCache) {
            String cached = timeOnlyCache.get(mysqlDate);
            if (cached != null) return cached;
        }

        Date date = parseDateForDisplay(mysqlDate);
        if (date == null) return "";

        String res = TIME_ONLY_SDF.get().format(date);

        synchronized (timeOnlyCache) {
            timeOnlyCache.put(mysqlDate, res);
        }
        return res;
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; each instance
     * keeps the default zone current when that thread first used it.
     */
    private static final ThreadLocal<SimpleDateFormat> TIME_ONLY_SDF =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
                    sdf.setTimeZone(TimeZone.getDefault());
                    return sdf;
                }
            };
    private static final ThreadLocal<SimpleDateFormat> DAILY_HEADER_SDF =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy, HH:mm", Locale.getDefault());
                    sdf.setTimeZone(TimeZone.getDefault());
                    return sdf;
                }
            };
    private static final ThreadLocal<SimpleDateFormat> LOCAL_DAY_KEY_SDF =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    sdf.setTimeZone(TimeZone.getDefault());
                    return sdf;
                }
            };

    /**
     * Gives a local yyyy-MM-dd key for grouping by day; unparseable text falls back to its first
     * ten trimmed characters, or the whole text if shorter, and null gives "".
     */
    public static String formatLocalDayKey(String mysqlTimestamp) {
        Date date = parseDateForDisplay(mysqlTimestamp);
        if (date != null) {
            return LOCAL_DAY_KEY_SDF.get().format(date);
        }
        if (mysqlTimestamp == null) return "";
        String clean = mysqlTimestamp.trim();
        return clean.length() >= 10 ? clean.substring(0, 10) : clean;
    }

    /**
     * Unparseable input, including null, is returned as given.
     */
    public static String formatDailyHeaderDate(String mysqlTimestamp) {
        Date date = parseDateForDisplay(mysqlTimestamp);
        if (date == null) return mysqlTimestamp;

        return DAILY_HEADER_SDF.get().format(date);
    }

    /**
     * parseCreatedAt signals failure with 0, so zero or negative epochs count as unparseable here.
     */
    private static Date parseDateForDisplay(String value) {
        long epoch = parseCreatedAt(value);
        return epoch > 0 ? new Date(epoch) : null;
    }

    /**
     * Returns epoch milliseconds or 0 on failure; e.g. "1700000000" has ten digits and becomes
     * 1700000000000, while 11 to 13 digits are used as milliseconds unchanged.
     */
    public static long parseCreatedAt(String dateStr) {
        if (dateStr == null) return 0L;
        String clean = dateStr.trim();
        if (clean.isEmpty()) return 0L;

        // Numeric epoch of 10 to 13 digits; 10 digits are taken as seconds
        if (clean.matches("^[0-9]{10,13}$")) {
            try {
                long epoch = Long.parseLong(clean);
                if (clean.length() == 10) epoch *= 1000L;
                return epoch;
            } catch (Exception ignored) {}
        }

        try {
            // Text with a dot is read with milliseconds, other text without; both are read as UTC,
            // so display code shifts them into the device zone.
            String pattern = clean.contains(".") ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.parse(clean).getTime();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Returns the string value after the first occurrence of the quoted key anywhere in the text,
     * including nested objects; a missing key, a non-string value or any error gives "".
     */
    public static String extractJsonStringField(String json, String key) {
        if (json == null || key == null) return "";
        try {
            String needle = "\"" + key + "\"";
            int idx = json.indexOf(needle);
            if (idx < 0) return "";
            int colon = json.indexOf(':', idx + needle.length());
            if (colon < 0) return "";
            int i = colon + 1;
            while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
            if (i >= json.length() || json.charAt(i) != '"') return "";
            i++;
            StringBuilder sb = new StringBuilder();
            while (i < json.length()) {
                char c = json.charAt(i);
                if (c == '\\' && i + 1 < json.length()) {
                    char n = json.charAt(i + 1);
                    if (n == '"' || n == '\\' || n == '/') {
                        sb.append(n);
                    } else if (n == 'n') {
                        sb.append('\n');
                    } else if (n == 'r') {
                        sb.append('\r');
                    } else if (n == 't') {
                        sb.append('\t');
                    } else {
                        sb.append(n);
                    }
                    i += 2;
                    continue;
                }
                // The first unescaped quote ends the value; text with no closing quote returns
                // everything read up to the end.
                if (c == '"') {
                    break;
                }
                sb.append(c);
                i++;
            }
            return sb.toString();
        } catch (Throwable th) {
            return "";
        }
    }

    /**
     * Reads an optional sign and the digits after the first occurrence of the quoted key, e.g.
     * "size": 1234 gives 1234 and 3.5 gives 3; a quoted number, a missing key, a lone sign or an
     * overflowing value gives 0.
     */
    public static long extractJsonLongField(String json, String key) {
        if (json == null || key == null) return 0L;
        try {
            String needle = "\"" + key + "\"";
            int idx = json.indexOf(needle);
            if (idx < 0) return 0L;
            int colon = json.indexOf(':', idx + needle.length());
            if (colon < 0) return 0L;
            int i = colon + 1;
            while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
            int start = i;
            if (i < json.length() && (json.charAt(i) == '-' || json.charAt(i) == '+')) i++;
            while (i < json.length() && Character.isDigit(json.charAt(i))) i++;
            // No sign or digit was read, as with "size": "12", where the quote stops the scan.
            if (i <= start) return 0L;
            return Long.parseLong(json.substring(start, i).trim());
        } catch (Throwable th) {
            return 0L;
        }
    }
}
