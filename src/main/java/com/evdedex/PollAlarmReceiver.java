/*
 * Keeps idle message polling going with a chained one-shot alarm: schedule arms a wake-up alarm 5
 * minutes ahead on the Wi-Fi path or 10 minutes otherwise, and onReceive re-arms it on every
 * delivery. Every alarm uses an equal PendingIntent, so a new schedule replaces the pending one
 * and cancel can remove it. When the alarm fires with the screen off, onReceive takes a 120-second
 * partial wake lock and, on Wi-Fi, a Wi-Fi lock released after two minutes. It then either asks
 * the running SyncService to poll or starts the service with the idle-poll action.
 */
package com.evdedex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

/**
 * AlarmManager safety net for idle message polling.
 *
 * When the screen is off, each alarm triggers a poll through SyncService (starting the
 * service if it is not running), then reschedules the next alarm.
 */
public class PollAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "PollAlarmReceiver";
    public static final String ACTION_IDLE_POLL = "com.evdedex.action.IDLE_POLL";
    /**
     * 600,000 ms, used whenever isWifiOnlyAwakePath is false.
     */
    private static final long IDLE_POLL_INTERVAL_MS = 10L * 60_000L;
    /** Shorter interval while on Wi-Fi. */
    private static final long IDLE_POLL_WIFI_INTERVAL_MS = 5L * 60_000L;

    /**
     * Shared across alarm deliveries; it is read and replaced only under the class lock in
     * acquireIdleWifiLock.
     */
    private static WifiManager.WifiLock idleWifiLock;

    /**
     * Example: with a connected Wi-Fi network the next alarm fires after 300,000 ms, and on mobile
     * data after 600,000 ms.
     */
    private static long idlePollIntervalMs(Context context) {
        return isWifiOnlyAwakePath(context) ? IDLE_POLL_WIFI_INTERVAL_MS : IDLE_POLL_INTERVAL_MS;
    }

    public static void schedule(Context context) {
        if (context == null) return;
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            PendingIntent pi = pendingIntent(context);
            // Wall-clock time, to match the RTC_WAKEUP alarm type.
            long triggerAt = System.currentTimeMillis() + idlePollIntervalMs(context);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Use an exact alarm when permitted; otherwise fall back to an inexact one.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                        && !am.canScheduleExactAlarms()) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                }
            } else {
                // Below VERSION_CODES.M there is no while-idle variant; setExact still wakes the
                // device.
                am.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            }
        } catch (Throwable t) {
            // If any call above throws, one retry with the inexact while-idle alarm is made from
            // VERSION_CODES.M on; older versions get no alarm in that case.
            try {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (am != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    am.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + idlePollIntervalMs(context),
                            pendingIntent(context));
                }
            } catch (Throwable ignored) {}
        }
    }

    public static void cancel(Context context) {
        if (context == null) return;
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancels using an equal PendingIntent, which matches the one schedule registered.
            if (am != null) am.cancel(pendingIntent(context));
        } catch (Throwable ignored) {}
    }

    private static PendingIntent pendingIntent(Context context) {
        Intent intent = new Intent(context, PollAlarmReceiver.class);
        intent.setAction(ACTION_IDLE_POLL);
        // Request code 0 and the fixed action make every call resolve to the same PendingIntent;
        // FLAG_UPDATE_CURRENT keeps that one current instead of creating another.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE is added from VERSION_CODES.M, where the flag first exists.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    private static boolean isWifiOnlyAwakePath(Context context) {
        try {
            android.net.ConnectivityManager cm =
                    (android.net.ConnectivityManager) context.getApplicationContext()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // When an active network exists, it alone decides: the result is true only for a
                // connected Wi-Fi network.
                android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null) {
                    return ni.getType() == android.net.ConnectivityManager.TYPE_WIFI && ni.isConnected();
                }
            }
            // With no active network, an enabled Wi-Fi radio counts as the Wi-Fi path even when
            // nothing is connected.
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            return wm != null && wm.isWifiEnabled();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * On Wi-Fi, hold a high-performance Wi-Fi lock for up to two minutes while the poll runs.
     */
    private static void acquireIdleWifiLock(Context context) {
        // Checks the Wi-Fi path first, so polls on mobile data skip the lock entirely.
        if (!isWifiOnlyAwakePath(context)) return;
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm == null || !wm.isWifiEnabled()) return;
            synchronized (PollAlarmReceiver.class) {
                // Returns while an earlier lock is still held, so overlapping alarms share one
                // lock and one release timer.
                if (idleWifiLock != null && idleWifiLock.isHeld()) return;
                try {
                    idleWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "EvdeDex::IdlePollWifiLock");
                } catch (Throwable e) {
                    // If creating the high-performance lock throws, a full-mode lock is tried
                    // instead.
                    idleWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "EvdeDex::IdlePollWifiLock");
                }
                if (idleWifiLock == null) return;
                // Not reference-counted, so the single release below frees it no matter how many
                // times it was acquired.
                idleWifiLock.setReferenceCounted(false);
                idleWifiLock.acquire();
                // Release after two minutes.
                final WifiManager.WifiLock lockRef = idleWifiLock;
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        if (lockRef.isHeld()) lockRef.release();
                    } catch (Throwable ignored) {}
                }, 120_000L);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        // Ignores broadcasts with any other action.
        if (!ACTION_IDLE_POLL.equals(intent.getAction())) return;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Screen on: only re-arm the alarm.
        if (pm != null && pm.isInteractive()) {
            schedule(context);
            return;
        }

        // Give the poll a bounded slice of time to run.
        if (pm != null) {
            try {
                // The 120-second timeout is what releases this wake lock; no explicit release is
                // made.
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EvdeDex::IdlePollAlarm");
                wl.acquire(120_000L);
            } catch (Throwable ignored) {}
        }

        // On Wi-Fi, keep the radio awake briefly while polling.
        acquireIdleWifiLock(context);

        try {
            // A running service is asked to poll now; otherwise it is started with the idle-poll
            // action, as a foreground service from VERSION_CODES.O.
            if (SyncService.isServiceRunning()) {
                SyncService.forceTriggerPolling();
            } else {
                Intent start = new Intent(context, SyncService.class);
                start.setAction(ACTION_IDLE_POLL);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    context.startForegroundService(start);
                } else {
                    context.startService(start);
                }
            }
        } catch (Throwable t) {
            // A failed trigger or start is only logged, and the alarm is still re-armed below.
            Log.e(TAG, "Idle poll failed: " + t.getMessage());
        }

        // Re-arm the next poll; the WakeLock times out on its own after 120s.
        schedule(context);
    }
}
