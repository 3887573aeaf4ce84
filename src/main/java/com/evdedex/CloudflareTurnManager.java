package com.evdedex;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * ICE servers for WebRTC. The app server holds the Cloudflare TURN key and hands out short-lived
 * credentials (the "iceServers" of Cloudflare's generate-ice-servers call, with their ttl); they
 * are cached until shortly before they expire. Cloudflare's public STUN server is always included,
 * so connections can still be tried without TURN.
 */
public class CloudflareTurnManager {
    private static final String TAG = "CloudflareTurn";
    private static final String TURN_URL = MainActivity.API_URL + "get_turn_credentials.php";
    private static final String PUBLIC_STUN = "stun:stun.cloudflare.com:3478";
    private static final long DEFAULT_TTL_SEC = 3600L;
    private static final long REFRESH_MARGIN_MS = 5L * 60_000L;

    private static JSONArray cachedServers;
    private static long cachedUntilMs = 0L;

    /**
     * The ICE servers to use now. Off the main thread, missing or expiring credentials are fetched
     * first; on the main thread the cache (or STUN alone) is used.
     */
    public static List<PeerConnection.IceServer> getIceServers(Context context) {
        JSONArray servers = cached();
        if (servers == null && context != null && Looper.myLooper() != Looper.getMainLooper()) {
            servers = fetch(context.getApplicationContext());
        }
        List<PeerConnection.IceServer> out = new ArrayList<>();
        boolean hasStun = false;
        if (servers != null) {
            for (int i = 0; i < servers.length(); i++) {
                JSONObject entry = servers.optJSONObject(i);
                if (entry == null) continue;
                List<String> urls = readUrls(entry.opt("urls"));
                if (urls.isEmpty()) continue;
                for (String url : urls) if (url.startsWith("stun:")) hasStun = true;
                PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(urls);
                String username = entry.optString("username", "");
                String credential = entry.optString("credential", "");
                if (!username.isEmpty()) builder.setUsername(username);
                if (!credential.isEmpty()) builder.setPassword(credential);
                out.add(builder.createIceServer());
            }
        }
        if (!hasStun) out.add(0, PeerConnection.IceServer.builder(PUBLIC_STUN).createIceServer());
        return out;
    }

    /** Fetches credentials ahead of the first call, in the background. */
    public static void prefetch(Context context) {
        if (context == null || cached() != null) return;
        final Context app = context.getApplicationContext();
        Thread t = new Thread(() -> fetch(app), "evdedex-turn-prefetch");
        t.setDaemon(true);
        t.start();
    }

    private static synchronized JSONArray cached() {
        if (cachedServers != null && System.currentTimeMillis() < cachedUntilMs - REFRESH_MARGIN_MS) return cachedServers;
        return null;
    }

    private static JSONArray fetch(Context app) {
        String me = NetworkHelper.myUuid(app);
        if (me.isEmpty()) return null;
        RequestBody body = SecurityHelper.getSignedFormBodyBuilder(app, me).build();
        JSONObject res = NetworkHelper.postForm(TURN_URL, body);
        if (res == null || !"SUCCESS".equals(res.optString("status"))) {
            Log.w(TAG, "TURN credentials unavailable");
            return null;
        }
        Object raw = res.opt("iceServers");
        JSONArray servers;
        if (raw instanceof JSONArray) {
            servers = (JSONArray) raw;
        } else if (raw instanceof JSONObject) {
            servers = new JSONArray().put(raw);
        } else {
            return null;
        }
        long ttlSec = res.optLong("ttl", DEFAULT_TTL_SEC);
        synchronized (CloudflareTurnManager.class) {
            cachedServers = servers;
            cachedUntilMs = System.currentTimeMillis() + Math.max(0L, ttlSec) * 1000L;
        }
        return servers;
    }

    private static List<String> readUrls(Object urls) {
        List<String> out = new ArrayList<>();
        if (urls instanceof JSONArray) {
            JSONArray arr = (JSONArray) urls;
            for (int i = 0; i < arr.length(); i++) {
                String u = arr.optString(i, "");
                if (!u.isEmpty()) out.add(u);
            }
        } else if (urls instanceof String && !((String) urls).isEmpty()) {
            out.add((String) urls);
        }
        return out;
    }
}
