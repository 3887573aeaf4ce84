package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.EditText;

import com.evdedex.standin.RelayServer;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.FormBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * SyncService and what starts it: the messaging pushes, boot and the idle-poll alarm; and the signed
 * moderation feeds. The friend and the feed publisher are played on the relay stand-in; Android's
 * service start is played by building the service from the intent the app handed to startService.
 */
public class BackgroundTest extends AppTestBase {

    private ServiceController<SyncService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    @Test
    public void aWakePullPushWithTheScreenOffStoresTheFriendsMessageAndNotifiesForTheChatsPanel() throws Exception {
        MainActivity main = register("081200000061", "alice", "123456");
        String bob = friend(main, "bob");
        String me = DeviceHelper.getDeviceID(main);
        startService(startedService());
        screenOff();
        waitForPushToken(me);

        relayText(main, bob, "lunch?");
        relay("send_push.php", "dev_id", bob, "target_id", me, "push_type", "SYS_WAKE_PULL");
        Map<String, String> push = nextPush(me);
        assertEquals("SYS_WAKE_PULL", push.get("type"));
        deliver(push);
        Intent wake = startedService();
        assertEquals("SYS_WAKE_PULL", wake.getStringExtra("fcm_type"));
        service.withIntent(wake).startCommand(0, 2);

        LocalRepo repo = LocalRepo.getInstance(main);
        waitFor(() -> repo.getLastChat(bob) != null);
        assertTrue(repo.getLastChat(bob).get("payload").endsWith("|||lunch?"));
        Notification n = waitForNotification(main);
        assertEquals("New Message from bob", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("CHATS", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("target_panel"));
    }

    @Test
    public void bootStartsTheServiceWhichPollsAndTheIdleAlarmPollsAgain() throws Exception {
        MainActivity main = register("081200000062", "alice", "123456");
        String bob = friend(main, "bob");
        screenOff();
        startedService(); // the start the login asked for; the phone then restarts before it runs
        relayText(main, bob, "good morning");

        main.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(main.getPackageName()));
        idle(100);
        Intent boot = startedService();
        assertTrue(boot.getBooleanExtra("from_boot", false));
        startService(boot);
        LocalRepo repo = LocalRepo.getInstance(main);
        waitFor(() -> repo.getLastChat(bob) != null);

        relayText(main, bob, "still there?");
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        waitFor(() -> repo.getLastChat(bob).get("payload").endsWith("|||still there?"));
    }

    @Test
    public void aSignedKeywordFeedBlocksAMessageThatHoldsAListedWord() throws Exception {
        RelayServer.setKeywordFeed(3, "durian\nrambutan");
        MainActivity main = register("081200000063", "alice", "123456");
        String bob = friend(main, "bob");
        startService(startedService());
        waitFor(() -> new File(main.getFilesDir(), "p2p_keywords_cache.txt").exists());

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(main, ChatActivity.class).putExtra("peer_id", bob).putExtra("peer_name", "bob")).setup().get();
        idle(500);
        ((EditText) chat.findViewById(R.id.et_chat_input)).setText("Bring the DURIAN tonight");
        chat.findViewById(R.id.btn_send_text).performClick();
        idle(300);
        String notice = String.join(" ", visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertTrue(notice, notice.contains("Message Blocked") && notice.contains("DYNAMIC_KEYWORD_MATCH"));
        idle(2000);
        assertNull(LocalRepo.getInstance(main).getLastChat(bob));
        assertTrue(relayed(bob, "TEXT").isEmpty());
    }

    @Test
    public void aHashUpdatePushBringsTheNewHashFeed() throws Exception {
        MainActivity main = register("081200000064", "alice", "123456");
        String me = DeviceHelper.getDeviceID(main);
        long listed = 0x0F1E2D3C4B5A6978L;
        assertTrue(!LocalRepo.getInstance(main).getBlacklistHashes().contains(listed));
        messaging().onNewToken(FirebaseMessaging.getInstance().getToken().getResult());
        waitForPushToken(me);

        RelayServer.setHashFeed(7, List.of("0F1E2D3C4B5A6978", "7766554433221100"), List.of());
        Map<String, String> push = nextPush(me);
        assertEquals("SYS_HASH_UPDATE", push.get("type"));
        deliver(push);
        waitFor(() -> LocalRepo.getInstance(main).getBlacklistHashes().contains(listed));
        assertEquals(2, LocalRepo.getInstance(main).getBlacklistHashes().size());
    }

    // ---------------------------------------------------------------- the device's side

    /** The service start the app last asked Android for. */
    private static Intent startedService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent last = null;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) last = i;
        assertNotNull("the app started no service", last);
        assertEquals(SyncService.class.getName(), last.getComponent().getClassName());
        return last;
    }

    private void startService(Intent intent) {
        service = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
    }

    /** The screen goes off: the app leaves the foreground and the device is no longer interactive. */
    private static void screenOff() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(300);
    }

    /** A data push handed to the app's messaging service, as Firebase delivers it. */
    private static void deliver(Map<String, String> push) {
        Bundle data = new Bundle();
        for (Map.Entry<String, String> e : push.entrySet()) if (!"token".equals(e.getKey())) data.putString(e.getKey(), e.getValue());
        data.putString("google.message_id", UUID.randomUUID().toString());
        messaging().onMessageReceived(new RemoteMessage(data));
        idle(100);
    }

    private static MyFirebaseMessagingService messaging() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private static Notification waitForNotification(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] found = new Notification[1];
        waitFor(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (SyncMessageHandler.ALERT_CHANNEL_ID.equals(n.getChannelId())) found[0] = n;
            }
            return found[0] != null;
        });
        return found[0];
    }

    // ---------------------------------------------------------------- the friend's and the server's side

    /** The friend's text, sealed to this device and left on the relay. */
    private static void relayText(MainActivity main, String friend, String text) {
        String me = DeviceHelper.getDeviceID(main);
        relay("p2p_chat.php", "dev_id", friend, "action", "send", "target_id", me, "msg_type", "TEXT",
                "payload", SecurityHelper.encryptPayloadE2EE(main, ChatTextHelper.buildMessageRefTag() + text, me));
    }

    private static JSONObject relay(String endpoint, String... fields) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2) form.add(fields[i], fields[i + 1]);
        JSONObject res = NetworkHelper.postForm(MainActivity.API_URL + endpoint, form.build());
        assertNotNull("the relay did not answer " + endpoint, res);
        return res;
    }

    /** Waits until the server holds the device's messaging token, which SyncService registers when it starts. */
    private static void waitForPushToken(String devId) {
        waitFor(() -> "SUCCESS".equals(relay("send_push.php", "dev_id", devId, "target_id", devId, "push_type", "SYS_PING").optString("status")));
        RelayServer.takePushes(devId);
    }

    /** The next push the server queued for the device's messaging token. */
    private static Map<String, String> nextPush(String devId) {
        List<Map<String, String>> pushes = new java.util.ArrayList<>();
        waitFor(() -> pushes.addAll(RelayServer.takePushes(devId)) || !pushes.isEmpty());
        return pushes.get(0);
    }
}
