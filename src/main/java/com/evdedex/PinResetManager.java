/*
 * Runs the email-code PIN reset: startForgetPin checks guards and asks for confirmation,
 * requestOtp asks the server to email a code, promptOtp and promptNewPin collect a six-digit code
 * and a six-digit PIN, and verifyAndApply sends both before applyNewPinLocally hands the PIN to
 * LocalDbKeyManager.changePin on a background thread. OkHttp callbacks switch back to the UI
 * thread with runOnUiThread before any dialog is shown. Two pieces of static state span these
 * calls: a busy flag with a 30-second expiry that blocks overlapping requests, and a last-success
 * timestamp in shared preferences that drives a 30-minute cooldown.
 */
package com.evdedex;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Email OTP PIN-reset flow.
 *
 * request_pin_reset -> OTP emailed -> verify_pin_reset.
 * When server succeeds, local encrypted DB is re-keyed via LocalDbKeyManager.changePin().
 *
 * Server success never auto-logs in: the session is cleared and the Login screen is shown,
 * whether or not the local PIN update succeeded.
 */
public class PinResetManager {

    /** Single thread so back-to-back applies do not interleave. */
    private static final ExecutorService PIN_APPLY_EXECUTOR = Executors.newSingleThreadExecutor();

    /** 30-minute cooldown between successful resets. */
    private static final long COOLDOWN_MS = 30L * 60L * 1000L;
    /**
     * The cooldown timestamp lives under one key in its own private preferences file;
     * markResetSuccess and applyServerCooldown write it and cooldownRemainingMs reads it.
     */
    private static final String PREFS_NAME = "PinResetPrefs";
    private static final String PREF_LAST_SUCCESS = "last_success_ms";

    /**
     * Returns how much of the 30-minute window is left. Example: a success recorded 10 minutes ago
     * gives 1,800,000 - 600,000 = 1,200,000 ms; one recorded 40 minutes ago gives a negative
     * value, which is clamped to 0.
     */
    private static long cooldownRemainingMs(Context ctx) {
        long last = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(PREF_LAST_SUCCESS, 0L);
        // A missing key reads as 0, meaning no reset was recorded and no cooldown applies.
        if (last <= 0L) return 0L;
        long remaining = COOLDOWN_MS - (System.currentTimeMillis() - last);
        return Math.max(0L, remaining);
    }

    /**
     * Called only after both the server and the local PIN update succeed, so a failed local save
     * does not start a cooldown.
     */
    private static void markResetSuccess(Context ctx) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(PREF_LAST_SUCCESS, System.currentTimeMillis())
                .apply();
    }

    /** Server responded COOLDOWN/retry_after: align the local cooldown window with the server's. */
    private static void applyServerCooldown(Context ctx, String json) {
        try {
            JSONObject o = new JSONObject(json);
            // A missing, zero or negative retry_after, or a body that is not JSON, leaves the
            // stored timestamp unchanged.
            int retryAfter = o.optInt("retry_after", -1);
            if (retryAfter > 0) {
                // Back-dates the stored timestamp so cooldownRemainingMs yields exactly
                // retry_after seconds. Example: retry_after 600 stores now - 1,200,000, leaving
                // 1,800,000 - 1,200,000 = 600,000 ms; a value of 3600 puts the timestamp 1,800,000
                // ms in the future, which still yields 3,600,000 ms.
                long last = System.currentTimeMillis() - (COOLDOWN_MS - retryAfter * 1000L);
                ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putLong(PREF_LAST_SUCCESS, last)
                        .apply();
            }
        } catch (Exception ignored) { }
    }

    /**
     * Returns the status field, or an empty string when the field is absent or the body is not
     * JSON.
     */
    private static String statusOf(String json) {
        try {
            return new JSONObject(json).optString("status", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * In-flight guard with a time-based timeout, so a flag left set cannot block
     * later reset attempts indefinitely.
     */
    private static final long BUSY_TIMEOUT_MS = 30_000;
    private static volatile boolean sBusy = false;
    private static volatile long sBusySinceMs = 0;

    /**
     * Counts as busy only while the flag is set and was set less than 30 seconds ago; after that a
     * stale flag is ignored and a new request can start.
     */
    private static boolean isBusyNow() {
        return sBusy && (System.currentTimeMillis() - sBusySinceMs) < BUSY_TIMEOUT_MS;
    }

    /**
     * Set by requestOtp and verifyAndApply before their network call; each of their callback paths
     * clears it again.
     */
    private static void markBusy() {
        sBusy = true;
        sBusySinceMs = System.currentTimeMillis();
    }

    private static void clearBusy() {
        sBusy = false;
        sBusySinceMs = 0;
    }

    /**
     * Entry point from the UI. The checks run in this order: an in-flight request, the local
     * cooldown, then keystore key availability. Only when all three pass does the user see the
     * confirmation that leads to requestOtp.
     */
    public static void startForgetPin(MainActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (isBusyNow()) {
            GlassDialog.showTransientInfo(activity, "Please wait, a reset request is in progress");
            return;
        }
        long cooldownRemaining = cooldownRemainingMs(activity);
        if (cooldownRemaining > 0) {
            // Rounds up so any partial minute counts. Example: 61 seconds left gives ceil(1.0167)
            // = 2 minutes.
            int minutes = (int) Math.ceil(cooldownRemaining / 60000.0);
            GlassDialog.show(activity,
                    "PIN Reset Cooldown",
                    "For security, a new PIN reset can only be requested <b>30 minutes</b> after a successful reset.<br/><br/>Please wait about <b>" + minutes + " minute(s)</b> before trying again.",
                    null, false, true, (yes, input) -> { });
            return;
        }

        // An exception during the check is treated as no key, which sends the user toward
        // re-registration instead of an email reset.
        boolean keystoreOk;
        try {
            keystoreOk = LocalDbKeyManager.isKeystoreKeyAvailable(activity);
        } catch (Exception e) {
            keystoreOk = false;
        }
        if (!keystoreOk) {
            GlassDialog.showConfirmation(activity,
                    "Recovery Required",
                    "This device cannot unlock the encrypted database without your PIN.<br/><br/>Please use <b>Re-Registration</b> with your credential file (<b>conme_cred.cnm</b>) and the recovery key sent to your email.",
                    "Cancel",
                    "Re-Register",
                    (yes, input) -> {
                        // Re-registration starts only when the user picks the confirm button.
                        if (yes) AuthManager.startReRegistrationFlow(activity);
                    });
            return;
        }

        String msg = "We will send a <b>6-digit verification code</b> to the email address registered with your account. "
                + "You must have access to that email to continue.<br/><br/>"
                + "Your PIN will only change after the code is verified.";
        GlassDialog.showConfirmation(activity, "Reset PIN", msg, "Cancel", "Send Code", (yes, input) -> {
            if (yes) requestOtp(activity);
        });
    }

    /**
     * Checks the guard again because this runs from a dialog callback, some time after
     * startForgetPin made its own check.
     */
    private static void requestOtp(MainActivity activity) {
        if (isBusyNow()) return;
        markBusy();

        GlassDialog.showTransientInfo(activity, "Sending verification code...");

        // The form body comes from SecurityHelper's signed builder for the normalized device id,
        // which is empty if it could not be read.
        String devId = normalizeDevId(activity);
        okhttp3.RequestBody body = com.evdedex.SecurityHelper
                .getSignedFormBodyBuilder(activity, devId)
                .build();

        okhttp3.Request req = new okhttp3.Request.Builder()
                .url("https://api.example/p2pchat/request_pin_reset.php")
                .post(body)
                .build();

        // Derives a separate client from the shared secure one so that retryOnConnectionFailure
        // applies only to this call.
        okhttp3.OkHttpClient client = NetworkHelper.getSecureOkHttpClient().newBuilder()
                .retryOnConnectionFailure(true)
                .build();
        client.newCall(req).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(okhttp3.Call call, java.io.IOException e) {
                // Clears the guard before showing the error so the user can retry right away; the
                // dialog must be posted to the UI thread.
                clearBusy();
                Log.e("PinResetDbg", "request_pin_reset failed", e);
                activity.runOnUiThread(() -> showError(activity, describeNetworkError(e)));
            }

            @Override public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                String res;
                try {
                    // Reads and trims the whole body; the finally block closes the response on
                    // both the read-success and read-failure paths.
                    res = response.body() != null ? response.body().string().trim() : "";
                } catch (java.io.IOException e) {
                    clearBusy();
                    activity.runOnUiThread(() -> showError(activity, "Unable to read server response. Please try again."));
                    return;
                } finally {
                    response.close();
                }
                clearBusy();
                String logRes = res != null ? res : "";
                // Log output is capped at 300 characters plus an ellipsis.
                if (logRes.length() > 300) logRes = logRes.substring(0, 300) + "...";
                Log.d("PinResetDbg", "request_pin_reset HTTP " + response.code() + " body=" + logRes);
                final String finalRes = res;
                activity.runOnUiThread(() -> {
                    // Unlike verifyAndApply, only the body's status is checked here, not the HTTP
                    // code. A COOLDOWN status also moves the local cooldown to the server's
                    // retry_after before the error is shown.
                    if (isSuccess(finalRes)) {
                        promptOtp(activity);
                    } else {
                        if ("COOLDOWN".equalsIgnoreCase(statusOf(finalRes))) {
                            applyServerCooldown(activity, finalRes);
                        }
                        showError(activity, errorMessage(finalRes));
                    }
                });
            }
        });
    }

    /**
     * Shows a text-input dialog. Input that is not exactly six digits shows a hint and reopens the
     * same dialog, so the loop ends only on a valid code or a cancel.
     */
    private static void promptOtp(MainActivity activity) {
        GlassDialog.show(activity,
                "Enter Reset Code",
                "Enter the <b>6-digit code</b> sent to your registered email.",
                "6-digit code",
                true,
                false,
                (yes, input) -> {
                    if (!yes) return;
                    String otp = input != null ? input.trim() : "";
                    if (!otp.matches("\\d{6}")) {
                        GlassDialog.showTransientInfo(activity, "Please enter exactly 6 digits");
                        promptOtp(activity);
                        return;
                    }
                    promptNewPin(activity, otp);
                });
    }

    /**
     * Collects the new PIN from the keypad. A null or non-six-digit value shows a hint and the
     * flow stops here without asking again.
     */
    private static void promptNewPin(MainActivity activity, final String otp) {
        UIManager.showNewPinKeypadDialog(activity, newPin -> {
            if (newPin == null || !newPin.matches("\\d{6}")) {
                GlassDialog.showTransientInfo(activity, "PIN must be exactly 6 digits");
                return;
            }
            verifyAndApply(activity, otp, newPin);
        });
    }

    /**
     * Sends the code and the new PIN in one request: the OTP is added as entered, and the PIN goes
     * through SecurityHelper.encryptServer first.
     */
    private static void verifyAndApply(MainActivity activity, String otp, String newPin) {
        if (isBusyNow()) return;
        markBusy();

        GlassDialog.showTransientInfo(activity, "Verifying...");

        String devId = normalizeDevId(activity);
        okhttp3.RequestBody body = com.evdedex.SecurityHelper
                .getSignedFormBodyBuilder(activity, devId)
                .add("otp", otp)
                .add("new_pass", com.evdedex.SecurityHelper.encryptServer(newPin))
                .build();

        okhttp3.Request req = new okhttp3.Request.Builder()
                .url("https://api.example/p2pchat/verify_pin_reset.php")
                .post(body)
                .build();

        okhttp3.OkHttpClient client = NetworkHelper.getSecureOkHttpClient().newBuilder()
                .retryOnConnectionFailure(true)
                .build();
        client.newCall(req).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(okhttp3.Call call, java.io.IOException e) {
                clearBusy();
                Log.e("PinResetDbg", "verify_pin_reset failed", e);
                // A network failure tells the user the PIN is unchanged, because the server never
                // confirmed the reset.
                activity.runOnUiThread(() -> showError(activity,
                        describeNetworkError(e) + " Your PIN was not changed."));
            }

            @Override public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                String res;
                try {
                    res = response.body() != null ? response.body().string().trim() : "";
                } catch (java.io.IOException e) {
                    clearBusy();
                    activity.runOnUiThread(() -> showError(activity, "Unable to read server response. Please try again."));
                    return;
                } finally {
                    response.close();
                }
                clearBusy();
                String logRes = res != null ? res : "";
                if (logRes.length() > 300) logRes = logRes.substring(0, 300) + "...";
                Log.d("PinResetDbg", "verify_pin_reset HTTP " + response.code() + " body=" + logRes);
                final String finalRes = res;
                // Captured before leaving the callback. Success needs both a 2xx HTTP code and a
                // SUCCESS status, and only then is the new PIN applied locally.
                final boolean httpOk = response.isSuccessful();
                activity.runOnUiThread(() -> {
                    if (httpOk && isSuccess(finalRes)) {
                        applyNewPinLocally(activity, newPin);
                    } else {
                        showError(activity, errorMessage(finalRes));
                    }
                });
            }
        });
    }

    /**
     * Runs only after the server has accepted the new PIN. The local change runs on the
     * single-thread executor, off the UI thread.
     */
    private static void applyNewPinLocally(MainActivity activity, String newPin) {
        GlassDialog.showProgressNotice(activity, "Updating PIN", "Securing your new PIN...");

        PIN_APPLY_EXECUTOR.execute(() -> {
            boolean localUpdated;
            try {
                // changePin receives null as its first argument. DeviceHelper is updated only when
                // changePin reports success, and any Throwable from either call is reported as a
                // failed local update.
                localUpdated = LocalDbKeyManager.changePin(activity, null, newPin);
                if (localUpdated) {
                    DeviceHelper.updateLocalPass(activity, newPin);
                }
            } catch (Throwable e) {
                localUpdated = false;
            }

            final boolean result = localUpdated;
            activity.runOnUiThread(() -> {
                // The auth flags and the session key are cleared before showLoginScreen is called,
                // in both outcomes.
                MainActivity.isAuthenticated = false;
                MainActivity.mustForceLoginOnResume = true;
                SecurityHelper.clearSessionKey();

                activity.showLoginScreen(result
                        ? "PIN updated. Enter your new PIN to continue."
                        : "Local PIN could not be saved. Please reset your PIN again.");

                // The cooldown starts only on full success, so after a local failure the user can
                // start another reset at once, as the error message asks.
                if (result) {
                    markResetSuccess(activity);
                } else {
                    showError(activity, "PIN was updated on the server but could not be saved locally. Please reset your PIN again.");
                }
            });
        });
    }

    /**
     * Returns the device id lower-cased and trimmed, or an empty string when the lookup throws or
     * returns null.
     */
    private static String normalizeDevId(MainActivity activity) {
        try {
            String raw = SecurityHelper.getRawStaticUUID(activity.devId);
            return raw != null ? raw.toLowerCase().trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A JSON body succeeds when its status is SUCCESS in any case. A body that is not JSON
     * succeeds only if it is the bare word, for example success.
     */
    private static boolean isSuccess(String json) {
        try { return new JSONObject(json).optString("status").equalsIgnoreCase("SUCCESS"); }
        catch (Exception e) { return "SUCCESS".equalsIgnoreCase(json); }
    }

    /**
     * Uses the server's message when it is present and non-empty, and a generic text otherwise;
     * optString returns an empty string for a missing field.
     */
    private static String errorMessage(String json) {
        try {
            String msg = new JSONObject(json).optString("message");
            if (msg != null && !msg.isEmpty()) return msg;
        } catch (Exception ignored) {}
        return "Verification failed. Please try again.";
    }

    private static void showError(MainActivity activity, String message) {
        GlassDialog.show(activity, "Reset Failed", message, null, false, true, (yes, input) -> { });
    }

    /**
     * Maps common IOException subtypes to advice for the user; any other type is reported by its
     * simple class name, for example Network error (ConnectException).
     */
    private static String describeNetworkError(java.io.IOException e) {
        if (e instanceof java.net.UnknownHostException) {
            return "Network error: cannot resolve the server on this connection. "
                    + "Try switching network or disabling Private DNS.";
        }
        if (e instanceof java.net.SocketTimeoutException) {
            return "Network error: connection timed out. Please try again.";
        }
        if (e instanceof javax.net.ssl.SSLException) {
            return "Network error: secure connection failed on this connection. "
                    + "Try another network.";
        }
        String type = e != null ? e.getClass().getSimpleName() : "IO";
        return "Network error (" + type + "). Please try again.";
    }
}
