/*
 * Keeps peer presence (online and active flags) current by sending a signed batch POST of
 * normalized peer ids, writing each returned status into AppPanels and broadcasting when any
 * stored value changed. A main-thread Handler loop set up by start() calls refreshAll every five
 * minutes while the app is in the foreground. The public entry points all funnel into the private
 * refreshIds, which shares the static lastRequestMs and inFlight fields so that one request runs
 * at a time and requests are spaced at least 22 seconds apart. Each caller's onDone runnable is
 * posted to the main thread whether the request is skipped, fails or succeeds.
 */
package com.evdedex;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Presence Sync Manager
 * - Foreground full-list refresh berjalan periodik.
 * - Batch request via HTTP POST (signed form body).
 * - Device subscribe ke FCM topic tiap peer yang ikut di request.
 */
public class PresenceSyncManager {
    private static final String TAG = "PresenceSync";

    // Full list refresh interval (foreground only)
    private static final long REFRESH_INTERVAL_MS = 5 * 60 * 1000L;

    // Debounce overlapping refresh triggers
    private static final long DEBOUNCE_MS = 20 * 1000L;

    // Cap the number of ids sent in one request
    private static final int MAX_IDS = 300;

    // Limit how many NEW topic subscriptions we start per refresh cycle.
    private static final int MAX_NEW_TOPIC_SUBS = 20;

    /**
     * running, handler and loopRunnable are written only inside the synchronized start and stop;
     * runOnMain also reads handler from network callback threads.
     */
    private static boolean running = false;
    private static Handler handler;
    private static Runnable loopRunnable;

    /**
     * Wall-clock time of the last request that passed the spacing gate; it is stamped before
     * sending, so a failed request still delays the next one.
     */
    private static long lastRequestMs = 0L;
    /**
     * Set before the worker thread starts and cleared by the HTTP callback or the catch block;
     * volatile so a reset made on the OkHttp callback thread is seen by later callers.
     */
    private static volatile boolean inFlight = false;

    /**
     * A second call while running returns at once. The loop keeps only the application context,
     * and its first tick runs five seconds after start.
     */
    public static synchronized void start(final Context ctx) {
        if (ctx == null || running) return;

        running = true;
        final Context appCtx = ctx.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        loopRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops a tick that was already queued when stop() cleared running.
                if (!running) return;

                if (SyncService.isAppInForeground) {
                    refreshAll(appCtx);
                }

                // Reschedules itself every REFRESH_INTERVAL_MS whatever the foreground state, so a
                // backgrounded app keeps ticking but sends nothing.
                if (handler != null) handler.postDelayed(this, REFRESH_INTERVAL_MS);
            }
        };

        // Kick once shortly after start
        handler.postDelayed(loopRunnable, 5000);
    }

    /**
     * Cancels pending ticks and drops the handler; after this, runOnMain falls back to a new
     * main-looper Handler.
     */
    public static synchronized void stop() {
        running = false;
        if (handler != null && loopRunnable != null) {
            handler.removeCallbacks(loopRunnable);
        }
        handler = null;
        loopRunnable = null;
    }

    public static void requestImmediate(Context ctx) {
        if (ctx == null) return;
        if (!SyncService.isAppInForeground) return;

        long now = System.currentTimeMillis();
        // Exits early when the last request was under 20 seconds ago; refreshIds then applies its
        // own 22 second gate, so a call 21 seconds after the last request passes here but is
        // dropped there.
        if (now - lastRequestMs < DEBOUNCE_MS) return;
        refreshAll(ctx.getApplicationContext());
    }

    /**
     * Full-list refresh.
     */
    public static void refreshAll(Context ctx) {
        if (ctx == null) return;
        if (!SyncService.isAppInForeground) return;

        // Sends every friend id from LocalRepo; refreshIds truncates the list to MAX_IDS after
        // deduplication.
        ArrayList<String> ids = LocalRepo.getInstance(ctx).getAllFriendIds();
        refreshIds(ctx, ids, null, true);
    }

    /**
     * Request presence untuk 1 peer secepatnya.
     */
    public static void refreshPeerNow(Context ctx, String peerId, Runnable onDone) {
        // onDone is still posted to the main thread, so a caller waiting on it always gets the
        // callback.
        if (ctx == null || peerId == null) {
            runOnMain(onDone);
            return;
        }

        ArrayList<String> ids = new ArrayList<String>();
        ids.add(peerId);
        refreshIds(ctx, ids, onDone, false);
    }

    /**
     * Request presence untuk list peerId yang diberikan pemanggil secepatnya.
     */
    public static void refreshIdsNow(Context ctx, ArrayList<String> ids, Runnable onDone) {
        refreshIds(ctx, ids, onDone, false);
    }

    /**
     * Pending-peers refresh.
     * Mirip refreshIdsNow, tapi juga mengisi outOnline (lowercased) berisi peer yang
     * ONLINE atau terlihat dalam 150 detik terakhir menurut hasil request.
     */
    public static void refreshPendingPeersNow(Context ctx, ArrayList<String> ids,
                                              Runnable onDone, HashSet<String> outOnline) {
        // outOnline is filled with lower-cased keys on the OkHttp callback thread before onDone is
        // posted, so reading it inside onDone sees the results.
        refreshIds(ctx, ids, onDone, false, outOnline);
    }

    private static void refreshIds(final Context ctx, final ArrayList<String> rawIds,
                                   final Runnable onDone, boolean respectDebounce) {
        refreshIds(ctx, rawIds, onDone, respectDebounce, null);
    }

    /**
     * Core request path. It posts onDone without sending when input is null or empty, a request is
     * in flight, the spacing gate fails, no id survives normalization, or the device id is null.
     */
    private static void refreshIds(final Context ctx, final ArrayList<String> rawIds,
                                   final Runnable onDone, boolean respectDebounce,
                                   final HashSet<String> outOnline) {
        if (ctx == null || rawIds == null || rawIds.isEmpty()) {
            runOnMain(onDone);
            return;
        }

        if (inFlight) {
            // Don't pile up network requests; callers still get scheduled UI refresh.
            runOnMain(onDone);
            return;
        }

        long now = System.currentTimeMillis();
        // Gate applies to every trigger to avoid request storms.
        if (now - lastRequestMs < (DEBOUNCE_MS + 2000L)) {
            runOnMain(onDone);
            return;
        }
        // Stamped before filtering, so even a call whose ids all normalize to empty uses up the
        // window.
        lastRequestMs = now;

        // Filter, normalize, dedupe, and cap
        final ArrayList<String> ids = new ArrayList<String>();
        HashSet<String> seen = new HashSet<String>();
        // Dedupes case-insensitively but keeps the first-seen spelling; e.g. "Ab" then "aB" sends
        // only "Ab". The cap is checked after each add, so at most 300 ids are sent.
        for (String raw : rawIds) {
            if (raw == null) continue;
            String norm = AppPanels.normalizeId(raw);
            if (norm == null || norm.isEmpty()) continue;
            String key = norm.toLowerCase(Locale.US);
            if (seen.add(key)) {
                ids.add(norm);
            }
            if (ids.size() >= MAX_IDS) break;
        }

        if (ids.isEmpty()) {
            runOnMain(onDone);
            return;
        }

        final String myDevId = DeviceHelper.getDeviceID(ctx);
        if (myDevId == null) {
            runOnMain(onDone);
            return;
        }
        // Derived from the device id; it keys the signed form body and is also sent as dev_id.
        final String rawMyUUID = SecurityHelper.getRawStaticUUID(myDevId);

        // Set on the caller's thread before the worker starts, so a second call arriving in
        // between is turned away.
        inFlight = true;
        // Topic subscription and body signing run on this new thread; the HTTP call is then
        // enqueued asynchronously, so the thread ends after enqueue and the callback clears
        // inFlight.
        new Thread(() -> {
            try {
                // Ensure FCM topic subscriptions for the peers included in this request.
                PresenceTopicManager.ensureSubscriptions(ctx, ids, MAX_NEW_TOPIC_SUBS);

                // peer_ids is the comma-joined list of normalized ids in request order.
                RequestBody body = SecurityHelper.getSignedFormBodyBuilder(ctx, rawMyUUID)
                        .add("dev_id", rawMyUUID)
                        .add("peer_ids", TextUtils.join(",", ids))
                        .build();

                Request request = new Request.Builder()
                        .url("https://presence.example/p2pchat/get_peers_presence_batch.php")
                        .post(body)
                        .build();

                NetworkHelper.getSecureOkHttpClient().newCall(request).enqueue(new Callback() {
                    // On network failure no presence is changed and no broadcast is sent; clearing
                    // inFlight lets the next gated call proceed.
                    @Override public void onFailure(Call call, IOException e) {
                        inFlight = false;
                        runOnMain(onDone);
                    }

                    @Override public void onResponse(Call call, Response response) throws IOException {
                        boolean changed = false;
                        try {
                            // A non-2xx reply, a missing body or a status other than SUCCESS
                            // leaves all presence untouched and changed false; onDone still runs
                            // from finally.
                            if (response.isSuccessful() && response.body() != null) {
                                String res = response.body().string();
                                JSONObject root = new JSONObject(res);
                                if ("SUCCESS".equals(root.optString("status"))) {
                                    JSONArray data = root.optJSONArray("data");

                                    // Track returned IDs so we can treat "not returned" as OFFLINE
                                    HashSet<String> returnedKeys = new HashSet<String>();
                                    // returnedAny holds the lower-cased key of every peer present
                                    // in the reply, online or not, and decides which requested
                                    // peers are forced offline below.
                                    HashSet<String> returnedAny = new HashSet<String>();

                                    // Peers whose status changed to ONLINE in this batch.
                                    ArrayList<String> newlyOnline = new ArrayList<String>();

                                    if (data != null) {
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject obj = data.optJSONObject(i);
                                            if (obj == null) continue;

                                            String peerId = AppPanels.normalizeId(obj.optString("id", ""));
                                            if (peerId == null || peerId.isEmpty()) continue;

                                            String key = peerId.toLowerCase(Locale.US);
                                            returnedAny.add(key);

                                            // A missing is_online counts as offline and a missing
                                            // diff_seconds as 9999, which falls outside the 0..150
                                            // window.
                                            int isOnline = obj.optInt("is_online", 0);
                                            int diffSeconds = obj.optInt("diff_seconds", 9999);
                                            // onlineEnough feeds only outOnline; e.g. is_online 0
                                            // with diff_seconds 90 is stored as offline yet still
                                            // added to outOnline, while diff_seconds -1 or 151 is
                                            // not.
                                            boolean onlineEnough = (isOnline == 1) || (diffSeconds >= 0 && diffSeconds <= 150);
                                            // When is_active is absent, the active flag copies
                                            // is_online.
                                            int isActive = obj.has("is_active") ? obj.optInt("is_active", 0) : isOnline;

                                            // State is read before and after recording, so changed
                                            // is set only when a stored value actually moved, not
                                            // merely because the peer was reported.
                                            int prevOnline = AppPanels.getPeerOnlineStatus(peerId);
                                            int prevActive = AppPanels.getPeerActiveStatus(peerId);

                                            if (isOnline == 1) AppPanels.recordPeerOnline(peerId);
                                            else AppPanels.recordPeerOffline(peerId);

                                            if (isActive == 1) AppPanels.recordPeerActive(peerId);
                                            else AppPanels.recordPeerInactive(peerId);

                                            int newOnline = AppPanels.getPeerOnlineStatus(peerId);
                                            int newActive = AppPanels.getPeerActiveStatus(peerId);
                                            if (prevOnline != newOnline || prevActive != newActive) changed = true;

                                            if (newOnline == 1) returnedKeys.add(key);

                                            // Callers asking for outOnline also count peers seen
                                            // within the last 150 seconds as available.
                                            if (outOnline != null && onlineEnough) {
                                                outOnline.add(key);
                                            }
                                            // Only offline-to-online transitions count, so a peer
                                            // reported online in two batches in a row is passed to
                                            // the gate manager once.
                                            if (newOnline == 1 && prevOnline != 1) {
                                                newlyOnline.add(peerId);
                                            }
                                        }
                                    }

                                    // Let the gate manager know about peers that just came online.
                                    for (String newlyOnlinePeer : newlyOnline) {
                                        // Errors from the gate manager are swallowed so one peer
                                        // cannot stop notification of the rest.
                                        try { PresenceGateManager.notePeerOnline(ctx, newlyOnlinePeer); } catch (Throwable ignored) {}
                                    }

                                    // Any requested peer not returned in this batch is treated as OFFLINE.
                                    for (String reqId : ids) {
                                        // Peers that were requested but are absent from data are
                                        // marked offline and inactive; when data is null, every
                                        // requested peer is.
                                        String key = AppPanels.normalizeId(reqId).toLowerCase(Locale.US);
                                        if (!returnedAny.contains(key)) {
                                            int prevOnline = AppPanels.getPeerOnlineStatus(reqId);
                                            int prevActive = AppPanels.getPeerActiveStatus(reqId);

                                            AppPanels.recordPeerOffline(reqId);
                                            AppPanels.recordPeerInactive(reqId);

                                            int newOnline = AppPanels.getPeerOnlineStatus(reqId);
                                            int newActive = AppPanels.getPeerActiveStatus(reqId);
                                            if (prevOnline != newOnline || prevActive != newActive) changed = true;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A JSON error partway through keeps the updates already recorded for
                            // earlier peers and the value of changed, so a partial batch can still
                            // broadcast.
                            Log.w(TAG, "Batch presence parse error: " + e.getMessage());
                        } finally {
                            try { response.close(); } catch (Throwable ignored) {}
                            // finally ensures inFlight is cleared and onDone posted for every
                            // response, parsed or not.
                            inFlight = false;
                            if (changed) {
                                Intent intent = new Intent("CM_PRESENCE_BULK_UPDATED");
                                // Limited to this app's package, so only its own receivers get the
                                // bulk-update notice.
                                intent.setPackage(ctx.getPackageName());
                                ctx.sendBroadcast(intent);
                            }
                            runOnMain(onDone);
                        }
                    }
                });
            } catch (Throwable t) {
                // Covers errors raised before the call is enqueued, such as in topic subscription
                // or body signing, so inFlight does not stay set.
                inFlight = false;
                runOnMain(onDone);
            }
        }).start();
    }

    /**
     * Null runnables are ignored. After stop, or before start, a new main-looper Handler is used,
     * so onDone still runs on the main thread.
     */
    private static void runOnMain(Runnable r) {
        if (r == null) return;
        Handler h = handler;
        if (h != null) {
            h.post(r);
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
