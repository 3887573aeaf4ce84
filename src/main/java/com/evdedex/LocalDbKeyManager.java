/*
 * Stores the SQLCipher passphrase, a random 64-character hex string, in SharedPreferences in two
 * wrapped forms: encrypted with an RSA key pair held in the Android Keystore, and encrypted with
 * AES-GCM under a key derived from a user PIN by PBKDF2. getDbKey creates and wraps the key on
 * first use and unwraps it afterwards. When unwrapping fails it throws KeystoreFailureException,
 * so callers can use recoverDbKeyWithPin and then storeDbKeyWithKeystore to wrap the key again. A
 * PIN blob is a 12-byte IV followed by the GCM ciphertext and tag, and its salt and iteration
 * count are stored beside it. Every public method except hasPinProtectedKey runs under one static
 * lock.
 */
package com.evdedex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Mengelola kunci database SQLCipher di dalam SQLite lokal.
 *
 * Strategi:
 * - Gunakan Android Keystore (RSA) sebagai KEK untuk mendekripsi kunci DB.
 * - Kunci DB hanya disimpan terenkripsi di SharedPreferences.
 */
public class LocalDbKeyManager {
    private static final String TAG = "LocalDbKeyManager";

    private static final String PREFS_NAME = "EvdeDexDbKeyPrefs";
    /**
     * Holds the Base64 RSA-wrapped key; when it is absent, getDbKey treats the call as a first run
     * and generates a new key.
     */
    private static final String PREF_KEY_KEYSTORE = "db_key_encrypted_v1";
    private static final String PREF_KEY_PIN = "db_key_pin_encrypted_v1";
    private static final String PREF_KEY_PIN_SALT = "db_key_pin_salt_v1";
    /**
     * Iteration count used to wrap the current PIN blob, so unwrapping derives the same key; when
     * it is absent the legacy count of 10,000 is assumed.
     */
    private static final String PREF_KEY_PIN_ITERS = "db_key_pin_iters_v1";

    /**
     * Alias of the RSA key pair that ensureRsaKeyPair creates once and that both Keystore cipher
     * helpers look up.
     */
    private static final String KEYSTORE_ALIAS = "evdedex_db_kek_v1";
    private static final String AES_GCM_TRANSFORM = "AES/GCM/NoPadding";
    /**
     * The padding must match the PKCS1 encryption padding declared when the key pair is generated.
     */
    private static final String RSA_TRANSFORM = "RSA/ECB/PKCS1Padding";
    private static final String KDF_ALGO = "PBKDF2WithHmacSHA256";
    /**
     * A 128-bit tag means GCM output is 16 bytes longer than its input.
     */
    private static final int GCM_TAG_LEN = 128;
    /**
     * The 12-byte IV is stored as the first bytes of the PIN blob, and recoverDbKeyWithPinInternal
     * splits it off again.
     */
    private static final int GCM_IV_LEN = 12;
    private static final int PIN_SALT_LEN = 16;
    /**
     * Count used for every new PIN wrap; initializePinProtection rewraps any blob stored with
     * fewer iterations.
     */
    private static final int PIN_KDF_ITERATIONS = 200_000;
    private static final int PIN_KDF_ITERATIONS_LEGACY = 10_000;
    /**
     * 256 bits gives a 32-byte AES key from derivePinKek.
     */
    private static final int AES_KEY_LEN_BITS = 256;

    /**
     * Java monitors are reentrant, so changePin and initializePinProtection can call getDbKey
     * while they already hold this lock.
     */
    private static final Object sLock = new Object();

    /**
     * Get SQLCipher passphrase for the local DB.
     */
    public static String getDbKey(Context context) {
        synchronized (sLock) {
            context = context.getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String encryptedB64 = prefs.getString(PREF_KEY_KEYSTORE, null);

            // A missing wrapped key is treated as a first run, including after clearStoredKey, and
            // a new passphrase is generated and wrapped.
            if (encryptedB64 == null) {
                return generateAndStoreNewKey(context, prefs);
            }

            try {
                byte[] encrypted = Base64.decode(encryptedB64, Base64.NO_WRAP);
                byte[] decrypted = decryptWithKeystore(encrypted);
                if (decrypted == null) {
                    throw new IllegalStateException("Keystore decrypt returned null");
                }
                return new String(decrypted, "UTF-8");
            } catch (Exception e) {
                android.util.Log.e(TAG, "Gagal mendekripsi kunci DB dari Keystore", e);
                throw new KeystoreFailureException("Database key unavailable. You can recover it using your PIN.", e);
            }
        }
    }

    public static boolean isKeystoreKeyAvailable(Context context) {
        synchronized (sLock) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String encryptedB64 = prefs.getString(PREF_KEY_KEYSTORE, null);
            // No stored blob counts as available because getDbKey would generate one instead of
            // failing.
            if (encryptedB64 == null) return true; // will create new key
            try {
                byte[] encrypted = Base64.decode(encryptedB64, Base64.NO_WRAP);
                // Runs a full decrypt only as a probe; the plaintext is discarded.
                decryptWithKeystore(encrypted);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Inisialisasi proteksi PIN untuk DB key.
     * Jika PIN sudah ada, fungsi ini akan re-wrap ke standard PBKDF2 iterations.
     */
    public static void initializePinProtection(Context context, String pin) {
        // A null, empty or whitespace-only PIN is ignored without any change.
        if (pin == null || pin.trim().isEmpty()) {
            return;
        }
        synchronized (sLock) {
            context = context.getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs.contains(PREF_KEY_PIN)) {
                // A blob stored without a count is read as the legacy 10,000 iterations, so it
                // falls below the threshold and gets rewrapped.
                int storedIters = prefs.getInt(PREF_KEY_PIN_ITERS, PIN_KDF_ITERATIONS_LEGACY);
                if (storedIters >= PIN_KDF_ITERATIONS) {
                    return;
                }
                try {
                    // Rewrapping needs the plaintext from the old blob; a wrong PIN throws here
                    // and is only logged, leaving the old blob untouched.
                    String dbKey = recoverDbKeyWithPinInternal(context, pin);
                    byte[] salt = new byte[PIN_SALT_LEN];
                    // Each wrap gets a fresh 16-byte salt, so the derived key changes even when
                    // the PIN stays the same.
                    new SecureRandom().nextBytes(salt);
                    byte[] encrypted = encryptWithPin(dbKey.getBytes("UTF-8"), pin, salt, PIN_KDF_ITERATIONS);
                    // Salt, blob and count are written in one edit so they stay consistent; apply
                    // persists asynchronously.
                    prefs.edit()
                        .putString(PREF_KEY_PIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                        .putString(PREF_KEY_PIN, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                        .putInt(PREF_KEY_PIN_ITERS, PIN_KDF_ITERATIONS)
                        .apply();
                    android.util.Log.i(TAG, "Proteksi PIN untuk kunci DB ditingkatkan ke iterasi " + PIN_KDF_ITERATIONS);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "Gagal meningkatkan proteksi PIN untuk kunci DB", e);
                }
                return;
            }
            try {
                // Takes the key through the Keystore path, which may generate a new DB key; a
                // KeystoreFailureException is caught below and only logged, so no PIN blob is
                // created.
                String dbKey = getDbKey(context);
                byte[] salt = new byte[PIN_SALT_LEN];
                new SecureRandom().nextBytes(salt);
                byte[] encrypted = encryptWithPin(dbKey.getBytes("UTF-8"), pin, salt, PIN_KDF_ITERATIONS);
                prefs.edit()
                    .putString(PREF_KEY_PIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                    .putString(PREF_KEY_PIN, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .putInt(PREF_KEY_PIN_ITERS, PIN_KDF_ITERATIONS)
                    .apply();
                android.util.Log.i(TAG, "Proteksi PIN untuk kunci DB berhasil dibuat");
            } catch (Exception e) {
                android.util.Log.e(TAG, "Gagal membuat proteksi PIN untuk kunci DB", e);
            }
        }
    }

    /**
     * Ganti PIN proteksi DB key.
     */
    public static boolean changePin(Context context, String oldPin, String newPin) {
        // A blank new PIN returns false; the old PIN is consulted only when the Keystore unwrap
        // fails.
        if (newPin == null || newPin.trim().isEmpty()) return false;
        synchronized (sLock) {
            context = context.getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            try {
                String dbKey;
                try {
                    dbKey = getDbKey(context);
                } catch (KeystoreFailureException e) {
                    // Without an old PIN there is no other source for the key, so the failure goes
                    // to the outer catch and the method returns false.
                    if (oldPin == null || oldPin.trim().isEmpty()) {
                        throw e;
                    }
                    // A wrong old PIN throws a RuntimeException here, which also ends in a false
                    // result.
                    dbKey = recoverDbKeyWithPinInternal(context, oldPin);
                }
                byte[] salt = new byte[PIN_SALT_LEN];
                new SecureRandom().nextBytes(salt);
                byte[] encrypted = encryptWithPin(dbKey.getBytes("UTF-8"), newPin, salt, PIN_KDF_ITERATIONS);
                // commit writes synchronously and reports success, so a true result means the new
                // blob was persisted, unlike the apply calls elsewhere.
                boolean success = prefs.edit()
                    .putString(PREF_KEY_PIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                    .putString(PREF_KEY_PIN, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .putInt(PREF_KEY_PIN_ITERS, PIN_KDF_ITERATIONS)
                    .commit();
                if (!success) {
                    throw new IllegalStateException("Failed to persist PIN-protected DB key");
                }
                android.util.Log.i(TAG, "Proteksi PIN untuk kunci DB berhasil diperbarui");
                return true;
            } catch (Exception e) {
                android.util.Log.e(TAG, "Gagal mengubah proteksi PIN untuk kunci DB", e);
                return false;
            }
        }
    }

    /**
     * Recover DB key using PIN (fallback for Keystore failure).
     */
    public static String recoverDbKeyWithPin(Context context, String pin) {
        if (pin == null || pin.trim().isEmpty()) {
            throw new IllegalArgumentException("PIN required");
        }
        synchronized (sLock) {
            // The internal variant reads preferences without locking, so it is only called while
            // sLock is held.
            return recoverDbKeyWithPinInternal(context.getApplicationContext(), pin);
        }
    }

    /**
     * Store a DB key wrapped with the Keystore key.
     */
    public static void storeDbKeyWithKeystore(Context context, String dbKey) {
        // A null or empty key is ignored rather than wrapped.
        if (dbKey == null || dbKey.isEmpty()) return;
        synchronized (sLock) {
            context = context.getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            try {
                // Creates the RSA pair if the alias is absent, so the key can be wrapped again
                // after the pair is gone.
                ensureRsaKeyPair(context);
                byte[] encrypted = encryptWithKeystore(dbKey.getBytes("UTF-8"));
                // Replaces any previous Keystore blob and leaves the PIN blob unchanged.
                prefs.edit()
                    .putString(PREF_KEY_KEYSTORE, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .apply();
            } catch (Exception e) {
                throw new RuntimeException("Failed to store DB key with Keystore", e);
            }
        }
    }

    /**
     * Runs without the lock and requires both blob and salt, the two values
     * recoverDbKeyWithPinInternal reads before it fails.
     */
    public static boolean hasPinProtectedKey(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.contains(PREF_KEY_PIN) && prefs.contains(PREF_KEY_PIN_SALT);
    }

    public static void clearStoredKey(Context context) {
        // The iteration count is left in place, but every PIN wrap writes it again. The next
        // getDbKey call then generates a new passphrase.
        synchronized (sLock) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Clear both Keystore-wrapped and PIN-protected keys.
            prefs.edit()
                .remove(PREF_KEY_KEYSTORE)
                .remove(PREF_KEY_PIN)
                .remove(PREF_KEY_PIN_SALT)
                .apply();
        }
    }

    // ===========================================================
    // Internal helpers
    // ===========================================================

    private static String generateAndStoreNewKey(Context context, SharedPreferences prefs) {
        // Only called from getDbKey while sLock is held.
        try {
            // 64 hex characters at 4 bits each give 256 random bits.
            String dbKey = generateRandomHexKey(64);
            ensureRsaKeyPair(context);
            // The 64-byte UTF-8 plaintext fits within the 245-byte limit of RSA-2048 with PKCS1
            // padding.
            byte[] encrypted = encryptWithKeystore(dbKey.getBytes("UTF-8"));
            prefs.edit()
                .putString(PREF_KEY_KEYSTORE, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .apply();
            return dbKey;
        } catch (Exception e) {
            android.util.Log.e(TAG, "Gagal membuat/menyimpan kunci DB", e);
            throw new RuntimeException("Failed to create DB key", e);
        }
    }

    /**
     * Each character is drawn independently and uniformly from the 16 lowercase hex digits.
     */
    private static String generateRandomHexKey(int length) {
        SecureRandom sr = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        String hex = "0123456789abcdef";
        for (int i = 0; i < length; i++) {
            sb.append(hex.charAt(sr.nextInt(16)));
        }
        return sb.toString();
    }

    private static void ensureRsaKeyPair(Context context) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded with null before aliases can be queried.
        keyStore.load(null);
        // An existing pair is kept because it is the one that wrapped the stored blob; a new pair
        // under this alias could not unwrap it.
        if (keyStore.containsAlias(KEYSTORE_ALIAS)) return;

        KeyPairGenerator kpg = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA,
            "AndroidKeyStore"
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the spec declares encrypt and decrypt purposes with ECB and PKCS1,
            // matching RSA_TRANSFORM.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
            .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            .setKeySize(2048)
            .build();
            kpg.initialize(spec);
        } else {
            // Legacy Keystore (API < 23)
            java.util.Calendar start = java.util.Calendar.getInstance();
            // The pre-23 spec requires a certificate subject, serial number and validity window,
            // here running 50 years from now.
            java.util.Calendar end = java.util.Calendar.getInstance();
            end.add(java.util.Calendar.YEAR, 50);
            android.security.KeyPairGeneratorSpec spec =
                new android.security.KeyPairGeneratorSpec.Builder(context)
                    .setAlias(KEYSTORE_ALIAS)
                    .setSubject(new javax.security.auth.x500.X500Principal("CN=EvdeDex"))
                    .setSerialNumber(java.math.BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
            kpg.initialize(spec);
        }
        // Generating through the AndroidKeyStore provider stores the pair under the alias; the
        // returned object is not needed.
        kpg.generateKeyPair();
    }

    private static byte[] encryptWithKeystore(byte[] plaintext) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Encryption needs only the public key from the alias certificate.
        Certificate cert = keyStore.getCertificate(KEYSTORE_ALIAS);
        if (cert == null) {
            throw new IllegalStateException("Keystore certificate missing");
        }
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORM);
        cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        return cipher.doFinal(plaintext);
    }

    private static byte[] decryptWithKeystore(byte[] ciphertext) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEYSTORE_ALIAS, null);
        if (privateKey == null) {
            throw new IllegalStateException("Keystore private key missing");
        }
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORM);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // doFinal throws on a wrong key or damaged data, and getDbKey reports that as a Keystore
        // failure.
        return cipher.doFinal(ciphertext);
    }

    /**
     * Returns a 32-byte key; the salt and iterations must equal those used to wrap the blob or GCM
     * decryption fails.
     */
    private static byte[] derivePinKek(String pin, byte[] salt, int iterations) throws Exception {
        // Try primary KDF, then fallback for older devices
        String[] candidates = new String[] {
            KDF_ALGO,
            "PBKDF2WithHmacSHA1"
        };
        Exception lastError = null;
        // The first algorithm the platform provides wins. The SHA-256 and SHA-1 variants yield
        // different keys, so a blob unwraps only where the same variant is chosen.
        for (String algo : candidates) {
            try {
                SecretKeyFactory factory = SecretKeyFactory.getInstance(algo);
                PBEKeySpec spec = new PBEKeySpec(
                    pin.toCharArray(),
                    salt,
                    iterations,
                    AES_KEY_LEN_BITS
                );
                SecretKey tmp = factory.generateSecret(spec);
                return tmp.getEncoded();
            } catch (Exception e) {
                lastError = e;
            }
        }
        if (lastError != null) {
            throw lastError;
        }
        throw new IllegalStateException("No PBKDF2 implementation available");
    }

    /**
     * Returns the IV followed by ciphertext and tag; a 64-byte key becomes 12 + 64 + 16 = 92
     * bytes.
     */
    private static byte[] encryptWithPin(byte[] plaintext, String pin, byte[] salt, int iterations) throws Exception {
        byte[] kek = derivePinKek(pin, salt, iterations);
        try {
            byte[] iv = new byte[GCM_IV_LEN];
            // A fresh random IV is used for each wrap, since GCM must not reuse an IV with the
            // same key.
            new SecureRandom().nextBytes(iv);
            SecretKeySpec keySpec = new SecretKeySpec(kek, "AES");
            Cipher cipher = Cipher.getInstance(AES_GCM_TRANSFORM);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new GCMParameterSpec(GCM_TAG_LEN, iv));
            byte[] encrypted = cipher.doFinal(plaintext);
            byte[] combined = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            return combined;
        } finally {
            // The derived key bytes are zeroed in finally, whether or not encryption succeeds.
            Arrays.fill(kek, (byte) 0);
        }
    }

    /**
     * Caller must hold sLock; throws when no PIN blob and salt are stored.
     */
    private static String recoverDbKeyWithPinInternal(Context context, String pin) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saltB64 = prefs.getString(PREF_KEY_PIN_SALT, null);
        String encryptedB64 = prefs.getString(PREF_KEY_PIN, null);
        if (saltB64 == null || encryptedB64 == null) {
            throw new IllegalStateException("No PIN-protected DB key available");
        }

        byte[] salt = Base64.decode(saltB64, Base64.NO_WRAP);
        byte[] combined = Base64.decode(encryptedB64, Base64.NO_WRAP);
        // This only guarantees the IV split below; shorter ciphertext then fails in the cipher.
        if (combined.length < GCM_IV_LEN) {
            throw new IllegalStateException("Corrupt PIN-protected DB key");
        }

        byte[] iv = new byte[GCM_IV_LEN];
        System.arraycopy(combined, 0, iv, 0, GCM_IV_LEN);
        byte[] encrypted = new byte[combined.length - GCM_IV_LEN];
        System.arraycopy(combined, GCM_IV_LEN, encrypted, 0, encrypted.length);

        byte[] kek = null;
        try {
            // Reads the stored count so blobs wrapped at either 10,000 or 200,000 iterations
            // decrypt.
            int iterations = prefs.getInt(PREF_KEY_PIN_ITERS, PIN_KDF_ITERATIONS_LEGACY);
            kek = derivePinKek(pin, salt, iterations);
            SecretKeySpec keySpec = new SecretKeySpec(kek, "AES");
            Cipher cipher = Cipher.getInstance(AES_GCM_TRANSFORM);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(GCM_TAG_LEN, iv));
            // A wrong PIN fails GCM tag verification here, which makes doFinal throw.
            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            // A wrong PIN and a corrupt blob produce the same exception, and callers cannot tell
            // them apart.
            throw new RuntimeException("Invalid PIN or corrupt PIN-protected DB key", e);
        } finally {
            if (kek != null) Arrays.fill(kek, (byte) 0);
        }
    }

    /**
     * Thrown only by getDbKey, so callers can tell a failed Keystore unwrap apart from other
     * errors and offer PIN recovery.
     */
    public static class KeystoreFailureException extends RuntimeException {
        public KeystoreFailureException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
