package com.evdedex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * StrictImageValidator: image security and integrity scanning module.
 * <p>
 * This component inspects incoming image files at the binary layer. It reads the first
 * 12 bytes of the file header to enforce strict magic number matching (PNG, JPEG,
 * WEBP, GIF, BMP, HEIC), preventing executable, script, or
 * other malformed files from bypassing extension-only checks.
 * <p>
 * Additionally, it performs a structural sanity decoding integrity pass via
 * Android Bitmap factories, verifying dimensions and layout parameters of the image
 * to detect decompression bombs (dimensions above 16384 pixels) or truncated files.
 */
public class StrictImageValidator {
    private static final String TAG = "StrictImageValidator";

    // Matching Signatures / Magic Numbers for Common Supported Formats:
    private static final byte[] PNG_HEADER = new byte[]{ (byte)0x89, 0x50, 0x4E, 0x47 }; // .PNG
    private static final byte[] JPEG_HEADER = new byte[]{ (byte)0xFF, (byte)0xD8, (byte)0xFF }; // .JPG/.JPEG
    private static final byte[] GIF_HEADER = new byte[]{ 0x47, 0x49, 0x46, 0x38 }; // .GIF (GIF87a or GIF89a)
    private static final byte[] BMP_HEADER = new byte[]{ 0x42, 0x4D }; // .BMP
    
    // WEBP: Starts with "RIFF" at offset 0, and contains "WEBP" at offset 8
    private static final byte[] RIFF_HEADER = new byte[]{ 0x52, 0x49, 0x46, 0x46 }; // RIFF
    private static final byte[] WEBP_TAG = new byte[]{ 0x57, 0x45, 0x42, 0x50 }; // WEBP

    // HEIC: Starts with "ftyp" at offset 4, and contains specific brands (heic, heix, hevc, hevx, etc.) at offset 8
    private static final byte[] FTYP_TAG = new byte[]{ 0x66, 0x74, 0x79, 0x70 }; // ftyp

    /**
     * Enforces a strict binary validation across both header verification and actual bitmap decoding stream structure.
     *
     * @param context  App context.
     * @param imageFile Target image file to verify.
     * @return true if the file is a safe, un-spoofed, and valid image; false otherwise.
     */
    public static boolean isAllowedAndSafeImage(Context context, File imageFile) {
        // Files under 12 bytes are refused before any read, because the WEBP and HEIC checks below
        // need bytes 8 to 11.
        if (imageFile == null || !imageFile.exists() || imageFile.length() < 12) {
            return false;
        }

        // Step 1: Validate Header Magic Number Signature (Fail-Closed)
        if (!validateStrictHeader(imageFile)) {
            Log.w(TAG, "Validation Failed: File header is not a valid JPG, BMP, PNG, WEBP, GIF, or HEIC format.");
            return false;
        }

        // Step 2: Run deeper binary structure sanity validation (Decoder Reading the stream block)
        return validateImageStructure(imageFile);
    }

    /**
     * Reads the header bytes from the file and matches them against the supported formats.
     */
    private static boolean validateStrictHeader(File file) {
        byte[] headerBytes = new byte[12];
        try (InputStream is = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(is)) {
            
            // One read may return fewer than 12 bytes even for a longer file, so every matcher
            // gets the actual count and never compares unfilled bytes.
            int read = bis.read(headerBytes);
            if (read < 2) return false;

            // 1. Check PNG
            if (isMatchingHeader(headerBytes, PNG_HEADER, 4, read)) return true;
            
            // 2. Check JPEG / JPG
            if (isMatchingHeader(headerBytes, JPEG_HEADER, 3, read)) return true;
            
            // 3. Check GIF
            if (isMatchingHeader(headerBytes, GIF_HEADER, 4, read)) return true;
            
            // 4. Check BMP
            if (isMatchingHeader(headerBytes, BMP_HEADER, 2, read)) return true;
            
            // 5. Check WEBP (RIFF header + WEBP tag at offset 8)
            if (read >= 12 && isMatchingHeader(headerBytes, RIFF_HEADER, 4, read)) {
                // WEBP needs both RIFF at offset 0 and this tag at offset 8; a RIFF file with any
                // other tag falls through and is rejected.
                if (isMatchingHeaderAt(headerBytes, WEBP_TAG, 8, read)) {
                    return true;
                }
            }
            
            // 6. Check HEIC / HEIF (ftyp header at offset 4 + brands at offset 8)
            if (read >= 12 && isMatchingHeaderAt(headerBytes, FTYP_TAG, 4, read)) {
                // Bytes 8 to 11 are lowercased, so an upper-case brand matches the same list.
                String brand = new String(headerBytes, 8, 4, StandardCharsets.US_ASCII).toLowerCase();
                if (brand.equals("heic") || brand.equals("heix") || 
                    brand.equals("hevc") || brand.equals("hevx") ||
                    brand.equals("mif1") || brand.equals("msf1") || brand.equals("heif")) {
                    return true;
                }
            }
            
            // Anything that matched no signature fails closed.
            return false;
        } catch (IOException e) {
            Log.e(TAG, "Failed to read image file header: " + e.getMessage());
            return false;
        }
    }

    /**
     * Verifies the actual structure/integrity of the image: a bounds-only pass first,
     * then a downsampled full decode so the whole bitmap is never loaded at full size.
     */
    private static boolean validateImageStructure(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass returns no bitmap and allocates no pixels, but fills outWidth, outHeight and
        // outMimeType.
        options.inJustDecodeBounds = true; // Read dimensions and header stats only!

        // The second decode opens its own stream below because this one is already consumed by the
        // bounds pass.
        try (InputStream is = new FileInputStream(file)) {
            // Decode stream bounds only
            BitmapFactory.decodeStream(is, null, options);

            // A null MIME type means the decoder could not identify the format at all.
            String mimeType = options.outMimeType;
            // If dimensions are resolved to <= 0, or no mimeType is set, it's corrupted or malformed
            if (mimeType == null || options.outWidth <= 0 || options.outHeight <= 0) {
                Log.w(TAG, "Validation Failed: Image structure corrupted or fake dimensions.");
                return false;
            }

            // Ensure Mime type matches one of our allowed ones (sanity cross-check)
            if (!mimeType.equals("image/jpeg") && !mimeType.equals("image/png") && 
                !mimeType.equals("image/gif") && !mimeType.equals("image/bmp") && 
                !mimeType.equals("image/webp") && !mimeType.equals("image/heic") && 
                !mimeType.equals("image/x-ms-bmp") && !mimeType.equals("image/heif")) {
                Log.w(TAG, "Validation Failed: Disallowed MimeType: " + mimeType);
                return false;
            }

            // Protect against 16K resolution pixel/compression bombs:
            // If the resolution exceeds 16384x16384, it could cause Bitmap allocation OOM or size attacks.
            if (options.outWidth > 16384 || options.outHeight > 16384) {
                Log.w(TAG, "Validation Failed: Dimensions exceed 16K safety limit.");
                return false;
            }

            // Run actual complete decoding in a very memory-efficient way to guarantee full read integrity,
            // but downsample to minimize RAM pressure.
            options.inJustDecodeBounds = false;
            // The decoder downsamples each side by inSampleSize; a value of 4 turns 8000x6000 into
            // 2000x1500.
            options.inSampleSize = UIManager.calculateInSampleSize(options, 2048, 2048);
            // RGB_565 takes 2 bytes per pixel instead of 4, so a 2048x2048 decode needs 8 MiB
            // rather than 16 MiB.
            options.inPreferredConfig = Bitmap.Config.RGB_565; // Save memory

            try (InputStream safetyStream = new FileInputStream(file)) {
                Bitmap testBitmap = BitmapFactory.decodeStream(safetyStream, null, options);
                // A null bitmap means the full decode failed, and the method falls through to
                // return false.
                if (testBitmap != null) {
                    // The bitmap only proves the decode worked, so its pixel memory is released at
                    // once.
                    testBitmap.recycle();
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Anomaly detected during image stream decoding: " + e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Checks if the given header byte array contains target bytes at start index.
     */
    private static boolean isMatchingHeader(byte[] fileHeader, byte[] targetHeader, int length, int bytesRead) {
        // Without this guard, the zero-filled tail of the buffer could be compared as if it were
        // file data.
        if (bytesRead < length) return false;
        for (int i = 0; i < length; i++) {
            if (fileHeader[i] != targetHeader[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if target bytes match at a specific offset within the header.
     */
    private static boolean isMatchingHeaderAt(byte[] fileHeader, byte[] targetHeader, int offset, int bytesRead) {
        // The tag must end within the bytes read; a tag at offset 8 with length 4 needs at least
        // 12 bytes.
        if (bytesRead < offset + targetHeader.length) return false;
        for (int i = 0; i < targetHeader.length; i++) {
            if (fileHeader[offset + i] != targetHeader[i]) {
                return false;
            }
        }
        return true;
    }
}
