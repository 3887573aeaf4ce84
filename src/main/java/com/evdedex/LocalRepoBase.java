/*
 * Opens an encrypted SQLCipher database using a key from LocalDbKeyManager. It defines the whole
 * local schema (peers, chats, statuses, groups, deliveries, hash lists, media, blocks, call logs,
 * reports) and offers helpers for call logs, local reports, the self-account block flag, peer
 * blocking, mute deadlines and two perceptual-hash lists. Schema upkeep is idempotent: onCreate,
 * onUpgrade and onOpen all run createAllTables, createAllIndexes and, except onCreate,
 * ensureAllColumns, so an older layout gains the current columns on each writable open. Peer ids
 * are normalized through getRawStaticUUID before writing, and most reads and deletes match both
 * that form and the id as given. Every helper from recordCallLog on is synchronized on the
 * instance, as are both database getters, so calls on one helper run one at a time.
 */
package com.evdedex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

/**
 * Abstract, so it is used through a subclass; it keeps the context and database key that the
 * constructor, migration and encryption helpers reuse.
 */
public abstract class LocalRepoBase extends SQLiteOpenHelper {
    /**
     * File name of the encrypted database, passed to super and used as the migration target.
     */
    protected static final String DATABASE_NAME = "EvdeDex_Vault_encrypted.db";
    /**
     * Older database file name, given to migrateIfNeeded as the migration source.
     */
    protected static final String DATABASE_NAME_LEGACY = "EvdeDex_Vault.db";
    /**
     * Raising this makes the open helper call onUpgrade, which here ignores the old and new
     * numbers and reruns the idempotent schema steps.
     */
    protected static final int DATABASE_VERSION = 30;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the long suffix on the last factor keeps the
     * product in long arithmetic.
     */
    public static final long PENDING_MESSAGE_EXPIRY_MS = 24 * 60 * 60 * 1000L;
    public static final int MAX_ACTIVE_STATUS_SLIDES = 10;
    /**
     * Same one-day span as the pending-message expiry, 86,400,000 ms.
     */
    public static final long STATUS_EXPIRY_MS = 24 * 60 * 60 * 1000L;

    /**
     * Kept so SecurityHelper.initContext can be called again before each encrypt or decrypt.
     */
    protected final Context mContext;
    /**
     * Same key handed to super, fetched again once super has returned so it can be stored and
     * passed to the migration.
     */
    protected final String mDbPassword;
    /**
     * Static, so all instances share one worker thread, and tasks submitted to it run one after
     * another in submission order.
     */
    protected static final ExecutorService dbBgExecutor = Executors.newSingleThreadExecutor();
    protected static long lastDiskCleanTime = 0;

    /**
     * Volatile so a thread on the unlocked fast path sees the write made inside the lock.
     */
    private static volatile boolean sSqlCipherLibsLoaded = false;
    private static final Object sSqlCipherLock = new Object();

    /**
     * Double-checked load: the first test skips the lock once the library is in, and the second
     * test under sSqlCipherLock stops two constructors racing past the first check from loading it
     * twice.
     */
    private static void loadSqlCipherLibs(Context context) {
        if (sSqlCipherLibsLoaded) return;
        synchronized (sSqlCipherLock) {
            if (!sSqlCipherLibsLoaded) {
                System.loadLibrary("sqlcipher");
                sSqlCipherLibsLoaded = true;
            }
        }
    }

    /**
     * Order matters here: super gets the key first, then the native library is loaded and
     * SecurityHelper is initialized, and migration runs last with the same key that super
     * received.
     */
    protected LocalRepoBase(Context context) {
        // A constructor cannot touch instance fields before super returns, so the key is fetched
        // inline here and fetched again on the next lines for mDbPassword.
        super(context, DATABASE_NAME, LocalDbKeyManager.getDbKey(context), null, DATABASE_VERSION, 0, null, null, true);
        this.mContext = context;
        loadSqlCipherLibs(mContext);
        this.mDbPassword = LocalDbKeyManager.getDbKey(mContext);
        SecurityHelper.initContext(mContext);

        // Auto-migrate unencrypted → SQLCipher if needed
        LocalDbMigrationHelper.migrateIfNeeded(mContext, DATABASE_NAME_LEGACY, DATABASE_NAME, mDbPassword);
    }

    /**
     * Overridden only to add synchronized, so opening the database uses the same monitor as the
     * synchronized data helpers below.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    /**
     * Returns "" for null. An id that starts with GRP_ in any case is returned trimmed and
     * otherwise unchanged, e.g. " grp_Ab " gives "grp_Ab". Any other id goes through
     * SecurityHelper and comes back lowercased and trimmed.
     */
    protected String getRawStaticUUID(String peerId) {
        if (peerId == null) return "";
        String normalized = peerId.trim();
        if (normalized.toUpperCase().startsWith("GRP_")) return normalized;
        return SecurityHelper.getRawStaticUUID(normalized).toLowerCase().trim();
    }

    /**
     * Write-ahead logging lets SQLite readers run while a writer is active; any failure to enable
     * it is swallowed, so the database still opens in its default journal mode.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        try {
            db.enableWriteAheadLogging();
        } catch (Throwable ignored) {}
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createAllTables(db);
        createAllIndexes(db);
    }

    /**
     * Static and idempotent: IF NOT EXISTS only creates tables that are missing and never alters
     * an existing one, which is why ensureAllColumns adds later columns separately. Id columns
     * declared COLLATE NOCASE make equality tests on them ignore ASCII case.
     */
    public static void createAllTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS peers (id TEXT PRIMARY KEY COLLATE NOCASE, name TEXT, phone TEXT, public_key TEXT, relay_token TEXT, type TEXT, avatar_ver INTEGER DEFAULT 0, status_ver INTEGER DEFAULT 0, status TEXT DEFAULT '0', identity_changed INTEGER DEFAULT 0, prev_public_key TEXT, identity_verified INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS chats (id INTEGER PRIMARY KEY AUTOINCREMENT, peer_id TEXT COLLATE NOCASE, sender_id TEXT COLLATE NOCASE, msg_type TEXT, payload TEXT, attachment_path TEXT, is_sent INTEGER DEFAULT 1, delivery_pending INTEGER DEFAULT 0, pending_expired INTEGER DEFAULT 0, is_edited INTEGER DEFAULT 0, auto_destroy_sec INTEGER DEFAULT 0, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, read_at TIMESTAMP, relay_file_id TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS statuses (id INTEGER PRIMARY KEY AUTOINCREMENT, peer_id TEXT COLLATE NOCASE, payload TEXT, local_file_path TEXT, video_path TEXT, audio_path TEXT, image_path TEXT, start_vid_ms INTEGER DEFAULT 0, start_aud_ms INTEGER DEFAULT 0, has_video INTEGER DEFAULT 0, created_at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS groups (group_id TEXT PRIMARY KEY COLLATE NOCASE, name TEXT, description TEXT DEFAULT '...', avatar_path TEXT, creator_id TEXT COLLATE NOCASE, status TEXT DEFAULT 'ACCEPTED', created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        db.execSQL("CREATE TABLE IF NOT EXISTS group_members (id INTEGER PRIMARY KEY AUTOINCREMENT, group_id TEXT COLLATE NOCASE, member_id TEXT COLLATE NOCASE, status TEXT DEFAULT 'ACCEPTED')");
        // One row per message and recipient; the unique index on (msg_id, peer_id) created in
        // createAllIndexes enforces that pairing.
        db.execSQL("CREATE TABLE IF NOT EXISTS chat_deliveries (id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER NOT NULL, group_id TEXT COLLATE NOCASE, peer_id TEXT COLLATE NOCASE, msg_ref TEXT, state INTEGER DEFAULT 0, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, updated_at TIMESTAMP)");
        // hash_hex is UNIQUE, so an insert with CONFLICT_REPLACE for a hex already present swaps
        // out the old row instead of failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS blacklist_hashes (id INTEGER PRIMARY KEY AUTOINCREMENT, hash_hex TEXT UNIQUE, hash_val INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS whitelist_hashes (id INTEGER PRIMARY KEY AUTOINCREMENT, hash_hex TEXT UNIQUE, hash_val INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS downloaded_media (id INTEGER PRIMARY KEY AUTOINCREMENT, peer_id TEXT COLLATE NOCASE, file_name TEXT, file_path TEXT UNIQUE, file_type TEXT, file_size INTEGER DEFAULT 0, downloaded_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        db.execSQL("CREATE TABLE IF NOT EXISTS blocked_peers (peer_id TEXT PRIMARY KEY COLLATE NOCASE, blocked_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        db.execSQL("CREATE TABLE IF NOT EXISTS media_keys (file_name TEXT PRIMARY KEY COLLATE NOCASE, media_id TEXT NOT NULL, secret_hex TEXT NOT NULL, created_at INTEGER DEFAULT 0)");
        // Meant to hold a single row with id 1; setSelfTempBlocked and isSelfTempBlocked both use
        // that fixed id.
        db.execSQL("CREATE TABLE IF NOT EXISTS self_account_status (id INTEGER PRIMARY KEY, is_temp_blocked INTEGER DEFAULT 0, unblock_at_ms INTEGER DEFAULT 0, reason TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS call_logs (id INTEGER PRIMARY KEY AUTOINCREMENT, peer_id TEXT COLLATE NOCASE, call_type TEXT, direction TEXT, duration_sec INTEGER DEFAULT 0, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        // report_uuid is UNIQUE, which is what lets saveOrUpdateLocalReport overwrite an existing
        // report by uuid.
        db.execSQL("CREATE TABLE IF NOT EXISTS local_reports (id INTEGER PRIMARY KEY AUTOINCREMENT, report_uuid TEXT UNIQUE, role TEXT, peer_id TEXT COLLATE NOCASE, topic TEXT, status TEXT, screenshot_path TEXT, deadline_at TEXT, notes TEXT, appeal_text TEXT, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
    }

    /**
     * All statements share one try, so the first one that throws stops the rest for this call and
     * the error is swallowed; the next open tries again.
     */
    public static void createAllIndexes(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_chats_peer_id ON chats(peer_id COLLATE NOCASE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_chats_sender_id ON chats(sender_id COLLATE NOCASE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_chats_is_sent ON chats(is_sent)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_chats_delivery_pending ON chats(delivery_pending)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_chats_pending_expired ON chats(pending_expired, delivery_pending)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_chats_relay_file_id ON chats(relay_file_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_statuses_peer_id ON statuses(peer_id COLLATE NOCASE, created_at)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_group_members_gid ON group_members(group_id COLLATE NOCASE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_chat_deliveries_msg ON chat_deliveries(msg_id, state)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_chat_deliveries_ref ON chat_deliveries(group_id COLLATE NOCASE, msg_ref, state)");
            // A unique index cannot be built while duplicate (msg_id, peer_id) pairs exist, so in
            // that state this statement throws and the indexes after it are skipped for this call.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_chat_deliveries_msg_peer ON chat_deliveries(msg_id, peer_id COLLATE NOCASE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_peers_type ON peers(type)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_downloaded_media_peer ON downloaded_media(peer_id COLLATE NOCASE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_blocked_peers_id ON blocked_peers(peer_id COLLATE NOCASE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_call_logs_peer ON call_logs(peer_id COLLATE NOCASE, created_at)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_local_reports_uuid ON local_reports(report_uuid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_blacklist_hashes_val ON blacklist_hashes(hash_val)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_whitelist_hashes_val ON whitelist_hashes(hash_val)");
        } catch (Exception ignored) {}
    }

    /**
     * Adds every column that later schema versions introduced and backfills delivery flags.
     * Called from both onOpen() and onUpgrade().
     */
    public static void ensureAllColumns(SQLiteDatabase db) {
        // Skipped on a read-only handle because ALTER TABLE and UPDATE would fail there.
        if (db == null || db.isReadOnly()) return;
        // Both delivery columns must exist before the two UPDATE statements below can refer to
        // them.
        addColumnIfMissingStatic(db, "chats", "is_sent", "INTEGER DEFAULT 1");
        addColumnIfMissingStatic(db, "chats", "delivery_pending", "INTEGER DEFAULT 0");
        // Backfill run on every open, in this order: a row with is_sent 0 first gets
        // delivery_pending 1, and then the next statement sets that row's is_sent to 1. A row
        // (is_sent 0, delivery_pending 0) ends as (1, 1), and the reverse order would leave it
        // unchanged.
        db.execSQL("UPDATE chats SET delivery_pending = 1 WHERE is_sent = 0");
        db.execSQL("UPDATE chats SET is_sent = 1 WHERE delivery_pending = 1 AND is_sent < 1");
        addColumnIfMissingStatic(db, "chats", "pending_expired", "INTEGER DEFAULT 0");
        // Rows whose pending_expired is NULL are set to 0 so they match the column default.
        db.execSQL("UPDATE chats SET pending_expired = 0 WHERE pending_expired IS NULL");
        addColumnIfMissingStatic(db, "chats", "is_edited", "INTEGER DEFAULT 0");
        addColumnIfMissingStatic(db, "chats", "auto_destroy_sec", "INTEGER DEFAULT 0");
        addColumnIfMissingStatic(db, "group_members", "status", "TEXT DEFAULT 'ACCEPTED'");
        addColumnIfMissingStatic(db, "peers", "avatar_ver", "INTEGER DEFAULT 0");
        addColumnIfMissingStatic(db, "peers", "status_ver", "INTEGER DEFAULT 0");
        addColumnIfMissingStatic(db, "peers", "status", "TEXT DEFAULT '0'");
        addColumnIfMissingStatic(db, "peers", "relay_token", "TEXT");
        addColumnIfMissingStatic(db, "peers", "identity_changed", "INTEGER DEFAULT 0");
        addColumnIfMissingStatic(db, "peers", "prev_public_key", "TEXT");
        
        addColumnIfMissingStatic(db, "peers", "identity_verified", "INTEGER DEFAULT 0");
        addColumnIfMissingStatic(db, "peers", "muted_until", "INTEGER DEFAULT 0");
        addColumnIfMissingStatic(db, "chats", "read_at", "TIMESTAMP");
        addColumnIfMissingStatic(db, "chats", "relay_file_id", "TEXT");
        addColumnIfMissingStatic(db, "groups", "status", "TEXT DEFAULT 'ACCEPTED'");
        addColumnIfMissingStatic(db, "groups", "description", "TEXT DEFAULT '...'");
        addColumnIfMissingStatic(db, "groups", "muted_until", "INTEGER DEFAULT 0");
        addColumnIfMissingStatic(db, "statuses", "video_path", "TEXT");
        addColumnIfMissingStatic(db, "statuses", "audio_path", "TEXT");
        addColumnIfMissingStatic(db, "statuses", "image_path", "TEXT");
        addColumnIfMissingStatic(db, "statuses", "start_vid_ms", "INTEGER DEFAULT 0");
        addColumnIfMissingStatic(db, "statuses", "start_aud_ms", "INTEGER DEFAULT 0");
        addColumnIfMissingStatic(db, "statuses", "has_video", "INTEGER DEFAULT 0");
    }

    /**
     * The SELECT with LIMIT 0 returns column names without reading any rows. If the probe throws,
     * the ALTER is tried directly and any failure, such as a duplicate column, is ignored. The
     * table and column names are joined straight into the SQL, so only fixed identifiers can go
     * here.
     */
    private static void addColumnIfMissingStatic(SQLiteDatabase db, String table, String column, String colType) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
            if (cursor != null) {
                if (cursor.getColumnIndex(column) == -1) {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + colType);
                }
            }
        } catch (Exception ignored) {
            try { db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + colType); } catch (Throwable ignored2) {}
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored2) {}
            }
        }
    }

    /**
     * Instance-level entry point that simply runs the static index builder.
     */
    protected void createIndexes(SQLiteDatabase db) {
        createAllIndexes(db);
    }

    /**
     * Works the same way as the static variant but checks for a null or read-only handle itself,
     * because it has no caller that has already done so.
     */
    protected void addColumnIfMissing(SQLiteDatabase db, String table, String column, String colType) {
        if (db == null || db.isReadOnly()) return;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
            if (cursor != null) {
                if (cursor.getColumnIndex(column) == -1) {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + colType);
                }
            }
        } catch (Exception ignored) {
            try { db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + colType); } catch (Throwable ignored2) {}
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored2) {}
            }
        }
    }

    /**
     * Runs after every successful open, even when the version has not changed. Columns are added
     * first, then missing tables and indexes are created, and finally the pinned_chats table is
     * dropped if it still exists.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // On a read-only open the database is returned as it is, with no schema work done.
        if (db == null || db.isReadOnly()) return;

        // Add any missing columns even when onUpgrade() did not run.
        ensureAllColumns(db);

        // Idempotent tasks
        createAllTables(db);
        createAllIndexes(db);
        try { db.execSQL("DROP TABLE IF EXISTS pinned_chats"); } catch (Throwable ignored) {}
    }

    /**
     * oldVersion and newVersion are not consulted; the same idempotent steps bring any older
     * layout up to date.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db == null || db.isReadOnly()) return;
        ensureAllColumns(db);
        createAllTables(db);
        createAllIndexes(db);
    }

    // ========================= Call logs =========================
    public synchronized void recordCallLog(String peerId, String callType, String direction, int durationSec) {
        if (peerId == null || peerId.trim().isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        String rawPeer = getRawStaticUUID(peerId);
        ContentValues cv = new ContentValues();
        cv.put("peer_id", rawPeer);
        cv.put("call_type", callType != null ? callType : "VOICE");
        cv.put("direction", direction != null ? direction : "OUTGOING");
        // Negative durations are clamped, e.g. -5 is stored as 0.
        cv.put("duration_sec", Math.max(0, durationSec));
        // created_at is written explicitly in UTC as yyyy-MM-dd HH:mm:ss, the same shape SQLite's
        // CURRENT_TIMESTAMP produces, so rows that used the default and rows written here compare
        // and sort alike as text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        cv.put("created_at", sdf.format(new Date()));
        db.insert("call_logs", null, cv);
    }

    /**
     * Returns newest first by row id. A null id gives an empty list, and a query error gives
     * whatever rows were read before it, possibly none.
     */
    public synchronized ArrayList<HashMap<String, Object>> getCallLogsForPeer(String peerId) {
        ArrayList<HashMap<String, Object>> logs = new ArrayList<>();
        if (peerId == null) return logs;
        SQLiteDatabase db = getReadableDatabase();
        String rawPeer = getRawStaticUUID(peerId);
        Cursor cursor = null;
        try {
            // Match both the raw UUID and the id as given
            String q = "SELECT id, call_type, direction, duration_sec, created_at FROM call_logs WHERE peer_id = ? OR peer_id = ? COLLATE NOCASE ORDER BY id DESC";
            cursor = db.rawQuery(q, new String[]{rawPeer, peerId});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    HashMap<String, Object> item = new HashMap<>();
                    item.put("id", cursor.getLong(0));
                    item.put("call_type", cursor.getString(1));
                    item.put("direction", cursor.getString(2));
                    item.put("duration_sec", cursor.getInt(3));
                    item.put("created_at", cursor.getString(4));
                    logs.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) {}
            }
        }
        return logs;
    }

    // Per-peer call statistics in a single query
    public synchronized HashMap<String, HashMap<String, Object>> getCallSummaryMap() {
        HashMap<String, HashMap<String, Object>> summaryMap = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            String q = "SELECT peer_id, COUNT(*) as total_calls, MAX(id) as last_id, MAX(created_at) as last_call_time " +
                       "FROM call_logs GROUP BY peer_id COLLATE NOCASE";
            cursor = db.rawQuery(q, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String pId = cursor.getString(0);
                    int total = cursor.getInt(1);
                    long lastId = cursor.getLong(2);
                    String lastTime = cursor.getString(3);
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("total_calls", total);
                    map.put("last_id", lastId);
                    map.put("last_time", lastTime);
                    summaryMap.put(pId.toLowerCase().trim(), map);
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) {}
            }
        }
        return summaryMap;
    }

    /**
     * Deletes rows stored under either the normalized or the given form of the id.
     */
    public synchronized void deleteCallLogsForPeer(String peerId) {
        if (peerId == null) return;
        SQLiteDatabase db = getWritableDatabase();
        db.delete("call_logs", "peer_id = ? OR peer_id = ? COLLATE NOCASE", new String[]{getRawStaticUUID(peerId), peerId});
    }

    /**
     * All deletes share one transaction: if any delete throws, endTransaction runs without the
     * success mark, every delete in the batch is rolled back, and the exception reaches the
     * caller.
     */
    public synchronized void deleteMultipleCallLogs(List<String> peerIds) {
        if (peerIds == null || peerIds.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String pId : peerIds) {
                db.delete("call_logs", "peer_id = ? OR peer_id = ? COLLATE NOCASE", new String[]{getRawStaticUUID(pId), pId});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void clearAllCallLogs() {
        getWritableDatabase().delete("call_logs", null, null);
    }

    // ========================= Local reports =========================
    public synchronized void saveOrUpdateLocalReport(String reportUuid, String role, String peerId, String topic,
                                                    String status, String screenshotPath, String deadlineAt,
                                                    String notes, String appealText) {
        // A blank or null uuid writes nothing. Because report_uuid is UNIQUE, CONFLICT_REPLACE
        // deletes the old row and inserts a new one, so a resaved report gets a new id and a new
        // default created_at and moves to the top of getAllLocalReports.
        if (reportUuid == null || reportUuid.trim().isEmpty()) return;
        // SecurityHelper must be initialized with a context before encrypt is called below.
        com.evdedex.SecurityHelper.initContext(mContext);
        SQLiteDatabase db = getWritableDatabase();
        // A null peer is stored as "", the same value getRawStaticUUID returns for null.
        String rawPeer = peerId != null ? getRawStaticUUID(peerId) : "";
        ContentValues cv = new ContentValues();
        cv.put("report_uuid", reportUuid.trim());
        cv.put("role", role != null ? role : "REPORTER");
        cv.put("peer_id", rawPeer);
        cv.put("topic", topic != null ? topic : "Illegal Content Report");
        cv.put("status", status != null ? status : "PENDING");
        cv.put("screenshot_path", screenshotPath != null ? screenshotPath : "");
        cv.put("deadline_at", deadlineAt != null ? deadlineAt : "");
        // Text fields are stored encrypted
        cv.put("notes", com.evdedex.SecurityHelper.encrypt(notes != null ? notes : ""));
        cv.put("appeal_text", com.evdedex.SecurityHelper.encrypt(appealText != null ? appealText : ""));
        db.insertWithOnConflict("local_reports", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Newest id first. notes and appeal_text are decrypted, while the other columns are returned
     * as stored. On a query error the list holds whatever was read before it.
     */
    public synchronized ArrayList<HashMap<String, String>> getAllLocalReports() {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        com.evdedex.SecurityHelper.initContext(mContext);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT report_uuid, role, peer_id, topic, status, screenshot_path, deadline_at, notes, appeal_text, created_at " +
                    "FROM local_reports ORDER BY id DESC", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    HashMap<String, String> item = new HashMap<>();
                    item.put("report_uuid", cursor.getString(0));
                    item.put("role", cursor.getString(1));
                    item.put("peer_id", cursor.getString(2));
                    item.put("topic", cursor.getString(3));
                    item.put("status", cursor.getString(4));
                    item.put("screenshot_path", cursor.getString(5));
                    item.put("deadline_at", cursor.getString(6));
                    // Decrypt text fields
                    item.put("notes", com.evdedex.SecurityHelper.decrypt(cursor.getString(7)));
                    item.put("appeal_text", com.evdedex.SecurityHelper.decrypt(cursor.getString(8)));
                    item.put("created_at", cursor.getString(9));
                    list.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) {}
            }
        }
        return list;
    }

    /**
     * Returns null both when no report has the uuid and when the query fails; the uuid is matched
     * exactly and is not trimmed, unlike on save.
     */
    public synchronized HashMap<String, String> getLocalReportByUuid(String reportUuid) {
        if (reportUuid == null) return null;
        com.evdedex.SecurityHelper.initContext(mContext);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        HashMap<String, String> item = null;
        try {
            cursor = db.rawQuery("SELECT report_uuid, role, peer_id, topic, status, screenshot_path, deadline_at, notes, appeal_text, created_at " +
                    "FROM local_reports WHERE report_uuid = ? LIMIT 1", new String[]{reportUuid});
            if (cursor != null && cursor.moveToFirst()) {
                item = new HashMap<>();
                item.put("report_uuid", cursor.getString(0));
                item.put("role", cursor.getString(1));
                item.put("peer_id", cursor.getString(2));
                item.put("topic", cursor.getString(3));
                item.put("status", cursor.getString(4));
                item.put("screenshot_path", cursor.getString(5));
                item.put("deadline_at", cursor.getString(6));
                // Decrypt text fields
                item.put("notes", com.evdedex.SecurityHelper.decrypt(cursor.getString(7)));
                item.put("appeal_text", com.evdedex.SecurityHelper.decrypt(cursor.getString(8)));
                item.put("created_at", cursor.getString(9));
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) {}
            }
        }
        return item;
    }

    // ========================= Self account block =========================
    public synchronized void setSelfTempBlocked(long unblockTimestampMs, String reason) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", 1); 
        cv.put("is_temp_blocked", 1);
        cv.put("unblock_at_ms", unblockTimestampMs);
        cv.put("reason", reason != null ? reason : "Account suspended by moderator.");
        db.insertWithOnConflict("self_account_status", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A block counts as active while now is before unblock_at_ms. An unblock_at_ms of 0 never
     * expires. For example, unblockAt 1000 with a clock of 2000 clears the row and returns false,
     * while unblockAt 0 keeps returning true until clearSelfTempBlock runs.
     */
    public synchronized boolean isSelfTempBlocked() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT is_temp_blocked, unblock_at_ms FROM self_account_status WHERE id = 1 LIMIT 1", null);
            if (cursor != null && cursor.moveToFirst()) {
                int isBlocked = cursor.getInt(0);
                long unblockAt = cursor.getLong(1);
                if (isBlocked == 1) {
                    // Expired block: clear it
                    if (System.currentTimeMillis() >= unblockAt && unblockAt > 0L) {
                        // Clearing is done here, on the first read after expiry; the nested call
                        // re-enters the same monitor, which Java allows.
                        clearSelfTempBlock();
                        return false;
                    }
                    return true;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) {}
            }
        }
        return false;
    }

    /**
     * This is an UPDATE, so when no row with id 1 exists yet nothing is written.
     */
    public synchronized void clearSelfTempBlock() {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("is_temp_blocked", 0);
        cv.put("unblock_at_ms", 0);
        cv.put("reason", "");
        db.update("self_account_status", cv, "id = 1", null);
    }

    /**
     * Ids of zero or below return false without a query. If no row exists or the query fails, the
     * result is false. A payload that decrypts to null still counts as existing, while one
     * containing either placeholder text counts as gone.
     */
    public synchronized boolean isMessageExistsById(long msgId) {
        if (msgId <= 0) return false;
        com.evdedex.SecurityHelper.initContext(mContext);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT payload FROM chats WHERE id = ? LIMIT 1", new String[]{String.valueOf(msgId)});
            if (cursor != null && cursor.moveToFirst()) {
                String rawPayload = cursor.getString(0);
                String payload = com.evdedex.SecurityHelper.decrypt(rawPayload);
                if (payload == null) return true;
                // Deleted and auto-destroyed placeholders count as gone
                if (payload.contains("Deleted Message") || payload.contains("Auto Destroy")) {
                    return false;
                }
                return true;
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) {}
            }
        }
        return false;
    }

    // ========================= Blocked peers =========================
    public synchronized void blockPeer(String peerId) {
        if (peerId == null || peerId.trim().isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        String rawPeer = getRawStaticUUID(peerId);
        ContentValues cv = new ContentValues();
        cv.put("peer_id", rawPeer);
        db.insertWithOnConflict("blocked_peers", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void unblockPeer(String peerId) {
        if (peerId == null || peerId.trim().isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        // peer_id is declared NOCASE, so both comparisons ignore case without an explicit COLLATE.
        db.delete("blocked_peers", "peer_id = ? OR peer_id = ?", new String[]{getRawStaticUUID(peerId), peerId});
    }

    /**
     * getCount on the LIMIT 1 result is 0 or 1. Any query error is reported as not blocked.
     */
    public synchronized boolean isPeerBlocked(String peerId) {
        if (peerId == null || peerId.trim().isEmpty()) return false;
        SQLiteDatabase db = getReadableDatabase();
        String rawPeer = getRawStaticUUID(peerId);
        Cursor cursor = null;
        try {
            // Match both the raw UUID and the id as given
            cursor = db.rawQuery("SELECT peer_id FROM blocked_peers WHERE peer_id = ? OR peer_id = ? LIMIT 1", new String[]{rawPeer, peerId});
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Ids beginning with GRP_ update the groups table by the trimmed id; all others update peers
     * by either the normalized or the given id. Negative times become 0. Because this is an
     * UPDATE, an id with no row is silently ignored.
     */
    public synchronized void setMuteUntil(String id, long mutedUntilMs) {
        if (id == null || id.trim().isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        boolean isGroup = id.toUpperCase().startsWith("GRP_");
        ContentValues cv = new ContentValues();
        cv.put("muted_until", Math.max(0, mutedUntilMs));
        
        if (isGroup) {
            String rawId = id.trim();
            db.update("groups", cv, "group_id = ? COLLATE NOCASE", new String[]{rawId});
        } else {
            String rawPeer = getRawStaticUUID(id);
            db.update("peers", cv, "id = ? OR id = ? COLLATE NOCASE", new String[]{rawPeer, id});
        }
    }

    /**
     * Returns 0 for blank ids, missing rows and errors. An expired deadline is cleared lazily: for
     * example, mutedUntil 5000 read at time 6000 writes 0 back through setMuteUntil and returns 0.
     */
    public synchronized long getMuteUntil(String id) {
        if (id == null || id.trim().isEmpty()) return 0L;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            boolean isGroup = id.toUpperCase().startsWith("GRP_");
            long mutedUntil = 0L;
            if (isGroup) {
                String rawId = id.trim();
                cursor = db.rawQuery("SELECT muted_until FROM groups WHERE group_id = ? COLLATE NOCASE LIMIT 1", new String[]{rawId});
                if (cursor != null && cursor.moveToFirst()) {
                    mutedUntil = cursor.getLong(0);
                }
            } else {
                String rawPeer = getRawStaticUUID(id);
                cursor = db.rawQuery("SELECT muted_until FROM peers WHERE id = ? OR id = ? COLLATE NOCASE LIMIT 1", new String[]{rawPeer, id});
                if (cursor != null && cursor.moveToFirst()) {
                    mutedUntil = cursor.getLong(0);
                }
            }
            
            // Lazy auto-cleanup: if expired mute exists, clear it and return 0 silently
            if (mutedUntil > 0L && mutedUntil <= System.currentTimeMillis()) {
                // Re-enters the same monitor to write the cleared value. The write runs while this
                // method's cursor is still open; the cursor is closed in finally.
                setMuteUntil(id, 0L);
                return 0L;
            }
            return Math.max(0L, mutedUntil);
        } catch (Exception ignored) {
            return 0L;
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * getMuteUntil already returns 0 for expired or missing mutes, so only a future deadline makes
     * this true.
     */
    public synchronized boolean isMuted(String id) {
        return getMuteUntil(id) > System.currentTimeMillis();
    }

    /**
     * Ids are lowercased and trimmed, so callers should lowercase an id before checking
     * membership; null and empty ids are skipped.
     */
    public synchronized HashSet<String> getBlockedPeerIds() {
        HashSet<String> set = new HashSet<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT peer_id FROM blocked_peers", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String pId = cursor.getString(0);
                    if (pId != null && !pId.isEmpty()) {
                        set.add(pId.toLowerCase().trim());
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) {}
            }
        }
        return set;
    }

    /**
     * A null or empty list returns at once and leaves the stored list unchanged rather than
     * emptying it. The delete and inserts share one transaction, so if any step throws, the error
     * is swallowed and the previous list stays.
     */
    public synchronized void replaceBlacklistHashes(java.util.List<Long> hashes) {
        if (hashes == null || hashes.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("blacklist_hashes", null, null);
            for (Long h : hashes) {
                // Zero is skipped because the reader treats 0 as a missing value.
                if (h == null || h == 0L) continue;
                ContentValues cv = new ContentValues();
                // Both the hex and the numeric form are stored so that either column can be used
                // to match or recover the value.
                cv.put("hash_hex", PerceptualHashEngine.hashToHex(h));
                cv.put("hash_val", h);
                db.insertWithOnConflict("blacklist_hashes", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Matches on either column, so a row whose numeric value is missing is still removed through
     * its hex form.
     */
    public synchronized void removeSingleBlacklistHash(long hashVal) {
        if (hashVal == 0L) return;
        SQLiteDatabase db = getWritableDatabase();
        db.delete("blacklist_hashes", "hash_val = ? OR hash_hex = ?", new String[]{String.valueOf(hashVal), PerceptualHashEngine.hashToHex(hashVal)});
    }

    /**
     * On Android, getLong returns 0 for a NULL column, so a row without hash_val falls back to
     * parsing hash_hex. Values that are still 0 afterwards are dropped.
     */
    public synchronized ArrayList<Long> getBlacklistHashes() {
        ArrayList<Long> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT hash_val, hash_hex FROM blacklist_hashes", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long val = cursor.getLong(0);
                    // Fall back to the hex column when the numeric value is missing
                    if (val == 0L) {
                        String hex = cursor.getString(1);
                        val = PerceptualHashEngine.hexToHash(hex);
                    }
                    if (val != 0L) {
                        list.add(val);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) {}
            }
        }
        return list;
    }

    /**
     * Same replace-all behaviour as the blacklist: an empty list is ignored, zero entries are
     * skipped, and a failure rolls back to the previous list.
     */
    public synchronized void replaceWhitelistHashes(java.util.List<Long> hashes) {
        if (hashes == null || hashes.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("whitelist_hashes", null, null);
            for (Long h : hashes) {
                if (h == null || h == 0L) continue;
                ContentValues cv = new ContentValues();
                cv.put("hash_hex", PerceptualHashEngine.hashToHex(h));
                cv.put("hash_val", h);
                db.insertWithOnConflict("whitelist_hashes", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Because hash_hex is UNIQUE, adding a value already present replaces its row instead of
     * creating a duplicate.
     */
    public synchronized void addSingleWhitelistHash(long hashVal) {
        if (hashVal == 0L) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("hash_hex", PerceptualHashEngine.hashToHex(hashVal));
        cv.put("hash_val", hashVal);
        db.insertWithOnConflict("whitelist_hashes", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void removeSingleWhitelistHash(long hashVal) {
        if (hashVal == 0L) return;
        SQLiteDatabase db = getWritableDatabase();
        db.delete("whitelist_hashes", "hash_val = ? OR hash_hex = ?", new String[]{String.valueOf(hashVal), PerceptualHashEngine.hashToHex(hashVal)});
    }

    /**
     * Reads the same way as the blacklist: hex is the fallback when hash_val is missing, and zeros
     * are dropped.
     */
    public synchronized ArrayList<Long> getWhitelistHashes() {
        ArrayList<Long> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT hash_val, hash_hex FROM whitelist_hashes", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long val = cursor.getLong(0);
                    // Fall back to the hex column when the numeric value is missing
                    if (val == 0L) {
                        String hex = cursor.getString(1);
                        val = PerceptualHashEngine.hexToHash(hex);
                    }
                    if (val != 0L) {
                        list.add(val);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) {}
            }
        }
        return list;
    }
}
