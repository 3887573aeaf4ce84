/*
 * Packs the encrypted database file, its key and an optional credentials block into one JSON
 * manifest. The manifest is encrypted with AES-GCM under a key derived from a password, and
 * written as a small binary container; restoring reverses these steps. createBackup and
 * restoreBackup run on a new thread and report through callbacks posted to the main looper.
 * stageBackupForSwap and commitStagedSwap split a restore into a decrypt-and-stage step and a
 * later replace step. Each restore path closes the repository, overwrites the database file,
 * deletes its sidecars, stores the key, then restores credentials.
 */
package com.evdedex;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SecureVaultBackupManager {
    private static final String TAG = "SecureVaultBackup";

    // File format:
    // [4] magic "CMVB"
    // [1] version (0x01)
    // [4] kdfIterations (PBKDF2)
    // [2] saltLen
    // [2] ivLen
    // [saltLen] salt
    // [ivLen] iv
    // [..] AES-GCM ciphertext (includes tag)
    private static final String BACKUP_MAGIC = "CMVB";
    /**
     * Every backup is written with this version byte, and the reader accepts no other value, so a
     * file carrying a different byte fails before any key derivation.
     */
    private static final byte BACKUP_VERSION = 1;
    // PBKDF2 iterations used when writing a backup.
    private static final int KDF_ITERATIONS = 200_000;
    // Upper bound accepted when reading a backup; rejects crafted files.
    private static final int MAX_KDF_ITERATIONS = 1_000_000;

    /**
     * The reader takes the salt and IV lengths from the file header, so these two constants govern
     * writing and the minimum-size check only.
     */
    private static final int SALT_LEN = 16;
    private static final int GCM_IV_LEN = 12;
    /**
     * The tag length is given in bits: 128 bits is 16 bytes, which doFinal appends to the
     * ciphertext and which the minimum-size check adds as its last term.
     */
    private static final int GCM_TAG_LEN = 128;
    /**
     * Requested PBKDF2 output length: 256 bits, or 32 bytes, which gives an AES-256 key.
     */
    private static final int AES_KEY_BITS = 256;

    /**
     * Unless the callback is null, exactly one of these two methods runs on the main thread for
     * each createBackup call.
     */
    public interface BackupCallback {
        void onComplete(File backupFile, String message);
        void onError(String error);
    }

    /**
     * Returns at once. Any exception from doCreateBackup, including a missing password or a failed
     * write, is logged and passed to onError with its message. Callers should treat the backup as
     * existing only after onComplete.
     */
    public static void createBackup(Context ctx, String password, BackupCallback callback) {
        new Thread(() -> {
            try {
                File backupFile = doCreateBackup(ctx, password);
                if (callback != null) {
                    // Posting through a main-looper Handler lets the callback touch UI. backupFile
                    // is effectively final, so the lambda can capture it.
                    new Handler(Looper.getMainLooper()).post(() ->
                        callback.onComplete(backupFile, "Full vault backup saved to:\n" + backupFile.getAbsolutePath())
                    );
                }
            } catch (Exception e) {
                Log.e(TAG, "Backup failed", e);
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(() ->
                        callback.onError("Backup failed: " + e.getMessage())
                    );
                }
            }
        }).start();
    }

    public interface RestoreCallback {
        void onComplete(String message);
        void onError(String error);
    }

    /**
     * Same threading and error handling as createBackup. The success message asks for a restart;
     * doRestoreBackup closes the repository, and no code here reopens it.
     */
    public static void restoreBackup(Context ctx, File backupFile, String password, RestoreCallback callback) {
        new Thread(() -> {
            try {
                doRestoreBackup(ctx, backupFile, password);
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(() ->
                        callback.onComplete("Vault restored. Please restart the app.")
                    );
                }
            } catch (Exception e) {
                Log.e(TAG, "Restore failed", e);
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(() ->
                        callback.onError("Restore failed: " + e.getMessage())
                    );
                }
            }
        }).start();
    }

    /**
     * Validates the password, closes the repository, then reads the database and its key into a
     * manifest. The manifest is encrypted once, and the same bytes go to up to three places.
     * Public Downloads is tried first, then the app's external Downloads directory. An internal
     * copy is added only after one of those succeeds. The returned file is always one of the
     * external copies.
     */
    private static File doCreateBackup(Context ctx, String password) throws Exception {
        if (password == null || password.isEmpty()) throw new IllegalArgumentException("Backup password required");

        // Close the database before copying its file.
        LocalRepo.closeInstance();

        // The same fixed database name appears in doRestoreBackup and commitStagedSwap, so
        // renaming it means changing all three.
        File dbFile = ctx.getDatabasePath("EvdeDex_Vault_encrypted.db");
        if (dbFile == null || !dbFile.exists()) throw new IllegalStateException("Encrypted database not found");

        // The database key is stored as plain text inside the manifest, so inside the backup file
        // only the AES-GCM layer protects it.
        String dbKey = LocalDbKeyManager.getDbKey(ctx);

        JSONObject manifest = new JSONObject();
        manifest.put("version", 1);
        manifest.put("timestamp", System.currentTimeMillis());
        manifest.put("db_key", dbKey);
        // The whole database is held in memory as Base64, which is about a third larger than the
        // file; for example, a 3 MB database becomes a 4 MB string.
        manifest.put("db_file_b64", fileToBase64(dbFile));

        // Include RSA keys, local profile (device + pass), and avatar if available.
        JSONObject creds = buildCredentialsObject(ctx);
        // buildCredentialsObject returns null on any failure. doRestoreBackup still accepts a
        // backup without credentials, but stageBackupForSwap rejects it.
        if (creds != null) {
            manifest.put("credentials", creds);
        }

        // Each backup gets a fresh random salt, so the same password derives a different key every
        // time.
        byte[] salt = new byte[SALT_LEN];
        new SecureRandom().nextBytes(salt);

        // Each backup also gets a random IV. With a fresh key per backup, no key and IV pair is
        // reused.
        byte[] iv = new byte[GCM_IV_LEN];
        new SecureRandom().nextBytes(iv);

        byte[] plainBytes = manifest.toString().getBytes(StandardCharsets.UTF_8);
        // Encryption runs once, so every copy written below holds identical bytes.
        byte[] encrypted = encryptAesGcm(plainBytes, password, salt, iv);

        File outFile = null;
        long timestamp = System.currentTimeMillis();
        // The reader checks the magic bytes, not the file name or extension, so a renamed file
        // still restores.
        String fileName = "conMe_VaultBackup_" + timestamp + ".cmb";
        // Keeps the most recent write failure for the final error message.
        Exception lastError = null;

        // Prefer public Downloads directory.
        try {
            // Any exception from the directory lookup or the write is caught, and outFile is
            // cleared so the app-specific directory is tried next.
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (downloads != null) {
                //noinspection ResultOfMethodCallIgnored
                downloads.mkdirs();
                outFile = new File(downloads, fileName);
                writeBackupFile(outFile, salt, iv, encrypted);
            }
        } catch (Exception e) {
            lastError = e;
            outFile = null;
        }

        // Fallback: app-specific external Downloads dir.
        if (outFile == null || !outFile.exists() || outFile.length() == 0) {
            // This also runs when the first write threw nothing but left a missing or empty file.
            try {
                // getExternalFilesDir returns null when external storage is unavailable; this step
                // is then skipped.
                File extDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (extDir != null) {
                    //noinspection ResultOfMethodCallIgnored
                    extDir.mkdirs();
                    outFile = new File(extDir, fileName);
                    writeBackupFile(outFile, salt, iv, encrypted);
                }
            } catch (Exception e) {
                lastError = e;
                outFile = null;
            }
        }

        // Also keep a copy in internal files as an app-managed fallback.
        if (outFile != null && outFile.exists() && outFile.length() > 0) {
            // A failure here is swallowed and does not change the result or the returned file.
            try {
                File internal = new File(ctx.getFilesDir(), fileName);
                writeBackupFile(internal, salt, iv, encrypted);
            } catch (Exception ignored) {
            }
        }

        // Reached when both external attempts failed. For example, if Downloads threw and extDir
        // was null, lastError still holds the first exception, and its message is appended.
        if (outFile == null || !outFile.exists() || outFile.length() == 0) {
            throw new RuntimeException("Could not write backup file" + (lastError != null ? (": " + lastError.getMessage()) : ""));
        }

        return outFile;
    }

    /**
     * The backup is decrypted and the manifest checked before anything is touched, so a wrong
     * password or a corrupt file leaves the current database in place. After that, the order is:
     * close the repository, overwrite the database, delete the sidecars, store the key, set up the
     * PIN if it applies, restore credentials, clear the avatar cache.
     */
    private static void doRestoreBackup(Context ctx, File backupFile, String password) throws Exception {
        if (password == null || password.isEmpty()) throw new IllegalArgumentException("Backup password required");
        if (backupFile == null || !backupFile.exists() || backupFile.length() == 0) throw new IllegalArgumentException("Backup file missing or empty");

        JSONObject manifest = decryptBackupToManifest(backupFile, password);

        // With a null default, optString returns null when the key is absent, which the next check
        // treats as missing.
        String dbKey = manifest.optString("db_key", null);
        String dbFileB64 = manifest.optString("db_file_b64", null);
        if (dbKey == null || dbKey.isEmpty() || dbFileB64 == null || dbFileB64.isEmpty()) {
            throw new IllegalStateException("Backup manifest missing DB key or DB file");
        }

        // Close DB so the file is safe to overwrite.
        LocalRepo.closeInstance();

        // Restore DB file
        File dbFile = ctx.getDatabasePath("EvdeDex_Vault_encrypted.db");
        if (dbFile != null) {
            //noinspection ResultOfMethodCallIgnored
            dbFile.getParentFile().mkdirs();
            // The decoded database is written straight over the live file, with no temporary copy.
            writeBase64ToFile(dbFileB64, dbFile);

            // Delete WAL/SHM/journal sidecar files so the previous database state is not replayed.
            deleteQuietly(new File(dbFile.getAbsolutePath() + "-wal"));
            deleteQuietly(new File(dbFile.getAbsolutePath() + "-shm"));
            deleteQuietly(new File(dbFile.getAbsolutePath() + "-journal"));
        }

        // Persist DB key
        LocalDbKeyManager.storeDbKeyWithKeystore(ctx, dbKey);

        // ---- Restore local profile, RSA keys, and identifiers ----
        JSONObject creds = manifest.optJSONObject("credentials");
        // The PIN comes only from the credentials block, so a backup without one skips both the
        // PIN setup and the credentials restore.
        String restoredPin = null;
        if (creds != null) {
            restoredPin = creds.optString("dev_pass", null);
        }

        // Re-initialize PIN protection when the restored PIN matches the backup password.
        if (restoredPin != null && password.equals(restoredPin)) {
            // Runs only when the stored dev_pass equals the password typed for this restore. For
            // example, dev_pass "abcd" with password "abcd" re-initializes the PIN; with password
            // "wxyz" the existing PIN state is left unchanged.
            LocalDbKeyManager.initializePinProtection(ctx, password);
        }

        if (creds != null) {
            // restoreCredentials catches and logs its own errors, so the restore can report
            // success even when some credentials were not written.
            restoreCredentials(ctx, creds);
        }

        // Clear avatar cache so the restored avatar is shown.
        UIManager.clearAllAvatarCache();
    }

    /**
     * Returned by stageBackupForSwap and consumed by commitStagedSwap. It holds the staged
     * database path in the cache directory, the key, the full credentials object and string fields
     * copied from it. Absent fields become empty strings. commitStagedSwap deletes the staged file
     * only after it succeeds.
     */
    public static class SwapStage {
        public File stagedDbFile;
        public String dbKey;
        public JSONObject credentials;
        public String devId;
        public String devPh;
        public String devName;
        public String devPass;
        public String rsaPkcs8B64;
        public String rsaPubB64;
    }

    /**
     * Decrypts and checks the backup without touching the live database, then copies the database
     * bytes into the cache directory. It is stricter than doRestoreBackup: it also requires
     * credentials and a PKCS#8 private key, and reports their absence with the fixed message
     * SWAP_BACKUP_INCOMPATIBLE. It runs on the caller's thread, and key derivation can take up to
     * 1,000,000 PBKDF2 iterations.
     */
    public static SwapStage stageBackupForSwap(Context ctx, File backupFile, String password) throws Exception {
        if (password == null || password.isEmpty()) throw new IllegalArgumentException("Backup password required");
        if (backupFile == null || !backupFile.exists() || backupFile.length() == 0) throw new IllegalArgumentException("Backup file missing or empty");

        JSONObject manifest = decryptBackupToManifest(backupFile, password);
        String dbKey = manifest.optString("db_key", null);
        String dbFileB64 = manifest.optString("db_file_b64", null);
        if (dbKey == null || dbKey.isEmpty() || dbFileB64 == null || dbFileB64.isEmpty()) {
            throw new IllegalStateException("Backup manifest missing DB key or DB file");
        }

        JSONObject creds = manifest.optJSONObject("credentials");
        if (creds == null) {
            throw new IllegalStateException("SWAP_BACKUP_INCOMPATIBLE");
        }

        // Require RSA private key (PKCS#8).
        String pkcs8 = creds.optString("rsa_private_key_pkcs8_b64", "");
        if (pkcs8 == null || pkcs8.isEmpty()) {
            throw new IllegalStateException("SWAP_BACKUP_INCOMPATIBLE");
        }

        // The timestamp in the name keeps staged files from different milliseconds apart.
        File staged = new File(ctx.getCacheDir(), "swap_stage_" + System.currentTimeMillis() + ".db");
        writeBase64ToFile(dbFileB64, staged);

        SwapStage s = new SwapStage();
        s.stagedDbFile = staged;
        s.dbKey = dbKey;
        s.credentials = creds;
        s.devId = creds.optString("device_id", "");
        s.devPh = creds.optString("device_ph", "");
        s.devName = creds.optString("device_name", "");
        // commitStagedSwap uses this value to set up PIN protection.
        s.devPass = creds.optString("dev_pass", "");
        s.rsaPkcs8B64 = pkcs8;
        s.rsaPubB64 = creds.optString("rsa_public_key_b64", "");
        return s;
    }

    /**
     * Replaces the database with the staged copy, stores the key, sets up the PIN, restores
     * credentials, then deletes the staged file. Unlike doRestoreBackup, the PIN is set up
     * whenever devPass is non-empty, without comparing it to any password. If any step before the
     * end throws, the staged file stays on disk.
     */
    public static void commitStagedSwap(Context ctx, SwapStage stage) throws Exception {
        if (ctx == null || stage == null || stage.stagedDbFile == null || !stage.stagedDbFile.exists()) {
            throw new IllegalStateException("Staged backup missing");
        }

        LocalRepo.closeInstance();

        File dbFile = ctx.getDatabasePath("EvdeDex_Vault_encrypted.db");
        if (dbFile == null) throw new IllegalStateException("Database path unavailable");

        //noinspection ResultOfMethodCallIgnored
        dbFile.getParentFile().mkdirs();

        // Replace DB file with the staged copy.
        copyFile(stage.stagedDbFile, dbFile);

        // Sidecars are deleted for the same reason as in doRestoreBackup.
        deleteQuietly(new File(dbFile.getAbsolutePath() + "-wal"));
        deleteQuietly(new File(dbFile.getAbsolutePath() + "-shm"));
        deleteQuietly(new File(dbFile.getAbsolutePath() + "-journal"));

        LocalDbKeyManager.storeDbKeyWithKeystore(ctx, stage.dbKey);

        // Set up PIN protection before restoring credentials.
        if (stage.devPass != null && !stage.devPass.isEmpty()) {
            LocalDbKeyManager.initializePinProtection(ctx, stage.devPass);
        }

        // stageBackupForSwap always fills this field. A hand-built stage with null credentials
        // would hit a NullPointerException inside restoreCredentials, which is logged there and
        // not thrown.
        restoreCredentials(ctx, stage.credentials);

        UIManager.clearAllAvatarCache();

        // Deleted only after every step above has succeeded.
        deleteQuietly(stage.stagedDbFile);
    }

    /**
     * Reads the whole file and parses the header in the order writeBackupFile writes it. The
     * minimum size is 4+1+4+2+2+16+12+16 = 57 bytes, with the salt, IV and tag counted at their
     * write-side lengths.
     */
    private static JSONObject decryptBackupToManifest(File backupFile, String password) throws Exception {
        if (password == null || password.isEmpty()) throw new IllegalArgumentException("Backup password required");
        if (backupFile == null || !backupFile.exists() || backupFile.length() == 0) throw new IllegalArgumentException("Backup file missing or empty");

        byte[] fileBytes = new byte[(int) backupFile.length()];
        try (FileInputStream fis = new FileInputStream(backupFile)) {
            int read = fis.read(fileBytes);
            if (read != fileBytes.length) {
                throw new IllegalStateException("Could not read full backup file");
            }
        }

        // This check uses the constant lengths, but the actual lengths come from the header. A
        // header that claims more bytes than the file holds makes readFully throw EOFException.
        if (fileBytes.length < BACKUP_MAGIC.length() + 1 + 4 + 2 + 2 + SALT_LEN + GCM_IV_LEN + 16) {
            throw new IllegalArgumentException("Backup file too small");
        }

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(fileBytes));
        byte[] magic = new byte[BACKUP_MAGIC.length()];
        dis.readFully(magic);
        // writeBytes stores the low byte of each character, which matches the UTF-8 bytes for this
        // ASCII magic string.
        if (!new String(magic, StandardCharsets.UTF_8).equals(BACKUP_MAGIC)) {
            throw new IllegalArgumentException("Invalid backup file");
        }

        byte version = dis.readByte();
        if (version != BACKUP_VERSION) {
            throw new IllegalArgumentException("Unsupported backup version: " + version);
        }

        // A big-endian int, as written by DataOutputStream.writeInt.
        int iterations = dis.readInt();
        // Bound-check: reject iteration counts outside the sane envelope.
        if (iterations < 1 || iterations > MAX_KDF_ITERATIONS) {
            throw new IllegalArgumentException("Invalid backup parameters");
        }

        // Each length is read as an unsigned value from 0 to 65535.
        int saltLen = dis.readUnsignedShort();
        int ivLen = dis.readUnsignedShort();
        byte[] salt = new byte[saltLen];
        dis.readFully(salt);

        byte[] iv = new byte[ivLen];
        dis.readFully(iv);

        // The ciphertext is everything after the header. For example, with a 16-byte salt and a
        // 12-byte IV the header is 41 bytes, so a 1,000-byte file yields 959 bytes, including the
        // 16-byte tag.
        int cipherLen = fileBytes.length - (BACKUP_MAGIC.length() + 1 + 4 + 2 + 2 + saltLen + ivLen);
        byte[] ciphertext = new byte[cipherLen];
        dis.readFully(ciphertext);

        // A wrong password or altered bytes fail the GCM tag check. doFinal then throws, and the
        // exception reaches the caller's error path.
        byte[] plainBytes = decryptAesGcm(ciphertext, password, salt, iv, iterations);
        return new JSONObject(new String(plainBytes, StandardCharsets.UTF_8));
    }

    /**
     * Truncates dst and copies in 8 KB chunks. read returns -1 at end of stream, which ends the
     * loop.
     */
    private static void copyFile(File src, File dst) throws Exception {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
    }

    // ---- Private helpers ----

    /** Package credentials needed to restore account access on a fresh install. */
    private static JSONObject buildCredentialsObject(Context ctx) {
        // Any exception from the profile or key-file steps returns null and drops the whole block.
        // Failures while loading the PKCS#8 key are caught separately and only leave that entry
        // out.
        try {
            String devId   = DeviceHelper.getDeviceID(ctx);
            String devPh   = DeviceHelper.getDevicePhone(ctx);
            String devName = DeviceHelper.getDeviceName(ctx);
            String devPass = DeviceHelper.getLocalPass(ctx);

            JSONObject creds = new JSONObject();
            creds.put("device_id",   devId   != null ? devId   : "");
            // Android's JSONObject.put with a null value removes the key, so a null phone or name
            // is simply absent, and optString later reads it back as "".
            creds.put("device_ph",   devPh);
            creds.put("device_name", devName);
            creds.put("dev_pass",    devPass != null ? devPass : "");

            // V2 private key
            File privKeyFileV2 = new File(ctx.getFilesDir(), "rsa_private_v2.enc");
            // Each key file is included only when it exists and is non-empty.
            if (privKeyFileV2.exists() && privKeyFileV2.length() > 0) {
                creds.put("rsa_private_key_v2_b64", fileToBase64(privKeyFileV2));
            }

            // Legacy private key
            File privKeyFile = new File(ctx.getFilesDir(), "rsa_private.key");
            if (privKeyFile.exists() && privKeyFile.length() > 0) {
                creds.put("rsa_private_key_b64", fileToBase64(privKeyFile));
            }

            // Public key file
            File pubKeyFile = new File(ctx.getFilesDir(), "rsa_public.key");
            if (pubKeyFile.exists() && pubKeyFile.length() > 0) {
                creds.put("rsa_public_key_b64", fileToBase64(pubKeyFile));
            }

            // Also store PKCS#8 encoding of the key loaded by SecurityHelper.
            try {
                // The PKCS#8 bytes come from the loaded key object, not from a file. This is the
                // entry stageBackupForSwap requires.
                PrivateKey localKey = SecurityHelper.loadLocalRSAPrivateKey(ctx);
                if (localKey != null && localKey.getEncoded() != null && localKey.getEncoded().length > 0) {
                    creds.put("rsa_private_key_pkcs8_b64", Base64.encodeToString(localKey.getEncoded(), Base64.NO_WRAP));
                }
            } catch (Throwable ignored) {
            }

            // Profile avatar if present
            File profile = new File(ctx.getFilesDir(), "profile.jpg");
            // profile.jpg takes priority, and profile.png is used only when no jpg exists. Restore
            // always writes the avatar as profile.jpg.
            if (!profile.exists()) profile = new File(ctx.getFilesDir(), "profile.png");
            if (profile.exists() && profile.length() > 0) {
                creds.put("profile_avatar_b64", fileToBase64(profile));
            }

            return creds;
        } catch (Exception e) {
            Log.w(TAG, "Could not build credentials object", e);
            return null;
        }
    }

    /** Restore local profile, RSA keys, and avatar from the credentials block. */
    private static void restoreCredentials(Context ctx, JSONObject creds) {
        // Order: profile and session key, the wipe calls, private key, public key, avatar. An
        // exception anywhere is logged and not thrown, and steps already done stay done.
        try {
            String devId   = creds.optString("device_id",   "");
            String devPh   = creds.optString("device_ph",   "");
            String devName = creds.optString("device_name", "");
            String devPass = creds.optString("dev_pass",    "");

            // The profile is saved only when id, phone and pass are all present; an empty name is
            // allowed.
            if (!devId.isEmpty() && !devPh.isEmpty() && !devPass.isEmpty()) {
                DeviceHelper.saveLocalProfile(ctx, devId, devPh, devName, devPass);
                SecurityHelper.initSessionKey(ctx, devPass);
            }

            // Clear Signal identity/prekeys and any sender-key state so peers can re-handshake.
            try {
                // All three calls share one try, so if the first one throws, the other two are
                // skipped.
                SignalProtocolManager.clearIdentityAndPreKeys(ctx);
                GroupSenderKeyManager.clearAllState(ctx);
                SecurityHelper.wipeSessionKeysImmediately();
            } catch (Throwable ignored) {
                // Best-effort: restore should still proceed even if Signal wipe fails.
            }

            String pkcs8B64 = creds.optString("rsa_private_key_pkcs8_b64", "");
            // The PKCS#8 key takes precedence. The raw key files are restored only when it is
            // absent or could not be installed.
            boolean pkcs8Installed = false;
            if (!pkcs8B64.isEmpty()) {
                try {
                    byte[] pkcs8 = Base64.decode(pkcs8B64, Base64.NO_WRAP);
                    // The install call reports success as a boolean. A false result or an
                    // exception leaves pkcs8Installed false and falls through to the key files.
                    pkcs8Installed = SecurityHelper.installLocalRSAPrivateKeyPkcs8(ctx, pkcs8);
                } catch (Throwable t) {
                    Log.w(TAG, "Could not install PKCS#8 private key", t);
                }
            }
            // A v2 entry is written and the legacy file deleted, so only one private key file
            // remains. The legacy entry is written only when there is no v2 entry. For example, a
            // backup holding both entries restores the v2 file only.
            if (!pkcs8Installed) {
                String privV2B64 = creds.optString("rsa_private_key_v2_b64", "");
                if (!privV2B64.isEmpty()) {
                    writeBase64ToFile(privV2B64, new File(ctx.getFilesDir(), "rsa_private_v2.enc"));
                    deleteQuietly(new File(ctx.getFilesDir(), "rsa_private.key"));
                }

                String privB64 = creds.optString("rsa_private_key_b64", "");
                if (!privB64.isEmpty() && privV2B64.isEmpty()) {
                    writeBase64ToFile(privB64, new File(ctx.getFilesDir(), "rsa_private.key"));
                }
            }

            String pubB64 = creds.optString("rsa_public_key_b64", "");
            // The public key is restored whichever private-key path was taken.
            if (!pubB64.isEmpty()) {
                writeBase64ToFile(pubB64, new File(ctx.getFilesDir(), "rsa_public.key"));
            }

            String avatarB64 = creds.optString("profile_avatar_b64", "");
            if (!avatarB64.isEmpty()) {
                writeBase64ToFile(avatarB64, new File(ctx.getFilesDir(), "profile.jpg"));
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not restore credentials", e);
        }
    }

    /**
     * Field order must match decryptBackupToManifest exactly. writeShort keeps the low 16 bits,
     * which holds the 16-byte and 12-byte lengths. The recorded iteration count is always
     * KDF_ITERATIONS.
     */
    private static void writeBackupFile(File outFile, byte[] salt, byte[] iv, byte[] encrypted) throws Exception {
        try (FileOutputStream fos = new FileOutputStream(outFile)) {
            try (DataOutputStream dos = new DataOutputStream(fos)) {
                dos.writeBytes(BACKUP_MAGIC);
                dos.writeByte(BACKUP_VERSION);
                dos.writeInt(KDF_ITERATIONS);
                dos.writeShort(salt.length);
                dos.writeShort(iv.length);
                dos.write(salt);
                dos.write(iv);
                dos.write(encrypted);
                dos.flush();
            }
        }
    }

    /**
     * Tries the SHA-256 variant first, then SHA-1, and returns the first key derived. The file
     * does not record which variant was used, so decryption works only when the reading device
     * picks the same one as the writing device.
     */
    private static byte[] deriveBackupKey(String password, byte[] salt, int iterations) throws Exception {
        // Prefer strong HMAC-SHA256 PBKDF2.
        String[] candidates = {"PBKDF2WithHmacSHA256", "PBKDF2WithHmacSHA1"};
        Exception lastError = null;
        for (String algo : candidates) {
            try {
                SecretKeyFactory factory = SecretKeyFactory.getInstance(algo);
                PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, AES_KEY_BITS);
                SecretKey tmp = factory.generateSecret(spec);
                return tmp.getEncoded();
            } catch (Exception e) {
                lastError = e;
            }
        }
        if (lastError != null) throw lastError;
        throw new IllegalStateException("No PBKDF2 implementation available");
    }

    private static byte[] encryptAesGcm(byte[] plaintext, String password, byte[] salt, byte[] iv) throws Exception {
        // Uses KDF_ITERATIONS, the same count writeBackupFile records in the header.
        byte[] keyBytes = deriveBackupKey(password, salt, KDF_ITERATIONS);

        try {
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new GCMParameterSpec(GCM_TAG_LEN, iv));
            return cipher.doFinal(plaintext);
        } finally {
            // The derived key bytes are zeroed even when init or doFinal throws.
            Arrays.fill(keyBytes, (byte) 0);
        }
    }

    private static byte[] decryptAesGcm(byte[] ciphertext, String password, byte[] salt, byte[] iv, int iterations) throws Exception {
        // Uses the iteration count read from the file header, already checked against
        // MAX_KDF_ITERATIONS.
        byte[] keyBytes = deriveBackupKey(password, salt, iterations);

        try {
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(GCM_TAG_LEN, iv));
            return cipher.doFinal(ciphertext);
        } finally {
            Arrays.fill(keyBytes, (byte) 0);
        }
    }

    /**
     * Reads the whole file in a single read call, throws IllegalStateException if fewer bytes
     * arrive, and returns unwrapped Base64.
     */
    private static String fileToBase64(File f) throws Exception {
        byte[] bytes = new byte[(int) f.length()];
        try (FileInputStream fis = new FileInputStream(f)) {
            int read = fis.read(bytes);
            if (read != bytes.length) throw new IllegalStateException("Incomplete file read");
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static void writeBase64ToFile(String b64, File outFile) throws Exception {
        // Android's Base64.decode throws IllegalArgumentException on malformed input, before the
        // output file is opened or truncated.
        byte[] bytes = Base64.decode(b64, Base64.NO_WRAP);
        try (FileOutputStream fos = new FileOutputStream(outFile)) {
            fos.write(bytes);
            fos.flush();
        }
    }

    /**
     * Does nothing for null or absent files. A failed delete is logged by file name and not
     * thrown.
     */
    private static void deleteQuietly(File f) {
        if (f != null && f.exists()) {
            //noinspection ResultOfMethodCallIgnored
            if (!f.delete()) Log.w(TAG, "Could not delete " + f.getName());
        }
    }
}
