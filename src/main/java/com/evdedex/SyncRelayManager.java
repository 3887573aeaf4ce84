package com.evdedex;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncRelayManager {

    private static final String TAG = "SyncRelayManager";
    private static volatile long lastPendingSweepMs = 0;
    private static final ExecutorService pendingDeliveryExecutor = Executors.newSingleThreadExecutor();
    private static final Handler pollingWatchdogHandler = new Handler(Looper.getMainLooper());
    
    public static final HashMap<String, Long> lastStatusResponseMap = new HashMap<>();
    public static final ConcurrentHashMap<String, Long> globalDeduplicationMap = new ConcurrentHashMap<>();
    
    private static long lastPendingDeliveryCheckTime = 0;
    private static long lastCleanAutoDestroyTime = 0;

    private static final ConcurrentHashMap<Long, Long> pendingLastAttemptTimeMap = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, Integer> pendingRetryCountMap = new ConcurrentHashMap<>();
    private static final HashSet<Long> inFlightRetryLocalIds = new HashSet<>();

    public static void broadcastChatStatusUpdate(Context context, String peerId) {
        if (context == null || peerId == null || peerId.trim().isEmpty()) {
            return;
        }
        Intent intent = new Intent("CM_CHAT_STATUS_UPDATE");
        // Setting the package keeps this broadcast inside the app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("sender_id", peerId);
        context.sendBroadcast(intent);
    }

    private static boolean isSignalChatPayloadType(String msgType) {
        if (msgType == null) {
            return false;
        }
        // The match ignores case, so "text" and "Voice" both count as chat payloads.
        String t = msgType.toUpperCase(Locale.ROOT);
        return "TEXT".equals(t)
                || "IMAGE".equals(t)
                || "MEDIA".equals(t)
                || "MULTI_MEDIA".equals(t)
                || "DOCUMENT".equals(t)
                || "VOICE".equals(t);
    }

    private static long lastFgHeartbeatMs = 0;

    private static String normalizeId(String id) {
        if (id == null) return null;
        // Every space becomes '+', so " ab cd " becomes "ab+cd".
        return id.trim().replace(" ", "+");
    }

    private static String getRawStaticUUID(String deviceId) {
        if (deviceId == null) return "";
        String cleanId = deviceId.trim();
        // Group ids are returned unchanged; only device ids are mapped through SecurityHelper and
        // lowercased.
        if (cleanId.toUpperCase().startsWith("GRP_")) {
            return cleanId;
        }
        return SecurityHelper.getRawStaticUUID(cleanId).toLowerCase().trim();
    }

    public static String resolveRelaySenderId(LocalRepo repo, String rawSenderId) {
        if (repo == null || rawSenderId == null) return rawSenderId;
        // JSON-escaped slashes are unescaped only for the token check. When no mapping exists, the
        // raw input is returned unchanged.
        String senderId = rawSenderId.replace("\\/", "/").trim();
        // This match ignores case, unlike the lowercase-only token check in the poll loop.
        if (senderId.matches("^[0-9a-fA-F]{64}$")) {
            String localId = repo.getPeerIdByRelayToken(senderId);
            if (localId != null && !localId.isEmpty()) return localId;
        }
        return rawSenderId;
    }

    public static void sendDeliveredReceipt(final Context context, final String senderId, final String targetGroupId, final String payload) {
        if (context == null || senderId == null) return;
        String receiptPayload = "";
        if (targetGroupId != null && !targetGroupId.trim().isEmpty()) {
            String ref = ChatTextHelper.extractMessageRef(payload);
            // Without a message ref no group receipt is built, and the plain delivered receipt
            // goes out with an empty payload.
            if (!ref.isEmpty()) receiptPayload = "[GRP_DELIVERED]:" + targetGroupId + "|" + ref;
            else receiptPayload = "";
        }
        final String finalReceiptPayload = receiptPayload;
        new Thread(() -> NetworkHelper.sendReceiptFast(context, senderId, "SYS_DELIVERED", finalReceiptPayload)).start();
    }

    public static boolean applyGroupDeliveryReceiptIfAny(Context context, LocalRepo repo, String payload, String readerId, String myStaticId) {
        if (payload == null || !payload.startsWith("[GRP_DELIVERED]:")) return false;
        try {
            String joined = payload.substring("[GRP_DELIVERED]:".length());
            // The limit of 3 keeps any further '|' text in a third part, which is ignored.
            String[] parts = joined.split("\\|", 3);
            // A malformed receipt still returns true, so the caller treats it as consumed and not
            // as a chat message.
            if (parts.length < 2) return true;
            String groupId = parts[0].trim();
            String ref = parts[1].trim();
            if (!groupId.isEmpty() && !ref.isEmpty() && repo != null) {
                repo.markGroupDeliveryDelivered(groupId, readerId, ref);
            }
            if (context != null) NetworkHelper.broadcastChatStatus(context, groupId);
        } catch (Throwable ignored) { }
        // This returns true whenever the prefix matched, even if parsing threw.
        return true;
    }

    public static boolean applyGroupReadReceiptIfAny(Context context, LocalRepo repo, String payload, String readerId, String myStaticId) {
        if (payload == null || !payload.startsWith("[GRP_READ]:")) return false;
        try {
            String joined = payload.substring("[GRP_READ]:".length());
            String[] parts = joined.split("\\|", 3);
            if (parts.length < 2) return true;
            String groupId = parts[0].trim();
            ArrayList<String> refs = new ArrayList<>();
            // Refs are comma-separated; blank entries are dropped, and the others are trimmed.
            for (String r : parts[1].split(",")) {
                if (r != null && !r.trim().isEmpty()) refs.add(r.trim());
            }
            if (!groupId.isEmpty() && repo != null) {
                repo.markMyGroupMessagesReadByRefs(groupId, readerId, myStaticId, refs);
            }
            if (context != null) {
                // The status update carries the reader as sender_id. The second broadcast
                // refreshes the group thread as an outgoing change.
                Intent intent = new Intent("CM_CHAT_STATUS_UPDATE");
                intent.setPackage(context.getPackageName());
                intent.putExtra("sender_id", readerId);
                intent.putExtra("target_id", groupId);
                context.sendBroadcast(intent);
                Intent intent2 = new Intent("CM_NEW_MESSAGE");
                intent2.setPackage(context.getPackageName());
                intent2.putExtra("is_incoming", false);
                intent2.putExtra("target_id", groupId);
                context.sendBroadcast(intent2);
            }
        } catch (Throwable ignored) { }
        return true;
    }

    public static void pruneDeduplicationMap() {
        // Nothing is pruned until the map holds more than 300 entries. After that, entries older
        // than 35 s are dropped; an entry stamped 40000 ms ago goes, and one stamped 30000 ms ago
        // stays.
        if (globalDeduplicationMap.size() > 300) {
            long nowThreshold = System.currentTimeMillis();
            java.util.Iterator<java.util.Map.Entry<String, Long>> dbIter = globalDeduplicationMap.entrySet().iterator();
            while(dbIter.hasNext()) {
                java.util.Map.Entry<String, Long> entry = dbIter.next();
                if (nowThreshold - entry.getValue() > 35000L) {
                    dbIter.remove();
                }
            }
        }
    }

    private static boolean isTier2CallbackRegistered = false;

    public static void ensureTier2Callback(Context context, LocalRepo repo) {
        if (context == null) {
            return;
        }
        // A null repo falls back to the shared LocalRepo instance.
        registerTier2CallbackIfNeeded(context.getApplicationContext(), repo != null ? repo : LocalRepo.getInstance(context.getApplicationContext()));
    }

    private static void registerTier2CallbackIfNeeded(Context context, LocalRepo repo) {
        // Registration happens once per process. Later calls are no-ops, so the callback keeps the
        // context and repo from the first call.
        if (isTier2CallbackRegistered) return;
        isTier2CallbackRegistered = true;
        
        WebRtcDataChannelHelper.setGlobalDataCallback(new WebRtcDataChannelHelper.DataChannelCallback() {
            @Override
            public void onMessageReceived(String senderPeerId, String jsonBody) {
                if (context == null || jsonBody == null) return;
                try {
                    org.json.JSONObject jObj = new org.json.JSONObject(jsonBody);
                    String type = jObj.optString("msg_type", "TEXT");
                    String payload = jObj.optString("payload", "");
                    String actualSenderId = senderPeerId;
                    String clientMsgId = jObj.optString("client_msg_id", "");
                    Log.d(TAG, "Tier2 recv type=" + type + " sender=" + actualSenderId + " at=" + System.currentTimeMillis());
                    // Tier 2 messages carry no created_at and no relay file id, and no ack holder
                    // is passed.
                    handleDispatchedTierMessage(context, repo, actualSenderId, type, payload, "", clientMsgId, null);
                } catch (Throwable t) {
                    Log.w(TAG, "Tier 2 message parse notice: " + t.getMessage());
                }
            }

            @Override
            public void onBinaryChunkReceived(String senderPeerId, byte[] binaryData) {
                // Binary chunks only refresh the last-activity timestamp
                SyncSocketHandler.setLastActiveChunkTime(System.currentTimeMillis());
            }

            @Override
            public void onChannelReady(String peerId) {
                if (context == null || peerId == null) return;
                final String friendId = normalizeId(peerId);
                if (friendId == null) return;
                final Context appCtx = context.getApplicationContext();
                // Once the data channel is ready, retry delivery of messages still pending for this peer
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        if (repo != null && repo.hasPendingMessages(friendId)) {
                            SyncRelayManager.forceAttemptDeliverPendingChatsForPeer(appCtx, repo, friendId);
                        }
                    } catch (Throwable ignored) {}
                }, 400);
            }
        });
    }

    public static void pullPendingMessagesOnce(Context context, LocalRepo repo, OkHttpClient client, AtomicBoolean isPollingActive,
                                               Map<String, Long> processedRelayFileIds, String devIdCached, String activeChatPeerId) {
        if (context != null) {
            SecurityHelper.initContext(context);
            registerTier2CallbackIfNeeded(context, repo);
        }

        // This runs before the flag is claimed, so skipping a poll during cooldown leaves the flag
        // untouched.
        if (SslHelper.isServerInCooldown()) {
            return; 
        }

        // Only one poll may be in flight: the flag is claimed here, so every later exit path must
        // clear it, or pass it on, or polling stops.
        if (!isPollingActive.compareAndSet(false, true)) {
            return;
        }

        // This clears every callback queued on this handler. An older watchdog timer therefore
        // cannot release the flag during this newer poll.
        pollingWatchdogHandler.removeCallbacksAndMessages(null);
        // This is a fallback that frees the flag 4.5 s after the claim, even if no network
        // callback ever clears it.
        pollingWatchdogHandler.postDelayed(() -> isPollingActive.set(false), 4500L);

        String rawMyStaticId = devIdCached != null ? devIdCached : DeviceHelper.getDeviceID(context);
        if (rawMyStaticId == null || rawMyStaticId.trim().isEmpty()) {
            // The flag was already claimed above, so it must be released before this early return.
            isPollingActive.set(false);
            return;
        }

        // The own id is lowercased so it compares equal to the sender ids used below.
        String myStaticId = getRawStaticUUID(rawMyStaticId).toLowerCase().trim();

        long nowClean = System.currentTimeMillis();
        // Expired auto-destroy messages are cleaned at most once every 20 s, on the single
        // background executor and off the calling thread.
        if (repo != null && (nowClean - lastCleanAutoDestroyTime) > 20000L) {
            lastCleanAutoDestroyTime = nowClean;
            final String finalMyStaticId = myStaticId;
            pendingDeliveryExecutor.submit(() -> {
                try { repo.cleanExpiredAutoDestroyMessages(finalMyStaticId); } catch (Throwable ignored) { }
            });
        }

        attemptDeliverPendingChats(context, repo);
        pruneDeduplicationMap();

        String myRelayToken = RelayTokenHelper.getMyRelayToken(context);

        // Flag a foreground heartbeat at most once every 45s
        boolean warmingUp = false;
        if (com.evdedex.SyncService.isAppInForeground) {
            long nowFg = System.currentTimeMillis();
            // Example: with the last heartbeat at 100000 ms, polls before 145000 ms send fg=0. The
            // first poll at or after 145000 ms sends fg=1.
            if (nowFg - lastFgHeartbeatMs >= 45000) {
                warmingUp = true;
                lastFgHeartbeatMs = nowFg;
            }
        }

        RequestBody formBody = SecurityHelper.getSignedFormBodyBuilder(context, myStaticId)
                .add("action", "receive")
                .add("dev_id", myStaticId)
                .add("relay_token", myRelayToken != null ? myRelayToken : "")
                .add("fg", warmingUp ? "1" : "0")
                .build();
        Request request = new Request.Builder()
                .url("https://relay.example/p2pchat/p2p_chat.php")
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isPollingActive.set(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Read the body while guarding against low memory
                    if (response.isSuccessful() && response.body() != null) {
                        String resStr = null;
                        try {
                            resStr = response.body().string();
                        } catch (OutOfMemoryError oom) {
                            // On OOM resStr stays null, so the rest of the body handling is
                            // skipped.
                            System.gc();
                        } finally {
                            response.close(); // Release the connection right after reading
                        }

                        if (resStr != null) {
                            JSONObject rootObj = new JSONObject(resStr);
                            if (rootObj.optString("status").equals("SUCCESS")) {
                                JSONArray chats = rootObj.optJSONArray("chats");
                                if (chats != null && chats.length() > 0) {
                                    StringBuilder allFileIdsToAck = new StringBuilder();

                                    for (int i = 0; i < chats.length(); i++) {
                                        JSONObject cObj = chats.getJSONObject(i);
                                        String relayFileId = cObj.optString("file_id", "");

                                        // A file that was already handled is acked again but not
                                        // dispatched again. This stops the server from resending
                                        // it without showing a duplicate.
                                        if (!relayFileId.isEmpty() && processedRelayFileIds.containsKey(relayFileId)) {
                                            if (allFileIdsToAck.length() > 0) allFileIdsToAck.append(",");
                                            allFileIdsToAck.append(relayFileId);
                                            continue;
                                        }

                                        String type = cObj.optString("msg_type", "");
                                        String rawSenderId = cObj.optString("sender_id", "").replace("\\/", "/");

                                        // Resolve a relay token to the static peer id
                                        String senderId = rawSenderId;
                                        // Only 64-character lowercase hex ids are looked up as
                                        // relay tokens. An unknown token is kept as the sender id.
                                        if (repo != null && rawSenderId.matches("^[0-9a-f]{64}$")) {
                                            String localHash = repo.getPeerIdByRelayToken(rawSenderId);
                                            if (localHash != null && !localHash.isEmpty()) senderId = localHash;
                                        }
                                        senderId = normalizeId(senderId);
                                        String payload = cObj.optString("payload", "").replace("\\/", "/");
                                        String originalCreatedAt = cObj.optString("created_at", "");

                                        // Non-system messages from friends get an explicit DELIVERED receipt
                                        if (!type.startsWith("SYS_") && repo != null
                                                && !senderId.equalsIgnoreCase(myStaticId)
                                                && repo.isPeerFriend(senderId)) {
                                            // This receipt goes out before dispatch, so it is sent
                                            // even if dispatch later fails or vetoes the ack.
                                            NetworkHelper.sendReceiptFast(context, senderId, "SYS_DELIVERED", "");
                                        }

                                        // Dispatch the message and learn whether this relay file may be acked
                                        boolean shouldAckThisFile = dispatchRelayMessageForAck(
                                                context, repo, senderId, type, payload, originalCreatedAt, relayFileId);

                                        // Files without an id are dispatched but are never acked
                                        // or remembered.
                                        if (!relayFileId.isEmpty()) {
                                            if (shouldAckThisFile) {
                                                if (allFileIdsToAck.length() > 0) allFileIdsToAck.append(",");
                                                allFileIdsToAck.append(relayFileId);
                                                processedRelayFileIds.put(relayFileId, System.currentTimeMillis());
                                                // The remembered ids are capped at 400 entries, and
                                                // the oldest are evicted first.
                                                if (processedRelayFileIds.size() > 400) {
                                                    pruneProcessedRelayFileIds(processedRelayFileIds);
                                                }
                                            } else {
                                                // The file is neither acked nor remembered, so the
                                                // server can deliver it again on a later poll and it
                                                // will be dispatched again.
                                                processedRelayFileIds.remove(relayFileId);
                                            }
                                        }
                                    }

                                    // On this path the flag is not cleared here; it is handed to
                                    // sendAckToServer along with the comma-joined ids.
                                    if (allFileIdsToAck.length() > 0) {
                                        sendAckToServer(context, client, myStaticId, allFileIdsToAck.toString(), myRelayToken, isPollingActive);
                                    } else {
                                        isPollingActive.set(false);
                                    }
                                } else {
                                    isPollingActive.set(false);
                                }
                            } else {
                                isPollingActive.set(false);
                            }
                        }
                    } else {
                        isPollingActive.set(false);
                    }
                } catch (OutOfMemoryError oom) {
                    System.gc();
                    isPollingActive.set(false);
                } catch (Exception e) {
                    isPollingActive.set(false);
                } finally {
                    // This runs even after the close in the inner finally, and any error from the
                    // second close is swallowed.
                    if (response != null) try { response.close(); } catch (Exception ignored) {}
                }
            }
        });
    }

    public static void handleDispatchedTierMessage(Context context, LocalRepo repo, String senderId, String type, String payload, String originalCreatedAt) {
        handleDispatchedTierMessage(context, repo, senderId, type, payload, originalCreatedAt, null, null);
    }

    private static boolean dispatchRelayMessageForAck(Context context, LocalRepo repo,
                                               String senderId, String type, String payload,
                                               String originalCreatedAt, String relayFileId) {
        // The single-element array lets the handler veto the ack; it defaults to true.
        final boolean[] shouldAck = new boolean[]{true};
        try {
            handleDispatchedTierMessage(context, repo, senderId, type, payload, originalCreatedAt, relayFileId, shouldAck);
        } catch (Throwable ignored) {
            // A throwing dispatch counts as "do not ack", so the relay file stays on the server
            // for a retry.
            return false;
        }
        return shouldAck[0];
    }

    private static void pruneProcessedRelayFileIds(Map<String, Long> processedRelayFileIds) {
        // Each pass scans every entry and removes only the oldest. With 403 entries that is three
        // full scans, and entries with a null timestamp count as 0 and go first.
        while (processedRelayFileIds.size() > 400) {
            String oldestKey = null;
            long oldestTs = Long.MAX_VALUE;
            for (Map.Entry<String, Long> entry : processedRelayFileIds.entrySet()) {
                long ts = entry.getValue() != null ? entry.getValue() : 0L;
                if (ts < oldestTs) {
                    oldestTs = ts;
                    oldestKey = entry.getKey();
                }
            }
            // If the map has entries, a key is always found. This break only guards against an
            // empty map.
            if (oldestKey == null) break;
            processedRelayFileIds.remove(oldestKey);
        }
    }

}
