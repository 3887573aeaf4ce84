package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridLayout;
import android.widget.GridView;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class SettingsPanelManagerTest extends AppTestBase {

    @Test
    public void theSettingsPanelOpensWithItsRows() {
        MainActivity activity = openSettings("081300000001");
        List<String> rows = visibleTexts(activity.activityPanelContainer);
        for (String row : new String[]{"Change PIN", "Dark Appearance", "Back Up Vault", "Restore Vault", "Show Credentials",
                "Notification Sounds", "Battery Optimization", "Legal Notice", "Reset Device"}) {
            assertTrue(row + " missing from " + rows, rows.contains(row));
        }
    }

    @Test
    public void thePinIsChangedWithTheOldOneAndTheNewOneUnlocks() {
        MainActivity activity = openSettings("081300000002");
        click(activity.activityPanelContainer, "Change PIN");
        keypad("123456");
        keypad("246810");
        waitFor(() -> visibleTexts(dialogRoot()).contains("PIN Changed"));
        relaunch(activity);

        MainActivity later = launch();
        typePin(later, "123456");
        assertFalse(MainActivity.isAuthenticated);
        typePin(later, "246810");
        waitFor(() -> MainActivity.isAuthenticated);
    }

    @Test
    public void aWrongCurrentPinOrTheSamePinChangesNothing() {
        MainActivity activity = openSettings("081300000003");
        click(activity.activityPanelContainer, "Change PIN");
        keypad("111111");
        assertTrue(visibleTexts(dialogRoot()).contains("Access Denied"));
        click(activity.activityPanelContainer, "Change PIN");
        keypad("123456");
        keypad("123456");
        assertTrue(visibleTexts(dialogRoot()).contains("The new PIN is the same as the current one."));
        relaunch(activity);

        MainActivity later = launch();
        typePin(later, "123456");
        waitFor(() -> MainActivity.isAuthenticated);
    }

    @Test
    public void aBackupIsWrittenAndRestored() {
        MainActivity activity = openSettings("081300000004");
        click(activity.activityPanelContainer, "Back Up Vault");
        keypad("123456");
        waitFor(() -> visibleTexts(dialogRoot()).contains("Backup Complete"));
        String dave = UUID.randomUUID().toString();
        LocalRepo.getInstance(activity).addPeerFriend(dave, "dave", "081399999999", "");

        restore(activity, "654321");
        waitFor(() -> visibleTexts(dialogRoot()).contains("Restore Failed"));
        assertTrue(LocalRepo.getInstance(activity).isPeerFriend(dave));

        restore(activity, "123456");
        waitFor(() -> visibleTexts(dialogRoot()).contains("Restore Complete"));
        assertFalse(LocalRepo.getInstance(activity).isPeerFriend(dave));
        relaunch(activity);
        MainActivity later = launch();
        typePin(later, "123456");
        waitFor(() -> MainActivity.isAuthenticated);
        assertEquals("alice", later.devName);
    }

    private static MainActivity openSettings(String phone) {
        MainActivity activity = register(phone, "alice", "123456");
        activity.findViewById(R.id.side_setting).performClick();
        idle(1000);
        return activity;
    }

    /** Types digits on the open PIN keypad dialog. */
    private static void keypad(String digits) {
        GridLayout pad = find(dialogRoot(), GridLayout.class);
        for (char c : digits.toCharArray()) click(pad, String.valueOf(c));
        idle(300);
    }

    /** Restore Vault row: picks the newest backup in the picker, then gives the PIN it asks for. */
    private static void restore(MainActivity activity, String pin) {
        click(activity.activityPanelContainer, "Restore Vault");
        waitFor(() -> find(dialogRoot(), GridView.class) != null && find(dialogRoot(), GridView.class).getCount() > 0);
        View picker = dialogRoot();
        GridView grid = find(picker, GridView.class);
        grid.performItemClick(null, 0, 0);
        click(picker, "Ok");
        answer(pin);
    }

    /** A later start of the app, as after it was closed. */
    private static void relaunch(MainActivity activity) {
        activity.finish();
        MainActivity.isAuthenticated = false;
        LocalRepo.closeInstance();
    }
}
