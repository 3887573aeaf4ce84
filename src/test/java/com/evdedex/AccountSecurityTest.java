package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.GridLayout;

import com.evdedex.standin.RelayServer;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Account and security: the vault lock, re-lock, a forgotten PIN, DB key recovery, permissions, credentials, reset. */
public class AccountSecurityTest extends AppTestBase {

    @Test
    public void theTamperLockedVaultUnlocksOnlyWithTheRegisteredPinAndPhone() {
        ShadowBuild.setTags("test-keys");
        ReflectionHelpers.setStaticField(AntiTamperManager.class, "lastTamperCheckTime", 0L);
        MainActivity app = register("081234567801", "dana", "864209");
        waitFor(() -> visibleTexts(dialogRoot()).contains("Lock Vault Now"));
        click(dialogRoot(), "Lock Vault Now");

        app = unlockVault(app, "111111", null);
        assertTrue(visibleTexts(dialogRoot()).contains("Incorrect PIN entered."));
        app = unlockVault(app, "864209", "081299999999");
        assertTrue(visibleTexts(dialogRoot()).contains("Phone Number does not match registered account."));
        assertEquals(2, app.getSharedPreferences("CM_AntiTamperPrefs", Context.MODE_PRIVATE).getInt("failed_unlock_attempts", 0));
        assertTrue(AntiTamperManager.isVaultLocked(app));
        assertEquals("nothing else reads the locked vault", "", DeviceHelper.getLocalPass(app));

        app = unlockVault(app, "864209", "081234567801");
        assertTrue(visibleTexts(dialogRoot()).contains("Vault Unlocked"));
        assertFalse(AntiTamperManager.isVaultLocked(app));
        click(dialogRoot(), "Ok");
        typePin(app, "864209");
        waitFor(() -> MainActivity.isAuthenticated);
        assertEquals("dana", app.devName);
    }

    @Test
    public void goingToTheBackgroundAndBackAsksForThePinAgain() {
        ActivityController<MainActivity> controller = reopen(register("081234567802", "erin", "123456"));
        MainActivity app = controller.get();
        typePin(app, "123456");
        waitFor(() -> MainActivity.isAuthenticated);
        assertEquals(View.VISIBLE, app.mainContentArea.getVisibility());

        controller.pause().stop();   // home, or the screen turned off
        controller.restart().resume();
        idle(500);
        assertFalse(MainActivity.isAuthenticated);
        assertEquals(View.VISIBLE, app.panelAuth.getVisibility());
        assertEquals(View.GONE, app.mainContentArea.getVisibility());
        typePin(app, "123456");
        waitFor(() -> MainActivity.isAuthenticated);
        assertEquals(View.VISIBLE, app.mainContentArea.getVisibility());
    }

    @Test
    public void aForgottenPinIsResetWithTheMailedCodeAndTheNewPinUnlocks() {
        MainActivity app = reopen(register("081234567803", "fay", "123456")).get();
        app.btnForgetPin.performClick();
        click(dialogRoot(), "Send Code");
        waitFor(() -> visibleTexts(dialogRoot()).contains("Enter Reset Code"));
        String code = RelayServer.pinResetCode(DeviceHelper.getDeviceID(app));   // what the mail brought
        assertNotNull("no code was mailed", code);
        answer(code);
        keypad("246810");
        waitFor(() -> app.tvWelcomeLabel.getText().toString().equals("PIN updated. Enter your new PIN to continue."));

        typePin(app, "123456");
        assertFalse(MainActivity.isAuthenticated);
        typePin(app, "246810");
        waitFor(() -> MainActivity.isAuthenticated);
    }

    @Test
    public void aLostKeystoreKeyIsRecoveredWithThePinAndTheContactsRemain() throws Exception {
        MainActivity first = register("081234567804", "gus", "123456");
        String dave = UUID.randomUUID().toString();
        LocalRepo.getInstance(first).addPeerFriend(dave, "dave", "081399999998", "");
        waitFor(() -> LocalDbKeyManager.hasPinProtectedKey(first));
        KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
        keystore.load(null);
        keystore.deleteEntry("evdedex_db_kek_v1");   // the device lost its keystore key

        MainActivity app = reopen(first).get();
        assertTrue(visibleTexts(dialogRoot()).contains("Unlock Vault"));
        keypad("654321");
        assertTrue(visibleTexts(dialogRoot()).contains("Unlock Vault"));
        assertFalse(LocalDbKeyManager.isKeystoreKeyAvailable(app));
        keypad("123456");
        assertTrue(LocalDbKeyManager.isKeystoreKeyAvailable(app));
        idle(5000);   // the activity starts again, as recreate() does
        MainActivity restarted = MainActivity.activeMainActivityInstance;
        assertTrue(restarted != app);
        typePin(restarted, "123456");
        waitFor(() -> MainActivity.isAuthenticated);
        assertTrue(LocalRepo.getInstance(restarted).isPeerFriend(dave));
    }

    @Test
    public void theFirstLoginAsksForPermissionsThenTheOverlay() {
        MainActivity app = register("081234567805", "hal", "123456");
        click(shown("Permissions"), "Ok");
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(109, request.requestCode);
        List<String> asked = Arrays.asList(request.requestedPermissions);
        assertTrue(asked.toString(), asked.contains(Manifest.permission.POST_NOTIFICATIONS) && asked.contains(Manifest.permission.READ_MEDIA_IMAGES));

        shadowOf(app.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        app.onRequestPermissionsResult(109, request.requestedPermissions, granted);
        idle(300);
        click(shown("Incoming Call Screen"), "Ok");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void theCredentialsShowOnlyAfterThePin() {
        MainActivity app = register("081234567806", "ivy", "123456");
        app.findViewById(R.id.side_setting).performClick();
        idle(1000);
        click(app.activityPanelContainer, "Show Credentials");
        keypad("111111");
        assertTrue(visibleTexts(dialogRoot()).contains("Access Denied"));

        click(app.activityPanelContainer, "Show Credentials");
        keypad("123456");
        String shown = visibleTexts(dialogRoot()).toString();
        assertTrue(shown, shown.contains("Your Credentials") && shown.contains("ivy") && shown.contains("081234567806")
                && shown.contains(DeviceHelper.getDeviceID(app)));
    }

    @Test
    public void resetDeviceTellsPeersDeletesTheAccountAndStartsRegistrationAgain() throws Exception {
        MainActivity app = register("081234567807", "jo", "123456");
        String me = DeviceHelper.getDeviceID(app);
        String bob = UUID.randomUUID().toString();
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        String bobKey = Base64.getEncoder().encodeToString(gen.generateKeyPair().getPublic().getEncoded());
        post("register_device.php", "dev_id", bob, "phone_hash", SecurityHelper.getPhoneHash("081377770000"), "name", "bob",
                "public_key", bobKey, "pass", "x", "installation_id", "bob-phone");
        LocalRepo.getInstance(app).addPeerFriend(bob, "bob", "081377770000", bobKey);

        app.findViewById(R.id.side_setting).performClick();
        idle(1000);
        click(app.activityPanelContainer, "Reset Device");
        click(dialogRoot(), "Ok");
        waitFor(() -> !relayed(bob, "SYS_PEER_DELETED").isEmpty());
        waitFor(() -> !DeviceHelper.isRegisteredLocally(app));
        assertNull("the server still holds the account", RelayServer.recoveryKey(me));
        assertEquals("Welcome! Let's set up this device.", app.tvWelcomeLabel.getText().toString());
        click(shown("Accept & Continue"), "Accept & Continue");
        assertTrue(visibleTexts(dialogRoot()).contains("Step 1/3: Phone Number"));
    }

    @Test
    public void aPermanentBlockTellsPeersTheAccountIsGoneBeforeTheWipe() throws Exception {
        MainActivity app = register("081234567809", "jo", "123456");
        String bob = friend(app, "bob");
        app.sendBroadcast(new Intent("CM_ACCOUNT_BLOCKED_PERM").setPackage(app.getPackageName()));
        idle(500);
        click(dialogRoot(), "OK");
        waitFor(() -> !DeviceHelper.isRegisteredLocally(app));
        assertFalse("no peer was told", relayed(bob, "SYS_PEER_DELETED").isEmpty());
    }

    // ---------------------------------------------------------------- helpers

    /** The app closed and opened from the launcher again, as launch() does, with its lifecycle at hand. */
    private static ActivityController<MainActivity> reopen(MainActivity activity) {
        closeApp(activity);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(5000);
        return controller;
    }

    /** The app opened again shows the locked vault; Unlock Vault, the PIN, then the phone when asked. */
    private static MainActivity unlockVault(MainActivity previous, String pin, String phone) {
        MainActivity app = reopen(previous).get();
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

    /** The showing dialog that holds the given text, wherever it is in the stack. */
    private static View shown(String text) {
        idle(300);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && findText(d.getWindow().getDecorView(), text) != null) return d.getWindow().getDecorView();
        }
        throw new AssertionError("no dialog shows \"" + text + "\"");
    }

}
