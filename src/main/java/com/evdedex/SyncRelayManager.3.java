package com.evdedex;
import android.content.Context;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Static entry points for relay acknowledgement, replay of queued envelopes, and pending-message
 * delivery and expiry. Media file work is passed straight to SyncRelayFileHelper.
 */
public class SyncRelayManager {

    // In-memory dedup guard, keyed by sender and message type (optionally with payload hash).
    public static final ConcurrentHashMap<String, Long> globalDeduplicationMap = new ConcurrentHashMap<>();

    public static File locateSourceFile(Context context, LocalRepo repo, String originalName, String targetId) {
        return SyncRelayFileHelper.locateSourceFile(context, repo, originalName, targetId);
    }

    // Checks whether both users are members of at least one common group.
    private static boolean isPeerInAnyGroup(LocalRepo repo, String myId, String notifId) {
        if (repo == null || myId == null || notifId == null) return false;
        if (myId.isEmpty() || notifId.isEmpty()) return false;
        try {
            java.util.ArrayList<java.util.HashMap<String, String>> groups = repo.getAllGroups();
            if (groups == null) return false;
            for (java.util.HashMap<String, String> group : groups) {
                String gid = group != null ? group.get("group_id") : null;
                if (gid == null) continue;
                java.util.ArrayList<String> members = repo.getGroupMembers(gid);
                // True only when both IDs are in the same group's member list.
                if (members != null && members.contains(myId) && members.contains(notifId)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }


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


    public static void handlePendingSignalEnvelopes(Context context, String senderDeviceId) {
        if (context == null || senderDeviceId == null) return;
        LocalRepo repo = LocalRepo.getInstance(context);
        java.util.List<SignalProtocolManager.PendingSignalEnvelope> queued =
                SignalProtocolManager.takePendingEnvelopes(context, senderDeviceId);
        for (SignalProtocolManager.PendingSignalEnvelope item : queued) {
            if (item == null || item.envelope == null || item.envelope.isEmpty()) continue;
            // Removes the dedup entries for this envelope before replaying it, so the queued copy
            // is not matched against entries left from its first arrival.
            clearDedupFor(senderDeviceId, item.type, item.envelope);
            handleDispatchedTierMessage(context, repo, senderDeviceId, item.type, item.envelope, item.createdAt);
        }
    }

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

    private static void clearDedupFor(String senderDeviceId, String type, String body) {
        if (senderDeviceId == null || type == null || body == null) return;
        // Keys must use the same lowercased, trimmed sender form as the entries being removed.
        // Both the hashed and unhashed key forms are removed.
        String sender = getRawStaticUUID(senderDeviceId).toLowerCase().trim();
        if (sender.isEmpty()) return;
        globalDeduplicationMap.remove(sender + "_" + type + "_" + body.hashCode());
        globalDeduplicationMap.remove(sender + "_" + type);
    }

    public static void sendAckToServer(Context context, okhttp3.OkHttpClient client, String myUUID, String cmds, String relayToken, AtomicBoolean isPollingActive) {
        // Every exit path clears isPollingActive, including empty input, request failure and
        // response, so polling is not left marked active.
        if (cmds == null || cmds.trim().isEmpty()) { if (isPollingActive != null) isPollingActive.set(false); return; }
        
        // Menjamin tidak ada koma berlebih di ujung (trailing comma)
        String fileIds = cmds.trim();
        // Strips any number of trailing commas, e.g. "12,15,," becomes "12,15". A list of only
        // commas ends up empty and sends nothing.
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
                // The body is never read; closing releases the connection.
                response.close(); 
                if (isPollingActive != null) isPollingActive.set(false); 
                // While a transfer or chunk is active, polling restarts at once instead of waiting
                // for the next cycle.
                if (SyncService.isTransferOrChunkActive()) SyncService.forceTriggerPolling(); 
            }
        });

    }


    public static void forceAttemptDeliverPendingChats(Context context, LocalRepo repo) {
        // All peers (null filter), without ignoring backoff, with a forced check.
        attemptDeliverPendingChatsInternal(context, repo, null, false, true, -1L);
    }

    public static void forceAttemptDeliverPendingChatsForPeer(Context context, LocalRepo repo, String targetDevId) {
        // The peer ID is normalized before use as the filter, and backoff is ignored.
        attemptDeliverPendingChatsInternal(context, repo, normalizeId(targetDevId), true, true, -1L);
    }
    /**
     * Immediate retry for a peer, with the minimum pending age overridden to zero.
     */
    public static void forceAttemptDeliverPendingChatsForPeerNow(Context context, LocalRepo repo, String targetDevId) {
        attemptDeliverPendingChatsInternal(context, repo, normalizeId(targetDevId), true, true, 0L);
    }

    private static volatile long lastPendingSweepMs = 0L;

    /**
     * Expires pending messages (at most once every 30 seconds):
     * - group deliveries and pending chats older than 24 hours are marked expired,
     *   the chat status is broadcast and the sender is shown a one-time warning.
     */
    public static void sweepExpiredPendingMessages(Context context, LocalRepo repo) {
        if (context == null || repo == null) return;
        long now = System.currentTimeMillis();
        // Throttles sweeps to one per 30 seconds; the timestamp is stored before any work, so a
        // sweep that throws still counts.
        if (now - lastPendingSweepMs < 30_000L) return;
        lastPendingSweepMs = now;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms; the same cutoff applies to group deliveries and
        // direct pending chats.
        final long PENDING_TTL_MS = 24L * 60L * 60L * 1000L;
        android.content.SharedPreferences prefs = context.getSharedPreferences("evdedex_pending_expiry_notified", Context.MODE_PRIVATE);
        long groupCutoffMs = now - PENDING_TTL_MS;
        java.util.ArrayList<java.util.HashMap<String, String>> expiredGroupRows = repo.getExpiredGroupDeliveries(groupCutoffMs);
        for (java.util.HashMap<String, String> dr : expiredGroupRows) {
            if (dr == null) continue;
            try {
                long id = Long.parseLong(dr.get("id"));
                // Status broadcast and alert only follow a row the repo reports as marked, so a
                // row already handled produces nothing more.
                if (!repo.markGroupDeliveryExpired(id)) continue;
                String groupId = dr.get("group_id");
                String msgId = dr.get("msg_id");
                String recipientRaw = dr.get("peer_id");
                if (groupId != null) NetworkHelper.broadcastChatStatus(context, groupId);
                // Keyed per message and recipient in SharedPreferences, so each alert shows once
                // and stays suppressed across restarts; nothing here clears the flag.
                String notifKey = "expired_grp_" + msgId + "_" + recipientRaw;
                if (!prefs.getBoolean(notifKey, false)) {
                    prefs.edit().putBoolean(notifKey, true).apply();
                    SyncMessageHandler.showVisualAlert(context.getApplicationContext(), repo, "Message not delivered", "Message not delivered: a group recipient was offline for more than 72 hours.", null, null);
                }
            } catch (Throwable ignored) {}
        }
        java.util.ArrayList<java.util.HashMap<String, String>> rows = repo.getAllPendingMessages();
        if (rows == null || rows.isEmpty()) return;
        // A set, so each peer gets one status broadcast and alert check per sweep, however many of
        // its rows expired.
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
                            // Rows with per-recipient delivery records are skipped here. If this
                            // lookup throws, the row falls through to the age check below.
                            if (repo.hasGroupDeliveryRecords(rowId)) continue;
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}
            long createdAtMs = ChatHistoryHelper.parseCreatedAt(createdAtStr);
            // Rows whose created_at does not parse to a positive time are never expired by this
            // sweep.
            if (createdAtMs <= 0) continue;
            // For example, a row created 23 hours ago is kept; one created 25 hours ago is
            // expired.
            if (now - createdAtMs < PENDING_TTL_MS) continue;
            try {
                repo.markPendingExpired(Long.parseLong(idStr));
                String peerRaw = row.get("peer_id");
                if (peerRaw != null && !peerRaw.trim().isEmpty()) expiredPeers.add(peerRaw.trim());
            } catch (Throwable ignored) {}
        }
        for (String peerDevId : expiredPeers) {
            NetworkHelper.broadcastChatStatus(context, peerDevId);
            // One flag per peer, so a peer's expiry alert shows at most once while the flag stays
            // set.
            String notifKey = "expired_" + getRawStaticUUID(peerDevId);
            if (!prefs.getBoolean(notifKey, false)) {
                prefs.edit().putBoolean(notifKey, true).apply();
                SyncMessageHandler.showVisualAlert(context.getApplicationContext(), repo, "Message not delivered", "Message not delivered: recipient was offline for more than 24 hours.", null, null);
            }
        }
    }
    private static org.json.JSONObject extractJSONObjectFromPayload(String payloadJson) {
        if (payloadJson == null) return null;
        // Takes the text from the first '{' to the last '}', so surrounding text is ignored:
        // "x{\"a\":1}y" parses as {"a":1}. Returns null with no braces or on a parse error.
        int startIndex = payloadJson.indexOf('{');
        int endIndex = payloadJson.lastIndexOf('}');
        if (startIndex < 0 || endIndex <= startIndex) return null;
        try {
            return new org.json.JSONObject(payloadJson.substring(startIndex, endIndex + 1));
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void resendPendingMedia(Context context, LocalRepo repo, String targetDevId, String realType, String payloadJson, File sourceFile, long msgId) {
        AppPanels.recordPeerOnline(targetDevId);
        NetworkHelper.sendDirectP2PMsg(context, null, 0, targetDevId, realType, payloadJson, null, msgId, true);

        org.json.JSONObject obj = extractJSONObjectFromPayload(payloadJson);
        String originalName = "";
        // The file length is the fallback size; a payload original_size replaces it.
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
        // With no compressed_name, or no parsable payload, the original name is used.
        String compressedName = obj != null ? obj.optString("compressed_name", originalName) : originalName;

        // Type matching ignores case; any type not listed is sent as MEDIA.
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

    public static void attemptDeliverPendingChats(Context context, LocalRepo repo) {
        attemptDeliverPendingChatsInternal(context, repo, null, false, false, -1L);
    }

    /**
     * This overload always passes -1L as the minimum-age argument.
     */
    private static void attemptDeliverPendingChatsInternal(Context context, LocalRepo repo, String onlyPeerId,
            boolean ignoreBackoff, boolean forceCheck) {
        attemptDeliverPendingChatsInternal(context, repo, onlyPeerId, ignoreBackoff, forceCheck, -1L);
    }

}
