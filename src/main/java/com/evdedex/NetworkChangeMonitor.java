package com.evdedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Modul Pemantau Jaringan Aktif dengan sistem Auto-Rebind Socket.
 * Mendengarkan perubahan status jaringan sistem (WiFi <-> Seluler <-> lainnya).
 * Jika terjadi perpindahan jaringan, Engine Monitor langsung:
 * 1. Membersihkan seluruh cache jaringan (NetworkHelper.clearAllCaches).
 * 2. Mendaftarkan ulang presence ke server dan memberi tahu peer.
 * 3. Mensinkronisasikan data Kontak dari server.
 * 4. Me-reset koneksi Socket Panggilan P2P yang masih aktif (Rebind).
 * 5. Memicu polling pesan.
 */
public class NetworkChangeMonitor {

    private static final String TAG = "NetworkChangeMonitor";

    private final Context context;

    private String lastNetworkIdentity = "";
    /**
     * Holds only the application context, so no Activity is kept alive by the singleton.
     */
    private static NetworkChangeMonitor instance;
    private boolean isMonitoring = false;

    private ConnectivityManager.NetworkCallback networkCallback;
    private BroadcastReceiver legacyReceiver; // Cadangan untuk perangkat lama

    private long lastNetworkChangeExecutionTime = 0;


	private static final String PREFS = "CM_NetworkState";
	private static final String KEY_WARMUP_PENDING = "warmup_pending";
	/**
	 * An offline_since_ms of 0 means no offline period is being tracked.
	 */
	private static final String KEY_OFFLINE_SINCE = "offline_since_ms";
	/**
	 * 30 minutes is 1,800,000 ms.
	 */
	private static final long OFFLINE_WARMUP_THRESHOLD_MS = 30L * 60L * 1000L; // If offline >= 30min, warmup should get priority.
    /**
     * A single thread runs the checks one at a time, in the order they were submitted.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Handler debounceNetworkHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingNetworkRunnable = null;

    private NetworkChangeMonitor(Context ctx) {
        this.context = ctx;
        // Capturing the identity here means the initial "start" check does not count as a network
        // switch.
        this.lastNetworkIdentity = getCurrentNetworkIdentity(ctx);
    }

    public static synchronized NetworkChangeMonitor getInstance(Context ctx) {
        if (instance == null) {
            instance = new NetworkChangeMonitor(ctx.getApplicationContext());
        }
        return instance;
    }

	/** Consume warmup priority flag if the app was offline long enough. */
	public static boolean consumeWarmupPending(Context ctx) {
		try {
			if (ctx == null) return false;
			// Read and clear: the flag is returned true once per long offline period. Any error
			// gives false.
			SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			boolean pending = sp.getBoolean(KEY_WARMUP_PENDING, false);
			if (pending) sp.edit().putBoolean(KEY_WARMUP_PENDING, false).apply();
			return pending;
		} catch (Throwable ignore) {
			return false;
		}
	}

    public synchronized void startMonitoring() {
        // Repeated calls do nothing. The flag is set even when the ConnectivityManager is missing.
        if (isMonitoring) return;
        isMonitoring = true;

        Log.d(TAG, "Starting Network Identity Monitor. Initial ID: " + lastNetworkIdentity);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Implementasi modern NetworkCallback untuk Android 7.0 ke atas
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    scheduleNetworkCheck("onAvailable");
                }

                @Override
                public void onLost(@NonNull Network network) {
                    scheduleNetworkCheck("onLost");
                }

                @Override
                public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                    scheduleNetworkCheck("onCapabilitiesChanged");
                }
            };
            try {
                NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                // Only networks offering internet capability trigger the callbacks.
                cm.registerNetworkCallback(request, networkCallback);
            } catch (Exception e) {
                Log.e(TAG, "Failed to register network callback: " + e.getMessage());
            }
        } else {
            // Kompatibilitas BroadcastReceiver (CONNECTIVITY_CHANGE) untuk OS versi lama (API < 24)
            legacyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    scheduleNetworkCheck("legacyBroadcast");
                }
            };
            try {
                ContextCompat.registerReceiver(
                        context,
                        legacyReceiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                        ContextCompat.RECEIVER_EXPORTED
                );
            } catch (Exception e) {
                Log.e(TAG, "Failed to register legacy receiver: " + e.getMessage());
            }
        }

        // Lakukan pemeriksaan awal secara asinkron
        scheduleNetworkCheck("start");
    }

    /**
     * Every event within 1500 ms restarts the timer, so only the last reason reaches the check.
     * The handler is dedicated to this, so clearing all of its messages drops nothing else.
     */
    private void scheduleNetworkCheck(String reason) {
        // Batalkan task debounce lama (jika ada) sebelum menjadwalkan task yang baru,
        // agar runnable tidak menumpuk saat status jaringan berubah-ubah dengan cepat.
        debounceNetworkHandler.removeCallbacksAndMessages(null);
        
        // The main-thread handler only submits the task. The check itself runs on networkExecutor.
        pendingNetworkRunnable = () -> networkExecutor.submit(() -> checkAndHandleNetworkChange(reason));
        // Debounce selama 1500ms
        debounceNetworkHandler.postDelayed(pendingNetworkRunnable, 1500);
    }

    /**
     * Order matters. Offline bookkeeping and warmup run on every check, even when the identity is
     * unchanged or the 8 s guard and cooldown stop the heavy work.
     */
    private synchronized void checkAndHandleNetworkChange(String reason) {
        long now = System.currentTimeMillis();
        String currentIdentity = getCurrentNetworkIdentity(context);

        // Jika jaringan mati / offline, catat waktu offline mulai untuk perhitungan warmup (tanpa trigger call-rebind).
        if ("OFFLINE".equals(currentIdentity)) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long offlineSince = sp.getLong(KEY_OFFLINE_SINCE, 0L);
            // Only the first offline event is stored, so repeated offline checks keep the earliest
            // time.
            if (offlineSince == 0L) {
                sp.edit().putLong(KEY_OFFLINE_SINCE, now).apply();
            }
            // After OFFLINE, any online identity differs from the stored one, so coming back
            // always reaches the heavy path unless the 8 s guard or cooldown blocks it.
            lastNetworkIdentity = "OFFLINE";
            return;
        }

        // Jika sebelumnya OFFLINE dan sekarang kembali normal, tetapkan warmup_pending jika offline cukup lama.
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long offlineSince = sp.getLong(KEY_OFFLINE_SINCE, 0L);
        if (offlineSince > 0L) {
            long offlineDur = now - offlineSince;
            // For example, offline for 31 minutes sets warmup_pending, while offline for 5 minutes
            // does not. The start time is reset to 0 in both cases.
            if (offlineDur >= OFFLINE_WARMUP_THRESHOLD_MS) {
                sp.edit().putBoolean(KEY_WARMUP_PENDING, true).putLong(KEY_OFFLINE_SINCE, 0L).apply();
            } else {
                sp.edit().putLong(KEY_OFFLINE_SINCE, 0L).apply();
            }
        }

        // Jika identitas jaringan tidak berubah, abaikan tindakan berat.
        if (currentIdentity.equals(lastNetworkIdentity)) {
            return;
        }

        // Mencegah spam eksekusi berat dalam sekejap (debounce eksekusi 8 detik)
        if (now - lastNetworkChangeExecutionTime < 8000) {
            if (isMonitoring) {
                debounceNetworkHandler.postDelayed(() -> scheduleNetworkCheck(reason),
                        8000 - (now - lastNetworkChangeExecutionTime));
            }
            return;
        }

        // Mencegah eksekusi pembaruan jaringan saat server sedang dalam periode Jeda 
        if (SslHelper.isServerInCooldown()) {
            if (isMonitoring) {
                scheduleNetworkCheck(reason);
            }
            return;
        }

        // The timestamp and identity are only advanced when the heavy steps actually run.
        lastNetworkChangeExecutionTime = now;
        Log.w(TAG, "Network Switch Detected! Reason: " + reason + " | Old: " + lastNetworkIdentity + " -> New: " + currentIdentity);
        lastNetworkIdentity = currentIdentity;

        // 1. Bersihkan seluruh cache jaringan
        NetworkHelper.clearAllCaches();

        // 2. Registrasi ulang presence ke server
        NetworkHelper.registerPresence(context);

        // 3. Beri tahu peer, lalu sinkronkan data Kontak dari server
        NetworkHelper.notifyPeersNetworkChanged(context);
        // The contact sync runs 2 s later on the main thread, and only if the activity is still
        // alive. Errors are ignored.
        mainHandler.postDelayed(() -> {
            // Memaksa sinkronisasi kontak dari server
            try {
                if (MainActivity.activeMainActivityInstance != null && !MainActivity.activeMainActivityInstance.isFinishing()) {
                    MainActivity.activeMainActivityInstance.syncContactsFromServer(false);
                }
            } catch (Exception e) {}
        }, 2000);

        // 4. Trigger Auto-Rebind Socket pada Panggilan P2P jika masih aktif (Bukan instance panggilan baru)
        P2PVoiceCallManager activeCall = P2PVoiceCallManager.getActiveCallInstance();
        // Only an existing call is rebound. No call is created here.
        if (activeCall != null) {
            activeCall.onNetworkChangedRebindSockets();
        }

        // 5. Instant Polling trigger untuk mengecek pesan tertunda di jaringan baru
        SyncService.forceTriggerPolling();

    }

    /**
     * Mendapatkan identitas modul jaringan saat ini (Nama Tipe + IP Address).
     */
    public static String getCurrentNetworkIdentity(Context ctx) {
        // Returns the type plus the local IP, so a new IP on the same Wi-Fi also counts as a
        // change. A thrown exception yields "UNKNOWN", which is treated as online.
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "OFFLINE";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNet = cm.getActiveNetwork();
                if (activeNet == null) return "OFFLINE";

                NetworkCapabilities caps = cm.getNetworkCapabilities(activeNet);
                if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return "OFFLINE";
                }

                String ip = NetworkHelper.getLocalIpAddress();
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return "WIFI_" + ip;
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return "CELLULAR_" + ip;
                }
                return "OTHER_" + ip;
            } else {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    String ip = NetworkHelper.getLocalIpAddress();
                    // Before API 23 the prefix is the legacy type name such as "WIFI" or "MOBILE".
                    // So identities across versions differ for the same network.
                    return info.getTypeName() + "_" + ip;
                }
                return "OFFLINE";
            }
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }

    /**
     * Clears only debounced tasks. A check already submitted to the executor still runs.
     */
    public synchronized void stopMonitoring() {
        if (!isMonitoring) return;
        isMonitoring = false;
        
        // Bersihkan seluruh sisa task debounce yang mengantri di Handler
        debounceNetworkHandler.removeCallbacksAndMessages(null);
        
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // networkCallback is only created on N and later, so the version check matches
        // registration.
        if (cm != null && networkCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                cm.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {}
        }
        if (legacyReceiver != null) {
            try {
                context.unregisterReceiver(legacyReceiver);
            } catch (Exception ignored) {}
        }
    }

}
