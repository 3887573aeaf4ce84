package com.evdedex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Active presence ping (foreground-only).
 * - Idle keep-alive: 3 menit + jitter 0..30 detik (dan hanya saat foreground).
 * - Debounce: minimal 60 detik antar ping aktif untuk hindari spam.
 */
public class ActivePresenceManager {

    // 3 menit + jitter
    private static final long KEEPALIVE_MS = 3L * 60L * 1000L;
    /**
     * nextInt(KEEPALIVE_JITTER_MS + 1) includes 30000, so each keep-alive delay falls between
     * 180000 and 210000 ms.
     */
    private static final int KEEPALIVE_JITTER_MS = 30_000;

    // Debounce ping 60 detik
    private static final long ACTIVE_DEBOUNCE_MS = 60_000L;

    private static final Random jitter = new Random();
    /**
     * Runnables posted here run on the main thread, so sendActive moves all network work onto its
     * own thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only one presence request may be pending at a time. An active send attempted meanwhile is
     * dropped; an inactive one is sent once the pending request ends. Every exit path of the
     * worker clears this flag.
     */
    private static final AtomicBoolean inFlight = new AtomicBoolean(false);

    private static volatile boolean pendingInactive = false;

    private static volatile long lastActivePingMs = 0L;
    private static volatile boolean lastStateActive = false;

    /**
     * Accessed only inside the synchronized foreground and background methods.
     */
    private static Runnable keepaliveRunnable = null;

    /** Dipanggil saat aplikasi masuk FOREGROUND. */
    public static synchronized void onForeground(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();

        lastStateActive = true;

        // Kirim sekali secara eksplisit (bypass debounce agar “on foreground” cepat)
        sendActive(app, true, /*respectDebounce*/ false);

        // Jadwalkan keep-alive berulang jika masih foreground
        if (keepaliveRunnable != null) {
            // Without this, repeated foreground calls would stack several keep-alive loops on the
            // handler.
            handler.removeCallbacks(keepaliveRunnable);
        }
        keepaliveRunnable = new Runnable() {
            @Override public void run() {
                // This reads SyncService's flag, not lastStateActive. The loop ends by not
                // rescheduling itself.
                if (!SyncService.isAppInForeground) return; // stop kalau sudah background
                // Hormati debounce di sini
                sendActive(app, true, /*respectDebounce*/ true);
                // Reschedule
                handler.postDelayed(this, KEEPALIVE_MS + jitter.nextInt(KEEPALIVE_JITTER_MS + 1));
            }
        };
        // The first keep-alive comes 180 to 210 s after the forced ping, well past the 60 s
        // debounce.
        handler.postDelayed(keepaliveRunnable, KEEPALIVE_MS + jitter.nextInt(KEEPALIVE_JITTER_MS + 1));
    }

    /** Dipanggil saat aplikasi masuk BACKGROUND. */
    public static synchronized void onBackground(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();

        lastStateActive = false;
        if (keepaliveRunnable != null) {
            // Removing the posted runnable stops a keep-alive from firing after the inactive ping.
            handler.removeCallbacks(keepaliveRunnable);
            keepaliveRunnable = null;
        }
        // Saat background: kirim 0 (bypass debounce)
        sendActive(app, false, /*respectDebounce*/ false);
    }

    /** Helper untuk kirim request bertanda tangan ke presence_active.php. */
    private static void sendActive(Context app, boolean active, boolean respectDebounce) {
        if (app == null) return;
        long now = System.currentTimeMillis();

        if (active && respectDebounce) {
            // Example: a keep-alive 45 s after the last active ping is skipped because 45000 <
            // 60000.
            if (now - lastActivePingMs < ACTIVE_DEBOUNCE_MS) return; // masih jendela debounce
        }
        // Inactive pings never move the timestamp, so only active pings count toward the debounce.
        if (active) lastActivePingMs = now;

        // Satu request in-flight pada satu waktu
        if (!active) pendingInactive = true;
        if (!inFlight.compareAndSet(false, true)) return;
        if (!active) pendingInactive = false;

        new Thread(() -> {
            try {
                String devId = DeviceHelper.getDeviceID(app);
                if (devId == null) {
                    finishInFlight(app);
                    return;
                }
                String rawUUID = SecurityHelper.getRawStaticUUID(devId);

                RequestBody body = SecurityHelper.getSignedFormBodyBuilder(app, rawUUID)
                        .add("dev_id", rawUUID)
                        .add("is_active", active ? "1" : "0")
                        .build();

                Request req = new Request.Builder()
                        .url("https://presence-api.example/p2pchat/presence_active.php")
                        .post(body)
                        .build();

                NetworkHelper.getSecureOkHttpClient().newCall(req).enqueue(new Callback() {
                    @Override public void onFailure(Call call, java.io.IOException e) {
                        finishInFlight(app);
                    }
                    @Override public void onResponse(Call call, Response response) throws java.io.IOException {
                        // Closing the body and the response releases the connection. The flag is
                        // cleared even if close throws.
                        try { if (response.body()!=null) response.body().close(); } catch (Throwable ignore) {}
                        try { response.close(); } catch (Throwable ignore) {}
                        finishInFlight(app);
                    }
                });
            } catch (Throwable t) {
                finishInFlight(app);
            }
        }).start();
    }

    private static void finishInFlight(Context app) {
        inFlight.set(false);
        if (pendingInactive && !lastStateActive) sendActive(app, false, /*respectDebounce*/ false);
    }

    /** Status foreground/background terakhir. */
    public static boolean isLastStateActive() {
        return lastStateActive;
    }
}
