package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.GridLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** Account and security jobs: vault lock, re-lock, forgotten PIN, DB key recovery, permissions, credentials, reset. */
public class AccountSecurityTest extends AppTestBase {

    @Test
    public void theTamperLockedVaultUnlocksOnlyWithTheRegisteredPinAndPhone() {
        ShadowBuild.setTags("test-keys");
        ReflectionHelpers.setStaticField(AntiTamperManager.class, "lastTamperCheckTime", 0L);
        register("081234567801", "dana", "864209");
        waitFor(() -> visibleTexts(dialogRoot()).contains("Lock Vault Now"));
        click(dialogRoot(), "Lock Vault Now");

        MainActivity app = unlockVault("111111", null);
        assertTrue(visibleTexts(dialogRoot()).contains("Incorrect PIN entered."));
        app = unlockVault("864209", "081299999999");
        assertTrue(visibleTexts(dialogRoot()).contains("Phone Number does not match registered account."));
        assertEquals(2, app.getSharedPreferences("CM_AntiTamperPrefs", Context.MODE_PRIVATE).getInt("failed_unlock_attempts", 0));
        assertTrue(AntiTamperManager.isVaultLocked(app));

        app = unlockVault("864209", "081234567801");
        assertTrue(visibleTexts(dialogRoot()).contains("Vault Unlocked"));
        assertFalse(AntiTamperManager.isVaultLocked(app));
        click(dialogRoot(), "Ok");
        typePin(app, "864209");
        waitFor(() -> MainActivity.isAuthenticated);
        assertEquals("dana", app.devName);
    }

    /** The app opened again shows the locked vault; Unlock Vault, the PIN, then the phone when asked. */
    private static MainActivity unlockVault(String pin, String phone) {
        MainActivity.isAuthenticated = false;
        LocalRepo.closeInstance();
        MainActivity app = launch();
        click(dialogRoot(), "Unlock Vault");
        keypad(pin);
        if (phone != null) answer(phone);
        return app;
    }

    /** Types digits on the open PIN keypad dialog. */
    private static void keypad(String digits) {
        GridLayout pad = find(dialogRoot(), GridLayout.class);
        for (char c : digits.toCharArray()) click(pad, String.valueOf(c));
        idle(300);
    }
}
