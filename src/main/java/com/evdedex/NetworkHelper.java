package com.evdedex;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's network front: the shared okhttp client (SslHelper's, so request signing and the
 * device-revocation check apply), connectivity and the LAN address, the peer address caches, and
 * the senders. sendDirectP2PMsg tries the peer's LAN socket (SyncSocketHandler, port 9999), then an
 * open WebRTC data channel, then the relay (p2p_chat.php), and encrypts on the way: through a
 * Signal session when SignalProtocolManager allows it, else with SecurityHelper's E2EE v2. The
 * system-message senders go through the relay. Work asked for on the main thread runs on a
 * single background thread, in order; other callers are served on their own thread.
 */
public class NetworkHelper {
    private static final String TAG = "NetworkHelper";

    public static final int DIRECT_PORT = 9999;
    private static final String RELAY_URL = MainActivity.API_URL + "p2p_chat.php";
    private static final String PRESENCE_URL = MainActivity.API_URL + "register_presence.php";
    private static final String PUSH_URL = MainActivity.API_URL + "send_push.php";
    private static final String STATUS_URL = MainActivity.API_URL + "update_status.php";
    private static final String CONTACTS_URL = MainActivity.API_URL + "sync_contacts.php";

    private static final int LAN_CONNECT_TIMEOUT_MS = 1200;
    private static final int LAN_READ_TIMEOUT_MS = 10_000;
    private static final long PEER_LOOKUP_INTERVAL_MS = 30_000L;
    private static final long PING_PUSH_INTERVAL_MS = 15_000L;
    private static final long NETWORK_NOTICE_INTERVAL_MS = 30_000L;

    /** LAN address per peer, keyed by raw static UUID. */
    public static final ConcurrentHashMap<String, String> peerLocalIpCache = new ConcurrentHashMap<>();
    /** Public address per peer, keyed by raw static UUID. */
    public static final ConcurrentHashMap<String, String> peerIpCache = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, Integer> peerPortCache = new ConcurrentHashMap<>();
    /** When a peer-to-peer file round last failed, per peer (read and written by ChatImageHelper). */
    public static final ConcurrentHashMap<String, Long> peerP2pFallbackTimestamp = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Long> lastPeerLookupMs = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> lastPingPushMs = new ConcurrentHashMap<>();
    private static volatile long lastNetworkNoticeMs = 0L;

    private static final ExecutorService SEND_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "evdedex-send");
        t.setDaemon(true);
        return t;
    });

    public interface IPCallback {
        void onIPReceived(String ip, int port);
        void onOffline();
    }

    public static OkHttpClient getSecureOkHttpClient() {
        return SslHelper.getSecureOkHttpClient();
    }

    // ------------------------------------------------------------------
    // Connectivity and addresses
    // ------------------------------------------------------------------

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network active = cm.getActiveNetwork();
            if (active != null) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(active);
                if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return true;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The device's LAN IPv4 address: the Wi-Fi or Ethernet one whatever its range, else a
     * site-local one of another interface; "" when there is none.
     */
    public static String getLocalIpAddress() {
        String fallback = "";
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                String name = ni.getName() != null ? ni.getName().toLowerCase(Locale.ROOT) : "";
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress() || addr.isLinkLocalAddress()) continue;
                    String ip = addr.getHostAddress();
                    if (name.startsWith("wlan") || name.startsWith("eth")) return ip;
                    if (fallback.isEmpty() && addr.isSiteLocalAddress()) fallback = ip;
                }
            }
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    public static boolean isSameLocalSubnet(String ip1, String ip2) {
        return ChatTransmissionManager.isSameLocalSubnet(ip1, ip2);
    }

    public static void updatePeerIpCache(String peerId, String localIp, int port) {
        String key = rawKey(peerId);
        if (key.isEmpty()) return;
        if (localIp != null && !localIp.trim().isEmpty()) peerLocalIpCache.put(key, localIp.trim());
        peerPortCache.put(key, port > 0 ? port : DIRECT_PORT);
    }

    public static void clearAllCaches() {
        peerLocalIpCache.clear();
        peerIpCache.clear();
        peerPortCache.clear();
        peerP2pFallbackTimestamp.clear();
        lastPeerLookupMs.clear();
    }

    /**
     * Calls onIPReceived with the peer's LAN address when it is on our subnet, or with the best
     * known address ("" if none) when the peer is online or otherwise reachable; onOffline when it
     * is neither. The server is asked at most every PEER_LOOKUP_INTERVAL_MS per peer.
     */
    public static void getPeerIPAddress(Context context, String peerId, IPCallback callback) {
        if (callback == null) return;
        if (context == null || peerId == null || peerId.trim().isEmpty()) {
            callback.onOffline();
            return;
        }
        final Context app = context.getApplicationContext();
        String lan = lanAddressFor(peerId);
        if (lan != null) {
            callback.onIPReceived(lan, portFor(peerId));
            return;
        }
        runOffMain(() -> {
            boolean online = lookupPeer(app, peerId, false);
            String lanNow = lanAddressFor(peerId);
            if (lanNow != null) {
                callback.onIPReceived(lanNow, portFor(peerId));
            } else if (online || isPeerReachableForTransit(app, peerId)) {
                callback.onIPReceived(knownAddressFor(peerId), portFor(peerId));
            } else {
                callback.onOffline();
            }
        });
    }

    public static void refreshPeerPresenceAsync(Context context, String peerId, Runnable onDone) {
        if (context == null || peerId == null || peerId.trim().isEmpty()) return;
        final Context app = context.getApplicationContext();
        runOffMain(() -> {
            boolean online = lookupPeer(app, peerId, true);
            Intent intent = new Intent("CM_PRESENCE_UPDATE");
            intent.setPackage(app.getPackageName());
            intent.putExtra("peer_id", peerId);
            intent.putExtra("is_online", online);
            app.sendBroadcast(intent);
            if (onDone != null) new Handler(Looper.getMainLooper()).post(onDone);
        });
    }

    public static boolean isPeerKnownOnlineForRelay(String peerId) {
        return peerId != null && AppPanels.getPeerOnlineStatus(peerId) == 1;
    }

    public static boolean isPeerReachableForTransit(Context context, String peerId) {
        if (peerId == null || peerId.trim().isEmpty()) return false;
        return isPeerKnownOnlineForRelay(peerId)
                || lanAddressFor(peerId) != null
                || WebRtcDataChannelHelper.isChannelOpen(peerId);
    }

    public static void broadcastChatStatus(Context context, String peerOrGroupId) {
        SyncRelayManager.broadcastChatStatusUpdate(context, peerOrGroupId);
    }

    // ------------------------------------------------------------------
    // The tiered sender
    // ------------------------------------------------------------------

    public static void sendDirectP2PMsg(Context context, String ip, int port, String targetId, String msgType,
                                        String payload, File attachment, long localMsgId) {
        sendDirectP2PMsg(context, ip, port, targetId, msgType, payload, attachment, localMsgId, false);
    }

    /**
     * Sends one message to targetId: LAN socket to ip:port when ip is on our subnet, else an open
     * WebRTC data channel, else the relay. payload is plaintext (group envelopes pass unchanged).
     * attachment is the file the message announces: it is offered on this device's stream server
     * for a LAN peer to pull. A tracked row (localMsgId &gt; 0) is marked delivered when the LAN
     * peer acknowledged it, and otherwise stays pending until the delivery receipt arrives.
     * isChatMessage marks a user chat message, which gets a stable client_msg_id.
     */
    public static void sendDirectP2PMsg(Context context, String ip, int port, String targetId, String msgType,
                                        String payload, File attachment, long localMsgId, boolean isChatMessage) {
        if (context == null || targetId == null || targetId.trim().isEmpty() || msgType == null) return;
        final Context app = context.getApplicationContext();
        runOffMain(() -> deliver(app, ip, port, targetId, msgType, payload != null ? payload : "", attachment, localMsgId, isChatMessage));
    }

    private static void deliver(Context app, String ip, int port, String targetId, String msgType, String payload,
                                File attachment, long localMsgId, boolean isChatMessage) {
        String target = rawKey(targetId);
        String me = myUuid(app);
        if (target.isEmpty() || me.isEmpty()) return;
        try {
            String plain = payload;
            String clientMsgId = "";
            if (isChatMessage && localMsgId > 0) {
                String compact = me.replace("-", "");
                clientMsgId = "c" + compact.substring(0, Math.min(12, compact.length())) + "_" + localMsgId;
                plain = ChatTextHelper.injectClientMsgId(msgType, plain, clientMsgId);
            }
            String wire = encryptFor(app, target, msgType, plain);
            if (wire == null) {
                Log.w(TAG, "No end-to-end key for " + target + "; " + msgType + " kept for retry");
                markRow(app, targetId, localMsgId, false);
                return;
            }

            if (ip != null && !ip.trim().isEmpty() && isSameLocalSubnet(getLocalIpAddress(), ip.trim())) {
                if (attachment != null && attachment.exists()) SyncSocketHandler.offerAttachment(attachment);
                if (sendViaLan(app, ip.trim(), port > 0 ? port : DIRECT_PORT, me, msgType, wire)) {
                    markRow(app, targetId, localMsgId, true);
                    return;
                }
            }

            if (WebRtcDataChannelHelper.isChannelOpen(target)) {
                JSONObject frame = new JSONObject();
                frame.put("msg_type", msgType);
                frame.put("payload", wire);
                frame.put("client_msg_id", clientMsgId);
                if (WebRtcDataChannelHelper.sendDataViaTier2(app, target, frame.toString())) {
                    markRow(app, targetId, localMsgId, false);
                    return;
                }
            }

            if (!relaySend(app, target, msgType, wire)) {
                Log.w(TAG, "Relay send failed for " + msgType + " to " + target);
            }
            markRow(app, targetId, localMsgId, false);
        } catch (Throwable t) {
            Log.w(TAG, "Send failed: " + t.getMessage());
            markRow(app, targetId, localMsgId, false);
        }
    }

    /** Client side of SyncSocketHandler's message port; true when the peer acknowledged the message. */
    private static boolean sendViaLan(Context app, String ip, int port, String myUuid, String msgType, String wire) {
        try (Socket socket = new Socket()) {
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(ip, port), LAN_CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(LAN_READ_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.writeUTF(myUuid);
            out.flush();
            String sealedChallenge = in.readUTF();
            out.writeUTF(SecurityHelper.decryptWithPrivateKey(app, sealedChallenge));
            out.flush();
            if (!in.readBoolean()) return false;
            byte[] body = wire.getBytes(StandardCharsets.UTF_8);
            out.writeUTF(msgType);
            out.writeInt(body.length);
            out.write(body);
            out.flush();
            return in.readBoolean();
        } catch (Throwable t) {
            return false;
        }
    }

    public static void sendReceiptFast(Context context, String peerId, String type, String payload) {
        if (context == null || peerId == null) return;
        sendDirectP2PMsg(context, lanAddressFor(peerId), portFor(peerId), peerId, type, payload, null, -1L);
    }

    // ------------------------------------------------------------------
    // System messages through the relay
    // ------------------------------------------------------------------

    public static void sendSystemMsgAES(Context context, String targetId, String type, String payload) {
        sendSystemMsgAES(context, targetId, type, payload, -1L);
    }

    public static void sendSystemMsgAES(Context context, String targetId, String type, String payload, long localId) {
        if (context == null || targetId == null || targetId.trim().isEmpty() || type == null) return;
        final Context app = context.getApplicationContext();
        runOffMain(() -> {
            String target = rawKey(targetId);
            String wire = encryptFor(app, target, type, payload != null ? payload : "");
            if (wire == null || !relaySend(app, target, type, wire)) {
                Log.w(TAG, "System message " + type + " to " + target + " not sent");
            }
            markRow(app, targetId, localId, false);
        });
    }

    public static void sendBatchSystemMsgAES(Context context, List<String> targets, String type, String payload, long localId) {
        if (context == null || targets == null || targets.isEmpty() || type == null) return;
        final Context app = context.getApplicationContext();
        final ArrayList<String> copy = new ArrayList<>(targets);
        runOffMain(() -> {
            relayBatch(app, copy, type, payload != null ? payload : "");
            if (localId > 0 && !copy.isEmpty()) markRow(app, copy.get(0), localId, false);
        });
    }

    /**
     * As sendBatchSystemMsgAES, with a tracked chat row per target (localIdsMap, target → row id,
     * may be null); onDone (may be null) runs on the main thread afterwards.
     */
    public static void sendBatchSystemMsgAESByUuid(Context context, List<String> uuids, String type, String payload,
                                                   HashMap<String, Long> localIdsMap, Runnable onDone) {
        if (context == null || uuids == null || uuids.isEmpty() || type == null) return;
        final Context app = context.getApplicationContext();
        final ArrayList<String> copy = new ArrayList<>(uuids);
        final HashMap<String, Long> ids = localIdsMap != null ? new HashMap<>(localIdsMap) : null;
        runOffMain(() -> {
            relayBatch(app, copy, type, payload != null ? payload : "");
            if (ids != null) {
                for (String target : copy) {
                    Long id = ids.get(target);
                    if (id != null) markRow(app, target, id, false);
                }
            }
            if (onDone != null) new Handler(Looper.getMainLooper()).post(onDone);
        });
    }

    /** Asks the server to wake the peer with a content-free push (SYS_PING carrying only our id). */
    public static void sendZeroKnowledgePush(Context context, String peerId) {
        if (context == null || peerId == null || peerId.trim().isEmpty()) return;
        String key = rawKey(peerId);
        long now = System.currentTimeMillis();
        Long last = lastPingPushMs.get(key);
        if (last != null && now - last < PING_PUSH_INTERVAL_MS) return;
        lastPingPushMs.put(key, now);
        final Context app = context.getApplicationContext();
        runOffMain(() -> requestPush(app, key, "SYS_PING"));
    }

    // ------------------------------------------------------------------
    // Presence and status
    // ------------------------------------------------------------------

    /** Posts this device's presence: firebase token, LAN address and direct port, relay token. */
    public static void registerPresence(Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        runOffMain(() -> {
            String me = myUuid(app);
            if (me.isEmpty()) return;
            String fcmToken = app.getSharedPreferences("CM_Vault", Context.MODE_PRIVATE).getString("fcm_token", "");
            String relayToken = RelayTokenHelper.getMyRelayToken(app);
            RequestBody body = SecurityHelper.getSignedFormBodyBuilder(app, me)
                    .add("fcm_token", fcmToken != null ? fcmToken : "")
                    .add("local_ip", getLocalIpAddress())
                    .add("port", String.valueOf(DIRECT_PORT))
                    .add("relay_token", relayToken != null ? relayToken : "")
                    .build();
            JSONObject res = postForm(PRESENCE_URL, body);
            if (res == null || !"SUCCESS".equals(res.optString("status"))) Log.w(TAG, "Presence registration failed");
        });
    }

    /**
     * Tells every friend, through the relay, that this device is reachable at a new address
     * (SYS_PING, which makes the friend re-read addresses from the server).
     */
    public static void notifyPeersNetworkChanged(Context context) {
        if (context == null) return;
        long now = System.currentTimeMillis();
        if (now - lastNetworkNoticeMs < NETWORK_NOTICE_INTERVAL_MS) return;
        lastNetworkNoticeMs = now;
        final Context app = context.getApplicationContext();
        runOffMain(() -> {
            try {
                ArrayList<String> friends = LocalRepo.getInstance(app).getAllFriendIds();
                if (friends != null && !friends.isEmpty()) relayBatch(app, friends, "SYS_PING", "");
            } catch (Throwable t) {
                Log.w(TAG, "Network change notice failed: " + t.getMessage());
            }
        });
    }

    /** Publishes the created_at of this device's newest status, or "0" when it has none. */
    public static void uploadStatusToServer(Context context, String latestStatusCreatedAt) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        runOffMain(() -> {
            String me = myUuid(app);
            if (me.isEmpty()) return;
            RequestBody body = SecurityHelper.getSignedFormBodyBuilder(app, me)
                    .add("status", latestStatusCreatedAt != null && !latestStatusCreatedAt.isEmpty() ? latestStatusCreatedAt : "0")
                    .build();
            JSONObject res = postForm(STATUS_URL, body);
            if (res == null || !"SUCCESS".equals(res.optString("status"))) Log.w(TAG, "Status upload failed");
        });
    }

    // ------------------------------------------------------------------
    // Shared request helpers (also used by PresenceGateManager, CloudflareTurnManager and
    // SignalProtocolManager)
    // ------------------------------------------------------------------

    /** Blocking POST; the parsed JSON answer, or null on any failure. */
    static JSONObject postForm(String url, RequestBody body) {
        Request request = new Request.Builder().url(url).post(body).build();
        try (Response response = getSecureOkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            return new JSONObject(response.body().string());
        } catch (Throwable t) {
            return null;
        }
    }

    /** Blocking: asks the server to send the peer a data-only push of pushType carrying our id. */
    static boolean requestPush(Context app, String peerId, String pushType) {
        String me = myUuid(app);
        String target = rawKey(peerId);
        if (me.isEmpty() || target.isEmpty()) return false;
        RequestBody body = SecurityHelper.getSignedFormBodyBuilder(app, me)
                .add("target_id", target)
                .add("push_type", pushType)
                .build();
        JSONObject res = postForm(PUSH_URL, body);
        return res != null && "SUCCESS".equals(res.optString("status"));
    }

    static void runOffMain(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SEND_EXECUTOR.execute(work);
        } else {
            work.run();
        }
    }

    static String myUuid(Context app) {
        String devId = DeviceHelper.getDeviceID(app);
        return devId != null ? rawKey(devId) : "";
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    /**
     * The payload as it travels: "" stays "", a group envelope is passed on, a chat message goes
     * through the Signal session when allowed, everything else through E2EE v2. null when no key
     * is available for the target.
     */
    private static String encryptFor(Context app, String target, String msgType, String payload) {
        if (payload.isEmpty()) return "";
        if (GroupSenderKeyManager.isGroupEnvelope(payload)) return payload;
        if (SignalProtocolManager.canUseSignalForChat(app, target, msgType)) {
            String envelope = SignalProtocolManager.encryptForPeer(app, target, payload);
            if (envelope != null && !envelope.isEmpty()) return envelope;
        }
        String encrypted = SecurityHelper.encryptPayloadE2EE(app, payload, target);
        return encrypted == null || encrypted.isEmpty() ? null : encrypted;
    }

    private static boolean relaySend(Context app, String target, String msgType, String wire) {
        String me = myUuid(app);
        if (me.isEmpty()) return false;
        String myToken = RelayTokenHelper.getMyRelayToken(app);
        String peerToken = RelayTokenHelper.getRelayTokenForPeer(app, target);
        RequestBody body = SecurityHelper.getSignedFormBodyBuilder(app, me)
                .add("action", "send")
                .add("relay_token", myToken != null ? myToken : "")
                .add("target_id", target)
                .add("target_token", peerToken != null ? peerToken : "")
                .add("msg_type", msgType)
                .add("payload", wire)
                .build();
        JSONObject res = postForm(RELAY_URL, body);
        return res != null && "SUCCESS".equals(res.optString("status"));
    }

    /** One relay request carrying the payload encrypted for each target. */
    private static boolean relayBatch(Context app, List<String> targets, String msgType, String payload) {
        String me = myUuid(app);
        if (me.isEmpty()) return false;
        try {
            JSONArray messages = new JSONArray();
            for (String t : targets) {
                String target = rawKey(t);
                if (target.isEmpty() || target.equals(me)) continue;
                String wire = encryptFor(app, target, msgType, payload);
                if (wire == null) {
                    Log.w(TAG, "No end-to-end key for " + target + "; " + msgType + " skipped");
                    continue;
                }
                String peerToken = RelayTokenHelper.getRelayTokenForPeer(app, target);
                JSONObject m = new JSONObject();
                m.put("target_id", target);
                m.put("target_token", peerToken != null ? peerToken : "");
                m.put("msg_type", msgType);
                m.put("payload", wire);
                messages.put(m);
            }
            if (messages.length() == 0) return false;
            String myToken = RelayTokenHelper.getMyRelayToken(app);
            RequestBody body = SecurityHelper.getSignedFormBodyBuilder(app, me)
                    .add("action", "send_batch")
                    .add("relay_token", myToken != null ? myToken : "")
                    .add("messages", messages.toString())
                    .build();
            JSONObject res = postForm(RELAY_URL, body);
            boolean ok = res != null && "SUCCESS".equals(res.optString("status"));
            if (!ok) Log.w(TAG, "Relay batch of " + msgType + " failed");
            return ok;
        } catch (Throwable t) {
            Log.w(TAG, "Relay batch failed: " + t.getMessage());
            return false;
        }
    }

    /**
     * Delivery state of a tracked outgoing row: delivered on a LAN acknowledgement (1:1 rows only;
     * group rows follow their per-member records), otherwise pending until a receipt or a resend.
     */
    private static void markRow(Context app, String targetId, long localMsgId, boolean delivered) {
        if (localMsgId <= 0) return;
        try {
            SQLiteDatabase db = LocalRepo.getInstance(app).getWritableDatabase();
            String[] args = new String[]{String.valueOf(localMsgId)};
            int changed;
            if (delivered) {
                ContentValues pending = new ContentValues();
                pending.put("delivery_pending", 0);
                changed = db.update("chats", pending, "id = ? AND peer_id NOT LIKE 'GRP_%'", args);
                ContentValues sent = new ContentValues();
                sent.put("is_sent", 1);
                db.update("chats", sent, "id = ? AND is_sent < 1 AND peer_id NOT LIKE 'GRP_%'", args);
            } else {
                ContentValues pending = new ContentValues();
                pending.put("delivery_pending", 1);
                changed = db.update("chats", pending, "id = ? AND is_sent = 0 AND delivery_pending = 0", args);
            }
            if (changed > 0) broadcastChatStatus(app, targetId);
        } catch (Throwable t) {
            Log.w(TAG, "Delivery state update failed: " + t.getMessage());
        }
    }

    /**
     * Looks the peer up with sync_contacts.php (only once per PEER_LOOKUP_INTERVAL_MS unless
     * forced), records its presence and addresses, and returns whether it is online.
     */
    private static boolean lookupPeer(Context app, String peerId, boolean force) {
        String key = rawKey(peerId);
        String me = myUuid(app);
        long now = System.currentTimeMillis();
        Long last = lastPeerLookupMs.get(key);
        if (key.isEmpty() || me.isEmpty() || (!force && last != null && now - last < PEER_LOOKUP_INTERVAL_MS)) {
            return isPeerKnownOnlineForRelay(peerId);
        }
        lastPeerLookupMs.put(key, now);
        RequestBody body = SecurityHelper.getSignedFormBodyBuilder(app, me)
                .add("contact_ids", key)
                .build();
        JSONObject res = postForm(CONTACTS_URL, body);
        if (res == null || !"SUCCESS".equals(res.optString("status"))) return isPeerKnownOnlineForRelay(peerId);
        JSONArray data = res.optJSONArray("data");
        if (data == null) return isPeerKnownOnlineForRelay(peerId);
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.optJSONObject(i);
            if (obj == null || !key.equals(rawKey(obj.optString("id", "")))) continue;
            if (obj.optInt("is_online", 0) == 1) {
                AppPanels.recordPeerOnline(key);
            } else {
                AppPanels.recordPeerOffline(key);
            }
            String localIp = obj.optString("local_ip", "");
            if (!localIp.isEmpty()) updatePeerIpCache(key, localIp, obj.optInt("port", DIRECT_PORT));
            String publicIp = obj.optString("public_ip", "");
            if (!publicIp.isEmpty()) peerIpCache.put(key, publicIp);
        }
        return isPeerKnownOnlineForRelay(peerId);
    }

    /** The cached LAN address of the peer when it shares our subnet, else null. */
    private static String lanAddressFor(String peerId) {
        String key = rawKey(peerId);
        if (key.isEmpty()) return null;
        String lan = peerLocalIpCache.get(key);
        if (lan == null || lan.isEmpty()) return null;
        return isSameLocalSubnet(getLocalIpAddress(), lan) ? lan : null;
    }

    private static String knownAddressFor(String peerId) {
        String key = rawKey(peerId);
        if (key.isEmpty()) return "";
        String lan = peerLocalIpCache.get(key);
        if (lan != null && !lan.isEmpty()) return lan;
        String pub = peerIpCache.get(key);
        return pub != null ? pub : "";
    }

    private static int portFor(String peerId) {
        String key = rawKey(peerId);
        Integer port = key.isEmpty() ? null : peerPortCache.get(key);
        return port != null && port > 0 ? port : DIRECT_PORT;
    }

    private static String rawKey(String id) {
        return id == null ? "" : SecurityHelper.getRawStaticUUID(id).toLowerCase(Locale.ROOT).trim();
    }
}
