package com.evdedex;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Gates the redelivery of pending messages on peer presence. A peer that shows up online gets its
 * queue flushed at once; peers with queued messages are probed through the server (it pushes them a
 * SYS_PRESENCE_PROBE, their ACK comes back to us as a SYS_PING push); peers whose messages stay
 * undelivered are re-sent their queue and woken with a SYS_WAKE_PULL push, with growing gaps.
 */
public class PresenceGateManager {
    private static final String TAG = "PresenceGate";
    private static final String PROBE_URL = MainActivity.API_URL + "presence_probe.php";

    private static final long FLUSH_MIN_INTERVAL_MS = 10_000L;
    private static final long PROBE_INTERVAL_MS = 10L * 60_000L;
    // The relay drops its copy after 3 minutes; a message still pending after that is stuck.
    private static final long STUCK_AFTER_MS = 3L * 60_000L;
    private static final long[] WAKE_PULL_GAPS_MS = {0L, 5L * 60_000L, 15L * 60_000L, 30L * 60_000L, 60L * 60_000L};

    private static final ConcurrentHashMap<String, Long> lastFlushMs = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> lastProbeMs = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> lastWakePullMs = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Integer> wakePullCount = new ConcurrentHashMap<>();

    public static void notePeerOnline(Context context, String peerId) {
        if (context == null || peerId == null) return;
        String peer = rawKey(peerId);
        if (peer.isEmpty() || peer.startsWith("grp_")) return;
        wakePullCount.remove(peer);
        long now = System.currentTimeMillis();
        Long last = lastFlushMs.get(peer);
        if (last != null && now - last < FLUSH_MIN_INTERVAL_MS) return;
        lastFlushMs.put(peer, now);
        final Context app = context.getApplicationContext();
        NetworkHelper.runOffMain(() -> {
            try {
                LocalRepo repo = LocalRepo.getInstance(app);
                ArrayList<String> stored = pendingPeers(repo).get(peer);
                if (stored == null) return;
                for (String form : stored) {
                    SyncRelayManager.forceAttemptDeliverPendingChatsForPeerNow(app, repo, form);
                }
            } catch (Throwable t) {
                Log.w(TAG, "Flush for " + peer + " failed: " + t.getMessage());
            }
        });
    }

    /** Answers a server presence probe, so the server can tell the prober (senderId) we are up. */
    public static void sendPresenceAck(Context context, String probeId, String senderId) {
        if (context == null || probeId == null || probeId.trim().isEmpty()) return;
        final Context app = context.getApplicationContext();
        NetworkHelper.runOffMain(() -> {
            String me = NetworkHelper.myUuid(app);
            if (me.isEmpty()) return;
            RequestBody body = SecurityHelper.getSignedFormBodyBuilder(app, me)
                    .add("action", "ack")
                    .add("probe_id", probeId.trim())
                    .add("sender_id", senderId != null ? rawKey(senderId) : "")
                    .build();
            JSONObject res = NetworkHelper.postForm(PROBE_URL, body);
            if (res == null || !"SUCCESS".equals(res.optString("status"))) Log.w(TAG, "Presence ACK failed");
        });
    }

    /**
     * Flushes the queues of pending peers already known to be reachable and asks the server to
     * probe the others (each at most once per PROBE_INTERVAL_MS).
     */
    public static void runScheduledChecks(Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        NetworkHelper.runOffMain(() -> {
            try {
                HashMap<String, ArrayList<String>> pending = pendingPeers(LocalRepo.getInstance(app));
                ArrayList<String> toProbe = new ArrayList<>();
                long now = System.currentTimeMillis();
                for (String peer : pending.keySet()) {
                    if (NetworkHelper.isPeerReachableForTransit(app, peer)) {
                        notePeerOnline(app, peer);
                        continue;
                    }
                    Long last = lastProbeMs.get(peer);
                    if (last != null && now - last < PROBE_INTERVAL_MS) continue;
                    lastProbeMs.put(peer, now);
                    toProbe.add(peer);
                }
                if (toProbe.isEmpty()) return;
                String me = NetworkHelper.myUuid(app);
                if (me.isEmpty()) return;
                RequestBody body = SecurityHelper.getSignedFormBodyBuilder(app, me)
                        .add("action", "request")
                        .add("peer_ids", android.text.TextUtils.join(",", toProbe))
                        .build();
                JSONObject res = NetworkHelper.postForm(PROBE_URL, body);
                if (res == null || !"SUCCESS".equals(res.optString("status"))) Log.w(TAG, "Presence probe request failed");
            } catch (Throwable t) {
                Log.w(TAG, "Scheduled presence check failed: " + t.getMessage());
            }
        });
    }

    /**
     * For each peer whose oldest pending message is older than STUCK_AFTER_MS: put its queue back
     * on the relay and ask the server to push it SYS_WAKE_PULL, the n-th time only after
     * WAKE_PULL_GAPS_MS[n] since the last one.
     */
    public static void maybeSendStuckWakePulls(Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        NetworkHelper.runOffMain(() -> {
            try {
                LocalRepo repo = LocalRepo.getInstance(app);
                HashMap<String, ArrayList<String>> pending = pendingPeers(repo);
                long now = System.currentTimeMillis();
                for (java.util.Map.Entry<String, ArrayList<String>> entry : pending.entrySet()) {
                    String peer = entry.getKey();
                    long oldest = Long.MAX_VALUE;
                    for (String stored : entry.getValue()) {
                        ArrayList<HashMap<String, String>> msgs = repo.getPendingMessages(stored);
                        if (msgs == null) continue;
                        for (HashMap<String, String> m : msgs) {
                            long created = ChatHistoryHelper.parseCreatedAt(m.get("created_at"));
                            if (created > 0 && created < oldest) oldest = created;
                        }
                    }
                    if (oldest == Long.MAX_VALUE || now - oldest < STUCK_AFTER_MS) continue;
                    Integer pulls = wakePullCount.get(peer);
                    int count = pulls != null ? pulls : 0;
                    long gap = WAKE_PULL_GAPS_MS[Math.min(count, WAKE_PULL_GAPS_MS.length - 1)];
                    Long last = lastWakePullMs.get(peer);
                    if (last != null && now - last < gap) continue;
                    lastWakePullMs.put(peer, now);
                    wakePullCount.put(peer, count + 1);
                    for (String stored : entry.getValue()) {
                        SyncRelayManager.forceAttemptDeliverPendingChatsForPeer(app, repo, stored);
                    }
                    if (!NetworkHelper.requestPush(app, peer, "SYS_WAKE_PULL")) {
                        Log.w(TAG, "Wake-pull request for " + peer + " failed");
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "Wake-pull check failed: " + t.getMessage());
            }
        });
    }

    /** Device peers with pending messages: raw id → the peer_id spellings stored in chats. */
    private static HashMap<String, ArrayList<String>> pendingPeers(LocalRepo repo) {
        HashMap<String, ArrayList<String>> out = new LinkedHashMap<>();
        ArrayList<String> ids = repo.getPendingPeerIds();
        if (ids == null) return out;
        for (String stored : ids) {
            if (stored == null) continue;
            String peer = rawKey(stored);
            if (peer.isEmpty() || peer.startsWith("grp_")) continue;
            ArrayList<String> forms = out.get(peer);
            if (forms == null) {
                forms = new ArrayList<>();
                out.put(peer, forms);
            }
            forms.add(stored);
        }
        return out;
    }

    private static String rawKey(String id) {
        return SecurityHelper.getRawStaticUUID(id).toLowerCase(Locale.ROOT).trim();
    }
}
