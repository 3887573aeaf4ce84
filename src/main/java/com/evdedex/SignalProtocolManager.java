package com.evdedex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stateful layer over SignalProtocolEngine ("Enhanced Encryption"). It keeps this device's
 * X25519 identity and signed pre-key (published to the server as an RSA-signed bundle), the Double
 * Ratchet sessions held with each peer, the "[SIGNAL_INIT_V1:&lt;sender&gt;]:" and
 * "[SIGNAL_V1:&lt;sender&gt;]:" envelopes, the SYS_SIGNAL_* control messages and the queue of
 * envelopes that arrived before they could be read.
 *
 * A new session is started from the peer's published bundle; until the peer has answered, every
 * message carries the X3DH header (SIGNAL_INIT_V1), so whichever copy arrives first sets up the
 * peer's side. Up to MAX_SESSIONS sessions are kept per peer, newest first, and decryption tries
 * each, so two peers that start a session with each other at the same time still read each other.
 */
public final class SignalProtocolManager {
    private static final String TAG = "SignalProtocolManager";
    private static final String PREFS = "evdedex_signal_protocol";
    private static final String FEATURE_PREFS = "CM_Vault";
    private static final String FEATURE_KEY = "enhanced_encryption_enabled";
    private static final String INIT_PREFIX = "[SIGNAL_INIT_V1:";
    private static final String MSG_PREFIX = "[SIGNAL_V1:";
    private static final String PREKEY_URL = MainActivity.API_URL + "signal_prekeys.php";

    private static final String KEY_IDENTITY = "identity_key";
    private static final String KEY_SIGNED_PREKEY = "signed_prekey";
    private static final String KEY_PUBLISHED_AT = "bundle_published_at";
    private static final String KEY_RESET_PENDING = "reset_pending";
    private static final String SESSIONS_PREFIX = "sessions_";
    private static final String PENDING_PREFIX = "pending_env_";
    private static final String READY_PREFIX = "peer_ready_";
    private static final String DISABLED_PREFIX = "peer_disabled_";
    private static final String FALLBACK_PREFIX = "peer_fallback_";
    private static final String ANNOUNCED_PREFIX = "announced_";

    private static final int MAX_SESSIONS = 4;
    private static final int MAX_PENDING = 50;
    private static final long ANNOUNCE_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    private static final long REPUBLISH_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    private static final long FALLBACK_HOLD_MS = 15L * 60L * 1000L;
    private static final long CONTROL_THROTTLE_MS = 60_000L;
    private static final long BUNDLE_RETRY_MS = 5L * 60_000L;

    private static final Object LOCK = new Object();
    private static final SecureRandom RNG = new SecureRandom();
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "evdedex-signal");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicBoolean initialised = new AtomicBoolean(false);

    // A ratchet message can be decrypted only once; repeated deliveries of the same envelope are
    // answered from here. Keyed by the SHA-256 of the envelope.
    private static final LruCache<String, String> decryptedEnvelopes = new LruCache<>(256);
    // Envelopes already replayed once, or recognised as copies of a consumed message: never queued again.
    private static final LruCache<String, Boolean> settledEnvelopes = new LruCache<>(512);
    private static final ConcurrentHashMap<String, Boolean> lastFailureWasDuplicate = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> controlSentAt = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> bundleMissAt = new ConcurrentHashMap<>();

    private SignalProtocolManager() {}

    public static final class PendingSignalEnvelope {
        public final String type;
        public final String envelope;
        public final String createdAt;

        PendingSignalEnvelope(String type, String envelope, String createdAt) {
            this.type = type;
            this.envelope = envelope;
            this.createdAt = createdAt;
        }
    }

    private static final class SessionRecord {
        SignalProtocolEngine.Session session;
        boolean initiator;
        boolean confirmed;
        int signedPreKeyId;
        int oneTimePreKeyId;
        String baseEphemeral;
    }

    // ------------------------------------------------------------------
    // Feature flag and start-up
    // ------------------------------------------------------------------

    public static void onSecurityHelperInit(Context context) {
        if (context == null || !initialised.compareAndSet(false, true)) return;
        final Context app = context.getApplicationContext();
        if (!isFeatureEnabled(app)) return;
        EXECUTOR.execute(() -> {
            try { ensureOwnKeys(app); } catch (Throwable ignored) {}
        });
    }

    public static boolean isFeatureEnabled(Context context) {
        Context app = appContext(context);
        if (app == null) return false;
        return app.getSharedPreferences(FEATURE_PREFS, Context.MODE_PRIVATE).getBoolean(FEATURE_KEY, true);
    }

    // ------------------------------------------------------------------
    // Envelopes
    // ------------------------------------------------------------------

    public static boolean isSignalEnvelope(String body) {
        if (body == null) return false;
        String t = body.trim();
        return t.startsWith(INIT_PREFIX) || t.startsWith(MSG_PREFIX);
    }

    public static String getPeerIdFromEnvelope(String body) {
        if (!isSignalEnvelope(body)) return null;
        String t = body.trim();
        int start = t.startsWith(INIT_PREFIX) ? INIT_PREFIX.length() : MSG_PREFIX.length();
        int close = t.indexOf("]:", start);
        if (close <= start) return null;
        String sender = t.substring(start, close).trim();
        return sender.isEmpty() ? null : sender;
    }

    /**
     * Whether a chat message of msgType ("" for any chat message) to targetId goes through a
     * Signal session: the feature is on, the peer announced readiness or a session exists, and the
     * peer has not disabled it or asked for a fallback within FALLBACK_HOLD_MS. No network access.
     */
    public static boolean canUseSignalForChat(Context context, String targetId, String msgType) {
        Context app = appContext(context);
        if (app == null || targetId == null || !isFeatureEnabled(app)) return false;
        if (msgType != null && !msgType.isEmpty() && !isChatPayloadType(msgType)) return false;
        String peer = peerKey(targetId);
        if (peer.isEmpty() || peer.startsWith("grp_")) return false;
        SharedPreferences p = prefs(app);
        if (!p.contains(KEY_IDENTITY) || !p.contains(KEY_SIGNED_PREKEY)) return false;
        if (p.getBoolean(DISABLED_PREFIX + peer, false)) return false;
        long fallbackAt = p.getLong(FALLBACK_PREFIX + peer, 0L);
        if (fallbackAt > 0L && System.currentTimeMillis() - fallbackAt < FALLBACK_HOLD_MS) return false;
        return p.getLong(READY_PREFIX + peer, 0L) > 0L || p.contains(SESSIONS_PREFIX + peer);
    }

    public static boolean hasSession(Context context, String peerId) {
        Context app = appContext(context);
        if (app == null || peerId == null) return false;
        return prefs(app).contains(SESSIONS_PREFIX + peerKey(peerId));
    }

    /**
     * Encrypts plaintext for peerId, starting a session from the peer's published bundle when none
     * exists. Returns the envelope, or null when no session can be used (the caller then falls back
     * to SecurityHelper's E2EE). Blocks on the network when a bundle must be fetched.
     */
    public static String encryptForPeer(Context context, String peerId, String plaintext) {
        Context app = appContext(context);
        if (app == null || peerId == null || plaintext == null) return null;
        String peer = peerKey(peerId);
        String me = myUuid(app);
        if (peer.isEmpty() || me.isEmpty() || !ensureOwnKeys(app)) return null;
        PrivateKey rsaPrivate = SecurityHelper.loadLocalRSAPrivateKey(app);

        SignalProtocolEngine.PreKeyBundle bundle = null;
        PublicKey peerRsa = null;
        if (!hasSession(app, peer)) {
            Long missedAt = bundleMissAt.get(peer);
            if (missedAt != null && System.currentTimeMillis() - missedAt < BUNDLE_RETRY_MS) return null;
            bundle = fetchBundle(app, peer);
            if (bundle == null) {
                bundleMissAt.put(peer, System.currentTimeMillis());
                return null;
            }
            bundleMissAt.remove(peer);
            peerRsa = SecurityHelper.fetchOrGetPeerPublicKey(app, peer);
            if (peerRsa == null || rsaPrivate == null) return null;
        }

        synchronized (LOCK) {
            SharedPreferences p = prefs(app);
            try {
                SignalProtocolEngine.KeyPair identity = loadKeyPair(p, KEY_IDENTITY);
                if (identity == null) return null;
                ArrayList<SessionRecord> sessions = loadSessions(p, peer);
                if (sessions.isEmpty()) {
                    if (bundle == null) return null;
                    SignalProtocolEngine.KeyPair ephemeral = SignalProtocolEngine.generateKeyPair();
                    if (ephemeral == null) return null;
                    SessionRecord rec = new SessionRecord();
                    // The constructor verifies the bundle's RSA signature and throws if it is wrong.
                    rec.session = new SignalProtocolEngine.Session(identity, ephemeral, bundle, peerRsa);
                    rec.initiator = true;
                    rec.confirmed = false;
                    rec.signedPreKeyId = bundle.signedPreKeyId;
                    rec.oneTimePreKeyId = bundle.oneTimePreKeyPub != null ? bundle.oneTimePreKeyId : -1;
                    rec.baseEphemeral = b64(ephemeral.publicKey);
                    sessions.add(rec);
                }
                SessionRecord current = sessions.get(0);
                byte[] plain = plaintext.getBytes(StandardCharsets.UTF_8);
                String envelope;
                if (current.initiator && !current.confirmed) {
                    if (rsaPrivate == null) return null;
                    byte[] initial = SignalProtocolEngine.buildInitialMessage(current.session, identity.publicKey,
                            current.signedPreKeyId, current.oneTimePreKeyId, plain, rsaPrivate);
                    envelope = INIT_PREFIX + me + "]:" + b64(initial);
                } else {
                    envelope = MSG_PREFIX + me + "]:" + b64(current.session.encrypt(plain));
                }
                // Without the advanced state on disk the same message key would be used again.
                if (!saveSessions(p, peer, sessions)) return null;
                return envelope;
            } catch (Throwable t) {
                Log.w(TAG, "Signal encrypt failed: " + t.getMessage());
                return null;
            }
        }
    }

    /**
     * Decrypts a SIGNAL_INIT_V1 or SIGNAL_V1 envelope. Returns "" when it cannot be read (unknown
     * or tampered envelope, no matching session).
     */
    public static String decryptEnvelope(Context context, String envelope) {
        Context app = appContext(context);
        if (app == null || !isSignalEnvelope(envelope)) return "";
        String env = envelope.trim();
        String hash = sha256Hex(env);
        String cached = decryptedEnvelopes.get(hash);
        if (cached != null) return cached;

        String sender = getPeerIdFromEnvelope(env);
        String peer = sender != null ? peerKey(sender) : "";
        if (peer.isEmpty() || !ensureOwnKeys(app)) return "";
        byte[] body;
        try {
            body = Base64.decode(env.substring(env.indexOf("]:") + 2), Base64.NO_WRAP);
        } catch (Throwable t) {
            return "";
        }

        String plain = env.startsWith(INIT_PREFIX)
                ? decryptInitial(app, peer, body, hash)
                : decryptMessage(app, peer, body, hash);
        if (plain == null) {
            // A replayed envelope that still cannot be read says nothing about the current session.
            if (settledEnvelopes.get(hash) != null) lastFailureWasDuplicate.put(peer, true);
            return "";
        }
        lastFailureWasDuplicate.remove(peer);
        decryptedEnvelopes.put(hash, plain);
        return plain;
    }

    private static String decryptInitial(Context app, String peer, byte[] body, String hash) {
        SignalProtocolEngine.InitialMessageFields fields;
        try {
            fields = SignalProtocolEngine.parseInitialMessage(body);
        } catch (Throwable t) {
            return null;
        }
        PublicKey peerRsa = SecurityHelper.fetchOrGetPeerPublicKey(app, peer);
        if (peerRsa == null || !SignalProtocolEngine.verifyInitialMessage(fields, peerRsa)) {
            Log.w(TAG, "Rejected initial message with a bad signature from " + peer);
            lastFailureWasDuplicate.put(peer, false);
            return null;
        }
        String ephemeral = b64(fields.ephemeralPub);
        boolean newSession = false;
        String plain = null;
        synchronized (LOCK) {
            SharedPreferences p = prefs(app);
            try {
                ArrayList<SessionRecord> sessions = loadSessions(p, peer);
                int match = -1;
                for (int i = 0; i < sessions.size(); i++) {
                    SessionRecord rec = sessions.get(i);
                    if (!rec.initiator && ephemeral.equals(rec.baseEphemeral)) {
                        match = i;
                        break;
                    }
                }
                if (match >= 0) {
                    SessionRecord rec = sessions.get(match);
                    try {
                        plain = utf8(rec.session.decrypt(fields.payload));
                    } catch (RuntimeException e) {
                        // This session was set up from this very header, so the message was read before.
                        markDuplicate(peer, hash);
                        return null;
                    }
                    sessions.remove(match);
                    sessions.add(0, rec);
                } else {
                    SignalProtocolEngine.KeyPair identity = loadKeyPair(p, KEY_IDENTITY);
                    SignalProtocolEngine.KeyPair signedPreKey = loadKeyPair(p, KEY_SIGNED_PREKEY);
                    int signedPreKeyId = loadSignedPreKeyId(p);
                    if (identity == null || signedPreKey == null || signedPreKeyId != fields.signedPreKeyId) {
                        Log.w(TAG, "Initial message for an unknown signed pre-key from " + peer);
                        lastFailureWasDuplicate.put(peer, false);
                        return null;
                    }
                    SessionRecord rec = new SessionRecord();
                    rec.session = new SignalProtocolEngine.Session(identity, signedPreKey, signedPreKeyId, null,
                            fields.identityPub, fields.ephemeralPub);
                    plain = utf8(rec.session.decrypt(fields.payload));
                    rec.initiator = false;
                    rec.confirmed = true;
                    rec.signedPreKeyId = signedPreKeyId;
                    rec.oneTimePreKeyId = -1;
                    rec.baseEphemeral = ephemeral;
                    sessions.add(0, rec);
                    newSession = true;
                }
                while (sessions.size() > MAX_SESSIONS) sessions.remove(sessions.size() - 1);
                if (!saveSessions(p, peer, sessions)) return null;
            } catch (Throwable t) {
                Log.w(TAG, "Signal initial message failed: " + t.getMessage());
                lastFailureWasDuplicate.put(peer, false);
                return null;
            }
        }
        if (newSession) replayPendingLater(app, peer);
        return plain;
    }

    private static String decryptMessage(Context app, String peer, byte[] body, String hash) {
        synchronized (LOCK) {
            SharedPreferences p = prefs(app);
            ArrayList<SessionRecord> sessions = loadSessions(p, peer);
            boolean replay = false;
            for (int i = 0; i < sessions.size(); i++) {
                SessionRecord rec = sessions.get(i);
                String plain;
                try {
                    plain = utf8(rec.session.decrypt(body));
                } catch (SecurityException e) {
                    if (e.getMessage() != null && e.getMessage().contains("replay")) replay = true;
                    continue;
                } catch (RuntimeException e) {
                    continue;
                }
                rec.confirmed = true;
                sessions.remove(i);
                sessions.add(0, rec);
                if (!saveSessions(p, peer, sessions)) return null;
                return plain;
            }
            if (replay) {
                markDuplicate(peer, hash);
            } else {
                lastFailureWasDuplicate.put(peer, false);
            }
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Queue of envelopes that could not be read yet
    // ------------------------------------------------------------------

    public static void storePendingEnvelope(Context context, String senderId, String msgType, String createdAt, String envelope) {
        Context app = appContext(context);
        if (app == null || senderId == null || envelope == null || envelope.trim().isEmpty()) return;
        String peer = peerKey(senderId);
        if (peer.isEmpty()) return;
        if (settledEnvelopes.get(sha256Hex(envelope.trim())) != null) return;
        synchronized (LOCK) {
            try {
                SharedPreferences p = prefs(app);
                String key = PENDING_PREFIX + peer;
                JSONArray arr = new JSONArray(p.getString(key, "[]"));
                JSONObject item = new JSONObject();
                item.put("type", msgType != null ? msgType : "TEXT");
                item.put("created", createdAt != null ? createdAt : "");
                item.put("envelope", envelope);
                arr.put(item);
                JSONArray kept = new JSONArray();
                for (int i = Math.max(0, arr.length() - MAX_PENDING); i < arr.length(); i++) kept.put(arr.get(i));
                p.edit().putString(key, kept.toString()).commit();
            } catch (Throwable ignored) {}
        }
    }

    public static List<PendingSignalEnvelope> takePendingEnvelopes(Context context, String senderId) {
        ArrayList<PendingSignalEnvelope> out = new ArrayList<>();
        Context app = appContext(context);
        if (app == null || senderId == null) return out;
        String peer = peerKey(senderId);
        if (peer.isEmpty()) return out;
        synchronized (LOCK) {
            try {
                SharedPreferences p = prefs(app);
                String key = PENDING_PREFIX + peer;
                String raw = p.getString(key, "[]");
                p.edit().remove(key).commit();
                JSONArray arr = new JSONArray(raw);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    String env = o.optString("envelope", "");
                    if (env.isEmpty()) continue;
                    settledEnvelopes.put(sha256Hex(env.trim()), Boolean.TRUE);
                    out.add(new PendingSignalEnvelope(o.optString("type", "TEXT"), env, o.optString("created", "")));
                }
            } catch (Throwable ignored) {}
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Fallback and control messages
    // ------------------------------------------------------------------

    /**
     * A chat envelope from peerId could not be read: drop the sessions with that peer, send chats
     * to it with E2EE v2 for FALLBACK_HOLD_MS, and ask it to do the same. Copies of messages that
     * were already read do not count.
     */
    public static void forceFallbackForChat(Context context, String peerId) {
        Context app = appContext(context);
        if (app == null || peerId == null) return;
        String peer = peerKey(peerId);
        if (peer.isEmpty() || Boolean.TRUE.equals(lastFailureWasDuplicate.get(peer))) return;
        enterFallback(app, peer);
        sendControl(app, peer, "SYS_SIGNAL_FALLBACK_REQUEST", "UNDECRYPTABLE");
    }

    public static void handleFallbackRequest(Context context, String peerId, String payload) {
        Context app = appContext(context);
        if (app == null || peerId == null) return;
        String peer = peerKey(peerId);
        if (peer.isEmpty()) return;
        Log.w(TAG, "Peer " + peer + " asked for an E2EE v2 fallback");
        enterFallback(app, peer);
        resendPending(app, peer);
    }

    public static void handleSignalReady(Context context, String peerId) {
        Context app = appContext(context);
        if (app == null || peerId == null) return;
        String peer = peerKey(peerId);
        if (peer.isEmpty()) return;
        long announcedAt;
        bundleMissAt.remove(peer);
        synchronized (LOCK) {
            SharedPreferences p = prefs(app);
            p.edit().putLong(READY_PREFIX + peer, System.currentTimeMillis())
                    .remove(DISABLED_PREFIX + peer)
                    .remove(FALLBACK_PREFIX + peer)
                    .apply();
            announcedAt = p.getLong(ANNOUNCED_PREFIX + peer, 0L);
        }
        if (announcedAt == 0L && isFeatureEnabled(app)) {
            EXECUTOR.execute(() -> {
                try {
                    if (ensureOwnKeys(app) && ensureBundlePublished(app)) announceReady(app, peer);
                } catch (Throwable ignored) {}
            });
        }
    }

    public static void handleSignalDisabled(Context context, String peerId) {
        Context app = appContext(context);
        if (app == null || peerId == null) return;
        String peer = peerKey(peerId);
        if (peer.isEmpty()) return;
        synchronized (LOCK) {
            prefs(app).edit().putBoolean(DISABLED_PREFIX + peer, true)
                    .remove(READY_PREFIX + peer)
                    .remove(SESSIONS_PREFIX + peer)
                    .apply();
        }
        resendPending(app, peer);
    }

    public static void handleSignalReset(Context context, String peerId) {
        Context app = appContext(context);
        if (app == null || peerId == null) return;
        String peer = peerKey(peerId);
        if (peer.isEmpty()) return;
        synchronized (LOCK) {
            prefs(app).edit().remove(SESSIONS_PREFIX + peer).remove(FALLBACK_PREFIX + peer).apply();
        }
        resendPending(app, peer);
    }

    public static void sendSignalDisabledToPeer(Context context, String peerId) {
        Context app = appContext(context);
        if (app == null || peerId == null) return;
        String peer = peerKey(peerId);
        if (peer.isEmpty()) return;
        sendControl(app, peer, "SYS_SIGNAL_DISABLED", "DISABLED");
    }

    /**
     * Publishes this device's bundle when needed and tells each friend once a day (and after a
     * reset) that Signal sessions can be started. With the feature off, the friends that were told
     * READY are told DISABLED instead. Runs in the background.
     */
    public static void maybeAnnounceReadiness(Context context) {
        final Context app = appContext(context);
        if (app == null) return;
        EXECUTOR.execute(() -> {
            try {
                announce(app);
            } catch (Throwable t) {
                Log.w(TAG, "Readiness announcement failed: " + t.getMessage());
            }
        });
    }

    private static void announce(Context app) {
        SharedPreferences p = prefs(app);
        if (!isFeatureEnabled(app)) {
            ArrayList<String> told = new ArrayList<>();
            for (String key : p.getAll().keySet()) {
                if (key.startsWith(ANNOUNCED_PREFIX)) told.add(key.substring(ANNOUNCED_PREFIX.length()));
            }
            for (String peer : told) {
                NetworkHelper.sendSystemMsgAES(app, peer, "SYS_SIGNAL_DISABLED", "DISABLED");
                p.edit().remove(ANNOUNCED_PREFIX + peer).apply();
            }
            return;
        }
        if (myUuid(app).isEmpty() || !ensureOwnKeys(app) || !ensureBundlePublished(app)) return;
        ArrayList<String> friends = LocalRepo.getInstance(app).getAllFriendIds();
        if (friends == null) return;
        boolean reset = p.getBoolean(KEY_RESET_PENDING, false);
        long now = System.currentTimeMillis();
        for (String friend : friends) {
            String peer = peerKey(friend);
            if (peer.isEmpty() || peer.startsWith("grp_")) continue;
            if (reset) NetworkHelper.sendSystemMsgAES(app, peer, "SYS_SIGNAL_RESET", "RESET");
            if (reset || now - p.getLong(ANNOUNCED_PREFIX + peer, 0L) >= ANNOUNCE_INTERVAL_MS) {
                announceReady(app, peer);
            }
        }
        if (reset) p.edit().remove(KEY_RESET_PENDING).apply();
    }

    private static void announceReady(Context app, String peer) {
        NetworkHelper.sendSystemMsgAES(app, peer, "SYS_SIGNAL_READY", "READY");
        prefs(app).edit().putLong(ANNOUNCED_PREFIX + peer, System.currentTimeMillis()).apply();
    }

    // ------------------------------------------------------------------
    // Clearing state
    // ------------------------------------------------------------------

    /**
     * Drops the identity, the pre-key and every session; new keys are made and published on the
     * next announcement, which also tells friends to drop their sessions (SYS_SIGNAL_RESET).
     */
    public static void clearIdentityAndPreKeys(Context context) {
        Context app = appContext(context);
        if (app == null) return;
        synchronized (LOCK) {
            SharedPreferences p = prefs(app);
            SharedPreferences.Editor e = p.edit();
            for (String key : p.getAll().keySet()) {
                if (key.startsWith(SESSIONS_PREFIX) || key.startsWith(ANNOUNCED_PREFIX)) e.remove(key);
            }
            e.remove(KEY_IDENTITY).remove(KEY_SIGNED_PREKEY).remove(KEY_PUBLISHED_AT)
                    .putBoolean(KEY_RESET_PENDING, true)
                    .commit();
            decryptedEnvelopes.evictAll();
        }
    }

    public static void clearAllLocalState(Context context) {
        Context app = appContext(context);
        if (app == null) return;
        synchronized (LOCK) {
            prefs(app).edit().clear().commit();
            decryptedEnvelopes.evictAll();
            settledEnvelopes.evictAll();
            lastFailureWasDuplicate.clear();
            controlSentAt.clear();
            bundleMissAt.clear();
        }
    }

    // ------------------------------------------------------------------
    // Own keys and the published bundle
    // ------------------------------------------------------------------

    private static boolean ensureOwnKeys(Context app) {
        synchronized (LOCK) {
            SharedPreferences p = prefs(app);
            if (p.contains(KEY_IDENTITY) && p.contains(KEY_SIGNED_PREKEY)) return true;
            SignalProtocolEngine.KeyPair identity = loadKeyPair(p, KEY_IDENTITY);
            if (identity == null) identity = SignalProtocolEngine.generateKeyPair();
            SignalProtocolEngine.KeyPair signedPreKey = SignalProtocolEngine.generateKeyPair();
            if (identity == null || signedPreKey == null) return false;
            int signedPreKeyId = 1 + RNG.nextInt(Integer.MAX_VALUE - 1);
            String storedIdentity = protectKeyPair(identity, -1);
            String storedPreKey = protectKeyPair(signedPreKey, signedPreKeyId);
            if (storedIdentity == null || storedPreKey == null) {
                Log.w(TAG, "Key material cannot be protected; Signal sessions unavailable");
                return false;
            }
            return p.edit().putString(KEY_IDENTITY, storedIdentity)
                    .putString(KEY_SIGNED_PREKEY, storedPreKey)
                    .remove(KEY_PUBLISHED_AT)
                    .commit();
        }
    }

    private static boolean ensureBundlePublished(Context app) {
        SharedPreferences p = prefs(app);
        if (System.currentTimeMillis() - p.getLong(KEY_PUBLISHED_AT, 0L) < REPUBLISH_INTERVAL_MS) return true;
        PrivateKey rsaPrivate = SecurityHelper.loadLocalRSAPrivateKey(app);
        SignalProtocolEngine.KeyPair identity;
        SignalProtocolEngine.KeyPair signedPreKey;
        int signedPreKeyId;
        synchronized (LOCK) {
            identity = loadKeyPair(p, KEY_IDENTITY);
            signedPreKey = loadKeyPair(p, KEY_SIGNED_PREKEY);
            signedPreKeyId = loadSignedPreKeyId(p);
        }
        if (rsaPrivate == null || identity == null || signedPreKey == null || signedPreKeyId <= 0) return false;
        SignalProtocolEngine.PreKeyBundle bundle = SignalProtocolEngine.createAndSignBundle(
                identity, signedPreKey, signedPreKeyId, null, -1, rsaPrivate);
        if (bundle == null) return false;
        String me = myUuid(app);
        RequestBody body = SecurityHelper.getSignedFormBodyBuilder(app, me)
                .add("action", "publish")
                .add("bundle", b64(SignalProtocolEngine.serializeBundle(bundle)))
                .build();
        JSONObject res = NetworkHelper.postForm(PREKEY_URL, body);
        if (res == null || !"SUCCESS".equals(res.optString("status"))) return false;
        p.edit().putLong(KEY_PUBLISHED_AT, System.currentTimeMillis()).apply();
        return true;
    }

    private static SignalProtocolEngine.PreKeyBundle fetchBundle(Context app, String peer) {
        RequestBody body = SecurityHelper.getSignedFormBodyBuilder(app, myUuid(app))
                .add("action", "fetch")
                .add("target_id", peer)
                .build();
        JSONObject res = NetworkHelper.postForm(PREKEY_URL, body);
        if (res == null || !"SUCCESS".equals(res.optString("status"))) return null;
        try {
            return SignalProtocolEngine.parseBundle(Base64.decode(res.optString("bundle", ""), Base64.NO_WRAP));
        } catch (Throwable t) {
            Log.w(TAG, "Unreadable pre-key bundle for " + peer);
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Storage
    // ------------------------------------------------------------------

    private static String protectKeyPair(SignalProtocolEngine.KeyPair kp, int id) {
        try {
            JSONObject o = new JSONObject();
            o.put("priv", b64(kp.privateKey));
            o.put("pub", b64(kp.publicKey));
            if (id > 0) o.put("id", id);
            return SecurityHelper.protectKeyMaterialBytes(o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            return null;
        }
    }

    private static JSONObject unprotectJson(String stored) {
        byte[] raw = SecurityHelper.unprotectKeyMaterialBytes(stored);
        if (raw == null) return null;
        try {
            return new JSONObject(utf8(raw));
        } catch (Throwable t) {
            return null;
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
    }

    private static SignalProtocolEngine.KeyPair loadKeyPair(SharedPreferences p, String key) {
        JSONObject o = unprotectJson(p.getString(key, null));
        if (o == null) return null;
        try {
            return new SignalProtocolEngine.KeyPair(
                    Base64.decode(o.getString("priv"), Base64.NO_WRAP),
                    Base64.decode(o.getString("pub"), Base64.NO_WRAP));
        } catch (Throwable t) {
            return null;
        }
    }

    private static int loadSignedPreKeyId(SharedPreferences p) {
        JSONObject o = unprotectJson(p.getString(KEY_SIGNED_PREKEY, null));
        return o != null ? o.optInt("id", -1) : -1;
    }

    private static ArrayList<SessionRecord> loadSessions(SharedPreferences p, String peer) {
        ArrayList<SessionRecord> out = new ArrayList<>();
        String stored = p.getString(SESSIONS_PREFIX + peer, null);
        if (stored == null) return out;
        byte[] raw = SecurityHelper.unprotectKeyMaterialBytes(stored);
        if (raw == null) return out;
        try {
            JSONArray arr = new JSONArray(utf8(raw));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                SessionRecord rec = new SessionRecord();
                rec.session = SignalProtocolEngine.Session.deserializeState(Base64.decode(o.getString("state"), Base64.NO_WRAP));
                rec.initiator = o.optBoolean("initiator", false);
                rec.confirmed = o.optBoolean("confirmed", true);
                rec.signedPreKeyId = o.optInt("spk_id", -1);
                rec.oneTimePreKeyId = o.optInt("opk_id", -1);
                rec.baseEphemeral = o.optString("base_ek", "");
                out.add(rec);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Dropping unreadable session state for " + peer);
            out.clear();
            p.edit().remove(SESSIONS_PREFIX + peer).commit();
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
        return out;
    }

    private static boolean saveSessions(SharedPreferences p, String peer, List<SessionRecord> sessions) {
        if (sessions.isEmpty()) return p.edit().remove(SESSIONS_PREFIX + peer).commit();
        try {
            JSONArray arr = new JSONArray();
            for (SessionRecord rec : sessions) {
                JSONObject o = new JSONObject();
                o.put("state", b64(rec.session.serializeState()));
                o.put("initiator", rec.initiator);
                o.put("confirmed", rec.confirmed);
                o.put("spk_id", rec.signedPreKeyId);
                o.put("opk_id", rec.oneTimePreKeyId);
                o.put("base_ek", rec.baseEphemeral);
                arr.put(o);
            }
            String stored = SecurityHelper.protectKeyMaterialBytes(arr.toString().getBytes(StandardCharsets.UTF_8));
            return stored != null && p.edit().putString(SESSIONS_PREFIX + peer, stored).commit();
        } catch (Throwable t) {
            Log.w(TAG, "Session save failed: " + t.getMessage());
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static void enterFallback(Context app, String peer) {
        synchronized (LOCK) {
            prefs(app).edit().remove(SESSIONS_PREFIX + peer)
                    .putLong(FALLBACK_PREFIX + peer, System.currentTimeMillis())
                    .apply();
        }
    }

    private static void sendControl(Context app, String peer, String type, String payload) {
        String throttleKey = type + "_" + peer;
        long now = System.currentTimeMillis();
        Long last = controlSentAt.get(throttleKey);
        if (last != null && now - last < CONTROL_THROTTLE_MS) return;
        controlSentAt.put(throttleKey, now);
        EXECUTOR.execute(() -> NetworkHelper.sendSystemMsgAES(app, peer, type, payload));
    }

    // Messages this device sent under a session the peer can no longer read are still pending
    // (no delivery receipt came back), so sending them again now uses E2EE v2 or a fresh session.
    private static void resendPending(Context app, String peer) {
        EXECUTOR.execute(() -> {
            try {
                LocalRepo repo = LocalRepo.getInstance(app);
                ArrayList<String> pendingPeers = repo.getPendingPeerIds();
                if (pendingPeers == null) return;
                for (String stored : pendingPeers) {
                    if (stored != null && peerKey(stored).equals(peer)) {
                        SyncRelayManager.forceAttemptDeliverPendingChatsForPeer(app, repo, stored);
                    }
                }
            } catch (Throwable ignored) {}
        });
    }

    private static void replayPendingLater(Context app, String peer) {
        EXECUTOR.execute(() -> {
            try {
                SyncRelayManager.handlePendingSignalEnvelopes(app, peer);
            } catch (Throwable ignored) {}
        });
    }

    private static void markDuplicate(String peer, String hash) {
        lastFailureWasDuplicate.put(peer, true);
        settledEnvelopes.put(hash, Boolean.TRUE);
    }

    private static boolean isChatPayloadType(String msgType) {
        String t = msgType.toUpperCase(Locale.ROOT);
        return "TEXT".equals(t) || "IMAGE".equals(t) || "MEDIA".equals(t)
                || "MULTI_MEDIA".equals(t) || "DOCUMENT".equals(t) || "VOICE".equals(t);
    }

    private static Context appContext(Context context) {
        if (context != null) return context.getApplicationContext();
        return SecurityHelper.getAppContext();
    }

    private static SharedPreferences prefs(Context app) {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String peerKey(String peerId) {
        return SecurityHelper.getRawStaticUUID(peerId).toLowerCase(Locale.ROOT).trim();
    }

    private static String myUuid(Context app) {
        String devId = DeviceHelper.getDeviceID(app);
        return devId != null ? peerKey(devId) : "";
    }

    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static String utf8(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    private static String sha256Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) sb.append(String.format(Locale.ROOT, "%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(s.hashCode());
        }
    }
}
