package com.evdedex;

import android.content.Context;
import android.database.Cursor;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class SyncRelayManager {
    /**
     * A single thread, so passes run one after another and never overlap in the database reads.
     */
    private static final ExecutorService pendingDeliveryExecutor   = Executors.newSingleThreadExecutor();
    private static long lastPendingDeliveryCheckTime               = 0;
    private static final ConcurrentHashMap<Long, Long> pendingLastAttemptTimeMap    = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, Integer> pendingRetryCountMap      = new ConcurrentHashMap<>();
    /**
     * A plain HashSet, so every access is synchronized on the set itself. An id stays here from
     * the moment a send starts until that send finishes, so a later pass cannot send the same
     * message twice at once.
     */
    private static final HashSet<Long> inFlightRetryLocalIds = new HashSet<>();

    /**
     * Runs one delivery pass over every peer with un-expired pending chats, or only over
     * onlyPeerId when it is non-null. forceCheck skips the 15 s throttle, ignoreBackoff skips the
     * retry schedule, and a non-negative minAgeOverrideMs replaces the default minimum message
     * age.
     */
    private static void attemptDeliverPendingChatsInternal(Context context, LocalRepo repo, String onlyPeerId, boolean ignoreBackoff, boolean forceCheck, long minAgeOverrideMs) {
        long now = System.currentTimeMillis();

        // Proactively expire and finalize any timed-out pending items in the local database
        SyncRelayManager.sweepExpiredPendingMessages(context, repo);

        // The expiry sweep above runs even when the throttle returns here. Without forceCheck,
        // calls less than 15000 ms apart do nothing else.
        if (!forceCheck && (now - lastPendingDeliveryCheckTime < 15000)) {
            return;
        }
        lastPendingDeliveryCheckTime = now;

        long minAge;
        if (minAgeOverrideMs >= 0) {
            minAge = minAgeOverrideMs;
        } else {
            minAge = ignoreBackoff ? 3000 : 25000; // 3 seconds if ignoreBackoff, else 25 seconds
        }

        // The task uses the now and minAge captured at call time, not the time it actually starts.
        pendingDeliveryExecutor.submit(() -> {
            try {
                SQLiteDatabase db = repo.getReadableDatabase();
                // Only get peers with un-expired pending messages
                android.database.Cursor c = db.rawQuery("SELECT DISTINCT peer_id FROM chats WHERE delivery_pending = 1 AND pending_expired = 0", null);
                ArrayList<String> pendingPeerIds = new ArrayList<>();
                if (c.moveToFirst()) {
                    do {
                        pendingPeerIds.add(c.getString(0));
                    } while (c.moveToNext());
                }
                c.close();

                if (pendingPeerIds.isEmpty()) return;

                for (String peerId : pendingPeerIds) {
                    String friendId = normalizeId(peerId);
                    // onlyPeerId is compared against the normalized id, so callers must pass it in
                    // normalized form.
                    if (onlyPeerId != null && !onlyPeerId.equals(friendId)) continue;

                    if (friendId != null && friendId.toUpperCase().startsWith("GRP_")) {
                        // Handle pending group messages
                        ArrayList<HashMap<String, String>> gPendingMsgs = repo.getPendingMessages(friendId);
                        if (gPendingMsgs != null) {
                            for (HashMap<String, String> gm : gPendingMsgs) {
                                // A non-numeric id throws here, and the outer catch then ends the
                                // rest of the pass.
                                long localId = Long.parseLong(gm.get("id"));
                                String createdAtStr = gm.get("created_at");
                                long createdAtEpoch = ChatHistoryHelper.parseCreatedAt(createdAtStr);
                                // A created_at that does not parse (0 or less) skips the age
                                // check, so the message is eligible at once.
                                if (createdAtEpoch > 0) {
                                    if (now - createdAtEpoch < minAge) {
                                        continue;
                                    }
                                }
                                String payload = gm.get("payload");
                                String gAttachPath = gm.get("attachment_path");
                                boolean hasAttach = gAttachPath != null && !gAttachPath.isEmpty();
                                if (payload != null) {
                                    // Readiness is a text match on the payload, covering both
                                    // spacings of is_ready false. Any other JSON layout counts as
                                    // ready.
                                    boolean isReady = !(payload.contains("\"is_ready\":false") || payload.contains("\"is_ready\": false"));
                                    if (!isReady && !hasAttach) {
                                        continue; // Skip messages that are not ready yet and have no attachment
                                    }
                                } else {
                                    // Group messages with a null payload are never sent. Direct
                                    // messages with a null payload still go through.
                                    continue;
                                }

                                synchronized (inFlightRetryLocalIds) {
                                    if (inFlightRetryLocalIds.contains(localId)) continue;
                                    inFlightRetryLocalIds.add(localId);
                                }

                                if (!ignoreBackoff) {
                                    // Wait before the next try, by retry count: 0 → 20 s, 1 → 45
                                    // s, 2 → 120 s, 3 → 300 s, 4 or more → 600 s.
                                    int retryCount = pendingRetryCountMap.containsKey(localId) ? pendingRetryCountMap.get(localId) : 0;
                                    long requiredBackoffMs;
                                    if (retryCount == 1) {
                                        requiredBackoffMs = 45000;
                                    } else if (retryCount == 2) {
                                        requiredBackoffMs = 120000;
                                    } else if (retryCount == 3) {
                                        requiredBackoffMs = 300000;
                                    } else if (retryCount >= 4) {
                                        requiredBackoffMs = 600000;
                                    } else {
                                        requiredBackoffMs = 20000;
                                    }
                                    Long lastAttempt = pendingLastAttemptTimeMap.get(localId);
                                    // Group messages record the attempt time and bump the retry count while still backing off
                                    if (lastAttempt == null || now - lastAttempt < requiredBackoffMs) {
                                        pendingLastAttemptTimeMap.put(localId, now);
                                        pendingRetryCountMap.put(localId, lastAttempt == null ? 1 : retryCount + 1);
                                        synchronized(inFlightRetryLocalIds) { inFlightRetryLocalIds.remove(localId); }
                                        continue;
                                    }
                                } else {
                                    // Even a pass that ignores backoff raises the count, so later
                                    // normal passes wait longer.
                                    pendingRetryCountMap.put(localId, pendingRetryCountMap.containsKey(localId) ? pendingRetryCountMap.get(localId) + 1 : 1);
                                }
                                pendingLastAttemptTimeMap.put(localId, now);

                                final String fGrpId = friendId;
                                final String fMsgType = gm.get("msg_type");
                                final String fPayload = payload;
                                final String fAttachPath = gm.get("attachment_path");
                                final java.io.File fAttachFile = (fAttachPath != null && !fAttachPath.isEmpty()) ? new java.io.File(fAttachPath) : null;
                                try {
                                    com.evdedex.ChatTransmissionManager.broadcastChatMessageToTarget(context, repo, com.evdedex.DeviceHelper.getDeviceID(context), fGrpId, fMsgType, fPayload, fAttachFile, localId);
                                } finally {
                                    synchronized(inFlightRetryLocalIds) { inFlightRetryLocalIds.remove(localId); }
                                }
                            }
                        }
                        continue;
                    }

                    // Group messages are handled above, so this block check applies only to direct
                    // peers.
                    if (repo != null && repo.isPeerBlocked(friendId)) continue;

                    // Clear the expiry-notified flag once the peer is reachable again
                    if (repo.hasPendingMessages(friendId) && NetworkHelper.isPeerKnownOnlineForRelay(friendId)) {
                       // The flag key is built from the raw static UUID, not from the normalized
                       // id.
                       context.getSharedPreferences("evdedex_pending_expiry_notified", Context.MODE_PRIVATE).edit().remove("expired_" + getRawStaticUUID(friendId)).apply();
                    }

                    ArrayList<HashMap<String, String>> pendingMsgs = repo.getPendingMessages(friendId);
                    if (pendingMsgs != null && !pendingMsgs.isEmpty()) {
                        // Always try to subscribe to the peer's control topic if not already active
                        String subTopic = PresenceTopicManager.getTopicForPeer(context, friendId);
                        if (subTopic != null && !PresenceTopicManager.isSubscribed(context, friendId)) {
                            PresenceTopicManager.subscribeToPeerTopic(context, friendId);
                        }

                        // Try delivering (either immediately or via backoff)
                        for (HashMap<String, String> msg : pendingMsgs) {
                            long localId = Long.parseLong(msg.get("id"));
                            String createdAtStr = msg.get("created_at");
                            long createdAtEpoch = ChatHistoryHelper.parseCreatedAt(createdAtStr);
                            
                            if (createdAtEpoch > 0) {
                                if (now - createdAtEpoch < minAge) {
                                    continue;
                                }
                            }
                            String payload = msg.get("payload");
                            String pendingAttachPath = msg.get("attachment_path");
                            if (payload != null) {
                                boolean isReady = !(payload.contains("\"is_ready\":false") || payload.contains("\"is_ready\": false"));
                                if (!isReady && (pendingAttachPath == null || pendingAttachPath.isEmpty())) {
                                    continue; // Skip messages that are not ready yet and have no attachment
                                }
                            }

                            synchronized (inFlightRetryLocalIds) {
                                if (inFlightRetryLocalIds.contains(localId)) continue;
                                inFlightRetryLocalIds.add(localId);
                            }

                            if (!ignoreBackoff) {
                                int retryCount = pendingRetryCountMap.containsKey(localId) ? pendingRetryCountMap.get(localId) : 0;
                                long requiredBackoffMs;
                                    if (retryCount == 1) {
                                        requiredBackoffMs = 45000;
                                    } else if (retryCount == 2) {
                                        requiredBackoffMs = 120000;
                                    } else if (retryCount == 3) {
                                        requiredBackoffMs = 300000;
                                    } else if (retryCount >= 4) {
                                        requiredBackoffMs = 600000;
                                    } else {
                                        requiredBackoffMs = 20000;
                                    }

                                Long lastAttempt = pendingLastAttemptTimeMap.get(localId);
                                // The first time a message is seen, this only starts the clock and
                                // sets the count to 1. The first real send therefore waits at
                                // least 45 s after that pass.
                                if (lastAttempt == null) {
                                    pendingLastAttemptTimeMap.put(localId, now);
                                    pendingRetryCountMap.put(localId, 1);
                                    synchronized (inFlightRetryLocalIds) { inFlightRetryLocalIds.remove(localId); }
                                    continue;
                                }
                                if (now - lastAttempt < requiredBackoffMs) {
                                    synchronized (inFlightRetryLocalIds) { inFlightRetryLocalIds.remove(localId); }
                                    continue;
                                }
                                // The count is raised only when a send actually goes ahead.
                                pendingRetryCountMap.put(localId, retryCount + 1);
                            } else {
                                pendingRetryCountMap.put(localId, pendingRetryCountMap.containsKey(localId) ? pendingRetryCountMap.get(localId) + 1 : 1);
                            }
                            pendingLastAttemptTimeMap.put(localId, now);

                            String type = msg.get("msg_type");
                            String attachPath = msg.get("attachment_path");
                            final File attachFile = (attachPath != null && !attachPath.isEmpty()) ? new File(attachPath) : null;

                            // For plain TEXT messages, also send a Zero-Knowledge 'nudge' to the friend
                            if ("TEXT".equalsIgnoreCase(type)) {
                                NetworkHelper.sendZeroKnowledgePush(context, friendId);
                            }

                            final String targetId = friendId;
                            // Dynamically get IP address of the receiver
                            NetworkHelper.getPeerIPAddress(context, targetId, new NetworkHelper.IPCallback() {
                                @Override
                                public void onIPReceived(String ip, int port) {
                                    // A media file that was deleted falls back to a plain message
                                    // send, without the file.
                                    if (attachFile != null && attachFile.exists()) {
                                        // Resend media directly
                                        resendPendingMedia(context, repo, targetId, type, payload, attachFile, localId);
                                    } else {
                                        // Resend the message directly to the peer's address
                                        NetworkHelper.sendDirectP2PMsg(context, ip, port, targetId, type, payload, null, localId, true);
                                    }
                                    synchronized (inFlightRetryLocalIds) { inFlightRetryLocalIds.remove((Long)localId); }
                                }

                                @Override
                                public void onOffline() {
                                    // Peer is offline: resend messages without a media file without a direct address
                                    if (attachFile == null || !attachFile.exists()) {
                                        // A null address with port 0 asks for the message to be
                                        // sent without a direct connection. Messages with an
                                        // existing media file are not sent on this path, but their
                                        // id is still released.
                                        NetworkHelper.sendDirectP2PMsg(context, null, 0, targetId, type, payload, null, localId, true);
                                    }
                                    synchronized (inFlightRetryLocalIds) { inFlightRetryLocalIds.remove((Long)localId); }
                                }
                            });
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        });
    }

}
