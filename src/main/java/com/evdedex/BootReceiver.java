/*
 * Reacts to boot and app-update broadcasts by starting SyncService. After an update it also
 * registers presence again; after a boot below Android 10 it relaunches MainActivity once the
 * network is up. Any other action returns before anything is started.
 */
package com.evdedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;

        // QUICKBOOT_POWERON is handled exactly like a normal boot completion.
        boolean isBoot = Intent.ACTION_BOOT_COMPLETED.equals(action) || 
                         "android.intent.action.QUICKBOOT_POWERON".equals(action);
        boolean isUpdate = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);

        if (isBoot) {
            Log.d(TAG, "Menerima sinyal Boot Completed. Memulai proses autostart EvdeDex...");
        } else if (isUpdate) {
            Log.d(TAG, "Menerima sinyal Package Replaced. Memperbarui presence setelah update aplikasi...");
        } else {
            return;
        }

        // Jalankan background service
        Intent serviceIntent = new Intent(context, SyncService.class);
        // Tells the service which trigger started it; after an update this extra is false.
        serviceIntent.putExtra("from_boot", isBoot);
        try {
            // From Android 8 onward a background start needs startForegroundService; when
            // SyncService reports it is already running, a plain startService is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !SyncService.isServiceRunning()) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Gagal mengaktifkan SyncService: " + e.getMessage());
            // Coba fallback startService jika startForegroundService diblokir
            try {
                // If the first start throws, one plain startService retry is made and any failure
                // from it is ignored.
                context.startService(serviceIntent);
            } catch (Exception ignored) {}
        }

        // Register presence again after a package update.
        if (isUpdate) {
            new Thread(() -> {
                try {
                    // The 2-second pause runs on its own thread, so onReceive returns without
                    // waiting.
                    Thread.sleep(2000);
                    NetworkHelper.registerPresence(context);
                } catch (Exception e) {
                    Log.e(TAG, "Gagal register presence setelah update: " + e.getMessage());
                }
            }).start();
        }

        // Android 10 and later restrict starting activities from the background, so the delayed
        // launch is scheduled only on older versions.
        if (isBoot && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            scheduleMainActivityAfterNetwork(context);
        } else if (isBoot) {
            Log.d(TAG, "Peluncuran MainActivity latar belakang ditangguhkan demi kepatuhan regulasi Android 10+.");
        }
    }

    /**
     * Checks first at 8 s, then every 5 s while the network is down, and stops rescheduling once 2
     * minutes have passed; e.g. checks run at 8, 13, ... 118 and 123 s, and a failure at 123 s
     * ends the retries.
     */
    private void scheduleMainActivityAfterNetwork(Context context) {
        final Context appContext = context.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        final long deadline = System.currentTimeMillis() + (2 * 60 * 1000L);

        // A one-element array lets the lambda post itself again, since a lambda cannot refer to
        // the variable it is being assigned to.
        final Runnable[] launchTask = new Runnable[1];
        launchTask[0] = () -> {
            if (NetworkHelper.isNetworkAvailable(appContext)) {
                try {
                    Intent activityIntent = new Intent(appContext, MainActivity.class);
                    // NEW_TASK is required when starting from a non-activity context; CLEAR_TOP
                    // with SINGLE_TOP reuses an existing MainActivity instead of stacking a new
                    // one.
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    appContext.startActivity(activityIntent);
                    Log.d(TAG, "MainActivity diluncurkan setelah jaringan siap.");
                } catch (Exception e) {
                    Log.e(TAG, "Gagal meluncurkan MainActivity setelah jaringan siap: " + e.getMessage());
                }
                return;
            }

            if (System.currentTimeMillis() < deadline) {
                handler.postDelayed(launchTask[0], 5000);
            } else {
                Log.d(TAG, "Jaringan belum siap; peluncuran MainActivity boot dilewati.");
            }
        };

        handler.postDelayed(launchTask[0], 8000);
    }
}
