/*
 * Receives messages for this device from two sources, a polled HTTPS relay and a WebRTC
 * data-channel callback, and sends each one through a single dispatcher that branches on msg_type.
 * A relay poll posts a signed "receive" form, dispatches every returned chat, and then acks the
 * relay file ids that were handled or had already been seen. A caller-supplied AtomicBoolean and a
 * 4.5 second main-thread watchdog keep polls from overlapping. The dispatcher checks block lists,
 * sender authorization and a shared time-stamped dedup map. It then either applies a system
 * message (calls, groups, peer handshakes, status slides, receipts, media readiness) or decrypts
 * and stores a chat message and tells the UI through package-scoped broadcasts. A second path
 * first expires pending outgoing messages older than 24 hours, then retries the rest on a
 * single-thread executor with per-message backoff held in static maps.
 */
package com.evdedex;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import net.zetetic.database.sqlcipher.SQLiteDatabase;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, so every caller in the process shares the same throttles, retry maps
 * and dedup map.
 */
public class SyncRelayManager {

    private static final String TAG = "SyncRelayManager";
    /**
     * Wall-clock time of the last expiry sweep. sweepExpiredPendingMessages returns early while
     * less than 30 seconds have passed since this value. It is volatile because the sweep can be
     * reached from different calling threads.
     */
    private static volatile long lastPendingSweepMs = 0;
    /**
     * Runs pending-delivery scans and auto-destroy cleanups off the calling thread, one task at a
     * time and in submission order. Because it has a single thread, two delivery scans never run
     * their loops at the same time.
     */
    private static final ExecutorService pendingDeliveryExecutor = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler used only as the poll watchdog. Each poll clears its queue before
     * posting a new release, so only the latest poll's timer is ever pending.
     */
    private static final Handler pollingWatchdogHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Time of the last status reply sent to each sender id. The SYS_PEER_STATUS_REQUEST branch
     * locks on this plain HashMap, reads it and updates it, and ignores a repeat request that
     * arrives within 10 seconds.
     */
    public static final HashMap<String, Long> lastStatusResponseMap = new HashMap<>();
    // Memory Deduplication Guard untuk mencegah Glare SDP & Despam Handshake (Debounce 15 detik)
    // In-memory dedup guard, keyed by sender and message type (optionally with payload hash).
    public static final ConcurrentHashMap<String, Long> globalDeduplicationMap = new ConcurrentHashMap<>();
    
    /**
     * Time the last pending-delivery scan was allowed to start. Unless forceCheck is set, a scan
     * returns early while less than 15 seconds have passed since this value.
     */
    private static long lastPendingDeliveryCheckTime = 0;
    /**
     * Time the last auto-destroy cleanup was queued. Polls queue a new cleanup only when more than
     * 20 seconds have passed since this value.
     */
    private static long lastCleanAutoDestroyTime = 0;

    /**
     * Keyed by the local chat row id. Holds the time of the last resend attempt, or the time the
     * row was first seen by a backoff-honouring scan. Together with the retry count it decides
     * when the row may be sent again.
     */
    private static final ConcurrentHashMap<Long, Long> pendingLastAttemptTimeMap = new ConcurrentHashMap<>();
    /**
     * Retry count per local chat row id. It selects the wait before the next regular attempt: 1
     * gives 45 s, 2 gives 120 s, 3 gives 300 s, 4 or more gives 600 s, and a missing or zero count
     * gives 20 s.
     */
    private static final ConcurrentHashMap<Long, Integer> pendingRetryCountMap = new ConcurrentHashMap<>();
    /**
     * Row ids whose resend is currently under way, so an overlapping scan skips them. It is a
     * plain HashSet, so every access locks on the set itself. Ids are removed again in the IP
     * callbacks or in a finally block.
     */
    private static final HashSet<Long> inFlightRetryLocalIds = new HashSet<>();

    public static void broadcastChatStatusUpdate(Context context, String peerId) {
        // Nothing is sent when the context is missing or the peer id is blank.
        if (context == null || peerId == null || peerId.trim().isEmpty()) {
            return;
        }
        Intent intent = new Intent("CM_CHAT_STATUS_UPDATE");
        // Limiting the intent to this app's own package keeps the status broadcast from reaching
        // receivers in other apps.
        intent.setPackage(context.getPackageName());
        intent.putExtra("sender_id", peerId);
        context.sendBroadcast(intent);
    }

    /**
     * Returns true only for the six user-visible chat types. The undecryptable-envelope path uses
     * it to decide whether to ask SignalProtocolManager for a chat fallback.
     */
    private static boolean isSignalChatPayloadType(String msgType) {
        if (msgType == null) {
            return false;
        }
        // Locale.ROOT makes the upper-casing independent of the device locale, so "text" matches
        // "TEXT" everywhere.
        String t = msgType.toUpperCase(Locale.ROOT);
        return "TEXT".equals(t)
                || "IMAGE".equals(t)
                || "MEDIA".equals(t)
                || "MULTI_MEDIA".equals(t)
                || "DOCUMENT".equals(t)
                || "VOICE".equals(t);
    }

    private static long lastFgHeartbeatMs = 0;

    /**
     * Trims the id and turns every space into '+'; for example " ab cd= " becomes "ab+cd=". A null
     * id is returned as null, so callers must still check it.
     */
    private static String normalizeId(String id) {
        if (id == null) return null;
        return id.trim().replace(" ", "+");
    }

    /**
     * Group ids (a GRP_ prefix in any case) come back trimmed but otherwise unchanged. Every other
     * id goes through SecurityHelper and is lower-cased. A null id gives "", so callers can
     * compare the result without a null check.
     */
    private static String getRawStaticUUID(String deviceId) {
        if (deviceId == null) return "";
        String cleanId = deviceId.trim();
        if (cleanId.toUpperCase().startsWith("GRP_")) {
            return cleanId;
        }
        return SecurityHelper.getRawStaticUUID(cleanId).toLowerCase().trim();
    }

    /**
     * Maps a 64-character hex relay token to the local peer id the repo has stored for it. The
     * token is checked after unescaping "\/" and trimming. Any other id, a token with no match, or
     * a null repo returns the original argument exactly as given, not the trimmed copy.
     */
    public static String resolveRelaySenderId(LocalRepo repo, String rawSenderId) {
        if (repo == null || rawSenderId == null) return rawSenderId;
        String senderId = rawSenderId.replace("\\/", "/").trim();
        // Both upper- and lower-case hex digits are accepted here. The poll loop's own check
        // accepts lower-case only.
        if (senderId.matches("^[0-9a-fA-F]{64}$")) {
            String localId = repo.getPeerIdByRelayToken(senderId);
            if (localId != null && !localId.isEmpty()) return localId;
        }
        return rawSenderId;
    }

    /**
     * Sends a SYS_DELIVERED receipt back to the sender. For a group message with a message
     * reference, the payload becomes "[GRP_DELIVERED]:<group>|<ref>"; for example, group GRP_a
     * with ref r1 gives "[GRP_DELIVERED]:GRP_a|r1". One-to-one messages, and group messages
     * without a ref, send an empty payload.
     */
    public static void sendDeliveredReceipt(final Context context, final String senderId, final String targetGroupId, final String payload) {
        if (context == null || senderId == null) return;
        String receiptPayload = "";
        if (targetGroupId != null && !targetGroupId.trim().isEmpty()) {
            String ref = ChatTextHelper.extractMessageRef(payload);
            if (!ref.isEmpty()) receiptPayload = "[GRP_DELIVERED]:" + targetGroupId + "|" + ref;
            else receiptPayload = "";
        }
        final String finalReceiptPayload = receiptPayload;
        // The send runs on its own new thread, so the dispatcher goes on without waiting for the
        // network.
        new Thread(() -> NetworkHelper.sendReceiptFast(context, senderId, "SYS_DELIVERED", finalReceiptPayload)).start();
    }

    /**
     * Returns false only when the payload lacks the group-delivery prefix. Once the prefix
     * matches, it returns true even for malformed input or a failed update. The SYS_DELIVERED
     * branch uses this to skip marking one-to-one delivery.
     */
    public static boolean applyGroupDeliveryReceiptIfAny(Context context, LocalRepo repo, String payload, String readerId, String myStaticId) {
        if (payload == null || !payload.startsWith("[GRP_DELIVERED]:")) return false;
        try {
            String joined = payload.substring("[GRP_DELIVERED]:".length());
            // A limit of 3 keeps any further '|' in the third part. For example, "GRP_a|r1|x|y"
            // gives ["GRP_a", "r1", "x|y"], and only the first two parts are used.
            String[] parts = joined.split("\\|", 3);
            // With no "|" there is no message reference, so nothing is marked. The payload still
            // counts as handled.
            if (parts.length < 2) return true;
            String groupId = parts[0].trim();
            String ref = parts[1].trim();
            if (!groupId.isEmpty() && !ref.isEmpty() && repo != null) {
                repo.markGroupDeliveryDelivered(groupId, readerId, ref);
            }
            // The group status broadcast goes out even when the repo is missing or the ids are
            // blank.
            if (context != null) NetworkHelper.broadcastChatStatus(context, groupId);
        } catch (Throwable ignored) { }
        return true;
    }

    /**
     * Same contract as the delivery variant. The second field is a comma-separated list of message
     * refs, and blank entries are dropped; for example, "GRP_a|r1, ,r2" marks refs r1 and r2 as
     * read by readerId.
     */
    public static boolean applyGroupReadReceiptIfAny(Context context, LocalRepo repo, String payload, String readerId, String myStaticId) {
        if (payload == null || !payload.startsWith("[GRP_READ]:")) return false;
        try {
            String joined = payload.substring("[GRP_READ]:".length());
            String[] parts = joined.split("\\|", 3);
            if (parts.length < 2) return true;
            String groupId = parts[0].trim();
            ArrayList<String> refs = new ArrayList<>();
            for (String r : parts[1].split(",")) {
                if (r != null && !r.trim().isEmpty()) refs.add(r.trim());
            }
            if (!groupId.isEmpty() && repo != null) {
                repo.markMyGroupMessagesReadByRefs(groupId, readerId, myStaticId, refs);
            }
            if (context != null) {
                // Two broadcasts follow. The first is a status update naming both the reader and
                // the group. The second is a non-incoming CM_NEW_MESSAGE aimed at the group, so an
                // open group chat redraws its read marks.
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

    /**
     * Skips the scan entirely while the map has 300 entries or fewer. When it does scan, it drops
     * every stamp older than 35 seconds, which is longer than the 15 second and 8 second windows
     * the dispatcher checks.
     */
    public static void pruneDeduplicationMap() {
        if (globalDeduplicationMap.size() > 300) {
            long nowThreshold = System.currentTimeMillis();
            // A ConcurrentHashMap iterator supports remove and does not throw if other threads
            // change the map during the walk.
            java.util.Iterator<java.util.Map.Entry<String, Long>> dbIter = globalDeduplicationMap.entrySet().iterator();
            while(dbIter.hasNext()) {
                java.util.Map.Entry<String, Long> entry = dbIter.next();
                if (nowThreshold - entry.getValue() > 35000L) {
                    dbIter.remove();
                }
            }
        }
    }

    /**
     * Set once and never cleared, so the data-channel callback is installed at most once for the
     * process, with the context and repo of the first call.
     */
    private static boolean isTier2CallbackRegistered = false;

    /**
     * Public entry point that uses the application context and falls back to the LocalRepo
     * singleton when no repo is passed in.
     */
    public static void ensureTier2Callback(Context context, LocalRepo repo) {
        if (context == null) {
            return;
        }
        registerTier2CallbackIfNeeded(context.getApplicationContext(), repo != null ? repo : LocalRepo.getInstance(context.getApplicationContext()));
    }

    private static void registerTier2CallbackIfNeeded(Context context, LocalRepo repo) {
        if (isTier2CallbackRegistered) return;
        // The flag is set before the callback is built, so any later call returns at once.
        isTier2CallbackRegistered = true;
        
        WebRtcDataChannelHelper.setGlobalDataCallback(new WebRtcDataChannelHelper.DataChannelCallback() {
            @Override
            public void onMessageReceived(String senderPeerId, String jsonBody) {
                if (context == null || jsonBody == null) return;
                try {
                    org.json.JSONObject jObj = new org.json.JSONObject(jsonBody);
                    // A body without msg_type is treated as TEXT.
                    String type = jObj.optString("msg_type", "TEXT");
                    String payload = jObj.optString("payload", "");
                    String actualSenderId = senderPeerId;
                    String clientMsgId = jObj.optString("client_msg_id", "");
                    Log.d(TAG, "Tier2 recv type=" + type + " sender=" + actualSenderId + " at=" + System.currentTimeMillis());
                    // Data-channel messages carry no created_at and no relay file, so "" is passed
                    // for the creation time. client_msg_id goes in the relay-file slot, where the
                    // dispatcher uses it as the exact timestamp for duplicate-row checks. A null
                    // ack array means no ack decision is recorded.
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

    /**
     * Runs one relay poll. processedRelayFileIds maps relay file ids to the time they were
     * handled, so ids the relay returns again are acked without being dispatched a second time.
     * isPollingActive must be false on entry and is reset on every path once this call has claimed
     * it.
     */
    public static void pullPendingMessagesOnce(Context context, LocalRepo repo, OkHttpClient client, AtomicBoolean isPollingActive,
                                               Map<String, Long> processedRelayFileIds, String devIdCached, String activeChatPeerId) {
        if (context != null) {
            // SecurityHelper is given the context, and the data-channel callback is installed, on
            // every poll. The callback registration is a cheap no-op after its first success.
            SecurityHelper.initContext(context);
            registerTier2CallbackIfNeeded(context, repo);
        }

        // While the server is in cooldown, the method returns before claiming the polling flag, so
        // the flag keeps whatever value it had.
        if (SslHelper.isServerInCooldown()) {
            return; 
        }

        // Only the caller that switches the flag from false to true goes on; a poll already in
        // progress makes this call return at once.
        if (!isPollingActive.compareAndSet(false, true)) {
            return;
        }

        pollingWatchdogHandler.removeCallbacksAndMessages(null);
        // Releases the flag after 4.5 seconds even if no HTTP callback ever fires. A response
        // slower than that no longer blocks the next poll.
        pollingWatchdogHandler.postDelayed(() -> isPollingActive.set(false), 4500L);

        String rawMyStaticId = devIdCached != null ? devIdCached : DeviceHelper.getDeviceID(context);
        // Without a device id there is nothing to sign or receive, so the claim is released
        // straight away.
        if (rawMyStaticId == null || rawMyStaticId.trim().isEmpty()) {
            isPollingActive.set(false);
            return;
        }

        String myStaticId = getRawStaticUUID(rawMyStaticId).toLowerCase().trim();

        long nowClean = System.currentTimeMillis();
        // Queues the auto-destroy cleanup at most once every 20 seconds, on the executor, so the
        // database work does not hold up the poll.
        if (repo != null && (nowClean - lastCleanAutoDestroyTime) > 20000L) {
            lastCleanAutoDestroyTime = nowClean;
            final String finalMyStaticId = myStaticId;
            pendingDeliveryExecutor.submit(() -> {
                try { repo.cleanExpiredAutoDestroyMessages(finalMyStaticId); } catch (Throwable ignored) { }
            });
        }

        // Every poll also starts a pending-delivery scan, which throttles itself to 15 seconds,
        // and may prune the dedup map.
        attemptDeliverPendingChats(context, repo);
        pruneDeduplicationMap();

        String myRelayToken = RelayTokenHelper.getMyRelayToken(context);

        // Flag a foreground heartbeat at most once every 45s
        boolean warmingUp = false;
        // While the app is in the foreground, "fg" is sent as "1" at most once every 45 seconds.
        // Every other poll sends "0".
        if (com.evdedex.SyncService.isAppInForeground) {
            long nowFg = System.currentTimeMillis();
            if (nowFg - lastFgHeartbeatMs >= 45000) {
                warmingUp = true;
                lastFgHeartbeatMs = nowFg;
            }
        }

        // The signed form base from SecurityHelper gets action=receive, the normalized device id,
        // the relay token (or "" when it is missing) and the fg flag.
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

        // enqueue runs the request asynchronously, so both callbacks below run on OkHttp's
        // threads, not the caller's.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failure adds no ack and does no dispatching. It only releases the flag, so the
                // next poll can fetch the same chats again.
                isPollingActive.set(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Read the body while guarding against low memory
                    if (response.isSuccessful() && response.body() != null) {
                        String resStr = null;
                        try {
                            // An OutOfMemoryError while reading the body leaves resStr null. The
                            // response is then closed and nothing is dispatched or acked.
                            resStr = response.body().string();
                        } catch (OutOfMemoryError oom) {
                            System.gc();
                        } finally {
                            response.close(); // Release the connection right after reading
                        }

                        if (resStr != null) {
                            JSONObject rootObj = new JSONObject(resStr);
                            // Only an exact "SUCCESS" status is processed. Any other value
                            // releases the flag without acking.
                            if (rootObj.optString("status").equals("SUCCESS")) {
                                JSONArray chats = rootObj.optJSONArray("chats");
                                if (chats != null && chats.length() > 0) {
                                    // Collects every file id to ack into one comma-separated
                                    // string, so a single ack request covers the whole batch.
                                    StringBuilder allFileIdsToAck = new StringBuilder();

                                    for (int i = 0; i < chats.length(); i++) {
                                        JSONObject cObj = chats.getJSONObject(i);
                                        String relayFileId = cObj.optString("file_id", "");

                                        // A file id already in processedRelayFileIds is acked
                                        // again but not dispatched. A chat the relay hands out
                                        // twice is therefore processed only once.
                                        if (!relayFileId.isEmpty() && processedRelayFileIds.containsKey(relayFileId)) {
                                            if (allFileIdsToAck.length() > 0) allFileIdsToAck.append(",");
                                            allFileIdsToAck.append(relayFileId);
                                            continue;
                                        }

                                        String type = cObj.optString("msg_type", "");
                                        String rawSenderId = cObj.optString("sender_id", "").replace("\\/", "/");

                                        // Resolve a relay token to the static peer id
                                        String senderId = rawSenderId;
                                        // A 64-character lower-case hex sender is treated as a
                                        // relay token and swapped for the local peer id when the
                                        // repo knows it.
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
                                            NetworkHelper.sendReceiptFast(context, senderId, "SYS_DELIVERED", "");
                                        }

                                        // Dispatch the message and learn whether this relay file may be acked
                                        boolean shouldAckThisFile = dispatchRelayMessageForAck(
                                                context, repo, senderId, type, payload, originalCreatedAt, relayFileId);

                                        // Chats without a file id are dispatched but can never be
                                        // acked or recorded.
                                        if (!relayFileId.isEmpty()) {
                                            if (shouldAckThisFile) {
                                                if (allFileIdsToAck.length() > 0) allFileIdsToAck.append(",");
                                                allFileIdsToAck.append(relayFileId);
                                                // An acked id is stamped with the current time. The
                                                // map is trimmed back to 400 entries as soon as it
                                                // grows past that size.
                                                processedRelayFileIds.put(relayFileId, System.currentTimeMillis());
                                                if (processedRelayFileIds.size() > 400) {
                                                    pruneProcessedRelayFileIds(processedRelayFileIds);
                                                }
                                            } else {
                                                // A refused id is forgotten, so the next poll that
                                                // returns it will dispatch it again instead of
                                                // acking it blindly.
                                                processedRelayFileIds.remove(relayFileId);
                                            }
                                        }
                                    }

                                    if (allFileIdsToAck.length() > 0) {
                                        // sendAckToServer takes over the flag and releases it when
                                        // the ack request finishes. Only a batch with nothing to
                                        // ack releases it here.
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
                    // Every error path releases the flag. The finally block closes the response
                    // again, and any error from that second close is ignored.
                    System.gc();
                    isPollingActive.set(false);
                } catch (Exception e) {
                    isPollingActive.set(false);
                } finally {
                    if (response != null) try { response.close(); } catch (Exception ignored) {}
                }
            }
        });
    }

    /**
     * Public six-argument form with no relay file id and no ack array. The pending-envelope
     * replays below use it, so a replayed message affects no relay ack.
     */
    public static void handleDispatchedTierMessage(Context context, LocalRepo repo, String senderId, String type, String payload, String originalCreatedAt) {
        handleDispatchedTierMessage(context, repo, senderId, type, payload, originalCreatedAt, null, null);
    }

    /**
     * Returns true unless the dispatcher clears the flag or throws. The dispatcher clears it only
     * for a null context or sender, or for an undecryptable envelope it cannot queue. Messages
     * dropped as blocked, unauthorized, duplicate or from an unaccepted group are still acked.
     */
    private static boolean dispatchRelayMessageForAck(Context context, LocalRepo repo,
                                               String senderId, String type, String payload,
                                               String originalCreatedAt, String relayFileId) {
        // A one-element array works as an out-parameter, because the dispatcher returns void.
        final boolean[] shouldAck = new boolean[]{true};
        try {
            handleDispatchedTierMessage(context, repo, senderId, type, payload, originalCreatedAt, relayFileId, shouldAck);
        } catch (Throwable ignored) {
            return false;
        }
        return shouldAck[0];
    }

    /**
     * Repeatedly removes the entry with the smallest timestamp until at most 400 remain, scanning
     * the whole map for each removal. For example, 402 entries take two passes. A null timestamp
     * counts as 0, so such entries go first.
     */
    private static void pruneProcessedRelayFileIds(Map<String, Long> processedRelayFileIds) {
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
            if (oldestKey == null) break;
            processedRelayFileIds.remove(oldestKey);
        }
    }

    /**
     * Steps run in this order: null check, sender resolution, presence note, account-block
     * signals, block list, authorization, dedup, then a chain of type branches that each return.
     * Unknown system types stop at the end of the chain. Only TEXT, IMAGE, MEDIA, VOICE, DOCUMENT
     * and MULTI_MEDIA reach the decrypt-and-store code at the bottom.
     */
    private static void handleDispatchedTierMessage(Context context, LocalRepo repo, String senderId, String type, String payload, String originalCreatedAt, String relayFileId, boolean[] ackAllowed) {
        final Context ctx = context;
        final String msgType = type;
        final String msgPayload = payload;
        if(ctx == null || senderId == null) {
            // Marks the relay file as not ackable, so a chat that arrives with no context or
            // sender is offered again on a later poll.
            if(ackAllowed != null) ackAllowed[0] = false;
            return;
        }

        String relaySenderId = resolveRelaySenderId(repo, senderId);
        // Relay tokens are resolved before normalizing. Note that a group id is lower-cased here,
        // so "GRP_AB" becomes "grp_ab" in cleanSenderId.
        final String cleanSenderId = getRawStaticUUID(relaySenderId).toLowerCase().trim();
        
        String finalPayload = msgPayload != null ? msgPayload.trim() : "";
        // The relay file id, when present, is the key for duplicate-row checks and saving.
        // Otherwise the client message id is taken from the payload. Tier-2 messages pass their
        // client_msg_id in this slot.
        String exactTimestamp = relayFileId != null && !relayFileId.trim().isEmpty() ? relayFileId.trim() : ChatTextHelper.extractClientMsgId(finalPayload);
        
        // Presence is noted for any individual sender before the block and authorization checks
        // run.
        if (!cleanSenderId.isEmpty() && !cleanSenderId.toUpperCase(Locale.ROOT).startsWith("GRP_")) {
            try { com.evdedex.PresenceGateManager.notePeerOnline(ctx, cleanSenderId); } catch (Throwable ignored) { }
        }

        // Account-block signals are handled before the block list and authorization checks. They
        // carry no payload use and skip dedup.
        if ("SYS_ACCOUNT_BLOCKED_PERM".equals(msgType)) {
            Intent i = new Intent("CM_ACCOUNT_BLOCKED_PERM");
            i.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(i);
            return;
        } else if ("SYS_ACCOUNT_BLOCKED_TEMP".equals(msgType)) {
            Intent i = new Intent("CM_ACCOUNT_BLOCKED_TEMP");
            i.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(i);
            return;
        }

        // Both the normalized and the raw sender ids are checked against the block list.
        if (repo != null && (repo.isPeerBlocked(cleanSenderId) || repo.isPeerBlocked(senderId))) {
            return;
        }

        String normSenderId = getRawStaticUUID(cleanSenderId).toLowerCase().trim();
        // The local id gets the same normalization as the sender, so isMe compares like with like.
        // It is empty when there is no device id, which turns off both group-membership checks.
        String myUserId = DeviceHelper.getDeviceID(ctx) != null ? SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(ctx)).toLowerCase().trim() : "";
        boolean isMe = normSenderId.equals(myUserId);
        boolean isFriend = !isMe && repo != null && repo.isPeerFriend(normSenderId);
        // Covers a sender id that is itself a group id whose member list contains this device.
        boolean isGroupMember = normSenderId.toUpperCase().startsWith("GRP_") && repo != null && !myUserId.isEmpty() && repo.getGroupMembers(normSenderId).contains(myUserId);
        boolean isGroupPeer = false;
        // For a group-encrypted envelope, the sender is admitted when both it and this device are
        // members of the group named inside the envelope.
        if (repo != null && !myUserId.isEmpty() && GroupSenderKeyManager.isGroupEnvelope(finalPayload)) {
            String groupEnvelopeId = GroupSenderKeyManager.getGroupIdFromEnvelope(finalPayload);
            if (groupEnvelopeId != null) {
                try {
                    java.util.ArrayList<String> members = repo.getGroupMembers(groupEnvelopeId);
                    isGroupPeer = members != null && members.contains(normSenderId) && members.contains(myUserId);
                } catch (Throwable ignored) {}
            }
        }
        // Reads every group and its members from the repo, so its cost grows with the number of
        // groups.
        boolean isPeerInGroup = isPeerInAnyGroup(repo, myUserId, normSenderId);
        // Handshake types are admitted from anyone, because a stranger has to be able to send a
        // peer request.
        boolean isHandshake = "SYS_PEER_REQUEST".equals(msgType) || "SYS_PEER_ACCEPTED".equals(msgType) || 
                              "SYS_PEER_REJECTED".equals(msgType) || "SYS_PEER_DELETED".equals(msgType);
        // Any single reason is enough to admit the message.
        boolean allowed = isMe || isFriend || isGroupMember || isGroupPeer || isPeerInGroup || isHandshake;
        
        if (!allowed) {
            android.util.Log.w("SyncRelayManager", "Dropping message from unauthorized sender: " + cleanSenderId);
            return;
        }

        if (!isMe) {
            try { com.evdedex.AppPanels.recordPeerOnline(cleanSenderId); } catch (Throwable ignored) { }
        }

        long nowTime = System.currentTimeMillis();
        // Builds two dedup keys. For sender "abc", type SYS_PING and payload "x", the keys are
        // "abc_SYS_PING_120" ("x".hashCode() is 120) and "abc_SYS_PING".
        String dedupKey = cleanSenderId + "_" + msgType + "_" + finalPayload.hashCode();
        Long lastTime = globalDeduplicationMap.get(dedupKey);
        String subKey = cleanSenderId + "_" + msgType;
        Long lastSubTime = globalDeduplicationMap.get(subKey);

        // Receipts and Signal control messages are never deduplicated, so each one reaches its
        // handler.
        boolean isRealTimeReceipt = "SYS_CHAT_READ".equals(msgType) || "SYS_DELIVERED".equals(msgType) ||
                                    "SYS_SIGNAL_READY".equals(msgType) || "SYS_SIGNAL_DISABLED".equals(msgType) ||
                                    "SYS_SIGNAL_RESET".equals(msgType) || "SYS_SIGNAL_FALLBACK_REQUEST".equals(msgType);
        // TEXT, image chunks and media notices are also exempt, because identical payloads can
        // legitimately repeat within seconds.
        boolean isRealTimeChunkOrMedia = "TEXT".equalsIgnoreCase(msgType) ||
                                         "SYS_RESP_IMG_CHUNK".equals(msgType) ||
                                         "SYS_REQ_IMG_CHUNK".equals(msgType) ||
                                         "SYS_RESP_IMG_MISSING".equals(msgType) ||
                                         "SYS_REQ_MEDIA".equals(msgType) ||
                                         "SYS_MEDIA_READY".equals(msgType);

        boolean skipDedup = isRealTimeChunkOrMedia || isRealTimeReceipt;

        // The same sender, type and payload within 15 seconds is dropped. ackAllowed stays true,
        // so the relay copy is still acked.
        if (!skipDedup && lastTime != null && nowTime - lastTime < 15000L) {
            return;
        }
        // For a peer request or acceptance, any message of that type from the sender within 15
        // seconds is dropped, even if the payload differs.
        if (!skipDedup && lastSubTime != null && nowTime - lastSubTime < 15000L) {
            if ("SYS_PEER_ACCEPTED".equals(msgType) || "SYS_PEER_REQUEST".equals(msgType)) {
                return;
            }
        }
        // Both keys are stamped for every admitted message, including exempt types, so the sub key
        // still guards a later handshake of the same type.
        globalDeduplicationMap.put(dedupKey, nowTime);
        globalDeduplicationMap.put(subKey, nowTime);

        // The four Signal control branches hand off to SignalProtocolManager, ignore any error it
        // throws, and always broadcast a status update for the sender.
        if ("SYS_SIGNAL_READY".equals(msgType)) {
            try {
                com.evdedex.SignalProtocolManager.handleSignalReady(ctx, cleanSenderId);
            } catch (Throwable ignored) {}
            broadcastChatStatusUpdate(ctx, cleanSenderId);
            return;
        } else if ("SYS_SIGNAL_DISABLED".equals(msgType)) {
            try {
                com.evdedex.SignalProtocolManager.handleSignalDisabled(ctx, cleanSenderId);
            } catch (Throwable ignored) {}
            broadcastChatStatusUpdate(ctx, cleanSenderId);
            return;
        } else if ("SYS_SIGNAL_RESET".equals(msgType)) {
            try {
                com.evdedex.SignalProtocolManager.handleSignalReset(ctx, cleanSenderId);
            } catch (Throwable ignored) {}
            broadcastChatStatusUpdate(ctx, cleanSenderId);
            return;
        } else if ("SYS_SIGNAL_FALLBACK_REQUEST".equals(msgType)) {
            try {
                com.evdedex.SignalProtocolManager.handleFallbackRequest(ctx, cleanSenderId, finalPayload);
            } catch (Throwable ignored) {}
            broadcastChatStatusUpdate(ctx, cleanSenderId);
            return;
        } else if ("SYS_PING".equals(msgType)) {
            // A ping only triggers a contact sync, and only while a MainActivity instance is live.
            if (com.evdedex.MainActivity.activeMainActivityInstance != null) {
                com.evdedex.MainActivity.activeMainActivityInstance.syncContactsFromServer(false);
            }
            return;
        } else if ("SYS_CANCEL_DOWNLOAD".equals(msgType)) {
            try {
                // This decrypt-or-fallback step appears in most branches below. A non-empty
                // decryption is used as is. The raw payload is used only when it is not a secure
                // envelope, so an envelope that cannot be decrypted is never read as plain text
                // and stays null or empty.
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                
                String origName = "";
                // The payload is either JSON with original_name or the bare file name. A null
                // decryption fails here, and the catch below only logs it.
                if (decPl.startsWith("{")) {
                    JSONObject jsonObj = new JSONObject(decPl);
                    origName = jsonObj.optString("original_name", "");
                } else {
                    origName = decPl;
                }
                
                if (!origName.isEmpty()) {
                    ChatImageHelper.markUploadCancelled(origName);
                }
            } catch (Exception e) {
                android.util.Log.w("SyncRelayManager", "SYS_CANCEL_DOWNLOAD handler notice: " + e.getMessage());
            }
            return;
        } else if ("SYS_RESP_IMG_MISSING".equals(msgType)) {
            try {
                String origName = "";
                if (finalPayload.startsWith("{")) {
                    JSONObject jsonObj = new JSONObject(finalPayload);
                    origName = jsonObj.optString("original_name", "");
                } else {
                    origName = finalPayload;
                }
                if (!origName.isEmpty()) {
                    android.util.Log.w("SyncRelayManager", "Sinyal MISSING ditangkap, membersihkan download: " + origName);
                    ChatImageHelper.clearAllDownloadKeys(origName);
                    if (com.evdedex.ChatActivity.activeChatActivityInstance != null) {
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                            com.evdedex.ChatActivity.activeChatActivityInstance.loadChatHistory(false);
                        });
                    }
                }
            } catch (Exception e) {
                android.util.Log.w("SyncRelayManager", "SYS_RESP_IMG_MISSING handler notice: " + e.getMessage());
            }
            return;
        } else if ("SYS_TYPING_START".equals(msgType) || "SYS_TYPING_STOP".equals(msgType)) {
            String targetSenderId = cleanSenderId;
            try {
                // A "[GRP_ID]:<group>|||" tag sends the typing event to the group instead of the
                // sender. The event is dropped unless the group is stored locally as ACCEPTED.
                if (finalPayload.contains("[GRP_ID]:")) {
                    int gIdx = finalPayload.indexOf("[GRP_ID]:");
                    // 9 is the length of "[GRP_ID]:", so gPart starts at the group id.
                    String gPart = finalPayload.substring(gIdx + 9);
                    if (gPart.contains("|||")) {
                        targetSenderId = gPart.split("\\|\\|\\|")[0].trim();
                        HashMap<String, String> gCheck = repo.getGroupById(targetSenderId);
                        if (gCheck == null || !"ACCEPTED".equalsIgnoreCase(gCheck.get("status"))) return;
                    }
                }
            } catch (Exception ignored) {}
            
            Intent intentTyping = new Intent("CM_PEER_TYPING");
            intentTyping.setPackage(ctx.getPackageName());
            intentTyping.putExtra("sender_id", cleanSenderId);
            intentTyping.putExtra("target_id", targetSenderId);
            intentTyping.putExtra("is_typing", "SYS_TYPING_START".equals(msgType));
            ctx.sendBroadcast(intentTyping);
            return;
        } else if ("SYS_RESP_STATUS_RENDERING".equals(msgType)) {
            try {
                // The slide key joins sender and payload, for example "abc_1700". It marks that
                // slide as rendering and clears its download progress, then shows the preparing
                // dialog on the main thread.
                String slideKey = cleanSenderId + "_" + finalPayload;
                MusePanelManager.peerStatusRenderingMap.put(slideKey, true);
                MusePanelManager.activeDownloadProgressMap.remove(slideKey);
                
                String senderName = "Peer Friend";
                HashMap<String, String> contact = repo.getContactById(cleanSenderId);
                if (contact != null) senderName = GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(contact.get("name")));
                final String fSenderName = senderName;
                
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    MusePanelManager.showMusePreparingDialog(ctx, fSenderName);
                    if (ctx instanceof MainActivity) AppPanels.renderMuses((MainActivity)ctx, repo);
                });
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_CALL_OFFER".equals(msgType) || "SYS_VOICE_CALL_REQUEST".equals(msgType) || "SYS_VIDEO_CALL_REQUEST".equals(msgType)) {
            try {
                String jsonStr = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((jsonStr == null || jsonStr.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) jsonStr = finalPayload;
                
                try {
                    // Base64.decode throws on text such as raw JSON, which contains characters
                    // outside the Base64 alphabet. The exception is ignored and the text is kept
                    // as it was.
                    byte[] maybeBase64 = Base64.decode(jsonStr, Base64.NO_WRAP);
                    if (maybeBase64 != null && maybeBase64.length > 0) {
                        jsonStr = new String(maybeBase64, StandardCharsets.UTF_8);
                    }
                } catch (Exception ignored) {}
                
                String peerSdp = "";
                String peerSenderId = cleanSenderId;
                boolean isVideo = "SYS_VIDEO_CALL_REQUEST".equals(msgType);
                
                if (jsonStr.startsWith("{")) {
                    JSONObject obj = new JSONObject(jsonStr);
                    try {
                        // When the inner sender or caller id normalizes to a different id than the
                        // relay sender, the offer is dropped. The check is skipped when either id
                        // normalizes to empty.
                        String innerSenderId = obj.optString("sender_id", obj.optString("caller_id", ""));
                        if (innerSenderId != null && !innerSenderId.trim().isEmpty()) {
                            String norm1 = SecurityHelper.getRawStaticUUID(innerSenderId).toLowerCase();
                            String norm2 = SecurityHelper.getRawStaticUUID(peerSenderId).toLowerCase();
                            if (!norm1.isEmpty() && !norm2.isEmpty() && !norm1.equals(norm2)) {
                                android.util.Log.w("SyncRelayManager", "Dropped call offer: sender identity mismatch");
                                return;
                            }
                        }
                    } catch (Throwable ignored) {}
                    peerSdp = obj.optString("sdp", "");
                    // An is_video field in the JSON overrides the type-based guess.
                    isVideo = obj.optBoolean("is_video", isVideo);
                }
                
                String senderName = "Peer Friend";
                String senderPhone = "08xxxx";
                // Without a stored contact, the call UI gets placeholder name and phone values.
                HashMap<String, String> peerContact = repo.getContactById(peerSenderId);
                if (peerContact != null) {
                    senderName = GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(peerContact.get("name")));
                    senderPhone = SecurityHelper.decrypt(peerContact.get("phone"));
                }
                
                final String fSenderId = peerSenderId;
                final String fSenderName = senderName;
                final String fSenderPhone = senderPhone;
                final String fSdp = peerSdp;
                final boolean fIsVideo = isVideo;
                
                // The incoming-call UI is started first. The remote SDP is then passed to that
                // peer's own WebRtcClient, and only when the manager has one.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    if (fIsVideo) {
                        com.evdedex.P2PVideoCallManager.receiveIncomingVideoCall(ctx, fSenderId, fSenderName, fSenderPhone);
                        com.evdedex.P2PVideoCallManager active = com.evdedex.P2PVideoCallManager.getActiveVideoCallInstance();
                        if (active != null && !fSdp.isEmpty()) {
                            WebRtcClient tunnelClient = active.getPeerClientFor(fSenderId);
                            if (tunnelClient != null) tunnelClient.onRemoteSdpReceived("SYS_CALL_OFFER", fSdp);
                        }
                    } else {
                        com.evdedex.P2PVoiceCallManager.receiveIncomingCall(ctx, fSenderId, fSenderName, fSenderPhone);
                        com.evdedex.P2PVoiceCallManager active = com.evdedex.P2PVoiceCallManager.getActiveCallInstance();
                        if (active != null && !fSdp.isEmpty()) {
                            WebRtcClient tunnelClient = active.getPeerClientFor(fSenderId);
                            if (tunnelClient != null) tunnelClient.onRemoteSdpReceived("SYS_CALL_OFFER", fSdp);
                        }
                    }
                });
            } catch (Exception e) {
                android.util.Log.e("SyncRelayManager", "SDP offer decode error: " + e.getMessage());
            }
            return;
        } else if ("SYS_CALL_PARTICIPANT_JOINED".equals(msgType)) {
            try {
                String jsonStr = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((jsonStr == null || jsonStr.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) jsonStr = finalPayload;
                // This branch needs a JSON object. A blank peer_id is ignored, and should_initiate
                // defaults to true.
                if (jsonStr == null || !jsonStr.trim().startsWith("{")) return;
                
                JSONObject obj = new JSONObject(jsonStr);
                String newPeerId = obj.optString("peer_id", "");
                String newPeerName = obj.optString("peer_name", "Peer Friend");
                String newPeerPhone = obj.optString("peer_phone", "");
                boolean isVideo = obj.optBoolean("is_video", false);
                boolean shouldInitiate = obj.optBoolean("should_initiate", true);
                
                if (newPeerId.trim().isEmpty()) return;
                
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    if (isVideo) {
                        com.evdedex.P2PVideoCallManager active = com.evdedex.P2PVideoCallManager.getActiveVideoCallInstance();
                        if (active != null) active.onRemoteParticipantJoined(newPeerId, newPeerName, newPeerPhone, shouldInitiate);
                    } else {
                        com.evdedex.P2PVoiceCallManager active = com.evdedex.P2PVoiceCallManager.getActiveCallInstance();
                        if (active != null) active.onRemoteParticipantJoined(newPeerId, newPeerName, newPeerPhone, shouldInitiate);
                    }
                });
            } catch (Exception e) {
                android.util.Log.e("SyncRelayManager", "Participant joined decode error: " + e.getMessage());
            }
            return;
        } else if ("SYS_CALL_ANSWER".equals(msgType)) {
            try {
                String jsonStr = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((jsonStr == null || jsonStr.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) jsonStr = finalPayload;
                
                try {
                    byte[] maybeBase64 = Base64.decode(jsonStr, Base64.NO_WRAP);
                    if (maybeBase64 != null && maybeBase64.length > 0) {
                        jsonStr = new String(maybeBase64, StandardCharsets.UTF_8);
                    }
                } catch (Exception ignored) {}
                
                String peerSdp = "";
                String peerSenderId = cleanSenderId;
                if (jsonStr.startsWith("{")) {
                    JSONObject obj = new JSONObject(jsonStr);
                    try {
                        String innerSenderId = obj.optString("sender_id", obj.optString("caller_id", ""));
                        if (innerSenderId != null && !innerSenderId.trim().isEmpty()) {
                            String norm1 = SecurityHelper.getRawStaticUUID(innerSenderId).toLowerCase();
                            String norm2 = SecurityHelper.getRawStaticUUID(peerSenderId).toLowerCase();
                            if (!norm1.isEmpty() && !norm2.isEmpty() && !norm1.equals(norm2)) {
                                android.util.Log.w("SyncRelayManager", "Dropped call answer: sender identity mismatch");
                                return;
                            }
                        }
                    } catch (Throwable ignored) {}
                    peerSdp = obj.optString("sdp", "");
                }
                final String fSenderId = peerSenderId;
                
                final String finalPeerSdp = peerSdp;
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    com.evdedex.P2PVideoCallManager activeVideo = com.evdedex.P2PVideoCallManager.getActiveVideoCallInstance();
                    if (activeVideo != null) {
                        activeVideo.onVideoCallAcceptedByPeer();
                        if (!finalPeerSdp.isEmpty()) {
                            WebRtcClient tunnelClient = activeVideo.getPeerClientFor(fSenderId);
                            if (tunnelClient == null) tunnelClient = activeVideo.getWebRtcClient();
                            if (tunnelClient != null) tunnelClient.onRemoteSdpReceived("SYS_CALL_ANSWER", finalPeerSdp);
                        }
                    }
                    com.evdedex.P2PVoiceCallManager activeVoice = com.evdedex.P2PVoiceCallManager.getActiveCallInstance();
                    if (activeVoice != null) {
                        activeVoice.onCallAcceptedByPeer();
                        if (!finalPeerSdp.isEmpty()) {
                            WebRtcClient tunnelClient = activeVoice.getPeerClientFor(fSenderId);
                            if (tunnelClient == null) tunnelClient = activeVoice.getWebRtcClient();
                            if (tunnelClient != null) tunnelClient.onRemoteSdpReceived("SYS_CALL_ANSWER", finalPeerSdp);
                        }
                    }
                });
            } catch (Exception e) {
                android.util.Log.e("SyncRelayManager", "SDP answer decode error: " + e.getMessage());
            }
            return;
        } else if ("SYS_ICE_CANDIDATE".equals(msgType)) {
            try {
                String jsonStr = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((jsonStr == null || jsonStr.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) jsonStr = finalPayload;
                
                try {
                    byte[] maybeBase64 = Base64.decode(jsonStr, Base64.NO_WRAP);
                    if (maybeBase64 != null && maybeBase64.length > 0) {
                        jsonStr = new String(maybeBase64, StandardCharsets.UTF_8);
                    }
                } catch (Exception ignored) {}
                
                String peerSenderId = cleanSenderId;
                final String fJsonStr = jsonStr;
                // ICE batches go to the video call first. The return inside the lambda skips the
                // voice manager once a video client has taken the batch.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    com.evdedex.P2PVideoCallManager activeVideo = com.evdedex.P2PVideoCallManager.getActiveVideoCallInstance();
                    if (activeVideo != null) {
                        WebRtcClient tunnelClient = activeVideo.getPeerClientFor(peerSenderId);
                        if (tunnelClient == null) tunnelClient = activeVideo.getWebRtcClient();
                        if (tunnelClient != null) {
                            tunnelClient.onRemoteIceCandidateBatchReceived(fJsonStr);
                            return;
                        }
                    }
                    com.evdedex.P2PVoiceCallManager activeVoice = com.evdedex.P2PVoiceCallManager.getActiveCallInstance();
                    if (activeVoice != null) {
                        WebRtcClient tunnelClient = activeVoice.getPeerClientFor(peerSenderId);
                        if (tunnelClient == null) tunnelClient = activeVoice.getWebRtcClient();
                        if (tunnelClient != null) tunnelClient.onRemoteIceCandidateBatchReceived(fJsonStr);
                    }
                });
            } catch (Exception e) {
                android.util.Log.e("SyncRelayManager", "ICE candidate decode error: " + e.getMessage());
            }
            return;
        } else if ("SYS_CALL_HANGUP".equals(msgType) || "SYS_VOICE_CALL_HANGUP".equals(msgType) || "SYS_VIDEO_CALL_HANGUP".equals(msgType)) {
            String peerSenderId = cleanSenderId;
            // end_all ends the whole call, and cascade only changes the reason text. A payload
            // that is not JSON, or that fails to decrypt, leaves both flags false.
            boolean endAllFlag = false;
            boolean cascadeFlag = false;
            try {
                String hPayload = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((hPayload == null || hPayload.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) hPayload = finalPayload;
                if (hPayload != null && hPayload.trim().startsWith("{")) {
                    JSONObject hObj = new JSONObject(hPayload);
                    endAllFlag = hObj.optBoolean("end_all", false);
                    cascadeFlag = hObj.optBoolean("cascade", false);
                }
            } catch (Throwable ignored) {}
            final boolean fEndAll = endAllFlag;
            final boolean fCascade = cascadeFlag;
            final String fPeerSenderId = peerSenderId;
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                String reason = fEndAll ? "END_ALL" : (fCascade ? "CASCADE" : "Call ended by peer");
                com.evdedex.P2PVideoCallManager activeVideo = com.evdedex.P2PVideoCallManager.getActiveVideoCallInstance();
                if (activeVideo != null) {
                    if (fEndAll) {
                        // Host ended the call for everyone.
                        activeVideo.endCallAndCleanup("Call ended by host", false);
                    } else {
                        activeVideo.onPeerCallEnded(fPeerSenderId, reason);
                    }
                }
                com.evdedex.P2PVoiceCallManager activeVoice = com.evdedex.P2PVoiceCallManager.getActiveCallInstance();
                if (activeVoice != null) {
                    if (fEndAll) {
                        activeVoice.endCallAndCleanup("Call ended by host", false);
                    } else {
                        // If the voice manager cannot handle one peer leaving, the whole voice
                        // call is torn down instead.
                        try {
                            activeVoice.onPeerCallEnded(fPeerSenderId, reason);
                        } catch (Throwable ignored) {
                            activeVoice.endCallAndCleanup("Peer ended call.", false);
                        }
                    }
                }
            });
            return;
        } else if ("SYS_SCREEN_SHARE_START".equals(msgType) || "SYS_SCREEN_SHARE_STOP".equals(msgType)) {
            // Payload "sharerId|||sharerName" from P2PVideoCallManager.broadcastScreenShareStatus.
            String sPayload = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
            if ((sPayload == null || sPayload.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) sPayload = finalPayload;
            if (sPayload == null || sPayload.isEmpty()) return;
            // A limit of -1 keeps trailing empty fields, so "id|||" gives a blank sharer name.
            String[] sParts = sPayload.split("\\|\\|\\|", -1);
            final String fSharerId = sParts[0].trim();
            final String fSharerName = sParts.length > 1 ? sParts[1].trim() : "";
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                com.evdedex.P2PVideoCallManager activeVideo = com.evdedex.P2PVideoCallManager.getActiveVideoCallInstance();
                if (activeVideo == null) return;
                if ("SYS_SCREEN_SHARE_START".equals(msgType)) activeVideo.onRemoteScreenShareStarted(fSharerId, fSharerName);
                else activeVideo.onRemoteScreenShareStopped(fSharerId);
            });
            return;
        } else if ("SYS_GROUP_INVITE".equals(msgType) || "SYS_GROUP_CREATE".equals(msgType)) {
            try {
                String jsonStr = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((jsonStr == null || jsonStr.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) jsonStr = finalPayload;
                
                // group_id, group_name, creator_id and members are required: getString and
                // getJSONArray throw when any is missing, and the catch drops the invite silently.
                JSONObject gObj = new JSONObject(jsonStr);
                String gId = gObj.getString("group_id");
                String gName = GroupManager.sanitizeDisplayText(gObj.getString("group_name"));
                String gDesc = GroupManager.sanitizeDisplayText(gObj.optString("group_description", "..."));
                String cId = gObj.getString("creator_id");
                String avatarB64 = gObj.optString("avatar_b64", "");
                
                JSONArray mArr = gObj.getJSONArray("members");
                ArrayList<String> membersList = new ArrayList<>();
                for (int m = 0; m < mArr.length(); m++) membersList.add(mArr.getString(m));
                
                HashMap<String, String> existingGroup = repo.getGroupById(gId);
                // The alert is shown only for a group not yet stored locally; known groups,
                // whether pending or accepted, are refreshed quietly.
                boolean shouldAlert = true;
                if (existingGroup != null) {
                    String status = existingGroup.get("status");
                    if ("ACCEPTED".equalsIgnoreCase(status)) {
                        shouldAlert = false; 
                    } else if ("PENDING".equalsIgnoreCase(status)) {
                        shouldAlert = false; 
                    }
                }
                
                // Penyimpanan Foto Profil Grup Asli
                File fAvatarGroup = new File(ctx.getFilesDir(), "group_avatar_" + gId + ".jpg");
                // Canonical-path containment keeps a group id with path segments such as "../"
                // from placing the avatar file outside the app's files directory.
                if (!isInsideDir(ctx.getFilesDir(), fAvatarGroup)) return;
                if (!avatarB64.isEmpty()) {
                    byte[] grpAvaBytes = Base64.decode(avatarB64.trim().replace(" ", "+"), Base64.NO_WRAP);
                    try (FileOutputStream fosGrp = new FileOutputStream(fAvatarGroup)) {
                        fosGrp.write(grpAvaBytes);
                        fosGrp.flush();
                    }
                }
                // The avatar path is saved even when the invite carried no image data.
                String savedGrpPath = fAvatarGroup.getAbsolutePath();
                // An already accepted group keeps that status when the invite is applied again.
                // Anything else is stored as PENDING.
                String initialInviteStatus = (existingGroup != null && "ACCEPTED".equalsIgnoreCase(existingGroup.get("status"))) ? "ACCEPTED" : "PENDING";
                
                repo.createGroup(gId, gName, gDesc, savedGrpPath, cId, membersList, initialInviteStatus);
                if (shouldAlert) MainActivity.hasUnseenGroups = true;
                
                Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
                intentUpdate.setPackage(ctx.getPackageName());
                ctx.sendBroadcast(intentUpdate);

                if (shouldAlert) {
                    SyncMessageHandler.showVisualAlert(ctx, repo, "New Group Invitation", "You were invited to group: " + gName, "GROUPS", cleanSenderId);
                }
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_GROUP_AVATAR_UPDATE".equals(msgType)) {
            try {
                String jsonStr = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((jsonStr == null || jsonStr.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) jsonStr = finalPayload;
                
                JSONObject gObj = new JSONObject(jsonStr);
                String gId = gObj.getString("group_id");
                String avatarB64 = gObj.optString("avatar_b64", "");
                
                File fAvatarGroup = new File(ctx.getFilesDir(), "group_avatar_" + gId + ".jpg");
                // The avatar file must pass the same containment check. The stored path is updated
                // even when avatar_b64 is empty.
                if (!isInsideDir(ctx.getFilesDir(), fAvatarGroup)) return;
                if (!avatarB64.isEmpty()) {
                    byte[] grpAvaBytes = Base64.decode(avatarB64.trim().replace(" ", "+"), Base64.NO_WRAP);
                    try (FileOutputStream fosGrp = new FileOutputStream(fAvatarGroup)) {
                        fosGrp.write(grpAvaBytes);
                        fosGrp.flush();
                    }
                }
                
                repo.updateGroupAvatarPath(gId, fAvatarGroup.getAbsolutePath());
                
                Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
                intentUpdate.setPackage(ctx.getPackageName());
                ctx.sendBroadcast(intentUpdate);
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_GROUP_DESCRIPTION_UPDATE".equals(msgType)) {
            try {
                String jsonStr = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((jsonStr == null || jsonStr.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) jsonStr = finalPayload;
                
                JSONObject gObj = new JSONObject(jsonStr);
                String gId = gObj.getString("group_id");
                // A missing description becomes "..." before sanitizing.
                String newDesc = GroupManager.sanitizeDisplayText(gObj.optString("group_description", "..."));
                
                repo.updateGroupDescription(gId, newDesc);
                
                Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
                intentUpdate.setPackage(ctx.getPackageName());
                ctx.sendBroadcast(intentUpdate);
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_GROUP_ACCEPTED".equals(msgType)) {
            try {
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                
                // The payload is either "<group>|||<name>" or just the group id. In the second
                // case the placeholder name is used.
                String gidParsed = decPl;
                String senderNameParsed = "Peer Friend";
                if (decPl.contains("|||")) {
                    String[] parts = decPl.split("\\|\\|\\|", 2);
                    gidParsed = parts[0].trim();
                    senderNameParsed = parts[1].trim();
                }
                
                final String gid = gidParsed;
                final String senderNameStr = senderNameParsed;
                
                // Local deduplication guard (60s per accepted member)
                String dedupAccKey = "GACC_" + gid + "_" + getRawStaticUUID(cleanSenderId).toLowerCase().trim();
                long nowAcc = System.currentTimeMillis();
                Long lastAccTime = globalDeduplicationMap.get(dedupAccKey);
                // The key is per group and per accepted member. A repeat within 60 seconds still
                // updates membership but shows no alert.
                boolean shouldAlertAcc = (lastAccTime == null || (nowAcc - lastAccTime) > 60000);
                globalDeduplicationMap.put(dedupAccKey, nowAcc);
                
                ArrayList<String> oldMembers = repo.getGroupMembers(gid);
                boolean alreadyMember = false;
                for (String oldM : oldMembers) {
                    if (oldM != null && oldM.equalsIgnoreCase(cleanSenderId)) {
                        alreadyMember = true;
                        break;
                    }
                }
                
                repo.addGroupMember(gid, cleanSenderId, "ACCEPTED");
                // After addGroupMember, updateGroupMemberStatus sets the member's status to
                // ACCEPTED.
                repo.updateGroupMemberStatus(gid, cleanSenderId, "ACCEPTED");
                
                // If this is a new member being added, refresh local key and fan out confirmation to others
                if (!alreadyMember) {
                    GroupSenderKeyManager.refreshLocalKey(ctx, gid);
                    
                    // If we are the creator of this group, forward the confirmation to all other joined members
                    String myRawId = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(ctx));
                    HashMap<String, String> gInfo = repo.getGroupById(gid);
                    String creatorId = gInfo != null ? gInfo.get("creator_id") : null;
                    if (creatorId != null && myRawId.equalsIgnoreCase(SecurityHelper.getRawStaticUUID(creatorId))) {
                        java.util.ArrayList<String> activeJoined = repo.getAcceptedGroupMembers(gid);
                        String relayPl = gid + "|||" + senderNameStr;
                        for (String mId : activeJoined) {
                            if (mId == null) continue;
                            String mRawInner = SecurityHelper.getRawStaticUUID(mId);
                            // Every accepted member except this device and the new member gets the
                            // same "<group>|||<name>" notice, plus a push nudge.
                            if (!mRawInner.equalsIgnoreCase(myRawId) && !mRawInner.equalsIgnoreCase(getRawStaticUUID(cleanSenderId).toLowerCase().trim())) {
                                NetworkHelper.sendSystemMsgAES(ctx, mId, "SYS_GROUP_ACCEPTED", relayPl);
                                NetworkHelper.sendZeroKnowledgePush(ctx, mId);
                            }
                        }
                    }
                }
                
                if (shouldAlertAcc) {
                    MainActivity.hasUnseenGroups = true;
                    Intent intentContactsRefresh = new Intent("CM_CONTACTS_UPDATE");
                    intentContactsRefresh.setPackage(ctx.getPackageName());
                    ctx.sendBroadcast(intentContactsRefresh);
                    
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                        com.evdedex.GlassDialog.showTransientInfo(ctx, senderNameStr + " accepted group invitation!");
                        if (com.evdedex.MainActivity.activeMainActivityInstance != null) com.evdedex.MainActivity.activeMainActivityInstance.refreshSidebarBadges();
                    });
                    
                    SyncMessageHandler.showVisualAlert(ctx, repo, "Group Invite Accepted", senderNameStr + " joined your group!", "GROUPS", cleanSenderId);
                }
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_GROUP_REJECTED".equals(msgType)) {
            try {
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                
                String gidRej = decPl;
                String senderNameRej = "Peer Friend";
                if (decPl.contains("|||")) {
                    String[] parts = decPl.split("\\|\\|\\|", 2);
                    gidRej = parts[0].trim();
                    senderNameRej = parts[1].trim();
                }
                
                final String fGid = gidRej;
                final String declinerName = senderNameRej;
                
                // Removing the decliner also rotates the local sender key.
                repo.removeGroupMember(fGid, cleanSenderId);
                GroupSenderKeyManager.refreshLocalKey(ctx, fGid);
                
                Intent intentContactsRefresh = new Intent("CM_CONTACTS_UPDATE");
                intentContactsRefresh.setPackage(ctx.getPackageName());
                ctx.sendBroadcast(intentContactsRefresh);
                
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    com.evdedex.GlassDialog.showTransientInfo(ctx, declinerName + " declined group invitation.");
                    if (com.evdedex.MainActivity.activeMainActivityInstance != null) com.evdedex.MainActivity.activeMainActivityInstance.refreshSidebarBadges();
                });
                
                SyncMessageHandler.showVisualAlert(ctx, repo, "Group Invite Declined", declinerName + " declined joining the group.", "GROUPS", cleanSenderId);
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_GROUP_MEMBER_LEFT".equals(msgType)) {
            try {
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                
                // The entire decrypted payload is taken as the group id. The member is removed and
                // the sender key rotated.
                String gIdLeft = decPl;
                
                // Hapus senderId dari daftar member grup tanpa menghapus history percakapan group secara local
                repo.removeGroupMember(gIdLeft, cleanSenderId);
                GroupSenderKeyManager.refreshLocalKey(ctx, gIdLeft);
                
                Intent intentContactsRefresh = new Intent("CM_CONTACTS_UPDATE");
                intentContactsRefresh.setPackage(ctx.getPackageName());
                ctx.sendBroadcast(intentContactsRefresh);
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_PEER_REQUEST".equals(msgType)) {
            String senderName = "Peer Friend";
            String senderPhone = "08xxxx";
            String peerAvatar = "";
            String peerPublicKey = "";
            try {
                String rawPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((rawPl == null || rawPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) rawPl = finalPayload;
                // Unlike other branches, an empty decryption here always falls back to the raw
                // payload, even for an envelope.
                if (rawPl == null || rawPl.isEmpty()) rawPl = finalPayload;

                // Defensive Payload Check: Tolak keras pola sandi sinyal menggunakan startsWith
                if (rawPl.startsWith("[SIGNAL_INIT_V1:") || rawPl.startsWith("[SIGNAL_V1:") || 
                    rawPl.startsWith("[SIGNAL_GRP_V1:") || rawPl.startsWith("[E2EE_V2]:") || 
                    rawPl.startsWith("[E2EE]:") || rawPl.startsWith("[FAIL_SAFE_ENC]:")) {
                    rawPl = finalPayload; // Kunci tampilan statis agar identitas tidak berubah menjadi enkripsi raw!
                }

                // Strong parsing format metadata
                if (rawPl != null && rawPl.contains("|||")) {
                    // The expected form is "name|||phone|||avatarB64|||publicKey", and later
                    // fields may be missing. A limit of -1 keeps empty trailing fields, so every
                    // index check below still holds.
                    String[] parts = rawPl.split("\\|\\|\\|", -1);
                    
                    // Filter ketat nama profil: wajib berupa string teks bersih dengan panjang maksimal 100 karakter
                    if (parts.length >= 2) {
                        String nameTemp = GroupManager.sanitizeDisplayText(parts[0]);
                        // A sanitized name of 1 to 100 characters replaces the placeholder. A
                        // blank phone or the placeholder phone is ignored.
                        if (!nameTemp.isEmpty() && nameTemp.length() <= 100) {
                            senderName = nameTemp;
                        }
                        String phoneTemp = parts[1].trim();
                        if (!phoneTemp.isEmpty() && !phoneTemp.equals("08xxxx")) {
                            senderPhone = phoneTemp;
                        }
                    }
                    
                    if (parts.length >= 3 && !parts[2].trim().isEmpty()) {
                        peerAvatar = parts[2].trim();
                    }
                    
                    if (parts.length >= 4 && !parts[3].trim().isEmpty()) {
                        peerPublicKey = parts[3].trim();
                    }
                } else if (rawPl != null && !rawPl.isEmpty() && rawPl.length() <= 100 && !rawPl.startsWith("[")) {
                    // Fallback aman
                    senderName = GroupManager.sanitizeDisplayText(rawPl);
                }
            } catch (Exception e) {}
            
            // Simpan sebagai permintaan pending lokal
            repo.addPendingRequest(cleanSenderId, senderName, senderPhone, peerPublicKey);
            com.evdedex.MainActivity.hasUnseenContacts = true;
            
            // An inline avatar is used only when it is longer than 50 characters and does not
            // start with "[". Otherwise the avatar is fetched with AppPanels.downloadAvatar.
            if (peerAvatar != null && !peerAvatar.trim().isEmpty() && !peerAvatar.startsWith("[") && peerAvatar.length() > 50) {
                try {
                    byte[] avatarBytes = Base64.decode(peerAvatar.trim().replace(" ", "+").replace("\n", "").replace("\r", ""), Base64.NO_WRAP);
                    if (avatarBytes != null && avatarBytes.length > 0) {
                        // The file is named avatar_<normalized id>.jpg. The old file is deleted
                        // first, the local version is set to 1 and the cached image is dropped.
                        String rawSenderId = getRawStaticUUID(cleanSenderId).toLowerCase();
                        File peerAvatarFile = new File(ctx.getFilesDir(), "avatar_" + rawSenderId + ".jpg");
                        if (peerAvatarFile.exists()) {
                            peerAvatarFile.delete();
                        }
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(peerAvatarFile), 65536)) {
                            bos.write(avatarBytes);
                            bos.flush();
                        }
                        repo.updateLocalAvatarVersion(cleanSenderId, 1);
                        UIManager.invalidateAvatarCache("avatar_" + rawSenderId);
                    }
                } catch (Exception ignored) {}
            } else {
                AppPanels.downloadAvatar(ctx, cleanSenderId, null);
            }
            
            Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
            intentUpdate.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(intentUpdate);

            Intent intentPeerReq = new Intent("CM_PEER_REQUEST");
            intentPeerReq.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(intentPeerReq);
            
            final String fSenderName = senderName;
            final String fSenderPhone = senderPhone;
            final String fSenderId = cleanSenderId;
            // On the main thread this refreshes the badges, redraws the contacts list when it is
            // on screen, and opens the accept/reject dialog with an empty public key.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                if (MainActivity.activeMainActivityInstance != null && !MainActivity.activeMainActivityInstance.isFinishing()) {
                    MainActivity.hasUnseenContacts = true;
                    MainActivity.activeMainActivityInstance.refreshSidebarBadges();
                    if (MainActivity.activeMainActivityInstance.currentLayoutId == R.layout.layout_contacts) {
                        AppPanels.renderContacts(MainActivity.activeMainActivityInstance, repo, DeviceHelper.getDeviceID(ctx), DeviceHelper.getDeviceName(ctx), DeviceHelper.getDevicePhone(ctx));
                    }
                    // Tampilkan dialog Terima/Tolak Request secara langsung kepada pengguna
                    HashMap<String, String> reqData = new HashMap<>();
                    reqData.put("id", fSenderId);
                    reqData.put("name", fSenderName);
                    reqData.put("phone", fSenderPhone);
                    reqData.put("public_key", "");
                    PeerDialogs.showAcceptRejectDialog(MainActivity.activeMainActivityInstance, reqData, repo, DeviceHelper.getDeviceID(ctx));
                }
            });
            SyncMessageHandler.showVisualAlert(ctx, repo, "New Peer Request", "New Peer Request from: " + senderName, "CONTACTS", cleanSenderId);
            return;
        } else if ("SYS_PEER_ACCEPTED".equals(msgType)) {
            com.evdedex.MainActivity.hasUnseenContacts = true;
            
            String finalName = "Peer Friend";
            String finalPhone = "08xxxx";
            String finalAvatarB64 = "";
            String finalPubKey = "";
            try {
                String rawPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((rawPl == null || rawPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) rawPl = finalPayload;
                if (rawPl == null || rawPl.isEmpty()) rawPl = finalPayload;

                // Defensive Payload Check: Tolak keras pola sandi sinyal menggunakan startsWith
                if (rawPl.startsWith("[SIGNAL_INIT_V1:") || rawPl.startsWith("[SIGNAL_V1:") || 
                    rawPl.startsWith("[SIGNAL_GRP_V1:") || rawPl.startsWith("[E2EE_V2]:") || 
                    rawPl.startsWith("[E2EE]:") || rawPl.startsWith("[FAIL_SAFE_ENC]:")) {
                    rawPl = finalPayload; // Kunci tampilan statis agar identitas tidak berubah menjadi enkripsi raw!
                }

                if (rawPl != null && rawPl.contains("|||")) {
                    String[] parts = rawPl.split("\\|\\|\\|", -1);
                    
                    if (parts.length >= 2) {
                        String nameTemp = GroupManager.sanitizeDisplayText(parts[0]);
                        if (!nameTemp.isEmpty() && nameTemp.length() <= 100) {
                            finalName = nameTemp;
                        }
                        String phoneTemp = parts[1].trim();
                        if (!phoneTemp.isEmpty() && !phoneTemp.equals("08xxxx")) {
                            finalPhone = phoneTemp;
                        }
                    }
                    
                    if (parts.length >= 3 && !parts[2].trim().isEmpty()) {
                        finalAvatarB64 = parts[2].trim();
                    }
                    
                    if (parts.length >= 4 && !parts[3].trim().isEmpty()) {
                        finalPubKey = parts[3].trim();
                    }
                } else if (rawPl != null && !rawPl.isEmpty() && rawPl.length() <= 100 && !rawPl.startsWith("[")) {
                    // Fallback aman
                    finalName = GroupManager.sanitizeDisplayText(rawPl);
                }
            } catch (Exception e) {}

            // Pertahankan nomor telepon asli jika metadata relay tidak membawa nomor hp yang valid
            String oldPhone = repo.getContactPhoneById(cleanSenderId);
            if ((finalPhone.equals("08xxxx") || finalPhone.isEmpty()) && oldPhone != null && !oldPhone.isEmpty() && !oldPhone.equals("08xxxx")) {
                finalPhone = oldPhone;
            }
            
            // Pertahankan kunci publik lokal jika relay metadata tidak membawa kunci publik
            if (finalPubKey.isEmpty()) {
                String existingPubKey = repo.getContactPublicKey(cleanSenderId);
                if (existingPubKey != null && !existingPubKey.isEmpty()) {
                    finalPubKey = existingPubKey;
                }
            }

            // Hapus sisa daftar invited/pending berdasarkan ID akun maupun nomor telepon agar sinkron
            repo.removeInvitedRequestByPhoneOrId(cleanSenderId, finalPhone);
            
            // Simpan pengirim sebagai teman
            repo.addPeerFriend(cleanSenderId, finalName, finalPhone, finalPubKey);

            try {
                com.evdedex.SignalProtocolManager.maybeAnnounceReadiness(ctx);
            } catch (Throwable ignored) {}
            
            if (finalAvatarB64 != null && !finalAvatarB64.trim().isEmpty() && !finalAvatarB64.startsWith("[") && finalAvatarB64.length() > 50) {
                try {
                    byte[] avatarBytes = Base64.decode(finalAvatarB64.trim().replace(" ", "+").replace("\n", "").replace("\r", ""), Base64.NO_WRAP);
                    if (avatarBytes != null && avatarBytes.length > 0) {
                        String rawSenderId = getRawStaticUUID(cleanSenderId).toLowerCase();
                        File peerAvatarFile = new File(ctx.getFilesDir(), "avatar_" + rawSenderId + ".jpg");
                        if (peerAvatarFile.exists()) {
                            peerAvatarFile.delete();
                        }
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(peerAvatarFile), 65536)) {
                            bos.write(avatarBytes);
                            bos.flush();
                        }
                        repo.updateLocalAvatarVersion(cleanSenderId, 1);
                        UIManager.invalidateAvatarCache("avatar_" + rawSenderId);
                    }
                } catch (Exception ignored) {}
            } else {
                AppPanels.downloadAvatar(ctx, cleanSenderId, null);
            }
            
            // Coba kirim ulang pending chats yang menumpuk
            attemptDeliverPendingChats(ctx, repo);
            
            // Send status request to this newly accepted friend
            NetworkHelper.sendSystemMsgAES(ctx, cleanSenderId, "SYS_PEER_STATUS_REQUEST", "GET_STATUS");
            
            // Push out own active statuses immediately to new peer friend
            String myDevId = DeviceHelper.getDeviceID(ctx);
            java.util.ArrayList<java.util.HashMap<String, String>> myActive = repo.getActiveStatuses(myDevId);
            if (myActive != null && !myActive.isEmpty()) {
                for (java.util.HashMap<String, String> st : myActive) {
                    String pl = st.get("payload");
                    String cr = st.get("created_at");
                    // Each of this device's active statuses is sent to the new friend: the full
                    // payload for JSON-head statuses, otherwise only created_at. A plain ONLINE
                    // update is sent when there are none.
                    if (pl != null && pl.startsWith("[JSON_STATUS_HEAD]:")) {
                        NetworkHelper.sendSystemMsgAES(ctx, cleanSenderId, "SYS_PEER_CHANGE_STATUS", pl);
                    } else if (cr != null) {
                        NetworkHelper.sendSystemMsgAES(ctx, cleanSenderId, "SYS_PEER_CHANGE_STATUS", cr);
                    }
                }
            } else {
                NetworkHelper.sendSystemMsgAES(ctx, cleanSenderId, "SYS_PEER_STATUS_UPDATE", "ONLINE");
            }
            
            if (MainActivity.activeMainActivityInstance != null) {
                MainActivity.activeMainActivityInstance.syncContactsFromServer(true);
            }
            
            Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
            intentUpdate.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(intentUpdate);
            
            final String fName = finalName;
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                if (MainActivity.activeMainActivityInstance != null && !MainActivity.activeMainActivityInstance.isFinishing()) {
                    GlassDialog.showTransientInfo(MainActivity.activeMainActivityInstance, "Peer Request accepted by " + fName);
                    MainActivity.activeMainActivityInstance.refreshSidebarBadges();
                    if (MainActivity.activeMainActivityInstance.currentLayoutId == R.layout.layout_contacts) {
                        AppPanels.renderContacts(MainActivity.activeMainActivityInstance, repo, DeviceHelper.getDeviceID(ctx), DeviceHelper.getDeviceName(ctx), DeviceHelper.getDevicePhone(ctx));
                    }
                }
            });
            
            SyncMessageHandler.showVisualAlert(ctx, repo, "Request Accepted", "Peer Request accepted by " + finalName, "CONTACTS", cleanSenderId);
            return;
        } else if ("SYS_PEER_REJECTED".equals(msgType) || "SYS_PEER_DELETED".equals(msgType)) {
            String decName = "Peer Friend";
            String decPhone = "";
            try {
                String rawPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((rawPl == null || rawPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) rawPl = finalPayload;
                
                // The payload is either "name|||phone" or a group id. A group is deleted locally
                // only when the sender is recorded as its creator.
                if (rawPl.contains("|||")) {
                    String[] parts = rawPl.split("\\|\\|\\|", 2);
                    decName = GroupManager.sanitizeDisplayText(parts[0]);
                    decPhone = parts[1];
                } else if (rawPl.toUpperCase().startsWith("GRP_") && isGroupCreator(repo, rawPl, cleanSenderId)) {
                    // Payload berisi ID grup: hapus grup tersebut secara lokal
                    repo.deleteGroup(rawPl);
                    GroupSenderKeyManager.deleteGroup(ctx, rawPl);
                }
            } catch (Exception e) {}
            
            // Whatever the payload held, the sender's friend row, chats, history, invite and
            // pending request are all removed.
            repo.removeInvitedRequestByPhoneOrId(cleanSenderId, decPhone);
            repo.deletePeerFriendAndChats(cleanSenderId);
            repo.clearChatHistory(cleanSenderId);
            repo.removePendingRequest(cleanSenderId);
            
            com.evdedex.MainActivity.hasUnseenContacts = true;
            
            // Notify ChatActivity if viewing this deleted peer
            Intent closeChatIntent = new Intent("CM_CHAT_TARGET_DELETED");
            closeChatIntent.setPackage(ctx.getPackageName());
            closeChatIntent.putExtra("deleted_id", cleanSenderId);
            ctx.sendBroadcast(closeChatIntent);
            
            if (MainActivity.activeMainActivityInstance != null) {
                MainActivity.activeMainActivityInstance.syncContactsFromServer(true);
            }
            
            Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
            intentUpdate.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(intentUpdate);

            Intent intentUpChat = new Intent("CM_NEW_MESSAGE");
            intentUpChat.setPackage(ctx.getPackageName());
            intentUpChat.putExtra("is_incoming", true);
            intentUpChat.putExtra("sender_id", cleanSenderId);
            ctx.sendBroadcast(intentUpChat);
            
            final String fName = decName;
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                if (MainActivity.activeMainActivityInstance != null && !MainActivity.activeMainActivityInstance.isFinishing()) {
                    GlassDialog.showTransientInfo(MainActivity.activeMainActivityInstance, fName + " declined your peer request.");
                    MainActivity.activeMainActivityInstance.refreshSidebarBadges();
                    if (MainActivity.activeMainActivityInstance.currentLayoutId == R.layout.layout_contacts) {
                        AppPanels.renderContacts(MainActivity.activeMainActivityInstance, repo, DeviceHelper.getDeviceID(ctx), DeviceHelper.getDeviceName(ctx), DeviceHelper.getDevicePhone(ctx));
                    }
                }
            });
            
            SyncMessageHandler.showVisualAlert(ctx, repo, "Connection Declined", decName + " declined your peer request.", "CONTACTS", cleanSenderId);
            return;
        } else if ("SYS_PEER_AVATAR_UPDATE".equals(msgType) || "SYS_PEER_CHANGE_AVATAR".equals(msgType)) {
            try {
                String decAvatar = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decAvatar == null || decAvatar.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decAvatar = finalPayload;
                
                // An avatar that still has an encryption prefix, or that failed to decrypt, is
                // downloaded instead.
                if (decAvatar == null || decAvatar.startsWith("[FAIL_SAFE_ENC]:") || decAvatar.startsWith("[E2EE_V2]:") || decAvatar.startsWith("[E2EE]:")) {
                    android.util.Log.w("SyncRelayManager", "Undecryptable avatar update received, falling back to download");
                    AppPanels.downloadAvatar(ctx, cleanSenderId, null);
                } else if (decAvatar != null && decAvatar.length() > 50) {
                    // Spaces turn back into '+' and line breaks are removed before decoding. A bad
                    // Base64 string throws and is ignored by the catch.
                    byte[] avatarBytes = Base64.decode(decAvatar.trim().replace(" ", "+").replace("\n", "").replace("\r", ""), Base64.NO_WRAP);
                    if (avatarBytes != null && avatarBytes.length > 0) {
                        String rawSenderId = getRawStaticUUID(cleanSenderId).toLowerCase();
                        File peerAvatarFile = new File(ctx.getFilesDir(), "avatar_" + rawSenderId + ".jpg");
                        if (peerAvatarFile.exists()) {
                            peerAvatarFile.delete();
                        }
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(peerAvatarFile), 65536)) {
                            bos.write(avatarBytes);
                            bos.flush();
                        }
                        int currentVer = repo.getLocalAvatarVersion(cleanSenderId);
                        // The local avatar version goes up by one, for example from 3 to 4.
                        repo.updateLocalAvatarVersion(cleanSenderId, currentVer + 1);
                        UIManager.invalidateAvatarCache("avatar_" + rawSenderId);
                        
                        if (MainActivity.activeMainActivityInstance != null) {
                            MainActivity.activeMainActivityInstance.syncContactsFromServer();
                        }
                        Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
                        intentUpdate.setPackage(ctx.getPackageName());
                        ctx.sendBroadcast(intentUpdate);
                    }
                } else {
                    AppPanels.downloadAvatar(ctx, cleanSenderId, null);
                }
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_PEER_AVATAR_REQUEST".equals(msgType)) {
            // Uses profile.jpg, or profile.png when the jpg is missing or empty. The reply is sent
            // only when one of them has content.
            File myAvatarFile = new File(ctx.getFilesDir(), "profile.jpg");
            if (!myAvatarFile.exists() || myAvatarFile.length() == 0) {
                myAvatarFile = new File(ctx.getFilesDir(), "profile.png");
            }
            if (myAvatarFile.exists() && myAvatarFile.length() > 0) {
                final String finalSenderId = cleanSenderId;
                final File fMyAvatarFile = myAvatarFile;
                // The file is read and Base64-encoded on a new thread, then returned as
                // SYS_PEER_AVATAR_UPDATE.
                new Thread(() -> {
                    try {
                        byte[] avatarBytes = new byte[(int) fMyAvatarFile.length()];
                        try (FileInputStream fis = new FileInputStream(fMyAvatarFile)) {
                            fis.read(avatarBytes);
                        }
                        String b64 = Base64.encodeToString(avatarBytes, Base64.NO_WRAP);
                        if (b64 != null) {
                            NetworkHelper.sendSystemMsgAES(ctx, finalSenderId, "SYS_PEER_AVATAR_UPDATE", b64);
                        }
                    } catch (Exception ignored) {}
                }).start();
            }
            return;
        } else if ("SYS_CHAT_EDIT".equals(msgType)) {
            try {
                String decPayload = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPayload == null || decPayload.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPayload = finalPayload;
                
                // Payloads are "old|||new", or "[GRP_ID]:<group>|||old|||new" for groups. Group
                // edits need the group to be ACCEPTED locally.
                if (decPayload.contains("|||")) {
                    String targetPeerId = cleanSenderId;
                    String oldText = "";
                    String newText = "";
                    
                    if (decPayload.contains("[GRP_ID]:")) {
                        int gIdx = decPayload.indexOf("[GRP_ID]:");
                        String gPart = decPayload.substring(gIdx + 9);
                        String[] gParts = gPart.split("\\|\\|\\|", 3);
                        if (gParts.length >= 3) {
                            targetPeerId = gParts[0].trim();
                            HashMap<String, String> gCheck = repo.getGroupById(targetPeerId);
                            if (gCheck == null || !"ACCEPTED".equalsIgnoreCase(gCheck.get("status"))) return; // Blokir sebelum ACCEPTED
                            oldText = gParts[1];
                            newText = gParts[2];
                        }
                    } else {
                        String[] parts = decPayload.split("\\|\\|\\|", 2);
                        if (parts.length >= 2) {
                            oldText = parts[0];
                            newText = parts[1];
                        }
                    }
                    // A [MSG_REF] tag holds a "|||" of its own: the old text runs up to the new text's copy of the tag.
                    String both = oldText + "|||" + newText;
                    // Example: "[MSG_REF]:r1|||hello|||[MSG_REF]:r1|||hi" first splits into old
                    // "[MSG_REF]:r1" and new "hello|||[MSG_REF]:r1|||hi". Searching the rejoined
                    // text for "|||[MSG_REF]:" from index 1 cuts it into old
                    // "[MSG_REF]:r1|||hello" and new "[MSG_REF]:r1|||hi".
                    int refCut = oldText.startsWith("[MSG_REF]:") ? both.indexOf("|||[MSG_REF]:", 1) : -1;
                    if (refCut > 0) {
                        oldText = both.substring(0, refCut);
                        newText = both.substring(refCut + 3);
                    }
                    
                    // An edit whose old or new text is empty is ignored.
                    if (!oldText.isEmpty() && !newText.isEmpty()) {
                        // Tambahkan tag grup bila teks baru belum membawanya
                        if (targetPeerId.toUpperCase().startsWith("GRP_") && !newText.contains("[GRP_ID]:")) {
                            newText = "[GRP_ID]:" + targetPeerId + "|||" + newText;
                        }
                        
                        repo.editChatMessage(targetPeerId, cleanSenderId, oldText, newText);
                        Intent chatIntent = new Intent("CM_NEW_MESSAGE");
                        chatIntent.setPackage(ctx.getPackageName());
                        chatIntent.putExtra("is_incoming", true);
                        chatIntent.putExtra("sender_id", targetPeerId);
                        ctx.sendBroadcast(chatIntent);
                        
                        Intent contactsIntent = new Intent("CM_CONTACTS_UPDATE");
                        contactsIntent.setPackage(ctx.getPackageName());
                        ctx.sendBroadcast(contactsIntent);
                    }
                }
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_CHAT_DELETE".equals(msgType)) {
            try {
                String decPayload = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPayload == null || decPayload.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPayload = finalPayload;
                
                String gIdMsg = cleanSenderId;
                String parsedCleanMsg = decPayload;
                // A "[GRP_ID]:" tag moves the deletion to that group; the sender still has to
                // match. Otherwise the whole payload identifies the message in the one-to-one
                // chat.
                if (decPayload.contains("[GRP_ID]:")) {
                    int gIdx = decPayload.indexOf("[GRP_ID]:");
                    String gPart = decPayload.substring(gIdx + 9);
                    if (gPart.contains("|||")) {
                        String[] parts = gPart.split("\\|\\|\\|", 2);
                        gIdMsg = parts[0].trim();
                        HashMap<String, String> gCheck = repo.getGroupById(gIdMsg);
                        if (gCheck == null || !"ACCEPTED".equalsIgnoreCase(gCheck.get("status"))) return;
                        parsedCleanMsg = parts[1];
                    }
                }
                
                repo.deleteRemoteChatMessageAndAttachment(gIdMsg, cleanSenderId, parsedCleanMsg);
                Intent chatIntent = new Intent("CM_NEW_MESSAGE");
                chatIntent.setPackage(ctx.getPackageName());
                chatIntent.putExtra("is_incoming", true);
                chatIntent.putExtra("sender_id", gIdMsg);
                ctx.sendBroadcast(chatIntent);
                
                Intent contactsIntent = new Intent("CM_CONTACTS_UPDATE");
                contactsIntent.setPackage(ctx.getPackageName());
                ctx.sendBroadcast(contactsIntent);
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_CHAT_DELETE_ALL".equals(msgType)) {
            try {
                String decPayload = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPayload == null || decPayload.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPayload = finalPayload;
                String clearTarget = decPayload != null ? decPayload.trim() : "";
                // A group id in the payload clears that group's history only when the sender is in
                // its member list. Any other payload clears the sender's own chat.
                if (clearTarget.toUpperCase().startsWith("GRP_")) {
                    ArrayList<String> clearMembers = repo.getGroupMembers(clearTarget);
                    if (clearMembers == null || !clearMembers.contains(cleanSenderId)) return;
                } else {
                    clearTarget = cleanSenderId;
                }
                repo.clearChatHistory(clearTarget);
                
                Intent chatIntent = new Intent("CM_NEW_MESSAGE");
                chatIntent.setPackage(ctx.getPackageName());
                chatIntent.putExtra("is_incoming", true);
                chatIntent.putExtra("sender_id", clearTarget);
                ctx.sendBroadcast(chatIntent);
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_SENDER_KEY_REQUEST".equals(msgType)) {
            try {
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                // normSenderId is used here, so the reply goes to the same normalized id that
                // authorization checked.
                GroupSenderKeyManager.respondToSenderKeyRequest(ctx, normSenderId, decPl);
            } catch (Exception e) {
                android.util.Log.w("SyncRelayManager", "SYS_SENDER_KEY_REQUEST handler notice: " + e.getMessage());
            }
            return;
        } else if ("SYS_SENDER_KEY".equals(msgType)) {
            try {
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                // A key distribution must decrypt to a JSON object. Anything else is ignored.
                if (decPl != null && decPl.trim().startsWith("{")) {
                    GroupSenderKeyManager.acceptDistribution(ctx, normSenderId, new JSONObject(decPl));
                }
            } catch (Exception e) {
                android.util.Log.w("SyncRelayManager", "SYS_SENDER_KEY handler notice: " + e.getMessage());
            }
            return;
        } else if ("SYS_GROUP_DELETED".equals(msgType)) {
            try {
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                String gIdDel = decPl != null ? decPl.trim() : "";
                
                // A group is deleted only when the payload is a group id and the sender is its
                // recorded creator. The group name is read before deleting so the alert can show
                // it.
                if (gIdDel.toUpperCase().startsWith("GRP_") && isGroupCreator(repo, gIdDel, cleanSenderId)) {
                    // Dapatkan nama grup sebelum menghapus data untuk ditampilkan di alert
                    String gName = "Group";
                    HashMap<String, String> gInfo = repo.getGroupById(gIdDel);
                    if (gInfo != null && gInfo.get("name") != null && !gInfo.get("name").trim().isEmpty()) {
                        gName = gInfo.get("name");
                    }
                    
                    // Hapus grup dari database lokal beserta sender key-nya
                    repo.deleteGroup(gIdDel);
                    GroupSenderKeyManager.deleteGroup(ctx, gIdDel);
                    
                    // Tutup window chat otomatis jika sedang membuka grup yang baru dihapus oleh admin
                    Intent closeChatIntent = new Intent("CM_CHAT_TARGET_DELETED");
                    closeChatIntent.setPackage(ctx.getPackageName());
                    closeChatIntent.putExtra("deleted_id", gIdDel);
                    ctx.sendBroadcast(closeChatIntent);
                    
                    Intent contactsIntent = new Intent("CM_CONTACTS_UPDATE");
                    contactsIntent.setPackage(ctx.getPackageName());
                    ctx.sendBroadcast(contactsIntent);
                    
                    Intent chatIntent = new Intent("CM_NEW_MESSAGE");
                    chatIntent.setPackage(ctx.getPackageName());
                    chatIntent.putExtra("is_incoming", true);
                    chatIntent.putExtra("sender_id", gIdDel);
                    ctx.sendBroadcast(chatIntent);
                    
                    SyncMessageHandler.showVisualAlert(ctx, repo, "Group Deleted", "Group \"" + gName + "\" was deleted by admin.", "GROUPS", cleanSenderId);
                }
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_PEER_CHANGE_STATUS".equals(msgType)) {
            try {
                String statusRaw = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((statusRaw == null || statusRaw.trim().isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) statusRaw = finalPayload;
                if (statusRaw != null && !statusRaw.trim().isEmpty()) {
                    // Register sender's media encryption key from status payload
                    ChatImageHelper.registerMediaEncryptionFromPayload(ctx, statusRaw);
                    
                    long realTimestamp = System.currentTimeMillis();
                    boolean statusHasVideo = false;
                    if (statusRaw.startsWith("[JSON_STATUS_HEAD]:")) {
                        // 19 is the length of "[JSON_STATUS_HEAD]:", so the rest is the JSON head.
                        String jsonStr = statusRaw.substring(19);
                        JSONObject headObj = new JSONObject(jsonStr);
                        realTimestamp = headObj.optLong("timestamp", realTimestamp);
                        String thumbB64 = headObj.optString("thumb_b64", "");
                        statusHasVideo = headObj.optBoolean("has_video", false);
                        boolean isRendering = headObj.optBoolean("is_rendering", false);
                        
                        String slideKey = cleanSenderId + "_" + realTimestamp;
                        // Sets or clears the rendering mark for the slide key
                        // "<sender>_<timestamp>".
                        if (isRendering) {
                            MusePanelManager.peerStatusRenderingMap.put(slideKey, true);
                        } else {
                            MusePanelManager.peerStatusRenderingMap.remove(slideKey);
                        }
                        
                        if (!thumbB64.isEmpty()) {
                            byte[] thumbBytes = Base64.decode(thumbB64.trim().replace(" ", "+"), Base64.NO_WRAP);
                            File statusThumbFile = new File(ctx.getFilesDir(), "thumb_status_" + cleanSenderId + "_" + realTimestamp + ".jpg");
                            try (FileOutputStream fosThumb = new FileOutputStream(statusThumbFile)) {
                                fosThumb.write(thumbBytes);
                                fosThumb.flush();
                            }
                        }
                    } else {
                        try {
                            // A plain payload is read as a millisecond timestamp. When that parse
                            // fails, the slide keeps the current time.
                            realTimestamp = Long.parseLong(statusRaw.trim());
                        } catch (Exception ignored) {}
                    }
                    
                    repo.cleanExpiredStatusesCaller(); // Bersihkan slide kadaluarsa sebelum masuk
                    repo.saveSingleStatusSlide(cleanSenderId, "", realTimestamp, statusHasVideo, statusRaw);
                    
                    String timeSetStr = String.valueOf(realTimestamp);
                    repo.updatePeerStatus(cleanSenderId, timeSetStr);
                    MainActivity.hasUnseenMuses = true;
                }
            } catch (Exception ignored) {}
            
            // The contacts refresh and the main-thread badge update run even when the payload was
            // empty or failed to parse.
            Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
            intentUpdate.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(intentUpdate);

            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                if (MainActivity.activeMainActivityInstance != null && !MainActivity.activeMainActivityInstance.isFinishing()) {
                    MainActivity.hasUnseenMuses = true;
                    MainActivity.activeMainActivityInstance.refreshSidebarBadges();
                    if (MainActivity.activeMainActivityInstance.currentLayoutId == R.layout.layout_muse) {
                        AppPanels.renderMuses(MainActivity.activeMainActivityInstance, repo);
                    }
                }
            });
            return;
        } else if ("SYS_PEER_STATUS_REQUEST".equals(msgType)) {
            long now = System.currentTimeMillis();
            // Locks the map so two status requests arriving at once cannot both pass the 10 second
            // check.
            synchronized (lastStatusResponseMap) {
                Long lastRespTime = lastStatusResponseMap.get(cleanSenderId);
                if (lastRespTime != null && now - lastRespTime <= 10000L) {
                    return; // Blokir permintaan status bertubi-tubi dalam jarak 10 detik
                }
                lastStatusResponseMap.put(cleanSenderId, now);
            }
            
            // Send out current active statuses
            String myDevId = DeviceHelper.getDeviceID(ctx);
            java.util.ArrayList<java.util.HashMap<String, String>> myActive = repo.getActiveStatuses(myDevId);
            if (myActive != null && !myActive.isEmpty()) {
                for (java.util.HashMap<String, String> st : myActive) {
                    String pl = st.get("payload");
                    String cr = st.get("created_at");
                    if (pl != null && pl.startsWith("[JSON_STATUS_HEAD]:")) {
                        NetworkHelper.sendSystemMsgAES(ctx, cleanSenderId, "SYS_PEER_CHANGE_STATUS", pl);
                    } else if (cr != null) {
                        NetworkHelper.sendSystemMsgAES(ctx, cleanSenderId, "SYS_PEER_CHANGE_STATUS", cr);
                    }
                }
            } else {
                NetworkHelper.sendSystemMsgAES(ctx, cleanSenderId, "SYS_PEER_STATUS_UPDATE", "ONLINE");
            }
            return;
        } else if ("SYS_PEER_STATUS_UPDATE".equals(msgType)) {
            AppPanels.recordPeerOnline(cleanSenderId);
            return;
        } else if ("SYS_PEER_DELETE_STATUS".equals(msgType)) {
            try {
                String decryptedTimeStr = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decryptedTimeStr == null || decryptedTimeStr.trim().isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decryptedTimeStr = finalPayload;
                
                if (decryptedTimeStr != null && !decryptedTimeStr.trim().isEmpty()) {
                    // The payload must be a millisecond timestamp. A parse failure ends in the
                    // catch, and nothing is deleted.
                    long targetTs = Long.parseLong(decryptedTimeStr.trim());
                    
                    // Hapus slide spesifik dari database kontak lokal
                    repo.deleteSingleStatusByTimestamp(cleanSenderId, targetTs);
                    repo.cleanExpiredStatusesCaller();
                    
                    MusePanelManager.activeDownloadProgressMap.remove(cleanSenderId + "_" + targetTs);
                    MusePanelManager.peerStatusRenderingMap.remove(cleanSenderId + "_" + targetTs);
                    
                    Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
                    intentUpdate.setPackage(ctx.getPackageName());
                    ctx.sendBroadcast(intentUpdate);
                }
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_REQ_MEDIA".equals(msgType)) {
            try {
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                JSONObject rObj = new JSONObject(decPl);
                // file_name is preferred, then original_name. A media key is registered only when
                // name, media_id and media_secret are all present.
                String fName = rObj.optString("file_name", rObj.optString("original_name", ""));
                
                // Extract and register any media encryption keys from the request
                String mediaId = rObj.optString("media_id", "");
                String mediaSecret = rObj.optString("media_secret", "");
                if (!fName.isEmpty() && !mediaId.isEmpty() && !mediaSecret.isEmpty()) {
                    ChatImageHelper.registerMediaEncryption(ctx, fName, mediaId, mediaSecret);
                }
                
                String mediaReqKey = "REQ_MEDIA_" + cleanSenderId + "_" + fName;
                Long lastReqTime = globalDeduplicationMap.get(mediaReqKey);
                // A repeat request for the same file from the same sender within 8 seconds is
                // ignored. nowTime is the time taken at the start of dispatch.
                if (lastReqTime != null && nowTime - lastReqTime < 8000) {
                    return; // Blokir burst kueri ganda pengulangan dalam < 8 detik
                }
                globalDeduplicationMap.put(mediaReqKey, nowTime);
                
                if (!fName.isEmpty()) {
                    // The upload starts only when a non-empty local copy of the file can be found.
                    File srcFile = locateSourceFile(ctx, repo, fName, cleanSenderId);
                    if (srcFile != null && srcFile.exists() && srcFile.length() > 0) {
                        ChatImageHelper.uploadMediaFileViaRelay(ctx, srcFile, fName, cleanSenderId, () -> {
                            android.util.Log.d("SyncRelayManager", "HD requested file uploaded to relay successfully: " + fName);
                        });
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("SyncRelayManager", "SYS_REQ_MEDIA handler error: " + e.getMessage());
            }
            return;
        } else if ("SYS_RESP_IMG_CHUNK".equals(msgType)) {
            // Catat waktu chunk gambar terakhir yang masuk
            com.evdedex.SyncSocketHandler.setLastActiveChunkTime(System.currentTimeMillis());
            try {
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                if (decPl != null && decPl.startsWith("{")) {
                    JSONObject respObj = new JSONObject(decPl);
                    String origName = respObj.getString("original_name");
                    int rIdx = respObj.getInt("chunk_index");
                    int rTotal = respObj.getInt("total_chunks");
                    String b64Data = respObj.getString("chunk_data");
                    
                    byte[] chunkB64Bytes = Base64.decode(b64Data.trim().replace(" ", "+"), Base64.NO_WRAP);
                    // The original sender id, not the normalized one, goes to the chunk assembler.
                    ChatImageHelper.onChunkReceivedFromRelay(ctx, origName, rIdx, rTotal, chunkB64Bytes, senderId);
                }
            } catch (OutOfMemoryError e) {
                // Bebaskan memori setelah kehabisan RAM
                System.gc();
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_MEDIA_READY".equals(msgType)) {
            try {
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                
                String targetPeerId = cleanSenderId;
                String parsedCleanJson = decPl;
                // A "[GRP_ID]:" tag moves the message to that group and needs the group to be
                // ACCEPTED locally. The remaining text is the media JSON.
                if (decPl.contains("[GRP_ID]:")) {
                    int gIdx = decPl.indexOf("[GRP_ID]:");
                    String gPart = decPl.substring(gIdx + 9);
                    if (gPart.contains("|||")) {
                        String[] gParts = gPart.split("\\|\\|\\|", 2);
                        targetPeerId = gParts[0].trim();
                        HashMap<String, String> gCheck = repo.getGroupById(targetPeerId);
                        if (gCheck == null || !"ACCEPTED".equalsIgnoreCase(gCheck.get("status"))) return; // Blocked before ACCEPTED
                        parsedCleanJson = gParts[1];
                    }
                }
                
                String groupContextId = targetPeerId.toUpperCase().startsWith("GRP_") ? targetPeerId : null;
                
                // Register media encryption keys for images, videos, and multi-media
                ChatImageHelper.registerMediaEncryptionFromPayload(ctx, parsedCleanJson);
                
                if (parsedCleanJson != null && parsedCleanJson.startsWith("[JSON_MULTI_MED]:")) {
                    // Perbarui payload pesan MULTI_MEDIA yang sudah tersimpan
                    try {
                        String exactItemCompName = "";
                        try {
                            // 17 is the length of "[JSON_MULTI_MED]:". The first item's original
                            // name, or else its compressed name, identifies the stored message.
                            JSONObject mOutData = new JSONObject(parsedCleanJson.substring(17));
                            org.json.JSONArray itemsArr = mOutData.optJSONArray("items");
                            if (itemsArr != null && itemsArr.length() > 0) {
                                JSONObject itemObj = itemsArr.getJSONObject(0);
                                exactItemCompName = itemObj.optString("original_name", itemObj.optString("compressed_name", ""));
                            }
                        } catch (Exception ignored) {}
                        
                        String multiCleanItem = ChatImageHelper.getCleanFileName(exactItemCompName);
                        // Names shorter than 5 characters are skipped, so a very short LIKE
                        // pattern cannot match an unrelated row.
                        if (multiCleanItem != null && multiCleanItem.length() >= 5) {
                            SQLiteDatabase writeDbScan = repo.getWritableDatabase();
                            // Picks the newest MULTI_MEDIA row for this conversation whose payload
                            // contains the item name. COLLATE NOCASE applies only to the second
                            // peer_id comparison.
                            Cursor mCursor = writeDbScan.rawQuery(
                                "SELECT id FROM chats WHERE (peer_id = ? OR peer_id = ? COLLATE NOCASE) AND msg_type = 'MULTI_MEDIA' AND payload LIKE ? ORDER BY id DESC LIMIT 1",
                                new String[]{getRawStaticUUID(targetPeerId), targetPeerId, "%" + multiCleanItem + "%"}
                            );
                            if (mCursor != null && mCursor.moveToFirst()) {
                                long targetMsgId2 = mCursor.getLong(0);
                                ContentValues val2 = new ContentValues();
                                String pToUpdate = parsedCleanJson;
                                // Group rows get a group tag before the ready payload replaces the
                                // stored one.
                                if (targetPeerId.toUpperCase().startsWith("GRP_") && !pToUpdate.contains("[GRP_ID]:")) {
                                    pToUpdate = "[GRP_ID]:" + targetPeerId + "|||" + pToUpdate;
                                }
                                val2.put("payload", pToUpdate);
                                writeDbScan.update("chats", val2, "id = ?", new String[]{String.valueOf(targetMsgId2)});
                            }
                            if (mCursor != null) mCursor.close();
                        }
                    } catch (Throwable t) { android.util.Log.w("SyncRelayManager", "Update MULTI_MEDIA ready payload notice: " + t.getMessage()); }

                    triggerAutoDownloadForMultiMedia(ctx, parsedCleanJson, cleanSenderId, groupContextId);
                    Intent chatIntent = new Intent("CM_NEW_MESSAGE");
                    chatIntent.setPackage(ctx.getPackageName());
                    chatIntent.putExtra("is_incoming", true);
                    chatIntent.putExtra("sender_id", targetPeerId);
                    ctx.sendBroadcast(chatIntent);
                    return;
                }
                
                if (parsedCleanJson != null && parsedCleanJson.startsWith("{")) {
                    JSONObject rObj = new JSONObject(parsedCleanJson);
                    String mediaType = rObj.optString("media_type", "");
                    String jsonStrData = rObj.optString("extra_data", "");
                    
                    // Register media encryption keys from extra data if present
                    ChatImageHelper.registerMediaEncryptionFromPayload(ctx, jsonStrData);
                    
                    // A single-JSON notice can also wrap a multi-media payload in extra_data. That
                    // payload is written back and auto-downloaded the same way.
                    if ("MULTI_MEDIA".equalsIgnoreCase(mediaType) && jsonStrData.startsWith("[JSON_MULTI_MED]:")) {
                        try {
                            String exactItemCompName = "";
                            try {
                                JSONObject mOutData = new JSONObject(jsonStrData.substring(17));
                                org.json.JSONArray itemsArr = mOutData.optJSONArray("items");
                                if (itemsArr != null && itemsArr.length() > 0) {
                                    JSONObject itemObj = itemsArr.getJSONObject(0);
                                    exactItemCompName = itemObj.optString("original_name", itemObj.optString("compressed_name", ""));
                                }
                            } catch (Exception ignored) {}
                            
                            String multiCleanItem = ChatImageHelper.getCleanFileName(exactItemCompName);
                            if (multiCleanItem != null && multiCleanItem.length() >= 5) {
                                SQLiteDatabase writeDbScan = repo.getWritableDatabase();
                                String rawTarget = getRawStaticUUID(targetPeerId);
                                Cursor mCursor = writeDbScan.rawQuery(
                                    "SELECT id FROM chats WHERE (peer_id = ? OR peer_id = ? COLLATE NOCASE) AND msg_type = 'MULTI_MEDIA' AND payload LIKE ? ORDER BY id DESC LIMIT 1",
                                    new String[]{rawTarget, targetPeerId, "%" + multiCleanItem + "%"}
                                );
                                if (mCursor != null && mCursor.moveToFirst()) {
                                    long targetMsgId2 = mCursor.getLong(0);
                                    ContentValues val2 = new ContentValues();
                                    String pToUpdate = jsonStrData;
                                    if (targetPeerId.toUpperCase().startsWith("GRP_") && !pToUpdate.contains("[GRP_ID]:")) {
                                        pToUpdate = "[GRP_ID]:" + targetPeerId + "|||" + pToUpdate;
                                    }
                                    val2.put("payload", pToUpdate);
                                    writeDbScan.update("chats", val2, "id = ?", new String[]{String.valueOf(targetMsgId2)});
                                }
                                if (mCursor != null) mCursor.close();
                            }
                        } catch (Throwable t) { android.util.Log.w("SyncRelayManager", "Update MULTI_MEDIA extraData notice: " + t.getMessage()); }

                        triggerAutoDownloadForMultiMedia(ctx, jsonStrData, cleanSenderId, groupContextId);
                        Intent chatIntent = new Intent("CM_NEW_MESSAGE");
                        chatIntent.setPackage(ctx.getPackageName());
                        chatIntent.putExtra("is_incoming", true);
                        chatIntent.putExtra("sender_id", targetPeerId);
                        ctx.sendBroadcast(chatIntent);
                        return;
                    }
                    
                    String origN = rObj.optString("original_name", "");
                    String compN = rObj.optString("compressed_name", "");
                    long acquiredFileSize = rObj.optLong("file_size", 0);
                    
                    String cleanO = ChatImageHelper.getCleanFileName(origN);
                    String cleanC = ChatImageHelper.getCleanFileName(compN);
                    
                    // Both the clean original name and the clean compressed name are marked ready,
                    // because a stored row may refer to either one.
                    repo.markMediaAsReady(targetPeerId, cleanO, acquiredFileSize);
                    repo.markMediaAsReady(targetPeerId, cleanC, acquiredFileSize);
                    
                    // Also mark media as ready under the sender's own id (only if it is NOT group)
                    if (groupContextId == null) {
                        repo.markMediaAsReady(cleanSenderId, cleanO, acquiredFileSize);
                        repo.markMediaAsReady(cleanSenderId, cleanC, acquiredFileSize);
                    }
                    
                    Intent chatIntent = new Intent("CM_NEW_MESSAGE");
                    chatIntent.setPackage(ctx.getPackageName());
                    chatIntent.putExtra("is_incoming", true);
                    chatIntent.putExtra("sender_id", targetPeerId);
                    ctx.sendBroadcast(chatIntent);
                    
                    // Prefers the compressed name. The original is requested only when no
                    // non-empty local copy exists yet.
                    String targetAutoKill = !cleanC.isEmpty() ? cleanC : cleanO;
                    if (!targetAutoKill.isEmpty()) {
                        // Cek apakah file ini sudah ada di penyimpanan lokal sebelum meminta download
                        File localFileCheck = ChatHistoryHelper.findLocalFile(ctx, null, targetAutoKill);
                        if (localFileCheck != null && localFileCheck.exists() && localFileCheck.length() != 0) {
                            return; // Sudah tersimpan lokal, batalkan auto download
                        }

                        String sName = "Peer Friend";
                        HashMap<String, String> pInfo = repo.getContactById(cleanSenderId);
                        if (pInfo != null) sName = GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(pInfo.get("name")));
                        SyncRelayFileHelper.requestOriginalImageWithGroupFallback(ctx, targetAutoKill, cleanSenderId, groupContextId, sName);
                        return;
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("SyncRelayManager", "SYS_MEDIA_READY error: " + e.getMessage());
            }
            return;
        } else if ("SYS_CHAT_READ".equals(msgType)) {
            String myDevId = DeviceHelper.getDeviceID(ctx);
            String readPayload = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
            // Unlike other branches, any empty decryption falls back to the raw payload here, even
            // when it is an envelope.
            if (readPayload == null || readPayload.trim().isEmpty()) readPayload = finalPayload;
            
            boolean isGrpRead = applyGroupReadReceiptIfAny(ctx, repo, readPayload, cleanSenderId, myDevId);
            // A read receipt that is not a group receipt marks every one of this device's messages
            // to the sender as read.
            if (!isGrpRead) {
                if (repo != null) {
                    repo.markMyMessagesAsReadByPeer(cleanSenderId, myDevId);
                }
                Intent intentStatus = new Intent("CM_CHAT_STATUS_UPDATE");
                intentStatus.setPackage(ctx.getPackageName());
                intentStatus.putExtra("sender_id", cleanSenderId);
                ctx.sendBroadcast(intentStatus);
            }
            return;
        } else if ("SYS_DELIVERED".equals(msgType)) {
            String myDevId = DeviceHelper.getDeviceID(ctx);
            String deliveredPayload = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
            if ((deliveredPayload == null || deliveredPayload.trim().isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) deliveredPayload = finalPayload;
            
            // A group receipt is fully handled by the helper. Otherwise all of this device's
            // messages to the sender are marked delivered.
            boolean isGrpReceipt = applyGroupDeliveryReceiptIfAny(ctx, repo, deliveredPayload, cleanSenderId, myDevId);
            if (isGrpReceipt) {
                return;
            }
            
            if (repo != null) {
                repo.markMyMessagesAsDelivered(cleanSenderId, myDevId);
            }
            
            Intent intentChatRefresh = new Intent("CM_NEW_MESSAGE");
            intentChatRefresh.setPackage(ctx.getPackageName());
            intentChatRefresh.putExtra("is_incoming", false);
            ctx.sendBroadcast(intentChatRefresh);
            
            // Broadcast chat status update for this peer
            NetworkHelper.broadcastChatStatus(ctx, cleanSenderId);
            return;
        } else if ("POKE".equals(msgType)) {
            // Creates the contact row if needed before the poke is stored under the sender's id.
            SyncMessageHandler.ensurePeerContactExists(ctx, repo, senderId, cleanSenderId);
            String pokeTargetId = cleanSenderId;
            String decPayload = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
            if ((decPayload == null || decPayload.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPayload = finalPayload;
            
            // When this poke is already stored, only the delivery receipt is sent again.
            if (repo.isChatExistsWithTimestamp(pokeTargetId, cleanSenderId, decPayload, originalCreatedAt, exactTimestamp)) {
                sendDeliveredReceipt(ctx, senderId, null, decPayload);
                return;
            }
            
            String activePeerId = getRawStaticUUID(com.evdedex.SyncService.activeChatPeerId);
            boolean pokeChatOpen = com.evdedex.SyncService.isAppInForeground && !activePeerId.isEmpty() && activePeerId.equalsIgnoreCase(pokeTargetId);
            // Read status is 2 when the sender's chat is open in the foreground, and 1 otherwise.
            int pokeReadStatus = pokeChatOpen ? 2 : 1;
            repo.saveChatWithStatusAndTimestamp(pokeTargetId, cleanSenderId, "POKE", decPayload, "", pokeReadStatus, originalCreatedAt, exactTimestamp);
            sendDeliveredReceipt(ctx, senderId, null, decPayload);
            MainActivity.hasUnseenChats = true;
            
            Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
            intentUpdate.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(intentUpdate);
            
            Intent intentUpChat = new Intent("CM_NEW_MESSAGE");
            intentUpChat.setPackage(ctx.getPackageName());
            intentUpChat.putExtra("is_incoming", true);
            intentUpChat.putExtra("incoming_saved", true);
            intentUpChat.putExtra("msg_type", "POKE");
            intentUpChat.putExtra("sender_id", pokeTargetId);
            ctx.sendBroadcast(intentUpChat);
            
            // Chat sedang terbuka: cukup putar suara poke tanpa alert
            if (pokeChatOpen) {
                SoundManager.playPokeSound(ctx);
                return;
            }
            
            String sName = "Peer Friend";
            HashMap<String, String> pInfo = repo.getContactById(cleanSenderId);
            if (pInfo != null) sName = GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(pInfo.get("name")));
            SyncMessageHandler.showVisualAlert(ctx, repo, "Poke from " + sName, "\ud83d\udc49 Poked you!", "CHATS", pokeTargetId);
            return;
        } else if (!"TEXT".equals(msgType) && !"IMAGE".equals(msgType) && !"MEDIA".equals(msgType) && !"VOICE".equals(msgType) && !"DOCUMENT".equals(msgType) && !"MULTI_MEDIA".equals(msgType)) {
            return;
        }
        
        String decryptedPayload = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
        if (decryptedPayload == null || decryptedPayload.isEmpty()) {
            // A group envelope that cannot be decrypted yet is queued, and the sender key is
            // requested. If the envelope lacks its group or sender id, the relay copy is not
            // acked.
            if (GroupSenderKeyManager.isGroupEnvelope(finalPayload)) {
                String encryptedGroupId = GroupSenderKeyManager.getGroupIdFromEnvelope(finalPayload);
                String encryptedSenderId = GroupSenderKeyManager.getSenderIdFromEnvelope(finalPayload);
                if (encryptedGroupId != null && encryptedSenderId != null) {
                    GroupSenderKeyManager.storePendingEnvelope(ctx, encryptedGroupId, encryptedSenderId, msgType, originalCreatedAt, finalPayload);
                    try { GroupSenderKeyManager.requestSenderKey(ctx, encryptedGroupId, encryptedSenderId); } catch (Throwable ignored) { }
                } else if (ackAllowed != null) {
                    ackAllowed[0] = false;
                }
                return;
            }
            if (SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) {
                // A Signal envelope, or any secure envelope from a peer with a session, is queued
                // for later. Chat types also ask for a fallback. Any other secure envelope is left
                // unacked.
                if (SignalProtocolManager.isSignalEnvelope(finalPayload) || SignalProtocolManager.hasSession(ctx, cleanSenderId)) {
                    SignalProtocolManager.storePendingEnvelope(ctx, cleanSenderId, msgType, originalCreatedAt, finalPayload);
                    if (isSignalChatPayloadType(msgType)) {
                        SignalProtocolManager.forceFallbackForChat(ctx, cleanSenderId);
                    }
                } else if (ackAllowed != null) {
                    ackAllowed[0] = false;
                }
                return;
            }
            // A payload that is not an envelope at all is stored as plain text.
            decryptedPayload = finalPayload;
        }
        if (decryptedPayload != null && decryptedPayload.contains("[Message Corrupted / Integrity Failed]")) {
            // The integrity-failure marker is replaced with a red HTML warning, and that warning
            // is what gets stored.
            decryptedPayload = "<font color='#EF4444'><i>[Security Warning: Message integrity check failed / Tampered]</i></font>";
        }
        if (decryptedPayload == null || decryptedPayload.isEmpty()) return;
        String finalSenderId = cleanSenderId;
        
        String groupIdCheck = null;
        try {
            // A "[GRP_ID]:<group>|||" tag makes the group the conversation id. cleanSenderId is
            // still recorded as the author.
            if (decryptedPayload.contains("[GRP_ID]:")) {
                int gIdx = decryptedPayload.indexOf("[GRP_ID]:");
                String gPart = decryptedPayload.substring(gIdx + 9);
                if (gPart.contains("|||")) {
                    groupIdCheck = gPart.split("\\|\\|\\|")[0].trim();
                    finalSenderId = groupIdCheck;
                }
            }
        } catch (Exception ignored) {}

        if (groupIdCheck != null) {
            // Pesan grup hanya diproses jika status grup lokal ACCEPTED
            HashMap<String, String> gCheck = repo.getGroupById(groupIdCheck);
            // A group message is dropped unless the group is ACCEPTED locally; the relay copy is
            // still acked.
            if (gCheck == null || !"ACCEPTED".equalsIgnoreCase(gCheck.get("status"))) {
                return;
            }
        } else {
            // Pastikan kontak pengirim ada di database lokal
            SyncMessageHandler.ensurePeerContactExists(ctx, repo, senderId, cleanSenderId);
        }
        
        // Strip front-end display tag before checking duplicate retry or registering crypto keys
        String strippedPayload = ChatTextHelper.stripAutoDestroyTag(decryptedPayload);
        ChatImageHelper.registerMediaEncryptionFromPayload(ctx, strippedPayload);
        
        // A row that already exists is not inserted again. Thumbnails and media downloads still
        // run for it, the chat is refreshed and the receipt is re-sent.
        if (repo.isChatExistsWithTimestamp(finalSenderId, cleanSenderId, decryptedPayload, originalCreatedAt, exactTimestamp)) {
            // Sudah pernah di-insert. Jalankan download thumbnail dan auto-dl untuk file media untuk menambal media lama
            extractAndSaveThumbnailLocally(ctx, strippedPayload);
            if ("VOICE".equalsIgnoreCase(msgType)) {
                try {
                    extractAndSaveEmbeddedVoiceLocally(ctx, repo, strippedPayload, finalSenderId, cleanSenderId);
                } catch (Throwable ignored) {}
            } else if ("IMAGE".equalsIgnoreCase(msgType) || "MEDIA".equalsIgnoreCase(msgType)) {
                triggerAutoDownloadForReceivedImageOrVideo(ctx, strippedPayload, cleanSenderId, groupIdCheck);
            } else if ("MULTI_MEDIA".equalsIgnoreCase(msgType)) {
                triggerAutoDownloadForMultiMedia(ctx, strippedPayload, cleanSenderId, groupIdCheck);
            }
            Intent intentUpChat = new Intent("CM_NEW_MESSAGE");
            intentUpChat.setPackage(ctx.getPackageName());
            intentUpChat.putExtra("is_incoming", true);
            intentUpChat.putExtra("sender_id", finalSenderId);
            ctx.sendBroadcast(intentUpChat);

            // Tetap kirim delivered receipt supaya relay tahu pesan sudah tersimpan lokal
            sendDeliveredReceipt(ctx, senderId, groupIdCheck, decryptedPayload);
            return; 
        }

        extractAndSaveThumbnailLocally(ctx, strippedPayload);
        // Ekstrak pesan suara yang tersemat di payload
        if ("VOICE".equalsIgnoreCase(msgType)) {
            try {
                extractAndSaveEmbeddedVoiceLocally(ctx, repo, strippedPayload, finalSenderId, cleanSenderId);
            } catch (Throwable ignored) {}
        } else if ("IMAGE".equalsIgnoreCase(msgType) || "MEDIA".equalsIgnoreCase(msgType)) {
            triggerAutoDownloadForReceivedImageOrVideo(ctx, strippedPayload, cleanSenderId, groupIdCheck);
        } else if ("MULTI_MEDIA".equalsIgnoreCase(msgType)) {
            triggerAutoDownloadForMultiMedia(ctx, strippedPayload, cleanSenderId, groupIdCheck);
        }
        
        String normActive = getRawStaticUUID(com.evdedex.SyncService.activeChatPeerId);
        // The chat counts as open only when the app is in the foreground and the active
        // conversation matches this one.
        boolean isChatOpen = com.evdedex.SyncService.isAppInForeground && !normActive.isEmpty() && normActive.equalsIgnoreCase(finalSenderId);
        int initialReadStatus = isChatOpen ? 2 : 1;
        boolean shouldPlayNotif = !isChatOpen;
        
        // Save exactly ONCE with the correct read_status
        repo.saveChatWithStatusAndTimestamp(finalSenderId, cleanSenderId, msgType, decryptedPayload, "", initialReadStatus, originalCreatedAt, exactTimestamp);
        
        // Tandai unread
        if (groupIdCheck != null) {
            MainActivity.hasUnseenGroups = true;
        } else {
            MainActivity.hasUnseenChats = true;
        }
        
        // Broadcast refresh UI list
        Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
        intentUpdate.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intentUpdate);
        
        Intent intentUpChat = new Intent("CM_NEW_MESSAGE");
        intentUpChat.setPackage(ctx.getPackageName());
        intentUpChat.putExtra("is_incoming", true);
        intentUpChat.putExtra("incoming_saved", true);
        intentUpChat.putExtra("msg_type", msgType);
        intentUpChat.putExtra("sender_id", finalSenderId);
        ctx.sendBroadcast(intentUpChat);
        
        // Kirim delivered receipt ke relay
        sendDeliveredReceipt(ctx, senderId, groupIdCheck, decryptedPayload);

        // Jika chat sedang terbuka, langsung kirimkan read receipt background
        if (initialReadStatus == 2) {
            new Thread(() -> {
                NetworkHelper.sendReceiptFast(ctx, senderId, "SYS_CHAT_READ", "");
            }).start();
        }
        
        // Tampilkan Visual Alert in-app / status bar notif
        if (shouldPlayNotif) {
            // A missing contact leaves the placeholder "Group Member" as the display name.
            String sName = "Group Member";
            HashMap<String, String> pInfo = repo.getContactById(cleanSenderId);
            if (pInfo != null) sName = GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(pInfo.get("name")));
            
            boolean msgIsBroadcast = ChatTextHelper.isBroadcastMessage(strippedPayload);
            String alertTitle = groupIdCheck != null ? "Group Chat Message" : "New Message from " + sName;
            String alertBody = "";
            if (msgIsBroadcast) {
                alertTitle = "Broadcast from " + sName;
                alertBody = "Broadcast Message";
            } else {
                if ("IMAGE".equalsIgnoreCase(msgType)) {
                    alertBody = "Photo Message";
                } else if ("MEDIA".equalsIgnoreCase(msgType)) {
                    // MEDIA counts as video when the lower-cased payload names an mp4, 3gp or mkv
                    // file or has is_video true. Anything else is labelled audio.
                    String pLower = strippedPayload != null ? strippedPayload.toLowerCase() : "";
                    if (pLower.contains(".mp4") || pLower.contains(".3gp") || pLower.contains(".mkv") || pLower.contains("\"is_video\":true")) {
                        alertBody = "Video Message";
                    } else {
                        alertBody = "Audio Message";
                    }
                } else if ("VOICE".equalsIgnoreCase(msgType)) {
                    alertBody = "Voice Message";
                } else if ("DOCUMENT".equalsIgnoreCase(msgType)) {
                    alertBody = "Document Message";
                } else if ("MULTI_MEDIA".equalsIgnoreCase(msgType)) {
                    alertBody = "Multiple Media Files";
                } else {
                    alertBody = "Text Message";
                }
            }

            String targetChatType = groupIdCheck != null ? "GROUPS" : "CHATS";
            SyncMessageHandler.showVisualAlert(ctx, repo, alertTitle, alertBody, targetChatType, finalSenderId);
        }
    }

    /**
     * Compares canonical paths, which resolve "..", and adds a trailing separator, so
     * "/data/files2/x" does not count as inside "/data/files". An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File target) {
        try {
            String base = dir.getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * True only when the stored creator_id and the sender normalize to the same id, ignoring case.
     * A missing group or creator gives false.
     */
    private static boolean isGroupCreator(LocalRepo repo, String groupId, String senderId) {
        if (repo == null || groupId == null || senderId == null) return false;
        HashMap<String, String> g = repo.getGroupById(groupId.trim());
        String creatorId = g != null ? g.get("creator_id") : null;
        return creatorId != null && getRawStaticUUID(creatorId).equalsIgnoreCase(getRawStaticUUID(senderId));
    }

    public static File locateSourceFile(Context context, LocalRepo repo, String originalName, String targetId) {
        return SyncRelayFileHelper.locateSourceFile(context, repo, originalName, targetId);
    }

    // Checks whether both users are members of at least one common group.
    private static boolean isPeerInAnyGroup(LocalRepo repo, String myId, String notifId) {
        // A missing or empty id gives false. Each group costs one member query, and membership
        // uses exact string matches.
        if (repo == null || myId == null || notifId == null) return false;
        if (myId.isEmpty() || notifId.isEmpty()) return false;
        try {
            java.util.ArrayList<java.util.HashMap<String, String>> groups = repo.getAllGroups();
            if (groups == null) return false;
            for (java.util.HashMap<String, String> group : groups) {
                String gid = group != null ? group.get("group_id") : null;
                if (gid == null) continue;
                java.util.ArrayList<String> members = repo.getGroupMembers(gid);
                if (members != null && members.contains(myId) && members.contains(notifId)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }


    /**
     * Together with the methods below, these forward unchanged to SyncRelayFileHelper, so callers
     * of this class can use its file handling.
     */
    public static void extractAndSaveThumbnailLocally(Context context, String payloadJson) {
        SyncRelayFileHelper.extractAndSaveThumbnailLocally(context, payloadJson);
    }
    public static void extractAndSaveEmbeddedVoiceLocally(Context context, LocalRepo repo, String payloadJson, String targetId) {
        SyncRelayFileHelper.extractAndSaveEmbeddedVoiceLocally(context, repo, payloadJson, targetId);
    }

    public static void extractAndSaveEmbeddedVoiceLocally(Context context, LocalRepo repo, String payloadJson, String myUUID, String senderUUID) {
        SyncRelayFileHelper.extractAndSaveEmbeddedVoiceLocally(context, repo, payloadJson, myUUID, senderUUID);
    }
    public static void triggerAutoDownloadForReceivedImageOrVideo(Context context, String payload, String targetId) {
        SyncRelayFileHelper.triggerAutoDownloadForReceivedImageOrVideo(context, payload, targetId);
    }
    public static void triggerAutoDownloadForReceivedImageOrVideo(Context context, String payload, String broadcastSender, String targetPeerId) {
        SyncRelayFileHelper.triggerAutoDownloadForReceivedImageOrVideo(context, payload, broadcastSender, targetPeerId);
    }

    public static void triggerAutoDownloadForMultiMedia(Context context, String payload, String targetId) {
        SyncRelayFileHelper.triggerAutoDownloadForMultiMedia(context, payload, targetId);
    }

    public static void triggerAutoDownloadForMultiMedia(Context context, String payload, String broadcastSender, String targetPeerId) {
        SyncRelayFileHelper.triggerAutoDownloadForMultiMedia(context, payload, broadcastSender, targetPeerId);
    }


    /**
     * Replays Signal envelopes queued by the dispatcher for this sender. Each one is taken from
     * the queue, its dedup keys are cleared so the 15 second guard does not drop the replay, and
     * it is dispatched without a relay id or ack.
     */
    public static void handlePendingSignalEnvelopes(Context context, String senderDeviceId) {
        if (context == null || senderDeviceId == null) return;
        LocalRepo repo = LocalRepo.getInstance(context);
        java.util.List<SignalProtocolManager.PendingSignalEnvelope> queued =
                SignalProtocolManager.takePendingEnvelopes(context, senderDeviceId);
        for (SignalProtocolManager.PendingSignalEnvelope item : queued) {
            if (item == null || item.envelope == null || item.envelope.isEmpty()) continue;
            clearDedupFor(senderDeviceId, item.type, item.envelope);
            handleDispatchedTierMessage(context, repo, senderDeviceId, item.type, item.envelope, item.createdAt);
        }
    }

    /**
     * The group version of the replay, for envelopes held back until this group's sender key
     * arrived.
     */
    public static void handlePendingGroupEnvelopes(Context context, String groupId, String senderDeviceId) {
        if (context == null || groupId == null || senderDeviceId == null) return;
        LocalRepo repo = LocalRepo.getInstance(context);
        java.util.List<GroupSenderKeyManager.PendingEnvelope> queued =
                GroupSenderKeyManager.takePendingEnvelopes(context, groupId, senderDeviceId);
        for (GroupSenderKeyManager.PendingEnvelope item : queued) {
            if (item == null || item.envelope == null || item.envelope.isEmpty()) continue;
            clearDedupFor(senderDeviceId, item.type, item.envelope);
            handleDispatchedTierMessage(context, repo, senderDeviceId, item.type, item.envelope, item.createdAt);
        }
    }

    /**
     * Rebuilds the two dedup keys the dispatcher writes, "<sender>_<type>_<hash>" and
     * "<sender>_<type>", and removes them.
     */
    private static void clearDedupFor(String senderDeviceId, String type, String body) {
        if (senderDeviceId == null || type == null || body == null) return;
        String sender = getRawStaticUUID(senderDeviceId).toLowerCase().trim();
        if (sender.isEmpty()) return;
        globalDeduplicationMap.remove(sender + "_" + type + "_" + body.hashCode());
        globalDeduplicationMap.remove(sender + "_" + type);
    }

    public static void sendAckToServer(Context context, okhttp3.OkHttpClient client, String myUUID, String cmds, String relayToken, AtomicBoolean isPollingActive) {
        // An empty id list releases the polling flag without sending anything.
        if (cmds == null || cmds.trim().isEmpty()) { if (isPollingActive != null) isPollingActive.set(false); return; }
        
        // Menjamin tidak ada koma berlebih di ujung (trailing comma)
        String fileIds = cmds.trim();
        // Trailing commas are stripped; for example, "a,b,," becomes "a,b".
        while (fileIds.endsWith(",")) {
            fileIds = fileIds.substring(0, fileIds.length() - 1).trim();
        }
        
        if (fileIds.isEmpty()) { if (isPollingActive != null) isPollingActive.set(false); return; }

        RequestBody ackBody = SecurityHelper.getSignedFormBodyBuilder(context, myUUID)
                .add("action", "ack")
                .add("dev_id", myUUID)
                .add("relay_token", relayToken != null ? relayToken : "")
                .add("file_ids", fileIds) 
                .build();
        
        Request ackReq = new Request.Builder().url("https://relay.example/p2pchat/p2p_chat.php").post(ackBody).build();
        
        client.newCall(ackReq).enqueue(new Callback() {
            @Override 
            public void onFailure(Call call, IOException e) { 
                if (isPollingActive != null) isPollingActive.set(false); 
            }
            @Override 
            public void onResponse(Call call, Response response) { 
                // Every response, successful or not, is closed and releases the flag. When a
                // transfer is active, another poll starts right away.
                response.close(); 
                if (isPollingActive != null) isPollingActive.set(false); 
                if (SyncService.isTransferOrChunkActive()) SyncService.forceTriggerPolling(); 
            }
        });

    }


    /**
     * Retries every peer, skips the 15 second throttle but honours backoff, with a 25 second
     * minimum message age.
     */
    public static void forceAttemptDeliverPendingChats(Context context, LocalRepo repo) {
        attemptDeliverPendingChatsInternal(context, repo, null, false, true, -1L);
    }

    /**
     * Retries one peer, skipping both the throttle and backoff, with a 3 second minimum message
     * age.
     */
    public static void forceAttemptDeliverPendingChatsForPeer(Context context, LocalRepo repo, String targetDevId) {
        attemptDeliverPendingChatsInternal(context, repo, normalizeId(targetDevId), true, true, -1L);
    }
    /**
     * Immediate retry for a peer, with the minimum pending age overridden to zero.
     */
    public static void forceAttemptDeliverPendingChatsForPeerNow(Context context, LocalRepo repo, String targetDevId) {
        attemptDeliverPendingChatsInternal(context, repo, normalizeId(targetDevId), true, true, 0L);
    }

    /**
     * Expires pending messages (at most once every 30 seconds):
     * - group deliveries and pending chats older than 24 hours are marked expired,
     *   the chat status is broadcast and the sender is shown a one-time warning.
     */
    public static void sweepExpiredPendingMessages(Context context, LocalRepo repo) {
        if (context == null || repo == null) return;
        long now = System.currentTimeMillis();
        if (now - lastPendingSweepMs < 30_000L) return;
        lastPendingSweepMs = now;
        // 24 hours is 86,400,000 ms.
        final long PENDING_TTL_MS = 24L * 60L * 60L * 1000L;
        // The prefs hold one flag per alert key, so each warning is shown once until its flag is
        // removed.
        android.content.SharedPreferences prefs = context.getSharedPreferences("evdedex_pending_expiry_notified", Context.MODE_PRIVATE);
        long groupCutoffMs = now - PENDING_TTL_MS;
        java.util.ArrayList<java.util.HashMap<String, String>> expiredGroupRows = repo.getExpiredGroupDeliveries(groupCutoffMs);
        for (java.util.HashMap<String, String> dr : expiredGroupRows) {
            if (dr == null) continue;
            try {
                long id = Long.parseLong(dr.get("id"));
                // Only rows this call actually marks as expired go on to a status broadcast and
                // the one-time alert.
                if (!repo.markGroupDeliveryExpired(id)) continue;
                String groupId = dr.get("group_id");
                String msgId = dr.get("msg_id");
                String recipientRaw = dr.get("peer_id");
                if (groupId != null) NetworkHelper.broadcastChatStatus(context, groupId);
                // The group alert key combines message id and recipient, so each undelivered
                // recipient is warned about once.
                String notifKey = "expired_grp_" + msgId + "_" + recipientRaw;
                if (!prefs.getBoolean(notifKey, false)) {
                    prefs.edit().putBoolean(notifKey, true).apply();
                    SyncMessageHandler.showVisualAlert(context.getApplicationContext(), repo, "Message not delivered", "Message not delivered: a group recipient was offline for more than 72 hours.", null, null);
                }
            } catch (Throwable ignored) {}
        }
        java.util.ArrayList<java.util.HashMap<String, String>> rows = repo.getAllPendingMessages();
        if (rows == null || rows.isEmpty()) return;
        java.util.HashSet<String> expiredPeers = new java.util.HashSet<>();
        for (java.util.HashMap<String, String> row : rows) {
            if (row == null) continue;
            String idStr = row.get("id");
            String createdAtStr = row.get("created_at");
            if (idStr == null || createdAtStr == null) continue;
            try {
                long rowId = Long.parseLong(idStr);
                String rowPeer = row.get("peer_id");
                if (rowPeer != null) {
                    String upperPeer = rowPeer.trim().toUpperCase(java.util.Locale.US);
                    if (upperPeer.startsWith("GRP_")) {
                        // Group rows tracked per recipient are expired through the group delivery records.
                        try {
                            // Group rows that have per-recipient delivery records are handled in
                            // the loop above, so they are skipped here.
                            if (repo.hasGroupDeliveryRecords(rowId)) continue;
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}
            long createdAtMs = ChatHistoryHelper.parseCreatedAt(createdAtStr);
            // A created_at that cannot be parsed (0 or less) never expires.
            if (createdAtMs <= 0) continue;
            if (now - createdAtMs < PENDING_TTL_MS) continue;
            try {
                repo.markPendingExpired(Long.parseLong(idStr));
                String peerRaw = row.get("peer_id");
                if (peerRaw != null && !peerRaw.trim().isEmpty()) expiredPeers.add(peerRaw.trim());
            } catch (Throwable ignored) {}
        }
        // Each affected peer gets a status broadcast. Its alert shows only while the expired_ flag
        // is not set, and the delivery scan removes that flag once the peer is online again.
        for (String peerDevId : expiredPeers) {
            NetworkHelper.broadcastChatStatus(context, peerDevId);
            String notifKey = "expired_" + getRawStaticUUID(peerDevId);
            if (!prefs.getBoolean(notifKey, false)) {
                prefs.edit().putBoolean(notifKey, true).apply();
                SyncMessageHandler.showVisualAlert(context.getApplicationContext(), repo, "Message not delivered", "Message not delivered: recipient was offline for more than 24 hours.", null, null);
            }
        }
    }
    /**
     * Takes the text from the first '{' to the last '}' and parses it. For example,
     * "[GRP_ID]:g|||{"a":1}" gives {"a":1}. Returns null when no object exists or parsing fails.
     */
    private static org.json.JSONObject extractJSONObjectFromPayload(String payloadJson) {
        if (payloadJson == null) return null;
        int startIndex = payloadJson.indexOf('{');
        int endIndex = payloadJson.lastIndexOf('}');
        if (startIndex < 0 || endIndex <= startIndex) return null;
        try {
            return new org.json.JSONObject(payloadJson.substring(startIndex, endIndex + 1));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Resends the message row with no direct address (null ip, port 0), then announces media ready
     * again for the attached file.
     */
    private static void resendPendingMedia(Context context, LocalRepo repo, String targetDevId, String realType, String payloadJson, File sourceFile, long msgId) {
        AppPanels.recordPeerOnline(targetDevId);
        NetworkHelper.sendDirectP2PMsg(context, null, 0, targetDevId, realType, payloadJson, null, msgId, true);

        org.json.JSONObject obj = extractJSONObjectFromPayload(payloadJson);
        String originalName = "";
        // Names and sizes come from the payload JSON when present. Otherwise the file's own name
        // and length are used.
        long originalSize = sourceFile.length();
        String caption = "";

        if (obj != null) {
            originalName = obj.optString("original_name", "");
            originalSize = obj.optLong("original_size", originalSize);
            caption = obj.optString("caption", "");
        }

        if (originalName.trim().isEmpty()) {
            originalName = sourceFile.getName();
        }
        String compressedName = obj != null ? obj.optString("compressed_name", originalName) : originalName;

        // Any type outside the four listed is announced as MEDIA.
        String cleanType = "MEDIA";
        if ("IMAGE".equalsIgnoreCase(realType)) cleanType = "IMAGE";
        else if ("VOICE".equalsIgnoreCase(realType)) cleanType = "VOICE";
        else if ("DOCUMENT".equalsIgnoreCase(realType)) cleanType = "DOCUMENT";
        else if ("MULTI_MEDIA".equalsIgnoreCase(realType)) cleanType = "MULTI_MEDIA";

        ChatTransmissionManager.broadcastMediaReadyAfterUpload(
                context.getApplicationContext(), repo, DeviceHelper.getDeviceID(context), targetDevId, sourceFile,
                originalName, originalName, compressedName, sourceFile.length(), originalSize, cleanType, caption
        );
    }

    /**
     * The regular path: throttled to once every 15 seconds, honours backoff and uses a 25 second
     * minimum message age.
     */
    public static void attemptDeliverPendingChats(Context context, LocalRepo repo) {
        attemptDeliverPendingChatsInternal(context, repo, null, false, false, -1L);
    }

    private static void attemptDeliverPendingChatsInternal(Context context, LocalRepo repo, String onlyPeerId,
            boolean ignoreBackoff, boolean forceCheck) {
        attemptDeliverPendingChatsInternal(context, repo, onlyPeerId, ignoreBackoff, forceCheck, -1L);
    }

    private static void attemptDeliverPendingChatsInternal(Context context, LocalRepo repo, String onlyPeerId, boolean ignoreBackoff, boolean forceCheck, long minAgeOverrideMs) {
        long now = System.currentTimeMillis();

        // Proactively expire and finalize any timed-out pending items in the local database
        SyncRelayManager.sweepExpiredPendingMessages(context, repo);

        if (!forceCheck && (now - lastPendingDeliveryCheckTime < 15000)) {
            return;
        }
        // The stamp is set before any work is queued, so a scan that later fails still holds off
        // the next one for 15 seconds.
        lastPendingDeliveryCheckTime = now;

        long minAge;
        // A minimum age of 0 or more wins. Otherwise it is 3 seconds when ignoring backoff and 25
        // seconds when not.
        if (minAgeOverrideMs >= 0) {
            minAge = minAgeOverrideMs;
        } else {
            minAge = ignoreBackoff ? 3000 : 25000; // 3 seconds if ignoreBackoff, else 25 seconds
        }

        pendingDeliveryExecutor.submit(() -> {
            try {
                // A null repo fails here, and the outer catch ignores it.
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
                    // When a single peer is requested, normalized ids are compared exactly,
                    // including case.
                    if (onlyPeerId != null && !onlyPeerId.equals(friendId)) continue;

                    if (friendId != null && friendId.toUpperCase().startsWith("GRP_")) {
                        // Handle pending group messages
                        ArrayList<HashMap<String, String>> gPendingMsgs = repo.getPendingMessages(friendId);
                        if (gPendingMsgs != null) {
                            for (HashMap<String, String> gm : gPendingMsgs) {
                                long localId = Long.parseLong(gm.get("id"));
                                String createdAtStr = gm.get("created_at");
                                long createdAtEpoch = ChatHistoryHelper.parseCreatedAt(createdAtStr);
                                // A row whose created_at cannot be parsed skips the age gate.
                                if (createdAtEpoch > 0) {
                                    if (now - createdAtEpoch < minAge) {
                                        continue;
                                    }
                                }
                                String payload = gm.get("payload");
                                String gAttachPath = gm.get("attachment_path");
                                boolean hasAttach = gAttachPath != null && !gAttachPath.isEmpty();
                                if (payload != null) {
                                    // A row marked is_ready false that has no attachment is not
                                    // ready to send. In the group path, a row without a payload is
                                    // skipped too.
                                    boolean isReady = !(payload.contains("\"is_ready\":false") || payload.contains("\"is_ready\": false"));
                                    if (!isReady && !hasAttach) {
                                        continue; // Skip messages that are not ready yet and have no attachment
                                    }
                                } else {
                                    continue;
                                }

                                // The claim is made under the set's lock, so a concurrent scan or
                                // callback cannot send the same row twice.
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
                                    // Group messages start the clock when first seen and bump the retry count only when a send goes ahead
                                    if (lastAttempt == null || now - lastAttempt < requiredBackoffMs) {
                                        if (lastAttempt == null) {
                                            pendingLastAttemptTimeMap.put(localId, now);
                                            pendingRetryCountMap.put(localId, 1);
                                        }
                                        synchronized(inFlightRetryLocalIds) { inFlightRetryLocalIds.remove(localId); }
                                        continue;
                                    }
                                    pendingRetryCountMap.put(localId, retryCount + 1);
                                } else {
                                    // Ignoring backoff still raises the count, so later regular
                                    // scans wait longer.
                                    pendingRetryCountMap.put(localId, pendingRetryCountMap.containsKey(localId) ? pendingRetryCountMap.get(localId) + 1 : 1);
                                }
                                pendingLastAttemptTimeMap.put(localId, now);

                                final String fGrpId = friendId;
                                final String fMsgType = gm.get("msg_type");
                                final String fPayload = payload;
                                final String fAttachPath = gm.get("attachment_path");
                                final java.io.File fAttachFile = (fAttachPath != null && !fAttachPath.isEmpty()) ? new java.io.File(fAttachPath) : null;
                                try {
                                    // The group send is synchronous here, so the finally block
                                    // releases the claim once it returns, even if it throws.
                                    com.evdedex.ChatTransmissionManager.broadcastChatMessageToTarget(context, repo, com.evdedex.DeviceHelper.getDeviceID(context), fGrpId, fMsgType, fPayload, fAttachFile, localId);
                                } finally {
                                    synchronized(inFlightRetryLocalIds) { inFlightRetryLocalIds.remove(localId); }
                                }
                            }
                        }
                        continue;
                    }

                    if (repo != null && repo.isPeerBlocked(friendId)) continue;

                    // Clear the expiry-notified flag once the peer is reachable again
                    if (repo.hasPendingMessages(friendId) && NetworkHelper.isPeerKnownOnlineForRelay(friendId)) {
                       context.getSharedPreferences("evdedex_pending_expiry_notified", Context.MODE_PRIVATE).edit().remove("expired_" + getRawStaticUUID(friendId)).apply();
                    }

                    ArrayList<HashMap<String, String>> pendingMsgs = repo.getPendingMessages(friendId);
                    if (pendingMsgs != null && !pendingMsgs.isEmpty()) {
                        // Always try to subscribe to the peer's control topic if not already active
                        String subTopic = PresenceTopicManager.getTopicForPeer(context, friendId);
                        // Subscribes to the peer's presence topic when one exists and no
                        // subscription is active.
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
                            // A row without a payload goes on to the send below in this path.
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
                                // The first sighting only starts the backoff clock. Nothing is
                                // sent on this pass.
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
                                    // With an address, an attached file goes through
                                    // resendPendingMedia, which sends without the address. Other
                                    // rows go straight to the ip and port.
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
