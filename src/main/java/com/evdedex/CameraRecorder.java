/*
 * Starts the system video-capture activity and recovers the recorded file when the result comes
 * back. bukaKameraPerekam chooses an output target and keeps it in two static fields.
 * dapatkanFileHasilRekam reads those same fields, so each result must follow its own launch, and a
 * second launch in between replaces the target. dapatkanDurasiVideoMs reads a finished file's
 * length in milliseconds.
 */
package com.evdedex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CameraRecorder {

    /**
     * In this class only REQ_MUSE_VIDEO_RECORD changes anything: it selects the muse file-name
     * prefixes, and every other code gets the chat prefixes.
     */
    public static final int REQ_VIDEO_CHAT_RECORD = 111;
    public static final int REQ_MUSE_VIDEO_RECORD = 302;
    public static final int REQ_GENERAL_VIDEO_RECORD = 202;

    public static final long TARGET_SIZE_LIMIT_BYTES = 4 * 1024 * 1024L;

    private static Uri uriVideoHasilRekam = null;
    /**
     * Non-null only when the target is a plain File, either the cache fallback on Q and later or
     * any pre-Q target; the result handler uses this to tell a MediaStore row apart from a file.
     */
    private static File fileVideoTargetInternal = null;

    public static void bukaKameraPerekam(Activity activity, int requestCode, int maxDurasiDetik) {
        if (activity == null || activity.isFinishing()) return;

        if (maxDurasiDetik > 0) {
            com.evdedex.GlassDialog.showTransientInfo(activity, "Maximum video recording duration is " + maxDurasiDetik + " seconds.");
        }

        Intent intentKamera = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        intentKamera.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        intentKamera.putExtra("android.intent.extra.USE_FRONT_CAMERA", false);

        // Quality 1 asks for high quality. The duration limit is added only when it is positive,
        // so zero or less means no limit.
        intentKamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

        intentKamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

        if (maxDurasiDetik > 0) {
            intentKamera.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDurasiDetik);
        }

        String prefixNama = (requestCode == REQ_MUSE_VIDEO_RECORD) ? "muse_rec_" : "chat_vc_rec_";
        String namaFile = prefixNama + System.currentTimeMillis() + ".mp4";

        // Clears the previous launch's targets so that a failed setup below cannot hand back an
        // old URI or file.
        uriVideoHasilRekam = null;
        fileVideoTargetInternal = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, namaFile);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_MOVIES);

            // On Q and later the camera writes into a new MediaStore row under Movies. If insert
            // returns null, no EXTRA_OUTPUT is set, and the result can only come from the returned
            // Intent's data.
            try {
                uriVideoHasilRekam = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (uriVideoHasilRekam != null) {
                    intentKamera.putExtra(MediaStore.EXTRA_OUTPUT, uriVideoHasilRekam);
                }
            } catch (Exception e) {
                fileVideoTargetInternal = new File(activity.getCacheDir(), namaFile);
                uriVideoHasilRekam = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", fileVideoTargetInternal);
                intentKamera.putExtra(MediaStore.EXTRA_OUTPUT, uriVideoHasilRekam);
            }
        } else {
            try {
                File folderMovies = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES);
                if (folderMovies != null && !folderMovies.exists()) {
                    folderMovies.mkdirs();
                }
                fileVideoTargetInternal = new File(folderMovies, namaFile);
            } catch (Exception e) {
                fileVideoTargetInternal = new File(activity.getCacheDir(), namaFile);
            }

            try {
                // getUriForFile throws when the file lies outside the paths the provider shares,
                // so the fallback is a raw file URI.
                uriVideoHasilRekam = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", fileVideoTargetInternal);
            } catch (Exception e) {
                uriVideoHasilRekam = Uri.fromFile(fileVideoTargetInternal);
            }
            intentKamera.putExtra(MediaStore.EXTRA_OUTPUT, uriVideoHasilRekam);
        }

        intentKamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        MainActivity.isSwitchingActivity = true;
        ChatActivity.isExternalIntentActive = true;

        activity.startActivityForResult(intentKamera, requestCode);
    }

    /**
     * Returns a non-empty video file, or null on cancel, empty output or any error. A File target
     * is returned as it is, while a URI result is copied into a new cache file, so a MediaStore
     * recording always comes back as a cache copy.
     */
    public static File dapatkanFileHasilRekam(Context context, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            // Removes the MediaStore row inserted at launch, which the camera never filled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && fileVideoTargetInternal == null && uriVideoHasilRekam != null) {
                try {
                    context.getContentResolver().delete(uriVideoHasilRekam, null, null);
                } catch (Exception ignored) {
                }
                uriVideoHasilRekam = null;
            }
            return null;
        }

        Uri uriKameraHasil = null;
        if (data != null && data.getData() != null) {
            uriKameraHasil = data.getData();
        }

        // A URI in the Intent's data takes precedence; the stored target is used only when the
        // Intent carries none.
        if (uriKameraHasil == null) {
            uriKameraHasil = uriVideoHasilRekam;
        }

        // A missing or zero-length target file falls through to the URI copy.
        if (fileVideoTargetInternal != null && fileVideoTargetInternal.exists() && fileVideoTargetInternal.length() > 0) {
            return fileVideoTargetInternal;
        }

        if (uriKameraHasil != null) {
            try {
                String prefixFileTemp = (requestCode == REQ_MUSE_VIDEO_RECORD) ?
                        "captured_muse_" : "captured_vc_";

                File fileSalinanDalamCache = new File(context.getCacheDir(), prefixFileTemp + System.currentTimeMillis() + ".mp4");

                if (fileSalinanDalamCache.exists()) fileSalinanDalamCache.delete();

                // Salin isi URI hasil kamera ke file cache.
                try (InputStream is = context.getContentResolver().openInputStream(uriKameraHasil);
                     FileOutputStream fos = new FileOutputStream(fileSalinanDalamCache)) {
                    if (is == null) return null;
                    // Copies in 16 KiB chunks until read returns -1; a null stream from the
                    // resolver ends the method with null.
                    byte[] buffer = new byte[16 * 1024];
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, n);
                    }
                    fos.flush();
                }

                // An empty copy does not count as a result; it falls through to null, as does any
                // exception above.
                if (fileSalinanDalamCache.exists() && fileSalinanDalamCache.length() > 0) {
                    return fileSalinanDalamCache;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Parses the container's duration metadata string. Returns 0 for a missing or empty file, a
     * missing key, or any failure such as an unparsable number.
     */
    public static long dapatkanDurasiVideoMs(File fileVideo) {
        if (fileVideo == null || !fileVideo.exists() || fileVideo.length() == 0) return 0;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(fileVideo.getAbsolutePath());
            String durBuarString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durBuarString != null) return Long.parseLong(durBuarString);
        } catch (Exception ignored) {
        } finally {
            // The retriever is released on every path, including after the early return, and a
            // failing release is swallowed so it cannot replace the result.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Throwable ignored) {
                }
            }
        }
        return 0;
    }
}
