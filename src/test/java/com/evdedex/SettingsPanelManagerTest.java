package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        closeApp(activity);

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
        closeApp(activity);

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
        closeApp(activity);
        MainActivity later = launch();
        typePin(later, "123456");
        waitFor(() -> MainActivity.isAuthenticated);
        assertEquals("alice", later.devName);
    }

    @Test
    public void aCustomSoundForNewChatsIsPickedAndKept() throws Exception {
        File ding = new File(Environment.getExternalStorageDirectory(), "ding.mp3");
        Files.write(ding.toPath(), "ID3 ding".getBytes());
        MainActivity activity = openSettings("081300000005");
        click(activity.activityPanelContainer, "Notification Sounds");
        clickRow(dialogRoot(), "New Chats");
        pickItem("Custom (Select Audio file...)");
        pickItem("ding.mp3");
        click(dialogRoot(), "Select");

        assertEquals("ID3 ding", new String(Files.readAllBytes(new File(activity.getFilesDir(), "custom_chat.mp3").toPath())));
        SharedPreferences sounds = activity.getSharedPreferences("SoundPrefs", Context.MODE_PRIVATE);
        assertEquals("CUSTOM ding.mp3", sounds.getString("custom_chat_uri", "") + " " + sounds.getString("custom_chat_title", ""));
    }

    @Test
    public void darkAppearanceRedrawsThePanelDarkAndTheSwitchBringsLightBack() {
        MainActivity activity = openSettings("081300000006");
        assertEquals(Color.parseColor("#1F2937"), changePinColor(activity));
        activity.findViewById(R.id.switch_appearance).performClick();
        idle(1000);
        assertTrue(activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false));
        assertTrue(((CompoundButton) activity.findViewById(R.id.switch_appearance)).isChecked());
        assertEquals(Color.WHITE, changePinColor(activity));

        activity.findViewById(R.id.switch_appearance).performClick();
        idle(1000);
        assertFalse(activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", true));
        assertEquals(Color.parseColor("#1F2937"), changePinColor(activity));
    }

    @Test
    public void aPickedPictureCroppedBecomesTheChatBackground() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sunset.jpg");
        picture.getParentFile().mkdirs();
        Bitmap red = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MainActivity activity = openSettings("081300000007");
        click(activity.activityPanelContainer, "Change Chat Background");
        waitFor(() -> find(dialogRoot(), GridView.class) != null && find(dialogRoot(), GridView.class).getCount() > 0);
        GridView grid = find(dialogRoot(), GridView.class);
        for (int i = 0; i < grid.getCount(); i++) {
            if (picture.equals(grid.getAdapter().getItem(i))) grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        }
        click(dialogRoot(), "Ok");
        waitFor(() -> findText(dialogRoot(), "Crop") != null && findText(dialogRoot(), "Crop").isEnabled());
        click(dialogRoot(), "Crop");
        File background = new File(activity.getFilesDir(), "bg_chat.jpg");
        waitFor(() -> visibleTexts(dialogRoot()).contains("Chat background updated."));
        assertTrue(background.length() > 0);

        String bob = UUID.randomUUID().toString();
        LocalRepo.getInstance(activity).addPeerFriend(bob, "bob", "081399999998", "");
        Intent open = new Intent(activity, ChatActivity.class).putExtra("peer_id", bob).putExtra("peer_name", "bob");
        ImageView chatBackground = Robolectric.buildActivity(ChatActivity.class, open).setup().get().findViewById(R.id.chat_bg_view);
        waitFor(() -> chatBackground.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) chatBackground.getDrawable()).getBitmap();
        int middle = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Integer.toHexString(middle), Color.red(middle) > 200 && Color.green(middle) < 60 && Color.blue(middle) < 60);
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

    /** Taps the entry that shows the text in the open list dialog. */
    private static void pickItem(String text) {
        ListView list = find(dialogRoot(), ListView.class);
        View row = findText(list, text);
        assertNotNull("no " + text + " in " + visibleTexts(list), row);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, position);
        idle(300);
    }

    private static int changePinColor(MainActivity activity) {
        return ((TextView) findText(activity.activityPanelContainer, "Change PIN")).getCurrentTextColor();
    }
}
