package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.io.File;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules of the local store that the senders, the relay poll, the chat screen and search rest on. */
public class LocalRepoTest extends AppTestBase {
    private LocalRepo repo;
    private final String me = UUID.randomUUID().toString();
    private final String bob = UUID.randomUUID().toString();

    @Before
    public void openRepo() {
        repo = LocalRepo.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aChangedIdentityKeyIsFlaggedUntilAcknowledgedAndMovesTheRelayToken() throws Exception {
        String first = newKey();
        String second = newKey();
        repo.updatePeerPublicKey(bob, first);
        assertNull("no row for a stranger", repo.getContactById(bob));

        repo.addPeerFriend("DEV_" + bob.toUpperCase(), "bob", "081311112222", first);
        repo.updatePeerPublicKey(bob, "-----BEGIN PUBLIC KEY-----\n" + first + "\n-----END PUBLIC KEY-----");
        assertFalse("the same key in PEM form is no change", repo.isPeerIdentityChanged(bob));
        assertEquals(bob, repo.getPeerIdByRelayToken(RelayTokenHelper.computeRelayToken(first)));

        repo.updatePeerPublicKey(bob, second);
        assertTrue(repo.isPeerIdentityChanged(bob));
        assertFalse(repo.isPeerIdentityVerified(bob));
        assertEquals(second, repo.getContactPublicKey(bob));
        assertEquals(bob, repo.getPeerIdByRelayToken(RelayTokenHelper.computeRelayToken(second)));
        assertNull(repo.getPeerIdByRelayToken(RelayTokenHelper.computeRelayToken(first)));

        repo.addPeerFriend(bob, "bob", "081311112222", second);
        assertTrue("re-adding with the new key does not clear the warning", repo.isPeerIdentityChanged(bob));
        repo.acknowledgePeerIdentityChanged(bob);
        assertFalse(repo.isPeerIdentityChanged(bob));
        assertTrue(repo.isPeerIdentityVerified(bob));
    }

    @Test
    public void autoDestroyRemovesOnlyReadMessagesWhoseTimerRanOut() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "burn.jpg");
        assertTrue(photo.createNewFile());
        save(bob, bob, ChatTextHelper.buildAutoDestroyTag(2) + "gone", 2);
        repo.updateAttachmentPath(bob, "gone", photo.getAbsolutePath());
        long unreadShort = save(bob, bob, ChatTextHelper.buildAutoDestroyTag(2) + "unread", 1);
        long readLong = save(bob, bob, ChatTextHelper.buildAutoDestroyTag(3600) + "later", 2);
        long readPlain = save(bob, bob, "kept", 2);
        long mineUnread = save(bob, me, ChatTextHelper.buildAutoDestroyTag(2) + "mine", 0);
        assertFalse("no timer has run out yet", repo.cleanExpiredAutoDestroyMessages(me));

        Thread.sleep(3100);
        assertTrue(repo.cleanExpiredAutoDestroyMessages(me));
        assertEquals(ids(unreadShort, readLong, readPlain, mineUnread), ids(repo.getAllChats(bob)));
        assertFalse(photo.exists());
        assertFalse(repo.cleanExpiredAutoDestroyMessages(me));
    }

    @Test
    public void pendingMessagesLeaveTheQueueWhenExpiredOrDelivered() {
        String carol = UUID.randomUUID().toString();
        long first = save(bob, me, "one", 0);
        long second = save(bob, me, "two", 0);
        long incoming = save(bob, bob, "hi", 1);
        long toCarol = save(carol, me, "three", 0);
        relayedUnacknowledged(first, second, toCarol);
        assertEquals(ids(first, second), ids(repo.getPendingMessages(bob)));

        repo.markPendingExpired(first);
        assertEquals(ids(second), ids(repo.getPendingMessages(bob)));
        assertTrue(repo.hasPendingMessages(bob));

        repo.markMyMessagesAsDelivered(bob, me);
        assertFalse(repo.hasPendingMessages(bob));
        assertEquals(ids(toCarol), ids(repo.getAllPendingMessages()));
        assertEquals("1", repo.getChatById(bob, String.valueOf(second)).get("is_sent"));
        assertEquals("1", repo.getChatById(bob, String.valueOf(incoming)).get("is_sent"));

        repo.markMyMessagesAsReadByPeer(bob, me);
        assertEquals("2", repo.getChatById(bob, String.valueOf(second)).get("is_sent"));
        assertEquals("1", repo.getChatById(bob, String.valueOf(incoming)).get("is_sent"));
        assertEquals("0", repo.getChatById(carol, String.valueOf(toCarol)).get("is_sent"));
    }

    @Test
    public void searchFindsTheTextAPersonSeesNotTheMarkupAround() {
        String ref = ChatTextHelper.buildMessageRefTag();
        save(bob, bob, ref + "[RICH_TXT]:{\"text\":\"Meet at the Harbour\",\"spans\":[]}", 2);
        save(bob, me, ref + "[JSON_IMG]:{\"file_name\":\"harbour.jpg\",\"caption\":\"sunset\"}", 0);
        save("GRP_crew", bob, "[GRP_ID]:GRP_crew|||" + ref + "harbour crew tonight", 2);

        ArrayList<HashMap<String, String>> hits = repo.searchChatMessages("harbour", false);
        assertEquals(1, hits.size());
        assertEquals("Meet at the Harbour", hits.get(0).get("payload"));
        assertEquals(bob, hits.get(0).get("peer_id"));
        assertTrue(repo.searchChatMessages("spans", false).isEmpty());
        assertEquals("sunset", repo.searchMessagesInConversation(bob, "SUNSET").get(0).get("payload"));
        assertEquals("harbour crew tonight", repo.searchChatMessages("harbour", true).get(0).get("payload"));
        assertTrue(repo.searchMessagesInConversation(UUID.randomUUID().toString(), "harbour").isEmpty());
    }

    private long save(String peer, String sender, String payload, int state) {
        String type = payload.contains("[JSON_IMG]:") ? "IMAGE" : "TEXT";
        return repo.saveChatWithStatus(peer, sender, type, payload, "", state);
    }

    /** The state NetworkHelper leaves a row in when the relay took it but no receipt came yet. */
    private void relayedUnacknowledged(long... ids) {
        ContentValues cv = new ContentValues();
        cv.put("delivery_pending", 1);
        for (long id : ids) repo.getWritableDatabase().update("chats", cv, "id = ?", new String[]{String.valueOf(id)});
    }

    private static String ids(long... ids) {
        StringBuilder sb = new StringBuilder();
        for (long id : ids) sb.append(id).append(' ');
        return sb.toString();
    }

    private static String ids(ArrayList<HashMap<String, String>> rows) {
        StringBuilder sb = new StringBuilder();
        for (HashMap<String, String> row : rows) sb.append(row.get("id")).append(' ');
        return sb.toString();
    }

    private static String newKey() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        return Base64.getEncoder().encodeToString(gen.generateKeyPair().getPublic().getEncoded());
    }
}
