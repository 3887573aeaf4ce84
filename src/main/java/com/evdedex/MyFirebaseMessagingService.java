/*
 * Receives push messages, drops repeats inside a five-minute window, and routes each by its "type"
 * data field. A presence probe is answered with an ACK, a peer ping marks the peer online and
 * broadcasts an in-package presence update, a hash update refreshes the blacklist and returns, and
 * every other accepted message starts SyncService with the type and sender as extras. A partial
 * wake lock of up to 6 s covers the handling and is released in finally. New tokens are stored in
 * the "CM_Vault" preferences, and presence is re-registered on a background thread.
 */
package com.evdedex;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM_Service";

    // Dedupe uses the FCM message id; without one, a key from type, sender, sent time and payload hash is used.
    private static final long FCM_DEDUPE_TTL_MS = 300_000L;
    /**
     * Cap on remembered keys; once expired entries are purged, the oldest inserted ones are
     * evicted first.
     */
    private static final int MAX_RECENT_FCM_IDS = 200;

    /**
     * Insertion-ordered map from dedupe key to first-seen time, shared by all instances and only
     * touched inside the synchronized shouldSkipDuplicate.
     */
    private static final LinkedHashMap<String, Long> recentFcmMessageIds = new LinkedHashMap<>();

    /**
     * Returns true when the key was seen within the TTL; otherwise records it with the current
     * time and returns false, so only later copies are skipped.
     */
    private static synchronized boolean shouldSkipDuplicate(RemoteMessage remoteMessage, String fcmType, String senderId) {
        String messageId = remoteMessage.getMessageId();
        if (messageId == null || messageId.trim().isEmpty()) {
            // Without a message id, two messages count as the same only if type, sender, sent time
            // and data hash all match.
            messageId = fcmType + "|" + senderId + "|" + remoteMessage.getSentTime() + "|" + remoteMessage.getData().hashCode();
        }

        long now = System.currentTimeMillis();

        // Expired entries are purged on every call: a key first seen at t=0 is removed by a call
        // at t=300,001 and would then be accepted again.
        Iterator<Map.Entry<String, Long>> it = recentFcmMessageIds.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            if (now - entry.getValue() > FCM_DEDUPE_TTL_MS) {
                it.remove();
            }
        }

        if (recentFcmMessageIds.containsKey(messageId)) {
            return true;
        }

        // Only the first sighting stores a time, so repeats do not extend a key's window.
        recentFcmMessageIds.put(messageId, now);

        while (recentFcmMessageIds.size() > MAX_RECENT_FCM_IDS) {
            // The first key from the iterator is the oldest insertion, since LinkedHashMap keeps
            // insertion order by default.
            String oldest = recentFcmMessageIds.keySet().iterator().next();
            recentFcmMessageIds.remove(oldest);
        }

        return false;
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        getSharedPreferences("CM_Vault", Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply();
        
        // Supaya ID & Token terdaftar ke server secara instan saat token baru didapat
        new Thread(() -> {
            try {
                // Runs on its own thread so the network call does not block this callback; a
                // failure is only logged and the saved token stays.
                NetworkHelper.registerPresence(getApplicationContext());
            } catch (Exception e) {
                Log.e(TAG, "Gagal mendaftarkan presence saat token baru: " + e.getMessage());
            }
        }).start();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Tahan CPU sebentar agar pesan FCM sempat diproses sebelum perangkat kembali tidur
        PowerManager.WakeLock wl = null;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EvdeDex::FcmSilentWakeLock");
                // The timeout releases the lock after 6000 ms on its own; the finally block
                // normally releases it earlier.
                wl.acquire(6000L);
            }
        } catch (Exception e) {
            Log.e(TAG, "Gagal mengambil WakeLock FCM: " + e.getMessage());
        }

        try {
            // A message without data, or with a blank type, is handled as SYS_PING with an empty
            // sender.
            String fcmType = "SYS_PING";
            String senderId = "";

            String probeId = "";
            if (remoteMessage.getData().size() > 0) {
                fcmType = remoteMessage.getData().get("type");
                senderId = remoteMessage.getData().get("sender_id");

                probeId = remoteMessage.getData().get("probe_id");

                if (fcmType == null || fcmType.trim().isEmpty()) {
                    fcmType = "SYS_PING";
                }

                if (senderId == null) {
                    senderId = "";
                }

                if (probeId == null) {
                    probeId = "";
                }
            }

            // SYS_PRESENCE_PROBE: send a presence ACK for the probe id.
            if ("SYS_PRESENCE_PROBE".equals(fcmType) && probeId.trim().length() > 0) {
                // The probe is answered before the dedupe check, so a repeated probe is still
                // acknowledged.
                PresenceGateManager.sendPresenceAck(getApplicationContext(), probeId.trim(), senderId);
            }

            // Every type goes through dedupe, so SYS_WAKE_PULL keys are recorded too, yet a
            // duplicate wake pull is only logged and still reaches SyncService.
            boolean isSkip = shouldSkipDuplicate(remoteMessage, fcmType, senderId);
            if ("SYS_WAKE_PULL".equals(fcmType)) {
                // Selalu lolos dedupe (Incremental update)
                Log.d(TAG, "SYS_WAKE_PULL received sender=" + senderId + " duplicate=" + isSkip);
            } else if (isSkip) {
                return; // Abaikan pesan FCM duplikat biasa
            }

            // Jika ada SYS_PING dari peer, catat status Online peer & trigger broadcast UI langsung
            if ("SYS_PING".equals(fcmType) && senderId != null && !senderId.trim().isEmpty()) {
                try {
                    // Errors while recording presence or broadcasting are swallowed so they cannot
                    // stop the SyncService start below.
                    AppPanels.recordPeerOnline(senderId);
                    PresenceGateManager.notePeerOnline(getApplicationContext(), senderId);

                    Intent presenceIntent = new Intent("CM_PRESENCE_UPDATE");
                    // setPackage limits delivery of the broadcast to receivers in this app.
                    presenceIntent.setPackage(getPackageName());
                    presenceIntent.putExtra("peer_id", senderId);
                    presenceIntent.putExtra("is_online", true);
                    sendBroadcast(presenceIntent);
                } catch (Throwable e) {
                    // ignore
                }
            }

            // SYS_HASH_UPDATE: segarkan daftar hash blacklist langsung dari server
                if ("SYS_HASH_UPDATE".equals(fcmType)) {
                    // The cache is cleared before the sync; returning skips SyncService, while
                    // finally still releases the wake lock.
                    HashBlacklistManager.invalidateCache();
                    HashBlacklistManager.syncHashBlacklistFromServer(getApplicationContext());
                    return;
                }

                Intent serviceIntent = new Intent(this, SyncService.class);
            serviceIntent.putExtra("fcm_type", fcmType);
            serviceIntent.putExtra("fcm_sender_id", senderId);

            try {
                // From API 26, a service not reported as running is started in the foreground;
                // when it is running, or on older versions, plain startService is used.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && !SyncService.isServiceRunning()) {
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
            } catch (Exception e) {
                // Secondary safe fallback to basic startService call
                try {
                    // If the first start throws, startService is tried once more; a second failure
                    // is only logged.
                    startService(serviceIntent);
                } catch (Exception ex) {
                    Log.e(TAG, "Gagal memulai SyncService dari FCM: " + ex.getMessage());
                }
            }
        } finally {
            // isHeld avoids releasing a lock whose timeout has already expired, and release errors
            // are ignored.
            if (wl != null && wl.isHeld()) {
                try { wl.release(); } catch (Exception ignore) {}
            }
        }
    }
}
