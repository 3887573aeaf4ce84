package com.evdedex.standin;

import static com.evdedex.standin.RelayServerIo.csv;
import static com.evdedex.standin.RelayServerIo.isUuid;
import static com.evdedex.standin.RelayServerIo.obj;
import static com.evdedex.standin.RelayServerIo.phoneHash;
import static com.evdedex.standin.RelayServerIo.sha256Hex;
import static com.evdedex.standin.RelayServerIo.sqlTime;
import static com.evdedex.standin.RelayServerIo.uuid;

import com.evdedex.standin.RelayServerIo.FeedSigner;
import com.evdedex.standin.RelayServerIo.Reply;
import com.evdedex.standin.RelayServerIo.Req;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's own server: every /p2pchat/*.php endpoint the app calls on its *.example
 * hosts, served over HTTPS on 127.0.0.1:443 and kept in memory (devices and keys, Signal pre-key
 * bundles, peer requests, the message relay, media chunks, presence and probes, avatars, TURN
 * credentials, reports, announcements, signed hash and keyword feeds). The hosts reach it through
 * -Djdk.net.hosts.file and trust its certificate through -Djavax.net.ssl.trustStore;
 * build/relay-cert.sh makes both. Tests and the start run it in-process
 * with start() and stop(); the static setters stand in for the operators (moderators, feed and
 * announcement publishers) and the getters for the mail and push services the server would use.
 */
public final class RelayServer {
    public static final int DEFAULT_PORT = 443;
    static final String KEYSTORE_PATH = "target/relay/keystore.jks";
    static final String KEYSTORE_PASSWORD = "relaystandin";

    static final long RELAY_TTL_MS = 3 * 60_000L;
    static final long MEDIA_TTL_MS = 60 * 60_000L;
    static final long ONLINE_WINDOW_S = 150;
    static final long OTP_TTL_MS = 10 * 60_000L;
    static final long PIN_RESET_COOLDOWN_MS = 30 * 60_000L;
    static final long REPORT_DEADLINE_MS = 24 * 3600_000L;
    static final int TURN_TTL_S = 86400;
    static final int DEFAULT_HASH_PAGE = 25000;

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;
    private static ExecutorService pool;
    private static FeedSigner feedSigner;
    private static State state = new State();

    private RelayServer() {}

    // ---------------------------------------------------------------- lifecycle

    public static void start() throws Exception {
        start(DEFAULT_PORT);
    }

    /**
     * Robolectric puts Conscrypt first among the providers, and the JDK's TLS server can't set up
     * its EC named groups with Conscrypt's parameters (binary curves). The JDK sets them up once per
     * process, on the first SSLEngine, so that one is made here while Conscrypt stands aside.
     */
    private static void setUpTlsGroupsWithoutConscrypt(SSLContext ssl) {
        java.security.Provider[] providers = java.security.Security.getProviders();
        java.security.Provider conscrypt = null;
        int position = 0;
        for (int i = 0; i < providers.length; i++) {
            if ("Conscrypt".equals(providers[i].getName())) { conscrypt = providers[i]; position = i + 1; }
        }
        if (conscrypt != null) java.security.Security.removeProvider(conscrypt.getName());
        try {
            ssl.createSSLEngine();
        } finally {
            if (conscrypt != null) java.security.Security.insertProviderAt(conscrypt, position);
        }
    }

    /** Starts on 127.0.0.1:port with empty state; a second call while running does nothing. */
    public static synchronized void start(int port) throws Exception {
        if (server != null) return;
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEYSTORE_PATH)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, RANDOM);
        setUpTlsGroupsWithoutConscrypt(ssl);
        if (feedSigner == null) feedSigner = new FeedSigner();
        reset();
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/p2pchat/", RelayServer::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "relay-stand-in");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(pool);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
        pool = null;
    }

    public static synchronized boolean isRunning() {
        return server != null;
    }

    /** Forgets everything the server was told. */
    public static void reset() {
        synchronized (LOCK) {
            state = new State();
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req(ex);
            synchronized (LOCK) {
                reply = state.handle(req);
            }
        } catch (Exception e) {
            reply = Reply.json(500, obj("status", "ERROR", "message", String.valueOf(e)));
        }
        reply.send(ex);
    }

    // ---------------------------------------------------------------- operator and mailbox side

    /** A moderator's decision on a report: VALID, INVALID, RESOLVED, ESCALATED or CLOSED. */
    public static boolean reviewReport(String reportId, String verdict, String notes) {
        synchronized (LOCK) {
            Report r = state.reports.get(reportId);
            if (r == null) return false;
            r.status = verdict.toUpperCase(Locale.ROOT);
            if (notes != null) r.notes = notes;
            if ("VALID".equals(r.status)) r.deadlineAt = sqlTime(System.currentTimeMillis() + REPORT_DEADLINE_MS);
            return true;
        }
    }

    /** The developers' answer to a bug report, shown to its reporter as BUG_RESPONSE. */
    public static boolean answerBug(String bugId, String response) {
        synchronized (LOCK) {
            Map<String, String> bug = state.bugs.get(bugId);
            if (bug == null) return false;
            bug.put("response", response);
            return true;
        }
    }

    /** Reports as filed: report_uuid, reporter, reported, topic, status, deadline_at, notes, appeal_text. */
    public static List<Map<String, String>> reports() {
        synchronized (LOCK) {
            List<Map<String, String>> out = new ArrayList<>();
            for (Report r : state.reports.values()) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("report_uuid", r.id);
                m.put("reporter", r.reporter);
                m.put("reported", r.reported);
                m.put("topic", r.topic);
                m.put("status", r.status);
                m.put("deadline_at", r.deadlineAt);
                m.put("notes", r.notes);
                m.put("appeal_text", r.appeal);
                out.add(m);
            }
            return out;
        }
    }

    /** Posted forms of one submit_report action that only files something: report_bug, appeal_ai_flag, ai_auto_flagged. */
    public static List<Map<String, String>> submissions(String action) {
        synchronized (LOCK) {
            List<Map<String, String>> out = new ArrayList<>();
            for (Map<String, String> m : state.submissions) {
                if (action.equals(m.get("action"))) out.add(new LinkedHashMap<>(m));
            }
            return out;
        }
    }

    /** The last PIN-reset code "mailed" to the device's registered address, or null. */
    public static String pinResetCode(String devId) {
        synchronized (LOCK) {
            Device d = state.devices.get(uuid(devId));
            return d != null ? d.otp : null;
        }
    }

    /** The recovery key "mailed" at registration, or null. */
    public static String recoveryKey(String devId) {
        synchronized (LOCK) {
            Device d = state.devices.get(uuid(devId));
            return d != null ? d.recoveryKey : null;
        }
    }

    /** Takes the pushes queued for a device's messaging token: type, sender_id, probe_id, token. */
    public static List<Map<String, String>> takePushes(String devId) {
        synchronized (LOCK) {
            Device d = state.devices.get(uuid(devId));
            if (d == null) return new ArrayList<>();
            List<Map<String, String>> out = new ArrayList<>(d.pushes);
            d.pushes.clear();
            return out;
        }
    }

    /** Accepted friends of a device. */
    public static Set<String> friends(String devId) {
        synchronized (LOCK) {
            Set<String> out = state.friends.get(uuid(devId));
            return out != null ? new HashSet<>(out) : new HashSet<>();
        }
    }

    /** Publishes the hash feed (dhash64 hex) and pushes SYS_HASH_UPDATE to every device with a token. */
    public static void setHashFeed(int version, List<String> hashes, List<String> whitelist) {
        synchronized (LOCK) {
            state.hashVersion = version;
            state.hashes = new ArrayList<>(hashes);
            state.whitelist = new ArrayList<>(whitelist);
            for (Device d : state.devices.values()) state.push(d, "SYS_HASH_UPDATE", "", "");
        }
    }

    /** Publishes the keyword feed: comma or line separated keywords. */
    public static void setKeywordFeed(int version, String keywords) {
        synchronized (LOCK) {
            state.keywordVersion = version;
            state.keywords = keywords;
        }
    }

    /**
     * Publishes an announcement; media (may be null) is served from announcement_media.php.
     * mediaType: NONE, IMAGE, VIDEO, ... as AnnouncementManager reads it. Returns its id.
     */
    public static String addAnnouncement(String title, String contentHtml, String mediaType,
                                         String mediaFilename, byte[] media, long expiresAtSec) {
        synchronized (LOCK) {
            String id = String.valueOf(state.announcements.size() + 1);
            Map<String, Object> a = obj("id", id, "title", title, "content_html", contentHtml,
                    "media_type", media != null ? mediaType : "NONE",
                    "media_url", media != null ? "https://announcements.example/p2pchat/announcement_media.php?id=" + id : "",
                    "media_filename", mediaFilename != null ? mediaFilename : "",
                    "created_at", System.currentTimeMillis() / 1000, "expires_at", expiresAtSec);
            state.announcements.put(id, a);
            if (media != null) state.announcementMedia.put(id, media.clone());
            return id;
        }
    }

    // ---------------------------------------------------------------- state

    static final class Device {
        final String id;
        String name = "", phoneHash = "", publicKey = "", passHash, installationId = "";
        String recoveryKey, otp, fcmToken = "", localIp = "", publicIp = "", status = "0", avatar, preKeyBundle;
        int port = 9999, bindingEpoch, avatarVersion;
        long lastSeenMs, otpExpiresMs, lastPinResetMs;
        boolean active;
        final List<Map<String, String>> pushes = new ArrayList<>();

        Device(String id) {
            this.id = id;
        }
    }

    static final class Msg {
        String fileId, type, sender, payload;
        long createdMs;
    }

    static final class Media {
        final Map<Integer, byte[]> chunks = new HashMap<>();
        String sender = "", receiver = "";
        int total;
        boolean burn;
        long updatedMs;
    }

    static final class Report {
        String id, reporter, reported, topic, screenshot, status = "PENDING", deadlineAt = "", notes = "", appeal = "";
    }

    static final class State {
        final Map<String, Device> devices = new LinkedHashMap<>();
        final Map<String, String> phoneToDevice = new HashMap<>();
        /** Pending peer requests, "sender>receiver". */
        final Set<String> peerRequests = new HashSet<>();
        final Map<String, Set<String>> friends = new HashMap<>();
        /** Relay queues keyed by receiver: its UUID, or "t:" + a relay token. */
        final Map<String, List<Msg>> queues = new HashMap<>();
        final Map<String, Media> media = new HashMap<>();
        final Map<String, String> probes = new HashMap<>();
        final Map<String, Report> reports = new LinkedHashMap<>();
        final Map<String, Map<String, String>> bugs = new LinkedHashMap<>();
        final List<Map<String, String>> submissions = new ArrayList<>();
        final Set<String> notificationAcks = new HashSet<>();
        final Map<String, Map<String, Object>> announcements = new LinkedHashMap<>();
        final Map<String, byte[]> announcementMedia = new HashMap<>();
        final byte[] turnSecret = new byte[32];
        int hashVersion, keywordVersion;
        List<String> hashes = new ArrayList<>(), whitelist = new ArrayList<>();
        String keywords = "";
        long lastFileId;

        State() {
            RANDOM.nextBytes(turnSecret);
        }

        Reply handle(Req r) throws Exception {
            long now = System.currentTimeMillis();
            String devId = r.devId();
            Device caller = isUuid(devId) ? device(devId) : null;
            if (caller != null && !"register_device.php".equals(r.endpoint) && !"reregister_device.php".equals(r.endpoint)) {
                String inst = r.installationId();
                if (!caller.installationId.isEmpty() && !inst.isEmpty() && !inst.equals(caller.installationId)) {
                    return Reply.json(403, obj("status", "REVOKED",
                            "message", "This device is no longer the active device for this account."))
                            .header("X-CM-Device-Revoked", "1");
                }
                caller.lastSeenMs = now;
            }
            switch (r.endpoint) {
                case "register_device.php": return registerDevice(r, devId);
                case "verify_device.php": return verifyDevice(caller);
                case "reregister_device.php": return reregisterDevice(r, caller);
                case "delete_account.php": return deleteAccount(devId);
                case "request_pin_reset.php": return requestPinReset(caller, now);
                case "verify_pin_reset.php": return verifyPinReset(r, caller, now);
                case "register_presence.php": return registerPresence(r, caller);
                case "presence_active.php": return presenceActive(r, caller);
                case "presence_probe.php": return presenceProbe(r, devId);
                case "get_peer_presence.php": return peerPresence(r, now);
                case "get_peers_presence_batch.php": return presenceBatch(r, now);
                case "sync_contacts.php": return syncContacts(r, now);
                case "update_status.php": return updateStatus(r, caller);
                case "send_push.php": return sendPush(r, devId);
                case "get_turn_credentials.php": return turnCredentials(devId, now);
                case "signal_prekeys.php": return preKeys(r, caller);
                case "get_public_key.php": return publicKey(r);
                case "add_peer.php": return addPeer(r);
                case "process_peer.php": return processPeer(r, caller, now);
                case "update_avatar_version.php": return updateAvatar(r, caller);
                case "get_avatar.php": return avatar(r);
                case "p2p_chat.php": return chat(r, devId, now);
                case "p2p_media.php": return media(r, now);
                case "submit_report.php": return report(r, devId, now);
                case "get_announcements.php": return announcements(now);
                case "announcement_media.php": return announcementMedia(r);
                case "p2p_hash.php": return hashFeed(r);
                case "p2p_keywords.php": return keywordFeed();
                default: return Reply.json(404, obj("status", "NOT_FOUND", "message", "Unknown endpoint " + r.endpoint));
            }
        }

        // ---- devices, registration, PIN

        Device device(String id) {
            return devices.computeIfAbsent(id, Device::new);
        }

        Device known(String id) {
            return devices.get(uuid(id));
        }

        /** Keeps what a device says about itself (add_peer and process_peer carry it too). */
        void learnProfile(Device d, String name, String phone, String publicKey, String avatar) {
            if (!name.isEmpty()) d.name = name;
            if (!phone.isEmpty()) setPhoneHash(d, phoneHash(phone));
            if (!publicKey.isEmpty()) d.publicKey = publicKey;
            if (!avatar.isEmpty() && !avatar.equals(d.avatar)) {
                d.avatar = avatar;
                d.avatarVersion++;
            }
        }

        void setPhoneHash(Device d, String hash) {
            if (!d.phoneHash.isEmpty()) phoneToDevice.remove(d.phoneHash, d.id);
            d.phoneHash = hash.toLowerCase(Locale.ROOT);
            phoneToDevice.put(d.phoneHash, d.id);
        }

        /** A new account: phone_hash must be free; the recovery key is "mailed" (see recoveryKey). */
        Reply registerDevice(Req r, String devId) {
            String id = isUuid(devId) ? devId : UUID.randomUUID().toString();
            String owner = phoneToDevice.get(r.f("phone_hash").toLowerCase(Locale.ROOT));
            if (owner != null && !owner.equals(id)) {
                return Reply.json(200, obj("status", "PHONE_EXISTS", "message", "This phone number is already registered."));
            }
            Device d = device(id);
            if (d.passHash != null && !r.installationId().equals(d.installationId)) {
                return Reply.json(200, obj("status", "ID_TAKEN", "message", "This account is bound to another installation."));
            }
            learnProfile(d, r.f("name"), "", r.f("public_key"), "");
            setPhoneHash(d, r.f("phone_hash"));
            d.passHash = sha256Hex(r.f("pass").getBytes(StandardCharsets.UTF_8));
            if (d.bindingEpoch == 0) d.bindingEpoch = 1;
            d.installationId = r.installationId();
            if (d.recoveryKey == null) d.recoveryKey = randomHex(16);
            return Reply.json(200, obj("status", "SUCCESS", "dev_id", id, "binding_epoch", d.bindingEpoch));
        }

        /** Reached only by the account's active installation (others get REVOKED in handle). */
        Reply verifyDevice(Device d) {
            if (d == null || d.passHash == null) return notRegistered();
            return Reply.json(200, obj("status", "SUCCESS", "binding_epoch", d.bindingEpoch));
        }

        /** Rebinds the account to the calling installation with a new key pair and PIN. */
        Reply reregisterDevice(Req r, Device d) {
            if (d == null || d.passHash == null) return notRegistered();
            if (d.recoveryKey == null || !d.recoveryKey.equals(r.f("recovery_key"))
                    || !d.phoneHash.equalsIgnoreCase(r.f("phone_hash"))) {
                return Reply.json(200, obj("status", "INVALID_RECOVERY_KEY",
                        "message", "The recovery key does not match this account."));
            }
            d.publicKey = r.f("public_key");
            d.preKeyBundle = null;
            d.passHash = sha256Hex(r.f("pass").getBytes(StandardCharsets.UTF_8));
            d.installationId = r.installationId();
            d.bindingEpoch++;
            return Reply.json(200, obj("status", "SUCCESS", "dev_id", d.id, "binding_epoch", d.bindingEpoch));
        }

        Reply deleteAccount(String id) {
            Device d = devices.remove(id);
            if (d != null) phoneToDevice.remove(d.phoneHash, id);
            Set<String> mine = friends.remove(id);
            if (mine != null) for (String f : mine) friends.getOrDefault(f, new HashSet<>()).remove(id);
            peerRequests.removeIf(k -> k.startsWith(id + ">") || k.endsWith(">" + id));
            queues.remove(id);
            return Reply.json(200, obj("status", "SUCCESS"));
        }

        Reply requestPinReset(Device d, long now) {
            if (d == null || d.passHash == null) {
                return Reply.json(200, obj("status", "NOT_REGISTERED", "message", "This device is not registered."));
            }
            long wait = d.lastPinResetMs + PIN_RESET_COOLDOWN_MS - now;
            if (d.lastPinResetMs > 0 && wait > 0) {
                return Reply.json(200, obj("status", "COOLDOWN", "retry_after", (wait + 999) / 1000,
                        "message", "A new PIN reset can only be requested 30 minutes after the last one."));
            }
            d.otp = String.format(Locale.US, "%06d", RANDOM.nextInt(1_000_000));
            d.otpExpiresMs = now + OTP_TTL_MS;
            return Reply.json(200, obj("status", "SUCCESS", "message", "A verification code was sent to your registered email."));
        }

        Reply verifyPinReset(Req r, Device d, long now) {
            if (d == null || d.otp == null || now > d.otpExpiresMs || !d.otp.equals(r.f("otp"))) {
                return Reply.json(200, obj("status", "INVALID_OTP", "message", "The code is wrong or has expired."));
            }
            d.passHash = sha256Hex(r.f("new_pass").getBytes(StandardCharsets.UTF_8));
            d.otp = null;
            d.lastPinResetMs = now;
            return Reply.json(200, obj("status", "SUCCESS"));
        }

        // ---- presence

        Map<String, Object> presence(Device d, long now) {
            long diff = d.lastSeenMs > 0 ? (now - d.lastSeenMs) / 1000 : 9999;
            boolean online = d.lastSeenMs > 0 && diff <= ONLINE_WINDOW_S;
            return obj("id", d.id, "is_online", online ? 1 : 0, "is_active", online && d.active ? 1 : 0,
                    "diff_seconds", diff, "last_seen", d.lastSeenMs > 0 ? sqlTime(d.lastSeenMs) : "");
        }

        Reply registerPresence(Req r, Device d) {
            if (d == null) return notRegistered();
            if (!r.f("fcm_token").isEmpty()) d.fcmToken = r.f("fcm_token");
            d.localIp = r.f("local_ip");
            if (!r.f("port").isEmpty()) d.port = Integer.parseInt(r.f("port"));
            d.publicIp = r.remoteIp;
            return Reply.json(200, obj("status", "SUCCESS"));
        }

        Reply presenceActive(Req r, Device d) {
            if (d == null) return notRegistered();
            d.active = "1".equals(r.f("is_active"));
            return Reply.json(200, obj("status", "SUCCESS"));
        }

        /**
         * action=request: a SYS_PRESENCE_PROBE push to each of peer_ids; action=ack: the probed
         * device answers probe_id and the prober gets a SYS_PING push from it.
         */
        Reply presenceProbe(Req r, String from) {
            switch (r.f("action")) {
                case "request":
                    for (String id : csv(r.f("peer_ids"))) {
                        Device to = known(id);
                        if (to == null || to.id.equals(from)) continue;
                        String probeId = randomHex(8);
                        if (push(to, "SYS_PRESENCE_PROBE", from, probeId)) probes.put(probeId, from);
                    }
                    return Reply.json(200, obj("status", "SUCCESS"));
                case "ack": {
                    String prober = probes.remove(r.f("probe_id"));
                    Device to = prober != null ? devices.get(prober) : null;
                    if (to == null || !push(to, "SYS_PING", from, "")) return Reply.json(200, obj("status", "NOT_FOUND"));
                    return Reply.json(200, obj("status", "SUCCESS"));
                }
                default:
                    return Reply.json(400, obj("status", "INVALID_ACTION"));
            }
        }

        Reply peerPresence(Req r, long now) {
            Device p = known(r.f("peer_id"));
            if (p == null) return Reply.json(200, obj("status", "NOT_FOUND", "last_seen", ""));
            Map<String, Object> out = presence(p, now);
            out.put("status", "SUCCESS");
            return Reply.json(200, out);
        }

        Reply presenceBatch(Req r, long now) {
            List<Object> data = new ArrayList<>();
            for (String id : csv(r.f("peer_ids"))) {
                Device p = known(id);
                if (p != null) data.add(presence(p, now));
            }
            return Reply.json(200, obj("status", "SUCCESS", "data", data));
        }

        Reply syncContacts(Req r, long now) {
            List<Object> data = new ArrayList<>();
            for (String id : csv(r.f("contact_ids"))) {
                Device p = known(id);
                if (p == null) continue;
                Map<String, Object> row = presence(p, now);
                row.put("public_key", p.publicKey);
                row.put("status", p.status);
                row.put("avatar_version", p.avatarVersion);
                row.put("local_ip", p.localIp);
                row.put("public_ip", p.publicIp);
                row.put("port", p.port);
                data.add(row);
            }
            return Reply.json(200, obj("status", "SUCCESS", "data", data));
        }

        /** status: created_at of the device's newest status, "0" when it has none. */
        Reply updateStatus(Req r, Device d) {
            if (d == null) return notRegistered();
            d.status = r.f("status").isEmpty() ? "0" : r.f("status");
            return Reply.json(200, obj("status", "SUCCESS"));
        }

        /** Queues a data-only push for the device's messaging token; false when it has none. */
        boolean push(Device to, String type, String senderId, String probeId) {
            if (to.fcmToken.isEmpty()) return false;
            Map<String, String> p = new LinkedHashMap<>();
            p.put("type", type);
            p.put("sender_id", senderId);
            if (!probeId.isEmpty()) p.put("probe_id", probeId);
            p.put("token", to.fcmToken);
            to.pushes.add(p);
            return true;
        }

        /** A content-free push a device may ask for: SYS_PING or SYS_WAKE_PULL, carrying its id. */
        Reply sendPush(Req r, String from) {
            Device to = known(r.f("target_id"));
            String type = r.f("push_type");
            if (!"SYS_PING".equals(type) && !"SYS_WAKE_PULL".equals(type)) return Reply.json(400, obj("status", "INVALID_TYPE"));
            if (to == null || !push(to, type, from, "")) return Reply.json(200, obj("status", "NOT_FOUND"));
            return Reply.json(200, obj("status", "SUCCESS"));
        }

        /** Short-lived TURN REST credentials: username "expiry:dev_id", credential HMAC-SHA1 of it. */
        Reply turnCredentials(String devId, long now) throws Exception {
            String username = (now / 1000 + TURN_TTL_S) + ":" + devId;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(turnSecret, "HmacSHA1"));
            String credential = Base64.getEncoder().encodeToString(mac.doFinal(username.getBytes(StandardCharsets.UTF_8)));
            List<Object> servers = new ArrayList<>();
            servers.add(obj("urls", List.of("stun:relay.example:3478")));
            servers.add(obj("urls", List.of("turn:relay.example:3478?transport=udp", "turn:relay.example:3478?transport=tcp"),
                    "username", username, "credential", credential));
            return Reply.json(200, obj("status", "SUCCESS", "ttl", TURN_TTL_S, "iceServers", servers));
        }

        /** action=publish stores the caller's Signal pre-key bundle (Base64, opaque); action=fetch returns target_id's. */
        Reply preKeys(Req r, Device d) {
            switch (r.f("action")) {
                case "publish":
                    if (d == null || d.passHash == null) return notRegistered();
                    d.preKeyBundle = r.f("bundle");
                    return Reply.json(200, obj("status", "SUCCESS"));
                case "fetch": {
                    Device p = known(r.f("target_id"));
                    if (p == null || p.preKeyBundle == null || p.preKeyBundle.isEmpty()) return Reply.json(200, obj("status", "NOT_FOUND"));
                    return Reply.json(200, obj("status", "SUCCESS", "bundle", p.preKeyBundle));
                }
                default:
                    return Reply.json(400, obj("status", "INVALID_ACTION"));
            }
        }

        // ---- keys, peers, avatars

        Reply publicKey(Req r) {
            Device p = known(r.f("target_id"));
            if (p == null || p.publicKey.isEmpty()) return Reply.json(200, obj("status", "NOT_FOUND"));
            return Reply.json(200, obj("status", "SUCCESS", "public_key", p.publicKey));
        }

        Reply addPeer(Req r) {
            String senderId = uuid(r.f("sender_id").isEmpty() ? r.f("dev_id") : r.f("sender_id"));
            if (!isUuid(senderId)) return notRegistered();
            Device sender = device(senderId);
            learnProfile(sender, r.f("sender_name"), r.f("sender_phone"), r.f("sender_public_key"), r.f("sender_avatar"));
            String targetId = phoneToDevice.get(r.f("receiver_phone_hash").toLowerCase(Locale.ROOT));
            if (targetId == null) {
                return Reply.json(200, obj("status", "NOT_FOUND", "message", "No evdeDex user is registered with that phone number."));
            }
            Device target = devices.get(targetId);
            boolean self = targetId.equals(senderId);
            if (!self) peerRequests.add(senderId + ">" + targetId);
            return Reply.json(200, obj("status", "SUCCESS", "target_id", targetId, "public_key", target.publicKey, "is_self", self));
        }

        /**
         * ACCEPT / REJECT a request target_id sent to dev_id, or DELETE the friendship; answers plain
         * SUCCESS. An acceptance reaches the requester through the relay as SYS_PEER_ACCEPTED,
         * "name|||phone|||avatar|||public key" of the accepting device.
         */
        Reply processPeer(Req r, Device me, long now) {
            if (me == null) return Reply.text("NOT_REGISTERED");
            String other = uuid(r.f("target_id"));
            learnProfile(me, r.f("receiver_name"), r.f("receiver_phone"), r.f("receiver_public_key"), r.f("receiver_avatar"));
            switch (r.f("action").toUpperCase(Locale.ROOT)) {
                case "ACCEPT":
                    boolean requested = peerRequests.remove(other + ">" + me.id);
                    if (!requested && !friends.getOrDefault(me.id, new HashSet<>()).contains(other)) return Reply.text("NO_REQUEST");
                    peerRequests.remove(me.id + ">" + other);
                    friends.computeIfAbsent(me.id, k -> new HashSet<>()).add(other);
                    friends.computeIfAbsent(other, k -> new HashSet<>()).add(me.id);
                    enqueue(me.id, other, "", "SYS_PEER_ACCEPTED", r.f("receiver_name") + "|||" + r.f("receiver_phone")
                            + "|||" + r.f("receiver_avatar") + "|||" + r.f("receiver_public_key"), now);
                    return Reply.text("SUCCESS");
                case "REJECT":
                case "DELETE":
                    peerRequests.remove(other + ">" + me.id);
                    peerRequests.remove(me.id + ">" + other);
                    friends.getOrDefault(me.id, new HashSet<>()).remove(other);
                    friends.getOrDefault(other, new HashSet<>()).remove(me.id);
                    return Reply.text("SUCCESS");
                default:
                    return Reply.text("INVALID_ACTION");
            }
        }

        Reply updateAvatar(Req r, Device d) {
            if (d == null) return notRegistered();
            d.avatar = r.f("avatar_base64");
            d.avatarVersion++;
            return Reply.json(200, obj("status", "SUCCESS", "avatar_version", d.avatarVersion));
        }

        Reply avatar(Req r) {
            Device p = known(r.f("target_id"));
            if (p == null || p.avatar == null || p.avatar.isEmpty()) return Reply.json(200, obj("status", "NOT_FOUND"));
            return Reply.json(200, obj("status", "SUCCESS", "avatar_base64", p.avatar, "avatar_version", p.avatarVersion));
        }

        // ---- message relay

        /**
         * action=send (target_id, else target_token; msg_type, payload) and send_batch (messages: a
         * JSON array of such), both from dev_id, which receivers get as sender_id; receive and ack
         * serve dev_id's queue and that of its relay_token.
         */
        Reply chat(Req r, String devId, long now) throws Exception {
            switch (r.f("action")) {
                case "send": {
                    boolean queued = enqueue(devId, r.f("target_id"), r.f("target_token"), r.f("msg_type"),
                            r.form.getOrDefault("payload", ""), now);
                    return Reply.json(200, obj("status", queued ? "SUCCESS" : "NO_TARGET"));
                }
                case "send_batch": {
                    JSONArray messages = new JSONArray(r.f("messages"));
                    int queued = 0;
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject m = messages.getJSONObject(i);
                        if (enqueue(devId, m.optString("target_id"), m.optString("target_token"), m.optString("msg_type"),
                                m.optString("payload"), now)) queued++;
                    }
                    return Reply.json(200, obj("status", queued > 0 ? "SUCCESS" : "NO_TARGET"));
                }
                case "receive": {
                    if ("1".equals(r.f("fg")) && devices.containsKey(devId)) devices.get(devId).active = true;
                    List<Object> chats = new ArrayList<>();
                    for (List<Msg> q : receiverQueues(r, devId)) {
                        q.removeIf(m -> now - m.createdMs > RELAY_TTL_MS);
                        for (Msg m : q) {
                            chats.add(obj("file_id", m.fileId, "msg_type", m.type, "sender_id", m.sender,
                                    "payload", m.payload, "created_at", sqlTime(m.createdMs)));
                        }
                    }
                    return Reply.json(200, obj("status", "SUCCESS", "chats", chats));
                }
                case "ack": {
                    Set<String> ids = new HashSet<>(csv(r.f("file_ids")));
                    for (List<Msg> q : receiverQueues(r, devId)) q.removeIf(m -> ids.contains(m.fileId));
                    return Reply.json(200, obj("status", "SUCCESS"));
                }
                default:
                    return Reply.json(400, obj("status", "INVALID_ACTION"));
            }
        }

        boolean enqueue(String from, String targetId, String targetToken, String type, String payload, long now) {
            String key = !targetId.trim().isEmpty() ? uuid(targetId) : "t:" + targetToken.trim().toLowerCase(Locale.ROOT);
            if (key.equals("t:")) return false;
            Msg m = new Msg();
            lastFileId = Math.max(lastFileId + 1, now);
            m.fileId = String.valueOf(lastFileId);
            m.type = type;
            m.sender = from;
            m.payload = payload;
            m.createdMs = now;
            queues.computeIfAbsent(key, k -> new ArrayList<>()).add(m);
            return true;
        }

        List<List<Msg>> receiverQueues(Req r, String devId) {
            List<List<Msg>> out = new ArrayList<>();
            if (queues.containsKey(devId)) out.add(queues.get(devId));
            String token = "t:" + r.f("relay_token").toLowerCase(Locale.ROOT);
            if (!token.equals("t:") && queues.containsKey(token)) out.add(queues.get(token));
            return out;
        }

        // ---- media relay (raw octet-stream chunks; X-* headers as SecurityHelper.signMediaRequest sets them)

        Reply media(Req r, long now) {
            media.values().removeIf(m -> now - m.updatedMs > MEDIA_TTL_MS);
            String name = r.header("X-File-Name");
            switch (r.header("X-Action")) {
                case "push_chunk": {
                    Media m = media.computeIfAbsent(name, k -> new Media());
                    int index = Integer.parseInt(r.header("X-Chunk-Index"));
                    m.total = Integer.parseInt(r.header("X-Total-Chunks"));
                    m.sender = uuid(r.header("X-Sender-Id"));
                    m.receiver = r.header("X-Receiver-Id");
                    m.burn = "1".equals(r.header("X-Burn"));
                    m.chunks.put(index, r.body);
                    m.updatedMs = now;
                    return Reply.json(200, obj("status", "SUCCESS"));
                }
                case "pull_chunk": {
                    Media m = media.get(name);
                    int index = Integer.parseInt(r.header("X-Chunk-Index"));
                    byte[] chunk = m != null ? m.chunks.get(index) : null;
                    if (chunk == null) {
                        Reply waiting = Reply.json(200, obj("status", "PENDING")).header("X-Status", "PENDING");
                        return m != null ? waiting.header("X-Total-Chunks", String.valueOf(m.total)) : waiting;
                    }
                    if (m.burn) m.chunks.remove(index);
                    return new Reply(200, "application/octet-stream", chunk)
                            .header("X-Status", "SUCCESS").header("X-Total-Chunks", String.valueOf(m.total));
                }
                case "cancel_media":
                    media.remove(name);
                    return Reply.json(200, obj("status", "SUCCESS"));
                default:
                    return Reply.json(400, obj("status", "INVALID_ACTION"));
            }
        }

        // ---- reports and moderator notifications

        Reply report(Req r, String devId, long now) {
            String action = r.f("action");
            switch (action) {
                case "report_illegal": {
                    Report rep = new Report();
                    rep.id = UUID.randomUUID().toString();
                    rep.reporter = uuid(r.f("reporter_dev_id").isEmpty() ? devId : r.f("reporter_dev_id"));
                    rep.reported = uuid(r.f("reported_dev_id"));
                    rep.topic = r.f("report_desc");
                    rep.screenshot = r.f("screenshot_data");
                    reports.put(rep.id, rep);
                    return Reply.json(200, obj("status", "SUCCESS", "report_id", rep.id));
                }
                case "report_bug":
                case "appeal_ai_flag":
                case "ai_auto_flagged": {
                    Map<String, String> s = new LinkedHashMap<>(r.form);
                    s.remove("req_sig");
                    String id = UUID.randomUUID().toString();
                    s.put("id", id);
                    submissions.add(s);
                    if ("report_bug".equals(action)) {
                        Map<String, String> bug = new LinkedHashMap<>();
                        bug.put("reporter", uuid(r.f("reporter_dev_id").isEmpty() ? devId : r.f("reporter_dev_id")));
                        bug.put("response", "");
                        bugs.put(id, bug);
                        return Reply.json(200, obj("status", "SUCCESS", "bug_id", id));
                    }
                    return Reply.json(200, obj("status", "SUCCESS", "id", id));
                }
                case "submit_appeal":
                case "resolve_report":
                case "escalate_report": {
                    Report rep = reports.get(r.f("report_id"));
                    if (rep == null) return Reply.json(200, obj("status", "NOT_FOUND"));
                    if ("submit_appeal".equals(action)) rep.appeal = r.f("appeal_text");
                    else rep.status = "resolve_report".equals(action) ? "RESOLVED" : "ESCALATED";
                    return Reply.json(200, obj("status", "SUCCESS"));
                }
                case "get_my_reports": {
                    List<Object> out = new ArrayList<>();
                    for (Report rep : reports.values()) {
                        if (devId.equals(rep.reporter)) {
                            out.add(reportRow(rep, "REPORTER", rep.reported));
                        } else if (devId.equals(rep.reported) && !"PENDING".equals(rep.status) && !"INVALID".equals(rep.status)) {
                            out.add(reportRow(rep, "REPORTED", rep.reporter));
                        }
                    }
                    return Reply.json(200, obj("status", "SUCCESS", "reports", out));
                }
                case "check_notifications":
                    return Reply.json(200, obj("status", "SUCCESS", "notifications", notifications(devId)));
                case "ack_notification":
                    notificationAcks.add(devId + "|" + r.f("notif_id") + "|" + r.f("notif_type"));
                    return Reply.json(200, obj("status", "SUCCESS"));
                default:
                    return Reply.json(400, obj("status", "INVALID_ACTION"));
            }
        }

        Map<String, Object> reportRow(Report rep, String role, String peer) {
            return obj("report_uuid", rep.id, "role", role, "peer_id", peer, "topic", rep.topic, "status", rep.status,
                    "deadline_at", rep.deadlineAt, "notes", rep.notes, "appeal_text", rep.appeal);
        }

        List<Object> notifications(String devId) {
            List<Object> out = new ArrayList<>();
            for (Report rep : reports.values()) {
                boolean closed = "RESOLVED".equals(rep.status) || "CLOSED".equals(rep.status);
                if (devId.equals(rep.reporter)) {
                    if ("VALID".equals(rep.status) || "INVALID".equals(rep.status)) {
                        out.add(obj("type", "REPORT_VERDICT", "report_id", rep.id, "verdict", rep.status,
                                "screenshot_b64", rep.screenshot));
                    }
                    if (closed && !notificationAcks.contains(devId + "|" + rep.id + "|CASE_CLOSED_REPORTER")) {
                        out.add(obj("type", "CASE_CLOSED", "report_id", rep.id, "role", "REPORTER"));
                    }
                }
                if (devId.equals(rep.reported)) {
                    if ("VALID".equals(rep.status)) {
                        out.add(obj("type", "ILLEGAL_WARNING", "report_id", rep.id, "deadline_at", rep.deadlineAt,
                                "screenshot_b64", rep.screenshot));
                    }
                    if (closed && !notificationAcks.contains(devId + "|" + rep.id + "|CASE_CLOSED_REPORTED")) {
                        out.add(obj("type", "CASE_CLOSED", "report_id", rep.id, "role", "REPORTED"));
                    }
                }
            }
            for (Map.Entry<String, Map<String, String>> bug : bugs.entrySet()) {
                String response = bug.getValue().get("response");
                if (devId.equals(bug.getValue().get("reporter")) && !response.isEmpty()) {
                    out.add(obj("type", "BUG_RESPONSE", "bug_id", bug.getKey(), "response", response));
                }
            }
            return out;
        }

        // ---- announcements and signed feeds

        Reply announcements(long now) {
            List<Object> data = new ArrayList<>();
            for (Map<String, Object> a : announcements.values()) {
                if ((Long) a.get("expires_at") > now / 1000) data.add(a);
            }
            return Reply.json(200, obj("status", "SUCCESS", "data", data));
        }

        Reply announcementMedia(Req r) {
            byte[] bytes = announcementMedia.get(r.f("id"));
            if (bytes == null) return Reply.json(404, obj("status", "NOT_FOUND"));
            return new Reply(200, "application/octet-stream", bytes);
        }

        /** One page of the dhash64 feed, signed over "v{version}|p{page}|l{limit}|t{total}|HASH,HASH,..." . */
        Reply hashFeed(Req r) throws Exception {
            int page = Math.max(1, parseInt(r.f("page"), 1));
            int limit = Math.max(1, parseInt(r.f("limit"), DEFAULT_HASH_PAGE));
            int total = hashes.size();
            int from = (int) Math.min(total, (long) (page - 1) * limit);
            int to = (int) Math.min(total, (long) from + limit);
            List<String> slice = new ArrayList<>(hashes.subList(from, to));
            StringBuilder canonical = new StringBuilder();
            for (String h : slice) {
                if (canonical.length() > 0) canonical.append(',');
                canonical.append(h.trim().toUpperCase(Locale.US));
            }
            String signed = "v" + hashVersion + "|p" + page + "|l" + limit + "|t" + total + "|" + canonical;
            return Reply.json(200, obj("status", "SUCCESS", "hashes", slice, "whitelist_hashes", whitelist,
                    "algo", "dhash64", "version", hashVersion, "key_id", feedSigner.keyId, "sig", feedSigner.sign(signed),
                    "page", page, "limit", limit, "total", total, "has_more", to < total));
        }

        /** The keyword list, signed over "k|{version}|{count}|{keywords}". */
        Reply keywordFeed() throws Exception {
            int count = 0;
            for (String k : keywords.split("[,\\r\\n]+")) {
                if (!k.trim().isEmpty()) count++;
            }
            String signed = "k|" + keywordVersion + "|" + count + "|" + keywords;
            return Reply.json(200, obj("status", "SUCCESS", "keywords", keywords, "count", count, "version", keywordVersion,
                    "key_id", feedSigner.keyId, "sig", feedSigner.sign(signed)));
        }

        Reply notRegistered() {
            return Reply.json(200, obj("status", "NOT_REGISTERED", "message", "Unknown device."));
        }
    }

    static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return RelayServerIo.hex(b, bytes);
    }
}
