/*
 * Tracks FCM topic subscriptions for peer presence, one topic per peer built from that peer's
 * relay token, and stores the outcome of each subscribe or unsubscribe as a per-peer boolean in
 * the CM_Vault preferences file. ensureSubscriptions reads that flag to skip peers already marked
 * subscribed and starts at most a given number of new subscriptions per call. The subscribe and
 * unsubscribe methods write the flag only from the asynchronous Firebase completion listener, so
 * it reflects the last finished task, not a pending one.
 */
package com.evdedex;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

/**
 * PresenceTopicManager
 *
 * Mengelola FCM topic subscription untuk Presence (online/offline status peer).
 * Topic nama = "/topics/" + relay token peer. Status subscription disimpan per peer
 * di SharedPreferences.
 */
public class PresenceTopicManager {
    private static final String TAG = "PresenceTopic";

    private static final String PREF_FILE = "CM_Vault";
    /**
     * The key uses peerId exactly as passed, so ids that differ only in case or whitespace get
     * separate flags.
     */
    private static final String KEY_PREFIX = "presence_topic_sub_"; // + peerId -> boolean

    public static String getTopicForPeer(Context ctx, String peerId) {
        if (ctx == null || peerId == null) return null;
        String token = RelayTokenHelper.getRelayTokenForPeer(ctx, peerId);
        // A null or blank token gives no topic, which makes subscribe and unsubscribe return
        // without touching the flag.
        if (token == null || token.trim().isEmpty()) return null;
        // Topic = relay token peer
        return "/topics/" + token.trim();
    }

    public static boolean isSubscribed(Context ctx, String peerId) {
        if (ctx == null || peerId == null) return false;
        return ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                .getBoolean(KEY_PREFIX + peerId, false);
    }

    public static void setSubscribed(Context ctx, String peerId, boolean value) {
        if (ctx == null || peerId == null) return;
        ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_PREFIX + peerId, value)
                .apply();
    }

    /**
     * Subscribe ke topic FCM presence untuk 1 peer.
     */
    public static void subscribeToPeerTopic(Context ctx, String peerId) {
        String topic = getTopicForPeer(ctx, peerId);
        if (topic == null) return;
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(task -> {
                    boolean ok = (task != null && task.isSuccessful());
                    // A failed subscribe stores false, so the next ensureSubscriptions pass tries
                    // that peer again.
                    setSubscribed(ctx, peerId, ok);
                    if (ok) {
                        Log.d(TAG, "Subscribed presence topic: " + topic);
                    } else {
                        Log.w(TAG, "Presence topic subscribe failed: " + (task != null ? task.getException() : null));
                    }
                });
    }

    /**
     * Ensure subscription untuk list peers (cap batch per cycle).
     */
    public static void ensureSubscriptions(Context ctx, ArrayList<String> peerIds, int maxNewPerCycle) {
        if (ctx == null || peerIds == null || peerIds.isEmpty()) return;
        int started = 0;
        for (String peerId : peerIds) {
            if (peerId == null || peerId.trim().isEmpty()) continue;
            // The cap counts subscriptions started, not peers skipped; with a cap of 20,
            // already-marked peers are passed over and the loop stops after the 20th new attempt.
            // A peer with no relay token is skipped and uses no slot.
            if (started >= maxNewPerCycle) break;
            // A peer whose subscribe is still pending is not yet marked, so a second call before
            // it completes starts it again.
            if (isSubscribed(ctx, peerId)) continue;
            if (getTopicForPeer(ctx, peerId) == null) continue;
            subscribeToPeerTopic(ctx, peerId);
            started++;
        }
    }

    /**
     * Unsubscribe dari topic presence peer.
     */
    public static void unsubscribeFromPeerTopic(Context ctx, String peerId) {
        String topic = getTopicForPeer(ctx, peerId);
        if (topic == null) return;
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(task -> {
                    boolean ok = (task != null && task.isSuccessful());
                    // Stores true when the unsubscribe failed and false when it succeeded, so
                    // after a failure the flag still marks the peer as subscribed.
                    setSubscribed(ctx, peerId, !ok ? true : false);
                    if (!ok) {
                        Log.w(TAG, "Presence topic unsubscribe failed: " + (task != null ? task.getException() : null));
                    }
                });
    }
}
