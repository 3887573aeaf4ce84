/*
 * Decides whether a file may be accepted as audio or video by looking only at its leading bytes,
 * never decoding it. isAllowedAndSafeMedia requires at least 128 bytes and then opens the file
 * twice. containsDangerousBinaryPayload rejects executable and script prefixes first. Only files
 * that pass it reach validateStrictHeader, which accepts an ID3 tag, MP3 frame sync, RIFF, EBML,
 * fLaC or OggS at offset 0, or a known ISO box type at offset 4. Both checks fail closed: a read
 * error ends in rejection.
 */
package com.evdedex;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StrictMediaValidator {
    private static final String TAG = "StrictMediaValidator";

    /**
     * Each signature is compared from offset 0 by isMatchingHeader. WAV_HEADER holds only the four
     * RIFF bytes, so any file starting with RIFF passes that check.
     */
    private static final byte[] MP3_ID3_HEADER = new byte[] { 0x49, 0x44, 0x33 }; // "ID3"
    private static final byte[] WAV_HEADER = new byte[] { 0x52, 0x49, 0x46, 0x46 }; // "RIFF"
    private static final byte[] MKV_HEADER = new byte[] { 0x1A, 0x45, (byte)0xDF, (byte)0xA3 }; // EBML Header
    private static final byte[] FLAC_HEADER = new byte[] { 0x66, 0x4C, 0x61, 0x43 }; // "fLaC"
    private static final byte[] OGG_HEADER = new byte[] { 0x4F, 0x67, 0x67, 0x53 }; // "OggS"

    /**
     * Returns true only when the file exists, has at least 128 bytes, has none of the executable
     * or script prefixes, and starts with one of the allowed media signatures.
     */
    public static boolean isAllowedAndSafeMedia(Context context, File mediaFile) {
        if (mediaFile == null || !mediaFile.exists() || mediaFile.length() < 128) {
            return false;
        }

        if (containsDangerousBinaryPayload(mediaFile)) {
            Log.w(TAG, "Validation Failed: File contains dangerous executable binary header.");
            return false;
        }

        if (!validateStrictHeader(mediaFile)) {
            Log.w(TAG, "Validation Failed: File binary structure is not an allowed media format.");
            return false;
        }

        return true;
    }

    private static boolean validateStrictHeader(File file) {
        byte[] headerBytes = new byte[16];
        try (InputStream is = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(is)) {
            
            // A single read may fill fewer than 16 bytes. The read >= 4 guard matters because
            // isMatchingHeader compares up to 4 bytes without looking at the count.
            int read = bis.read(headerBytes);
            if (read < 4) return false;

            // Check MP3 (ID3 or Frame Sync 0xFFEx)
            if (isMatchingHeader(headerBytes, MP3_ID3_HEADER, 3)) return true;
            // Frame sync needs 0xFF first and the top three bits of the second byte set. For
            // example, 0xFF 0xFB passes because 0xFB & 0xE0 equals 0xE0.
            if ((headerBytes[0] & 0xFF) == 0xFF && (headerBytes[1] & 0xE0) == 0xE0) return true; // MP3 frame sync

            // Check WAV ("RIFF")
            if (isMatchingHeader(headerBytes, WAV_HEADER, 4)) return true;

            // Check MKV (EBML)
            if (isMatchingHeader(headerBytes, MKV_HEADER, 4)) return true;

            // Check FLAC ("fLaC")
            if (isMatchingHeader(headerBytes, FLAC_HEADER, 4)) return true;

            // Check OGG ("OggS")
            if (isMatchingHeader(headerBytes, OGG_HEADER, 4)) return true;

            // Check MP4/M4A/MOV Boxes (ftyp, moov, mdat, free, skip, wide)
            if (read >= 12) {
                // The box type follows the 4-byte box size, so it is read from bytes 4 to 7. The
                // comparison ignores case, so "FTYP" also passes.
                String type = new String(headerBytes, 4, 4, StandardCharsets.US_ASCII);
                if ("ftyp".equalsIgnoreCase(type) || "moov".equalsIgnoreCase(type) ||
                    "mdat".equalsIgnoreCase(type) || "free".equalsIgnoreCase(type) ||
                    "skip".equalsIgnoreCase(type) || "wide" .equalsIgnoreCase(type)) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            Log.e(TAG, "Failed to validate media file header: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns true, meaning reject, when fewer than 4 bytes can be read or an IOException occurs.
     * Only the first read of up to 512 bytes is inspected, and the text checks use at most 64 of
     * those bytes.
     */
    public static boolean containsDangerousBinaryPayload(File file) {
        byte[] buffer = new byte[512];
        try (InputStream is = new FileInputStream(file)) {
            int read = is.read(buffer);
            if (read < 4) return true;

            // 1. Check for PE Executable Signature ("MZ" / 0x4D 0x5A)
            if (buffer[0] == 0x4D && buffer[1] == 0x5A) return true;

            // 2. Check for ELF Executable Signature (0x7F 'E' 'L' 'F')
            if (buffer[0] == 0x7F && buffer[1] == 0x45 && buffer[2] == 0x4C && buffer[3] == 0x46) return true;

            // 3. Check for Shell Script ("#!/bin/") or PHP ("<?php") Signature
            String fileStart = new String(buffer, 0, Math.min(read, 64), StandardCharsets.US_ASCII).toLowerCase();
            // The prefix was lowercased, so "#!/BIN/", "<?PHP" and "<SCRIPT" are caught too.
            // Matches count only at byte 0.
            if (fileStart.startsWith("#!/bin/") || fileStart.startsWith("<?php")) return true;

            // 4. Check for a leading HTML script tag
            if (fileStart.startsWith("<script")) return true;

            return false;
        } catch (IOException e) {
            Log.e(TAG, "Error checking binary payload: " + e.getMessage());
            return true;
        }
    }

    /**
     * Compares the first length bytes with no bounds check. Callers stay within range by passing
     * at most 4 against the 16-byte buffer after the read >= 4 guard.
     */
    private static boolean isMatchingHeader(byte[] fileHeader, byte[] targetHeader, int length) {
        for (int i = 0; i < length; i++) {
            if (fileHeader[i] != targetHeader[i]) {
                return false;
            }
        }
        return true;
    }
}
