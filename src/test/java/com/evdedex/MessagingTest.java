package com.evdedex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.evdedex.standin.RelayServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Chat messages between this device (alice) and a peer the test plays through the relay stand-in or a LAN socket. */
public class MessagingTest extends AppTestBase {

    @Test
    public void aBackgroundFailureAfterTheChatClosedShowsOnTheMainScreen() throws Exception {
        MainActivity app = register("081200000001", "alice", "123456");
        String bob = friend(app, "bob");
        Intent open = new Intent(app, ChatActivity.class).putExtra("peer_id", bob).putExtra("peer_name", "bob");
        Robolectric.buildActivity(ChatActivity.class, open).setup().pause().stop().destroy();
        idle(300);

        Thread worker = new Thread(() -> { throw new IllegalStateException("lost worker"); });
        worker.start();
        worker.join();
        idle(300);
        assertTrue(visibleTexts(app.getWindow().getDecorView()).contains("EVDEDEX ERROR DETECTED"));
    }

    @Test
    public void aTextToAnOfflinePeerIsRelayedEncryptedAndItsReceiptsUpdateTheRow() throws Exception {
        MainActivity app = register("081200000001", "alice", "123456");
        KeyPair bobKeys = keys();
        String bob = friend(app, "bob", bobKeys);

        send(chatWith(app, bob), "see you at <noon>");
        waitFor(() -> !relayed(bob, "TEXT").isEmpty());
        String wire = relayed(bob, "TEXT").get(0).getString("payload");
        assertTrue(wire, wire.startsWith("[E2EE_V2]:") && !wire.contains("noon"));
        assertTrue(openAs(bobKeys, app, wire).endsWith("|||see you at <noon>"));
        waitFor(() -> "1".equals(lastRow(app, bob).get("delivery_pending")));
        assertEquals("0", lastRow(app, bob).get("is_sent"));

        String me = DeviceHelper.getDeviceID(app);
        post("p2p_chat.php", "dev_id", bob, "action", "send", "target_id", me, "msg_type", "SYS_DELIVERED", "payload", "");
        waitFor(() -> poll(app) && "1".equals(lastRow(app, bob).get("is_sent")));
        assertEquals("0", lastRow(app, bob).get("delivery_pending"));
        post("p2p_chat.php", "dev_id", bob, "action", "send", "target_id", me, "msg_type", "SYS_CHAT_READ", "payload", "");
        waitFor(() -> poll(app) && "2".equals(lastRow(app, bob).get("is_sent")));
    }

    @Test
    public void aHarmlessWordThatHoldsAShortBannedWordIsSent() throws Exception {
        MainActivity app = register("081200000091", "alice", "123456");
        String bob = friend(app, "bob");
        send(chatWith(app, bob), "aku beli sabun di pasar");
        waitFor(() -> !relayed(bob, "TEXT").isEmpty());
    }

    @Test
    public void aTextToAPeerWhoseLanAddressIsKnownGoesOverTheSocket() throws Exception {
        MainActivity app = register("081200000002", "alice", "123456");
        KeyPair bobKeys = keys();
        String bob = friend(app, "bob", bobKeys);
        String lan = NetworkHelper.getLocalIpAddress();
        assertTrue("no LAN address on this machine", !lan.isEmpty());
        NetworkHelper.updatePeerIpCache(bob, lan, SyncSocketHandler.MESSAGE_PORT);
        Future<String[]> received = lanPeer(app, lan);

        send(chatWith(app, bob), "over the LAN");
        String[] got = received.get(20, TimeUnit.SECONDS);
        assertEquals(DeviceHelper.getDeviceID(app), got[0]);
        assertEquals("TEXT", got[1]);
        assertTrue(openAs(bobKeys, app, got[2]).contains("over the LAN"));
        waitFor(() -> "1".equals(lastRow(app, bob).get("is_sent")));
        assertEquals("0", lastRow(app, bob).get("delivery_pending"));
        assertTrue(relayed(bob, "TEXT").isEmpty());
    }

    @Test
    public void aPeerAddedByPhoneGetsTheRequestAndTheirAcceptanceMakesThemAFriend() throws Exception {
        MainActivity app = register("081200000003", "alice", "123456");
        KeyPair bobKeys = keys();
        String bob = UUID.randomUUID().toString();
        post("register_device.php", "dev_id", bob, "phone_hash", SecurityHelper.getPhoneHash("081377778888"), "name", "bob",
                "public_key", publicKey(bobKeys), "pass", "x", "installation_id", "bob-phone");

        ContactPanelManager.handleAddPeerRequest(app, null, null, null);
        answer("081377778888");
        LocalRepo repo = LocalRepo.getInstance(app);
        waitFor(() -> repo.getContactById(bob) != null && !relayed(bob, "SYS_PEER_REQUEST").isEmpty());
        assertEquals("INVITED", repo.getContactById(bob).get("type"));
        String request = openAs(bobKeys, app, relayed(bob, "SYS_PEER_REQUEST").get(0).getString("payload"));
        assertTrue(request, request.startsWith("alice|||081200000003|||"));

        String me = DeviceHelper.getDeviceID(app);
        assertEquals("SUCCESS", post("process_peer.php", "dev_id", bob, "target_id", me, "action", "ACCEPT",
                "receiver_name", "bob", "receiver_phone", "081377778888", "receiver_public_key", publicKey(bobKeys)));
        assertTrue(RelayServer.friends(me).contains(bob));
        waitFor(() -> poll(app) && repo.isPeerFriend(bob));
        assertEquals("bob", SecurityHelper.decrypt(repo.getContactById(bob).get("name")));
    }

    @Test
    public void aMessageAFriendRelayedIsFetchedIntoTheChatAndAcknowledged() throws Exception {
        MainActivity app = register("081200000004", "alice", "123456");
        String bob = friend(app, "bob", keys());
        String me = DeviceHelper.getDeviceID(app);
        String sealed = SecurityHelper.encryptPayloadE2EE(app, ChatTextHelper.buildMessageRefTag() + "lunch?", me);
        post("p2p_chat.php", "dev_id", bob, "action", "send", "target_id", me, "msg_type", "TEXT", "payload", sealed);

        waitFor(() -> poll(app) && lastRow(app, bob) != null);
        assertTrue(lastRow(app, bob).get("payload").endsWith("|||lunch?"));
        assertEquals(bob, lastRow(app, bob).get("sender_id"));
        waitFor(() -> relayed(me, "TEXT").isEmpty() && !relayed(bob, "SYS_DELIVERED").isEmpty());
    }

    @Test
    public void presenceShowsTheFriendWhoCalledInOnlineAndTheOtherOffline() throws Exception {
        MainActivity app = register("081200000005", "alice", "123456");
        String bob = friend(app, "bob", keys());
        String carol = friend(app, "carol", keys());
        AppPanels.recordPeerOnline(carol);
        post("register_presence.php", "dev_id", bob, "local_ip", "", "port", "9999");

        java.lang.reflect.Field gate = PresenceSyncManager.class.getDeclaredField("lastRequestMs");
        java.lang.reflect.Field busy = PresenceSyncManager.class.getDeclaredField("inFlight");
        gate.setAccessible(true);
        busy.setAccessible(true);
        waitFor(() -> { // the app's own first refresh, from its start, may still be on its way
            try { return !busy.getBoolean(null); } catch (IllegalAccessException e) { throw new AssertionError(e); }
        });
        gate.setLong(null, 0L);
        ArrayList<String> ids = new ArrayList<>(List.of(bob, carol));
        PresenceSyncManager.refreshIdsNow(app, ids, null);
        waitFor(() -> AppPanels.getPeerOnlineStatus(bob) == 1 && AppPanels.getPeerOnlineStatus(carol) == 0);
    }

    @Test
    public void syncServiceStartRunsThePendingDeliveryWorkerWhichProbesAPeerStillPending() throws Exception {
        MainActivity app = register("081200000006", "alice", "123456");
        KeyPair bobKeys = keys();
        String bob = friend(app, "bob", bobKeys);
        post("register_device.php", "dev_id", bob, "phone_hash", "x", "name", "bob", "public_key", publicKey(bobKeys),
                "pass", "x", "installation_id", "bob-phone");
        post("register_presence.php", "dev_id", bob, "fcm_token", "bob-token", "local_ip", "", "port", "9999");
        send(chatWith(app, bob), "are you there?");
        waitFor(() -> "1".equals(lastRow(app, bob).get("delivery_pending")));
        AppPanels.recordPeerOffline(bob); // bob's phone has gone quiet since
        RelayServer.takePushes(bob);

        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        WorkManager work = WorkManager.getInstance(app);
        waitFor(() -> succeeded(work, "EvdeDex_PendingDelivery_Immediate"));
        waitFor(() -> RelayServer.takePushes(bob).stream().anyMatch(p -> "SYS_PRESENCE_PROBE".equals(p.get("type"))));
    }

    // ---------------------------------------------------------------- the peer's side

    /** A peer listening on the LAN message port: answers the challenge and acknowledges one message. */
    private static Future<String[]> lanPeer(Context app, String ip) throws Exception {
        ServerSocket server = new ServerSocket(SyncSocketHandler.MESSAGE_PORT, 1, InetAddress.getByName(ip));
        server.setSoTimeout(20000);
        FutureTask<String[]> peer = new FutureTask<>(() -> {
            try (ServerSocket s = server; Socket c = s.accept()) {
                DataInputStream in = new DataInputStream(c.getInputStream());
                DataOutputStream out = new DataOutputStream(c.getOutputStream());
                String caller = in.readUTF();
                out.writeUTF(SecurityHelper.encryptWithPublicKey(app, "challenge-7", caller));
                out.writeBoolean("challenge-7".equals(in.readUTF()));
                String type = in.readUTF();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                out.writeBoolean(true);
                return new String[]{caller, type, new String(body, UTF_8)};
            }
        });
        Thread t = new Thread(peer, "lan-peer");
        t.setDaemon(true);
        t.start();
        return peer;
    }

    // ---------------------------------------------------------------- this device's side

    private static boolean succeeded(WorkManager work, String uniqueName) {
        try {
            return work.getWorkInfosForUniqueWork(uniqueName).get().stream().anyMatch(w -> w.getState() == WorkInfo.State.SUCCEEDED);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

}
