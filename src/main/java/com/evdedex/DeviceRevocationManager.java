package com.evdedex;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Central handler for when this device is no longer the active device for the
 * account. Wipes session keys, forces the login flow, and shows a single notice
 * even if several callers trigger it at the same time.
 */
public class DeviceRevocationManager {

    private static volatile boolean handled = false;

    public static void onDeviceRevoked() {
        synchronized (DeviceRevocationManager.class) {
            if (handled) return;
            handled = true;
        }

        // Treat revocation as a full security logout: wipe session keys, then force
        // the login screen the next time MainActivity resumes.
        try {
            SecurityHelper.clearEphemeralLocalPrivateKey();
            SecurityHelper.wipeSessionKeysImmediately();
        } catch (Throwable ignored) {}

        MainActivity.mustForceLoginOnResume = true;
        MainActivity.isAuthenticated = false;

        new Handler(Looper.getMainLooper()).post(() -> {
            MainActivity act = MainActivity.activeMainActivityInstance;
            if (act == null || act.isFinishing()) return;

            if (act instanceof Activity) {
                GlassDialog.show(act, "Device Unregistered",
                        "This device is no longer the active device for this account. Account access from this device has been disabled.<br/><br/>If you did not move your account, contact support immediately.",
                        null, false, true, (yes, input) -> {
                        act.finishAffinity();
                    });
            }
        });
    }

    /** Re-arms the handler so the next revocation is handled again. */
    public static void reset() {
        handled = false;
    }

}
