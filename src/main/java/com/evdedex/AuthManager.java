package com.evdedex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.UUID;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Drives MainActivity's PIN pad. A device without a local profile registers (legal acceptance,
 * phone, name, PIN, then register_device.php); a registered one unlocks with its PIN, locked out
 * for a minute after repeated wrong PINs. verify_device.php checks that this installation is still
 * the account's active device, and a device that lost its keystore key re-registers with its
 * credential file and the emailed recovery key (reregister_device.php).
 */
public class AuthManager {
    private static final String TAG = "AuthManager";
    private static final String REGISTER_URL = MainActivity.API_URL + "register_device.php";
    private static final String VERIFY_URL = MainActivity.API_URL + "verify_device.php";
    private static final String REREGISTER_URL = MainActivity.API_URL + "reregister_device.php";
    private static final String CREDENTIAL_FILE = "conme_cred.cnm";

    private static final String PREFS = "CM_AuthPrefs";
    private static final String KEY_FAILED_ATTEMPTS = "pin_failed_attempts";
    private static final String KEY_LAST_FAILED_TIME = "pin_last_failed_ms";
    private static final int MAX_PIN_ATTEMPTS = 5;
    private static final long LOCKOUT_MS = 60000L;

    // ========================= PIN pad =========================

    public static void updatePinDisplay(MainActivity activity) {
        if (activity == null) return;
        String pin = MainActivity.currentPin != null ? MainActivity.currentPin : "";
        for (int i = 0; i < activity.pinBoxes.length; i++) {
            TextView box = activity.pinBoxes[i];
            if (box != null) box.setText(i < pin.length() ? "\u25CF" : "");
        }
    }

    public static void setupNumericKeypad(MainActivity activity) {
        if (activity == null) return;
        for (TextView box : activity.pinBoxes) {
            if (box == null) continue;
            box.setBackground(ThemeHelper.getPinBoxBg(activity));
            box.setTextColor(Color.parseColor("#1F2937"));
        }
        GridLayout grid = activity.findViewById(R.id.keypad_grid);
        if (grid == null) return;
        grid.removeAllViews();
        boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        int size = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.16);
        int margin = (int) (6 * activity.getResources().getDisplayMetrics().density);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "DEL", "0", "C"};
        for (String key : keys) {
            Button btn = new Button(activity);
            btn.setText(key);
            btn.setTextSize(key.length() > 1 ? 14 : 22);
            btn.setTextColor(isDark ? Color.WHITE : Color.parseColor("#1F2937"));
            btn.setBackground(MainActivity.getKeypadStateListDrawable(activity, isDark));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            lp.setMargins(margin, margin, margin, margin);
            btn.setLayoutParams(lp);
            btn.setOnClickListener(v -> {
                String pin = MainActivity.currentPin != null ? MainActivity.currentPin : "";
                if ("DEL".equals(key)) {
                    if (!pin.isEmpty()) pin = pin.substring(0, pin.length() - 1);
                } else if ("C".equals(key)) {
                    pin = "";
                } else if (pin.length() < 6) {
                    pin = pin + key;
                }
                MainActivity.currentPin = pin;
                updatePinDisplay(activity);
            });
            grid.addView(btn);
        }
        updatePinDisplay(activity);
    }

    private static void resetConnectButton(MainActivity activity) {
        View b = activity.findViewById(R.id.btn_connect);
        if (b != null) {
            b.setEnabled(true);
            if (b instanceof Button) ((Button) b).setText("Connect");
        }
    }

    private static void failAndClearPin(MainActivity activity, String title, String message) {
        GlassDialog.dismissProgressNotice();
        MainActivity.currentPin = "";
        updatePinDisplay(activity);
        resetConnectButton(activity);
        GlassDialog.show(activity, title, message, null, false, true, (yes, input) -> { });
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    // ========================= Registration =========================

    /** First run: legal acceptance in registration mode, then phone (1/3), name (2/3) and PIN (3/3). */
    public static void startNewRegistration(MainActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        activity.isRegisteringMode = true;
        activity.devId = null;
        activity.devPh = null;
        activity.devName = null;
        activity.pinRetryCount = 0;
        MainActivity.currentPin = "";
        activity.showLoginScreen();
        if (activity.panelKeypadContainer != null) activity.panelKeypadContainer.setVisibility(View.GONE);
        if (activity.tvWelcomeLabel != null) {
            activity.tvWelcomeLabel.setVisibility(View.VISIBLE);
            activity.tvWelcomeLabel.setText("Welcome! Let's set up this device.");
        }
        LegalAcknowledgementManager.showLegalNoticeDialog(activity, true, accepted -> {
            if (!accepted) {
                activity.finishAffinity();
                return;
            }
            askForPhoneDuringReg(activity);
        });
    }

    private static void askForPhoneDuringReg(MainActivity activity) {
        if (activity.isFinishing()) return;
        GlassDialog.show(activity, "Step 1/3: Phone Number",
                "Enter your phone number. Peer friends find you by this number.",
                "08xxxx", true, true, (ok, input) -> {
                    String phone = SecurityHelper.normalizePhoneNumber(input != null ? input.trim() : "");
                    if (!phone.matches("\\+?[0-9]{6,15}")) {
                        GlassDialog.showTransientInfo(activity, "Please enter a valid phone number");
                        askForPhoneDuringReg(activity);
                        return;
                    }
                    activity.devPh = phone;
                    askForNameDuringReg(activity);
                });
    }

    public static void askForNameDuringReg(MainActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (isBlank(activity.devPh)) {
            askForPhoneDuringReg(activity);
            return;
        }
        GlassDialog.show(activity, "Step 2/3: Your Name",
                "Enter the name your peer friends will see. Letters, digits, '_' and '.' only.",
                "Your name", true, true, (ok, input) -> {
                    String name = input != null ? input.trim() : "";
                    if (!SecurityHelper.isAllowedNameOrPhoneText(name)) {
                        GlassDialog.showTransientInfo(activity, "Use letters, digits, '_' or '.' only");
                        askForNameDuringReg(activity);
                        return;
                    }
                    activity.devName = name;
                    activity.isRegisteringMode = true;
                    activity.showLoginScreen();
                });
    }

    /** Step 3/3 done: creates the device key pair and registers the account on the server. */
    public static void registerOnServer(MainActivity activity, String pin) {
        if (activity == null) return;
        if (AntiTamperManager.isVaultLocked(activity)) {
            failAndClearPin(activity, "Data Vault Locked", "Unlock the data vault before continuing.");
            return;
        }
        if (pin == null || !pin.matches("\\d{6}")) {
            failAndClearPin(activity, "Registration", "The PIN must be exactly 6 digits.");
            return;
        }
        final String phone = activity.devPh;
        final String name = activity.devName;
        if (isBlank(phone) || isBlank(name)) {
            resetConnectButton(activity);
            startNewRegistration(activity);
            return;
        }
        GlassDialog.showProgressNotice(activity, "Registering", "Creating your secure identity...");
        final Context app = activity.getApplicationContext();
        new Thread(() -> {
            String error = "Registration failed. Please try again.";
            boolean phoneTaken = false;
            try {
                SecurityHelper.initContext(app);
                SecurityHelper.generateAndSaveRSAKeyPair(app);
                String publicKey = SecurityHelper.getMyPublicKeyPEM(app);
                if (publicKey == null) throw new IllegalStateException("Could not create the device key pair.");
                String newId = UUID.randomUUID().toString();
                RequestBody body = SecurityHelper.getSignedFormBodyBuilder(app, newId)
                        .add("phone_hash", SecurityHelper.getPhoneHash(phone))
                        .add("phone", SecurityHelper.encryptServer(phone))
                        .add("name", SecurityHelper.encryptServer(name))
                        .add("pass", SecurityHelper.encryptServer(pin))
                        .add("public_key", publicKey)
                        .build();
                JSONObject res = post(REGISTER_URL, body);
                String status = res.optString("status", "");
                if ("SUCCESS".equalsIgnoreCase(status)) {
                    String devId = SecurityHelper.getRawStaticUUID(res.optString("dev_id", newId));
                    if (devId.isEmpty()) devId = newId;
                    int epoch = res.optInt("binding_epoch", 0);
                    DeviceHelper.saveLocalProfile(app, devId, phone, name, pin);
                    LocalDbKeyManager.initializePinProtection(app, pin);
                    SecurityHelper.initSessionKey(app, pin);
                    InstallationIdHelper.setBindingEpoch(app, epoch);
                    DeviceRevocationManager.reset();
                    writeCredentialFile(app, devId, phone, name);
                    final String finalId = devId;
                    activity.runOnUiThread(() -> {
                        if (activity.isFinishing()) return;
                        GlassDialog.dismissProgressNotice();
                        activity.devId = finalId;
                        activity.devPh = phone;
                        activity.devName = name;
                        activity.pinRetryCount = 0;
                        MainActivity.currentPin = pin;
                        activity.enterMainPanel(name);
                    });
                    return;
                }
                phoneTaken = "PHONE_EXISTS".equalsIgnoreCase(status);
                String msg = res.optString("message", "");
                if (!msg.isEmpty()) error = msg;
            } catch (Exception e) {
                Log.w(TAG, "Registration failed: " + e.getMessage());
                error = e instanceof IllegalStateException ? e.getMessage() : "Could not reach the server. Please check your connection and try again.";
            }
            final String finalError = error;
            final boolean offerReRegistration = phoneTaken;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing()) return;
                if (offerReRegistration) {
                    GlassDialog.dismissProgressNotice();
                    MainActivity.currentPin = "";
                    updatePinDisplay(activity);
                    resetConnectButton(activity);
                    GlassDialog.showConfirmation(activity, "Number Already Registered",
                            finalError + "<br/><br/>If this is your account, re-register this device with your credential file and the recovery key sent to your email.",
                            "Cancel", "Re-Register", (yes, input) -> {
                                if (yes) startReRegistrationFlow(activity);
                            });
                } else {
                    failAndClearPin(activity, "Registration Failed", finalError);
                }
            });
        }).start();
    }

    // ========================= Login =========================

    private static SharedPreferences authPrefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static long lockoutRemainingMs(Context ctx) {
        SharedPreferences sp = authPrefs(ctx);
        if (sp.getInt(KEY_FAILED_ATTEMPTS, 0) < MAX_PIN_ATTEMPTS) return 0L;
        return Math.max(0L, LOCKOUT_MS - (System.currentTimeMillis() - sp.getLong(KEY_LAST_FAILED_TIME, 0L)));
    }

    /**
     * Checks the PIN against the local profile, so unlocking works offline. Five wrong PINs in a
     * row lock the pad for a minute after each further failure; the count survives restarts.
     */
    public static void verifyLogin(MainActivity activity, String pin) {
        if (activity == null) return;
        if (AntiTamperManager.isVaultLocked(activity)) {
            failAndClearPin(activity, "Data Vault Locked", "Unlock the data vault before signing in.");
            return;
        }
        long wait = lockoutRemainingMs(activity);
        if (wait > 0) {
            failAndClearPin(activity, "Security Delay Active",
                    "Too many incorrect PINs. Please wait " + Math.max(1L, wait / 1000L) + " seconds before trying again.");
            return;
        }
        String localPass = DeviceHelper.getLocalPass(activity);
        if (isBlank(localPass)) {
            failAndClearPin(activity, "Sign-In Unavailable",
                    "The local credentials of this device cannot be read. Use <b>Forgot PIN?</b> to recover access.");
            return;
        }
        boolean match = pin != null && MessageDigest.isEqual(
                pin.getBytes(StandardCharsets.UTF_8), localPass.getBytes(StandardCharsets.UTF_8));
        SharedPreferences sp = authPrefs(activity);
        if (!match) {
            int attempts = sp.getInt(KEY_FAILED_ATTEMPTS, 0) + 1;
            sp.edit().putInt(KEY_FAILED_ATTEMPTS, attempts).putLong(KEY_LAST_FAILED_TIME, System.currentTimeMillis()).apply();
            activity.pinRetryCount = attempts;
            String msg = attempts >= MAX_PIN_ATTEMPTS
                    ? "Incorrect PIN. Too many failed attempts: please wait " + (LOCKOUT_MS / 1000L) + " seconds before trying again."
                    : "Incorrect PIN. " + (MAX_PIN_ATTEMPTS - attempts) + " attempt(s) left before a " + (LOCKOUT_MS / 1000L) + "-second delay.";
            failAndClearPin(activity, "Access Denied", msg);
            return;
        }
        sp.edit().remove(KEY_FAILED_ATTEMPTS).remove(KEY_LAST_FAILED_TIME).apply();
        activity.pinRetryCount = 0;
        SecurityHelper.initSessionKey(activity, pin);
        DeviceRevocationManager.reset();
        activity.isRegisteringMode = false;
        activity.devId = DeviceHelper.getDeviceID(activity);
        activity.devPh = DeviceHelper.getDevicePhone(activity);
        activity.devName = DeviceHelper.getDeviceName(activity);
        activity.enterMainPanel(activity.devName);
        final Context app = activity.getApplicationContext();
        new Thread(() -> LocalDbKeyManager.initializePinProtection(app, pin)).start();
        LegalAcknowledgementManager.showLegalNoticeDialogIfNeeded(activity, accepted -> { });
        verifyCredentialsWithServer(activity);
    }

    /**
     * Asks the server whether this installation is still the account's active device. A revoked
     * device is logged out by DeviceRevocationManager, either from the reply's status or from the
     * X-CM-Device-Revoked header that SslHelper's client checks on every response.
     */
    public static void verifyCredentialsWithServer(MainActivity activity) {
        if (activity == null || !DeviceHelper.isRegisteredLocally(activity)) return;
        final Context app = activity.getApplicationContext();
        if (!NetworkHelper.isNetworkAvailable(app)) return;
        new Thread(() -> {
            try {
                String devId = DeviceHelper.getDeviceID(app);
                if (isBlank(devId)) return;
                RequestBody body = SecurityHelper.getSignedFormBodyBuilder(app, devId)
                        .add("binding_epoch", String.valueOf(InstallationIdHelper.getBindingEpoch(app)))
                        .build();
                JSONObject res = post(VERIFY_URL, body);
                String status = res.optString("status", "");
                if ("SUCCESS".equalsIgnoreCase(status)) {
                    if (res.has("binding_epoch")) InstallationIdHelper.setBindingEpoch(app, res.optInt("binding_epoch"));
                } else if ("REVOKED".equalsIgnoreCase(status)) {
                    DeviceRevocationManager.onDeviceRevoked();
                }
            } catch (Exception e) {
                Log.w(TAG, "Credential check failed: " + e.getMessage());
            }
        }).start();
    }

    // ========================= Re-registration =========================

    /**
     * For a device whose keystore can no longer open the database: reads the credential file
     * conme_cred.cnm, asks for the emailed recovery key and a new PIN, rebinds the account to this
     * installation with a new key pair, and starts over with an empty local database.
     */
    public static void startReRegistrationFlow(MainActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        File credFile = findCredentialFile(activity);
        JSONObject creds = null;
        if (credFile != null) {
            try (FileInputStream in = new FileInputStream(credFile)) {
                byte[] bytes = new byte[(int) credFile.length()];
                int read = in.read(bytes);
                creds = new JSONObject(new String(bytes, 0, Math.max(read, 0), StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
        final String devId = creds != null ? SecurityHelper.getRawStaticUUID(creds.optString("device_id", "")) : "";
        final String phone = creds != null ? creds.optString("device_ph", "").trim() : "";
        final String name = creds != null ? creds.optString("device_name", "").trim() : "";
        if (devId.isEmpty() || phone.isEmpty()) {
            GlassDialog.show(activity, "Re-Registration",
                    "No valid credential file was found. Copy <b>" + CREDENTIAL_FILE + "</b> into your <b>Download</b> or <b>Documents</b> folder and try again.",
                    null, false, true, (yes, input) -> { });
            return;
        }
        GlassDialog.show(activity, "Re-Registration",
                "Credential file found for <b>" + android.text.TextUtils.htmlEncode(phone) + "</b>.<br/><br/>Enter the recovery key sent to your registered email.",
                "Recovery key", true, false, (ok, key) -> {
                    if (!ok) return;
                    if (isBlank(key)) {
                        GlassDialog.showTransientInfo(activity, "Recovery key required");
                        return;
                    }
                    UIManager.showNewPinKeypadDialog(activity, true, newPin -> {
                        if (newPin == null || !newPin.matches("\\d{6}")) {
                            GlassDialog.showTransientInfo(activity, "PIN must be exactly 6 digits");
                            return;
                        }
                        GlassDialog.showConfirmation(activity, "Re-Register This Device",
                                "Messages stored on this device cannot be opened without the lost key and will be erased. Continue?",
                                "Cancel", "Re-Register", (yes, input) -> {
                                    if (yes) reRegisterOnServer(activity, devId, phone, name, key.trim(), newPin);
                                });
                    });
                });
    }

    private static void reRegisterOnServer(MainActivity activity, String devId, String phone, String name,
                                           String recoveryKey, String pin) {
        GlassDialog.showProgressNotice(activity, "Re-Registration", "Restoring your account on this device...");
        final Context app = activity.getApplicationContext();
        new Thread(() -> {
            String error = "Re-registration failed. Please try again.";
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                kpg.initialize(2048);
                KeyPair kp = kpg.generateKeyPair();
                // Requests are signed with the new key; it is kept only once the server accepts it.
                SecurityHelper.setEphemeralLocalPrivateKey(kp.getPrivate());
                RequestBody body = SecurityHelper.getSignedFormBodyBuilder(app, devId)
                        .add("recovery_key", recoveryKey)
                        .add("phone_hash", SecurityHelper.getPhoneHash(phone))
                        .add("pass", SecurityHelper.encryptServer(pin))
                        .add("public_key", Base64.encodeToString(kp.getPublic().getEncoded(), Base64.NO_WRAP))
                        .build();
                JSONObject res = post(REREGISTER_URL, body);
                if ("SUCCESS".equalsIgnoreCase(res.optString("status", ""))) {
                    SecurityHelper.wipeAllCryptoMaterial(app);
                    SecurityHelper.installLocalRSAPrivateKeyPkcs8(app, kp.getPrivate().getEncoded());
                    SecurityHelper.clearEphemeralLocalPrivateKey();
                    LocalRepo.closeInstance();
                    LocalDbKeyManager.clearStoredKey(app);
                    app.deleteDatabase(LocalRepoBase.DATABASE_NAME);
                    DeviceHelper.saveLocalProfile(app, devId, phone, name, pin);
                    LocalDbKeyManager.initializePinProtection(app, pin);
                    SecurityHelper.initSessionKey(app, pin);
                    InstallationIdHelper.setBindingEpoch(app, res.optInt("binding_epoch", 0));
                    DeviceRevocationManager.reset();
                    final LocalRepo repo = LocalRepo.getInstance(app);
                    activity.runOnUiThread(() -> {
                        if (activity.isFinishing()) return;
                        GlassDialog.dismissProgressNotice();
                        activity.localRepo = repo;
                        activity.devId = devId;
                        activity.devPh = phone;
                        activity.devName = name;
                        activity.isRegisteringMode = false;
                        activity.pinRetryCount = 0;
                        authPrefs(activity).edit().remove(KEY_FAILED_ATTEMPTS).remove(KEY_LAST_FAILED_TIME).apply();
                        MainActivity.currentPin = pin;
                        activity.enterMainPanel(name);
                    });
                    return;
                }
                String msg = res.optString("message", "");
                if (!msg.isEmpty()) error = msg;
            } catch (Exception e) {
                Log.w(TAG, "Re-registration failed: " + e.getMessage());
                error = "Could not reach the server. Please check your connection and try again.";
            }
            SecurityHelper.clearEphemeralLocalPrivateKey();
            final String finalError = error;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing()) return;
                GlassDialog.dismissProgressNotice();
                GlassDialog.show(activity, "Re-Registration Failed", finalError, null, false, true, (yes, input) -> { });
            });
        }).start();
    }

    // ========================= Helpers =========================

    private static JSONObject post(String url, RequestBody body) throws Exception {
        Request req = new Request.Builder().url(url).post(body).build();
        try (Response r = NetworkHelper.getSecureOkHttpClient().newCall(req).execute()) {
            String text = r.body() != null ? r.body().string().trim() : "";
            try {
                return new JSONObject(text);
            } catch (Exception notJson) {
                JSONObject o = new JSONObject();
                o.put("status", text.equalsIgnoreCase("SUCCESS") ? "SUCCESS" : "ERROR");
                o.put("message", r.isSuccessful() ? "" : "Server error (HTTP " + r.code() + ").");
                return o;
            }
        }
    }

    private static File[] credentialDirs(Context ctx) {
        return new File[]{
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        };
    }

    private static File findCredentialFile(Context ctx) {
        for (File dir : credentialDirs(ctx)) {
            if (dir == null) continue;
            File f = new File(dir, CREDENTIAL_FILE);
            if (f.isFile() && f.length() > 0) return f;
        }
        return null;
    }

    /** The credential file that re-registration reads: account id, phone and name, no secrets. */
    private static void writeCredentialFile(Context ctx, String devId, String phone, String name) {
        byte[] bytes;
        try {
            JSONObject creds = new JSONObject();
            creds.put("device_id", devId);
            creds.put("device_ph", phone);
            creds.put("device_name", name);
            bytes = creds.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return;
        }
        File[] dirs = credentialDirs(ctx);
        for (File dir : new File[]{dirs[0], dirs[2]}) {
            if (dir == null) continue;
            try {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                try (FileOutputStream out = new FileOutputStream(new File(dir, CREDENTIAL_FILE))) {
                    out.write(bytes);
                }
                return;
            } catch (Exception e) {
                Log.w(TAG, "Could not write the credential file to " + dir + ": " + e.getMessage());
            }
        }
    }
}
