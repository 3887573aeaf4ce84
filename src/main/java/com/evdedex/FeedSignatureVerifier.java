package com.evdedex;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies the RSA signature on the signed canonical feed list. The public key
 * ships in the app as SubjectPublicKeyInfo PEM, loaded from assets/feed_public.pem.
 *
 * If the asset is missing, verification is skipped. If the asset exists but
 * cannot be parsed, verification fails closed.
 */
public final class FeedSignatureVerifier {
    private static final String TAG = "FeedSignatureVerifier";
    private static final String ASSET_NAME = "feed_public.pem";

    private static boolean loaded = false;
    // Whether the public key asset ships at all.
    private static boolean assetPresent = false;
    private static PublicKey publicKey = null;

    private FeedSignatureVerifier() {}

    private static synchronized void load(Context ctx) {
        if (loaded) return;
        loaded = true;
        try (InputStream in = ctx.getAssets().open(ASSET_NAME)) {
            assetPresent = true;
            byte[] buf = new byte[8192];
            int n = in.read(buf);
            // ASCII decode: the PEM base64 body is pure ASCII.
            if (n <= 0) { Log.e(TAG, ASSET_NAME + " is empty"); return; }
            String pem = new String(buf, 0, n, StandardCharsets.US_ASCII)
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s+", "");
            byte[] der = Base64.decode(pem, Base64.DEFAULT);
            publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(der));
        } catch (FileNotFoundException noFeedKeyYet) {
            // No public key shipped: feeds are accepted unsigned.
            assetPresent = false;
            publicKey = null;
        } catch (Exception e) {
            // The asset exists but can't be parsed: verification will fail closed.
            assetPresent = true;
            publicKey = null;
            Log.e(TAG, "Failed to load " + ASSET_NAME + ": " + e.getMessage());
        }
    }

    // Whether feed signing is active, i.e. a public key asset ships in feed_public.pem.
    // While no key ships, unsigned feeds are accepted (see verify below).
    public static boolean isConfigured(Context ctx) {
        load(ctx);
        return assetPresent;
    }

    // Verifies `signatureBase64` (SHA256withRSA) over the UTF-8 bytes of `canonical`.
    // Returns true when no public key asset ships.
    public static boolean verify(Context ctx, String canonical,
                                  String signatureBase64, String keyIdHex) {
        load(ctx);
        // No public key to verify against: unsigned feeds are accepted.
        if (!assetPresent) return true;
        if (publicKey == null) return false;  // present but unparseable: fail closed
        if (signatureBase64 == null || signatureBase64.isEmpty()) return false;
        // If a key id is given it must name the key we hold.
        if (keyIdHex != null && !keyIdHex.isEmpty()
                && !keyIdHex.equalsIgnoreCase(currentKeyId())) return false;
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(canonical.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signatureBase64, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e.getMessage());
            return false;
        }
    }

    // First 8 bytes of SHA-256 over the DER SPKI, as hex.
    private static String currentKeyId() {
        if (publicKey == null) return "";
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(publicKey.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8 && i < d.length; i++)
                sb.append(String.format("%02x", d[i] & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
