/*
 * Maps an incoming chat file's message type and name to a folder under the public Downloads
 * directory and builds paths inside it. getIncomingMediaDir picks the subfolder.
 * resolveIncomingFile places a name in it while keeping the result inside that folder.
 * findInIncomingDirs searches the folders that getAllIncomingMediaDirs lists. Folders are created
 * on demand, and the result of mkdirs is never checked.
 */
package com.evdedex;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/** Folder tujuan file masuk di Download (sesuai tipe pesan). */
public class ChatFileStorageHelper {

    /**
     * Returns the Downloads folder whether or not mkdirs succeeded.
     */
    public static File getBaseDownloadsDir() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The type is upper-cased and the name lower-cased with Locale.ROOT, so "media" with
     * "Song.OPUS" lands in connetMe_audio. Unknown or null types go to connetMe_image, MEDIA with
     * an unrecognised extension goes to connetMe_video, and DOCUMENT goes to Downloads itself.
     */
    public static File getIncomingMediaDir(String type, String fileName) {
        String t = type != null ? type.toUpperCase(Locale.ROOT) : "";
        String fn = fileName != null ? fileName.toLowerCase(Locale.ROOT) : "";

        String subfolder;
        if ("VOICE".equals(t) || "AUDIO".equals(t)) {
            subfolder = "connetMe_audio";
        } else if ("VIDEO".equals(t)) {
            subfolder = "connetMe_video";
        } else if ("IMAGE".equals(t) || "MEDIA_IMAGE".equals(t)) {
            if (fn.endsWith(".gif")) {
                subfolder = "connetMe_gif";
            } else if (fn.endsWith(".png")) {
                subfolder = "connetMe_sticker";
            } else {
                subfolder = "connetMe_image";
            }
        } else if ("MEDIA".equals(t)) {
            if (fn.endsWith(".mp4") || fn.endsWith(".mkv") || fn.endsWith(".webm") || fn.endsWith(".3gp") || fn.endsWith(".mov")) {
                subfolder = "connetMe_video";
            } else if (fn.endsWith(".mp3") || fn.endsWith(".wav") || fn.endsWith(".m4a") || fn.endsWith(".aac") || fn.endsWith(".ogg") || fn.endsWith(".opus")) {
                subfolder = "connetMe_audio";
            } else if (fn.endsWith(".gif")) {
                subfolder = "connetMe_gif";
            } else if (fn.endsWith(".png")) {
                subfolder = "connetMe_sticker";
            } else {
                subfolder = "connetMe_video"; // Default for MEDIA type
            }
        } else if ("DOCUMENT".equals(t)) {
            // Dokumen langsung di folder Download
            subfolder = null;
        } else {
            subfolder = "connetMe_image";
        }
        
        File base = getBaseDownloadsDir();
        if (subfolder == null) {
            return base;
        }
        File dir = new File(base, subfolder);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * A name such as "../x.pdf" resolves outside the folder, so it is retried as its last
     * component, "x.pdf". IllegalArgumentException is thrown only if that still escapes.
     */
    public static File resolveIncomingFile(String type, String fileName) {
        File dir = getIncomingMediaDir(type, fileName);
        File target = new File(dir, fileName);
        if (!isInsideDir(dir, target)) {
            target = new File(dir, new File(fileName).getName());
            if (!isInsideDir(dir, target)) {
                throw new IllegalArgumentException("Invalid file name: " + fileName);
            }
        }
        return target;
    }

    /**
     * Canonical paths resolve ".." and symlinks. The trailing separator makes the prefix match
     * whole segments, so connetMe_audio2/x is not counted as inside connetMe_audio. An IOException
     * counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String basePath = (dir != null ? dir : new File("")).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sets the search order for findInIncomingDirs: subfolders first and Downloads itself last.
     * None of them are created here, so a missing one simply fails the exists checks.
     */
    public static File[] getAllIncomingMediaDirs() {
        File base = getBaseDownloadsDir();
        return new File[]{
                new File(base, "connetMe_image"),
                new File(base, "connetMe_sticker"),
                new File(base, "connetMe_gif"),
                new File(base, "connetMe_audio"),
                new File(base, "connetMe_video"),
                base
        };
    }

    /**
     * Returns the first non-empty match. In each folder it tries the cleaned name, then
     * "original_" plus the cleaned name, then the raw name when it differs. If cleaning throws,
     * the raw name is used for every check.
     */
    public static File findInIncomingDirs(String fileName) {
        if (fileName == null || fileName.isEmpty()) return null;
        
        String cleanTargetName = fileName;
        try {
            cleanTargetName = ChatImageHelper.getCleanFileName(fileName);
        } catch (Throwable t) {
            // Ignore clean errors
        }

        String originalTargetName = "original_" + cleanTargetName;

        for (File dir : getAllIncomingMediaDirs()) {
            if (dir == null) continue;

            // 1. Try direct requested name
            File fileCheck = new File(dir, cleanTargetName);
            if (isInsideDir(dir, fileCheck) && fileCheck.exists() && fileCheck.length() > 0) return fileCheck;

            // 2. Try original variant
            File fileOriginal = new File(dir, originalTargetName);
            if (isInsideDir(dir, fileOriginal) && fileOriginal.exists() && fileOriginal.length() > 0) return fileOriginal;
            
            // 3. Try raw fileName if different
            if (!cleanTargetName.equals(fileName)) {
                fileCheck = new File(dir, fileName);
                if (isInsideDir(dir, fileCheck) && fileCheck.exists() && fileCheck.length() > 0) return fileCheck;
            }
        }
        return null;
    }
}
