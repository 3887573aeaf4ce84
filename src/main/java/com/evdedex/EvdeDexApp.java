package com.evdedex;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.concurrent.TimeoutException;

/**
 * Sets up process-wide hooks before any activity starts.
 */
public class EvdeDexApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // 1. Memungkinkan pemakaian Vector Drawable dari resource di Android versi lama
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // 2. Mulai PresenceSyncManager
        try {
            // A failure starting presence sync must not stop app startup.
            PresenceSyncManager.start(getApplicationContext());
        } catch (Throwable ignored) {}

        // 3. Pasang handler global untuk exception yang tidak tertangkap
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Log.e("EvdeDex_CRASH", "Terjadi Crash Global di Thread: " + thread.getName(), throwable);

            // Abaikan TimeoutException dari thread Finalizer
            if (throwable instanceof TimeoutException && thread != null &&
                    (thread.getName().contains("Finalizer") || "FinalizerDaemon".equals(thread.getName()) || "FinalizerWatchdogDaemon".equals(thread.getName()))) {
                Log.w("EvdeDex_CRASH", "Abaikan Finalizer Timeout Android 5");
                return;
            }

            // The main thread's looper can no longer run, so the default handler takes it over.
            if (thread == android.os.Looper.getMainLooper().getThread()) {
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, throwable);
                }
                return;
            }

            // OutOfMemoryError: jalankan GC lalu lanjutkan tanpa mematikan aplikasi
            if (throwable instanceof OutOfMemoryError) {
                System.gc();
                Log.e("EvdeDex_CRASH", "Out Of Memory tertangkap, mencoba bertahan hidup...");
                return;
            }
        });

        // 4. Lacak activity yang berjalan untuk logout otomatis saat aplikasi ke background
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Counts started-but-not-stopped activities. Reaching 0 means the app has gone to the
            // background.
            private int runningActivities = 0;
            private boolean isChangingConfig = false;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {
                runningActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {
                // A stop caused by rotation or another configuration change is not treated as
                // leaving the app.
                isChangingConfig = activity.isChangingConfigurations();
                runningActivities--;

                // Jika semua activity berhenti (bukan karena perubahan konfigurasi),
                // hapus kunci sesi dan wajibkan login ulang
                if (runningActivities <= 0 && !isChangingConfig) {
                    // Clamped to 0 so an unbalanced stop cannot leave the counter negative.
                    runningActivities = 0;
                    MainActivity.mustForceLoginOnResume = true;
                    MainActivity.isAuthenticated = false;
                    SecurityHelper.clearSessionKey();
                    SyncService.setAppInForeground(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }
}
