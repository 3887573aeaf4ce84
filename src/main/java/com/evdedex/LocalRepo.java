package com.evdedex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's process-wide local store on the tables LocalRepoBase creates. Peer ids are stored as
 * raw static UUIDs (group ids as given) and matched in either form. Peer names and phone numbers
 * are stored encrypted with SecurityHelper.encrypt and handed out still encrypted; chat payloads
 * are stored as the callers give them (SyncRelayManager and ChatMediaPagerHelper search and
 * rewrite them with SQL), inside the encrypted database file.
 */
public class LocalRepo extends LocalRepoBase {
    private static final String DELETED_PLACEHOLDER = "<font color='#EF4444'><i>Deleted Message</i></font>";
    private static final long DISK_CLEAN_INTERVAL_MS = 60 * 1000L;
    private static final String PEER_MATCH = "(id = ? OR id = ?)";
    private static final String CHAT_PEER_MATCH = "(peer_id = ? OR peer_id = ?)";
    private static final String CHAT_COLUMNS = "id, peer_id, sender_id, msg_type, payload, attachment_path, is_sent, delivery_pending, pending_expired, is_edited, auto_destroy_sec, created_at, read_at, relay_file_id";
    private static final String PEER_COLUMNS = "id, name, phone, public_key, relay_token, type, avatar_ver, status, identity_changed, identity_verified";

    private static LocalRepo instance;

    private LocalRepo(Context context) {
        super(context);
    }

    public static synchronized LocalRepo getInstance(Context ctx) {
        if (instance == null) {
            Context app = ctx.getApplicationContext();
            instance = new LocalRepo(app != null ? app : ctx);
        }
        return instance;
    }

    public static synchronized void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    // ========================= Helpers =========================

    private String[] idArgs(String id) {
        return new String[]{getRawStaticUUID(id), id.trim()};
    }

    private String storedId(String id) {
        String raw = getRawStaticUUID(id);
        return raw.isEmpty() ? id.trim() : raw;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String utcNow() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    private static String utcAt(long epochMs) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(epochMs));
    }

    private static HashMap<String, String> rowToMap(Cursor c) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < c.getColumnCount(); i++) {
            map.put(c.getColumnName(i), c.isNull(i) ? null : c.getString(i));
        }
        return map;
    }

    private static HashMap<String, String> chatRow(Cursor c) {
        HashMap<String, String> map = rowToMap(c);
        map.put("is_read", map.get("is_sent"));
        map.put("updated_at", map.get("read_at"));
        return map;
    }

    private static HashMap<String, String> peerRow(Cursor c) {
        HashMap<String, String> map = rowToMap(c);
        map.put("avatar_version", map.get("avatar_ver") != null ? map.get("avatar_ver") : "0");
        if (map.get("status") == null) map.put("status", "0");
        return map;
    }

    private static void closeQuietly(Cursor c) {
        if (c != null) {
            try { c.close(); } catch (Throwable ignored) {}
        }
    }

    private ArrayList<HashMap<String, String>> queryChats(String where, String[] args, String order) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("SELECT " + CHAT_COLUMNS + " FROM chats WHERE " + where + " ORDER BY " + order, args);
            while (c.moveToNext()) list.add(chatRow(c));
        } catch (Exception ignored) {
        } finally {
            closeQuietly(c);
        }
        return list;
    }

    private ArrayList<String> queryStrings(String sql, String[] args) {
        ArrayList<String> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(sql, args);
            while (c.moveToNext()) {
                String v = c.getString(0);
                if (v != null && !v.isEmpty()) list.add(v);
            }
        } catch (Exception ignored) {
        } finally {
            closeQuietly(c);
        }
        return list;
    }

    private String queryString(String sql, String[] args) {
        ArrayList<String> list = queryStrings(sql, args);
        return list.isEmpty() ? null : list.get(0);
    }

    private boolean exists(String sql, String[] args) {
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(sql, args);
            return c.moveToFirst();
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(c);
        }
    }

    private static String stripGroupPrefix(String payload) {
        if (payload == null) return "";
        int gIdx = payload.indexOf("[GRP_ID]:");
        if (gIdx < 0) return payload;
        String gPart = payload.substring(gIdx + 9);
        int sep = gPart.indexOf("|||");
        return sep >= 0 ? gPart.substring(sep + 3) : payload;
    }

    private static boolean samePublicKey(String a, String b) {
        String ta = RelayTokenHelper.computeRelayToken(a);
        String tb = RelayTokenHelper.computeRelayToken(b);
        if (ta != null && tb != null) return ta.equalsIgnoreCase(tb);
        return a.trim().equals(b.trim());
    }

    private static void deleteFileQuietly(String path) {
        if (isBlank(path)) return;
        try {
            File f = new File(path);
            if (f.isFile()) f.delete();
        } catch (Throwable ignored) {}
    }

    // ========================= Peers =========================

    private HashMap<String, String> findPeer(String peerId) {
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("SELECT " + PEER_COLUMNS + " FROM peers WHERE " + PEER_MATCH + " LIMIT 1", idArgs(peerId));
            return c.moveToFirst() ? peerRow(c) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(c);
        }
    }

    /** Trust on first use: a different key for a known peer is pinned as a changed identity. */
    private void applyPublicKey(SQLiteDatabase db, String storedPeerId, String newKey) {
        if (isBlank(newKey)) return;
        String current = queryString("SELECT public_key FROM peers WHERE id = ? LIMIT 1", new String[]{storedPeerId});
        ContentValues cv = new ContentValues();
        if (isBlank(current)) {
            cv.put("public_key", newKey.trim());
        } else if (!samePublicKey(current, newKey)) {
            cv.put("prev_public_key", current);
            cv.put("public_key", newKey.trim());
            cv.put("identity_changed", 1);
            cv.put("identity_verified", 0);
        } else {
            return;
        }
        String token = RelayTokenHelper.computeRelayToken(newKey);
        if (token != null) cv.put("relay_token", token.toLowerCase(Locale.ROOT));
        db.update("peers", cv, "id = ?", new String[]{storedPeerId});
    }

    private void upsertPeer(String id, String name, String phone, String publicKey, String type, boolean keepFriend) {
        if (isBlank(id)) return;
        SQLiteDatabase db = getWritableDatabase();
        HashMap<String, String> existing = findPeer(id);
        String stored = existing != null ? existing.get("id") : storedId(id);
        ContentValues cv = new ContentValues();
        if (!(keepFriend && existing != null && "FRIEND".equals(existing.get("type")))) cv.put("type", type);
        if (name != null && (existing == null || !isBlank(name))) cv.put("name", SecurityHelper.encrypt(name));
        boolean placeholderPhone = phone == null || phone.trim().isEmpty() || "08xxxx".equals(phone.trim());
        if (existing == null || !placeholderPhone) cv.put("phone", SecurityHelper.encrypt(phone != null ? phone : ""));
        if (existing == null) {
            cv.put("id", stored);
            db.insertWithOnConflict("peers", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        } else if (cv.size() > 0) {
            db.update("peers", cv, "id = ?", new String[]{stored});
        }
        applyPublicKey(db, stored, publicKey);
    }

    public synchronized ArrayList<HashMap<String, String>> getAllContacts() {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("SELECT " + PEER_COLUMNS + " FROM peers ORDER BY rowid", null);
            while (c.moveToNext()) list.add(peerRow(c));
        } catch (Exception ignored) {
        } finally {
            closeQuietly(c);
        }
        return list;
    }

    public synchronized HashMap<String, String> getContactById(String peerId) {
        if (isBlank(peerId)) return null;
        return findPeer(peerId);
    }

    public synchronized String getContactPhoneById(String peerId) {
        HashMap<String, String> peer = getContactById(peerId);
        if (peer == null) return null;
        return SecurityHelper.decrypt(peer.get("phone"));
    }

    public synchronized String getContactPublicKey(String peerId) {
        HashMap<String, String> peer = getContactById(peerId);
        return peer != null ? peer.get("public_key") : null;
    }

    public synchronized void updatePeerPublicKey(String peerId, String pubKey) {
        if (isBlank(peerId) || isBlank(pubKey)) return;
        HashMap<String, String> peer = findPeer(peerId);
        if (peer == null) return;
        applyPublicKey(getWritableDatabase(), peer.get("id"), pubKey);
    }

    public synchronized boolean isPeerIdentityChanged(String peerId) {
        if (isBlank(peerId)) return false;
        return exists("SELECT 1 FROM peers WHERE " + PEER_MATCH + " AND identity_changed = 1 LIMIT 1", idArgs(peerId));
    }

    public synchronized boolean isPeerIdentityVerified(String peerId) {
        if (isBlank(peerId)) return false;
        return exists("SELECT 1 FROM peers WHERE " + PEER_MATCH + " AND identity_verified = 1 LIMIT 1", idArgs(peerId));
    }

    public synchronized void acknowledgePeerIdentityChanged(String peerId) {
        if (isBlank(peerId)) return;
        ContentValues cv = new ContentValues();
        cv.put("identity_changed", 0);
        cv.put("identity_verified", 1);
        getWritableDatabase().update("peers", cv, PEER_MATCH, idArgs(peerId));
    }

    public synchronized boolean isPeerFriend(String peerId) {
        if (isBlank(peerId)) return false;
        return exists("SELECT 1 FROM peers WHERE " + PEER_MATCH + " AND type = 'FRIEND' LIMIT 1", idArgs(peerId));
    }

    public synchronized void addPeerFriend(String id, String name, String phone, String publicKey) {
        upsertPeer(id, name, phone, publicKey, "FRIEND", false);
    }

    public synchronized void addPendingRequest(String id, String name, String phone, String publicKey) {
        upsertPeer(id, name, phone, publicKey, "PENDING", true);
    }

    public synchronized void addOutgoingPeerRequest(String idOrPhoneHash, String phone) {
        upsertPeer(idOrPhoneHash, null, phone, null, "INVITED", true);
    }

    public synchronized void removePendingRequest(String peerId) {
        if (isBlank(peerId)) return;
        String[] a = idArgs(peerId);
        getWritableDatabase().delete("peers", PEER_MATCH + " AND type = 'PENDING'", new String[]{a[0], a[1]});
    }

    public synchronized void removeInvitedRequestByPhoneOrId(String id, String phone) {
        SQLiteDatabase db = getWritableDatabase();
        if (!isBlank(id)) {
            db.delete("peers", PEER_MATCH + " AND type = 'INVITED'", idArgs(id));
        }
        if (isBlank(phone) || "08xxxx".equals(phone.trim())) return;
        String wanted = SecurityHelper.normalizePhoneNumber(phone);
        db.delete("peers", "id = ? AND type = 'INVITED'", new String[]{SecurityHelper.getPhoneHash(phone)});
        Cursor c = null;
        ArrayList<String> matches = new ArrayList<>();
        try {
            c = db.rawQuery("SELECT id, phone FROM peers WHERE type = 'INVITED'", null);
            while (c.moveToNext()) {
                String p = SecurityHelper.normalizePhoneNumber(SecurityHelper.decrypt(c.getString(1)));
                if (!p.isEmpty() && p.equals(wanted)) matches.add(c.getString(0));
            }
        } catch (Exception ignored) {
        } finally {
            closeQuietly(c);
        }
        for (String m : matches) db.delete("peers", "id = ? AND type = 'INVITED'", new String[]{m});
    }

    public synchronized boolean hasPendingRequests() {
        return exists("SELECT 1 FROM peers WHERE type = 'PENDING' LIMIT 1", null);
    }

    public synchronized void deletePeerFriendAndChats(String peerId) {
        if (isBlank(peerId)) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("peers", PEER_MATCH, idArgs(peerId));
            deleteChatsWhere(db, CHAT_PEER_MATCH, idArgs(peerId));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized ArrayList<String> getAllFriendIds() {
        return queryStrings("SELECT id FROM peers WHERE type = 'FRIEND' ORDER BY rowid", null);
    }

    public synchronized String getContactUUIDsCsv() {
        return String.join(",", getAllFriendIds());
    }

    /** Applies a sync_contacts.php result (id, public_key, avatar_version, status) in one transaction. */
    public synchronized void transactionUpdateContacts(ArrayList<HashMap<String, String>> contacts) {
        if (contacts == null || contacts.isEmpty()) return;
        ArrayList<String> staleAvatars = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (HashMap<String, String> contact : contacts) {
                String id = contact.get("id");
                if (isBlank(id)) continue;
                HashMap<String, String> peer = findPeer(id);
                if (peer == null) continue;
                String stored = peer.get("id");
                applyPublicKey(db, stored, contact.get("public_key"));
                ContentValues cv = new ContentValues();
                String status = contact.get("status");
                if (!isBlank(status)) cv.put("status", status.trim());
                long serverVer = 0L;
                try { serverVer = Long.parseLong(contact.get("avatar_version")); } catch (Exception ignored) {}
                long localVer = 0L;
                try { localVer = Long.parseLong(peer.get("avatar_ver")); } catch (Exception ignored) {}
                if (serverVer > localVer) {
                    cv.put("avatar_ver", serverVer);
                    staleAvatars.add(getRawStaticUUID(stored));
                }
                if (cv.size() > 0) db.update("peers", cv, "id = ?", new String[]{stored});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // A newer server avatar: drop the cached file so the contacts panel downloads it again.
        for (String raw : staleAvatars) {
            deleteFileQuietly(new File(mContext.getFilesDir(), "avatar_" + raw + ".jpg").getAbsolutePath());
            UIManager.invalidateAvatarCache("avatar_" + raw);
        }
    }

    public synchronized int getLocalAvatarVersion(String peerId) {
        if (isBlank(peerId)) return 0;
        String v = queryString("SELECT avatar_ver FROM peers WHERE " + PEER_MATCH + " LIMIT 1", idArgs(peerId));
        try {
            return v != null ? Integer.parseInt(v) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public synchronized void updateLocalAvatarVersion(String peerId, int version) {
        if (isBlank(peerId)) return;
        ContentValues cv = new ContentValues();
        cv.put("avatar_ver", version);
        getWritableDatabase().update("peers", cv, PEER_MATCH, idArgs(peerId));
    }

    public synchronized void updatePeerStatus(String peerId, String statusTimestamp) {
        if (isBlank(peerId)) return;
        ContentValues cv = new ContentValues();
        cv.put("status", isBlank(statusTimestamp) ? "0" : statusTimestamp.trim());
        getWritableDatabase().update("peers", cv, PEER_MATCH, idArgs(peerId));
    }

    /**
     * The relay may name a sender by its routing token. RelayTokenHelper's token is the first 16
     * bytes of SHA-256 of the public key, so a 64-hex full hash is matched on its 32-hex prefix too.
     */
    public synchronized String getPeerIdByRelayToken(String token) {
        if (isBlank(token)) return null;
        String t = token.trim().toLowerCase(Locale.ROOT);
        String prefix = t.length() > 32 ? t.substring(0, 32) : t;
        return queryString("SELECT id FROM peers WHERE lower(relay_token) = ? OR lower(relay_token) = ? LIMIT 1", new String[]{t, prefix});
    }

    /** Maps an intent peer id to the peer_id spelling the conversation's rows use. */
    public synchronized String resolveConversationPeerId(String raw) {
        if (raw == null) return null;
        if (raw.trim().toUpperCase(Locale.ROOT).startsWith("GRP_")) return raw.trim();
        String existing = queryString("SELECT peer_id FROM chats WHERE " + CHAT_PEER_MATCH + " ORDER BY id DESC LIMIT 1", idArgs(raw));
        return existing != null ? existing : storedId(raw);
    }

    /** Rewrites chats.peer_id and sender_id written in another spelling of a UUID to the raw form. */
    public synchronized void reconcileConversationPeerIds() {
        SQLiteDatabase db = getWritableDatabase();
        for (String column : new String[]{"peer_id", "sender_id"}) {
            ArrayList<String> values = queryStrings("SELECT DISTINCT " + column + " COLLATE BINARY FROM chats", null);
            for (String v : values) {
                if (v.toUpperCase(Locale.ROOT).startsWith("GRP_")) continue;
                String canonical = getRawStaticUUID(v);
                if (canonical.isEmpty() || canonical.equals(v)) continue;
                ContentValues cv = new ContentValues();
                cv.put(column, canonical);
                db.update("chats", cv, column + " = ? COLLATE BINARY", new String[]{v});
            }
        }
    }

    // ========================= Chats =========================

    private long insertChat(String peerId, String senderId, String msgType, String payload, String attachmentPath,
                            int isSent, String createdAt, String relayFileId) {
        ContentValues cv = new ContentValues();
        cv.put("peer_id", storedId(peerId));
        cv.put("sender_id", senderId != null ? storedId(senderId) : "");
        cv.put("msg_type", msgType);
        cv.put("payload", payload != null ? payload : "");
        cv.put("attachment_path", attachmentPath != null ? attachmentPath : "");
        cv.put("is_sent", isSent);
        cv.put("delivery_pending", 0);
        cv.put("pending_expired", 0);
        cv.put("auto_destroy_sec", ChatTextHelper.getAutoDestroyDurationSeconds(payload));
        cv.put("created_at", isBlank(createdAt) ? utcNow() : createdAt.trim());
        if (isSent >= 2) cv.put("read_at", utcNow());
        if (!isBlank(relayFileId)) cv.put("relay_file_id", relayFileId.trim());
        return getWritableDatabase().insert("chats", null, cv);
    }

    public synchronized long saveChatWithStatus(String peerId, String senderId, String msgType, String payload,
                                                String attachmentPath, int isSent) {
        if (isBlank(peerId)) return -1L;
        return insertChat(peerId, senderId, msgType, payload, attachmentPath, isSent, null, null);
    }

    public synchronized void saveChatWithStatusAndTimestamp(String peerId, String senderId, String msgType, String payload,
                                                            String attachmentPath, int readStatus, String createdAt,
                                                            String relayFileIdOrClientMsgId) {
        if (isBlank(peerId)) return;
        insertChat(peerId, senderId, msgType, payload, attachmentPath, readStatus, createdAt, relayFileIdOrClientMsgId);
    }

    /** Duplicate check for an incoming message: the same relay id / client id, or the same sender, time and payload. */
    public synchronized boolean isChatExistsWithTimestamp(String peerId, String senderId, String payload,
                                                          String createdAt, String relayFileId) {
        if (isBlank(peerId)) return false;
        String[] p = idArgs(peerId);
        if (!isBlank(relayFileId)) {
            if (exists("SELECT 1 FROM chats WHERE " + CHAT_PEER_MATCH + " AND relay_file_id = ? LIMIT 1",
                    new String[]{p[0], p[1], relayFileId.trim()})) {
                return true;
            }
        }
        if (isBlank(createdAt) || senderId == null) return false;
        String[] s = idArgs(senderId);
        return exists("SELECT 1 FROM chats WHERE " + CHAT_PEER_MATCH + " AND (sender_id = ? OR sender_id = ?) AND created_at = ? AND payload = ? LIMIT 1",
                new String[]{p[0], p[1], s[0], s[1], createdAt.trim(), payload != null ? payload : ""});
    }

    public synchronized ArrayList<HashMap<String, String>> getAllChats(String peerId) {
        if (isBlank(peerId)) return new ArrayList<>();
        return queryChats(CHAT_PEER_MATCH, idArgs(peerId), "id ASC");
    }

    public synchronized HashMap<String, String> getChatById(String peerId, String id) {
        if (isBlank(id)) return null;
        ArrayList<HashMap<String, String>> rows = queryChats("id = ?", new String[]{id.trim()}, "id ASC");
        return rows.isEmpty() ? null : rows.get(0);
    }

    public synchronized HashMap<String, String> getLastChat(String peerId) {
        if (isBlank(peerId)) return null;
        ArrayList<HashMap<String, String>> rows = queryChats(CHAT_PEER_MATCH, idArgs(peerId), "id DESC LIMIT 1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The newest message of every 1:1 conversation, newest conversation first. */
    public synchronized ArrayList<HashMap<String, String>> getPersonalConversationList() {
        return queryChats("id IN (SELECT MAX(id) FROM chats WHERE peer_id NOT LIKE 'GRP_%' GROUP BY peer_id)", null, "id DESC");
    }

    private ArrayList<HashMap<String, String>> searchRows(String where, String[] args, String query) {
        ArrayList<HashMap<String, String>> found = new ArrayList<>();
        if (isBlank(query)) return found;
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (HashMap<String, String> row : queryChats(where, args, "id DESC")) {
            String text = ChatTextHelper.getSearchDisplayText(row.get("msg_type"), row.get("payload"));
            if (text != null && text.toLowerCase(Locale.ROOT).contains(q)) {
                HashMap<String, String> hit = new HashMap<>();
                hit.put("id", row.get("id"));
                hit.put("peer_id", row.get("peer_id"));
                hit.put("sender_id", row.get("sender_id"));
                hit.put("msg_type", row.get("msg_type"));
                hit.put("created_at", row.get("created_at"));
                hit.put("payload", text);
                found.add(hit);
            }
        }
        return found;
    }

    public synchronized ArrayList<HashMap<String, String>> searchChatMessages(String query, boolean groupsOnly) {
        return searchRows(groupsOnly ? "peer_id LIKE 'GRP_%'" : "peer_id NOT LIKE 'GRP_%'", null, query);
    }

    public synchronized ArrayList<HashMap<String, String>> searchMessagesInConversation(String peerId, String query) {
        if (isBlank(peerId)) return new ArrayList<>();
        return searchRows(CHAT_PEER_MATCH, idArgs(peerId), query);
    }

    public synchronized void updateLocalChatPayloadOnly(long id, String payload) {
        ContentValues cv = new ContentValues();
        cv.put("payload", payload != null ? payload : "");
        getWritableDatabase().update("chats", cv, "id = ?", new String[]{String.valueOf(id)});
    }

    public synchronized void updateLocalChatMessage(long id, String payload) {
        ContentValues cv = new ContentValues();
        cv.put("payload", payload != null ? payload : "");
        cv.put("is_edited", 1);
        getWritableDatabase().update("chats", cv, "id = ?", new String[]{String.valueOf(id)});
    }

    /** The newest row of that sender in the conversation whose payload is the given one (by [MSG_REF] when it has one). */
    private HashMap<String, String> findSenderMessage(String peerId, String senderId, String payload) {
        String[] p = idArgs(peerId);
        String[] s = idArgs(senderId);
        ArrayList<HashMap<String, String>> rows = queryChats(CHAT_PEER_MATCH + " AND (sender_id = ? OR sender_id = ?)",
                new String[]{p[0], p[1], s[0], s[1]}, "id DESC");
        String ref = ChatTextHelper.extractMessageRef(payload);
        String wanted = stripGroupPrefix(payload);
        for (HashMap<String, String> row : rows) {
            String stored = row.get("payload");
            if (!ref.isEmpty() ? ref.equals(ChatTextHelper.extractMessageRef(stored)) : wanted.equals(stripGroupPrefix(stored))) {
                return row;
            }
        }
        return null;
    }

    public synchronized void editChatMessage(String peerId, String senderId, String oldText, String newText) {
        if (isBlank(peerId) || isBlank(senderId) || oldText == null || newText == null) return;
        HashMap<String, String> row = findSenderMessage(peerId, senderId, oldText);
        if (row == null) return;
        ContentValues cv = new ContentValues();
        cv.put("payload", newText);
        cv.put("is_edited", 1);
        getWritableDatabase().update("chats", cv, "id = ?", new String[]{row.get("id")});
    }

    /** SYS_CHAT_DELETE: the row becomes a "Deleted Message" placeholder and its attachment file is removed. */
    public synchronized void deleteRemoteChatMessageAndAttachment(String peerOrGroupId, String senderId, String payload) {
        if (isBlank(peerOrGroupId) || isBlank(senderId) || payload == null) return;
        HashMap<String, String> row = findSenderMessage(peerOrGroupId, senderId, payload);
        if (row == null) return;
        String attachment = row.get("attachment_path");
        String stored = row.get("payload");
        String groupPrefix = "";
        if (stored != null && stored.startsWith("[GRP_ID]:")) {
            groupPrefix = stored.substring(0, stored.length() - stripGroupPrefix(stored).length());
        }
        ContentValues cv = new ContentValues();
        cv.put("payload", groupPrefix + DELETED_PLACEHOLDER);
        cv.put("msg_type", "TEXT");
        cv.put("attachment_path", "");
        cv.put("auto_destroy_sec", 0);
        SQLiteDatabase db = getWritableDatabase();
        db.update("chats", cv, "id = ?", new String[]{row.get("id")});
        if (!isBlank(attachment)) {
            deleteFileQuietly(attachment);
            db.delete("downloaded_media", "file_path = ?", new String[]{attachment});
        }
    }

    private void deleteChatsWhere(SQLiteDatabase db, String where, String[] args) {
        db.delete("chat_deliveries", "msg_id IN (SELECT id FROM chats WHERE " + where + ")", args);
        db.delete("chats", where, args);
    }

    public synchronized void deleteSingleChatMessage(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            deleteChatsWhere(db, "id = ?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void clearChatHistory(String peerId) {
        if (isBlank(peerId)) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            deleteChatsWhere(db, CHAT_PEER_MATCH, idArgs(peerId));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes auto-destroy messages whose countdown, started when the message was read (read_at,
     * or created_at when no read time was stored), has run out, with their attachment files.
     * Returns true if any row went.
     */
    public synchronized boolean cleanExpiredAutoDestroyMessages(String myId) {
        ArrayList<HashMap<String, String>> rows = queryChats(
                "is_sent >= 2 AND (auto_destroy_sec > 0 OR payload LIKE '%[AUTO_DESTROY]:%')", null, "id ASC");
        if (rows.isEmpty()) return false;
        long now = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        boolean changed = false;
        for (HashMap<String, String> row : rows) {
            int seconds = 0;
            try { seconds = Integer.parseInt(row.get("auto_destroy_sec")); } catch (Exception ignored) {}
            if (seconds <= 0) seconds = ChatTextHelper.getAutoDestroyDurationSeconds(row.get("payload"));
            if (seconds <= 0) continue;
            long readAt = ChatHistoryHelper.parseCreatedAt(row.get("read_at"));
            if (readAt <= 0) readAt = ChatHistoryHelper.parseCreatedAt(row.get("created_at"));
            if (readAt <= 0 || now - readAt < seconds * 1000L) continue;
            String attachment = row.get("attachment_path");
            deleteChatsWhere(db, "id = ?", new String[]{row.get("id")});
            if (!isBlank(attachment)) {
                deleteFileQuietly(attachment);
                db.delete("downloaded_media", "file_path = ?", new String[]{attachment});
            }
            changed = true;
        }
        return changed;
    }

    private static final String INCOMING = "(sender_id != ? AND sender_id != ?)";
    private static final String MINE = "(sender_id = ? OR sender_id = ?)";

    private String[] peerAndMe(String peerId, String myId) {
        String[] p = idArgs(peerId);
        String[] m = idArgs(myId);
        return new String[]{p[0], p[1], m[0], m[1]};
    }

    public synchronized void markReceivedMessagesAsRead(String peerId, String myId) {
        if (isBlank(peerId) || isBlank(myId)) return;
        ContentValues cv = new ContentValues();
        cv.put("is_sent", 2);
        cv.put("read_at", utcNow());
        getWritableDatabase().update("chats", cv, CHAT_PEER_MATCH + " AND " + INCOMING + " AND is_sent < 2", peerAndMe(peerId, myId));
    }

    public synchronized boolean hasUnreadMessagesFromPeer(String peerId, String myId) {
        if (isBlank(peerId) || isBlank(myId)) return false;
        return exists("SELECT 1 FROM chats WHERE " + CHAT_PEER_MATCH + " AND " + INCOMING + " AND is_sent < 2 LIMIT 1", peerAndMe(peerId, myId));
    }

    public synchronized boolean isPeerChatUnread(String peerId, String myId) {
        return hasUnreadMessagesFromPeer(peerId, myId);
    }

    public synchronized boolean hasAnyUnreadPersonalChatsLocal(String myId) {
        if (isBlank(myId)) return false;
        return exists("SELECT 1 FROM chats WHERE " + INCOMING + " AND is_sent < 2 AND peer_id NOT LIKE 'GRP_%' LIMIT 1", idArgs(myId));
    }

    /** SYS_DELIVERED: my rows to that peer count as delivered. */
    public synchronized void markMyMessagesAsDelivered(String peerId, String myId) {
        if (isBlank(peerId) || isBlank(myId)) return;
        SQLiteDatabase db = getWritableDatabase();
        String[] args = peerAndMe(peerId, myId);
        ContentValues sent = new ContentValues();
        sent.put("is_sent", 1);
        db.update("chats", sent, CHAT_PEER_MATCH + " AND " + MINE + " AND is_sent < 1", args);
        ContentValues delivered = new ContentValues();
        delivered.put("delivery_pending", 0);
        db.update("chats", delivered, CHAT_PEER_MATCH + " AND " + MINE + " AND delivery_pending = 1", args);
    }

    /** SYS_CHAT_READ: my rows to that peer count as read. */
    public synchronized void markMyMessagesAsReadByPeer(String peerId, String myId) {
        if (isBlank(peerId) || isBlank(myId)) return;
        ContentValues cv = new ContentValues();
        cv.put("is_sent", 2);
        cv.put("delivery_pending", 0);
        cv.put("read_at", utcNow());
        getWritableDatabase().update("chats", cv, CHAT_PEER_MATCH + " AND " + MINE + " AND is_sent < 2", peerAndMe(peerId, myId));
    }

    public synchronized boolean hasPendingMessages(String peerId) {
        if (isBlank(peerId)) return false;
        return exists("SELECT 1 FROM chats WHERE " + CHAT_PEER_MATCH + " AND delivery_pending = 1 AND pending_expired = 0 LIMIT 1", idArgs(peerId));
    }

    public synchronized ArrayList<HashMap<String, String>> getPendingMessages(String peerId) {
        if (isBlank(peerId)) return new ArrayList<>();
        return queryChats(CHAT_PEER_MATCH + " AND delivery_pending = 1 AND pending_expired = 0", idArgs(peerId), "id ASC");
    }

    public synchronized ArrayList<String> getPendingPeerIds() {
        return queryStrings("SELECT DISTINCT peer_id FROM chats WHERE delivery_pending = 1 AND pending_expired = 0", null);
    }

    public synchronized ArrayList<HashMap<String, String>> getAllPendingMessages() {
        return queryChats("delivery_pending = 1 AND pending_expired = 0", null, "id ASC");
    }

    public synchronized void markPendingExpired(long id) {
        ContentValues cv = new ContentValues();
        cv.put("pending_expired", 1);
        getWritableDatabase().update("chats", cv, "id = ?", new String[]{String.valueOf(id)});
    }

    private ArrayList<HashMap<String, String>> rowsNamingFile(String peerId, String fileName) {
        ArrayList<HashMap<String, String>> matches = new ArrayList<>();
        String[] p = idArgs(peerId);
        for (HashMap<String, String> row : queryChats(CHAT_PEER_MATCH + " AND payload LIKE ?",
                new String[]{p[0], p[1], "%" + fileName + "%"}, "id DESC")) {
            String payload = row.get("payload");
            if (payload != null && payload.contains(fileName)) matches.add(row);
        }
        return matches;
    }

    public synchronized void updateAttachmentPath(String peerId, String fileName, String path) {
        if (isBlank(peerId) || isBlank(fileName)) return;
        SQLiteDatabase db = getWritableDatabase();
        for (HashMap<String, String> row : rowsNamingFile(peerId, fileName)) {
            ContentValues cv = new ContentValues();
            cv.put("attachment_path", path);
            db.update("chats", cv, "id = ?", new String[]{row.get("id")});
        }
    }

    public synchronized void markMediaAsReady(String peerId, String fileName) {
        markMediaAsReady(peerId, fileName, 0L);
    }

    /** Sets "is_ready" to true (and "file_size" when given) in the JSON of the rows naming fileName. */
    public synchronized void markMediaAsReady(String peerId, String fileName, long size) {
        if (isBlank(peerId) || isBlank(fileName)) return;
        SQLiteDatabase db = getWritableDatabase();
        for (HashMap<String, String> row : rowsNamingFile(peerId, fileName)) {
            String payload = row.get("payload");
            if (!payload.contains("\"is_ready\":false") && !payload.contains("\"is_ready\": false")) continue;
            String updated = null;
            int tag = payload.indexOf("[JSON_");
            int brace = tag >= 0 ? payload.indexOf('{', tag) : -1;
            if (brace >= 0) {
                try {
                    JSONObject obj = new JSONObject(payload.substring(brace));
                    obj.put("is_ready", true);
                    if (size > 0) obj.put("file_size", size);
                    updated = payload.substring(0, brace) + obj.toString();
                } catch (Exception ignored) {}
            }
            if (updated == null) {
                updated = payload.replace("\"is_ready\":false", "\"is_ready\":true").replace("\"is_ready\": false", "\"is_ready\": true");
            }
            ContentValues cv = new ContentValues();
            cv.put("payload", updated);
            db.update("chats", cv, "id = ?", new String[]{row.get("id")});
        }
    }

    // ========================= Groups =========================

    public synchronized HashMap<String, String> getGroupById(String groupId) {
        if (isBlank(groupId)) return null;
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("SELECT group_id, name, description, avatar_path, creator_id, status, created_at FROM groups WHERE group_id = ? LIMIT 1",
                    new String[]{groupId.trim()});
            return c.moveToFirst() ? rowToMap(c) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(c);
        }
    }

    public synchronized ArrayList<HashMap<String, String>> getAllGroups() {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("SELECT group_id, name, description, avatar_path, creator_id, status, created_at FROM groups ORDER BY created_at DESC", null);
            while (c.moveToNext()) list.add(rowToMap(c));
        } catch (Exception ignored) {
        } finally {
            closeQuietly(c);
        }
        return list;
    }

    public synchronized ArrayList<String> getGroupMembers(String groupId) {
        if (isBlank(groupId)) return new ArrayList<>();
        return queryStrings("SELECT member_id FROM group_members WHERE group_id = ? ORDER BY id", new String[]{groupId.trim()});
    }

    public synchronized ArrayList<String> getAcceptedGroupMembers(String groupId) {
        if (isBlank(groupId)) return new ArrayList<>();
        return queryStrings("SELECT member_id FROM group_members WHERE group_id = ? AND status = 'ACCEPTED' ORDER BY id", new String[]{groupId.trim()});
    }

    /**
     * Creates the group or updates its details. Members not yet listed are added: the creator as
     * ACCEPTED, the others as PENDING until their acceptance arrives; listed members keep their state.
     */
    public synchronized void createGroup(String groupId, String name, String description, String avatarPath,
                                         String creatorId, ArrayList<String> members, String status) {
        if (isBlank(groupId)) return;
        String gid = groupId.trim();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            if (name != null) cv.put("name", name);
            if (description != null) cv.put("description", description);
            if (avatarPath != null) cv.put("avatar_path", avatarPath);
            if (creatorId != null) cv.put("creator_id", storedId(creatorId));
            if (status != null) cv.put("status", status);
            if (getGroupById(gid) == null) {
                cv.put("group_id", gid);
                db.insert("groups", null, cv);
            } else if (cv.size() > 0) {
                db.update("groups", cv, "group_id = ?", new String[]{gid});
            }
            String creator = creatorId != null ? getRawStaticUUID(creatorId) : "";
            if (members != null) {
                for (String member : members) {
                    if (isBlank(member)) continue;
                    insertMemberIfMissing(db, gid, member, getRawStaticUUID(member).equals(creator) ? "ACCEPTED" : "PENDING");
                }
            }
            if (!creator.isEmpty()) insertMemberIfMissing(db, gid, creatorId, "ACCEPTED");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void insertMemberIfMissing(SQLiteDatabase db, String groupId, String memberId, String status) {
        String[] m = idArgs(memberId);
        if (exists("SELECT 1 FROM group_members WHERE group_id = ? AND (member_id = ? OR member_id = ?) LIMIT 1",
                new String[]{groupId, m[0], m[1]})) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("group_id", groupId);
        cv.put("member_id", storedId(memberId));
        cv.put("status", status);
        db.insert("group_members", null, cv);
    }

    /** A member added by this device is invited (PENDING) until the acceptance arrives. */
    public synchronized void addGroupMember(String groupId, String memberId) {
        addGroupMember(groupId, memberId, "PENDING");
    }

    public synchronized void addGroupMember(String groupId, String memberId, String status) {
        if (isBlank(groupId) || isBlank(memberId)) return;
        insertMemberIfMissing(getWritableDatabase(), groupId.trim(), memberId, status != null ? status : "PENDING");
    }

    public synchronized void updateGroupMemberStatus(String groupId, String memberId, String status) {
        if (isBlank(groupId) || isBlank(memberId) || status == null) return;
        String[] m = idArgs(memberId);
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        getWritableDatabase().update("group_members", cv, "group_id = ? AND (member_id = ? OR member_id = ?)",
                new String[]{groupId.trim(), m[0], m[1]});
    }

    public synchronized void removeGroupMember(String groupId, String memberId) {
        if (isBlank(groupId) || isBlank(memberId)) return;
        String[] m = idArgs(memberId);
        getWritableDatabase().delete("group_members", "group_id = ? AND (member_id = ? OR member_id = ?)",
                new String[]{groupId.trim(), m[0], m[1]});
    }

    public synchronized void updateGroupAvatarPath(String groupId, String path) {
        if (isBlank(groupId)) return;
        ContentValues cv = new ContentValues();
        cv.put("avatar_path", path);
        getWritableDatabase().update("groups", cv, "group_id = ?", new String[]{groupId.trim()});
    }

    public synchronized void updateGroupDescription(String groupId, String description) {
        if (isBlank(groupId)) return;
        ContentValues cv = new ContentValues();
        cv.put("description", description);
        getWritableDatabase().update("groups", cv, "group_id = ?", new String[]{groupId.trim()});
    }

    public synchronized void deleteGroup(String groupId) {
        if (isBlank(groupId)) return;
        String gid = groupId.trim();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("groups", "group_id = ?", new String[]{gid});
            db.delete("group_members", "group_id = ?", new String[]{gid});
            db.delete("chat_deliveries", "group_id = ?", new String[]{gid});
            db.delete("chats", "peer_id = ?", new String[]{gid});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The [MSG_REF] refs of the unread incoming messages of a group, newest first. */
    public synchronized ArrayList<String> getRecentGroupMessageRefs(String groupId, String myId, int limit) {
        ArrayList<String> refs = new ArrayList<>();
        if (isBlank(groupId) || isBlank(myId) || limit <= 0) return refs;
        String[] m = idArgs(myId);
        for (HashMap<String, String> row : queryChats("peer_id = ? AND " + INCOMING + " AND is_sent < 2",
                new String[]{groupId.trim(), m[0], m[1]}, "id DESC LIMIT " + limit)) {
            String ref = ChatTextHelper.extractMessageRef(row.get("payload"));
            if (!ref.isEmpty()) refs.add(ref);
        }
        return refs;
    }

    // chat_deliveries.state: 0 pending, 1 delivered, 2 read, 3 expired.

    public synchronized boolean hasGroupDeliveryRecords(long msgId) {
        return exists("SELECT 1 FROM chat_deliveries WHERE msg_id = ? LIMIT 1", new String[]{String.valueOf(msgId)});
    }

    public synchronized void ensureGroupDeliveryRecords(long msgId, String groupId, ArrayList<String> recipients) {
        if (msgId <= 0 || isBlank(groupId) || recipients == null) return;
        HashMap<String, String> row = getChatById(groupId, String.valueOf(msgId));
        String ref = row != null ? ChatTextHelper.extractMessageRef(row.get("payload")) : "";
        String now = utcNow();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String recipient : recipients) {
                if (isBlank(recipient)) continue;
                ContentValues cv = new ContentValues();
                cv.put("msg_id", msgId);
                cv.put("group_id", groupId.trim());
                cv.put("peer_id", getRawStaticUUID(recipient));
                cv.put("msg_ref", ref);
                cv.put("state", 0);
                cv.put("created_at", now);
                cv.put("updated_at", now);
                db.insertWithOnConflict("chat_deliveries", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized ArrayList<String> getPendingGroupDeliveryPeers(long msgId) {
        return queryStrings("SELECT peer_id FROM chat_deliveries WHERE msg_id = ? AND state = 0 ORDER BY id", new String[]{String.valueOf(msgId)});
    }

    /** Raises the delivery records of that reader for the given refs to the state, and the chat rows once every recipient reached it. */
    private void raiseGroupDeliveries(String groupId, String readerId, List<String> refs, int state) {
        SQLiteDatabase db = getWritableDatabase();
        String reader = getRawStaticUUID(readerId);
        String now = utcNow();
        for (String ref : refs) {
            if (isBlank(ref)) continue;
            ContentValues cv = new ContentValues();
            cv.put("state", state);
            cv.put("updated_at", now);
            db.update("chat_deliveries", cv, "group_id = ? AND peer_id = ? AND msg_ref = ? AND (state < ? OR state = 3)",
                    new String[]{groupId.trim(), reader, ref.trim(), String.valueOf(state)});
            for (String msgId : queryStrings("SELECT DISTINCT msg_id FROM chat_deliveries WHERE group_id = ? AND msg_ref = ?",
                    new String[]{groupId.trim(), ref.trim()})) {
                if (exists("SELECT 1 FROM chat_deliveries WHERE msg_id = ? AND (state < ? OR state = 3) LIMIT 1",
                        new String[]{msgId, String.valueOf(state)})) {
                    continue;
                }
                ContentValues chat = new ContentValues();
                chat.put("delivery_pending", 0);
                chat.put("is_sent", state);
                if (state >= 2) chat.put("read_at", now);
                db.update("chats", chat, "id = ? AND is_sent < ?", new String[]{msgId, String.valueOf(state)});
            }
        }
    }

    public synchronized void markGroupDeliveryDelivered(String groupId, String readerId, String ref) {
        if (isBlank(groupId) || isBlank(readerId) || isBlank(ref)) return;
        ArrayList<String> refs = new ArrayList<>();
        refs.add(ref);
        raiseGroupDeliveries(groupId, readerId, refs, 1);
    }

    public synchronized void markMyGroupMessagesReadByRefs(String groupId, String readerId, String myId, ArrayList<String> refs) {
        if (isBlank(groupId) || isBlank(readerId) || refs == null || refs.isEmpty()) return;
        if (!isBlank(myId) && getRawStaticUUID(readerId).equals(getRawStaticUUID(myId))) return;
        raiseGroupDeliveries(groupId, readerId, refs, 2);
    }

    public synchronized ArrayList<HashMap<String, String>> getExpiredGroupDeliveries(long cutoffMs) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("SELECT id, group_id, msg_id, peer_id FROM chat_deliveries WHERE state = 0 AND created_at < ? ORDER BY id",
                    new String[]{utcAt(cutoffMs)});
            while (c.moveToNext()) list.add(rowToMap(c));
        } catch (Exception ignored) {
        } finally {
            closeQuietly(c);
        }
        return list;
    }

    public synchronized boolean markGroupDeliveryExpired(long id) {
        ContentValues cv = new ContentValues();
        cv.put("state", 3);
        cv.put("updated_at", utcNow());
        return getWritableDatabase().update("chat_deliveries", cv, "id = ? AND state = 0", new String[]{String.valueOf(id)}) > 0;
    }

    // ========================= Statuses =========================

    private static final String STATUS_COLUMNS = "id, peer_id, payload, local_file_path, video_path, audio_path, image_path, start_vid_ms, start_aud_ms, has_video, created_at";

    /** Statuses of the last STATUS_EXPIRY_MS, oldest first. */
    public synchronized ArrayList<HashMap<String, String>> getActiveStatuses(String peerId) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        if (isBlank(peerId)) return list;
        String[] p = idArgs(peerId);
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("SELECT " + STATUS_COLUMNS + " FROM statuses WHERE " + CHAT_PEER_MATCH + " AND created_at >= ? ORDER BY created_at ASC",
                    new String[]{p[0], p[1], String.valueOf(System.currentTimeMillis() - STATUS_EXPIRY_MS)});
            while (c.moveToNext()) list.add(rowToMap(c));
        } catch (Exception ignored) {
        } finally {
            closeQuietly(c);
        }
        return list;
    }

    /**
     * One row per peer and created_at: a later save of the same slide fills in its file path and
     * payload. The newest MAX_ACTIVE_STATUS_SLIDES slides of a peer are kept.
     */
    public synchronized void saveSingleStatusSlide(String peerId, String filePath, long createdAt, boolean hasVideo, String payload) {
        if (isBlank(peerId)) return;
        SQLiteDatabase db = getWritableDatabase();
        String[] p = idArgs(peerId);
        String[] match = new String[]{p[0], p[1], String.valueOf(createdAt)};
        ContentValues cv = new ContentValues();
        cv.put("has_video", hasVideo ? 1 : 0);
        if (!isBlank(filePath)) {
            cv.put("local_file_path", filePath);
            cv.put(hasVideo ? "video_path" : "image_path", filePath);
        }
        if (payload != null) cv.put("payload", payload);
        if (db.update("statuses", cv, CHAT_PEER_MATCH + " AND created_at = ?", match) == 0) {
            cv.put("peer_id", storedId(peerId));
            cv.put("created_at", createdAt);
            db.insert("statuses", null, cv);
        }
        ArrayList<String[]> surplus = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT id, local_file_path, video_path, audio_path, image_path FROM statuses WHERE " + CHAT_PEER_MATCH
                    + " ORDER BY created_at DESC LIMIT -1 OFFSET " + MAX_ACTIVE_STATUS_SLIDES, p);
            while (c.moveToNext()) {
                surplus.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)});
            }
        } catch (Exception ignored) {
        } finally {
            closeQuietly(c);
        }
        for (String[] row : surplus) {
            db.delete("statuses", "id = ?", new String[]{row[0]});
            for (int i = 1; i < row.length; i++) deleteFileQuietly(row[i]);
        }
    }

    private ArrayList<String> statusFiles(String where, String[] args) {
        ArrayList<String> files = new ArrayList<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("SELECT peer_id, created_at, local_file_path, video_path, audio_path, image_path FROM statuses WHERE " + where, args);
            while (c.moveToNext()) {
                for (int i = 2; i < 6; i++) {
                    if (!c.isNull(i) && !c.getString(i).isEmpty()) files.add(c.getString(i));
                }
                files.add(new File(mContext.getFilesDir(), "thumb_status_" + getRawStaticUUID(c.getString(0)) + "_" + c.getLong(1) + ".jpg").getAbsolutePath());
            }
        } catch (Exception ignored) {
        } finally {
            closeQuietly(c);
        }
        return files;
    }

    public synchronized void deleteSingleStatusByTimestamp(String peerId, long createdAt) {
        if (isBlank(peerId)) return;
        String[] p = idArgs(peerId);
        String[] args = new String[]{p[0], p[1], String.valueOf(createdAt)};
        ArrayList<String> files = statusFiles(CHAT_PEER_MATCH + " AND created_at = ?", args);
        getWritableDatabase().delete("statuses", CHAT_PEER_MATCH + " AND created_at = ?", args);
        for (String f : files) deleteFileQuietly(f);
    }

    /**
     * Deletes statuses older than STATUS_EXPIRY_MS. Runs at most once per DISK_CLEAN_INTERVAL_MS
     * (getActiveStatuses filters by age anyway); the files go on the background executor.
     */
    public synchronized void cleanExpiredStatusesCaller() {
        long now = System.currentTimeMillis();
        if (now - lastDiskCleanTime < DISK_CLEAN_INTERVAL_MS) return;
        lastDiskCleanTime = now;
        String[] cutoff = new String[]{String.valueOf(now - STATUS_EXPIRY_MS)};
        final ArrayList<String> files = statusFiles("created_at < ?", cutoff);
        getWritableDatabase().delete("statuses", "created_at < ?", cutoff);
        if (!files.isEmpty()) {
            dbBgExecutor.execute(() -> {
                for (String f : files) deleteFileQuietly(f);
            });
        }
    }

    // ========================= Media =========================

    public synchronized void recordDownloadedMedia(String peerId, String fileName, String filePath, String fileType, long size) {
        if (isBlank(filePath)) return;
        ContentValues cv = new ContentValues();
        cv.put("peer_id", peerId != null ? storedId(peerId) : "");
        cv.put("file_name", fileName);
        cv.put("file_path", filePath);
        cv.put("file_type", fileType);
        cv.put("file_size", size);
        cv.put("downloaded_at", utcNow());
        getWritableDatabase().insertWithOnConflict("downloaded_media", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized ArrayList<HashMap<String, Object>> getDownloadedMediaForPeer(String peerId) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        if (isBlank(peerId)) return list;
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("SELECT id, peer_id, file_name, file_path, file_type, file_size, downloaded_at FROM downloaded_media WHERE "
                    + CHAT_PEER_MATCH + " ORDER BY id DESC", idArgs(peerId));
            while (c.moveToNext()) {
                HashMap<String, Object> item = new HashMap<>();
                item.put("id", c.getLong(0));
                item.put("peer_id", c.getString(1));
                item.put("file_name", c.getString(2));
                item.put("file_path", c.getString(3));
                item.put("file_type", c.getString(4));
                item.put("file_size", c.getLong(5));
                item.put("downloaded_at", c.getString(6));
                list.add(item);
            }
        } catch (Exception ignored) {
        } finally {
            closeQuietly(c);
        }
        return list;
    }

    public synchronized void deleteDownloadedMediaRecord(long id, String path) {
        if (path != null) {
            getWritableDatabase().delete("downloaded_media", "id = ? OR file_path = ?", new String[]{String.valueOf(id), path});
        } else {
            getWritableDatabase().delete("downloaded_media", "id = ?", new String[]{String.valueOf(id)});
        }
    }

    public synchronized ArrayList<HashMap<String, Object>> getMediaStorageUsagePerConversation() {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("SELECT peer_id, COUNT(*), SUM(file_size) FROM downloaded_media GROUP BY peer_id ORDER BY SUM(file_size) DESC", null);
            while (c.moveToNext()) {
                HashMap<String, Object> item = new HashMap<>();
                item.put("peer_id", c.getString(0));
                item.put("file_count", c.getInt(1));
                item.put("total_bytes", c.getLong(2));
                list.add(item);
            }
        } catch (Exception ignored) {
        } finally {
            closeQuietly(c);
        }
        return list;
    }

    public synchronized void saveMediaEncryption(String baseName, String mediaId, String secretHex) {
        if (isBlank(baseName) || isBlank(mediaId) || isBlank(secretHex)) return;
        ContentValues cv = new ContentValues();
        cv.put("file_name", baseName);
        cv.put("media_id", mediaId);
        cv.put("secret_hex", secretHex);
        cv.put("created_at", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("media_keys", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized HashMap<String, String> getMediaEncryption(String baseName) {
        if (isBlank(baseName)) return null;
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("SELECT media_id, secret_hex FROM media_keys WHERE file_name = ? LIMIT 1", new String[]{baseName});
            if (!c.moveToFirst()) return null;
            HashMap<String, String> map = new HashMap<>();
            map.put("media_id", c.getString(0));
            map.put("secret_hex", c.getString(1));
            return map;
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(c);
        }
    }

    // ========================= Whole database =========================

    public synchronized void wipeAllData() {
        String[] tables = {"peers", "chats", "statuses", "groups", "group_members", "chat_deliveries", "blacklist_hashes",
                "whitelist_hashes", "downloaded_media", "blocked_peers", "media_keys", "self_account_status", "call_logs", "local_reports"};
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String table : tables) db.delete(table, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
