package com.evdedex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalProtocolEngineTest {

    @Test
    public void signedPreKeyBundleSurvivesTheWireAndRefusesASwappedKey() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair rsa = gen.generateKeyPair();
        SignalProtocolEngine.PreKeyBundle bundle = SignalProtocolEngine.createAndSignBundle(
                SignalProtocolEngine.generateKeyPair(), SignalProtocolEngine.generateKeyPair(), 7,
                SignalProtocolEngine.generateKeyPair(), 9, rsa.getPrivate());

        byte[] wire = SignalProtocolEngine.serializeBundle(bundle);
        assertTrue(SignalProtocolEngine.verifyBundle(SignalProtocolEngine.parseBundle(wire), rsa.getPublic()));

        wire[1 + 32] ^= 1; // first byte of the signed pre-key
        assertFalse(SignalProtocolEngine.verifyBundle(SignalProtocolEngine.parseBundle(wire), rsa.getPublic()));
    }
}
