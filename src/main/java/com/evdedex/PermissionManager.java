/*
 * Walks the user through a fixed chain of permission and battery prompts and reads or writes the
 * global Wi-Fi sleep policy. Each step either shows a GlassDialog whose callback moves on to the
 * next step or calls the next step directly. The order is storage and notifications, then overlay,
 * then the exact-alarm and battery optimization steps, then the vendor battery screen. A runtime
 * permission request or a shown dialog ends the synchronous run of the chain. One-time dialogs and
 * the Wi-Fi prompt rate limit keep their state in the "ThemePrefs" SharedPreferences.
 */
package com.evdedex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * All members are static and there is no instance state, so any activity can enter the chain at
 * any step.
 */
public class PermissionManager {
    public static final int REQ_EXACT_ALARM = 111;
    /**
     * Request codes passed to startActivityForResult. They let the activity's result callback tell
     * the battery optimization screens (112) apart from the write-settings screen (113).
     */
    public static final int REQ_BATTERY_OPTIMIZATION = 112;
    public static final int REQ_WIFI_SLEEP_POLICY = 113;

    /**
     * Return codes of applyOrRequestWifiSleepPolicy. APPLIED means the value already matched or
     * was written. NEEDS_SETTINGS means a system screen was opened for the user. FAILED means no
     * screen could be started.
     */
    public static final int WIFI_SLEEP_RESULT_APPLIED = 0;
    public static final int WIFI_SLEEP_RESULT_NEEDS_SETTINGS = 1;
    public static final int WIFI_SLEEP_RESULT_FAILED = 2;

    /**
     * Returns true if any media read permission is held on API 33+, so partial access counts as
     * granted. Older releases check only READ_EXTERNAL_STORAGE. Example: on API 34 a user who
     * allowed only selected photos holds READ_MEDIA_VISUAL_USER_SELECTED, so this returns true
     * even with all three full media permissions denied.
     */
    public static boolean isStoragePermissionGranted(Activity activity) {
        if (activity == null) return false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            boolean img = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
            boolean vid = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
            boolean aud = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
            boolean selPartial = false;
            // Catching Throwable means a failing partial-access check leaves selPartial false, and
            // the result then rests on the three full permissions.
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    selPartial = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED;
                }
            } catch (Throwable ignored) {}
            return img || vid || aud || selPartial;
        } else {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Works like isStoragePermissionGranted but ignores video and audio. On API 33+ only full
     * image access or user-selected partial access counts.
     */
    public static boolean isMediaImagesPermissionGranted(Activity activity) {
        if (activity == null) return false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            boolean img = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
            boolean selPartial = false;
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    selPartial = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED;
                }
            } catch (Throwable ignored) {}
            return img || selPartial;
        }
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows the first-run summary once. Unlike maybeRequestBackgroundReliability, the seen flag is
     * set inside the callback rather than before the dialog is shown.
     */
    public static void showUnifiedPermissionsDialog(MainActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        android.content.SharedPreferences sp = activity.getSharedPreferences("ThemePrefs", android.content.Context.MODE_PRIVATE);
        if (sp.getBoolean("has_seen_permission_dialog", false)) return;
        
        String msg = "<b>evdeDex</b> requires permissions:<br>" +
                "1. Storage & Notifications<br>" +
                "2. Display over other apps (For incoming calls)<br>" +
                "3. Battery Optimization Whitelist<br>" +
                "4. Auto-Start.";
        
        // Also setting has_seen_background_reliability keeps maybeRequestBackgroundReliability
        // from showing its dialog later, because this chain already reaches the battery steps. The
        // callback ignores ok, so the chain starts either way.
        GlassDialog.DialogCallback cb = (ok, input) -> {
            sp.edit()
              .putBoolean("has_seen_permission_dialog", true)
              .putBoolean("has_seen_background_reliability", true)
              .apply();
            requestStorageAndNotificationPermissions(activity);
        };
        GlassDialog.show(activity, "Permissions", msg, null, false, true, cb);
    }

    /**
     * Sets the flag before showing the dialog, so the dialog appears at most once per stored
     * preferences even if it is never answered. The callback enters the chain at the exact-alarm
     * step, skipping the storage and overlay steps.
     */
    public static void maybeRequestBackgroundReliability(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        android.content.SharedPreferences sp = activity.getSharedPreferences("ThemePrefs", android.content.Context.MODE_PRIVATE);
        if (sp.getBoolean("has_seen_background_reliability", false)) return;
        sp.edit().putBoolean("has_seen_background_reliability", true).apply();
        GlassDialog.DialogCallback cb = (ok, input) -> requestExactAlarmPermissionIfRequired(activity);
        GlassDialog.show(activity,
                "Background Reliability",
                "To keep chat delivery reliable when the screen is off, disable app sleep/battery optimization for evdeDex.",
                null, false, true, cb);
    }

    /**
     * Collects only permissions not yet granted. If any are missing, the system request is issued
     * and the chain stops here. The overlay step runs directly only when nothing is missing. On
     * API 33+ this means notifications and media; below that, read and write external storage.
     */
    public static void requestStorageAndNotificationPermissions(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        ArrayList<String> reqPerms = new ArrayList<>();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                reqPerms.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                reqPerms.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                reqPerms.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                reqPerms.add(Manifest.permission.READ_MEDIA_AUDIO);
            }
            // Guarded like the checks in isStoragePermissionGranted, so a failure here simply
            // leaves the partial-access permission out of the request.
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) != PackageManager.PERMISSION_GRANTED) {
                        reqPerms.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
                    }
                }
            } catch (Throwable ignored) {}
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                reqPerms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                reqPerms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        if (!reqPerms.isEmpty()) {
            ActivityCompat.requestPermissions(activity, reqPerms.toArray(new String[0]), 109);
        } else {
            requestOverlayPermissionIfRequired(activity);
        }
    }

    /**
     * On API 23+ without overlay permission, this shows an explanation whose callback opens the
     * overlay screen, then returns without reaching later steps. Otherwise, including below API 23
     * where no runtime check applies, it continues with the exact-alarm step.
     */
    public static void requestOverlayPermissionIfRequired(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!android.provider.Settings.canDrawOverlays(activity)) {
                GlassDialog.DialogCallback cb = (ok, input) -> {
                    try {
                        // Tries the app-specific overlay screen first. If that cannot start, it
                        // falls back to the generic overlay list, and a failure there is dropped
                        // silently.
                        android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                android.net.Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        try {
                            android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            activity.startActivity(intent);
                        } catch (Exception ignored) {}
                    }
                };
                GlassDialog.show(activity,
                        "Incoming Call Screen",
                        "To display the incoming call screen when your device is locked or when EvdeDex is running in the background, please enable <b>'Allow display over other apps'</b>.",
                        null, false, true, cb);
                return;
            }
        }
        requestExactAlarmPermissionIfRequired(activity);
    }

    /**
     * Before API 31 exact alarms need no grant, so this returns true. From API 31 AlarmManager
     * decides, and a missing service or any error counts as not granted.
     */
    public static boolean isExactAlarmPermissionGranted(Context context) {
        if (context == null) return false;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) return true;
        try {
            android.app.AlarmManager am = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            return am != null && am.canScheduleExactAlarms();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Passes straight on to the battery optimization step after the guard.
     */
    public static void requestExactAlarmPermissionIfRequired(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        requestBatteryOptimizationExemptionIfRequired(activity);
    }

    /**
     * Below API 23 there is no battery optimization, so it goes directly to the vendor battery
     * dialog. Otherwise, if the app is not exempt, it shows an explanation whose callback opens
     * the request screen. If the app is already exempt or PowerManager is unavailable, it goes on
     * to the vendor dialog.
     */
    public static void requestBatteryOptimizationExemptionIfRequired(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            requestBatteryAndAutoStartSequentially(activity);
            return;
        }
        android.os.PowerManager pm = (android.os.PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            GlassDialog.DialogCallback cb = (ok, input) -> requestBatteryOptimizationSettings(activity);
            GlassDialog.show(activity,
                    "Battery Optimization",
                    "To receive chat notifications faster while the screen is locked or the device is in Doze, allow evdeDex to ignore battery optimization.",
                    null, false, true, cb);
        } else {
            requestBatteryAndAutoStartSequentially(activity);
        }
    }

    /**
     * Tries the per-app exemption request, then the general battery optimization list. If neither
     * starts, it moves on to the vendor battery dialog so the chain still continues. Both screens
     * report back under REQ_BATTERY_OPTIMIZATION.
     */
    public static void requestBatteryOptimizationSettings(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        try {
            android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(android.net.Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQ_BATTERY_OPTIMIZATION);
        } catch (Exception e) {
            try {
                android.content.Intent intent2 = new android.content.Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                activity.startActivityForResult(intent2, REQ_BATTERY_OPTIMIZATION);
            } catch (Exception e2) {
                requestBatteryAndAutoStartSequentially(activity);
            }
        }
    }

    /**
     * Reads the global wifi_sleep_policy setting. Returns 2 when the context is null, the setting
     * is absent or reading throws. Callers in this class use 0 as their target value.
     */
    public static int getWifiSleepPolicy(Context context) {
        if (context == null) return 2;
        try {
            return Settings.Global.getInt(context.getContentResolver(),
                    "wifi_sleep_policy",
                    2);
        } catch (Throwable t) {
            return 2;
        }
    }

    /**
     * Returns true only when the stored policy is 0. The fallback value 2 never matches, so an
     * unreadable setting counts as not always-on.
     */
    public static boolean isWifiSleepPolicyAlwaysOn(Context context) {
        return getWifiSleepPolicy(context) == 0;
    }

    /**
     * From API 23, writing needs the user-granted write-settings permission. On older releases,
     * writing is assumed to be allowed.
     */
    private static boolean canModifyWifiSleepPolicy(Context context) {
        if (context == null) return false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                return Settings.System.canWrite(context);
            } catch (Throwable t) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true without writing when the value already matches. After putInt it reads the
     * setting back and returns true only if the write reported success and the stored value now
     * equals the request. A write that is reported as done but not kept therefore counts as
     * failure.
     */
    public static boolean setWifiSleepPolicyValue(Context context, int value) {
        if (context == null) return false;
        if (getWifiSleepPolicy(context) == value) return true;
        if (!canModifyWifiSleepPolicy(context)) return false;
        try {
            boolean wrote = Settings.Global.putInt(context.getContentResolver(),
                    "wifi_sleep_policy",
                    value);
            android.util.Log.d("WifiSleepPolicy", "put wifi_sleep_policy=" + value + " ok=" + wrote + " now=" + getWifiSleepPolicy(context));
            return wrote && (getWifiSleepPolicy(context) == value);
        } catch (Throwable t) {
            android.util.Log.w("WifiSleepPolicy", "put wifi_sleep_policy failed value=" + value + " err=" + t.getMessage());
            return false;
        }
    }

    /**
     * Tries to apply the value silently first. If that fails, it opens a screen and returns
     * NEEDS_SETTINGS. Below API 23 that screen is Wi-Fi settings. From API 23 without write
     * permission it is the write-settings grant, trying the app-specific form and then the generic
     * form. If the grant is already held, it is Wi-Fi settings.
     */
    public static int applyOrRequestWifiSleepPolicy(Activity activity, int policyValue) {
        if (activity == null) return WIFI_SLEEP_RESULT_FAILED;
        if (getWifiSleepPolicy(activity) == policyValue) return WIFI_SLEEP_RESULT_APPLIED;
        if (setWifiSleepPolicyValue(activity, policyValue)) return WIFI_SLEEP_RESULT_APPLIED;
        try {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                activity.startActivity(new android.content.Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                return WIFI_SLEEP_RESULT_NEEDS_SETTINGS;
            }
            if (!canModifyWifiSleepPolicy(activity)) {
                try {
                    android.content.Intent intent = new android.content.Intent(
                            android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            android.net.Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivityForResult(intent, REQ_WIFI_SLEEP_POLICY);
                    return WIFI_SLEEP_RESULT_NEEDS_SETTINGS;
                } catch (Exception e) {
                    try {
                        activity.startActivityForResult(
                                new android.content.Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS),
                                REQ_WIFI_SLEEP_POLICY
                        );
                        return WIFI_SLEEP_RESULT_NEEDS_SETTINGS;
                    } catch (Exception ignored) {
                        return WIFI_SLEEP_RESULT_FAILED;
                    }
                }
            }
            activity.startActivity(new android.content.Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            return WIFI_SLEEP_RESULT_NEEDS_SETTINGS;
        } catch (Throwable t) {
            return WIFI_SLEEP_RESULT_FAILED;
        }
    }

    /**
     * Counts the device as relying on Wi-Fi when Wi-Fi is enabled and the active network is
     * connected Wi-Fi. If ConnectivityManager or the active network info is unavailable, it still
     * returns true as long as Wi-Fi is on. Any error returns false.
     */
    private static boolean isWifiReliant(Context context) {
        if (context == null) return false;
        try {
            android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null || !wm.isWifiEnabled()) return false;
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null) return true;
            return ni.getType() == android.net.ConnectivityManager.TYPE_WIFI && ni.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns true without writing when the policy is already 0. Otherwise it attempts a silent
     * write of 0, with no dialog and no Wi-Fi reliance condition, and returns whether that write
     * stuck.
     */
    public static boolean applyWifiSleepPolicyIfPermitted(Context context) {
        if (context == null) return false;
        final boolean wantAlways = isWifiSleepPolicyAlwaysOn(context);
        final boolean reliant = isWifiReliant(context);
        final boolean canWrite = canModifyWifiSleepPolicy(context);
        android.util.Log.d("WifiSleepPolicy", "applyIfPermitted policy=" + getWifiSleepPolicy(context) + " reliant=" + reliant + " canWrite=" + canWrite);
        if (wantAlways) return true;
        return setWifiSleepPolicyValue(context, 0);
    }

    /**
     * Prompts only when the policy is not 0, the device relies on Wi-Fi, and the silent write
     * failed. If write permission is already held on API 23+, it returns quietly, since a grant
     * screen would change nothing.
     */
    public static void maybeRequestWifiSleepPolicy(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (isWifiSleepPolicyAlwaysOn(activity)) return;
        if (!isWifiReliant(activity)) return;
        if (setWifiSleepPolicyValue(activity, 0)) return;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && canModifyWifiSleepPolicy(activity)) {
            return;
        }
        android.content.SharedPreferences sp = activity.getSharedPreferences("ThemePrefs", android.content.Context.MODE_PRIVATE);
        // Limits prompts to one per 24 hours (86,400,000 ms). Example: a last prompt at 1,000 ms
        // and now at 50,000,000 ms give a difference below the limit, so there is no prompt. A
        // missing timestamp reads as 0, which lets the first prompt through.
        long now = System.currentTimeMillis();
        long last = sp.getLong("last_wifi_sleep_prompt_ms", 0L);
        if (now - last < 24L * 60L * 60L * 1000L) return;
        sp.edit()
                .putLong("last_wifi_sleep_prompt_ms", now)
                .putBoolean("has_seen_wifi_sleep_policy", true)
                .apply();

        // Unlike the other dialogs in the chain, this callback acts only when ok is true.
        GlassDialog.DialogCallback cb = (ok, input) -> {
            if (ok) {
                applyOrRequestWifiSleepPolicy(activity, 0);
            }
        };
        GlassDialog.show(activity,
                "Wi-Fi During Sleep",
                "To receive chats instantly on Wi-Fi while the screen is off, keep Wi-Fi always on during sleep. This uses a little more battery than letting Wi-Fi sleep.",
                null, false, true, cb);
    }

    /**
     * Last dialog of the chain. Its callback opens the vendor battery screen, and no further step
     * follows.
     */
    public static void requestBatteryAndAutoStartSequentially(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        GlassDialog.DialogCallback cb = (ok, input) -> openOemBatterySettings(activity);
        GlassDialog.show(activity,
                "App Sleep & Battery",
                "To keep chat delivery reliable, disable <b>Sleeping apps</b>/<b>Deep sleeping apps</b> for evdeDex and set battery usage to <b>Unrestricted</b>.",
                null, false, true, cb);
    }

    /**
     * Picks a vendor screen by substring match on the lowercased manufacturer, and the first match
     * in the listed order wins. An unlisted manufacturer, or a vendor screen that fails to start,
     * falls back to the app details page. If that fails it tries the battery optimization list,
     * and finally posts a short message on the UI thread.
     */
    private static void openOemBatterySettings(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
        android.content.Intent intent = new android.content.Intent();
        boolean intentFound = false;

        if (manufacturer.contains("xiaomi")) {
            intent.setComponent(new android.content.ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            intentFound = true;
        } else if (manufacturer.contains("oppo")) {
            intent.setComponent(new android.content.ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            intentFound = true;
        } else if (manufacturer.contains("vivo")) {
            intent.setComponent(new android.content.ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            intentFound = true;
        } else if (manufacturer.contains("huawei")) {
            // Huawei is targeted by an action plus a package rather than an explicit component.
            intent.setAction("huawei.intent.action.PREVENTMODE");
            intent.setPackage("com.huawei.systemmanager");
            intentFound = true;
        } else if (manufacturer.contains("samsung")) {
            intent.setComponent(new android.content.ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
            intentFound = true;
        }

        boolean started = false;
        if (intentFound) {
            try {
                activity.startActivity(intent);
                started = true;
            } catch (Exception e) {
                // fallback
            }
        }

        if (!started) {
            try {
                android.content.Intent fallbackIntent = new android.content.Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        android.net.Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(fallbackIntent);
            } catch (Exception e2) {
                try {
                    android.content.Intent batteryIntent = new android.content.Intent(
                            android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    activity.startActivity(batteryIntent);
                } catch (Exception e3) {
                    activity.runOnUiThread(() -> {
                        try {
                            GlassDialog.showTransientInfo(activity, "Configuration complete.");
                        } catch (Exception ignored) {}
                    });
                }
            }
        }
    }
}
