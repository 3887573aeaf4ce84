/*
 * Prepares chat media for sending by writing compressed copies into the app's internal files
 * directory and returning each with a small Base64 JPEG preview. Images are decoded for bounds
 * only, subsampled with calculateInSampleSize, decoded as RGB_565 and turned upright with the EXIF
 * helpers. They are then capped at 1280px on the long side and saved as WEBP, and the final bitmap
 * feeds generateSmallThumbnail4k before it is recycled. Videos get a bitrate derived from duration
 * and size, then go through a chain that tries a transcode, then a trim, then a plain copy. Output
 * names come from the cleaned target name, so reusing a name overwrites the earlier file.
 */
package com.evdedex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ChatMediaCompressor {

    private static final String TAG = "ChatMediaCompressor";
    // Ukuran maksimum thumbnail kecil
    public static final int MAX_THUMBNAIL_BYTES = 2 * 1024; // 2 KB

    /**
     * Membaca tag orientasi EXIF pada file dan mengembalikan derajat rotasinya (0/90/180/270).
     */
    public static int getExifRotationDegrees(File file) {
        // A null or missing file yields 0, which callers treat as no rotation.
        if (file == null || !file.exists()) return 0;
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations map to degrees. Mirrored or transposed orientations,
            // unreadable EXIF data and any exception all fall through to 0.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) return 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) return 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Memutar bitmap sesuai orientasi EXIF file agar tegak.
     */
    public static Bitmap rotateBitmapIfRequired(Bitmap img, File file) {
        if (img == null || file == null) return img;
        int rotationDegrees = getExifRotationDegrees(file);
        // With nothing to rotate, the same bitmap instance goes back untouched.
        if (rotationDegrees == 0) return img;
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegrees);
            Bitmap rotatedBitmap = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
            // The input is recycled only when a distinct bitmap came back, so callers must drop
            // their old reference and use the returned one, as both compressors do by reassigning.
            if (rotatedBitmap != img) {
                img.recycle();
            }
            return rotatedBitmap;
        } catch (Throwable ignored) {}
        // On any failure the original bitmap is returned unrotated and still usable.
        return img;
    }

    /**
     * Menghitung pembagi skala (inSampleSize) guna menghemat memori saat decode.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        if (options == null) return 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Undecodable bounds give a divisor of 8 instead of 1. A request size of zero or less
        // gives 1, meaning no subsampling.
        if (height <= 0 || width <= 0) return 8;
        if (reqWidth <= 0 || reqHeight <= 0) return 1;

        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // The divisor doubles while either halved side still reaches the request. Example,
            // 4000x3000 against 1280x1280: the halves are 2000 and 1500, and 2000 >= 1280 moves
            // the divisor to 2. Then 1000 and 750 are both below 1280, so the loop stops and the
            // decode comes out at 2000x1500.
            while ((halfHeight / inSampleSize) >= reqHeight || (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return Math.max(1, inSampleSize);
    }

    /**
     * Mengompres gambar ke WEBP dengan sisi terpanjang maksimum 1280px,
     * beserta thumbnail Base64 kecil.
     */
    public static ChatImageHelper.WebpCompressionResult compressImageToWebpMax1920(Context ctx, File origFile, String targetBaseName) {
        // Returns null for a missing or empty source, and every later failure also ends in null
        // rather than a thrown exception.
        if (origFile == null || !origFile.exists() || origFile.length() == 0) return null;
        Bitmap bmp = null;
        Bitmap scaledBmp = null;
        try {
            // 1. Baca metadata dimensi gambar sumber
            BitmapFactory.Options boundsOpt = new BitmapFactory.Options();
            boundsOpt.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this pass fills only outWidth and outHeight and
            // allocates no pixels. The same Options object is then reused for the real decode.
            BitmapFactory.decodeFile(origFile.getAbsolutePath(), boundsOpt);
            int origW = boundsOpt.outWidth;
            int origH = boundsOpt.outHeight;
            if (origW <= 0 || origH <= 0) return null;

            // 2. Hitung dan baca sampel bitmap ke RAM
            int maxDim = 1280; // Panjang sisi maksimum
            boundsOpt.inSampleSize = calculateInSampleSize(boundsOpt, maxDim, maxDim);
            boundsOpt.inJustDecodeBounds = false;
            // RGB_565 has no alpha channel, so transparent areas of the source are not kept in the
            // output.
            boundsOpt.inPreferredConfig = Bitmap.Config.RGB_565; // 50% Hemat Memori
            bmp = BitmapFactory.decodeFile(origFile.getAbsolutePath(), boundsOpt);
            if (bmp == null) return null;

            // 3. Rotasikan fisik pixel bitmap di RAM sesuai EXIF
            bmp = rotateBitmapIfRequired(bmp, origFile);
            // Dimensions are read after rotation, so the 1280 cap below applies to the upright
            // width and height.
            int currentW = bmp.getWidth();
            int currentH = bmp.getHeight();

            // 4. Skalakan agar sisi terpanjang maksimum 1280px
            int targetW = currentW;
            int targetH = currentH;
            // Example: a 2000x1500 decode is landscape, so targetW becomes 1280 and targetH
            // becomes (int)(1280 * 0.75) = 960. Images already within 1280 on both sides skip
            // scaling.
            if (currentW > maxDim || currentH > maxDim) {
                if (currentW > currentH) {
                    targetW = maxDim;
                    targetH = (int) (maxDim * ((float) currentH / currentW));
                } else {
                    targetH = maxDim;
                    targetW = (int) (maxDim * ((float) currentW / currentH));
                }
                scaledBmp = Bitmap.createScaledBitmap(bmp, Math.max(1, targetW), Math.max(1, targetH), true);
                // createScaledBitmap can return the same instance when the size already matches,
                // so the old bitmap is recycled only when a new one was made.
                if (scaledBmp != bmp) {
                    bmp.recycle();
                    bmp = scaledBmp;
                }
            }

            // 5. Kompresi WEBP
            Bitmap.CompressFormat webpFormat;
            // WEBP_LOSSY exists only from API 30, and earlier releases fall back to the plain WEBP
            // constant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                webpFormat = Bitmap.CompressFormat.WEBP_LOSSY;
            } else {
                webpFormat = Bitmap.CompressFormat.WEBP;
            }

            String cleanBase = ChatImageHelper.getCleanFileName(targetBaseName);
            int dotIdx = cleanBase.lastIndexOf('.');
            // Only the last extension of the cleaned name is stripped: "photo.final.jpg" becomes
            // "photo.final" and is saved as compressed_photo.final.webp, while a name without a
            // dot is kept whole.
            if (dotIdx != -1) cleanBase = cleanBase.substring(0, dotIdx);
            String compressedFileName = "compressed_" + cleanBase + ".webp";
            
            // Simpan di direktori internal /files/
            File compressedFile = new File(ctx.getFilesDir(), compressedFileName);
            // FileOutputStream truncates any earlier file of the same name, and try-with-resources
            // closes the stream even if compress throws.
            try (FileOutputStream fos = new FileOutputStream(compressedFile)) {
                bmp.compress(webpFormat, 75, fos);
                fos.flush();
            }

            // The size is read from disk after the stream has closed, so it reflects the WEBP that
            // was actually written.
            long compressedSize = compressedFile.length();
            
            // 6. Buat thumbnail BASE64 kecil
            String thumbBase64 = generateSmallThumbnail4k(ctx, bmp, cleanBase);

            // The thumbnail has to be made before this recycle, because generateSmallThumbnail4k
            // returns an empty string for a recycled bitmap.
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
                bmp = null;
            }

            return new ChatImageHelper.WebpCompressionResult(compressedFile, thumbBase64, compressedSize, compressedFileName);

        } catch (Throwable e) {
            Log.e(TAG, "WEBP Compression error: " + e.getMessage(), e);
            // After scaling, bmp and scaledBmp can be the same object, and the isRecycled checks
            // keep the second recycle from touching an already recycled bitmap.
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
            if (scaledBmp != null && !scaledBmp.isRecycled()) {
                scaledBmp.recycle();
            }
            System.gc();
        }
        return null;
    }

    /**
     * Kompresi video ke 480x854 dengan bitrate adaptif (180 - 420 Kbps).
     * Video chat dibatasi maksimum 30 detik.
     */
    public static ChatImageHelper.VideoCompressionResult compressVideoToAdaptiveQuality(Context ctx, File origVideoFile, String targetBaseName, boolean isVideoChat) {
        // Sources under 1024 bytes are rejected with null, the same threshold used below to decide
        // whether an output counts as valid.
        if (origVideoFile == null || !origVideoFile.exists() || origVideoFile.length() < 1024) return null;
        try {
            String cleanBase = ChatImageHelper.getCleanFileName(targetBaseName);
            int dotIdx = cleanBase.lastIndexOf('.');
            if (dotIdx != -1) cleanBase = cleanBase.substring(0, dotIdx);
            
            String compressedFileName = "compressed_" + cleanBase + ".mp4";
            File compressedOutFile = new File(ctx.getFilesDir(), compressedFileName);

            // Baca durasi video sumber
            long durationMs = CameraRecorder.dapatkanDurasiVideoMs(origVideoFile);
            long endMs;
            // An unknown duration (zero or negative) falls back to 30 s for chat or 60 s
            // otherwise. A known duration is used whole, except that chat clips are then capped at
            // 30 s.
            if (durationMs > 0) {
                endMs = durationMs; // Gunakan durasi asli penuh
            } else {
                endMs = isVideoChat ? 30000L : 60000L; // Default fallback 30s chat / 60s status
            }

            if (isVideoChat) {
                endMs = Math.min(endMs, 30000L); // Video chat maksimum 30 detik
            }
            // Flooring at one second keeps the bitrate division below finite.
            double durationSec = Math.max(1.0, endMs / 1000.0);

            long sourceFileBytes = origVideoFile.length();

            long maxTargetBytes = Math.max(350000L, sourceFileBytes / 2L); // Minimal 350 KB atau setengah ukuran sumber
            long targetBits = maxTargetBytes * 8L;
            // Example: a 10,000,000-byte, 30 s chat clip targets 5,000,000 bytes, which is
            // 40,000,000 bits / 30 = 1,333,333, minus 48,000 gives 1,285,333, clamped down to
            // 420,000. A 500,000-byte, 20 s clip hits the 350,000-byte floor: 2,800,000 / 20 -
            // 48,000 = 92,000, clamped up to 180,000.
            int targetBitrate = (int) (targetBits / durationSec) - 48000; // Kurangi margin audio 48Kbps
            targetBitrate = Math.max(180000, Math.min(420000, targetBitrate)); // Batasi bitrate 180 - 420 Kbps

            // Transcode via EGL Surface MediaCodec
            boolean transcodeSuccess = StatusVideoEngine.transcodeVideoWithEglSurface(
                    origVideoFile, 0, endMs, false, durationSec, 480, 854, targetBitrate, 
                    isVideoChat, null, compressedOutFile
            );
            // An output under 1024 bytes counts as a failure just like a false return. A trim of
            // the same 0..endMs range comes next, and an untrimmed copy of the source is the last
            // resort, so the result can then run longer than endMs.
            if (!transcodeSuccess || !compressedOutFile.exists() || compressedOutFile.length() < 1024) {
                // Jika transcode gagal, potong video; jika masih gagal, salin file asli
                boolean cutSuccess = VideoCutterEngine.potongVideoPresisi(origVideoFile, compressedOutFile, 0, endMs, false, null);
                if (!cutSuccess || !compressedOutFile.exists() || compressedOutFile.length() < 1024) {
                    ThemeHelper.copyFile(origVideoFile, compressedOutFile);
                }
            }

            // Jika hasil kompresi tidak lebih kecil dari file aslinya, gunakan file aslinya
            if (compressedOutFile.exists() && compressedOutFile.length() >= origVideoFile.length()) {
                // Whenever compression did not shrink the file, the output is overwritten with the
                // source, which also discards any 30 s chat trim.
                ThemeHelper.copyFile(origVideoFile, compressedOutFile);
            }

            // Thumbnail BASE64 kecil untuk pratinjau
            File thumbFile = new File(ctx.getFilesDir(), "thumb_" + cleanBase);
            // The preview is taken from whichever branch produced the final output file.
            String thumbBase64 = StatusVideoEngine.generateVideoChatThumbnail4k(ctx, compressedOutFile, thumbFile);

            // The size is read only after every possible replacement above, so it matches the
            // returned file.
            long compressedSize = compressedOutFile.length();
            return new ChatImageHelper.VideoCompressionResult(compressedOutFile, thumbBase64, compressedSize, compressedFileName);

        } catch (Throwable e) {
            Log.e(TAG, "Video Compression error: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Membuat thumbnail JPEG kecil (maks 120px, sekitar 2 KB) dari bitmap,
     * menyimpannya secara lokal dan mengembalikannya sebagai String Base64.
     */
    public static String generateSmallThumbnail4k(Context ctx, Bitmap sourceBmp, String cleanBaseName) {
        // A null or recycled input gives an empty string, as does any throwable below, so callers
        // never receive null.
        if (sourceBmp == null || sourceBmp.isRecycled()) return "";
        try {
            int thumbMaxDim = 120; // Sangat kecil
            int origW = sourceBmp.getWidth();
            int origH = sourceBmp.getHeight();
            int tW = thumbMaxDim;
            int tH = thumbMaxDim;
            // The long side always becomes 120, so smaller sources are enlarged. Example: 1280x960
            // gives 120 x (int)(120 * 0.75) = 90, and a square takes the else branch and becomes
            // 120x120.
            if (origW > origH) {
                tH = Math.max(1, (int) (thumbMaxDim * ((float) origH / origW)));
            } else {
                tW = Math.max(1, (int) (thumbMaxDim * ((float) origW / origH)));
            }

            Bitmap thumbBmp = Bitmap.createScaledBitmap(sourceBmp, tW, tH, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int quality = 50;
            thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            
            // Qualities 50, 40, 30, 20 and 10 are tried in turn, stopping at the first output
            // within the limit.
            while (baos.size() > MAX_THUMBNAIL_BYTES && quality > 10) {
                baos.reset();
                quality -= 10;
                thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }

            // If quality 10 is still too large, a 2/3-size copy (120 becomes 80) is encoded once
            // at quality 35 and kept whatever its size.
            if (baos.size() > MAX_THUMBNAIL_BYTES) {
                baos.reset();
                Bitmap micro = Bitmap.createScaledBitmap(thumbBmp, Math.max(1, tW * 2 / 3), Math.max(1, tH * 2 / 3), true);
                micro.compress(Bitmap.CompressFormat.JPEG, 35, baos);
                if (micro != thumbBmp) micro.recycle();
            }

            byte[] thumbBytes = baos.toByteArray();
            baos.close();
            // createScaledBitmap hands back the source itself when it already has the target size,
            // and the caller's bitmap must not be recycled here.
            if (thumbBmp != sourceBmp) thumbBmp.recycle();

            // Simpan juga salinan lokal
            File localThumb = new File(ctx.getFilesDir(), "thumb_" + cleanBaseName);
            // Writes thumb_ plus the base name. A failed write is ignored and the Base64 string is
            // still returned.
            try (FileOutputStream fos = new FileOutputStream(localThumb)) {
                fos.write(thumbBytes);
                fos.flush();
            } catch (Exception ignored) {}

            // NO_WRAP yields a single string with no line breaks.
            return Base64.encodeToString(thumbBytes, Base64.NO_WRAP);
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Membuat file thumbnail JPEG kecil (maks 120px).
     */
    public static File compressImageToThumbnail(Context ctx, File origFile, String targetName) {
        // Returns null for a missing or empty source, a failed decode or any Exception. The
        // finally block recycles the bitmaps on every path.
        if (origFile == null || !origFile.exists() || origFile.length() == 0) return null;
        Bitmap bmp = null;
        Bitmap scaled = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(origFile.getAbsolutePath(), opt);
            // The bounds are not checked first, so unreadable dimensions simply give a sample size
            // of 8.
            opt.inSampleSize = calculateInSampleSize(opt, 160, 160);
            opt.inJustDecodeBounds = false;
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            bmp = BitmapFactory.decodeFile(origFile.getAbsolutePath(), opt);
            if (bmp == null) return null;
            bmp = rotateBitmapIfRequired(bmp, origFile);

            int maxDim = 120;
            int origW = bmp.getWidth();
            int origH = bmp.getHeight();
            int targetW = origW;
            int targetH = origH;
            // Unlike generateSmallThumbnail4k, images already within 120px keep their size instead
            // of being enlarged.
            if (origW > maxDim || origH > maxDim) {
                if (origW > origH) {
                    targetW = maxDim;
                    targetH = Math.max(1, (int) (maxDim * ((float) origH / origW)));
                } else {
                    targetH = maxDim;
                    targetW = Math.max(1, (int) (maxDim * ((float) origW / origH)));
                }
            }
            // With unchanged dimensions this may return bmp itself, which the finally block checks
            // before recycling.
            scaled = Bitmap.createScaledBitmap(bmp, targetW, targetH, true);
            String cleanTarget = ChatImageHelper.getCleanFileName(targetName);
            File thumbFile = new File(ctx.getFilesDir(), "thumb_" + cleanTarget);

            int quality = 50;
            while (true) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                // The decrement happens inside the test, so qualities 50, 40, 30 and 20 are
                // encoded. If 20 is still too large, quality drops to 10 without re-encoding, and
                // the quality-20 bytes go on to the fallback check below.
                if (baos.size() > 2 * 1024 && (quality -= 10) > 10) continue;
                // If the output is still over 2048 bytes, a 2/3-size copy at quality 35 replaces
                // it, with no further size check.
                if (baos.size() > 2 * 1024) {
                    baos.reset();
                    Bitmap micro = Bitmap.createScaledBitmap(scaled, Math.max(1, targetW * 2 / 3), Math.max(1, targetH * 2 / 3), true);
                    micro.compress(Bitmap.CompressFormat.JPEG, 35, baos);
                    if (micro != scaled) micro.recycle();
                }
                // Unlike compressImageToWebpMax1920, the cleaned target name keeps its extension
                // in the file name.
                try (FileOutputStream fos = new FileOutputStream(thumbFile)) {
                    fos.write(baos.toByteArray());
                    fos.flush();
                }
                baos.close();
                // The loop always ends after one write; only the continue above repeats it.
                break;
            }
            
            // Simpan salinan thumbnail dengan nama thumb_compressed_
            File thumbFileComp = new File(ctx.getFilesDir(), "thumb_compressed_" + cleanTarget + "_webp");
            try {
                // A failed copy is ignored, and the primary thumbnail file is still returned.
                ThemeHelper.copyFile(thumbFile, thumbFileComp);
            } catch (Exception ignored) {}

            return thumbFile;
        } catch (Exception e) {
            return null;
        } finally {
            // Skipping scaled when it is bmp prevents the same bitmap from being recycled twice.
            if (scaled != null && scaled != bmp) {
                scaled.recycle();
            }
            if (bmp != null) {
                bmp.recycle();
            }
            System.gc();
        }
    }
}
