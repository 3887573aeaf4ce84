/*
 * Provides the app's local and end-to-end cryptography. A 16-byte device salt and an RSA key pair
 * live in app-private files; they are wrapped with an AndroidKeyStore AES-GCM key when one is
 * available, or the private key is encrypted with an AES key derived from the salt. Local values
 * are encrypted with that salt-derived vault key and can also be decrypted with a PIN-derived
 * session key. Outgoing messages are sealed for a peer's RSA public key, looked up in LocalRepo or
 * fetched from the server. Incoming envelopes are routed by prefix to GroupSenderKeyManager,
 * SignalProtocolManager or the RSA paths here, and server requests are signed with the local
 * private key. All state sits in static volatile fields and LRU caches, and methods that take no
 * Context depend on initContext having stored one.
 */
package com.evdedex;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SecurityHelper {
    private static final String TAG = "SecurityHelper";
    /**
     * AES-CBC is used for local vault values, for the rsa_private.key fallback file and for E2EE
     * message bodies; every producer in this class puts a fresh 16-byte random IV in front of the
     * ciphertext, and every consumer splits the first 16 bytes off as the IV.
     */
    private static final String TRANSFORMATION_CBC = "AES/CBC/PKCS5Padding";
    /**
     * PKCS#1 v1.5 RSA wraps message master keys and short direct payloads; with the 2048-bit keys
     * made here the plaintext limit is 256 - 11 = 245 bytes, so longer text makes doFinal throw.
     */
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    // ============================================================
    // VAULT KEYSTORE WRAP (API 23+, AndroidKeyStore)
    // ============================================================
    private static final String VAULT_WRAP_ALIAS = "evdedex_vault_wrap_v1";
    /**
     * Wrapped blobs are stored as IV followed by ciphertext with the GCM tag appended, so a
     * wrapped 16-byte salt becomes 12 + 16 + 16 = 44 bytes.
     */
    private static final String VAULT_AES_TRANSFORM = "AES/GCM/NoPadding";
    /**
     * Must match the tag length the keystore uses on encryption, because unwrapWithKeystore
     * rebuilds the GCMParameterSpec from this value alone.
     */
    private static final int VAULT_GCM_TAG_LEN = 128; // bits
    /**
     * wrapWithKeystore copies exactly this many bytes of the IV chosen by the keystore, and
     * unwrapWithKeystore splits the same count off the front.
     */
    private static final int VAULT_GCM_IV_LEN = 12; // bytes

    /**
     * Raw bytes of the PIN-derived key are held separately so they can be zero-filled when the key
     * is replaced in initSessionKey or wiped.
     */
    private static volatile byte[] activeSessionKeyBytes = null;
    /**
     * When non-null, decrypt tries this key only after the vault key has failed on a value.
     */
    private static volatile SecretKey activeSessionKey = null;

    /**
     * Set only by getOrCreateDeviceSalt; the same array is returned to every caller, and
     * wipeSessionKeysImmediately zero-fills it and resets this field so the next call reloads it
     * from disk.
     */
    private static volatile byte[] cachedDeviceSalt = null;
    /**
     * AES-128 key made by deriveConsistentVaultKey from whichever salt was last loaded or
     * generated.
     */
    private static volatile SecretKey cachedVaultKey = null;

    /**
     * Application Context stored by initContext, getAppContext or getOrCreateDeviceSalt; encrypt,
     * decrypt and decryptServer take no Context and read this field.
     */
    private static volatile Context appContext = null;

    // Cached RSA keys
    private static volatile PrivateKey cachedLocalPrivateKey = null;
    /**
     * When set, loadLocalRSAPrivateKey returns this key before any stored key, so signing and
     * decryption use it until clearEphemeralLocalPrivateKey.
     */
    private static volatile PrivateKey ephemeralLocalPrivateKey = null; // never persisted by this class

    /**
     * Memo of getRawStaticUUID results keyed by the exact input string, holding at most 500
     * entries.
     */
    private static final LruCache<String, String> uuidCache = new LruCache<>(500);

    // Caches for cryptographic reuse
    private static final LruCache<String, String> localDecryptCache = new LruCache<>(500);
    /**
     * Parsed peer keys keyed by the armour-free, whitespace-free key text; localDecryptCache above
     * maps an exact ciphertext string to its plaintext and is emptied when the session key changes
     * or keys are wiped.
     */
    private static final LruCache<String, PublicKey> peerPublicKeyCache = new LruCache<>(200);

    /**
     * Inisialisasi singleton SecurityHelper secara mandiri.
     */
    public static synchronized void initContext(Context ctx) {
        // A null ctx skips storing a Context and loading the salt, but SignalProtocolManager is
        // still notified with whatever appContext holds.
        if (ctx != null) {
            if (appContext == null) {
                // Only the first non-null Context is stored, and as its application Context, so
                // later calls with other activities do not replace it.
                appContext = ctx.getApplicationContext();
            }
            Context ac = (appContext != null ? appContext : ctx);
            // Loading the salt also derives cachedVaultKey, so local encrypt and decrypt have a
            // key after this returns.
            getOrCreateDeviceSalt(ac);
        }
        // Let the Signal Protocol layer initialize with the Context
        try {
            // Runs on every initContext call, and most entry points here call initContext; any
            // error is swallowed so initialisation itself never throws from here.
            SignalProtocolManager.onSecurityHelperInit(appContext != null ? appContext : ctx);
        } catch (Throwable ignored) {
        }
    }

    /** Proteksi tambahan: username/nomor telepon hanya alfanumerik, '_' dan '.'. */
    public static boolean isAllowedNameOrPhoneText(String text) {
        if (text == null)
            return false;
        String t = text.trim();
        // The whole trimmed string must match and '+' needs at least one character, so "" or "  "
        // fail; "john.doe_1" passes, "+62813" fails on the '+'.
        return t.matches("[A-Za-z0-9_.]+");
    }

    /** Normalisasi nomor telepon agar +62813xxxx, 62813xxxx, dan 0813xxxx cocok. */
    public static String normalizePhoneNumber(String phone) {
        if (phone == null || phone.trim().isEmpty())
            return "";
        // Keeps only digits and '+', so "+62 813-45" becomes "+6281345".
        String clean = phone.trim().replaceAll("[^0-9+]", "");
        // Traces: "+628131234" gives "08131234"; "628131234" (9 chars, over 8) gives "08131234";
        // "08131234" is left as is, so all three match.
        if (clean.startsWith("+62"))
            clean = "0" + clean.substring(3);
        else if (clean.startsWith("62") && clean.length() > 8)
            clean = "0" + clean.substring(2);
        // Result is "" when the input had no digit or '+', which getPhoneHash treats as
        // non-numeric.
        return clean.trim();
    }

    /** Hash nomor telepon aman untuk lookup server-side tanpa mengirim plaintext. */
    public static String getPhoneHash(String phone) {
        // Normalising first makes the three country-code spellings of one number hash to the same
        // value.
        String normalized = normalizePhoneNumber(phone);
        if (normalized.isEmpty()) {
            // For input with no digits, such as a username, the trimmed lowercase raw text is
            // hashed instead so the result is not the hash of "".
            normalized = phone != null ? phone.trim().toLowerCase() : "";
        }
        // getSHA256 trims and lowercases again and returns 64 lowercase hex characters, or null if
        // the digest is unavailable.
        return getSHA256(normalized);
    }

    /** Wrap key material with the AndroidKeyStore key for storage. */
    public static String protectKeyMaterialBytes(byte[] plain) {
        // Null in gives null out.
        if (plain == null)
            return null;
        try {
            // wrapWithKeystore returns null below API 23 or when the keystore key cannot be made,
            // and there is no other fallback here, so the caller gets null.
            byte[] ks = wrapWithKeystore(plain);
            if (ks != null)
                return "[KS1]:" + Base64.encodeToString(ks, Base64.NO_WRAP);
        } catch (Throwable ignored) {
        }
        // The "[KS1]:" prefix tags the format that unprotectKeyMaterialBytes expects; any failure
        // ends in null.
        return null;
    }

    /**
     * Reverses protectKeyMaterialBytes; strings without the "[KS1]:" prefix, undecodable Base64
     * and failed unwraps all return null.
     */
    public static byte[] unprotectKeyMaterialBytes(String stored) {
        if (stored == null)
            return null;
        try {
            if (stored.startsWith("[KS1]:")) {
                // 6 is the length of "[KS1]:".
                byte[] enc = Base64.decode(stored.substring(6), Base64.NO_WRAP);
                // Returns null when the GCM tag does not verify, for example when the keystore
                // alias now holds a different key from the one that wrapped the bytes.
                return unwrapWithKeystore(enc);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Input is trimmed and lowercased before hashing, so "ABC " and "abc" give the same
     * 64-character hex digest; null input returns null.
     */
    public static String getSHA256(String input) {
        if (input == null)
            return null;
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.trim().toLowerCase().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // toHexString drops leading zeros, so 0x0a comes out as "a" and needs a '0' in
                // front to keep two characters per byte.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1)
                    hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // =====================================================================
    // SCAN & VERIFY SAFETY NUMBER (anti MITM)
    // Deterministic fingerprint over an RSA public key: the first 16 bytes of
    // its SHA-256 as 8 space-separated groups of 4 hex chars. Both peers can
    // compare the codes out-of-band. Mismatch => possible key substitution.
    // =====================================================================
    public static String getPublicKeyFingerprint(String publicKeyMaterial) {
        // Empty or missing key material gives "", which getSafetyCodeForPeer shows as
        // "(unavailable)".
        if (publicKeyMaterial == null || publicKeyMaterial.trim().isEmpty())
            return "";
        try {
            // Stripping PEM armour and all whitespace makes a PEM block and bare Base64 of the
            // same key give the same fingerprint.
            String clean = publicKeyMaterial.trim()
                    .replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "")
                    .replace("-----BEGIN RSA PUBLIC KEY-----", "").replace("-----END RSA PUBLIC KEY-----", "")
                    .replaceAll("\\s+", "");
            // Invalid Base64 makes decode throw, which the catch turns into "".
            byte[] keyBytes = Base64.decode(clean, Base64.NO_WRAP);
            if (keyBytes == null || keyBytes.length == 0)
                keyBytes = clean.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(keyBytes);
            StringBuilder sb = new StringBuilder();
            // Takes 16 of the 32 hash bytes as two uppercase hex characters each and adds a space
            // after every odd index except 15, giving 8 groups of 4: 32 hex characters plus 7
            // spaces, 39 in all.
            for (int i = 0; i < 16 && i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]).toUpperCase();
                if (hex.length() == 1)
                    sb.append('0');
                sb.append(hex);
                if (i % 2 == 1 && i < 15)
                    sb.append(' ');
            }
            return sb.toString().trim();
        } catch (Exception e) {
            return "";
        }
    }

    /** Build the Safety Number: your fingerprint + the peer's fingerprint. */
    public static String getSafetyCodeForPeer(Context ctx, String peerId) {
        if (ctx == null || peerId == null)
            return "";
        try {
            // Reads this device's own public key from rsa_public.key.
            String myPub = getMyPublicKeyPEM(ctx);
            String peerPub = null;
            try {
                // The peerId is passed to LocalRepo as given, without the getRawStaticUUID
                // normalisation that fetchOrGetPeerPublicKey applies; a lookup failure leaves
                // peerPub null.
                peerPub = LocalRepo.getInstance(ctx).getContactPublicKey(peerId);
            } catch (Throwable ignored) {
            }
            String myFp = getPublicKeyFingerprint(myPub);
            String peerFp = getPublicKeyFingerprint(peerPub);
            // "" only when both sides are missing; when one side is missing its slot reads
            // "(unavailable)" so the other code can still be compared.
            if (myFp.isEmpty() && peerFp.isEmpty())
                return "";
            return "Your code:\n" + (myFp.isEmpty() ? "(unavailable)" : myFp)
                    + "\n\nPeer code:\n" + (peerFp.isEmpty() ? "(unavailable)" : peerFp);
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Falls back to the active MainActivity and stores its application Context for later calls;
     * may still return null.
     */
    public static synchronized Context getAppContext() {
        if (appContext != null)
            return appContext;
        if (MainActivity.activeMainActivityInstance != null) {
            try {
                appContext = MainActivity.activeMainActivityInstance.getApplicationContext();
            } catch (Throwable ignored) {
            }
        }
        return appContext;
    }

    /**
     * Below API 23 there is no AndroidKeyStore AES support, so this returns null and every wrap or
     * unwrap returns null, leading callers to their non-keystore paths.
     */
    private static SecretKey getOrCreateVaultWrapKey() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return null;
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore needs load(null) before aliases can be read.
            ks.load(null);
            // The key is generated once per alias and then reused; if the alias is ever replaced,
            // the new key cannot open blobs wrapped by the old one.
            if (!ks.containsAlias(VAULT_WRAP_ALIAS)) {
                KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(
                        VAULT_WRAP_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(true);
                // StrongBox is requested on API 28+; on devices without it, generateKey throws and
                // the catch below regenerates from a builder without that flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        KeyStore probe = KeyStore.getInstance("AndroidKeyStore");
                        probe.load(null);
                        b.setIsStrongBoxBacked(true);
                    } catch (Throwable ignored) {
                    }
                }
                // The provider must be AndroidKeyStore so the key is created inside the keystore
                // under the alias.
                KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                try {
                    kg.init(b.build());
                    kg.generateKey();
                } catch (Throwable e) {
                    // Retry without StrongBox
                    KeyGenParameterSpec.Builder b2 = new KeyGenParameterSpec.Builder(
                            VAULT_WRAP_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setKeySize(256)
                            .setRandomizedEncryptionRequired(true);
                    // Same spec minus StrongBox; if this also throws, the outer catch logs and
                    // returns null.
                    kg.init(b2.build());
                    kg.generateKey();
                }
            }
            // Reads back the newly generated or already existing key under the alias.
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) ks.getEntry(VAULT_WRAP_ALIAS, null);
            return entry != null ? entry.getSecretKey() : null;
        } catch (Throwable t) {
            Log.w(TAG, "Vault wrap key unavailable");
            return null;
        }
    }

    /**
     * Output layout is IV (12 bytes) then ciphertext plus 16-byte tag, for example 16 input bytes
     * give 44 output bytes; null when the key or input is missing or encryption fails.
     */
    private static byte[] wrapWithKeystore(byte[] plain) {
        SecretKey k = getOrCreateVaultWrapKey();
        if (k == null || plain == null)
            return null;
        try {
            Cipher c = Cipher.getInstance(VAULT_AES_TRANSFORM);
            // No IV is supplied because the key requires randomized encryption; the keystore picks
            // a fresh IV, read back with getIV.
            c.init(Cipher.ENCRYPT_MODE, k);
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(plain);
            byte[] out = new byte[VAULT_GCM_IV_LEN + ct.length];
            System.arraycopy(iv, 0, out, 0, VAULT_GCM_IV_LEN);
            System.arraycopy(ct, 0, out, VAULT_GCM_IV_LEN, ct.length);
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A blob of 12 bytes or fewer has no room for ciphertext, so it is rejected before any cipher
     * work.
     */
    private static byte[] unwrapWithKeystore(byte[] wrapped) {
        SecretKey k = getOrCreateVaultWrapKey();
        if (k == null || wrapped == null || wrapped.length <= VAULT_GCM_IV_LEN)
            return null;
        try {
            byte[] iv = new byte[VAULT_GCM_IV_LEN];
            System.arraycopy(wrapped, 0, iv, 0, iv.length);
            byte[] ct = new byte[wrapped.length - iv.length];
            System.arraycopy(wrapped, iv.length, ct, 0, ct.length);
            Cipher c = Cipher.getInstance(VAULT_AES_TRANSFORM);
            // doFinal throws when the tag does not verify, for a wrong key or altered bytes, and
            // the catch returns null.
            c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(VAULT_GCM_TAG_LEN, iv));
            return c.doFinal(ct);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Resolves the salt in order: memory cache, keystore-wrapped file, plain device_salt.bin, then
     * a new random salt; each branch also derives cachedVaultKey.
     */
    public static synchronized byte[] getOrCreateDeviceSalt(Context ctx) {
        // Returns the shared cached array itself, so callers must not change it.
        if (cachedDeviceSalt != null)
            return cachedDeviceSalt;

        // The given ctx's application Context is preferred over appContext, with the active
        // MainActivity as last resort.
        Context ac = (ctx != null ? ctx.getApplicationContext() : appContext);
        if (ac == null && MainActivity.activeMainActivityInstance != null) {
            ac = MainActivity.activeMainActivityInstance.getApplicationContext();
        }

        // This buffer receives the plain file's bytes or the fresh random salt.
        byte[] salt = new byte[16];
        if (ac != null) {
            // Records the Context for methods that run without one.
            if (appContext == null)
                appContext = ac;

            // Legacy vault salt file (migration source)
            File saltFile = new File(ac.getFilesDir(), "device_salt.bin");

            // Target: keystore-wrapped salt (GCM)
            File encSaltFile = new File(ac.getFilesDir(), "device_salt_v2.enc");

            // 1) Prefer encrypted salt file
            if (encSaltFile.exists() && encSaltFile.length() > VAULT_GCM_IV_LEN) {
                try {
                    // The file is known to be longer than 12 bytes here; its whole length is read
                    // into one buffer for unwrapping.
                    byte[] wrapped = new byte[(int) encSaltFile.length()];
                    try (FileInputStream fis = new FileInputStream(encSaltFile)) {
                        fis.read(wrapped);
                    }
                    byte[] dec = unwrapWithKeystore(wrapped);
                    // Only a 16-byte result is accepted; any other outcome falls through to the
                    // plain-file and new-salt steps.
                    if (dec != null && dec.length == 16) {
                        cachedDeviceSalt = dec;
                        // The vault key is rederived whenever a salt is loaded, keeping it in step
                        // with cachedDeviceSalt.
                        deriveConsistentVaultKey(cachedDeviceSalt);
                        // Remove legacy unencrypted salt if present
                        try {
                            // The plain salt is deleted only after the wrapped copy has been read
                            // back successfully.
                            if (saltFile.exists())
                                saltFile.delete();
                        } catch (Throwable ignored) {
                        }
                        return cachedDeviceSalt;
                    }
                } catch (Throwable ignored) {
                }
            }

            // 2) Migrate from legacy salt file if exists
            if (saltFile.exists() && saltFile.length() == 16) {
                // Reached when the wrapped file is missing or unreadable and device_salt.bin is
                // exactly 16 bytes.
                try (FileInputStream fis = new FileInputStream(saltFile)) {
                    int r = fis.read(salt);
                    if (r == 16) {
                        cachedDeviceSalt = salt;
                        // The plain-file salt is used right away whether or not the re-save below
                        // works.
                        deriveConsistentVaultKey(cachedDeviceSalt);
                        // Best-effort migrate to keystore-wrapped file
                        try {
                            // If wrapping fails, the plain file stays in place and the same
                            // re-save is tried on the next load.
                            byte[] wrapped = wrapWithKeystore(cachedDeviceSalt);
                            if (wrapped != null) {
                                try (FileOutputStream fos = new FileOutputStream(encSaltFile)) {
                                    fos.write(wrapped);
                                    fos.flush();
                                }
                                try {
                                    // Deleted only after the wrapped file has been written, so one
                                    // readable copy always remains.
                                    saltFile.delete();
                                } catch (Throwable ignored) {
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                        return cachedDeviceSalt;
                    }
                } catch (Exception ignored) {
                }
            }

            // 3) Create new salt and persist (wrapped preferred, else legacy fallback)
            new java.security.SecureRandom().nextBytes(salt);
            // Reached when neither file yields a salt; a new salt gives a new vault key, so values
            // encrypted under an earlier salt no longer open with the vault key.
            boolean savedWrapped = false;
            try {
                // A wrapped file written here overwrites any unreadable device_salt_v2.enc left
                // from before.
                byte[] wrapped = wrapWithKeystore(salt);
                if (wrapped != null) {
                    try (FileOutputStream fos = new FileOutputStream(encSaltFile)) {
                        fos.write(wrapped);
                        fos.flush();
                    }
                    savedWrapped = true;
                    try {
                        // Removes the plain file so the next load cannot find two different salts.
                        if (saltFile.exists())
                            saltFile.delete();
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }

            // Without a keystore the salt is written to device_salt.bin, which step 2 reads on the
            // next launch.
            if (!savedWrapped) {
                // Fallback without keystore: keep legacy file for continuity
                try (FileOutputStream fos = new FileOutputStream(saltFile)) {
                    fos.write(salt);
                    fos.flush();
                } catch (Exception ignored) {
                }
            }

            // Cached even when nothing could be written, so this process keeps one salt until it
            // is wiped.
            cachedDeviceSalt = salt;
            deriveConsistentVaultKey(cachedDeviceSalt);
            return cachedDeviceSalt;
        } else {
            // With no Context anywhere, a random salt is made that is neither saved nor cached,
            // yet it still replaces cachedVaultKey until a later call loads the stored salt.
            byte[] tempSalt = new byte[16];
            new java.security.SecureRandom().nextBytes(tempSalt);
            deriveConsistentVaultKey(tempSalt);
            return tempSalt;
        }
    }

    /**
     * Same salt always yields the same key: SHA-256 of the salt cut to its first 16 bytes for
     * AES-128; if the digest throws, the 16-byte salt itself becomes the key.
     */
    private static synchronized void deriveConsistentVaultKey(byte[] salt) {
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] hashedKey = digest.digest(salt);

            // Potong jadi 16 byte untuk memenuhi standar AES-128
            byte[] key16 = new byte[16];
            // Keeps bytes 0 to 15 of the 32-byte digest, since AES-128 takes a 16-byte key.
            System.arraycopy(hashedKey, 0, key16, 0, 16);

            cachedVaultKey = new SecretKeySpec(key16, "AES");
        } catch (Exception e) {
            // Jika terjadi error kriptografik, fallback ke salt murni
            cachedVaultKey = new SecretKeySpec(salt, "AES");
        }
    }

    /**
     * Melakukan derivasi PIN plaintext menjadi Session Key.
     * Menggunakan PBKDF2WithHmacSHA1 dengan device salt.
     */
    public static synchronized void initSessionKey(Context ctx, String pin) {
        // A null or blank PIN returns early and leaves any existing session key in place.
        if (pin == null || pin.trim().isEmpty())
            return;
        try {
            initContext(ctx);
            // The device salt makes the derived key depend on this installation's stored salt as
            // well as the PIN.
            byte[] salt = getOrCreateDeviceSalt(ctx);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // PBKDF2 with 1000 iterations and a 128-bit output gives a 16-byte AES key; the same
            // PIN and salt give the same key on every launch.
            KeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 1000, 128);
            SecretKey tmp = factory.generateSecret(spec);
            // getEncoded yields the raw 16 derived bytes.
            byte[] encoded = tmp.getEncoded();
            // Bersihkan kunci byte sesi lama
            if (activeSessionKeyBytes != null)
                java.util.Arrays.fill(activeSessionKeyBytes, (byte) 0);
            // The old bytes were zero-filled just above, and a new array holds the new key.
            activeSessionKeyBytes = new byte[encoded.length];
            System.arraycopy(encoded, 0, activeSessionKeyBytes, 0, encoded.length);
            // Replacing the key makes earlier cached plaintexts possibly stale, hence the cache
            // eviction next.
            activeSessionKey = new SecretKeySpec(activeSessionKeyBytes, KeyProperties.KEY_ALGORITHM_AES);
            // Bersihkan cache dekripsi lokal karena kunci sesi berubah
            localDecryptCache.evictAll();
        } catch (Exception e) {
            // On failure the previous session key stays active.
            Log.e(TAG, "Failed to derive session key via PBKDF2: " + e.getMessage());
        }
    }

    /**
     * Zero-fills key arrays before dropping references, then clears the caches; afterwards
     * getLocalVaultKey reloads the salt from disk on its next use.
     */
    public static synchronized void wipeSessionKeysImmediately() {
        if (activeSessionKeyBytes != null) {
            java.util.Arrays.fill(activeSessionKeyBytes, (byte) 0);
            activeSessionKeyBytes = null;
        }
        activeSessionKey = null;

        // Because getOrCreateDeviceSalt hands out this same array, anyone still holding it now
        // sees zeros.
        if (cachedDeviceSalt != null) {
            java.util.Arrays.fill(cachedDeviceSalt, (byte) 0);
            cachedDeviceSalt = null;
        }
        cachedVaultKey = null;
        // Only the stored private key is dropped; ephemeralLocalPrivateKey is left for
        // clearEphemeralLocalPrivateKey.
        cachedLocalPrivateKey = null;

        // Locking the cache object matches how decrypt reads and writes it.
        synchronized (localDecryptCache) {
            localDecryptCache.evictAll();
        }

        // Minta Garbage Collector membersihkan
        System.gc();
        // Logs the wipe at debug level; the log text carries no key material.
        Log.d(TAG, "Security Action: All active cryptographic session keys wiped from RAM (Zero-Filled).");
    }

    /**
     * Same effect as wipeSessionKeysImmediately.
     */
    public static synchronized void clearSessionKey() {
        wipeSessionKeysImmediately();
    }

    /** Hard-purge all cryptographic material on this device. */
    public static void wipeAllCryptoMaterial(Context ctx) {
        // A null ctx returns before anything is wiped, including the in-memory keys.
        if (ctx == null)
            return;
        // In-memory keys are cleared before the protocol state and key files.
        wipeSessionKeysImmediately();

        // Wipe Signal Protocol local state
        try {
            // Each protocol reset runs in its own try so one failure does not stop the rest.
            SignalProtocolManager.clearAllLocalState(ctx);
        } catch (Throwable ignored) {
        }

        // Wipe Sender Key Group protocol state
        try {
            GroupSenderKeyManager.clearAllState(ctx);
        } catch (Throwable ignored) {
        }

        // Legacy and modern key files wipe
        String[] files = {"rsa_private.key", "rsa_private_v2.enc", "rsa_public.key"};
        // Only these three RSA key files are deleted; the salt files stay, so the vault key can
        // still be derived afterwards.
        for (String f : files) {
            try {
                File kf = new File(ctx.getFilesDir(), f);
                // A failed delete is logged and the loop moves on to the next file.
                if (kf.exists() && !kf.delete()) {
                    Log.w(TAG, "Could not delete " + f);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Lazily builds the vault key from the salt when it is not cached.
     */
    private static synchronized SecretKey getLocalVaultKey(Context ctx) {
        if (cachedVaultKey != null)
            return cachedVaultKey;
        byte[] salt = getOrCreateDeviceSalt(ctx);
        // getOrCreateDeviceSalt normally sets the key already; this repeats the derivation from
        // the returned salt, which with no Context is an unsaved temporary one.
        deriveConsistentVaultKey(salt);
        return cachedVaultKey;
    }

    /**
     * Output is Base64 of IV (16 bytes) plus ciphertext: "hi" pads to one 16-byte block, giving 32
     * bytes and 44 Base64 characters; null, blank or the text "null" give "".
     */
    public static String encrypt(String value) {
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value))
            return "";
        try {
            // Relies on appContext, so initContext should have run for the stored salt to be used.
            SecretKey key = getLocalVaultKey(appContext);
            byte[] iv = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION_CBC);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] combined = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            return Base64.encodeToString(combined, Base64.NO_WRAP);
        } catch (Exception e) {
            // If encryption throws, the input is returned unchanged.
            return value;
        }
    }

    /**
     * The public form always respects the vault lock.
     */
    public static String decrypt(String value) {
        return decrypt(value, false);
    }

    /** evenIfLocked: only the vault's unlock prompt reads through the lock, to check the PIN and phone. */
    static String decrypt(String value, boolean evenIfLocked) {
        // Empty-like input, including the literal text "null" in any case, decrypts to "".
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value))
            return "";

        // 1. Vault is locked: refuse to decrypt
        if (!evenIfLocked && AntiTamperManager.isVaultLocked(appContext)) {
            Log.w(TAG, "Security Block: Decrypt rejected because Data Vault is locked!");
            return "";
        }

        // 2. Local decrypt cache hit
        synchronized (localDecryptCache) {
            // Cache entries are keyed by the exact original string, untrimmed.
            String cached = localDecryptCache.get(value);
            if (cached != null)
                return cached;
        }

        String trimmed = value.trim();

        // 3. Local Vault Key Decrypt
        try {
            // Treated as a ciphertext candidate only with no spaces and at least 16 characters;
            // the shortest output of encrypt is 44 characters.
            boolean isB64 = !trimmed.contains(" ") && trimmed.length() >= 16;
            if (isB64) {
                // Restores JSON-escaped "\/" to "/" before Base64 decoding.
                String clean = trimmed.replace("\\/", "/");
                byte[] combined = Base64.decode(clean, Base64.NO_WRAP);
                // At least 32 bytes means a 16-byte IV plus one cipher block.
                if (combined != null && combined.length >= 32) {
                    byte[] iv = new byte[16];
                    System.arraycopy(combined, 0, iv, 0, 16);
                    byte[] encrypted = new byte[combined.length - 16];
                    System.arraycopy(combined, 16, encrypted, 0, encrypted.length);
                    SecretKey key = getLocalVaultKey(appContext);
                    Cipher cipher = Cipher.getInstance(TRANSFORMATION_CBC);
                    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
                    // A wrong key usually makes doFinal throw on bad padding, which is caught so
                    // the session key gets a try.
                    String decResult = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8).trim();
                    // An empty result is not cached and falls through to the session-key attempt.
                    if (!decResult.isEmpty()) {
                        synchronized (localDecryptCache) {
                            localDecryptCache.put(value, decResult);
                        }
                        return decResult;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // 4. PBKDF2 Session Key Decrypt (fallback)
        if (activeSessionKey != null) {
            // Same layout and checks as the vault attempt, but with the PIN-derived key.
            try {
                boolean isB64 = !trimmed.contains(" ") && trimmed.length() >= 16;
                if (isB64) {
                    String clean = trimmed.replace("\\/", "/");
                    byte[] combined = Base64.decode(clean, Base64.NO_WRAP);
                    if (combined != null && combined.length >= 32) {
                        byte[] iv = new byte[16];
                        System.arraycopy(combined, 0, iv, 0, 16);
                        byte[] encrypted = new byte[combined.length - 16];
                        System.arraycopy(combined, 16, encrypted, 0, encrypted.length);
                        Cipher cipher = Cipher.getInstance(TRANSFORMATION_CBC);
                        cipher.init(Cipher.DECRYPT_MODE, activeSessionKey, new IvParameterSpec(iv));
                        String decResult = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8).trim();
                        // If neither key yields text, the trimmed input is returned, so values
                        // that were never encrypted pass through unchanged.
                        if (!decResult.isEmpty()) {
                            synchronized (localDecryptCache) {
                                localDecryptCache.put(value, decResult);
                            }
                            return decResult;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // Jika tidak bisa didekripsi, kembalikan input apa adanya (trimmed).
        return trimmed;
    }

    /**
     * Creates a key pair only when a private file and a non-empty public file are not both
     * present; with the public file missing, a whole new pair is made and replaces the old private
     * key.
     */
    public static void generateAndSaveRSAKeyPair(Context ctx) {
        if (ctx == null)
            return;
        initContext(ctx);
        try {
            File privFile = new File(ctx.getFilesDir(), "rsa_private.key"); // legacy (migration)
            File privFileV2 = new File(ctx.getFilesDir(), "rsa_private_v2.enc"); // keystore-wrapped
            File pubFile = new File(ctx.getFilesDir(), "rsa_public.key");

            // Either the wrapped or the fallback private file counts as having a private key.
            boolean hasPriv = (privFile.exists() && privFile.length() != 0) || (privFileV2.exists() && privFileV2.length() != 0);
            if (hasPriv && pubFile.exists() && pubFile.length() != 0)
                return;

            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            // 2048-bit keys give 256-byte RSA ciphertexts and signatures.
            kpg.initialize(2048);
            KeyPair kp = kpg.generateKeyPair();
            // Cached before saving so it can be used at once; reset to null below if saving fails.
            cachedLocalPrivateKey = kp.getPrivate();

            // PKCS#8 DER, the form loadLocalRSAPrivateKey parses back.
            byte[] privEncoded = kp.getPrivate().getEncoded();
            boolean savedPrivOk = false;

            // Preferred: wrap private key bytes using AndroidKeyStore GCM key
            try {
                // Wrapping with the keystore is tried first; null means no keystore key.
                byte[] wrapped = wrapWithKeystore(privEncoded);
                if (wrapped != null) {
                    // openFileOutput writes into the same files directory the File objects above
                    // point at.
                    try (FileOutputStream fosPriv = ctx.openFileOutput("rsa_private_v2.enc", Context.MODE_PRIVATE)) {
                        fosPriv.write(wrapped);
                        fosPriv.flush();
                    }
                    savedPrivOk = true;
                    // Remove legacy private key file (if any)
                    try {
                        if (privFile.exists())
                            privFile.delete();
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }

            // Fallback: legacy local-vault AES-CBC when keystore unavailable
            if (!savedPrivOk) {
                try {
                    // Fallback format is IV (16 bytes) plus AES-CBC of the PKCS#8 bytes under the
                    // vault key, which loadLocalRSAPrivateKey decrypts.
                    SecretKey vKey = getLocalVaultKey(ctx);
                    byte[] iv = new byte[16];
                    new java.security.SecureRandom().nextBytes(iv);
                    Cipher cipher = Cipher.getInstance(TRANSFORMATION_CBC);
                    cipher.init(Cipher.ENCRYPT_MODE, vKey, new IvParameterSpec(iv));
                    byte[] encPriv = cipher.doFinal(privEncoded);
                    byte[] combined = new byte[iv.length + encPriv.length];
                    System.arraycopy(iv, 0, combined, 0, iv.length);
                    System.arraycopy(encPriv, 0, combined, iv.length, encPriv.length);
                    try (FileOutputStream fosPriv = ctx.openFileOutput("rsa_private.key", Context.MODE_PRIVATE)) {
                        fosPriv.write(combined);
                        fosPriv.flush();
                    }
                    savedPrivOk = true;
                } catch (Exception e) {
                    Log.e(TAG, "Gagal mengenkripsi RSA private key ke vault lokal: " + e.getMessage());
                    savedPrivOk = false;
                }
            }

            // Jika gagal simpan kunci privat, jangan simpan kunci publik (mencegah mismatch pasangan kunci)
            if (!savedPrivOk) {
                // Both private files are removed and the cache reset, and the method returns
                // before the public key is written, so no public key exists without its private
                // half.
                try {
                    if (privFile.exists())
                        privFile.delete();
                } catch (Throwable ignored) {
                }
                try {
                    if (privFileV2.exists())
                        privFileV2.delete();
                } catch (Throwable ignored) {
                }
                cachedLocalPrivateKey = null;
                return;
            }

            // Simpan kunci publik (X.509) di penyimpanan internal
            try (FileOutputStream fosPub = ctx.openFileOutput("rsa_public.key", Context.MODE_PRIVATE)) {
                // Written as X.509 DER; getMyPublicKeyPEM returns it Base64-encoded.
                fosPub.write(kp.getPublic().getEncoded());
                fosPub.flush();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns bare Base64 of the stored DER public key, with no PEM armour; null when there is no
     * Context, no file, an empty file or a read error.
     */
    public static String getMyPublicKeyPEM(Context ctx) {
        Context ac = (ctx != null ? ctx : appContext);
        if (ac == null && MainActivity.activeMainActivityInstance != null) {
            ac = MainActivity.activeMainActivityInstance.getApplicationContext();
        }
        if (ac == null)
            return null;

        try {
            File pubFile = new File(ac.getFilesDir(), "rsa_public.key");
            if (pubFile.exists()) {
                // The whole file is read into an array sized from its length.
                byte[] pubBytes = new byte[(int) pubFile.length()];
                try (FileInputStream fis = new FileInputStream(pubFile)) {
                    fis.read(pubBytes);
                }
                if (pubBytes.length > 0) {
                    return android.util.Base64.encodeToString(pubBytes, android.util.Base64.NO_WRAP);
                }
            }
        } catch (Exception e) {
            // silent fail
        }
        return null;
    }

    /**
     * Parse RSA PEM/Base64 X.509 public key dengan cache.
     */
    public static PublicKey parseRSAPublicKey(String base64PublicKey) {
        // Accepts PEM or bare Base64 and returns null for blank input or anything that does not
        // parse as an RSA key.
        if (base64PublicKey == null || base64PublicKey.trim().isEmpty())
            return null;
        // Stripping armour and whitespace first makes the cache key independent of formatting.
        String clean = base64PublicKey.trim()
                .replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "")
                .replace("-----BEGIN RSA PUBLIC KEY-----", "").replace("-----END RSA PUBLIC KEY-----", "")
                .replaceAll("\\s+", "");

        // Cache Check
        synchronized (peerPublicKeyCache) {
            PublicKey cached = peerPublicKeyCache.get(clean);
            if (cached != null)
                return cached;
        }

        try {
            // Invalid Base64 throws and is caught, giving null.
            byte[] keyBytes = android.util.Base64.decode(clean, android.util.Base64.NO_WRAP);
            if (keyBytes == null || keyBytes.length == 0) {
                return null;
            }
            // Not DER: the key may be Base64-encoded twice
            if ((keyBytes[0] & 0xFF) != 0x30) {
                // A DER SEQUENCE starts with byte 0x30; if it does not, the bytes are decoded
                // again as Base64 text, for example a server that Base64-encoded a PEM string.
                try {
                    String secondStr = new String(keyBytes, java.nio.charset.StandardCharsets.UTF_8).trim()
                            .replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "")
                            .replace("-----BEGIN RSA PUBLIC KEY-----", "").replace("-----END RSA PUBLIC KEY-----", "")
                            .replaceAll("\\s+", "");
                    byte[] secondBytes = android.util.Base64.decode(secondStr, android.util.Base64.NO_WRAP);
                    // The second decoding is used only when it also starts with 0x30; otherwise
                    // the first bytes go on to parsing.
                    if (secondBytes != null && secondBytes.length > 0 && (secondBytes[0] & 0xFF) == 0x30) {
                        keyBytes = secondBytes;
                    }
                } catch (Exception ignored) {
                }
            }
            // Expects X.509 SubjectPublicKeyInfo, the format generateAndSaveRSAKeyPair stores.
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pubKey = kf.generatePublic(spec);
            if (pubKey != null) {
                synchronized (peerPublicKeyCache) {
                    // Only keys that parsed are cached, so bad input is parsed again on each call.
                    peerPublicKeyCache.put(clean, pubKey);
                }
            }
            return pubKey;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Memuat Private Key RSA lokal: file keystore-wrapped, lalu file legacy.
     */
    public static PrivateKey loadLocalRSAPrivateKey(Context ctx) {
        // Lookup order is the ephemeral key, the cached key, the keystore-wrapped file, then
        // rsa_private.key.
        if (ephemeralLocalPrivateKey != null)
            return ephemeralLocalPrivateKey;
        if (cachedLocalPrivateKey != null)
            return cachedLocalPrivateKey;
        // Uses the application Context of ctx, otherwise appContext or the active MainActivity.
        Context ac = (ctx != null ? ctx.getApplicationContext() : appContext);
        if (ac == null && MainActivity.activeMainActivityInstance != null) {
            ac = MainActivity.activeMainActivityInstance.getApplicationContext();
        }
        if (ac == null)
            return null;
        try {
            File privFileV2 = new File(ac.getFilesDir(), "rsa_private_v2.enc");
            File privFile = new File(ac.getFilesDir(), "rsa_private.key");
            byte[] rawFileBytes;
            byte[] keyBytes;

            // Preferred path: keystore-wrapped private key
            if (privFileV2.exists() && privFileV2.length() > 0) {
                try {
                    // The whole wrapped file is read into one buffer for unwrapping.
                    rawFileBytes = new byte[(int) privFileV2.length()];
                    try (FileInputStream fis = new FileInputStream(privFileV2)) {
                        fis.read(rawFileBytes);
                    }
                    // A null unwrap, such as after the keystore key changed, falls through to
                    // rsa_private.key.
                    byte[] dec = unwrapWithKeystore(rawFileBytes);
                    if (dec != null && dec.length > 0) {
                        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(dec);
                        KeyFactory kf = KeyFactory.getInstance("RSA");
                        cachedLocalPrivateKey = kf.generatePrivate(spec);
                        return cachedLocalPrivateKey;
                    }
                } catch (Throwable t) {
                    // Errors here are logged and the method goes on to the other file.
                    Log.w(TAG, "Failed to load keystore-wrapped RSA key");
                }
            }

            // With neither file usable there is no key and null is returned.
            if (!privFile.exists() || privFile.length() <= 0)
                return null;
            rawFileBytes = new byte[(int) privFile.length()];
            try (FileInputStream fis = new FileInputStream(privFile)) {
                fis.read(rawFileBytes);
            }

            // Starts with the raw bytes; they are replaced only if vault decryption succeeds.
            keyBytes = rawFileBytes;

            // Jika file berisi bytes DER PKCS#8 murni (diawali byte 0x30 0x82), pakai langsung;
            // selain itu coba dekripsi dengan vault key (IV 16 byte + ciphertext)
            boolean isPlainDer = rawFileBytes.length > 4 && (rawFileBytes[0] & 0xFF) == 0x30
                    && (rawFileBytes[1] & 0xFF) == 0x82;

            // More than 32 bytes means at least an IV and a block of ciphertext.
            if (!isPlainDer && rawFileBytes.length > 32) {
                try {
                    byte[] iv = new byte[16];
                    System.arraycopy(rawFileBytes, 0, iv, 0, 16);
                    byte[] cipherBytes = new byte[rawFileBytes.length - 16];
                    System.arraycopy(rawFileBytes, 16, cipherBytes, 0, cipherBytes.length);
                    SecretKey vKey = getLocalVaultKey(ac);
                    Cipher cipher = Cipher.getInstance(TRANSFORMATION_CBC);
                    cipher.init(Cipher.DECRYPT_MODE, vKey, new IvParameterSpec(iv));
                    byte[] decrypted = cipher.doFinal(cipherBytes);
                    if (decrypted != null && decrypted.length > 0) {
                        // If decryption fails the raw bytes remain and generatePrivate below
                        // throws on non-DER data, which the outer catch turns into null.
                        keyBytes = decrypted;
                    }
                } catch (Exception ignored) {
                }
            }

            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            // Cached so later signing and decryption skip the file reads.
            cachedLocalPrivateKey = kf.generatePrivate(spec);

            // Migrate legacy file to keystore-wrapped storage (best-effort)
            try {
                // After a successful parse the DER bytes are rewrapped with the keystore and
                // rsa_private.key is deleted, so the next load takes the wrapped path.
                byte[] wrapped = wrapWithKeystore(keyBytes);
                if (wrapped != null) {
                    try (FileOutputStream fos = ac.openFileOutput("rsa_private_v2.enc", Context.MODE_PRIVATE)) {
                        fos.write(wrapped);
                        fos.flush();
                    }
                    try {
                        privFile.delete();
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
            return cachedLocalPrivateKey;
        } catch (Exception e) {
            Log.e(TAG, "Error loading RSA private key");
        }
        return null;
    }

    /**
     * The key is only held in memory; it overrides every stored key in loadLocalRSAPrivateKey
     * until cleared.
     */
    public static void setEphemeralLocalPrivateKey(PrivateKey key) {
        ephemeralLocalPrivateKey = key;
    }

    /**
     * After this, loadLocalRSAPrivateKey falls back to the cached or stored key.
     */
    public static void clearEphemeralLocalPrivateKey() {
        ephemeralLocalPrivateKey = null;
    }

    /** Persist restored private key and derive public key. */
    public static synchronized boolean installLocalRSAPrivateKeyPkcs8(Context ctx, byte[] pkcs8) {
        // A null or empty key, or no Context, returns false with nothing changed.
        if (ctx == null || pkcs8 == null || pkcs8.length == 0)
            return false;
        initContext(ctx);
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            // Parsing first means invalid bytes throw before any file is written.
            PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            cachedLocalPrivateKey = priv;

            // derive public key via CRT (best-effort)
            if (priv instanceof RSAPrivateCrtKey) {
                try {
                    RSAPrivateCrtKey crt = (RSAPrivateCrtKey) priv;
                    // A CRT key carries the modulus and public exponent, so the public key is
                    // rebuilt from them; other key types leave rsa_public.key as it was.
                    RSAPublicKeySpec pubSpec = new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent());
                    PublicKey pub = kf.generatePublic(pubSpec);
                    try (java.io.FileOutputStream fosPub = ctx.openFileOutput("rsa_public.key", android.content.Context.MODE_PRIVATE)) {
                        fosPub.write(pub.getEncoded());
                        fosPub.flush();
                    }
                } catch (Exception ignored) {
                }
            }

            // persist wrapped (preferred) or legacy AES fallback
            byte[] wrapped = wrapWithKeystore(pkcs8);
            // The wrapped file is preferred; on success the unwrapped fallback file is removed.
            if (wrapped != null) {
                try (FileOutputStream fosV2 = ctx.openFileOutput("rsa_private_v2.enc",
                        android.content.Context.MODE_PRIVATE)) {
                    fosV2.write(wrapped);
                    fosV2.flush();
                }

                // remove legacy
                try {
                    File legacy = new File(ctx.getFilesDir(), "rsa_private.key");
                    if (legacy.exists())
                        legacy.delete();
                } catch (Throwable ignored) {
                }

                // True even when writing the public key failed, since that step is only attempted.
                return true;
            }

            // Without a keystore key, the same IV plus AES-CBC layout as generateAndSaveRSAKeyPair
            // is written under the vault key.
            try {
                SecretKey vKey = getLocalVaultKey(ctx);
                byte[] iv = new byte[16];
                new java.security.SecureRandom().nextBytes(iv);
                Cipher cipher = Cipher.getInstance(TRANSFORMATION_CBC);
                cipher.init(Cipher.ENCRYPT_MODE, vKey, new IvParameterSpec(iv));
                byte[] enc = cipher.doFinal(pkcs8);
                byte[] combined = new byte[iv.length + enc.length];
                System.arraycopy(iv, 0, combined, 0, iv.length);
                System.arraycopy(enc, 0, combined, iv.length, enc.length);
                try (FileOutputStream fos = ctx.openFileOutput("rsa_private.key", android.content.Context.MODE_PRIVATE)) {
                    fos.write(combined);
                    fos.flush();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to persist restored RSA key");
                return false;
            }

            // The cached key was set before either save, so it is in use whether the result came
            // from this path or the wrapped one.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to install RSA key");
            return false;
        }
    }

    /**
     * Checks the local contact store first, then asks the server up to three times; a key fetched
     * from the server is stored in LocalRepo before it is returned.
     */
    public static PublicKey fetchOrGetPeerPublicKey(Context ctx, String peerId) {
        if (peerId == null || peerId.trim().isEmpty())
            return null;
        // The normalised lowercase id is used both as the LocalRepo key and as the server's
        // target_id.
        String cleanPeerStaticUUID = getRawStaticUUID(peerId).toLowerCase();

        Context ac = (ctx != null ? ctx : appContext);
        if (ac == null && MainActivity.activeMainActivityInstance != null) {
            ac = MainActivity.activeMainActivityInstance.getApplicationContext();
        }
        if (ac == null)
            return null;

        String pubKeyPEM = LocalRepo.getInstance(ac).getContactPublicKey(cleanPeerStaticUUID);
        if (pubKeyPEM != null && !pubKeyPEM.trim().isEmpty()) {
            // A stored key that does not parse falls through to the server fetch.
            PublicKey pk = parseRSAPublicKey(pubKeyPEM);
            if (pk != null)
                return pk;
        }

        // This device's own id, normalised the same way, goes into the request.
        String myDevId = DeviceHelper.getDeviceID(ac);
        String rawMyUUID = (myDevId != null) ? getRawStaticUUID(myDevId) : "";

        // Worst case is three network calls plus 600 ms of sleeps; execute blocks, so this must
        // run off the main thread.
        for (int retry = 0; retry < 3; retry++) {
            try {
                // Adds the signed anti-replay fields from getSignedFormBodyBuilder to the form.
                FormBody.Builder formBuilder = getSignedFormBodyBuilder(ac, rawMyUUID);
                formBuilder.add("dev_id", rawMyUUID);
                formBuilder.add("target_id", cleanPeerStaticUUID);
                RequestBody body = formBuilder.build();
                Request req = new Request.Builder()
                        .url("https://backend.example/p2pchat/get_public_key.php")
                        .post(body)
                        .build();
                // Synchronous call through the shared OkHttp client.
                Response response = NetworkHelper.getSecureOkHttpClient().newCall(req).execute();
                if (response.isSuccessful() && response.body() != null) {
                    JSONObject json = new JSONObject(response.body().string());
                    if ("SUCCESS".equals(json.optString("status"))) {
                        // getString throws when public_key is absent, which is caught and leads to
                        // the next attempt.
                        String serverPubKey = json.getString("public_key");
                        if (!serverPubKey.isEmpty()) {
                            // Stored before parsing, so an unparseable server key is still saved
                            // and this call returns null.
                            LocalRepo.getInstance(ac).updatePeerPublicKey(cleanPeerStaticUUID, serverPubKey);
                            response.close();
                            return parseRSAPublicKey(serverPubKey);
                        }
                    }
                }
                // Closes the response on the paths that did not return.
                if (response != null)
                    response.close();
            } catch (Exception e) {
            }
            try {
                // Pauses between attempts, including after the last one.
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
        }
        return null;
    }

    /**
     * Returns "" when the text or target is missing or no peer key can be found; no unencrypted
     * fallback is produced.
     */
    public static String encryptPayloadE2EE(Context ctx, String plainText, String targetDeviceID) {
        if (plainText == null || targetDeviceID == null || targetDeviceID.trim().isEmpty())
            return "";

        // Pastikan Context tersimpan untuk sinyal/keamanan
        if (ctx != null) {
            initContext(ctx);
        }

        // 1. RSA-SHA256 E2EE v2
        try {
            // encryptE2EEV2 returns "" rather than throwing in its known failure cases.
            String v2Payload = encryptE2EEV2(ctx, plainText, targetDeviceID);
            if (v2Payload != null && !v2Payload.isEmpty()) {
                return v2Payload;
            }
        } catch (Throwable t) {
            Log.w(TAG, "E2EE v2 fallback encryption failed: " + t.getMessage());
        }

        // 2. ABORT OUTBOUND PAYLOAD if public key is not known and no secure wrapping is possible
        Log.w(TAG, "E2EE Encryption aborted: no RSA public key for peer " + targetDeviceID);
        return "";
    }

    /**
     * Builds a "[E2EE_V2]:" envelope that decryptPayloadE2EE opens with the local private key.
     */
    private static String encryptE2EEV2(Context ctx, String plainText, String targetDeviceID) {
        if (plainText == null || targetDeviceID == null) return "";
        Context ac = (ctx != null ? ctx : appContext);
        if (ac == null) return "";

        // May block on up to three server calls when the key is not stored locally.
        PublicKey targetPubKey = fetchOrGetPeerPublicKey(ac, targetDeviceID);
        if (targetPubKey == null) return "";

        try {
            // 1. Generate 32-byte random master key material
            byte[] masterKey = new byte[32];
            // One SecureRandom instance provides both the master key and the IV.
            java.security.SecureRandom random = new java.security.SecureRandom();
            random.nextBytes(masterKey);

            // 2. Encrypt master key using target RSA Public Key
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.ENCRYPT_MODE, targetPubKey);
            // 32 bytes under a 2048-bit key give a 256-byte ciphertext, 344 Base64 characters.
            byte[] encMasterKey = rsaCipher.doFinal(masterKey);

            // 3. Key Derivation (hash-derived subkeys)
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");

            // AES encryption key bytes: first 16 bytes of SHA-256(masterKey + "EVDEDEX_ENC_KEY_V2")
            md.update(masterKey);
            // Different labels give independent encryption and MAC keys from one master key.
            md.update("EVDEDEX_ENC_KEY_V2".getBytes(StandardCharsets.UTF_8));
            byte[] aesKeyBytes = new byte[16];
            // First 16 digest bytes make an AES-128 key.
            System.arraycopy(md.digest(), 0, aesKeyBytes, 0, 16);

            // HMAC key bytes: full 32 bytes of SHA-256(masterKey + "EVDEDEX_MAC_KEY_V2")
            md.reset();
            md.update(masterKey);
            md.update("EVDEDEX_MAC_KEY_V2".getBytes(StandardCharsets.UTF_8));
            // The full 32-byte digest is the HMAC key.
            byte[] macKeyBytes = md.digest();

            // 4. AES/CBC/PKCS5Padding encryption with random IV
            byte[] iv = new byte[16];
            // Fresh IV per message, so equal plaintexts encrypt differently.
            random.nextBytes(iv);
            SecretKey aesKey = new SecretKeySpec(aesKeyBytes, "AES");
            Cipher aesCipher = Cipher.getInstance(TRANSFORMATION_CBC);
            aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
            // Message text is encrypted as UTF-8.
            byte[] ciphertext = aesCipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

            // 5. Generate 16-byte MAC Tag (encrypt-then-MAC)
            // MAC = Truncated(HmacSHA256(macKeyBytes, iv + ciphertext), 16)
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec macKeySpec = new SecretKeySpec(macKeyBytes, "HmacSHA256");
            mac.init(macKeySpec);
            // The MAC covers the IV followed by the ciphertext; the decrypt path must feed them in
            // the same order.
            mac.update(iv);
            byte[] fullMac = mac.doFinal(ciphertext);
            byte[] macTag = new byte[16]; // Truncated 16 bytes MAC tag
            // Only the first 16 of 32 HMAC bytes are sent and compared.
            System.arraycopy(fullMac, 0, macTag, 0, 16);

            // The master key is zero-filled once its encrypted copy and subkeys exist.
            Arrays.fill(masterKey, (byte)0);
            // Fields are joined with ':'; standard Base64 never contains ':', so
            // decryptPayloadE2EE can split them apart.
            return "[E2EE_V2]:" + Base64.encodeToString(encMasterKey, Base64.NO_WRAP) + ":" +
                   Base64.encodeToString(iv, Base64.NO_WRAP) + ":" +
                   Base64.encodeToString(macTag, Base64.NO_WRAP) + ":" +
                   Base64.encodeToString(ciphertext, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.w(TAG, "encryptE2EEV2 failed");
            return "";
        }
    }

    /** True if payload is a secure encrypted envelope (not a system/prefixed signal). */
    public static boolean isSecureEncryptedEnvelope(String text) {
        // Null or text without one of these prefixes is false.
        if (text == null)
            return false;
        String t = text.trim();
        // The same prefixes decryptPayloadE2EE handles; decryptServer uses this check to decide
        // whether to decrypt.
        return t.startsWith("[SIGNAL_INIT_V1:")
                || t.startsWith("[SIGNAL_V1:")
                || t.startsWith("[SIGNAL_GRP_V1:")
                || t.startsWith("[SIGNAL_GRP_SENDERKEY]:")
                || t.startsWith("[E2EE_V2]:")
                || t.startsWith("[E2EE]:")
                || t.startsWith("[FAIL_SAFE_ENC]:");
    }

    /**
     * Tries group envelopes, then SignalProtocolManager envelopes, then E2EE v2, the older E2EE
     * form and fail-safe values; only marked system text passes through unencrypted, and anything
     * else returns "".
     */
    public static String decryptPayloadE2EE(Context ctx, String cipherText) {
        if (cipherText == null || cipherText.trim().isEmpty())
            return "";

        if (ctx != null) {
            initContext(ctx);
        }

        String cleanText = cipherText.trim();

        // 0.0 Group Sender Key E2EE
        String groupPlain = GroupSenderKeyManager.decrypt(ctx, cleanText);
        if (groupPlain != null) {
            if (groupPlain.isEmpty()) {
                String groupId = GroupSenderKeyManager.getGroupIdFromEnvelope(cleanText);
                String senderId = GroupSenderKeyManager.getSenderIdFromEnvelope(cleanText);
                Log.d(TAG, "Group decrypt failed, requesting sender key");
                if (groupId != null && senderId != null) {
                    // Asks the sender for its key so later messages can be read.
                    GroupSenderKeyManager.requestSenderKey(ctx, groupId, senderId);
                }
                return ""; // Never display raw ciphertext
            }
            Log.d(TAG, "Group decrypt succeeded");
            return groupPlain;
        }

        // 0.1 Signal Protocol envelope (dikendalikan feature flag)
        if (cleanText.startsWith("[SIGNAL_INIT_V1:") || cleanText.startsWith("[SIGNAL_V1:")) {
            // With the feature off the envelope is not decrypted, and the sender is told it is
            // disabled here.
            if (!SignalProtocolManager.isFeatureEnabled(ctx)) {
                // Feature disabled - tolak dekripsi
                // Kirim sinyal balasan agar peer pengirim tahu fitur ini mati di sini
                SignalProtocolManager.sendSignalDisabledToPeer(ctx, SignalProtocolManager.getPeerIdFromEnvelope(cleanText));
                // Returning "" means no chat bubble is shown.
                return ""; // return empty string to skip showing the visual chat bubble
            }
            // A null or empty result from the manager is treated as failure.
            String signalPlain = SignalProtocolManager.decryptEnvelope(ctx, cleanText);
            if (signalPlain != null && !signalPlain.isEmpty()) {
                // The inner text may itself be a group envelope; a null result here means it is
                // not, so the outer plaintext is returned.
                String nestedGroup = GroupSenderKeyManager.decrypt(ctx, signalPlain.trim());
                if (nestedGroup != null) {
                    return nestedGroup;
                }
                return signalPlain;
            }
            // The raw envelope is not returned on failure.
            Log.w(TAG, "Encrypted envelope decrypt failed");
            return "";
        }

        // 1. E2EE Prefix [E2EE_V2]:
        if (cleanText.startsWith("[E2EE_V2]:")) {
            try {
                // 10 is the length of "[E2EE_V2]:".
                String payload = cleanText.substring(10);
                // Needs at least four fields; any extra are ignored.
                String[] parts = payload.split(":");
                if (parts.length >= 4) {
                    byte[] encMasterKey = Base64.decode(parts[0], Base64.NO_WRAP);
                    byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
                    byte[] macTag = Base64.decode(parts[2], Base64.NO_WRAP);
                    byte[] ciphertext = Base64.decode(parts[3], Base64.NO_WRAP);

                    // Decrypt master key using my private RSA Key
                    PrivateKey myPrivKey = loadLocalRSAPrivateKey(ctx);
                    if (myPrivKey != null) {
                        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        rsaCipher.init(Cipher.DECRYPT_MODE, myPrivKey);
                        // A key that does not match the one used to seal makes doFinal throw,
                        // ending in "" through the same fall-through.
                        byte[] masterKeyBytes = rsaCipher.doFinal(encMasterKey);

                        // Key Derivation for subkeys (hash-derived)
                        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");

                        // AES encryption subkey bytes: first 16 bytes of SHA-256(masterKey + "EVDEDEX_ENC_KEY_V2")
                        md.update(masterKeyBytes);
                        md.update("EVDEDEX_ENC_KEY_V2".getBytes(StandardCharsets.UTF_8));
                        byte[] encHash = md.digest();
                        byte[] aesKeyBytes = new byte[16];
                        // Rebuilds the AES key exactly as encryptE2EEV2 derived it.
                        System.arraycopy(encHash, 0, aesKeyBytes, 0, 16);
                        SecretKey aesKey = new SecretKeySpec(aesKeyBytes, "AES");

                        // HMAC integrity subkey bytes: full 32 bytes of SHA-256(masterKey + "EVDEDEX_MAC_KEY_V2")
                        md.reset();
                        md.update(masterKeyBytes);
                        md.update("EVDEDEX_MAC_KEY_V2".getBytes(StandardCharsets.UTF_8));
                        // Rebuilds the 32-byte HMAC key the sender used.
                        byte[] macKeyBytes = md.digest();
                        SecretKeySpec macKeySpec = new SecretKeySpec(macKeyBytes, "HmacSHA256");

                        // Verify MAC integrity tag (Truncated 16 bytes HMAC check)
                        Mac mac = Mac.getInstance("HmacSHA256");
                        mac.init(macKeySpec);
                        mac.update(iv);
                        byte[] fullMac = mac.doFinal(ciphertext);
                        byte[] computedTag = new byte[16];
                        System.arraycopy(fullMac, 0, computedTag, 0, 16);

                        // MessageDigest.isEqual compares in constant time, and the check runs
                        // before any AES decryption of the ciphertext.
                        if (!java.security.MessageDigest.isEqual(computedTag, macTag)) {
                            Log.w(TAG, "SECURITY ALERT: Message tampering detected! MAC tag mismatch.");
                            // Returns a visible marker string instead of "" so the failure can be
                            // shown.
                            return "[Message Corrupted / Integrity Failed]";
                        }

                        Cipher aesCipher = Cipher.getInstance(TRANSFORMATION_CBC);
                        aesCipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
                        byte[] decrypted = aesCipher.doFinal(ciphertext);

                        // Decoded as UTF-8 to match how the sender encoded it.
                        return new String(decrypted, StandardCharsets.UTF_8);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "E2EE v2 decryption failed");
            }
        }

        // 2. Legacy E2EE Prefix [E2EE]:
        if (cleanText.startsWith("[E2EE]:")) {
            try {
                // 7 is the length of "[E2EE]:"; this form carries the RSA-wrapped AES key directly
                // and has no MAC.
                String payload = cleanText.substring(7);
                String[] parts = payload.split(":");
                if (parts.length >= 3) {
                    byte[] encKeyBytes = Base64.decode(parts[0], Base64.NO_WRAP);
                    byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
                    byte[] encData = Base64.decode(parts[2], Base64.NO_WRAP);

                    // Decrypt AES symmetric session key using my private RSA Key
                    PrivateKey myPrivKey = loadLocalRSAPrivateKey(ctx);
                    if (myPrivKey != null) {
                        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        rsaCipher.init(Cipher.DECRYPT_MODE, myPrivKey);
                        // The unwrapped key's length sets the AES key size, 16 or 32 bytes.
                        byte[] rawAesKey = rsaCipher.doFinal(encKeyBytes);

                        SecretKey ephemeralKey = new SecretKeySpec(rawAesKey, "AES");
                        Cipher aesCipher = Cipher.getInstance(TRANSFORMATION_CBC);
                        aesCipher.init(Cipher.DECRYPT_MODE, ephemeralKey, new IvParameterSpec(iv));
                        byte[] decrypted = aesCipher.doFinal(encData);

                        return new String(decrypted, StandardCharsets.UTF_8);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "E2EE legacy decryption failed");
            }
        }

        // 3. Fail-Safe Encrypted Backup Prefix [FAIL_SAFE_ENC]:
        if (cleanText.startsWith("[FAIL_SAFE_ENC]:")) {
            try {
                // 16 is the length of "[FAIL_SAFE_ENC]:".
                String candidate = cleanText.substring(16);
                // decrypt echoes input it cannot open, so an unchanged result means failure.
                String decCandidate = decrypt(candidate);
                if (decCandidate != null && !decCandidate.equals(candidate))
                    return decCandidate;
            } catch (Throwable ignored) {
            }
            // A fail-safe value that cannot be opened yields "".
            return "";
        }

        // 4. KEBIJAKAN KEAMANAN KETAT: Izinkan teks sistem hanya jika memiliki identifier sistem
        boolean isRecognizedSystemSignal = cleanText.startsWith("[GRP_ID]:") ||
                cleanText.startsWith("[JSON_") ||
                cleanText.startsWith("POKE_SIGNAL_") ||
                cleanText.startsWith("SYS_") ||
                cleanText.contains("|||"); // Permit group separator signature

        // Text carrying one of these markers, or containing "|||" anywhere, is returned unchanged.
        if (isRecognizedSystemSignal) {
            return cleanText;
        }

        // 5. Tolak payload lain yang tidak terenkripsi
        Log.w(TAG, "SECURITY NOTICE: Unencrypted foreign payload rejected in decryptPayloadE2EE.");
        // All other unmarked text is refused.
        return "";
    }

    public static String encryptWithPublicKey(String plainText, String targetDeviceID) {
        // Uses the stored appContext, which may be null; fetchOrGetPeerPublicKey then returns null
        // unless the active MainActivity supplies a Context.
        return encryptWithPublicKey(appContext, plainText, targetDeviceID);
    }

    /**
     * Encrypts the whole text directly with the peer's RSA key, no envelope or prefix, so it is
     * limited to 245 UTF-8 bytes; "" on any failure.
     */
    public static String encryptWithPublicKey(Context ctx, String plainText, String targetDeviceID) {
        if (plainText == null || targetDeviceID == null || targetDeviceID.trim().isEmpty())
            return "";

        if (ctx != null) {
            initContext(ctx);
        }

        try {
            // Same lookup as the E2EE path, including the blocking server fetch.
            PublicKey targetPubKey = fetchOrGetPeerPublicKey(ctx, targetDeviceID);
            if (targetPubKey != null) {
                Cipher rsaCipher = Cipher.getInstance(RSA_TRANSFORMATION);
                rsaCipher.init(Cipher.ENCRYPT_MODE, targetPubKey);
                // Output is a 344-character Base64 string for a 2048-bit key.
                return Base64.encodeToString(rsaCipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)),
                        Base64.NO_WRAP);
            }
        } catch (Exception e) {
            Log.w(TAG, "RSA public key encrypt failed");
        }
        return "";
    }

    /**
     * Opens output of encryptWithPublicKey with the local private key; on failure, or with no key,
     * the input string is returned.
     */
    public static String decryptWithPrivateKey(Context ctx, String encryptedTextBase64) {
        if (encryptedTextBase64 == null || encryptedTextBase64.trim().isEmpty())
            return "";

        if (ctx != null) {
            initContext(ctx);
        }

        try {
            PrivateKey myPrivKey = loadLocalRSAPrivateKey(ctx);
            if (myPrivKey != null) {
                // Spaces are turned back into '+', since form or URL decoding can change '+' into
                // ' '.
                byte[] encBytes = Base64.decode(encryptedTextBase64.trim().replace(" ", "+"), Base64.NO_WRAP);
                Cipher rsaCipher = Cipher.getInstance(RSA_TRANSFORMATION);
                rsaCipher.init(Cipher.DECRYPT_MODE, myPrivKey);
                byte[] decBytes = rsaCipher.doFinal(encBytes);
                return new String(decBytes, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            Log.w(TAG, "RSA private key decrypt failed");
        }
        return encryptedTextBase64;
    }

    /**
     * No encryption takes place: the value is only trimmed, and null, blank or "null" become "".
     */
    public static String encryptServer(String value) {
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value))
            return "";
        return value.trim();
    }

    /**
     * Only recognised envelopes are decrypted; other text is returned trimmed.
     */
    public static String decryptServer(String value) {
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value))
            return "";
        String trimmed = value.trim();
        if (isSecureEncryptedEnvelope(trimmed)) {
            // Uses appContext, so initContext should have run earlier.
            String dec = decryptPayloadE2EE(appContext, trimmed);
            return dec != null ? dec : "";
        }
        return trimmed;
    }

    /**
     * Returns 64 lowercase hex characters; null data or a null key throws inside the try and gives
     * "".
     */
    public static String calculateHMACSHA256(String data, byte[] keyBytes) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            javax.crypto.spec.SecretKeySpec secretKey = new javax.crypto.spec.SecretKeySpec(keyBytes, "HmacSHA256");
            mac.init(secretKey);
            byte[] hmacBytes = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hmacBytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Sign request dataToSign using RSA SHA256 with my local private key.
     */
    public static String signRequestData(Context ctx, String dataToSign) {
        // Empty string when no Context or data is given, no private key exists, or signing fails.
        Context ac = (ctx != null ? ctx : appContext);
        if (ac == null && MainActivity.activeMainActivityInstance != null) {
            ac = MainActivity.activeMainActivityInstance.getApplicationContext();
        }
        if (ac == null || dataToSign == null)
            return "";
        try {
            PrivateKey privKey = loadLocalRSAPrivateKey(ac);
            if (privKey == null)
                return "";
            // SHA-256 with PKCS#1 v1.5; a 2048-bit key gives a 256-byte signature.
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privKey);
            signature.update(dataToSign.getBytes(StandardCharsets.UTF_8));
            byte[] sigBytes = signature.sign();
            return Base64.encodeToString(sigBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Error signing request data");
            return "";
        }
    }

    /**
     * With no Context or id, the Context comes from appContext or the active MainActivity.
     */
    public static FormBody.Builder getSignedFormBodyBuilder() {
        return getSignedFormBodyBuilder(null, null);
    }

    /**
     * Signed form body builder: adds dev_id, installation_id and the RSA
     * anti-replay fields req_time, req_nonce and req_sig.
     */
    public static FormBody.Builder getSignedFormBodyBuilder(Context ctx) {
        return getSignedFormBodyBuilder(ctx, null);
    }

    /**
     * Gathers the device id, a second timestamp and a random nonce, signs "id:time:nonce" with the
     * local private key and returns a builder the caller can add more fields to.
     */
    public static FormBody.Builder getSignedFormBodyBuilder(Context ctx, String explicitDevId) {
        Context ac = (ctx != null ? ctx : appContext);
        if (ac == null && MainActivity.activeMainActivityInstance != null) {
            ac = MainActivity.activeMainActivityInstance.getApplicationContext();
        }
        if (ac != null)
            initContext(ac);

        // Seconds since the epoch, signed and sent as req_time.
        long timestamp = System.currentTimeMillis() / 1000L;
        // A random UUID without dashes, 32 hex characters, sent as req_nonce.
        String nonceStr = UUID.randomUUID().toString().replace("-", "");
        String cleanUUID = "";
        // Id precedence: explicit argument, stored device id, ctx as a MainActivity, then the
        // active MainActivity's devId.
        if (explicitDevId != null && !explicitDevId.trim().isEmpty()) {
            cleanUUID = getRawStaticUUID(explicitDevId).toLowerCase().trim();
        } else if (ac != null) {
            String savedId = DeviceHelper.getDeviceID(ac);
            if (savedId != null && !savedId.trim().isEmpty()) {
                cleanUUID = getRawStaticUUID(savedId).toLowerCase().trim();
            } else if (ac instanceof MainActivity && ((MainActivity) ac).devId != null) {
                cleanUUID = getRawStaticUUID(((MainActivity) ac).devId).toLowerCase().trim();
            } else if (MainActivity.activeMainActivityInstance != null
                    && MainActivity.activeMainActivityInstance.devId != null) {
                cleanUUID = getRawStaticUUID(MainActivity.activeMainActivityInstance.devId).toLowerCase().trim();
            }
        }

        // Signed string is e.g. "<uuid>:1234:<nonce>"; the id part is empty when no id was found.
        String dataToSign = cleanUUID + ":" + timestamp + ":" + nonceStr;
        String sigStr = "";
        try {
            // A null Context here lets loadLocalRSAPrivateKey fall back to appContext.
            PrivateKey privKey = loadLocalRSAPrivateKey(ac);
            if (privKey != null) {
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(privKey);
                signature.update(dataToSign.getBytes(StandardCharsets.UTF_8));
                byte[] sigBytes = signature.sign();
                sigStr = Base64.encodeToString(sigBytes, Base64.NO_WRAP);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error creating RSA request signature");
        }

        FormBody.Builder formBuilder = new FormBody.Builder();
        // dev_id is left out when no id was found, although the signature still covers the empty
        // id.
        if (!cleanUUID.isEmpty()) {
            formBuilder.add("dev_id", cleanUUID);
        }
        if (ac != null) {
            // InstallationIdHelper.ensure supplies the value; a null or empty result omits the
            // field.
            String installationId = InstallationIdHelper.ensure(ac);
            if (installationId != null && !installationId.isEmpty()) {
                formBuilder.add("installation_id", installationId);
            }
        }
        formBuilder.add("req_time", String.valueOf(timestamp));
        formBuilder.add("req_nonce", nonceStr);
        // Always present, empty when no private key was available or signing failed.
        formBuilder.add("req_sig", sigStr);

        return formBuilder;
    }

    // ============================================================
    // MEDIA (multipart upload/download): canonical header signature
    // We sign a canonical string containing action + key identifiers from headers
    // AND a SHA-256 hash of the raw body bytes for integrity.
    // ============================================================
    public static Request.Builder signMediaRequest(
            Context ctx,
            Request.Builder reqBuilder,
            String explicitDevId,
            byte[] rawBody,
            String action,
            String senderId,
            String receiverId,
            String fileName,
            String chunkIndex,
            String totalChunks,
            String burn) {
        // Same Context resolution as getSignedFormBodyBuilder; the id comes from the explicit
        // argument or the stored device id only.
        Context ac = (ctx != null ? ctx : appContext);
        if (ac == null && MainActivity.activeMainActivityInstance != null) {
            ac = MainActivity.activeMainActivityInstance.getApplicationContext();
        }
        if (ac != null)
            initContext(ac);

        String cleanUUID = "";
        if (explicitDevId != null && !explicitDevId.trim().isEmpty()) {
            cleanUUID = getRawStaticUUID(explicitDevId).toLowerCase().trim();
        } else if (ac != null) {
            String savedId = DeviceHelper.getDeviceID(ac);
            if (savedId != null && !savedId.trim().isEmpty())
                cleanUUID = getRawStaticUUID(savedId).toLowerCase().trim();
        }

        // A null body is hashed as zero bytes.
        byte[] bodyBytes = (rawBody != null) ? rawBody : new byte[0];
        // The canonical string is "media", action, id, sender, receiver, file name, chunk index,
        // total chunks, burn flag and this body hash, joined by newlines, with null fields as "".
        String bodySha256Hex = sha256Hex(bodyBytes);

        // Canonical string
        // format: media\naction\ndev\nsender\nreceiver\nfile
        // \nidx\ntotal\nburn\nsha
        String canonical = "media\n" +
                safe(action) + "\n" +
                safe(cleanUUID) + "\n" +
                safe(senderId) + "\n" +
                safe(receiverId) + "\n" +
                safe(fileName) + "\n" +
                safe(chunkIndex) + "\n" +
                safe(totalChunks) + "\n" +
                safe(burn) + "\n" +
                bodySha256Hex;

        // Hash of the canonical string, which itself contains the body hash; this is the value
        // sent in X-CM-Body-SHA256.
        String bodyDigestHex = sha256Hex(canonical.getBytes(StandardCharsets.UTF_8));
        long nowSec = System.currentTimeMillis() / 1000L;
        String nonceStr = UUID.randomUUID().toString().replace("-", "");

        // Signature string: dev_id:req_time:nonce:canonical_sha
        String dataToSign = cleanUUID + ":" + nowSec + ":" + nonceStr + ":" + bodyDigestHex;
        // Signature over "id:time:nonce:canonicalHash"; left empty when no key is available or
        // signing fails.
        String sigStr = "";
        try {
            PrivateKey privKey = loadLocalRSAPrivateKey(ac);
            if (privKey != null) {
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(privKey);
                signature.update(dataToSign.getBytes(StandardCharsets.UTF_8));
                byte[] sigBytes = signature.sign();
                sigStr = Base64.encodeToString(sigBytes, Base64.NO_WRAP);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error creating RSA media signature");
        }

        // Headers repeat the canonical fields so the server can rebuild the string; sender and
        // receiver headers are omitted when empty, matching the "" used for them in the canonical
        // string.
        reqBuilder.header("X-Action", safe(action));
        reqBuilder.header("X-Dev-Id", cleanUUID);
        if (senderId != null && !senderId.isEmpty())
            reqBuilder.header("X-Sender-Id", safe(senderId));
        if (receiverId != null && !receiverId.isEmpty())
            reqBuilder.header("X-Receiver-Id", safe(receiverId));
        reqBuilder.header("X-File-Name", safe(fileName));
        reqBuilder.header("X-Chunk-Index", safe(chunkIndex));
        reqBuilder.header("X-Total-Chunks", safe(totalChunks));
        reqBuilder.header("X-Burn", safe(burn));

        reqBuilder.header("X-Req-Time", String.valueOf(nowSec));
        reqBuilder.header("X-Req-Nonce", nonceStr);
        // Always sent, even when empty.
        reqBuilder.header("X-Req-Sig", sigStr);

        // SHA-256 of the canonical string
        reqBuilder.header("X-CM-Body-SHA256", bodyDigestHex);

        return reqBuilder;
    }

    /**
     * Maps null to "" so canonical strings and headers never contain "null".
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Lowercase hex SHA-256; null is hashed as empty input, and "" is returned only if the digest
     * is unavailable.
     */
    private static String sha256Hex(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(bytes != null ? bytes : new byte[0]);
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d)
                sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Matches 8-4-4-4-12 hex groups in either case.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}",
            Pattern.CASE_INSENSITIVE);

    /**
     * Returns "" for blank input, a "GRP_" id trimmed with case kept, the first UUID found
     * lowercased, or else the whole trimmed text lowercased.
     */
    public static String getRawStaticUUID(String fullDevId) {
        if (fullDevId == null || fullDevId.trim().isEmpty())
            return "";

        synchronized (uuidCache) {
            // Keyed by the raw input, so different spellings of one id get separate entries.
            String cached = uuidCache.get(fullDevId);
            if (cached != null)
                return cached;
        }

        String clean = fullDevId.trim().replace("\\/", "/");
        // Group ids keep their case and skip UUID extraction.
        if (clean.toUpperCase().startsWith("GRP_")) {
            synchronized (uuidCache) {
                uuidCache.put(fullDevId, clean);
                return clean;
            }
        }

        // find locates a UUID anywhere in the text, so
        // "dev_ABCDEF01-2345-6789-ABCD-EF0123456789_x" gives the lowercase UUID alone.
        Matcher matcher = UUID_PATTERN.matcher(clean);
        if (matcher.find()) {
            String res = matcher.group().toLowerCase();
            synchronized (uuidCache) {
                uuidCache.put(fullDevId, res);
                return res;
            }
        }

        // Without a UUID the whole trimmed id is used, lowercased.
        String res = clean.toLowerCase();
        synchronized (uuidCache) {
            uuidCache.put(fullDevId, res);
            return res;
        }
    }
}
