/*
 * Finds local copies of chat media attachments and handles incoming message payloads that carry
 * media. locateSourceFile walks a fixed order of places: internal files, public documents,
 * incoming-media directories, external app directories, database records, cache and this device's
 * status records. It returns the first non-empty match. The payload methods first cut a group
 * prefix up to "|||" and strip four ChatTextHelper tags. They then write embedded base64
 * thumbnails or voice bytes to disk, or ask ChatImageHelper to fetch files that are missing. Group
 * downloads go through requestOriginalImageWithGroupFallback, which records the downloaded file in
 * LocalRepo under the group context; multi-item downloads are chained one at a time through its
 * completion callback.
 */
package com.evdedex;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncRelayFileHelper {

    /**
     * Log tag for the warning notices written from the catch blocks below.
     */
    private static final String TAG = "SyncRelayFileHelper";

    /**
     * Cuts the name at its last dot, splits on underscores and returns the last piece. For
     * example, "status_img_12345.jpg" becomes "status_img_12345", then ["status","img","12345"],
     * so the result is "12345". A name with no underscore gives one part and returns "0", and so
     * does any exception such as a null name; the caller treats "0" as no timestamp.
     */
    private static String extractTimestampFromStatusName(String fileName) {
        try {
            String clean = fileName;
            int dotIdx = clean.lastIndexOf('.');
            if (dotIdx != -1) clean = clean.substring(0, dotIdx);
            String[] parts = clean.split("_");
            if (parts.length >= 2) {
                return parts[parts.length - 1];
            }
        } catch (Exception ignored) {}
        return "0";
    }

    /**
     * Returns the first existing, non-empty file found for the attachment name, or null if every
     * probe fails; a null or empty name or a null context returns null at once. Probe order
     * decides which copy wins when several exist, so moving a block changes which file callers
     * get.
     */
    public static File locateSourceFile(Context context, LocalRepo repo, String oName, String peerId) {
        if (oName == null || oName.isEmpty() || context == null) return null;
        String rawClean = ChatImageHelper.getCleanFileName(oName);
        // Collapses a doubled extension at the very end, where an image or video extension is
        // followed by webp or mp4, down to the last one. For example, "photo.jpg.webp" becomes
        // "photo.webp" and "clip.mp4.mp4" becomes "clip.mp4". The match is case-sensitive, so
        // "PHOTO.JPG.webp" is left as it is.
        rawClean = rawClean.replaceAll("\\.(jpg|jpeg|png|mp4)\\.(webp|mp4)$", ".$2");
        
        String baseClean = rawClean;
        // Strips any stack of the two prefixes in any mix, e.g. "compressed_original_a.webp"
        // becomes "a.webp". Each pass removes at least one prefix, so the loop always ends.
        while (baseClean.startsWith("original_") || baseClean.startsWith("compressed_")) {
            if (baseClean.startsWith("original_")) baseClean = baseClean.substring("original_".length());
            if (baseClean.startsWith("compressed_")) baseClean = baseClean.substring("compressed_".length());
        }
        
        // Read from rawClean, before stripping, so only a name that itself begins with compressed_
        // enables the early compressed lookup below.
        boolean prefersCompressed = rawClean.startsWith("compressed_");

        // Exact cleaned name in internal storage comes first. Names ending in .tmx are rejected
        // here and in most later internal and incoming checks, but the public-documents and
        // external-directory probes do not apply that filter.
        File fDirect = new File(context.getFilesDir(), rawClean);
        if (fDirect.exists() && fDirect.length() > 0L) {
            if (!fDirect.getName().endsWith(".tmx")) {
                return fDirect;
            }
        }

        if (prefersCompressed) {
            // With a single prefix this rebuilds rawClean. With stacked prefixes it differs:
            // "compressed_original_a.webp" looks for "compressed_a.webp".
            File fCompressed = new File(context.getFilesDir(), "compressed_" + baseClean);
            if (fCompressed.exists() && fCompressed.length() > 0L) {
                if (!fCompressed.getName().endsWith(".tmx")) {
                    return fCompressed;
                }
            }
        }

        File publicDocsDir = ChatHistoryHelper.getPublicDocumentsDir();
        // Public documents are tried in this order: original_ + base, base, raw, then original_ +
        // raw.
        if (publicDocsDir != null && publicDocsDir.exists()) {
            File fDocOrig = new File(publicDocsDir, "original_" + baseClean);
            if (fDocOrig.exists() && fDocOrig.length() > 0L) return fDocOrig;
            File fDocDirect = new File(publicDocsDir, baseClean);
            if (fDocDirect.exists() && fDocDirect.length() > 0L) return fDocDirect;
            File fDocRaw = new File(publicDocsDir, rawClean);
            if (fDocRaw.exists() && fDocRaw.length() > 0L) return fDocRaw;
            File fDocOrigRaw = new File(publicDocsDir, "original_" + rawClean);
            if (fDocOrigRaw.exists() && fDocOrigRaw.length() > 0L) return fDocOrigRaw;
        }

        // Any Throwable from the incoming-directory helper or getExternalFilesDir drops through to
        // the later probes instead of ending the search.
        try {
            File found = ChatFileStorageHelper.findInIncomingDirs(baseClean);
            if (found != null) {
                if (!found.getName().endsWith(".tmx")) return found;
            }
            File foundOrig = ChatFileStorageHelper.findInIncomingDirs("original_" + baseClean);
            if (foundOrig != null) {
                if (!foundOrig.getName().endsWith(".tmx")) return foundOrig;
            }
            File foundRaw = ChatFileStorageHelper.findInIncomingDirs(rawClean);
            if (foundRaw != null) {
                if (!foundRaw.getName().endsWith(".tmx")) return foundRaw;
            }
            // getExternalFilesDir returns null when that storage is unavailable; such entries are
            // skipped. Array order sets the priority: Downloads, Documents, Pictures, Movies.
            File[] extDirs = {
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            };
            for (File extD : extDirs) {
                if (extD != null && extD.exists()) {
                    File fExtOrig = new File(extD, "original_" + baseClean);
                    if (fExtOrig.exists() && fExtOrig.length() > 0L) return fExtOrig;
                    File fExtDirect = new File(extD, baseClean);
                    if (fExtDirect.exists() && fExtDirect.length() > 0L) return fExtDirect;
                    File fExtRaw = new File(extD, rawClean);
                    if (fExtRaw.exists() && fExtRaw.length() > 0L) return fExtRaw;
                }
            }
        } catch (Throwable ignored) {}

        // The internal original_ copy is consulted only after every external location has failed.
        File f1 = new File(context.getFilesDir(), "original_" + baseClean);
        if (f1.exists() && f1.length() > 0L) {
            if (!f1.getName().endsWith(".tmx")) {
                return f1;
            }
        }

        // Database fallback. Both queries match baseClean as a LIKE substring and take the newest
        // five rows by id. Under LIKE, an underscore in the name matches any single character.
        // Rows whose file is missing, empty, a .tmx file or a thumb_ file are passed over, and any
        // error abandons both queries.
        if (repo != null) {
            try {
                SQLiteDatabase db = repo.getReadableDatabase();
                // A downloaded_media row qualifies if either its stored name or its stored path
                // contains the base name.
                try (android.database.Cursor cMedia = db.rawQuery(
                        "SELECT file_path FROM downloaded_media WHERE (file_name LIKE ? OR file_path LIKE ?) ORDER BY id DESC LIMIT 5",
                        new String[]{"%" + baseClean + "%", "%" + baseClean + "%"})) {
                    if (cMedia != null && cMedia.moveToFirst()) {
                        do {
                            String p = cMedia.getString(0);
                            if (p != null && !p.isEmpty()) {
                                File fDb = new File(p);
                                if (fDb.exists() && fDb.length() > 0L && !fDb.getName().endsWith(".tmx") && !fDb.getName().startsWith("thumb_")) {
                                    return fDb;
                                }
                            }
                        } while (cMedia.moveToNext());
                    }
                }
                // Chat rows are the second source, consulted only when no downloaded_media row
                // yields a usable file.
                try (android.database.Cursor cChats = db.rawQuery(
                        "SELECT attachment_path FROM chats WHERE attachment_path LIKE ? AND attachment_path IS NOT NULL AND attachment_path != '' ORDER BY id DESC LIMIT 5",
                        new String[]{"%" + baseClean + "%"})) {
                    if (cChats != null && cChats.moveToFirst()) {
                        do {
                            String aPath = cChats.getString(0);
                            if (aPath != null && !aPath.isEmpty()) {
                                File fDb = new File(aPath);
                                if (fDb.exists() && fDb.length() > 0L && !fDb.getName().endsWith(".tmx") && !fDb.getName().startsWith("thumb_")) {
                                    return fDb;
                                }
                            }
                        } while (cChats.moveToNext());
                    }
                }
            } catch (Throwable ignored) {}
        }

        // Besides fixed names, this lists each directory and accepts an exact case-insensitive
        // match, or a EvdeDex_ or status_ file containing baseClean. listFiles has no defined
        // order, so which of several matches wins is not fixed.
        File[] publicDirs = ChatFileStorageHelper.getAllIncomingMediaDirs();
        // Directories are visited in the order getAllIncomingMediaDirs returns them, and a hit in
        // an earlier one wins. Within each directory the fixed names original_, base and
        // compressed_ are tried before the listing scan.
        for (File pubDir : publicDirs) {
            if (pubDir != null && pubDir.exists()) {
                File fPubOrig = new File(pubDir, "original_" + baseClean);
                if (fPubOrig.exists() && fPubOrig.length() > 0L) return fPubOrig;
                File fPubBase = new File(pubDir, baseClean);
                if (fPubBase.exists() && fPubBase.length() > 0L) return fPubBase;
                File fPubComp = new File(pubDir, "compressed_" + baseClean);
                if (fPubComp.exists() && fPubComp.length() > 0L) return fPubComp;

                // listFiles returns null when the path cannot be listed, so such a directory is
                // skipped.
                File[] downFiles = pubDir.listFiles();
                if (downFiles != null) {
                    for (File df : downFiles) {
                        if (df != null && df.isFile() && df.length() > 0L) {
                            String dfName = df.getName();
                            if (dfName.equalsIgnoreCase(baseClean) ||
                                (dfName.startsWith("EvdeDex_") && dfName.contains(baseClean)) ||
                                (dfName.startsWith("status_") && dfName.contains(baseClean))) {
                                return df;
                            }
                        }
                    }
                }
            }
        }

        // Unlike the early compressed check, this one runs for every name, not only those that
        // arrived with the compressed_ prefix.
        File fCompressedFallback = new File(context.getFilesDir(), "compressed_" + baseClean);
        if (fCompressedFallback.exists() && fCompressedFallback.length() > 0L) {
            if (!fCompressedFallback.getName().endsWith(".tmx")) {
                return fCompressedFallback;
            }
        }

        File f2 = new File(context.getFilesDir(), baseClean);
        // A bare base name that itself starts with thumb_ is refused, so a thumbnail is never
        // handed back as the source file.
        if (f2.exists() && f2.length() > 0L && !f2.getName().startsWith("thumb_") && !f2.getName().endsWith(".tmx")) return f2;

        File f3 = new File(context.getFilesDir(), "send_" + baseClean);
        // A send_-prefixed copy in internal storage is accepted as well.
        if (f3.exists() && f3.length() > 0L && !f3.getName().endsWith(".tmx")) return f3;

        File fCache = new File(context.getCacheDir(), baseClean);
        // The cache directory is the last fixed path tried.
        if (fCache.exists() && fCache.length() > 0L && !fCache.getName().endsWith(".tmx")) return fCache;

        // Own status media: match the timestamp suffix against the creation time of active statuses
        if (baseClean.startsWith("status_") || baseClean.startsWith("status_vid_") || baseClean.startsWith("status_aud_") || baseClean.startsWith("status_img_")) {
            try {
                String timePart = extractTimestampFromStatusName(baseClean);
                // The suffix must equal a status's created_at string exactly. For example,
                // "status_vid_12345.mp4" only matches a status whose created_at is "12345". A name
                // without an underscore yields "0" and skips the lookup.
                if (!timePart.isEmpty() && !"0".equals(timePart) && repo != null) {
                    String myDevId = DeviceHelper.getDeviceID(context);
                    // Only statuses tied to this device's id are searched. For each matching
                    // status the local file, video and image paths are tried in that order.
                    java.util.ArrayList<java.util.HashMap<String, String>> myStatuses = repo.getActiveStatuses(myDevId);
                    if (myStatuses != null) {
                        for (java.util.HashMap<String, String> s : myStatuses) {
                            if (timePart.equals(s.get("created_at"))) {
                                String localPath = s.get("local_file_path");
                                if (localPath != null && !localPath.isEmpty()) {
                                    File f = new File(localPath);
                                    if (f.exists() && f.length() > 0L) return f;
                                }
                                String vp = s.get("video_path");
                                if (vp != null && !vp.isEmpty()) {
                                    File f = new File(vp);
                                    if (f.exists() && f.length() > 0L) return f;
                                }
                                String ip = s.get("image_path");
                                if (ip != null && !ip.isEmpty()) {
                                    File f = new File(ip);
                                    if (f.exists() && f.length() > 0L) return f;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
        // Reached only when every probe above has failed.
        return null;
    }

    /**
     * Writes the thumbnail embedded in an image, media or multi-media payload to internal storage
     * as thumb_ plus the cleaned name. It never overwrites a thumbnail that already has content.
     * Any failure, whether bad JSON, bad base64 or a write error, is swallowed without logging.
     */
    public static void extractAndSaveThumbnailLocally(Context context, String payload) {
        if (payload == null) return;
        try {
            String clean = payload;
            // Drops everything up to and including "[GRP_ID]:" (9 characters) and keeps the text
            // after the first "|||". For example, "[GRP_ID]:g1|||[JSON_IMG]:{...}" becomes
            // "[JSON_IMG]:{...}". Without "|||" the payload keeps its prefix, no JSON tag matches,
            // and nothing is written.
            if (clean.contains("[GRP_ID]:")) {
                int gIdx = clean.indexOf("[GRP_ID]:");
                String gPart = clean.substring(gIdx + 9);
                if (gPart.contains("|||")) {
                    clean = gPart.split("\\|\\|\\|", 2)[1];
                }
            }
            // The four tags are stripped in this fixed order; after that a JSON tag must sit at
            // the very start of the text to be recognised.
            clean = ChatTextHelper.stripAutoDestroyTag(clean);
            clean = ChatTextHelper.stripBroadcastRefTag(clean);
            clean = ChatTextHelper.stripForwardRefTag(clean);
            clean = ChatTextHelper.stripReplyRefTag(clean);
            if (clean.startsWith("[JSON_IMG]:") || clean.startsWith("[JSON_MED]:")) {
                // The first colon is the one ending the 11-character tag, so the JSON starts right
                // after it.
                int colonIdx = clean.indexOf(":");
                JSONObject obj = new JSONObject(clean.substring(colonIdx + 1));
                String thumbBase64 = obj.optString("thumb_base64", "");
                String originalName = obj.optString("original_name", "");
                // compressed_name defaults to original_name. When it is absent both files get the
                // same name, and the second write is skipped because the first already created the
                // file.
                String compressedName = obj.optString("compressed_name", originalName);

                if (thumbBase64 != null && !thumbBase64.isEmpty()) {
                    // Spaces are turned back into '+' before decoding. Invalid base64 makes decode
                    // throw, which the outer catch absorbs.
                    String cleanB64 = thumbBase64.trim().replace(" ", "+");
                    byte[] thumbBytes = Base64.decode(cleanB64, Base64.NO_WRAP);

                    if (compressedName != null && !compressedName.isEmpty()) {
                        String cleanCompName = ChatImageHelper.getCleanFileName(compressedName);
                        File thumbFileComp = new File(context.getFilesDir(), "thumb_" + cleanCompName);
                        // Writes only when the thumbnail is missing or empty, so a non-empty
                        // existing thumbnail is kept.
                        if (!thumbFileComp.exists() || thumbFileComp.length() == 0L) {
                            try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(thumbFileComp), 65536)) {
                                fos.write(thumbBytes);
                                fos.flush();
                            }
                        }
                    }

                    if (originalName != null && !originalName.isEmpty()) {
                        String cleanOrigName = ChatImageHelper.getCleanFileName(originalName);
                        File thumbFileOrig = new File(context.getFilesDir(), "thumb_" + cleanOrigName);
                        if (!thumbFileOrig.exists() || thumbFileOrig.length() == 0L) {
                            try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(thumbFileOrig), 65536)) {
                                fos.write(thumbBytes);
                                fos.flush();
                            }
                        }
                    }
                }
            } else if (clean.startsWith("[JSON_MULTI_MED]:")) {
                // 17 is the length of "[JSON_MULTI_MED]:".
                String jsonStr = clean.substring(17);
                JSONObject multiObj = new JSONObject(jsonStr);
                JSONArray itemsArr = multiObj.optJSONArray("items");
                if (itemsArr != null) {
                    for (int k = 0; k < itemsArr.length(); k++) {
                        // getJSONObject throws if an entry is not an object, which abandons the
                        // remaining items through the outer catch.
                        JSONObject itemObj = itemsArr.getJSONObject(k);
                        String tB64 = itemObj.optString("thumb_base64", "");
                        // oName prefers compressed_name and origRaw defaults to oName, so each
                        // item writes up to two thumbnails; the second is skipped when both names
                        // clean to the same file.
                        String oName = itemObj.optString("compressed_name", itemObj.optString("original_name", ""));
                        String origRaw = itemObj.optString("original_name", oName);

                        if (tB64 != null && !tB64.isEmpty() && oName != null && !oName.isEmpty()) {
                            // Besides turning spaces into '+', this also undoes escaped "\/"
                            // sequences before decoding.
                            byte[] thumbBytes = Base64.decode(tB64.trim().replace(" ", "+").replace("\\/", "/"), Base64.NO_WRAP);

                            File thumbFile1 = new File(context.getFilesDir(), "thumb_" + ChatImageHelper.getCleanFileName(oName));
                            File thumbFile2 = new File(context.getFilesDir(), "thumb_" + ChatImageHelper.getCleanFileName(origRaw));

                            if (!thumbFile1.exists() || thumbFile1.length() == 0) {
                                try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(thumbFile1), 65536)) {
                                    fos.write(thumbBytes);
                                    fos.flush();
                                }
                            }
                            if (!thumbFile2.exists() || thumbFile2.length() == 0) {
                                try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(thumbFile2), 65536)) {
                                    fos.write(thumbBytes);
                                    fos.flush();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Passes the one id as both the storage context for LocalRepo records and the sender asked for
     * downloads.
     */
    public static void extractAndSaveEmbeddedVoiceLocally(Context context, LocalRepo repo, String payload, String peerIdOrGroupId) {
        extractAndSaveEmbeddedVoiceLocally(context, repo, payload, peerIdOrGroupId, peerIdOrGroupId);
    }

    /**
     * Saves an embedded voice clip locally, or requests it from networkSenderId when it is not
     * embedded or is too large. storageContextId is the key under which LocalRepo records the
     * result. Errors are logged, not thrown.
     */
    public static void extractAndSaveEmbeddedVoiceLocally(Context context, LocalRepo repo, String payload, String storageContextId, String networkSenderId) {
        if (payload == null || context == null) return;
        try {
            String clean = payload;
            if (clean.contains("[GRP_ID]:")) {
                int gIdx = clean.indexOf("[GRP_ID]:");
                String gPart = clean.substring(gIdx + 9);
                if (gPart.contains("|||")) {
                    clean = gPart.split("\\|\\|\\|", 2)[1];
                }
            }
            clean = ChatTextHelper.stripAutoDestroyTag(clean);
            clean = ChatTextHelper.stripBroadcastRefTag(clean);
            clean = ChatTextHelper.stripForwardRefTag(clean);
            clean = ChatTextHelper.stripReplyRefTag(clean);

            // 13 is the length of "[JSON_VOICE]:".
            if (clean.startsWith("[JSON_VOICE]:")) {
                String jsonStr = clean.substring(13);
                JSONObject obj = new JSONObject(jsonStr);
                String voiceB64 = obj.optString("voice_base64", "");
                String originalName = obj.optString("original_name", "");
                
                // With no embedded data but a name present, a download is requested only if no
                // non-empty local copy exists and none is already running. With no name at all,
                // nothing happens.
                if (voiceB64 == null || voiceB64.isEmpty() || originalName == null || originalName.isEmpty()) {
                    if (originalName != null && !originalName.isEmpty()) {
                        String cleanName = ChatImageHelper.getCleanFileName(originalName);
                        File localFile = ChatHistoryHelper.findLocalFile(context, null, cleanName);
                        if (localFile == null || !localFile.exists() || localFile.length() == 0L) {
                            if (!ChatImageHelper.isDownloadInProgress(cleanName)) {
                                requestOriginalImageWithGroupFallback(context, cleanName, networkSenderId, storageContextId, "Peer");
                            }
                        }
                    }
                    return;
                }

                String cleanName = ChatImageHelper.getCleanFileName(originalName);

                // Above 600000 base64 characters (about 450000 bytes) the stored attachment path
                // is cleared to null before a download is requested. Unlike the missing-data
                // branch, no local copy is looked for first.
                if (voiceB64.length() > 600000) {
                    if (repo != null && storageContextId != null && cleanName != null && !cleanName.isEmpty()) {
                        repo.updateAttachmentPath(storageContextId, cleanName, null);
                    }
                    if (cleanName != null && !cleanName.isEmpty()) {
                        if (!ChatImageHelper.isDownloadInProgress(cleanName)) {
                            requestOriginalImageWithGroupFallback(context, cleanName, networkSenderId, storageContextId, "Peer");
                        }
                    }
                    return;
                }

                // Between 180001 and 600000 characters (about 135000 to 450000 bytes) a download
                // is requested, but the attachment path is left untouched.
                if (voiceB64.length() > 180000) {
                    if (cleanName != null && !cleanName.isEmpty()) {
                        if (!ChatImageHelper.isDownloadInProgress(cleanName)) {
                            requestOriginalImageWithGroupFallback(context, cleanName, networkSenderId, storageContextId, "Peer");
                        }
                    }
                    return;
                }

                String safeB64 = voiceB64;
                // The string is only rebuilt when it holds spaces or line breaks; spaces become
                // '+' and line breaks are removed.
                if (safeB64.indexOf(' ') >= 0 || safeB64.indexOf('\n') >= 0 || safeB64.indexOf('\r') >= 0) {
                    safeB64 = safeB64.replace(" ", "+").replace("\n", "").replace("\r", "");
                }
                byte[] vBytes = Base64.decode(safeB64, Base64.NO_WRAP);
                // An empty decode result writes nothing, updates no records and leaves the file
                // cache as it is.
                if (vBytes != null && vBytes.length > 0) {
                    File destFile = null;
                    boolean writeOk = false;

                    // Try public documents first, then app external documents, then internal storage
                    try {
                        // Storage is tried in three tiers, and each later tier runs only when the
                        // earlier ones produced no non-empty file. An existing non-empty file of
                        // the same name is adopted without being rewritten.
                        File publicDocs = ChatHistoryHelper.getPublicDocumentsDir();
                        if (publicDocs != null) {
                            if (!publicDocs.exists()) publicDocs.mkdirs();
                            File fCandidate = new File(publicDocs, cleanName);
                            if (!fCandidate.exists() || fCandidate.length() == 0L) {
                                try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(fCandidate), 65536)) {
                                    fos.write(vBytes);
                                    fos.flush();
                                }
                            }
                            if (fCandidate.exists() && fCandidate.length() > 0L) {
                                destFile = fCandidate;
                                writeOk = true;
                            }
                        }
                    } catch (Throwable ignored) {}

                    try {
                        if (!writeOk || destFile == null) {
                            // Second tier, the app's own external documents directory, which can
                            // be null when that storage is unavailable.
                            File extDocs = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                            if (extDocs != null) {
                                if (!extDocs.exists()) extDocs.mkdirs();
                                File fExt = new File(extDocs, cleanName);
                                if (!fExt.exists() || fExt.length() == 0L) {
                                    try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(fExt), 65536)) {
                                        fos.write(vBytes);
                                        fos.flush();
                                    }
                                }
                                if (fExt.exists() && fExt.length() > 0L) {
                                    destFile = fExt;
                                    writeOk = true;
                                }
                            }
                        }
                    } catch (Throwable ignored) {}

                    try {
                        if (!writeOk || destFile == null) {
                            // Last tier, internal storage. destFile is assigned after the write,
                            // and the check below confirms the file actually holds data before
                            // anything is recorded.
                            File filesDir = context.getFilesDir();
                            File fInternal = new File(filesDir, cleanName);
                            if (!fInternal.exists() || fInternal.length() == 0L) {
                                try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(fInternal), 65536)) {
                                    fos.write(vBytes);
                                    fos.flush();
                                }
                            }
                            destFile = fInternal;
                        }
                    } catch (Throwable ignored) {}

                    // Records are updated in this order: attachment path, ready state with size,
                    // then a downloaded-media entry typed VOICE. All three are skipped when repo
                    // is null.
                    if (destFile != null && destFile.exists() && destFile.length() > 0L) {
                        if (repo != null) {
                            repo.updateAttachmentPath(storageContextId, cleanName, destFile.getAbsolutePath());
                            repo.markMediaAsReady(storageContextId, cleanName, destFile.length());
                            repo.recordDownloadedMedia(storageContextId, cleanName, destFile.getAbsolutePath(), "VOICE", destFile.length());
                        }
                    }
                    // Runs whenever bytes were decoded, even if no tier produced a file or repo is
                    // null.
                    ChatHistoryHelper.invalidateFileCache(cleanName);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "extractAndSaveEmbeddedVoiceLocally notice: " + t.getMessage());
        }
    }

    /**
     * Same request with no completion callback.
     */
    static void requestOriginalImageWithGroupFallback(Context context, String rawOriginalName, String networkSenderId, String groupContextId, String targetName) {
        requestOriginalImageWithGroupFallback(context, rawOriginalName, networkSenderId, groupContextId, targetName, null);
    }

    /**
     * Without both a group id and a sender id, this is a plain ChatImageHelper request with
     * onComplete passed straight through. Otherwise onComplete is wrapped so the file is first
     * registered under the group context.
     */
    static void requestOriginalImageWithGroupFallback(Context context,
                                                      String rawOriginalName,
                                                      String networkSenderId,
                                                      String groupContextId,
                                                      String targetName,
                                                      Runnable onComplete) {
        if (groupContextId == null || groupContextId.isEmpty() || networkSenderId == null || networkSenderId.isEmpty()) {
            ChatImageHelper.requestOriginalImage(context, rawOriginalName, networkSenderId, targetName, onComplete);
            return;
        }
        // Group download: once finished, register the file under the group context before notifying the caller
        ChatImageHelper.requestOriginalImage(context, rawOriginalName, networkSenderId, targetName, () -> {
            try {
                String cleanName = ChatImageHelper.getCleanFileName(rawOriginalName);
                // If no non-empty file is found when the callback fires, nothing is recorded, but
                // onComplete still runs.
                File f = ChatHistoryHelper.findLocalFile(context, null, cleanName);
                if (f != null && f.exists() && f.length() > 0L) {
                    LocalRepo repo = LocalRepo.getInstance(context);
                    // Order of updates: ready state with size, attachment path, then a
                    // downloaded-media entry typed MEDIA, all under groupContextId.
                    repo.markMediaAsReady(groupContextId, cleanName, f.length());
                    repo.updateAttachmentPath(groupContextId, cleanName, f.getAbsolutePath());
                    repo.recordDownloadedMedia(groupContextId, cleanName, f.getAbsolutePath(), "MEDIA", f.length());
                }
            } catch (Exception e) {
                Log.w(TAG, "Group media fallback completion notice: " + e.getMessage());
            } finally {
                // onComplete runs from finally, so a chained caller such as the sequential queue
                // keeps moving even when registration fails; its own exceptions are swallowed.
                if (onComplete != null) {
                    try {
                        onComplete.run();
                    } catch (Throwable ignored) {}
                }
            }
        });
    }

    /**
     * Same trigger with no group context, which makes the request a plain one.
     */
    public static void triggerAutoDownloadForReceivedImageOrVideo(Context context, String payload, String senderId) {
        triggerAutoDownloadForReceivedImageOrVideo(context, payload, senderId, null);
    }

    /**
     * Starts a download for a single image or media message when no usable local copy exists and
     * none is already running. A null payload throws on the first contains check and is only
     * logged.
     */
    public static void triggerAutoDownloadForReceivedImageOrVideo(Context context, String payload, String senderId, String groupContextId) {
        try {
            String clean = payload;
            if (clean.contains("[GRP_ID]:")) {
                int gIdx = clean.indexOf("[GRP_ID]:");
                String gPart = clean.substring(gIdx + 9);
                if (gPart.contains("|||")) {
                    clean = gPart.split("\\|\\|\\|", 2)[1];
                }
            }
            clean = ChatTextHelper.stripAutoDestroyTag(clean);
            clean = ChatTextHelper.stripBroadcastRefTag(clean);
            clean = ChatTextHelper.stripForwardRefTag(clean);
            clean = ChatTextHelper.stripReplyRefTag(clean);
            if (clean.startsWith("[JSON_IMG]:")) {
                JSONObject obj = new JSONObject(clean.substring(11));
                // is_ready defaults to true, so an image is skipped only when the field is
                // explicitly false.
                boolean isReady = obj.optBoolean("is_ready", true);
                if (!isReady) return;
                String compressedName = obj.optString("compressed_name", obj.optString("original_name", ""));
                String cleanCompName = ChatImageHelper.getCleanFileName(compressedName);
                File localFile = ChatHistoryHelper.findLocalFile(context, null, cleanCompName);
                if (localFile == null || !localFile.exists() || localFile.length() == 0L) {
                    if (!ChatImageHelper.isDownloadInProgress(cleanCompName)) {
                        requestOriginalImageWithGroupFallback(context, cleanCompName, senderId, groupContextId, "Peer");
                    }
                }
            } else if (clean.startsWith("[JSON_MED]:")) {
                JSONObject obj = new JSONObject(clean.substring(11));
                // For media messages only videos honour is_ready; other media are requested even
                // when it is false.
                boolean isVideo = obj.optBoolean("is_video", false);
                boolean isReady = obj.optBoolean("is_ready", true);
                if (isVideo && !isReady) return;
                // The download targets compressed_name and falls back to original_name.
                String compressedName = obj.optString("compressed_name", obj.optString("original_name", ""));
                String cleanCompName = ChatImageHelper.getCleanFileName(compressedName);
                File localFile = ChatHistoryHelper.findLocalFile(context, null, cleanCompName);
                if (localFile == null || !localFile.exists() || localFile.length() == 0L) {
                    if (!ChatImageHelper.isDownloadInProgress(cleanCompName)) {
                        requestOriginalImageWithGroupFallback(context, cleanCompName, senderId, groupContextId, "Peer");
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "triggerAutoDownload notice: " + e.getMessage());
        }
    }

    public static void triggerAutoDownloadForMultiMedia(Context context, String payload, String senderId) {
        triggerAutoDownloadForMultiMedia(context, payload, senderId, null);
    }

    /**
     * Queues every missing item of a multi-media message and downloads them one at a time. Nothing
     * starts if is_ready is false, if there are no items, or if every item already has a non-empty
     * local file.
     */
    public static void triggerAutoDownloadForMultiMedia(Context context, String payload, String senderId, String groupContextId) {
        String clean = payload;
        try {
            if (clean.contains("[GRP_ID]:")) {
                int gIdx = clean.indexOf("[GRP_ID]:");
                String gPart = clean.substring(gIdx + 9);
                if (gPart.contains("|||")) {
                    clean = gPart.split("\\|\\|\\|", 2)[1];
                }
            }
            clean = ChatTextHelper.stripAutoDestroyTag(clean);
            clean = ChatTextHelper.stripBroadcastRefTag(clean);
            clean = ChatTextHelper.stripForwardRefTag(clean);
            clean = ChatTextHelper.stripReplyRefTag(clean);
            if (clean.startsWith("[JSON_MULTI_MED]:")) {
                JSONObject multiObj = new JSONObject(clean.substring(17));
                boolean isMultiReady = multiObj.optBoolean("is_ready", true);
                if (!isMultiReady) return;
                JSONArray items = multiObj.optJSONArray("items");
                if (items == null || items.length() == 0) return;

                java.util.ArrayList<String> orderedQueue = new java.util.ArrayList<>();
                java.util.ArrayList<String> docAudioQueue = new java.util.ArrayList<>();
                java.util.ArrayList<String> imageQueue = new java.util.ArrayList<>();
                java.util.ArrayList<String> videoQueue = new java.util.ArrayList<>();

                for (int k = 0; k < items.length(); k++) {
                    // A non-object entry throws here and aborts the whole method before any
                    // download begins.
                    JSONObject item = items.getJSONObject(k);
                    String mediaType = item.optString("media_type", "IMAGE");
                    String cName = item.optString("compressed_name", item.optString("original_name", ""));
                    String origName = item.optString("original_name", cName);
                    // media_type defaults to IMAGE. Images and videos fetch their compressed name;
                    // every other type fetches its original name.
                    String targetToDownload = ("IMAGE".equalsIgnoreCase(mediaType) || "VIDEO".equalsIgnoreCase(mediaType)) ? cName : origName;
                    String cleanTargetName = ChatImageHelper.getCleanFileName(targetToDownload);
                    
                    File f = ChatHistoryHelper.findLocalFile(context, null, cleanTargetName);
                    if (f == null || !f.exists() || f.length() == 0L) {
                        // DOCUMENT and AUDIO go first and IMAGE second; VIDEO and any unrecognised
                        // type land in the last queue. For example, missing items [VIDEO a, IMAGE
                        // b, AUDIO c] download in the order c, b, a.
                        if ("DOCUMENT".equalsIgnoreCase(mediaType) || "AUDIO".equalsIgnoreCase(mediaType)) {
                            docAudioQueue.add(cleanTargetName);
                        } else if ("IMAGE".equalsIgnoreCase(mediaType)) {
                            imageQueue.add(cleanTargetName);
                        } else {
                            videoQueue.add(cleanTargetName);
                        }
                    }
                }
                // Documents and audio first, then images, then videos
                orderedQueue.addAll(docAudioQueue);
                orderedQueue.addAll(imageQueue);
                orderedQueue.addAll(videoQueue);

                if (orderedQueue.isEmpty()) return;

                // The chain holds the application context, which outlives any single screen while
                // later callbacks run.
                final android.content.Context appCtx = context.getApplicationContext();
                downloadMultiQueueSequentially(appCtx, orderedQueue, 0, senderId, groupContextId);
            }
        } catch (Exception e) {
            Log.w(TAG, "triggerAutoDownloadMultiMedia notice: " + e.getMessage());
        }
    }

    /**
     * Handles queue[index]: it either skips to index + 1 at once or starts a download whose
     * completion callback continues the chain, so this chain has at most one request outstanding
     * at a time. Skipped items recurse synchronously, adding one stack frame each. The chain stops
     * when index reaches the queue size.
     */
    private static void downloadMultiQueueSequentially(android.content.Context appCtx,
                                                       java.util.ArrayList<String> queue,
                                                       int index,
                                                       String senderId,
                                                       String groupContextId) {
        if (appCtx == null || queue == null || index >= queue.size()) return;

        final String name = queue.get(index);

        Runnable next = () -> downloadMultiQueueSequentially(appCtx, queue, index + 1, senderId, groupContextId);

        try {
            if (name == null || name.isEmpty()) {
                next.run();
                return;
            }

            // Checked again here because an earlier download or another path may have produced the
            // file since it was queued.
            File existing = ChatHistoryHelper.findLocalFile(appCtx, null, name);
            if (existing != null && existing.exists() && existing.length() > 0L) {
                next.run();
                return;
            }

            // A name already being fetched elsewhere is skipped rather than requested twice.
            if (ChatImageHelper.isDownloadInProgress(name)) {
                next.run();
                return;
            }

            requestOriginalImageWithGroupFallback(appCtx, name, senderId, groupContextId, "Peer", next);
        } catch (Throwable t) {
            Log.w(TAG, "Sequential multi-download step notice: " + t.getMessage());
            next.run();
        }
    }
}
