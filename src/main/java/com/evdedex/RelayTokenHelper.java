package com.evdedex;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;

/**
 * RelayTokenHelper — Menghitung relay routing token dari public key.
 *
 * Token = hex(SHA-256(publicKeyBytes)[0:16])
 */
public class RelayTokenHelper {

    private static final String TAG = "RelayTokenHelper";
    private static final int TOKEN_HEX_LEN = 32; // 16 bytes = 32 hex chars

    /**
     * Hitung token routing dari public key sendiri.
     *
     * @param ctx Android Context
     * @return Token hex 32 chars, atau null kalau gagal
     */
    public static String getMyRelayToken(Context ctx) {
        try {
            String pemPublicKey = SecurityHelper.getMyPublicKeyPEM(ctx);
            return computeRelayToken(pemPublicKey);
        } catch (Exception e) {
            Log.e(TAG, "Gagal menghitung relay token sendiri", e);
            return null;
        }
    }

    /**
     * Hitung token routing peer dari public key yang tersimpan di database.
     *
     * @param ctx    Android Context
     * @param peerId ID peer
     * @return Token hex 32 chars, atau null kalau public key peer belum ada
     */
    public static String getRelayTokenForPeer(Context ctx, String peerId) {
        if (ctx == null || peerId == null) return null;
        try {
            LocalRepo repo = LocalRepo.getInstance(ctx);
            String peerPemKey = repo.getContactPublicKey(peerId);
            // A missing or empty stored key returns null without logging, unlike a failure, which
            // is logged.
            if (peerPemKey == null || peerPemKey.isEmpty()) {
                return null;
            }
            return computeRelayToken(peerPemKey);
        } catch (Exception e) {
            Log.e(TAG, "Gagal menghitung relay token untuk " + peerId, e);
            return null;
        }
    }

    /**
     * Core computation: hash SHA-256 dari public key bytes, ambil 16 byte pertama,
     * encode ke hex string 32 karakter.
     *
     * @param publicKeyPemOrBase64 Public key dalam format PEM atau Base64
     * @return Hex string 32 chars
     */
    public static String computeRelayToken(String publicKeyPemOrBase64) {
        if (publicKeyPemOrBase64 == null || publicKeyPemOrBase64.trim().isEmpty()) {
            return null;
        }
        try {
            String normalized = normalizePublicKey(publicKeyPemOrBase64);
            if (normalized == null) return null;

            // Decode ke raw bytes
            byte[] keyBytes = Base64.decode(normalized, Base64.NO_WRAP);
            if (keyBytes == null || keyBytes.length == 0) return null;

            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // The hash covers the decoded key bytes, so the PEM and bare Base64 forms of one key
            // give the same token.
            byte[] hash = sha256.digest(keyBytes);

            StringBuilder sb = new StringBuilder(TOKEN_HEX_LEN);
            final String HEXCHARS = "0123456789abcdef";
            // Even i takes the high nibble of hash[i/2] and odd i the low one, so byte 0xA7 gives
            // "a7". SHA-256 yields 64 hex chars, so TOKEN_HEX_LEN cuts it to the first 16 bytes.
            for (int i = 0; i < TOKEN_HEX_LEN && i < hash.length * 2; i++) {
                int b = hash[i / 2] & 0xff;
                sb.append(HEXCHARS.charAt(i % 2 == 0 ? (b >> 4) : (b & 0xf)));
            }
            return sb.toString();

        } catch (Exception e) {
            Log.e(TAG, "Gagal compute relay token", e);
            return null;
        }
    }

    // Normalkan ke Base64 murni: buang PEM header/footer dan whitespace
    private static String normalizePublicKey(String input) {
        // Headers are stripped before whitespace is removed, because the markers contain spaces
        // and would no longer match afterwards.
        String raw = input.trim()
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace("-----BEGIN RSA PUBLIC KEY-----", "")
                .replace("-----END RSA PUBLIC KEY-----", "")
                .replaceAll("\\s+", "");
        // Only padded Base64 is accepted. Unpadded input whose length is not a multiple of 4
        // yields null, not a token.
        if (raw.matches("^[A-Za-z0-9+/=]+$") && raw.length() % 4 == 0) {
            return raw;
        }
        return null;
    }

}
