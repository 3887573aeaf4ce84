package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuthManagerTest extends AppTestBase {

    @Test
    public void firstRunRegistersThenALaterStartUnlocksWithThePin() {
        MainActivity first = register("081234567890", "alice", "123456");
        assertTrue(DeviceHelper.isRegisteredLocally(first));
        first.finish();
        MainActivity.isAuthenticated = false;
        LocalRepo.closeInstance();

        MainActivity later = launch();
        typePin(later, "123456");
        waitFor(() -> MainActivity.isAuthenticated);
        assertEquals("alice", later.devName);
    }

    @Test
    public void aWrongPinIsRefusedAndCounted() {
        MainActivity first = register("081234567891", "bob", "123456");
        first.finish();
        MainActivity.isAuthenticated = false;
        LocalRepo.closeInstance();

        MainActivity later = launch();
        typePin(later, "654321");
        assertFalse(MainActivity.isAuthenticated);
        assertEquals(1, later.pinRetryCount);
        assertTrue(visibleTexts(dialogRoot()).toString().contains("Access Denied"));
    }
}
