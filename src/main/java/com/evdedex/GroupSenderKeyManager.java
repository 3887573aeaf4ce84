/*
 * Implements per-group sender-key encryption: each device keeps one outgoing hash chain per group
 * and one incoming chain per peer and group, all stored as encrypted JSON in a private
 * SharedPreferences file. prepareLocalKey or refreshLocalKey creates or rotates the local chain
 * and sends it as a Distribution in a SYS_SENDER_KEY system message, which peers load through
 * acceptDistribution. encrypt steps the local chain, seals the text with ChaChaPoly under the
 * per-message key and an RSA signature, and emits a bracketed text envelope; decrypt checks
 * membership and signature before stepping the stored peer chain. Envelopes that arrive before
 * their sender's key can be queued with storePendingEnvelope and drained with
 * takePendingEnvelopes. Every read-modify-write of the preferences runs under the shared LOCK.
 */
package com.evdedex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.southernstorm.noise.protocol.CipherState;
import com.southernstorm.noise.protocol.Noise;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static state and helpers; the private constructor below keeps it from being
 * instantiated.
 */
public final class GroupSenderKeyManager {
    private static final String TAG = "GroupSenderKeyManager";
    private static final String PREFS = "evdedex_group_sender_keys";
    private static final String PREFIX_LOCAL = "local_";
    private static final String PREFIX_REMOTE = "remote_";
    private static final String PENDING_PREFIX = "pending_env_";
    private static final String PREFIX_LAST_KEY_ID = "last_key_id_";
    private static final String ENVELOPE_PREFIX = "[SIGNAL_GRP_V1:";
    /**
     * Largest gap decrypt will bridge between the stored chain position and an incoming iteration,
     * and also the most skipped message keys loadState will restore.
     */
    private static final int MAX_SKIPPED = 1000;
        /**
         * Limit on the trimmed envelope length that decrypt will parse; anything longer is
         * rejected before any splitting or Base64 decoding.
         */
        private static final int MAX_GROUP_ENVELOPE_CHARS = 300000;
        /**
         * Seven days in milliseconds (7 × 24 × 60 × 60 × 1000 = 604,800,000); a local key older
         * than this is rotated by prepareLocalKey.
         */
        private static final long SENDER_KEY_MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L;
        /**
         * Serialises loading, changing and saving chain state so two threads cannot step the same
         * chain from the same stored value and reuse a message key.
         */
        private static final Object LOCK = new Object();
        private static final SecureRandom RNG = new SecureRandom();
        // Set when the last prepareLocalKey call on this thread kept the existing key.
        private static final ThreadLocal<Boolean> prepareLocalKeyWasNoop = new ThreadLocal<Boolean>() {
            @Override
            protected Boolean initialValue() {
                return Boolean.FALSE;
            }
        };

    private GroupSenderKeyManager() {}

    /**
     * Cheap prefix test with no parsing; a body that passes can still fail in decrypt.
     */
    public static boolean isGroupEnvelope(String body) {
        return body != null && body.trim().startsWith(ENVELOPE_PREFIX);
    }

        /**
         * Returns a Distribution only when a new key was made; null means either bad input or that
         * the stored key is still valid, and the thread-local flag tells these apart, being TRUE
         * only in the second case.
         */
        public static Distribution prepareLocalKey(Context context, String groupId, List<String> trustedActiveMembers) {
            // Reset first so that an early return on bad input never leaves a TRUE from an earlier
            // call on this thread for refreshLocalKey to read.
            prepareLocalKeyWasNoop.set(Boolean.FALSE);
        if (context == null || groupId == null || groupId.trim().isEmpty()) return null;
        Context app = context.getApplicationContext();
        String gid = groupId.trim();
        if (!isSafeGroupId(gid)) return null;
        String myUuid = getMyUuid(app);
        if (myUuid.isEmpty()) return null;

        // The snapshot is built outside the lock since it only reads the given list and the own
        // id.
        String snapshot = buildMemberSnapshot(trustedActiveMembers, myUuid);

        synchronized (LOCK) {
            SharedPreferences p = prefs(app);
            SenderState st = loadLocalState(p, gid);
            long now = System.currentTimeMillis();
            // Rotate on missing state, membership change or key age.
            boolean rotate = st == null
                    || st.keyId <= 0
                    || !snapshot.equals(st.memberSnapshot)
                    || (st.createdMs > 0L && now - st.createdMs > SENDER_KEY_MAX_AGE_MS);
            // A createdMs of 0 (state saved without a creation time) never counts as too old, so
            // such a key rotates only on a missing key id or a membership change.
            if (!rotate) {
                    prepareLocalKeyWasNoop.set(Boolean.TRUE);
                return null;
            }

            // A new key id follows the last one issued, even if the local state was invalidated,
            // so receivers see it as newer. A fresh group starts at a random positive id.
            int lastKeyId = Math.max(st != null ? st.keyId : 0, p.getInt(PREFIX_LAST_KEY_ID + gid, 0));
            // Example: stored state keyId 7 and last issued 9 gives lastKeyId 9, so the new keyId
            // is 10; with neither present both are 0 and a random id from randomKeyId is used.
            int keyId = lastKeyId > 0 ? lastKeyId + 1 : randomKeyId();
            byte[] chainKey = new byte[32];
            RNG.nextBytes(chainKey);

            st = new SenderState();
            st.keyId = keyId;
            st.chainKey = chainKey;
            // The base key is kept beside the advancing chain key so currentDistribution can later
            // send the chain's start and a receiver can derive every iteration from 0.
            st.baseChainKey = chainKey;
            st.iteration = 0;
            st.createdMs = now;
            st.memberSnapshot = snapshot;
            saveLocalState(p, gid, st);
            // The last issued id is stored apart from the state so it survives
            // invalidateGroupState, which removes only the local_ and remote_ entries.
            p.edit().putInt(PREFIX_LAST_KEY_ID + gid, keyId).apply();

            // The distribution always starts at iteration 0 because the chain has just been
            // created.
            return new Distribution(gid, myUuid, keyId, 0, chainKey);
        }
    }

    public static String encrypt(Context context, String groupId, String plaintext) {
        if (context == null || groupId == null || plaintext == null) return "";
        Context app = context.getApplicationContext();
        String gid = groupId.trim();
        if (!isSafeGroupId(gid)) return "";
        String myUuid = getMyUuid(app);
        if (myUuid.isEmpty()) return "";
        // The RSA key is loaded before taking the lock so a device without one fails without
        // touching the chain.
        PrivateKey rsaPrivate = SecurityHelper.loadLocalRSAPrivateKey(app);
        if (rsaPrivate == null) return "";

        synchronized (LOCK) {
            SharedPreferences p = prefs(app);
            SenderState st = loadLocalState(p, gid);
            if (st == null || st.chainKey == null) return "";
            try {
                // The current iteration names the message key used now; the stored iteration
                // always points at the next unused position.
                int iteration = st.iteration;
                byte[][] keys = kdfCk(st.chainKey);
                st.chainKey = keys[1];
                st.iteration = iteration + 1;
                // The advanced chain is saved before encrypting, so if signing or encryption then
                // fails the used position is skipped rather than reused later.
                saveLocalState(p, gid, st);

                // The associated data binds group, sender, key id and iteration into the AEAD tag
                // and, through concat, into the signature, so none of the header fields can be
                // altered without failing both checks.
                byte[] ad = buildAd(gid, myUuid, st.keyId, iteration);
                byte[] ciphertext = encryptWithKey(keys[0], plaintext.getBytes(StandardCharsets.UTF_8), ad);
                byte[] msgToSign = concat(ad, ciphertext);
                byte[] sig = SignalProtocolEngine.rsaSign(msgToSign, rsaPrivate);
                if (sig == null || sig.length == 0) return "";
                // Envelope shape: prefix, then groupId:senderId:keyId:iteration, then "]:", Base64
                // ciphertext, ":" and Base64 signature; isSafeGroupId keeps ':' and ']' out of the
                // group id so the header splits back into four fields.
                return ENVELOPE_PREFIX + gid + ":" + myUuid + ":" + st.keyId + ":" + iteration + "]:" +
                        Base64.encodeToString(ciphertext, Base64.NO_WRAP) + ":" +
                        Base64.encodeToString(sig, Base64.NO_WRAP);
            } catch (Throwable t) {
                Log.w(TAG, "Group encrypt failed: " + t.getMessage());
                return "";
            }
        }
    }

    /**
     * Returns null when the body is not a group envelope at all and "" for every failure, so
     * callers can tell "not for this path" from "could not decrypt".
     */
    public static String decrypt(Context context, String body) {
        if (body == null) return null;
        String trimmed = body.trim();
        if (!trimmed.startsWith(ENVELOPE_PREFIX)) return null;
            if (trimmed.length() > MAX_GROUP_ENVELOPE_CHARS) return "";
        Log.d(TAG, "Attempting group decrypt for envelope: " + trimmed.substring(0, Math.min(trimmed.length(), 60)) + "...");
        // The search starts after the prefix, so "]:" is looked for only where the header should
        // end.
        int close = trimmed.indexOf("]:", ENVELOPE_PREFIX.length());
        if (close < 0) return "";
        String header = trimmed.substring(ENVELOPE_PREFIX.length(), close);
        String payload = trimmed.substring(close + 2);
        // A limit of -1 keeps trailing empty fields, so a header with an empty last field still
        // counts as four parts and is then rejected by the number checks.
        String[] parts = header.split(":", -1);
        if (parts.length != 4) return "";
        String groupId = parts[0];
        String senderId = parts[1].toLowerCase();
        int keyId;
        int iteration;
        try {
            keyId = Integer.parseInt(parts[2]);
            iteration = Integer.parseInt(parts[3]);
        } catch (NumberFormatException e) {
            return "";
        }
        if (!isSafeGroupId(groupId) || senderId.isEmpty() || keyId <= 0 || iteration < 0) return "";

        // Standard Base64 has no ':' so the first colon separates ciphertext from signature; a
        // colon at index 0 means an empty ciphertext and is rejected.
        int colon = payload.indexOf(':');
        if (colon <= 0) return "";
        byte[] ciphertext;
        byte[] sig;
        try {
            ciphertext = Base64.decode(payload.substring(0, colon), Base64.NO_WRAP);
            sig = Base64.decode(payload.substring(colon + 1), Base64.NO_WRAP);
        } catch (Throwable t) {
            return "";
        }

        // Falls back to the helper's application context when the caller passes null, since
        // decrypt may run without a Context.
        Context app = context != null ? context.getApplicationContext() : SecurityHelper.getAppContext();
        if (app == null) return "";
            // Membership is checked before fetching the sender's public key, so envelopes from
            // non-members cause no key lookup.
            if (!isActiveGroupMember(app, groupId, senderId)) {
                Log.w(TAG, "Rejected group envelope from non-member " + senderId + " in " + groupId);
                return "";
            }
        PublicKey senderRsa = SecurityHelper.fetchOrGetPeerPublicKey(app, senderId);
        if (senderRsa == null) {
            Log.w(TAG, "Missing RSA key for group sender " + senderId);
            return "";
        }
        byte[] ad = buildAd(groupId, senderId, keyId, iteration);
        byte[] signed = concat(ad, ciphertext);
        // The signature is checked before the lock and before any state change, so an envelope
        // that fails it cannot move the stored chain.
        if (!SignalProtocolEngine.rsaVerify(signed, sig, senderRsa)) {
            Log.w(TAG, "Invalid group message signature from " + senderId);
            return "";
        }

        synchronized (LOCK) {
            SharedPreferences p = prefs(app);
            SenderState st = loadRemoteState(p, groupId, senderId);
            // A mismatched key id means the sender has rotated or we hold an older key; the
            // message is dropped, and the caller may use requestSenderKey or storePendingEnvelope.
            if (st == null || st.keyId != keyId) {
                Log.w(TAG, "Missing sender key state for " + senderId + " in " + groupId);
                return "";
            }
            try {
                // messageKeyFor changes st in memory only; if it throws (gap above MAX_SKIPPED) or
                // decryptWithKey throws, saveRemoteState is never reached and the stored chain
                // stays as it was.
                byte[] mk = st.messageKeyFor(iteration);
                if (mk == null) return "";
                byte[] plain = decryptWithKey(mk, ciphertext, ad);
                // The message key is wiped once used; for a past iteration it was also removed
                // from the skipped map, so the same key cannot decrypt twice.
                Arrays.fill(mk, (byte) 0);
                saveRemoteState(p, groupId, senderId, st);
                return new String(plain, StandardCharsets.UTF_8);
            } catch (Throwable t) {
                Log.w(TAG, "Group decrypt failed: " + t.getMessage());
                return "";
            }
        }
    }

    /**
     * Loads a peer's sender key from a SYS_SENDER_KEY payload and may answer with our own key;
     * authenticatedSenderId is the identity the transport vouched for, and the JSON's own
     * sender_id must agree with it.
     */
    public static boolean acceptDistribution(Context context, String authenticatedSenderId, JSONObject obj) {
        if (context == null || obj == null) return false;
        Context app = context.getApplicationContext();
        String groupId = obj.optString("group_id", "").trim();
        String senderId = obj.optString("sender_id", "").trim().toLowerCase();
        int keyId = obj.optInt("key_id", -1);
        int iteration = obj.optInt("iteration", 0);
        String chainB64 = obj.optString("chain_key", "");
            // Both sides are reduced to the same raw id and lowercased, so a payload claiming
            // another sender is refused before any other field is used.
            String authSender = SecurityHelper.getRawStaticUUID(authenticatedSenderId).toLowerCase();
            if (authSender.isEmpty() || !senderId.equals(authSender)) {
                Log.w(TAG, "Rejected sender-key distribution with mismatched sender id");
                return false;
            }
        if (!isSafeGroupId(groupId) || senderId.isEmpty() || keyId <= 0 || iteration < 0) return false;
            if (!isActiveGroupMember(app, groupId, senderId)) {
                Log.w(TAG, "Rejected sender-key distribution from non-member " + senderId);
                return false;
            }
        byte[] chainKey;
        try {
            chainKey = Base64.decode(chainB64, Base64.NO_WRAP);
        } catch (Throwable t) {
            return false;
        }
        // A chain key must be exactly 32 bytes, matching the HMAC-SHA256 output that kdfCk
        // produces for chain steps.
        if (chainKey == null || chainKey.length != 32) return false;
        String myUuid = getMyUuid(app);
        // Our own key is never stored as a remote chain, which keeps local_ and remote_ entries
        // apart.
        if (senderId.equals(myUuid)) return false;

        synchronized (LOCK) {
            SharedPreferences p = prefs(app);
            SenderState existing = loadRemoteState(p, groupId, senderId);
            // Ignore distributions older than the state already held.
            if (existing != null && existing.keyId > keyId) return false;
            // Example: holding key 5 at iteration 10, an offer of key 5 at iteration 3 is refused,
            // while key 6 at any iteration replaces it.
            if (existing != null && existing.keyId == keyId && existing.iteration > iteration) return false;
            // The new state starts with an empty skipped map, so keys cached for missed messages
            // of the old chain are dropped on replacement.
            SenderState st = new SenderState();
            st.keyId = keyId;
            st.chainKey = chainKey;
            st.baseChainKey = chainKey;
            st.iteration = iteration;
            st.createdMs = System.currentTimeMillis();
            saveRemoteState(p, groupId, senderId, st);
            try {
                // Queued envelopes from this sender are handed back for decryption now that a key
                // exists; failures there do not undo the accepted key.
                SyncRelayManager.handlePendingGroupEnvelopes(app, groupId, senderId);
            } catch (Throwable ignored) {}

            boolean requesterMissingMyKey = false;
            try {
                String me = getMyUuid(app);
                ArrayList<String> members = LocalRepo.getInstance(app).getGroupMembers(groupId);
                // The first test always holds here because senderId was already checked against
                // our own id above.
                if (!senderId.equals(me) && members != null && members.contains(senderId)) {
                    requesterMissingMyKey = true;
                }
                if (requesterMissingMyKey) {
                    // Called while holding LOCK; Java monitors are re-entrant, so the nested
                    // synchronized blocks in prepareLocalKey and currentDistribution do not
                    // deadlock on this thread.
                    refreshLocalKey(app, groupId);
                }
            } catch (Throwable ignored) {}
        }
        return true;
    }

    /**
     * Ensures peers hold our current key: rotates if prepareLocalKey decides to, otherwise
     * re-sends the stored key, then sends it to every other unblocked member.
     */
    public static void refreshLocalKey(Context context, String groupId) {
        if (context == null || groupId == null) return;
        Context app = context.getApplicationContext();
        LocalRepo repo = LocalRepo.getInstance(app);
        ArrayList<String> members = repo.getGroupMembers(groupId);
        Distribution distribution = prepareLocalKey(app, groupId, members);
        // A null from prepareLocalKey can mean the key is unchanged, so the stored one is sent
        // again starting from its base key.
        if (distribution == null) distribution = currentDistribution(app, groupId);
        if (distribution == null) return;
        String myUuid = getMyUuid(app);
        ArrayList<String> recipients = new ArrayList<>();
        if (members != null) {
            for (String member : members) {
                if (member == null) continue;
                String uuid = SecurityHelper.getRawStaticUUID(member).toLowerCase();
                if (uuid.isEmpty() || uuid.equals(myUuid)) continue;
                // Both the raw member string and its normalized id are checked against the block
                // list, since either form may be the one recorded.
                if (repo.isPeerBlocked(member) || repo.isPeerBlocked(uuid)) continue;
                recipients.add(member);
            }
        }
        if (recipients.isEmpty()) return;
            // Throttle re-broadcasts of an unchanged key.
            String throttleKey = "sender_key_bcast_" + groupId.trim();
            SharedPreferences prefs = prefs(app);
            long now = System.currentTimeMillis();
            long last = prefs.getLong(throttleKey, 0L);
            // Reads the flag set by the prepareLocalKey call above on this same thread; a freshly
            // rotated key is always sent, and only unchanged keys are limited to one send per 15
            // seconds per group.
            if (now - last < 15_000L && Boolean.TRUE.equals(prepareLocalKeyWasNoop.get())) {
                return;
            }
            // The timestamp is written before sending, so a failed send still counts toward the 15
            // second window.
            prefs.edit().putLong(throttleKey, now).apply();
        broadcastDistribution(app, distribution, recipients);
    }

    /**
     * The member list is copied so the batch send gets its own ArrayList regardless of the list
     * type the caller passed.
     */
    public static void broadcastDistribution(Context context, Distribution distribution, List<String> memberIds) {
        if (context == null || distribution == null || memberIds == null || memberIds.isEmpty()) return;
        String json = distribution.toJson();
        if (json == null || json.trim().isEmpty()) return;
        NetworkHelper.sendBatchSystemMsgAES(context.getApplicationContext(), new ArrayList<>(memberIds), "SYS_SENDER_KEY", json, -1L);
    }

    /**
     * Answers a SYS_SENDER_KEY_REQUEST with our base key, but only when the request asks for our
     * own key and the requester is an accepted group member; other requests are ignored without
     * reply.
     */
    public static void respondToSenderKeyRequest(Context context, String requesterDeviceId, String payload) {
        if (context == null || requesterDeviceId == null || payload == null) return;
        Context app = context.getApplicationContext();
        try {
            JSONObject obj = new JSONObject(payload);
            String groupId = obj.optString("group_id", "").trim();
            String requestedSender = obj.optString("sender_id", "").trim().toLowerCase();
            String requester = SecurityHelper.getRawStaticUUID(requesterDeviceId).toLowerCase();
            String myUuid = getMyUuid(app);
            if (groupId.isEmpty() || requestedSender.isEmpty() || requester.isEmpty() || myUuid.isEmpty()) return;
            if (!requestedSender.equals(myUuid)) return;
            if (!isActiveGroupMember(app, groupId, requester)) return;

            Distribution distribution = currentDistribution(app, groupId);
            if (distribution == null) return;
            // The reply goes to the requester's device id as given, while the membership check
            // above used its normalized form.
            NetworkHelper.sendBatchSystemMsgAES(app, java.util.Collections.singletonList(requesterDeviceId), "SYS_SENDER_KEY", distribution.toJson(), -1L);
        } catch (Throwable ignored) {}
    }

        /**
         * Checks stored state only and not key age or membership; prepareLocalKey is what applies
         * those rules.
         */
        public static boolean hasActiveLocalKey(Context context, String groupId) {
            if (context == null || groupId == null) return false;
            synchronized (LOCK) {
                SharedPreferences p = prefs(context.getApplicationContext());
                SenderState st = loadLocalState(p, groupId.trim());
                return st != null && st.keyId > 0 && st.chainKey != null;
            }
        }

        /**
         * Parses the header without validating the group id or numbers, for routing; decrypt does
         * the full checks.
         */
        public static String getGroupIdFromEnvelope(String body) {
            if (body == null) return null;
            String trimmed = body.trim();
            if (!trimmed.startsWith(ENVELOPE_PREFIX)) return null;
            int close = trimmed.indexOf("]:", ENVELOPE_PREFIX.length());
            if (close < 0) return null;
            String header = trimmed.substring(ENVELOPE_PREFIX.length(), close);
            String[] parts = header.split(":", -1);
            if (parts.length != 4) return null;
            return parts[0];
        }

        /**
         * Returns the sender field exactly as written in the header, without the lowercasing that
         * decrypt applies.
         */
        public static String getSenderIdFromEnvelope(String body) {
            if (body == null) return null;
            String trimmed = body.trim();
            if (!trimmed.startsWith(ENVELOPE_PREFIX)) return null;
            int close = trimmed.indexOf("]:", ENVELOPE_PREFIX.length());
            if (close < 0) return null;
            String header = trimmed.substring(ENVELOPE_PREFIX.length(), close);
            String[] parts = header.split(":", -1);
            if (parts.length != 4) return null;
            return parts[1];
        }

        /**
         * Rebuilds the distribution for the stored local key at iteration 0 from its base chain
         * key, so a late joiner can derive every message key of the chain.
         */
        public static Distribution currentDistribution(Context context, String groupId) {
            if (context == null || groupId == null) return null;
            Context app = context.getApplicationContext();
            String gid = groupId.trim();
            if (!isSafeGroupId(gid)) return null;
            String myUuid = getMyUuid(app);
            if (myUuid.isEmpty()) return null;
            synchronized (LOCK) {
                SharedPreferences p = prefs(app);
                SenderState st = loadLocalState(p, gid);
                if (st == null || st.chainKey == null) return null;
                // State saved without a base key gets the current chain key as base in loadState,
                // so in that case receivers can only decrypt from the current position on.
                byte[] base = st.baseChainKey != null ? st.baseChainKey : st.chainKey;
                return new Distribution(gid, myUuid, st.keyId, 0, base);
            }
        }

        public static void requestSenderKey(Context context, String groupId, String senderId) {
            if (context == null || groupId == null || senderId == null) return;
            Context app = context.getApplicationContext();
            String gid = groupId.trim();
            String sid = senderId.trim().toLowerCase();
            if (!isSafeGroupId(gid) || sid.isEmpty()) return;
            SharedPreferences prefs = prefs(app);
            // The throttle entry is per group and sender and lives in preferences, so repeated
            // misses within 3 seconds, even across restarts, send one request.
            String key = "sender_key_request_" + gid + "_" + sid;
            long last = prefs.getLong(key, 0L);
            if (System.currentTimeMillis() - last < 3_000L) return;
            prefs.edit().putLong(key, System.currentTimeMillis()).apply();
            try {
                JSONObject obj = new JSONObject();
                obj.put("group_id", gid);
                obj.put("sender_id", sid);
                NetworkHelper.sendBatchSystemMsgAES(
                        app,
                        java.util.Collections.singletonList(sid),
                        "SYS_SENDER_KEY_REQUEST",
                        obj.toString(),
                        -1L);
            } catch (Throwable ignored) {}
        }

    /**
     * Removes local, remote and pending entries of the group; the last_key_id_ entry and throttle
     * timestamps stay in the file.
     */
    public static void deleteGroup(Context context, String groupId) {
        if (context == null || groupId == null) return;
        String gid = groupId.trim();
        if (gid.isEmpty()) return;

        synchronized (LOCK) {
            SharedPreferences p = prefs(context.getApplicationContext());
            SharedPreferences.Editor e = p.edit();
            String local = PREFIX_LOCAL + gid;
            String remotePrefix = PREFIX_REMOTE + gid + "_";
            String pendingPrefix = PENDING_PREFIX + gid + "_";
            for (String key : p.getAll().keySet()) {
                // Matching uses the group id followed by "_", the same shape loadRemoteState and
                // takePendingEnvelopes build for their keys.
                if (key.equals(local) || key.startsWith(remotePrefix) || key.startsWith(pendingPrefix)) {
                    e.remove(key);
                }
            }
            e.apply();
        }
    }

        /**
         * Drops chain state but keeps queued envelopes and the last issued key id, so the next
         * prepareLocalKey issues a higher key id than any peer has seen.
         */
        public static void invalidateGroupState(Context context, String groupId) {
            if (context == null || groupId == null) return;
            String gid = groupId.trim();
            if (gid.isEmpty()) return;

            synchronized (LOCK) {
                SharedPreferences p = prefs(context.getApplicationContext());
                SharedPreferences.Editor e = p.edit();
                String local = PREFIX_LOCAL + gid;
                String remotePrefix = PREFIX_REMOTE + gid + "_";
                for (String key : p.getAll().keySet()) {
                    if (key.equals(local) || key.startsWith(remotePrefix)) {
                        e.remove(key);
                    }
                }
                // commit writes synchronously, so later loads on this device no longer see the
                // removed state once this method returns.
                e.commit();
            }
        }

        public static void clearAllState(Context context) {
            if (context == null) return;
            synchronized (LOCK) {
                // Clears every entry in the file, including last issued key ids and throttle
                // timestamps, so later keys for a group may again start at a random id.
                prefs(context.getApplicationContext()).edit().clear().commit();
            }
        }

    /**
     * Queues an envelope that could not yet be decrypted under the group and sender pair; step
     * defaults to "TEXT" and a missing creation time to "".
     */
    public static void storePendingEnvelope(Context context, String groupId, String senderId, String step, String createdIso, String envelope) {
        if (context == null || groupId == null || senderId == null || envelope == null) return;
        Context app = context.getApplicationContext();
        String gid = groupId.trim();
        String sid = senderId.trim().toLowerCase();
        if (!isSafeGroupId(gid) || sid.isEmpty()) return;
        synchronized (LOCK) {
            try {
                SharedPreferences p = prefs(app);
                String key = PENDING_PREFIX + gid + "_" + sid;
                JSONArray arr = new JSONArray(p.getString(key, "[]"));
                JSONObject item = new JSONObject();
                item.put("type", step != null ? step : "TEXT");
                item.put("created", createdIso != null ? createdIso : "");
                item.put("envelope", envelope);
                arr.put(item);
                // Keep only the newest 50 entries.
                while (arr.length() > 50) {
                    JSONArray trimmed = new JSONArray();
                    // Example: with 51 entries the copy starts at index 1 and keeps indices 1 to
                    // 50, dropping the oldest; one pass always brings the length down to 50.
                    for (int i = arr.length() - 50; i < arr.length(); i++) trimmed.put(arr.get(i));
                    arr = trimmed;
                }
                p.edit().putString(key, arr.toString()).commit();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns and removes all queued envelopes for one sender in queue order; the result is never
     * null and is empty on bad input.
     */
    public static List<PendingEnvelope> takePendingEnvelopes(Context context, String groupId, String senderId) {
        ArrayList<PendingEnvelope> out = new ArrayList<>();
        if (context == null || groupId == null || senderId == null) return out;
        Context app = context.getApplicationContext();
        String gid = groupId.trim();
        String sid = senderId.trim().toLowerCase();
        if (!isSafeGroupId(gid) || sid.isEmpty()) return out;
        synchronized (LOCK) {
            try {
                SharedPreferences p = prefs(app);
                String key = PENDING_PREFIX + gid + "_" + sid;
                String raw = p.getString(key, "[]");
                // The entry is removed before parsing, so each envelope is handed out once; if
                // parsing fails midway the entries read so far are returned and the rest are lost.
                p.edit().remove(key).commit();
                JSONArray arr = new JSONArray(raw);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    out.add(new PendingEnvelope(o.optString("type", "TEXT"), o.optString("created", ""), o.optString("envelope", "")));
                }
            } catch (Throwable ignored) {}
        }
        return out;
    }

    private static SenderState loadLocalState(SharedPreferences prefs, String groupId) {
        return loadState(prefs, PREFIX_LOCAL + groupId);
    }

    private static void saveLocalState(SharedPreferences prefs, String groupId, SenderState state) {
        saveState(prefs, PREFIX_LOCAL + groupId, state, true);
    }

    private static SenderState loadRemoteState(SharedPreferences prefs, String groupId, String senderId) {
        return loadState(prefs, PREFIX_REMOTE + groupId + "_" + senderId);
    }

    private static void saveRemoteState(SharedPreferences prefs, String groupId, String senderId, SenderState state) {
        saveState(prefs, PREFIX_REMOTE + groupId + "_" + senderId, state, false);
    }

    /**
     * Stored values go through SecurityHelper's encrypt and decrypt; an empty or unreadable value,
     * or JSON missing a required field, yields null, which callers treat as having no state.
     */
    private static SenderState loadState(SharedPreferences prefs, String key) {
        String raw = prefs.getString(key, "");
        String jsonStr = SecurityHelper.decrypt(raw);
        if (jsonStr == null || jsonStr.trim().isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(jsonStr);
            SenderState st = new SenderState();
            st.keyId = o.getInt("key_id");
            st.chainKey = Base64.decode(o.getString("chain_key"), Base64.NO_WRAP);
            st.iteration = o.getInt("iteration");
            st.createdMs = o.optLong("created", 0L);
            st.memberSnapshot = o.optString("members", "");
                // State without a base_chain_key falls back to the current chain key.
                String base = o.optString("base_chain_key", Base64.encodeToString(st.chainKey, Base64.NO_WRAP));
                st.baseChainKey = Base64.decode(base, Base64.NO_WRAP);
            JSONArray skipped = o.optJSONArray("skipped");
            if (skipped != null) {
                for (int i = 0; i < skipped.length(); i++) {
                    JSONObject s = skipped.getJSONObject(i);
                    int iter = s.getInt("iter");
                    byte[] mk = Base64.decode(s.getString("mk"), Base64.NO_WRAP);
                    // At most MAX_SKIPPED cached keys are restored; entries beyond that are
                    // dropped in array order.
                    if (st.skipped.size() < MAX_SKIPPED) st.skipped.put(iter, mk);
                }
            }
            return st;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * includeMembers is true only for local state, since the member snapshot matters only for
     * rotating our own key.
     */
    private static void saveState(SharedPreferences prefs, String key, SenderState st, boolean includeMembers) {
        try {
            JSONObject o = new JSONObject();
            o.put("key_id", st.keyId);
            o.put("chain_key", Base64.encodeToString(st.chainKey, Base64.NO_WRAP));
            o.put("iteration", st.iteration);
            o.put("created", st.createdMs);
            o.put("base_chain_key", Base64.encodeToString(st.baseChainKey != null ? st.baseChainKey : st.chainKey, Base64.NO_WRAP));
            if (includeMembers) o.put("members", st.memberSnapshot);
            if (!st.skipped.isEmpty()) {
                JSONArray skipped = new JSONArray();
                for (Map.Entry<Integer, byte[]> e : st.skipped.entrySet()) {
                    // Null cached keys are not written, so they are simply absent after the next
                    // load.
                    if (e.getValue() == null) continue;
                    JSONObject s = new JSONObject();
                    s.put("iter", e.getKey());
                    s.put("mk", Base64.encodeToString(e.getValue(), Base64.NO_WRAP));
                    skipped.put(s);
                }
                o.put("skipped", skipped);
            }
            // apply writes asynchronously; readers in this process still see the new value at once
            // through the same SharedPreferences instance.
            prefs.edit().putString(key, SecurityHelper.encrypt(o.toString())).apply();
        } catch (Throwable t) {
            Log.w(TAG, "Sender key state save failed: " + t.getMessage());
        }
    }

    // Chain step: returns {message key, next chain key}.
    private static byte[][] kdfCk(byte[] chainKey) {
        // The message key and next chain key come from the same chain key with different one-byte
        // inputs, so neither reveals the other and a message key does not give later chain
        // positions.
        byte[] mk = hmacSha256(chainKey, new byte[]{0x01});
        byte[] next = hmacSha256(chainKey, new byte[]{0x02});
        return new byte[][]{mk, next};
    }

    private static byte[] hmacSha256(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(data);
            return mac.doFinal();
        } catch (Exception e) {
            throw new RuntimeException("HMAC-SHA256 failed", e);
        }
    }

    /**
     * writeUTF prefixes each string with a two-byte length, and the ints are written as four
     * big-endian bytes, so distinct field values always give distinct byte strings.
     */
    private static byte[] buildAd(String groupId, String senderId, int keyId, int iteration) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeUTF(groupId);
            out.writeUTF(senderId);
            out.writeInt(keyId);
            out.writeInt(iteration);
            out.flush();
            return bos.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("AD build failed", e);
        }
    }

    /**
     * Used to build the signed message as associated data followed by ciphertext, matching in
     * encrypt and decrypt.
     */
    private static byte[] concat(byte[] left, byte[] right) {
        byte[] out = new byte[left.length + right.length];
        System.arraycopy(left, 0, out, 0, left.length);
        System.arraycopy(right, 0, out, left.length, right.length);
        return out;
    }

    /**
     * A fixed nonce of 0 is used because each message key comes from a fresh chain step and seals
     * a single message.
     */
    private static byte[] encryptWithKey(byte[] key32, byte[] plaintext, byte[] ad) {
        try {
            CipherState cs = Noise.createCipher("ChaChaPoly");
            cs.initializeKey(key32, 0);
            // The output is the plaintext length plus the cipher's MAC length, holding ciphertext
            // and tag together.
            byte[] out = new byte[plaintext.length + cs.getMACLength()];
            cs.encryptWithAd(ad, plaintext, 0, out, 0, plaintext.length);
            cs.destroy();
            return out;
        } catch (Exception e) {
            throw new RuntimeException("Group AEAD encryption failed", e);
        }
    }

    private static byte[] decryptWithKey(byte[] key32, byte[] ciphertext, byte[] ad) {
        try {
            CipherState cs = Noise.createCipher("ChaChaPoly");
            cs.initializeKey(key32, 0);
            // A ciphertext shorter than the MAC length gives a negative array size; that
            // exception, like a tag mismatch, is rethrown wrapped and decrypt returns "".
            byte[] out = new byte[ciphertext.length - cs.getMACLength()];
            cs.decryptWithAd(ad, ciphertext, 0, out, 0, ciphertext.length);
            cs.destroy();
            return out;
        } catch (Exception e) {
            throw new RuntimeException("Group AEAD decryption failed", e);
        }
    }

    /**
     * The prefix check ignores case; excluding ':' and ']' keeps the id from splitting the
     * envelope header, and the length is capped at 128 characters.
     */
    private static boolean isSafeGroupId(String groupId) {
        return groupId != null && groupId.toUpperCase().startsWith("GRP_") &&
                groupId.indexOf(':') < 0 && groupId.indexOf(']') < 0 && groupId.length() <= 128;
    }

    /**
     * True only if the group exists locally and its accepted member list holds an id equal to the
     * sender's normalized id; any lookup exception counts as not a member.
     */
    private static boolean isActiveGroupMember(Context context, String groupId, String senderId) {
        if (context == null || groupId == null || senderId == null) return false;
        try {
            LocalRepo repo = LocalRepo.getInstance(context);
            if (repo.getGroupById(groupId) == null) return false;
            ArrayList<String> members = repo.getAcceptedGroupMembers(groupId);
            if (members == null || members.isEmpty()) return false;
            String expected = SecurityHelper.getRawStaticUUID(senderId).toLowerCase();
            for (String member : members) {
                String memberId = SecurityHelper.getRawStaticUUID(member).toLowerCase();
                if (!memberId.isEmpty() && memberId.equals(expected)) return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Sorting makes the snapshot independent of member order, so only a real change of membership
     * changes it; e.g. normalized ids "b" and "a" give "a,b". Our own id and blank ids are left
     * out, and a null or empty list both give "".
     */
    private static String buildMemberSnapshot(List<String> trustedActiveMembers, String myUuid) {
        if (trustedActiveMembers == null) return "";
        ArrayList<String> parts = new ArrayList<>();
        for (String member : trustedActiveMembers) {
            if (member == null) continue;
            String id = SecurityHelper.getRawStaticUUID(member).toLowerCase();
            if (!id.isEmpty() && !id.equals(myUuid)) parts.add(id);
        }
        java.util.Collections.sort(parts);
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) sb.append(',');
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Prefers the device id and falls back to the id held by the active main activity; returns ""
     * when neither is available or any step throws.
     */
    private static String getMyUuid(Context context) {
        try {
            String devId = DeviceHelper.getDeviceID(context);
            if (devId != null && !devId.trim().isEmpty()) {
                return SecurityHelper.getRawStaticUUID(devId).toLowerCase();
            }
            if (MainActivity.activeMainActivityInstance != null && MainActivity.activeMainActivityInstance.devId != null) {
                return SecurityHelper.getRawStaticUUID(MainActivity.activeMainActivityInstance.devId).toLowerCase();
            }
        } catch (Throwable t) {
            return "";
        }
        return "";
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static int randomKeyId() {
        // nextInt gives 0 up to Integer.MAX_VALUE - 1; a 0 becomes 1 because key id 0 is treated
        // as no key throughout.
        int id = RNG.nextInt(Integer.MAX_VALUE);
        return id > 0 ? id : 1;
    }

    /**
     * Key material sent to peers; its JSON field names match the ones acceptDistribution reads.
     */
    public static final class Distribution {
        public final String groupId;
        public final String senderId;
        public final int keyId;
        public final int iteration;
        public final byte[] chainKey;

        Distribution(String groupId, String senderId, int keyId, int iteration, byte[] chainKey) {
            this.groupId = groupId;
            this.senderId = senderId;
            this.keyId = keyId;
            this.iteration = iteration;
            // The chain key array is stored by reference, so Distribution shares it with the
            // caller's array.
            this.chainKey = chainKey;
        }

        /**
         * Returns "" if building the JSON fails; broadcastDistribution checks for an empty result
         * before sending.
         */
        public String toJson() {
            try {
                JSONObject o = new JSONObject();
                o.put("group_id", groupId);
                o.put("sender_id", senderId);
                o.put("key_id", keyId);
                o.put("iteration", iteration);
                o.put("chain_key", Base64.encodeToString(chainKey, Base64.NO_WRAP));
                return o.toString();
            } catch (Throwable t) {
                return "";
            }
        }
    }

    /**
     * One queued envelope with the step type and creation string given when it was stored.
     */
    public static final class PendingEnvelope {
        public final String type;
        public final String createdAt;
        public final String envelope;

        PendingEnvelope(String type, String createdAt, String envelope) {
            this.type = type;
            this.createdAt = createdAt;
            this.envelope = envelope;
        }
    }

    /**
     * Chain position for one key: iteration is the next unused position, chainKey the key at that
     * position, and skipped holds message keys of earlier positions not yet used.
     */
    private static final class SenderState {
        int keyId;
        byte[] baseChainKey;
        byte[] chainKey;
        int iteration;
        long createdMs;
        String memberSnapshot = "";
        final Map<Integer, byte[]> skipped = new HashMap<Integer, byte[]>();

        // Advances the chain to the target iteration, caching keys for skipped messages.
        byte[] messageKeyFor(int targetIteration) {
            if (targetIteration < iteration) {
                return skipped.remove(targetIteration);
            }
            // Example: at iteration 3 a target of 1004 is a gap of 1001 and throws, while 1003 is
            // accepted.
            if (targetIteration - iteration > MAX_SKIPPED) {
                throw new IllegalStateException("Too many skipped group messages");
            }
            // Example: at iteration 3 with target 5, the keys for 3 and 4 are cached in skipped,
            // the key for 5 is returned and iteration ends at 6; a later target 4 takes the cached
            // key, and a repeated 4 gets null.
            while (iteration < targetIteration) {
                byte[][] keys = kdfCk(chainKey);
                skipped.put(iteration, keys[0]);
                chainKey = keys[1];
                iteration++;
            }
            byte[][] keys = kdfCk(chainKey);
            chainKey = keys[1];
            iteration++;
            return keys[0];
        }
    }
}
