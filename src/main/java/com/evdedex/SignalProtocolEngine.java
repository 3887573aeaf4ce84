/*
 * Implements X3DH key agreement followed by a Double Ratchet session. It uses X25519, HKDF-SHA256,
 * HMAC chain steps and ChaCha20-Poly1305, with RSA signatures over pre-key bundles and first
 * messages. A responder publishes a bundle through createAndSignBundle and serializeBundle; the
 * initiator parses it, and the initiator Session constructor verifies it and derives the shared
 * secret. buildInitialMessage then encrypts the first plaintext through that session and signs the
 * framed result. The responder splits that message with parseInitialMessage, can check it with
 * verifyInitialMessage, builds the responder Session from the matching DH inputs and decrypts the
 * payload. Each Session holds mutable ratchet state that serializeState and deserializeState carry
 * between uses.
 */
package com.evdedex;

import android.util.Log;

import com.southernstorm.noise.crypto.Curve25519;
import com.southernstorm.noise.protocol.CipherState;
import com.southernstorm.noise.protocol.DHState;
import com.southernstorm.noise.protocol.Noise;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signal Protocol Engine (pure Java/Android).
 *
 * Algorithms:
 *   Key agreement:  X25519 (Curve25519.eval from southernstorm noise-java)
 *   Ratchet KDF:    HKDF-SHA256  (HMAC-SHA256 based, RFC 5869)
 *   Chain KDF:      HMAC-SHA256(ck, 0x01) → message key, HMAC-SHA256(ck, 0x02) → next ck
 *   AEAD:           ChaCha20-Poly1305 (CipherState from noise-java)
 *   Bundle signing: RSA-PKCS1v15-SHA256
 *
 * X3DH:
 *   SK = HKDF(F || DH1(idA, spkB) || DH2(ephA, ikB) || DH3(ephA, spkB) || DH4(ephA, opkB))
 *   where F = 0xFF * 32
 *   DH4 is omitted when no one-time pre-key is available.
 *   An all-zero HKDF salt is used.
 *
 * Usage — Alice (initiator):
 *   Session s = new SignalProtocolEngine.Session(
 *       myIdentityKP, myEphemeralKP, theirBundle, theirRsaPublicKey);
 *   byte[] msg = SignalProtocolEngine.buildInitialMessage(s, ...);
 *
 * Usage — Bob (responder):
 *   InitialMessageFields f = SignalProtocolEngine.parseInitialMessage(msg);
 *   Session s = new SignalProtocolEngine.Session(
 *       myIdentityKP, mySignedPreKeyKP, f.signedPreKeyId, myOneTimePreKeyKP, f.identityPub, f.ephemeralPub);
 *   byte[] plaintext = s.decrypt(f.payload);
 */
public class SignalProtocolEngine {

    /**
     * Log tag used only by generateKeyPair, rsaSign and rsaVerify, the methods that log an
     * exception and return null or false instead of throwing.
     */
    private static final String TAG = "SignalProtocolEngine";

    // X3DH F value: 32 bytes of 0xFF
    private static final byte[] X3DH_F = new byte[32];
    static {
        // Filled once at class load, before any deriveX3dhSecret call can read it; these 32 bytes
        // of 0xFF are placed ahead of the DH outputs in the HKDF input.
        Arrays.fill(X3DH_F, (byte) 0xFF);
    }

    // HKDF info strings (must match peer — arbitrary but fixed for protocol version)
    private static final byte[] INFO_X3DH = "ConnectMeX3DHv1".getBytes();
    /**
     * Keeps root-key expansions apart from the X3DH expansion, so the same PRK expanded under the
     * two info strings gives unrelated output.
     */
    private static final byte[] INFO_RK   = "ConnectMeRatchetRKv1".getBytes();

    /**
     * Leading byte of bundles, signed bundle data, initial messages and serialized session state;
     * parseBundle, parseInitialMessage and deserializeState each reject any other value.
     */
    private static final int WIRE_VERSION = 1;
    /**
     * Length that deserializeState requires for restored ratchet keys, root and chain keys, and
     * skipped message keys.
     */
    private static final int KEY_LEN = 32;
    /**
     * Upper bound on stored skipped message keys, enforced both by skipMessageKeys during decrypt
     * and when a serialized state is read back.
     */
    private static final int MAX_SKIPPED = 1000;
    /**
     * Ceiling for the Ns, Nr and PN values accepted by deserializeState; counters outside 0 to
     * 10,000,000 make restoration fail.
     */
    private static final int MAX_STATE_COUNTER = 10_000_000;

    // All-zero HKDF salt
    private static final byte[] ZERO_SALT = new byte[32];

    // -----------------------------------------------------------------------
    // X25519 key type
    // -----------------------------------------------------------------------

    /** Raw 32-byte X25519 key pair (private + public). */
    public static class KeyPair {
        public final byte[] privateKey;
        public final byte[] publicKey;
        /**
         * Stores the given arrays by reference, so a later zeroing or change by the caller is seen
         * through this pair and through any Session that holds it.
         */
        public KeyPair(byte[] priv, byte[] pub) { this.privateKey = priv; this.publicKey = pub; }
    }

    /** Serialised pre-key bundle sent to contacts. */
    public static class PreKeyBundle {
        public final byte[] identityPub;
        public final byte[] signedPreKeyPub;
        public final int    signedPreKeyId;
        public final byte[] oneTimePreKeyPub;  // null if not present
        /**
         * Set to -1 when no one-time pre-key is present, both by createAndSignBundle and by
         * parseBundle; buildBundleData leaves it out in that case, so it is never signed.
         */
        public final int    oneTimePreKeyId;
        public final byte[] rsaSignature;      // RSA-SHA256 over the above fields
        public PreKeyBundle(byte[] ikPub, byte[] spkPub, int spkId,
                            byte[] opkPub, int opkId, byte[] sig) {
            this.identityPub       = ikPub;
            this.signedPreKeyPub   = spkPub;
            this.signedPreKeyId    = spkId;
            this.oneTimePreKeyPub  = opkPub;
            this.oneTimePreKeyId   = opkId;
            this.rsaSignature      = sig;
        }
    }

    // -----------------------------------------------------------------------
    // Key generation + DH
    // -----------------------------------------------------------------------

    public static KeyPair generateKeyPair() {
        try {
            // Uses noise-java's X25519 state only to generate the pair. The array lengths come
            // from the state, and destroy() wipes the state's internal copy after the keys are
            // copied out.
            DHState dh = Noise.createDH("25519");
            dh.generateKeyPair();
            byte[] priv = new byte[dh.getPrivateKeyLength()];
            byte[] pub  = new byte[dh.getPublicKeyLength()];
            dh.getPrivateKey(priv, 0);
            dh.getPublicKey(pub, 0);
            dh.destroy();
            return new KeyPair(priv, pub);
        } catch (Exception e) {
            Log.e(TAG, "generateKeyPair failed", e);
            // Any failure yields null, and the exception is only logged.
            return null;
        }
    }

    /** X25519 DH: Curve25519.eval(out, off, scalar, u) */
    public static byte[] dh(byte[] priv, byte[] pub) {
        // Computes the shared X25519 value into a fresh 32-byte array. Two peers get the same
        // bytes when each passes its own private key and the other's public key, which is how each
        // DH slot pairs up across the two Session constructors.
        byte[] out = new byte[32];
        Curve25519.eval(out, 0, priv, pub);
        return out;
    }

    // -----------------------------------------------------------------------
    // RSA signing / verification (PKCS#1 v1.5 SHA-256)
    // -----------------------------------------------------------------------

    public static byte[] rsaSign(byte[] data, PrivateKey privateKey) {
        // Null inputs return null without logging. A provider or key error is logged and also
        // returns null, which createAndSignBundle and buildInitialMessage treat as failure.
        if (data == null || privateKey == null) return null;
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(privateKey);
            sig.update(data);
            return sig.sign();
        } catch (Exception e) {
            Log.e(TAG, "rsaSign failed", e);
            return null;
        }
    }

    public static boolean rsaVerify(byte[] data, byte[] sig, PublicKey publicKey) {
        // Never throws. Null inputs, malformed signatures and provider errors all produce false,
        // so false does not tell a wrong signature apart from a broken key.
        if (data == null || sig == null || publicKey == null) return false;
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(publicKey);
            s.update(data);
            return s.verify(sig);
        } catch (Exception e) {
            Log.e(TAG, "rsaVerify failed", e);
            return false;
        }
    }

    // -----------------------------------------------------------------------
    // Pre-key bundle creation (responder — Bob)
    // -----------------------------------------------------------------------

    /**
     * Construct and sign a pre-key bundle.
     *
     * @param identityKp        X25519 identity key pair
     * @param signedPreKeyKp    signed pre-key pair
     * @param signedPreKeyId    ID of the signed pre-key
     * @param oneTimePreKeyKp   one-time pre-key pair (may be null)
     * @param oneTimePreKeyId   ID (ignored if oneTimePreKeyKp is null)
     * @param rsaPrivateKey     the responder's RSA private key used to sign the bundle
     */
    public static PreKeyBundle createAndSignBundle(
            KeyPair identityKp,
            KeyPair signedPreKeyKp,
            int signedPreKeyId,
            KeyPair oneTimePreKeyKp,
            int oneTimePreKeyId,
            PrivateKey rsaPrivateKey) {
        // The signed bytes come from the same values passed to the bundle below, so verifyBundle
        // can rebuild them exactly. The one-time id is forced to -1 when no one-time key is given,
        // matching what parseBundle produces.
        byte[] data = buildBundleData(
                identityKp.publicKey, signedPreKeyKp.publicKey, signedPreKeyId,
                oneTimePreKeyKp != null ? oneTimePreKeyKp.publicKey : null,
                oneTimePreKeyKp != null ? oneTimePreKeyId : -1);
        byte[] sig = rsaSign(data, rsaPrivateKey);
        // A signing failure aborts with null instead of producing an unsigned bundle.
        if (sig == null) return null;
        return new PreKeyBundle(identityKp.publicKey, signedPreKeyKp.publicKey, signedPreKeyId,
                oneTimePreKeyKp != null ? oneTimePreKeyKp.publicKey : null,
                oneTimePreKeyKp != null ? oneTimePreKeyId : -1,
                sig);
    }

    public static byte[] serializeBundle(PreKeyBundle bundle) {
        // The core is 70 bytes (version 1, identity key 32, signed pre-key 32, id 4, flag 1), plus
        // 36 when a one-time key and its id are present. With a one-time key and a 256-byte
        // signature, the output is 106 + 2 + 256 = 364 bytes, with ints in ByteBuffer's big-endian
        // order.
        int otpkLen = bundle.oneTimePreKeyPub != null ? 36 : 0;
        ByteBuffer buf = ByteBuffer.allocate(70 + otpkLen);
        buf.put((byte) WIRE_VERSION);
        buf.put(bundle.identityPub);           // 32
        buf.put(bundle.signedPreKeyPub);       // 32
        buf.putInt(bundle.signedPreKeyId);     // 4
        if (bundle.oneTimePreKeyPub != null) {
            buf.put((byte) 1);
            buf.put(bundle.oneTimePreKeyPub);  // 32
            buf.putInt(bundle.oneTimePreKeyId); // 4
        } else {
            buf.put((byte) 0);
        }
        // The core matches buildBundleData byte for byte, so the appended signature covers exactly
        // these bytes.
        byte[] core = buf.array();
        ByteBuffer out = ByteBuffer.allocate(core.length + 2 + bundle.rsaSignature.length);
        out.put(core);
        // The signature length is written as an unsigned 16-bit value after the core; parseBundle
        // reads it back and requires it to equal the bytes that remain.
        out.putShort((short) bundle.rsaSignature.length);
        out.put(bundle.rsaSignature);
        return out.array();
    }

    public static PreKeyBundle parseBundle(byte[] raw) {
        // 72 is the shortest possible frame: a 70-byte core without a one-time key plus the 2-byte
        // signature length. The signature itself is checked further down.
        if (raw == null || raw.length < 72) {
            throw new SecurityException("Pre-key bundle truncated");
        }
        ByteBuffer buf = ByteBuffer.wrap(raw);
        int version = buf.get() & 0xff;
        if (version != WIRE_VERSION) {
            throw new SecurityException("Unsupported pre-key bundle version");
        }
        byte[] ik  = new byte[32]; buf.get(ik);
        byte[] spk = new byte[32]; buf.get(spk);
        int spkId  = buf.getInt();
        // Negative signed pre-key ids are refused outright.
        if (spkId < 0) throw new SecurityException("Invalid signed pre-key id");

        int hasOtpk = buf.get() & 0xff;
        // The flag must be exactly 0 or 1; any other byte fails rather than being read as present.
        if (hasOtpk != 0 && hasOtpk != 1) throw new SecurityException("Invalid one-time pre-key flag");
        byte[] otpk = null;
        int otpkId = -1;
        if (hasOtpk == 1) {
            if (buf.remaining() < 36) throw new SecurityException("Pre-key bundle truncated");
            otpk = new byte[32]; buf.get(otpk);
            otpkId = buf.getInt();
            if (otpkId < 0) throw new SecurityException("Invalid one-time pre-key id");
        }
        if (buf.remaining() < 2) throw new SecurityException("Pre-key bundle signature missing");

        int sigLen = buf.getShort() & 0xffff;
        // The signature must fill the rest of the buffer exactly, so trailing bytes are rejected;
        // lengths of zero or above 1024 are refused as well.
        if (sigLen <= 0 || sigLen > 1024 || buf.remaining() != sigLen) {
            throw new SecurityException("Invalid pre-key bundle signature length");
        }
        byte[] sig = new byte[sigLen]; buf.get(sig);

        return new PreKeyBundle(ik, spk, spkId, otpk, otpkId, sig);
    }

    /** Verify the RSA signature over a bundle using the owner's PublicKey. */
    public static boolean verifyBundle(PreKeyBundle bundle, PublicKey rsaPublicKey) {
        // Rebuilds the signed bytes from the bundle's fields. A change to a key, an id or the
        // presence of the one-time key changes these bytes, and verification fails.
        byte[] data = buildBundleData(
                bundle.identityPub, bundle.signedPreKeyPub, bundle.signedPreKeyId,
                bundle.oneTimePreKeyPub, bundle.oneTimePreKeyId);
        return rsaVerify(data, bundle.rsaSignature, rsaPublicKey);
    }

    private static byte[] buildBundleData(byte[] ik, byte[] spk, int spkId,
                                          byte[] otpk, int otpkId) {
        // Produces the same 70- or 106-byte layout as the core of serializeBundle; when otpk is
        // null, otpkId is not written at all.
        int otpkLen = otpk != null ? 36 : 0;
        ByteBuffer buf = ByteBuffer.allocate(70 + otpkLen);
        buf.put((byte) WIRE_VERSION);
        buf.put(ik); buf.put(spk); buf.putInt(spkId);
        if (otpk != null) {
            buf.put((byte) 1); buf.put(otpk); buf.putInt(otpkId);
        } else {
            buf.put((byte) 0);
        }
        return buf.array();
    }

    // -----------------------------------------------------------------------
    // HKDF-SHA256  (HMAC-based, RFC 5869)
    // -----------------------------------------------------------------------

    private static byte[] hmacSha256(byte[] key, byte[]... parts) {
        try {
            // A new Mac is created on each call, so nothing is shared between calls. Failures are
            // rethrown unchecked, and inside Session.decrypt that triggers the state rollback.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // Feeding the parts in order is the same as computing the HMAC over their
            // concatenation.
            for (byte[] p : parts) mac.update(p);
            return mac.doFinal();
        } catch (Exception e) {
            throw new RuntimeException("HMAC-SHA256 failed", e);
        }
    }

    /** HKDF-Extract: PRK = HMAC-SHA256(salt, ikm) */
    private static byte[] hkdfExtract(byte[] salt, byte[] ikm) {
        // A null salt is replaced by 32 zero bytes. deriveX3dhSecret passes ZERO_SALT itself, and
        // kdfRk passes the root key in use.
        if (salt == null) salt = ZERO_SALT;
        return hmacSha256(salt, ikm);
    }

    /**
     * HKDF-Expand: produce {@code length} bytes from PRK and info.
     * N = ceil(length / 32); T(i) = HMAC(PRK, T(i-1) || info || i)
     */
    private static byte[] hkdfExpand(byte[] prk, byte[] info, int length) {
        byte[] okm = new byte[length];
        byte[] prev = new byte[0];
        int offset = 0;
        int i = 1;
        while (offset < length) {
            // Each block is HMAC(prk, previous block || info || counter), with the counter as one
            // byte starting at 1. For length 64 the loop runs twice: block 1 fills bytes 0 to 31
            // and block 2 fills 32 to 63. For length 32 it runs once.
            byte[] last = hmacSha256(prk, prev, info, new byte[]{(byte) i});
            // Only the final block can be cut short, and only when length is not a multiple of 32.
            int toCopy = Math.min(last.length, length - offset);
            System.arraycopy(last, 0, okm, offset, toCopy);
            offset += toCopy;
            prev = last;
            i++;
        }
        return okm;
    }

    /**
     * Root-Key KDF: HKDF(rk, dhOut) → [newRK (32 bytes), newCK (32 bytes)]
     */
    private static byte[][] kdfRk(byte[] rk, byte[] dhOut) {
        // The current root key is the HKDF salt and the DH output is the input key material, so
        // every ratchet step mixes a fresh DH result into the chained root.
        byte[] prk    = hkdfExtract(rk, dhOut);
        // 64 bytes are expanded at once and split: the first half becomes the new root key and the
        // second half the new chain key.
        byte[] output = hkdfExpand(prk, INFO_RK, 64);
        return new byte[][]{
            Arrays.copyOfRange(output, 0,  32),  // newRK
            Arrays.copyOfRange(output, 32, 64)   // newCK
        };
    }

    /**
     * Chain KDF: ck → [messageKey (32 bytes), newCK (32 bytes)]
     */
    private static byte[][] kdfCk(byte[] ck) {
        // Both outputs use the same chain key with different one-byte inputs, so the message key
        // does not reveal the next chain key. The old chain key array is left as it was, which
        // lets decrypt restore it after a failure.
        byte[] mk  = hmacSha256(ck, new byte[]{0x01});
        byte[] nck = hmacSha256(ck, new byte[]{0x02});
        return new byte[][]{mk, nck};
    }

    // -----------------------------------------------------------------------
    // X3DH initial message
    // -----------------------------------------------------------------------

    /** Fields included in the first message so Bob can compute the same secret. */
    public static class InitialMessageFields {
        public final byte[] identityPub;       // IKa_pub (32)
        public final byte[] ephemeralPub;      // EKa_pub (32)
        /**
         * Copied as sent; nothing here checks it against a stored pre-key.
         */
        public final int    signedPreKeyId;
        public final int    oneTimePreKeyId;    // -1 if none
        public final byte[] payload;           // first double-ratchet ciphertext
        /**
         * Every byte before the signature, payload included; this is what verifyInitialMessage
         * checks.
         */
        public final byte[] unsignedMessage;   // fields signed by Alice
        public final byte[] rsaSignature;      // RSA-SHA256 signature over unsignedMessage
        public InitialMessageFields(byte[] ik, byte[] ek, int spkId, int opkId,
                                    byte[] p, byte[] unsignedMessage, byte[] rsaSignature) {
            this.identityPub = ik; this.ephemeralPub = ek;
            this.signedPreKeyId = spkId; this.oneTimePreKeyId = opkId;
            this.payload = p;
            this.unsignedMessage = unsignedMessage;
            this.rsaSignature = rsaSignature;
        }
    }

    /**
     * Build the initial-message fields that Bob needs to reconstruct the session.
     * Call this on Alice's side right after creating the initiator {@link Session};
     * it encrypts the first plaintext and signs the whole message.
     */
    public static byte[] buildInitialMessage(
            SignalProtocolEngine.Session session,
            byte[] ourIdentityPub,
            int usedSignedPreKeyId,
            int usedOneTimePreKeyId,
            byte[] firstPlaintext,
            PrivateKey rsaPrivateKey) {

        // Checked before encrypting, so a missing key does not advance the sending chain.
        if (rsaPrivateKey == null) {
            throw new SecurityException("Initial message requires an RSA signing key");
        }
        // Runs the session's normal encrypt, so the payload carries its own 40-byte ratchet header
        // and AEAD tag, and Ns goes up by one. A null plaintext is sent as an empty message.
        byte[] ciphertext = session.encrypt(
                firstPlaintext != null ? firstPlaintext : new byte[0]);

        // Layout: VERSION(1) + IKa(32) + EKa(32) + spkId(4) + otpkId(4) + payload
        // + RSA-SHA256 signature(sigLen) + sigLen(2).
        ByteBuffer unsigned = ByteBuffer.allocate(73 + ciphertext.length);
        // Header of 73 bytes (1 + 32 + 32 + 4 + 4) ahead of the payload.
        unsigned.put((byte) WIRE_VERSION);
        unsigned.put(ourIdentityPub);
        // An initiator session already has a sending chain, so encrypt did not replace DHs. This
        // is still the ephemeral public key used in X3DH, the same key that sits in the payload's
        // ratchet header.
        unsigned.put(session.DHs.publicKey);
        unsigned.putInt(usedSignedPreKeyId);
        unsigned.putInt(usedOneTimePreKeyId);
        unsigned.put(ciphertext);
        byte[] unsignedMessage = unsigned.array();

        // The signature covers the version, both public keys, both ids and the full payload.
        byte[] signature = rsaSign(unsignedMessage, rsaPrivateKey);
        if (signature == null || signature.length == 0) {
            throw new SecurityException("Initial message RSA signing failed");
        }

        ByteBuffer out = ByteBuffer.allocate(unsignedMessage.length + signature.length + 2);
        out.put(unsignedMessage);
        out.put(signature);
        // The length goes last so parseInitialMessage can locate the signature from the end; a
        // 256-byte signature leaves trailing bytes 0x01 0x00.
        out.putShort((short) signature.length);
        return out.array();
    }

    /**
     * Split an initial message into its header fields, payload,
     * signed part and RSA signature.
     */
    public static InitialMessageFields parseInitialMessage(byte[] messageData) {
        // 75 is the 73-byte header plus the 2-byte trailing length; the real minimum is higher,
        // because sigLen must be at least 1.
        if (messageData == null || messageData.length < 75) {
            throw new SecurityException("Initial message too short");
        }

        // Reads the trailing unsigned 16-bit big-endian signature length written by
        // buildInitialMessage.
        int sigLen = ((messageData[messageData.length - 2] & 0xff) << 8)
                | (messageData[messageData.length - 1] & 0xff);
        if (sigLen <= 0 || sigLen > 1024 || messageData.length < sigLen + 2) {
            throw new SecurityException("Invalid initial message signature length");
        }
        // Example: a 400-byte message with sigLen 256 gives payloadOffset 400 - 2 - 256 = 142,
        // leaving 142 - 73 = 69 payload bytes. An offset below 73 would mean the header overlaps
        // the signature.
        int payloadOffset = messageData.length - 2 - sigLen;
        if (payloadOffset < 73) {
            throw new SecurityException("Initial message header truncated");
        }
        byte[] signature = Arrays.copyOfRange(messageData, payloadOffset, messageData.length - 2);
        byte[] unsignedMessage = Arrays.copyOfRange(messageData, 0, payloadOffset);
        // The buffer is limited to the signed region, so header reads cannot run into the
        // signature.
        ByteBuffer buf = ByteBuffer.wrap(messageData, 0, payloadOffset);
        int version = buf.get() & 0xff;
        if (version != WIRE_VERSION) {
            throw new SecurityException("Unsupported initial message version");
        }
        byte[] ikA = new byte[32]; buf.get(ikA);
        byte[] ekA = new byte[32]; buf.get(ekA);
        int spkId  = buf.getInt();
        int opkId  = buf.getInt();
        // -1 is the only negative one-time id allowed, marking that no one-time pre-key was used.
        if (spkId < 0 || opkId < -1) {
            throw new SecurityException("Invalid pre-key id in initial message");
        }
        // The payload is everything between the 73-byte header and the signature, possibly empty;
        // it is not parsed here.
        byte[] payload = new byte[buf.remaining()]; buf.get(payload);
        return new InitialMessageFields(ikA, ekA, spkId, opkId, payload,
                unsignedMessage, signature);
    }

    public static boolean verifyInitialMessage(InitialMessageFields fields, PublicKey rsaPublicKey) {
        // Null fields count as a failed check; otherwise this verifies the signature over the
        // exact bytes that parseInitialMessage split off.
        if (fields == null) return false;
        return rsaVerify(fields.unsignedMessage, fields.rsaSignature, rsaPublicKey);
    }

    private static byte[] deriveX3dhSecret(byte[] dh1, byte[] dh2, byte[] dh3, byte[] dh4) {
        // Concatenate: F || DH1 || DH2 || DH3 [|| DH4]
        int len = X3DH_F.length + 32 * 3 + (dh4 != null ? 32 : 0);
        byte[] km = new byte[len];
        int off = 0;
        System.arraycopy(X3DH_F, 0, km, off, X3DH_F.length); off += X3DH_F.length;
        System.arraycopy(dh1, 0, km, off, 32); off += 32;
        System.arraycopy(dh2, 0, km, off, 32); off += 32;
        System.arraycopy(dh3, 0, km, off, 32); off += 32;
        if (dh4 != null) System.arraycopy(dh4, 0, km, off, 32);

        // X3DH uses a zero-filled salt. We use HKDF directly here:
        byte[] prk = hkdfExtract(ZERO_SALT, km);
        byte[] sk  = hkdfExpand(prk, INFO_X3DH, 32);
        // The concatenated DH outputs and the PRK are zeroed, so only the derived secret survives;
        // both constructors clear that after use.
        Session.clear(km, prk);
        return sk;
    }

    // -----------------------------------------------------------------------
    // Double Ratchet — Session
    // -----------------------------------------------------------------------

    /** Serialized ratchet header prepended to every ciphertext. */
    public static class Header {
        public final byte[] ratchetPub;  // sender's current ratchet public key (32)
        public final int pn;             // messages in previous chain
        public final int n;              // message number in current chain
        /**
         * pn lets the receiver store keys for messages still missing from the chain it is leaving;
         * n picks the key within the current chain.
         */
        public Header(byte[] dhPub, int pn, int n) {
            this.ratchetPub = dhPub; this.pn = pn; this.n = n;
        }
        public byte[] serialize() {
            // Fixed 40-byte layout: the 32-byte ratchet key, then pn and n as big-endian ints. The
            // same bytes also open the AEAD associated data.
            ByteBuffer buf = ByteBuffer.allocate(40);
            buf.put(ratchetPub); buf.putInt(pn); buf.putInt(n);
            return buf.array();
        }
        public static Header parse(byte[] data) {
            // Reads the fields in the same order; decrypt always passes exactly the first 40 bytes
            // of a message.
            ByteBuffer buf = ByteBuffer.wrap(data);
            byte[] dh = new byte[32]; buf.get(dh);
            int pn = buf.getInt(); int n = buf.getInt();
            return new Header(dh, pn, n);
        }
    }

    /**
     * Double Ratchet session.
     * Thread safety: NOT thread-safe. Callers must synchronize.
     */
    public static class Session {
        /**
         * Only written and read back by serializeState and deserializeState; no ratchet step in
         * this class reads it.
         */
        private final boolean isInitiator;

        private KeyPair DHs;         // our current ratchet DH key pair
        private byte[]  DHr;         // peer's current ratchet public key

        private byte[]  RK;          // root key
        /**
         * Null until this side has a sending chain. The responder starts with null, and its first
         * encrypt performs a DH ratchet step to create one.
         */
        private byte[]  CKs;         // sending chain key
        /**
         * Null for an initiator until a reply with a new ratchet key arrives; skipMessageKeys does
         * nothing while it is null.
         */
        private byte[]  CKr;         // receiving chain key

        /**
         * Ns counts messages sent on the current sending chain, Nr is the next expected index on
         * the receiving chain, and PN is the length of the previous sending chain as reported in
         * headers.
         */
        private int Ns;              // send message number
        private int Nr;              // received message number
        private int PN;              // previous chain length

        // Skipped message keys: key = hex(DHr_pub) + ":" + n
        private final Map<String, byte[]> skippedKeys = new HashMap<>();

        // Hex lookup table for skipped key derivation
        private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();


        /**
         * Bob responds to Alice's initial message.
         *
         * @param ourIdentityKp        Bob's identity X25519 key pair
         * @param ourSignedPreKeyKp    Bob's signed pre-key pair
         * @param usedSignedPreKeyId   ID of the signed pre-key Alice used
         * @param ourOneTimePreKeyKp   the corresponding private one-time pre-key (may be null)
         * @param theirIdentityPub     Alice's X25519 identity public key
         * @param theirEphemeralPub    Alice's ephemeral public key
         */
        public Session(
                KeyPair ourIdentityKp,
                KeyPair ourSignedPreKeyKp,
                int usedSignedPreKeyId,
                KeyPair ourOneTimePreKeyKp,
                byte[] theirIdentityPub,
                byte[] theirEphemeralPub) {
            // Runs the bare constructor first, which sets all counters to zero.
            this(false /* responder */);

            // Each DH mirrors the initiator's in the same slot: dh1 pairs Bob's signed pre-key
            // with Alice's identity key, dh2 Bob's identity key with Alice's ephemeral key, and
            // dh3 and dh4 Bob's pre-keys with Alice's ephemeral key.
            byte[] dh1 = dh(ourSignedPreKeyKp.privateKey, theirIdentityPub);
            byte[] dh2 = dh(ourIdentityKp.privateKey,   theirEphemeralPub);
            byte[] dh3 = dh(ourSignedPreKeyKp.privateKey, theirEphemeralPub);
            byte[] dh4 = (ourOneTimePreKeyKp != null)
                         ? dh(ourOneTimePreKeyKp.privateKey, theirEphemeralPub)
                         : null;

            byte[] sk = deriveX3dhSecret(dh1, dh2, dh3, dh4);

            // The signed pre-key acts as Bob's first ratchet key and Alice's ephemeral key as
            // hers. dh(spk, ephemeral) here therefore equals the initiator's dh(ephemeral, spk),
            // and both sides derive the same root key and chain key.
            DHs = ourSignedPreKeyKp;
            DHr = theirEphemeralPub;
            byte[][] out = kdfRk(sk, dh(DHs.privateKey, DHr));
            RK  = out[0];
            // This chain is Bob's receiving chain, paired with Alice's sending chain; with CKs
            // null, Bob's first encrypt ratchets.
            CKr = out[1];
            CKs = null;

            // Zeroing sk leaves RK intact, because kdfRk returned a separate copy.
            clear(dh1, dh2, dh3, dh4, sk);
        }

        /**
         * Alice initiates a session with Bob using Bob's pre-key bundle.
         *
         * @param ourIdentityKp  Alice's identity X25519 key pair
         * @param ourEphemeralKp  ephemeral key pair generated for this session
         * @param theirBundle    Bob's signed pre-key bundle (its RSA signature is verified here)
         * @param theirRsaPubKey Bob's RSA public key (for signature verification)
         * @throws SecurityException if bundle signature is invalid
         */
        public Session(
                KeyPair ourIdentityKp,
                KeyPair ourEphemeralKp,
                PreKeyBundle theirBundle,
                PublicKey theirRsaPubKey) {
            this(true /* initiator */);

            // The bundle signature is checked before any DH work, so an invalid bundle throws and
            // no session is built.
            if (!verifyBundle(theirBundle, theirRsaPubKey)) {
                throw new SecurityException("Pre-key bundle RSA signature invalid");
            }

            // dh1 uses Alice's identity key against Bob's signed pre-key, and dh2 her ephemeral
            // key against his identity key; this matches the responder's slot order.
            byte[] dh1 = dh(ourIdentityKp.privateKey,   theirBundle.signedPreKeyPub);
            byte[] dh2 = dh(ourEphemeralKp.privateKey,  theirBundle.identityPub);
            byte[] dh3 = dh(ourEphemeralKp.privateKey,  theirBundle.signedPreKeyPub);
            byte[] dh4 = (theirBundle.oneTimePreKeyPub != null)
                         ? dh(ourEphemeralKp.privateKey, theirBundle.oneTimePreKeyPub)
                         : null;

            byte[] sk = deriveX3dhSecret(dh1, dh2, dh3, dh4);

            DHs = ourEphemeralKp;
            // Use Bob's signed pre-key as the initial DHr so the Double Ratchet
            // has an immediate peer public key — Bob must use his SPK as DHs
            DHr = theirBundle.signedPreKeyPub;
            byte[][] out = kdfRk(sk, dh(DHs.privateKey, DHr));
            RK  = out[0];
            // The derived chain becomes Alice's sending chain, so she can encrypt at once; CKr
            // stays null until Bob's first reply brings a new ratchet key.
            CKs = out[1];
            CKr = null;

            // Clear intermediates
            clear(dh1, dh2, dh3, dh4, sk);
        }

        // Bare session, used when restoring serialized state
        private Session(boolean isInitiator) {
            // Only the counters and the role are set here; keys stay null until a public
            // constructor or deserializeState fills them.
            this.isInitiator   = isInitiator;
            this.Ns            = 0;
            this.Nr            = 0;
            this.PN            = 0;
        }

        // -------------------------------------------------------------------
        // Encrypt
        // -------------------------------------------------------------------

        public byte[] encrypt(byte[] plaintext) {
            // The header alone serves as associated data.
            return encrypt(plaintext, null);
        }

        public byte[] encrypt(byte[] plaintext, byte[] associatedData) {
            // If we don't have a sending chain yet (responder), perform DH ratchet step
            if (CKs == null) {
                // A fresh ratchet key is combined with the peer's current ratchet key, and the new
                // root replaces RK. The old sending count is carried over as PN, so the receiver
                // can store keys for the chain being left.
                DHs = generateKeyPair();
                byte[][] out = kdfRk(RK, dh(DHs.privateKey, DHr));
                RK  = out[0]; CKs = out[1];
                PN  = Ns; Ns = 0;
            }

            // The header is built before Ns is incremented, so the first message on a chain
            // carries n = 0.
            Header header = new Header(DHs.publicKey, PN, Ns);
            // The chain key advances before encryption; each message key is used once and then
            // zeroed.
            byte[][] ckOut = kdfCk(CKs);
            byte[] mk = ckOut[0]; CKs = ckOut[1];

            // The serialized header is authenticated as associated data, so changing the ratchet
            // key, pn or n in transit makes decryption fail.
            byte[] adBytes = buildAd(header, associatedData);
            byte[] ciphertext = encryptWithKey(mk, plaintext, adBytes);
            clear(mk);

            // Wire format: header (40 bytes) + ciphertext + MAC
            byte[] headerBytes = header.serialize();
            // The output is 40 header bytes plus the plaintext length plus the AEAD tag.
            byte[] msg = new byte[headerBytes.length + ciphertext.length];
            System.arraycopy(headerBytes, 0, msg, 0, headerBytes.length);
            System.arraycopy(ciphertext, 0, msg, headerBytes.length, ciphertext.length);

            // Incremented only after the message is built.
            Ns++;
            return msg;
        }

        // -------------------------------------------------------------------
        // Decrypt
        // -------------------------------------------------------------------

        public byte[] decrypt(byte[] message) {
            // Decrypts with the header alone as associated data; the sender must also have passed
            // none.
            return decrypt(message, null);
        }

        public byte[] decrypt(byte[] message, byte[] associatedData) {
            // The first 40 bytes are the header written by encrypt; the rest is ciphertext plus
            // tag.
            Header header = Header.parse(Arrays.copyOfRange(message, 0, 40));
            byte[] ciphertext = Arrays.copyOfRange(message, 40, message.length);

            // Check skipped message keys (current or earlier chains)
            String skipKey = keyForSkipped(header.ratchetPub, header.n);
            // Keys stored by skipMessageKeys are looked up by ratchet key and index, for example
            // 64 hex characters followed by :3. A hit decrypts without touching the ratchet state.
            byte[] skippedMk = skippedKeys.get(skipKey);
            if (skippedMk != null) {
                byte[] adBytes = buildAd(header, associatedData);
                byte[] pt = decryptWithKey(skippedMk, ciphertext, adBytes);
                // The key is removed and zeroed only after decryption succeeds; if authentication
                // fails, the exception propagates first and the key stays stored.
                skippedKeys.remove(skipKey);
                clear(skippedMk);
                return pt;
            }

            // Ratchet state is only kept once the message has been authenticated
            KeyPair savedDHs = DHs;
            byte[]  savedDHr = DHr;
            byte[]  savedRK  = RK;
            byte[]  savedCKs = CKs;
            byte[]  savedCKr = CKr;
            int savedNs = Ns;
            int savedNr = Nr;
            int savedPN = PN;
            Map<String, byte[]> savedSkipped = new HashMap<>(skippedKeys);

            try {
                // DH ratchet step if new peer ratchet key
                if (!Arrays.equals(header.ratchetPub, DHr)) {
                    // Before the current receiving chain is left, keys up to the sender's previous
                    // chain length are stored. Example: Nr 2 and pn 5 store keys 2, 3 and 4 under
                    // the old DHr.
                    if (CKr != null) skipMessageKeys(header.pn);
                    // The new key becomes DHr only after skipping, so the keys stored above stay
                    // filed under the old key.
                    DHr = header.ratchetPub;

                    // Receiving: derive CKr from current DHs + DHr
                    byte[][] out = kdfRk(RK, dh(DHs.privateKey, DHr));
                    RK = out[0]; CKr = out[1];

                    // New sending DH key, derive CKs from new DH
                    DHs = generateKeyPair();
                    // A second root step with a freshly generated key gives the next sending
                    // chain. The counters restart, and the old Ns becomes PN for the next outgoing
                    // header.
                    out = kdfRk(RK, dh(DHs.privateKey, DHr));
                    RK  = out[0]; CKs = out[1];
                    PN  = Ns; Ns = 0; Nr = 0;
                }

                // Older message without a stored key: already consumed
                if (header.n < Nr) {
                    // Example: with Nr 5, a message with n 3 whose key is not stored was either
                    // decrypted already or never skipped, so it is rejected.
                    throw new SecurityException("Missing skipped message key; possible replay");
                }

                // Stores keys for any gap first. Example: Nr 2 and n 5 store keys 2, 3 and 4 and
                // leave Nr at 5; key 5 is then derived below, making Nr 6.
                skipMessageKeys(header.n);
                byte[][] ckOut = kdfCk(CKr);
                byte[] mk = ckOut[0]; CKr = ckOut[1];
                Nr++;

                byte[] adBytes = buildAd(header, associatedData);
                byte[] pt = decryptWithKey(mk, ciphertext, adBytes);
                clear(mk);
                return pt;
            } catch (RuntimeException e) {
                DHs = savedDHs;
                DHr = savedDHr;
                RK  = savedRK;
                CKs = savedCKs;
                CKr = savedCKr;
                Ns  = savedNs;
                Nr  = savedNr;
                PN  = savedPN;
                skippedKeys.clear();
                skippedKeys.putAll(savedSkipped);
                throw e;
            }
        }

        // -------------------------------------------------------------------
        // Skipped key management
        // -------------------------------------------------------------------

        private void skipMessageKeys(int until) {
            // Without a receiving chain there is nothing to derive, so the call does nothing.
            if (CKr == null) return;
            if (Nr < until) {
                // The limit counts stored keys plus those about to be added, in long arithmetic.
                // Example: 990 stored and a gap of 20 give 1010, above 1000, so the call throws
                // before deriving anything.
                if ((long) skippedKeys.size() + (until - Nr) > MAX_SKIPPED) {
                    throw new IllegalStateException("Too many skipped message keys");
                }
                while (Nr < until) {
                    byte[][] ckOut = kdfCk(CKr);
                    byte[] mk = ckOut[0]; CKr = ckOut[1];
                    // Each key is filed under the current DHr and its index, which is the same
                    // lookup decrypt performs for late messages.
                    skippedKeys.put(keyForSkipped(DHr, Nr), mk);
                    Nr++;
                }
            }
        }

        private String keyForSkipped(byte[] ratchetPub, int n) {
            // A 32-byte key gives 64 hex characters, followed by a colon and the decimal index.
            return bytesToHex(ratchetPub) + ":" + n;
        }

        /** Lower-case hex encoding. */
        private static String bytesToHex(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF avoids sign extension, so byte -1 maps to ff rather than to a
                // negative table index.
                int v = bytes[i] & 0xFF;
                hexChars[i * 2]     = HEX_ARRAY[v >>> 4];
                hexChars[i * 2 + 1] = HEX_ARRAY[v & 0x0F];
            }
            return new String(hexChars);
        }

        // -------------------------------------------------------------------
        // Additional data builder
        // -------------------------------------------------------------------

        private byte[] buildAd(Header header, byte[] extra) {
            // Header bytes come first and caller data is appended; with no extra data, the
            // associated data is the 40-byte header alone.
            byte[] hBytes = header.serialize();
            if (extra == null) return hBytes;
            byte[] ad = new byte[hBytes.length + extra.length];
            System.arraycopy(hBytes, 0, ad, 0, hBytes.length);
            System.arraycopy(extra, 0, ad, hBytes.length, extra.length);
            return ad;
        }

        // -------------------------------------------------------------------
        // AEAD via noise-java CipherState
        // -------------------------------------------------------------------

        private byte[] encryptWithKey(byte[] key, byte[] plaintext, byte[] ad) {
            try {
                // A new cipher is created for each call and keyed with nonce zero, and each key
                // from kdfCk is passed here once.
                CipherState cipher =
                        Noise.createCipher("ChaChaPoly");
                cipher.initializeKey(key, 0);
                // Room for the tag is reserved after the ciphertext, with its size taken from the
                // cipher.
                byte[] out = new byte[plaintext.length + cipher.getMACLength()];
                cipher.encryptWithAd(ad, plaintext, 0, out, 0, plaintext.length);
                cipher.destroy();
                return out;
            } catch (Exception e) {
                throw new RuntimeException("AEAD encryption failed", e);
            }
        }

        private byte[] decryptWithKey(byte[] key, byte[] ciphertext, byte[] ad) {
            try {
                CipherState cipher =
                        Noise.createCipher("ChaChaPoly");
                cipher.initializeKey(key, 0);
                // A ciphertext shorter than the tag gives a negative array size. That case, like a
                // tag mismatch, surfaces as a RuntimeException.
                byte[] pt = new byte[ciphertext.length - cipher.getMACLength()];
                cipher.decryptWithAd(ad, ciphertext, 0, pt, 0, ciphertext.length);
                cipher.destroy();
                return pt;
            } catch (Exception e) {
                throw new RuntimeException("AEAD decryption failed", e);
            }
        }

        // -------------------------------------------------------------------
        // Serialization (session state → bytes)
        // -------------------------------------------------------------------

        public byte[] serializeState() {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                // Layout: version, initiator flag, six length-prefixed fields, three counters,
                // then a count followed by key and value pairs for the skipped keys. Null fields
                // are written with length -1, and private and chain keys are written as raw bytes.
                dos.writeByte(WIRE_VERSION);
                dos.writeBoolean(isInitiator);
                writeBytes(dos, DHs != null ? DHs.privateKey : null);
                writeBytes(dos, DHs != null ? DHs.publicKey   : null);
                writeBytes(dos, DHr);
                writeBytes(dos, RK);
                writeBytes(dos, CKs);
                writeBytes(dos, CKr);
                dos.writeInt(Ns); dos.writeInt(Nr); dos.writeInt(PN);
                // Skipped keys
                dos.writeInt(skippedKeys.size());
                for (Map.Entry<String, byte[]> e : skippedKeys.entrySet()) {
                    // Map keys are the hex-and-index strings encoded as UTF-8; values are the raw
                    // 32-byte message keys.
                    writeBytes(dos, e.getKey().getBytes("UTF-8"));
                    writeBytes(dos, e.getValue());
                }
                dos.flush();
                return bos.toByteArray();
            } catch (Exception e) {
                throw new RuntimeException("Session serialization failed", e);
            }
        }

        public static Session deserializeState(byte[] data) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                int version = dis.readUnsignedByte();
                if (version != WIRE_VERSION) {
                    throw new SecurityException("Unsupported session state version");
                }
                boolean isInitiator = dis.readBoolean();
                // Goes through the bare constructor, so no DH or key derivation runs on restore.
                Session s = new Session(isInitiator);
                byte[] dhsPriv = readBytes(dis);
                byte[] dhsPub  = readBytes(dis);
                // Both halves of the ratchet key pair must be present, or both absent.
                if ((dhsPriv == null) != (dhsPub == null)) {
                    throw new SecurityException("Invalid DH ratchet key pair");
                }
                if (dhsPriv != null) {
                    requireKeyLength(dhsPriv, "DH ratchet private key");
                    requireKeyLength(dhsPub, "DH ratchet public key");
                    s.DHs  = new KeyPair(dhsPriv, dhsPub);
                } else {
                    s.DHs = null;
                }
                s.DHr = readBytes(dis);
                s.RK  = readBytes(dis);
                s.CKs = readBytes(dis);
                s.CKr = readBytes(dis);
                // DHr and both chain keys may be null, as in a fresh responder or initiator; the
                // root key is always required.
                requireOptionalKeyLength(s.DHr, "remote DH key");
                requireKeyLength(s.RK, "root key");
                requireOptionalKeyLength(s.CKs, "sending chain key");
                requireOptionalKeyLength(s.CKr, "receiving chain key");
                s.Ns = dis.readInt(); s.Nr = dis.readInt(); s.PN = dis.readInt();
                requireCounter(s.Ns, "Ns");
                requireCounter(s.Nr, "Nr");
                requireCounter(s.PN, "PN");
                int skipCount = dis.readInt();
                // Same limit as during decryption, so a restored map cannot start above it.
                if (skipCount < 0 || skipCount > MAX_SKIPPED) {
                    throw new SecurityException("Invalid skipped key count");
                }
                for (int i = 0; i < skipCount; i++) {
                    byte[] k = readBytes(dis);
                    byte[] v = readBytes(dis);
                    if (k == null || v == null) {
                        throw new SecurityException("Invalid skipped key");
                    }
                    requireKeyLength(v, "skipped message key");
                    // Key strings are stored as read, with no check of their format.
                    s.skippedKeys.put(new String(k, "UTF-8"), v);
                }
                return s;
            } catch (Exception e) {
                throw new RuntimeException("Session deserialization failed", e);
            }
        }

        private static void writeBytes(DataOutputStream dos, byte[] b) throws Exception {
            // -1 marks null, so readBytes can restore null separately from an empty array.
            if (b == null) {
                dos.writeInt(-1);
            } else {
                dos.writeInt(b.length);
                dos.write(b);
            }
        }

        private static byte[] readBytes(DataInputStream dis) throws Exception {
            int len = dis.readInt();
            if (len < 0) return null;
            // Any single field is capped at 4096 bytes before allocation, so a corrupt length
            // cannot force a huge array.
            if (len > 4096) throw new SecurityException("Session field too large");
            byte[] b = new byte[len];
            dis.readFully(b);
            return b;
        }

        private static void requireKeyLength(byte[] value, String field) {
            if (value == null || value.length != KEY_LEN) {
                throw new SecurityException("Invalid " + field);
            }
        }

        private static void requireOptionalKeyLength(byte[] value, String field) {
            if (value != null && value.length != KEY_LEN) {
                throw new SecurityException("Invalid " + field);
            }
        }

        private static void requireCounter(int value, String field) {
            if (value < 0 || value > MAX_STATE_COUNTER) {
                throw new SecurityException("Invalid " + field + " counter");
            }
        }

        /**
         * Zeroes arrays in place; any other holder of the same array sees zeros afterwards, so
         * only arrays no longer needed should be passed.
         */
        private static void clear(byte[]... arrays) {
            for (byte[] a : arrays) {
                if (a != null) Arrays.fill(a, (byte) 0);
            }
        }
    }
}
