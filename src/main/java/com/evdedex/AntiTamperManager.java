/*
 * Detects signs of a compromised runtime (root artifacts, injected instrumentation libraries, a
 * tracing process) on a worker thread and reports them to the main thread. It also keeps a
 * vault-lock flag and a failed-unlock counter in one private preferences file. runTamperScanAsync
 * throttles scans through two shared volatile fields and hands a TamperScanResult to the caller,
 * which can pass it to showTamperWarningDialog. That dialog's lock button calls lockVault, which
 * sets the flag and wipes session keys. promptUnlockVaultDialog reverses the lock only after a
 * matching PIN and then a matching phone number, in that order, and clears the counter through
 * unlockVault before the session key is restored.
 */
package com.evdedex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.net.Socket;

/**
 * Anti-tamper checks for evdeDex.
 * - Heuristics for Root, Frida/Xposed hooking and debugger detection.
 * - Vault lock mechanism that wipes in-memory session keys.
 */
public class AntiTamperManager {

    private static final String TAG = "AntiTamperManager";
    private static final String PREF_ANTI_TAMPER = "CM_AntiTamperPrefs";
    private static final String KEY_VAULT_LOCKED = "is_vault_locked";
    private static final String KEY_FAILED_UNLOCK_ATTEMPTS = "failed_unlock_attempts";
    private static final String KEY_LAST_FAILED_TIME = "last_failed_unlock_time";

    // Throttle interval for calling the heuristics checks (10 seconds)
    private static final long CHECK_COOLDOWN_MS = 10000L;
    /**
     * Start time of the last scan that was allowed to run; it stays 0 until the first scan, so the
     * first cooldown check always passes.
     */
    private static volatile long lastTamperCheckTime = 0L;
    /**
     * Set before the worker thread starts and cleared in its finally block, so a scan that runs
     * longer than the cooldown still blocks a second one.
     */
    private static volatile boolean isTamperCheckInProgress = false;

    // ============================================
    // Vault Lock Management
    // ============================================

    public static boolean isVaultLocked(Context ctx) {
        // With no context there is nothing to read, so the vault is reported as unlocked.
        if (ctx == null) return false;
        SharedPreferences sp = ctx.getSharedPreferences(PREF_ANTI_TAMPER, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_VAULT_LOCKED, false);
    }

    public static void lockVault(Context ctx) {
        if (ctx == null) return;
        SharedPreferences sp = ctx.getSharedPreferences(PREF_ANTI_TAMPER, Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but the in-memory preferences hold true at
        // once, so isVaultLocked in this process sees the lock immediately.
        sp.edit().putBoolean(KEY_VAULT_LOCKED, true).apply();
        // Keys are wiped right after the flag is set, so the lock takes effect for this process
        // even before the write reaches disk.
        SecurityHelper.wipeSessionKeysImmediately();
        Log.w(TAG, "EMERGENCY: Data Vault has been locked due to security action!");
    }

    public static void unlockVault(Context ctx) {
        if (ctx == null) return;
        SharedPreferences sp = ctx.getSharedPreferences(PREF_ANTI_TAMPER, Context.MODE_PRIVATE);
        // Clears the lock and both throttle values in one edit, so the next unlock prompt starts
        // with zero failures and no delay.
        sp.edit()
          .putBoolean(KEY_VAULT_LOCKED, false)
          .putInt(KEY_FAILED_UNLOCK_ATTEMPTS, 0)
          .putLong(KEY_LAST_FAILED_TIME, 0L)
          .apply();
        Log.d(TAG, "Data Vault has been unlocked by authorized user.");
    }

    // ============================================
    // Tamper Scan Callbacks
    // ============================================

    public interface TamperCheckCallback {
        void onScanCompleted(TamperScanResult result);
    }

    /**
     * Immutable result of one scan: isCompromised is true when any of the three flags is set, and
     * detailSummary holds one sentence per set flag or is empty when none is set.
     */
    public static class TamperScanResult {
        public final boolean isCompromised;
        public final boolean isRooted;
        public final boolean isHooked;
        public final boolean isDebuggerAttached;
        public final String detailSummary;

        public TamperScanResult(boolean isCompromised, boolean isRooted, boolean isHooked, boolean isDebuggerAttached, String detailSummary) {
            this.isCompromised = isCompromised;
            this.isRooted = isRooted;
            this.isHooked = isHooked;
            this.isDebuggerAttached = isDebuggerAttached;
            this.detailSummary = detailSummary;
        }
    }

    /**
     * Returns silently, with no callback, while a scan is running or when the last one started
     * under 10 seconds ago; e.g. a scan started at t=0 blocks a call at t=9,999 ms and allows one
     * at t=10,000 ms.
     */
    public static void runTamperScanAsync(final Context ctx, final TamperCheckCallback callback) {
        if (ctx == null) return;
        final long now = System.currentTimeMillis();
        if (now - lastTamperCheckTime < CHECK_COOLDOWN_MS || isTamperCheckInProgress) return;

        isTamperCheckInProgress = true;
        // The time is stored when the scan starts, not when it ends, so the cooldown counts from
        // launch.
        lastTamperCheckTime = now;

        new Thread(() -> {
            try {
                boolean rooted = checkRootEvidence(ctx);
                boolean hooked = checkHookingAndInstrumentation();
                boolean debugger = checkDebuggerAttached();

                boolean compromised = rooted || hooked || debugger;
                StringBuilder summary = new StringBuilder();
                if (rooted) summary.append("Root/Su Binary detected. ");
                if (hooked) summary.append("Frida/Xposed hooking detected. ");
                if (debugger) summary.append("Active Debugger attached. ");

                // trim() drops the trailing space left by the last appended sentence; with nothing
                // detected the summary is the empty string.
                TamperScanResult res = new TamperScanResult(compromised, rooted, hooked, debugger, summary.toString().trim());

                // The callback runs on the main looper so it can touch views, for example to show
                // the warning dialog.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.onScanCompleted(res);
                });
            } catch (Throwable t) {
                // An exception in any check is only logged and the callback is never invoked, so
                // callers must not wait on it.
                Log.w(TAG, "Tamper scan exception: " + t.getMessage());
            } finally {
                isTamperCheckInProgress = false;
            }
        }).start();
    }

    /**
     * Returns at the first positive signal, checked in order: build tags, then known binary paths,
     * then installed package names; any one of them is enough.
     */
    private static boolean checkRootEvidence(Context ctx) {
        // 1. Build Tags
        String buildTags = Build.TAGS;
        // A test-keys tag means the system image was signed with test keys rather than release
        // keys.
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }

        // 2. Known Superuser binary paths
        String[] paths = new String[]{
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su",
            "/system/xbin/daemonsu",
            "/system/xbin/magisk"
        };
        for (String p : paths) {
            try {
                File f = new File(p);
                // A security or I/O error on one path is ignored and the loop moves on to the next
                // path.
                if (f.exists()) return true;
            } catch (Throwable ignored) {}
        }

        // 3. Package Manager checks for root management apps
        String[] knownRootPkgs = new String[]{
            "com.noshufou.android.su",
            "com.thirdparty.superuser",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.topjohnwu.magisk"
        };
        if (ctx != null) {
            PackageManager pm = ctx.getPackageManager();
            for (String pkg : knownRootPkgs) {
                try {
                    // getPackageInfo returning means the package is installed;
                    // NameNotFoundException means it is not, and the loop continues with the next
                    // name.
                    pm.getPackageInfo(pkg, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException ignored) {}
            }
        }
        return false;
    }

    /**
     * Looks for instrumentation in two ways: library names in this process's memory map, then a
     * local listener on two ports.
     */
    private static boolean checkHookingAndInstrumentation() {
        // 1. Scan /proc/self/maps for common Frida / Xposed framework memory maps
        File maps = new File("/proc/self/maps");
        try (BufferedReader reader = new BufferedReader(new java.io.FileReader(maps))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lowercasing makes the match case-insensitive, so a mapping that contains
                // XposedBridge.jar still matches.
                String l = line.toLowerCase();
                if (l.contains("frida-gadget") || l.contains("libfrida") || l.contains("xposedbridge.jar") || l.contains("libxposed") || l.contains("substrate") || l.contains("com.saurik.substrate")) {
                    return true;
                }
            }
        } catch (Throwable ignored) {}

        // 2. Scan for default Frida listening ports (27042, 27043)
        final int[] fridaPorts = {27042, 27043};
        for (int port : fridaPorts) {
            Socket s = null;
            try {
                s = new Socket();
                // The 60 ms timeout keeps each probe short; connect either succeeds or throws, so
                // reaching the next line means something accepted the connection on that port.
                s.connect(new java.net.InetSocketAddress("127.0.0.1", port), 60);
                if (s != null && !s.isClosed()) {
                    try { s.close(); } catch (Throwable ignored) {}
                    return true;
                }
            } catch (Throwable ignored) {
                if (s != null && !s.isClosed()) {
                    try { s.close(); } catch (Throwable ignored2) {}
                }
            }
        }
        return false;
    }

    private static boolean checkDebuggerAttached() {
        // 1. Check Android API Debug connections
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            return true;
        }
        // 2. Check TracerPid in /proc/self/status
        try (BufferedReader reader = new BufferedReader(new java.io.FileReader("/proc/self/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // This line holds the PID of the process tracing this one, or 0 when there is
                // none; e.g. "TracerPid:\t0" parses to 0 and is ignored, while any positive PID
                // counts.
                if (line.startsWith("TracerPid:")) {
                    String pidStr = line.substring("TracerPid:".length()).trim();
                    int tracerPid = Integer.parseInt(pidStr);
                    if (tracerPid > 0) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    // ============================================
    // Security UI Dialog Handlers
    // ============================================

    /**
     * Shows a security warning and gives users an option to lock the vault immediately.
     */
    public static void showTamperWarningDialog(final Activity activity, final TamperScanResult result, final Runnable onVaultLockedAction) {
        // The dialog is skipped for an activity that is finishing or destroyed, because its window
        // can no longer host a dialog.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back press and outside touches are disabled, so the user must choose one of the two
        // buttons.
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        // The theme flag comes from a separate preferences file so the dialog follows the app's
        // light or dark setting.
        boolean isDark = prefs.getBoolean("isDark", false);
        final float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Sizes are given in dp and multiplied by density; e.g. at density 3.0 the 22 dp side
        // padding becomes 66 px.
        root.setPadding((int)(22*density), (int)(24*density), (int)(22*density), (int)(24*density));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));

        // Alert Icon
        ImageView ivAlert = new ImageView(activity);
        LinearLayout.LayoutParams alertLp = new LinearLayout.LayoutParams((int)(72*density), (int)(72*density));
        alertLp.bottomMargin = (int)(12*density);
        ivAlert.setLayoutParams(alertLp);
        ivAlert.setImageDrawable(GlassDialog.getCustomRedInfoIcon(activity));
        root.addView(ivAlert);

        // Title
        TextView title = new TextView(activity);
        title.setText("Environment Security Warning");
        title.setTextSize(17f);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setTextColor(Color.parseColor("#EF4444"));
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        // Message Body
        TextView msg = new TextView(activity);
        // Shows the fallback sentence when the summary is empty, which happens when the dialog
        // gets a result with no flag set.
        String notice = "<b>Potential Tampering / Debugger Detected:</b><br/><br/>" + 
                        (result.detailSummary.isEmpty() ? "Device operating in an insecure state." : result.detailSummary) +
                        "<br/><br/>Running evdeDex on a rooted device or under an active debugger enables external processes to potentially inspect local memory.<br/><br/>" +
                        "You can choose to <b>Lock Vault Now</b> to immediately wipe memory encryption keys and secure your local database, or <b>Dismiss</b> to proceed at your own risk.";
        msg.setText(Html.fromHtml(notice));
        msg.setTextSize(12.5f);
        msg.setGravity(Gravity.CENTER_HORIZONTAL);
        msg.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgParams.topMargin = (int)(10*density);
        msgParams.bottomMargin = (int)(18*density);
        msg.setLayoutParams(msgParams);
        root.addView(msg);

        // Buttons Row
        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        // Both buttons share a fixed 115 x 44 dp size; e.g. at density 2.0 that is 230 x 88 px.
        int btnWidth = (int)(115 * density);
        int btnHeight = (int)(44 * density);

        // Dismiss/Continue Button
        Button btnDismiss = new Button(activity);
        btnDismiss.setText("Dismiss");
        btnDismiss.setTextColor(Color.WHITE);
        btnDismiss.setTextSize(12f);
        btnDismiss.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnDismiss.setOnClickListener(v -> d.dismiss());
        btnRow.addView(btnDismiss, new LinearLayout.LayoutParams(btnWidth, btnHeight));

        // Dummy Spacer
        View spacer = new View(activity);
        btnRow.addView(spacer, new LinearLayout.LayoutParams((int)(12*density), 1));

        // Lock Vault Now Button
        Button btnLock = new Button(activity);
        btnLock.setText("Lock Vault Now");
        btnLock.setTextColor(Color.WHITE);
        btnLock.setTextSize(11f);
        btnLock.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnLock.setBackground(ContactPanelManager.get3DRedCircleDrawable(activity));
        btnLock.setOnClickListener(v -> {
            // The dialog is dismissed first, so it is gone before lockVault wipes the keys and the
            // caller's follow-up action runs.
            d.dismiss();
            lockVault(activity);
            if (onVaultLockedAction != null) onVaultLockedAction.run();
        });
        btnRow.addView(btnLock, new LinearLayout.LayoutParams(btnWidth, btnHeight));

        root.addView(btnRow);

        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window is 90% of the screen width, e.g. 972 px on a 1080 px-wide display; its
            // height wraps the content.
            d.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    // ============================================
    // Data Vault Unlock PIN + Phone Number Prompt
    // ============================================

    public interface VaultUnlockCallback {
        void onUnlocked();
    }

    /**
     * Shows PIN keypad and Phone Number 2-step verification for unlocking data vault.
     */
    public static void promptUnlockVaultDialog(final MainActivity activity, final VaultUnlockCallback callback) {
        if (activity == null || activity.isFinishing()) return;

        // Check rate limit / throttling first
        SharedPreferences sp = activity.getSharedPreferences(PREF_ANTI_TAMPER, Context.MODE_PRIVATE);
        final int failedAttempts = sp.getInt(KEY_FAILED_UNLOCK_ATTEMPTS, 0);
        final long lastFailedTime = sp.getLong(KEY_LAST_FAILED_TIME, 0L);

        // With five or more failures, a 60-second delay runs from the last failure; e.g. 7 s after
        // it, waitMs is 53,000 and the prompt reports 53 seconds. The counter is not reset after
        // the delay, so each later failure starts a new delay.
        if (failedAttempts >= 5) {
            long waitMs = 60000L - (System.currentTimeMillis() - lastFailedTime);
            if (waitMs > 0) {
                // Integer division truncates, so 53,999 ms is shown as 53 seconds.
                long sec = waitMs / 1000L;
                GlassDialog.show(activity, "Security Delay Active", "Too many failed unlock attempts. Please wait " + sec + " seconds before trying again.", null, false, true, (yes, in) -> {});
                return;
            }
        }

        // Both values are read once, when the prompt opens, through the lock that refuses every
        // other reader; the keys this reading loaded are wiped again right after.
        SharedPreferences vault = activity.getSharedPreferences("CM_Vault", 0);
        final String registeredPin = SecurityHelper.decrypt(vault.getString("dev_pass", null), true);
        final String registeredPhone = SecurityHelper.decrypt(vault.getString("device_ph", null), true);
        SecurityHelper.wipeSessionKeysImmediately();

        // Step 1: PIN Keypad
        UIManager.showCustomPinKeypadDialog(activity, "Locked Data Vault", "", enteredPin -> {
            // Comparing with equals on the entered value means a null stored PIN never matches,
            // and a null entry is recorded as a failed attempt.
            if (enteredPin != null && enteredPin.equals(registeredPin)) {
                // Step 2: Phone Number Verification prompt
                GlassDialog.show(activity, "Identity Verification (2/2)", "Enter your registered Phone Number to confirm vault ownership:", null, true, false, (yesPhone, enteredPhone) -> {
                    // Cancelling, or leaving the phone field blank, ends the flow without
                    // recording a failure.
                    if (yesPhone && enteredPhone != null && !enteredPhone.trim().isEmpty()) {
                        String normEnteredPh = SecurityHelper.normalizePhoneNumber(enteredPhone.trim());
                        // A missing stored phone is normalized from an empty string, so the
                        // comparison still runs without a null.
                        String normRegPh = SecurityHelper.normalizePhoneNumber(registeredPhone != null ? registeredPhone : "");

                        if (normEnteredPh.equals(normRegPh)) {
                            // SUCCESS! Unlock vault and initialize session key
                            unlockVault(activity);
                            SecurityHelper.initSessionKey(activity, registeredPin);
                            GlassDialog.show(activity, "Vault Unlocked", "Data Vault successfully unlocked. Local encryption keys have been restored to RAM.", null, false, true, (yes, in) -> {
                                if (callback != null) callback.onUnlocked();
                            });
                        } else {
                            // Phone mismatch
                            recordFailedAttempt(activity, sp, failedAttempts);
                            GlassDialog.show(activity, "Unlock Failed", "Phone Number does not match registered account.", null, false, true, (yes, in) -> {});
                        }
                    }
                });
            } else {
                // PIN mismatch
                recordFailedAttempt(activity, sp, failedAttempts);
                GlassDialog.show(activity, "Unlock Failed", "Incorrect PIN entered.", null, false, true, (yes, in) -> {});
            }
        });
    }

    /**
     * Writes with apply(); a later prompt in this process reads the new count and time at once,
     * even before they reach disk.
     */
    private static void recordFailedAttempt(Context ctx, SharedPreferences sp, int currentFailed) {
        sp.edit()
          .putInt(KEY_FAILED_UNLOCK_ATTEMPTS, currentFailed + 1)
          .putLong(KEY_LAST_FAILED_TIME, System.currentTimeMillis())
          .apply();
    }
}
