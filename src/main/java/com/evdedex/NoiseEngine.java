package com.evdedex;

import android.util.Log;

import com.southernstorm.noise.protocol.CipherState;
import com.southernstorm.noise.protocol.CipherStatePair;
import com.southernstorm.noise.protocol.DHState;
import com.southernstorm.noise.protocol.HandshakeState;

import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Utility class around Noise Protocol Framework (Noise_XX_25519_ChaChaPoly_SHA256).
 * - Generates a KeyPair compatible with Noise (X25519 raw keys, lengths PRIVATE_KEY_LEN / PUBLIC_KEY_LEN).
 * - Provides Session which performs the XX Noise handshake and, once established,
 *   offers encrypt()/decrypt() operations (ChaCha20-Poly1305 under the hood).
 */
public class NoiseEngine {
    private static final String TAG = "NoiseEngine";

    // Protocol string used by both peers
    public static final String NOISE_PROTOCOL = "Noise_XX_25519_ChaChaPoly_SHA256";

    // Expected raw key lengths for X25519
    public static final int PRIVATE_KEY_LEN = 32;
    public static final int PUBLIC_KEY_LEN = 32;

    // Maximum Noise message length
    public static final int MAX_MESSAGE_LEN = 65535;

    /**
     * Simple container for raw key bytes.
     * privateKey and publicKey are raw bytes as produced by the noise-java library
     * (X25519 raw private key, X25519 raw public key).
     */
    public static class KeyPair {
        public final byte[] privateKey;
        public final byte[] publicKey;

        /**
         * The passed arrays are kept as they are, not copied, so later writes by the caller show
         * through this KeyPair.
         */
        public KeyPair(byte[] privateKey, byte[] publicKey) {
            this.privateKey = privateKey;
            this.publicKey = publicKey;
        }
    }

    /**
     * Generate an X25519 static keypair using the noise-java DHState.
     * This uses the Noise protocol's Curve25519 engine implementation.
     *
     * @return KeyPair or null on error
     */
    public static KeyPair generateKeyPair() {
        // Declared outside the try so the finally block can destroy hs even when key generation
        // throws.
        HandshakeState hs = null;
        try {
            // Instantiate a HandshakeState in INITIATOR role so that getLocalKeyPair() exists.
            hs = new HandshakeState(NOISE_PROTOCOL, HandshakeState.INITIATOR);

            DHState dh = hs.getLocalKeyPair(); // DHState containing X25519 key material
            // Callers get null both here and on any exception, so a null result cannot tell the
            // two apart.
            if (dh == null) {
                Log.e(TAG, "Noise protocol does not require a local static key");
                return null;
            }

            // Generate private/public raw keys for the DH object
            dh.generateKeyPair();

            // Sized from the DH object rather than from PRIVATE_KEY_LEN/PUBLIC_KEY_LEN. For X25519
            // both are 32.
            byte[] priv = new byte[dh.getPrivateKeyLength()];
            byte[] pub = new byte[dh.getPublicKeyLength()];

            // Extract raw bytes
            dh.getPrivateKey(priv, 0);
            dh.getPublicKey(pub, 0);

            // The raw bytes were copied into priv and pub before the finally block destroys hs, so
            // the returned arrays do not depend on hs.
            return new KeyPair(priv, pub);
        } catch (Exception ex) {
            Log.e(TAG, "generateKeyPair failed", ex);
            return null;
        } finally {
            if (hs != null) {
                hs.destroy();
            }
        }
    }

    /**
     * Session wrapper for a Noise handshake (XX).
     *
     * Lifecycle and pattern:
     *  - For XX the handshake messages are: initiator -> (e), responder -> (e, ee, s, es), initiator -> (s, se).
     *  - Use start() to do initial setup (set prologue if needed).
     *  - Use getAction() to determine whether to write or read the next message.
     *  - Use writeMessage(payload) / readMessage(message) to advance the handshake.
     *  - After handshake completes, handshakeState.split() yields the CipherStatePair
     *    used for sending/receiving, which can encrypt/decrypt arbitrary messages.
     *
     * Notes:
     * - The noise-java methods writeMessage/readMessage can return fewer bytes than the provided output buffer.
     *   This wrapper copies the exact length returned when producing/consuming messages to keep the API clean.
     */
    public static class Session {
        private final HandshakeState handshake;
        private boolean established = false;
        private CipherState sendCipher;
        private CipherState recvCipher;

        /**
         * Create a session.
         * @param isInitiator true if this party is the initiator (starts the handshake)
         * @param localStatic local static KeyPair (raw bytes). Must not be null for XX.
         * @param remoteStaticPublic optional raw remote static public key. For XX this is typically null (learned during handshake).
         * @throws NoSuchAlgorithmException if protocol unsupported on device
         */
        public Session(boolean isInitiator, KeyPair localStatic, byte[] remoteStaticPublic) throws NoSuchAlgorithmException {
            if (localStatic == null) throw new IllegalArgumentException("local static key pair is required");

            this.handshake = new HandshakeState(NOISE_PROTOCOL, isInitiator ? HandshakeState.INITIATOR : HandshakeState.RESPONDER);

            // Set local static keys into handshake's LocalKeyPair
            DHState localKey = handshake.getLocalKeyPair();
            // The key arrays are read from offset 0 and must hold at least the DH key length (32
            // bytes for X25519). Their length is not checked here.
            if (localKey != null) {
                // copy raw bytes into the local DH object
                localKey.setPrivateKey(localStatic.privateKey, 0);
                localKey.setPublicKey(localStatic.publicKey, 0);
            }

            // If remote static public provided (for cases where it is known), set into remote key slot.
            // For XX this is usually not provided and will be discovered via the handshake messages.
            if (remoteStaticPublic != null) {
                DHState remote = handshake.getRemotePublicKey();
                if (remote != null) {
                    remote.setPublicKey(remoteStaticPublic, 0);
                }
            }
        }

        /**
         * Start the handshake. Can optionally provide a prologue to bind the handshake to an out-of-band value.
         * @param prologue byte array to bind (may be null or zero-length)
         */
        public void start(byte[] prologue) {
            // A null and an empty prologue lead to the same handshake. Both peers must bind the
            // same prologue, or the handshake fails.
            if (prologue != null && prologue.length > 0) {
                // setPrologue expects (prologue, offset, length)
                handshake.setPrologue(prologue, 0, prologue.length);
            }
            // This must run before getAction(), writeMessage() or readMessage().
            handshake.start();
        }

        /**
         * Returns the role/action that the HandshakeState expects next.
         * - HandshakeState.WRITE_MESSAGE
         * - HandshakeState.READ_MESSAGE
         * - HandshakeState.SPLIT when done (use split() to get CipherStatePair)
         */
        public int getAction() {
            return handshake.getAction();
        }

        /**
         * Has the handshake completed and CipherState available?
         */
        public boolean isEstablished() {
            return established;
        }

        /**
         * Write next outbound handshake message.
         * @param payload optional payload (may be null). The payload will be encrypted/state-tracked by Noise.
         * @return exact-length byte[] containing the message to send to peer
         * @throws ShortBufferException internally thrown if buffer too small
         */
        public byte[] writeMessage(byte[] payload) throws ShortBufferException {
            if (established) throw new IllegalStateException("Handshake already complete; use encrypt()");
            // One buffer of the largest Noise message is made per call, and the result is trimmed
            // to the written length.
            byte[] buffer = new byte[MAX_MESSAGE_LEN];
            // A null payload is sent as zero bytes of payload.
            int written = handshake.writeMessage(buffer, 0, payload, 0, payload != null ? payload.length : 0);
            byte[] out = new byte[written];
            System.arraycopy(buffer, 0, out, 0, written);

            // If handshake finished, retrieve the CipherState pair
            maybeSplit();
            return out;
        }

        /**
         * Read an inbound handshake message.
         * @param message message bytes received from peer
         * @return any recovered payload (exact length). May be zero-length.
         * @throws ShortBufferException internal
         * @throws BadPaddingException if the computation fails
         */
        public byte[] readMessage(byte[] message) throws ShortBufferException, BadPaddingException {
            if (established) throw new IllegalStateException("Handshake already complete; use decrypt()");
            byte[] buffer = new byte[MAX_MESSAGE_LEN];
            // A null message throws NullPointerException here. The payload is trimmed to dataLen,
            // so it may come back zero-length.
            int dataLen = handshake.readMessage(message, 0, message.length, buffer, 0);
            byte[] out = new byte[dataLen];
            System.arraycopy(buffer, 0, out, 0, dataLen);

            // after reading, handshake may have finished
            maybeSplit();
            return out;
        }

        // If the handshake just reached SPLIT, pull out sender & receiver CipherStates.
        private void maybeSplit() {
            // The established check makes split() run at most once; the handshake reaches SPLIT
            // only once.
            if (!established && handshake.getAction() == HandshakeState.SPLIT) {
                CipherStatePair pair = handshake.split();
                sendCipher = pair.getSender();
                recvCipher = pair.getReceiver();
                established = true;
            }
        }

        /**
         * Encrypt a plaintext message using the established send CipherState.
         * Must be called after handshake established (isEstablished() == true).
         *
         * Returns ciphertext+tag (CipherState updates its internal nonce/state).
         *
         * @param plaintext data to encrypt
         * @return ciphertext+tag as byte[]
         * @throws ShortBufferException if buffer too small (shouldn't happen)
         */
        public byte[] encrypt(byte[] plaintext) throws ShortBufferException {
            if (!established) throw new IllegalStateException("Handshake not yet established");

            // Allocate output buffer length = plaintext length + MAC length
            int macLen = sendCipher.getMACLength();
            // ChaChaPoly appends a 16-byte tag, so a 100-byte plaintext yields a 116-byte array.
            byte[] out = new byte[plaintext.length + macLen];
            // encryptWithAd(ad, plaintext, plaintextOffset, out, outOffset, length)
            sendCipher.encryptWithAd(null, plaintext, 0, out, 0, plaintext.length);
            return out;
        }

        /**
         * Decrypt a ciphertext+tag message using the established receive CipherState.
         *
         * @param ciphertext data to decrypt (ciphertext+tag)
         * @return decrypted plaintext
         * @throws BadPaddingException if authentication (tag) fails
         * @throws ShortBufferException if buffer too small
         */
        public byte[] decrypt(byte[] ciphertext) throws ShortBufferException, BadPaddingException {
            if (!established) throw new IllegalStateException("Handshake not yet established");

            int macLen = recvCipher.getMACLength();
            if (ciphertext.length < macLen) throw new BadPaddingException("Message shorter than MAC");
            // A ciphertext shorter than the MAC length is rejected above as BadPaddingException.
            // For example, 116 bytes with a 16-byte tag gives 100
            // bytes of plaintext.
            byte[] out = new byte[ciphertext.length - macLen]; // plaintext only
            // The length passed is the whole input including the tag, which decryptWithAd checks
            // before writing the plaintext.
            recvCipher.decryptWithAd(null, ciphertext, 0, out, 0, ciphertext.length);
            return out;
        }

        /**
         * Return the remote static public key (if known/negotiated).
         */
        public byte[] getRemoteStaticPublicKey() {
            DHState remote = handshake.getRemotePublicKey();
            // The remote key is set once the peer's static key has been read. In XX the initiator
            // learns it in message 2 and the responder in message 3. Before that, this returns
            // null.
            if (remote != null && remote.hasPublicKey()) {
                byte[] out = new byte[remote.getPublicKeyLength()];
                remote.getPublicKey(out, 0);
                return out;
            }
            return null;
        }

        /**
         * Clean up and zero internal sensitive state.
         */
        public void destroy() {
            // The ciphers may still be null if the handshake never completed, so each is checked.
            // The handshake is always destroyed.
            if (sendCipher != null) {
                sendCipher.destroy();
                sendCipher = null;
            }
            if (recvCipher != null) {
                recvCipher.destroy();
                recvCipher = null;
            }
            handshake.destroy();
        }
    }
}
