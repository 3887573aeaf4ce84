package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AuthManagerTest extends AppTestBase {

    @Test
    public void firstRunRegistersThenALaterStartUnlocksWithThePin() {
        MainActivity first = register("081234567890", "alice", "123456");
        assertTrue(DeviceHelper.isRegisteredLocally(first));
        closeApp(first);

        MainActivity later = launch();
        typePin(later, "123456");
        waitFor(() -> MainActivity.isAuthenticated);
        assertEquals("alice", later.devName);
    }

    @Test
    public void aWrongPinIsRefusedAndCounted() {
        MainActivity first = register("081234567891", "bob", "123456");
        closeApp(first);

        MainActivity later = launch();
        typePin(later, "654321");
        assertFalse(MainActivity.isAuthenticated);
        assertEquals(1, later.pinRetryCount);
        assertTrue(visibleTexts(dialogRoot()).toString().contains("Access Denied"));
    }

    @Test
    public void aPeerCardsFriendRequestOpenedBeforeTheLoginAsksForItsPhoneOnceLoggedIn() {
        MainActivity first = register("081234567892", "carol", "123456");
        closeApp(first);

        Intent fromChat = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open_add_peer_phone", "081377770000");
        MainActivity later = launch(fromChat);
        typePin(later, "123456");
        waitFor(() -> MainActivity.isAuthenticated);
        idle(1000);
        EditText phone = find(dialogRoot(), EditText.class);
        assertNotNull("no add-peer dialog", phone);
        assertEquals("081377770000", String.valueOf(phone.getHint()));
    }
}
