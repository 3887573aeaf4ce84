package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.UUID;

import okhttp3.FormBody;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class SignalProtocolManagerTest extends AppTestBase {
    private Context app;
    private Peer bob;

    @Before
    public void aliceAndBob() throws Exception {
        app = register("081234567800", "alice", "123456").getApplicationContext();
        SignalProtocolManager.clearAllLocalState(app); // its caches are process-wide
        bob = new Peer();
    }

    @Test
    public void aSessionCarriesMessagesBothWays() {
        String first = connect();
        assertTrue(first, first.startsWith("[SIGNAL_INIT_V1:"));
        String second = SignalProtocolManager.encryptForPeer(app, bob.id, "how are you");
        assertTrue(second.startsWith("[SIGNAL_V1:"));
        assertEquals("how are you", bob.read(second));
        assertEquals("fine", SecurityHelper.decryptPayloadE2EE(app, bob.write("fine")));
    }

    @Test
    public void aResetStartsANewSession() throws Exception {
        connect();
        bob.publishNewKeys(); // bob's reset: new keys, then SYS_SIGNAL_RESET
        SignalProtocolManager.handleSignalReset(app, bob.id);
        assertFalse(SignalProtocolManager.hasSession(app, bob.id));
        String again = SignalProtocolManager.encryptForPeer(app, bob.id, "new start");
        assertTrue(again.startsWith("[SIGNAL_INIT_V1:"));
        assertEquals("new start", bob.read(again));

        SignalProtocolManager.clearIdentityAndPreKeys(app); // ours: friends are told, a new bundle goes up
        String stale = bob.write("stale");
        SignalProtocolManager.maybeAnnounceReadiness(app);
        waitFor(() -> bob.post("p2p_chat.php", "action", "receive").optString("chats").contains("SYS_SIGNAL_RESET"));
        assertEquals("", SignalProtocolManager.decryptEnvelope(app, stale));
        assertEquals("fresh", SignalProtocolManager.decryptEnvelope(app, bob.start("fresh")));
        assertEquals("ok", bob.read(SignalProtocolManager.encryptForPeer(app, bob.id, "ok")));
    }

    @Test
    public void aTamperedEnvelopeOrBundleIsRefused() throws Exception {
        connect();
        String reply = bob.write("secret");
        assertEquals("", SignalProtocolManager.decryptEnvelope(app, tamper(reply)));
        assertEquals("secret", SignalProtocolManager.decryptEnvelope(app, reply));

        Peer eve = new Peer();
        String init = eve.start("hi");
        assertEquals("", SignalProtocolManager.decryptEnvelope(app, tamper(init)));
        assertEquals("hi", SignalProtocolManager.decryptEnvelope(app, init));

        eve.rsa = bob.rsa; // eve's bundle signed by another account's key
        eve.publishNewKeys();
        SignalProtocolManager.handleSignalReset(app, eve.id);
        assertNull(SignalProtocolManager.encryptForPeer(app, eve.id, "to eve"));
    }

    @Test
    public void aPeerThatAsksForFallbackOrDisablesGetsNoSignalChats() {
        connect();
        assertFalse(SignalProtocolManager.canUseSignalForChat(app, bob.id, "SYS_PING"));
        SignalProtocolManager.handleFallbackRequest(app, bob.id, "UNDECRYPTABLE");
        assertFalse(SignalProtocolManager.canUseSignalForChat(app, bob.id, "TEXT"));
        assertFalse(SignalProtocolManager.hasSession(app, bob.id));
        SignalProtocolManager.handleSignalReady(app, bob.id);
        assertTrue(SignalProtocolManager.canUseSignalForChat(app, bob.id, "TEXT"));
        SignalProtocolManager.handleSignalDisabled(app, bob.id);
        assertFalse(SignalProtocolManager.canUseSignalForChat(app, bob.id, "TEXT"));
    }

    /** Bob announces Signal, the app starts the session, bob reads it and answers. */
    private String connect() {
        SignalProtocolManager.handleSignalReady(app, bob.id);
        waitFor(() -> SignalProtocolManager.canUseSignalForChat(app, bob.id, "TEXT"));
        String first = SignalProtocolManager.encryptForPeer(app, bob.id, "hello");
        assertEquals("hello", bob.read(first));
        assertEquals("hi", SecurityHelper.decryptPayloadE2EE(app, bob.write("hi")));
        return first;
    }

    private static String tamper(String envelope) {
        int at = envelope.indexOf("]:") + 2;
        byte[] body = Base64.decode(envelope.substring(at), Base64.NO_WRAP);
        body[body.length / 2] ^= 1; // in the ratchet ciphertext, or in the initial message's RSA signature
        return envelope.substring(0, at) + b64(body);
    }

    /** The other identity, on its own device: account RSA key, X25519 identity, signed pre-key, one session. */
    private final class Peer {
        final String id = UUID.randomUUID().toString();
        KeyPair rsa;
        SignalProtocolEngine.KeyPair identity, preKey;
        SignalProtocolEngine.Session session;

        Peer() throws Exception {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            rsa = gen.generateKeyPair();
            String pub = b64(rsa.getPublic().getEncoded());
            post("register_device.php", "phone_hash", id, "pass", "x", "public_key", pub);
            LocalRepo.getInstance(app).addPeerFriend(id, "peer", "08111", pub);
            publishNewKeys();
        }

        void publishNewKeys() {
            identity = SignalProtocolEngine.generateKeyPair();
            preKey = SignalProtocolEngine.generateKeyPair();
            session = null;
            SignalProtocolEngine.PreKeyBundle b = SignalProtocolEngine.createAndSignBundle(identity, preKey, 5, null, -1, rsa.getPrivate());
            post("signal_prekeys.php", "action", "publish", "bundle", b64(SignalProtocolEngine.serializeBundle(b)));
        }

        /** Starts a session from the app's published bundle. */
        String start(String text) throws Exception {
            JSONObject[] res = new JSONObject[1];
            waitFor(() -> (res[0] = post("signal_prekeys.php", "action", "fetch", "target_id", me())).has("bundle"));
            SignalProtocolEngine.PreKeyBundle b = SignalProtocolEngine.parseBundle(Base64.decode(res[0].getString("bundle"), Base64.NO_WRAP));
            session = new SignalProtocolEngine.Session(identity, SignalProtocolEngine.generateKeyPair(), b, appRsa());
            return "[SIGNAL_INIT_V1:" + id + "]:" + b64(SignalProtocolEngine.buildInitialMessage(session,
                    identity.publicKey, b.signedPreKeyId, -1, text.getBytes(StandardCharsets.UTF_8), rsa.getPrivate()));
        }

        String read(String envelope) {
            assertTrue(envelope, envelope.startsWith("[SIGNAL") && envelope.contains(me() + "]:"));
            byte[] body = Base64.decode(envelope.substring(envelope.indexOf("]:") + 2), Base64.NO_WRAP);
            if (envelope.startsWith("[SIGNAL_INIT_V1:")) {
                SignalProtocolEngine.InitialMessageFields f = SignalProtocolEngine.parseInitialMessage(body);
                assertTrue(SignalProtocolEngine.verifyInitialMessage(f, appRsa()));
                if (session == null) session = new SignalProtocolEngine.Session(identity, preKey, f.signedPreKeyId, null, f.identityPub, f.ephemeralPub);
                body = f.payload;
            }
            return new String(session.decrypt(body), StandardCharsets.UTF_8);
        }

        String write(String text) { return "[SIGNAL_V1:" + id + "]:" + b64(session.encrypt(text.getBytes(StandardCharsets.UTF_8))); }

        JSONObject post(String endpoint, String... fields) {
            FormBody.Builder form = new FormBody.Builder().add("dev_id", id);
            for (int i = 0; i < fields.length; i += 2) form.add(fields[i], fields[i + 1]);
            return NetworkHelper.postForm(MainActivity.API_URL + endpoint, form.build());
        }
    }

    private String me() { return SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(app)).toLowerCase(); }
    private PublicKey appRsa() { return SecurityHelper.parseRSAPublicKey(SecurityHelper.getMyPublicKeyPEM(app)); }
    private static String b64(byte[] data) { return Base64.encodeToString(data, Base64.NO_WRAP); }
}
