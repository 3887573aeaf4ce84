/*
 * Copies data once from a plain SQLite database into a SQLCipher database opened with the given
 * password. migrateIfNeeded acts only when the plain file exists and the encrypted one does not.
 * doMigrate opens the plain file read-only and creates the encrypted file through SchemaHelper,
 * which builds the schema with LocalRepoBase. copyAllTables and copyTable then copy every row,
 * after which the plain file is renamed to ".legacy". On failure the partial encrypted file is
 * deleted and the plain file is renamed to ".legacy_failed". A static lock and a volatile flag
 * keep concurrent callers from migrating twice.
 */
package com.evdedex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

/**
 * Migrasi awal dari database SQLite biasa ke SQLCipher.
 *
 * - Baca data dari DB lama (plain SQLite)
 * - Buat DB SQLCipher baru
 * - Salin semua tabel + data
 * - Rename DB lama ke ".legacy"
 */
public class LocalDbMigrationHelper {
    private static final String TAG = "LocalDbMigrationHelper";
    private static final Object sLock = new Object();
    /**
     * Volatile because it is read outside the lock in the fast path.
     */
    private static volatile boolean sIsMigrating = false;

    public static void migrateIfNeeded(Context context, String plainDbName, String encryptedDbName, String password) {
        File plainDb = context.getDatabasePath(plainDbName);
        File encDb = context.getDatabasePath(encryptedDbName);

        // Returns at once when there is no plain file or the encrypted file exists. While another
        // thread is migrating, the empty synchronized block below waits for it to release the
        // lock.
        if ((!plainDb.exists() || encDb.exists()) && !sIsMigrating) return;

        // Kalau sudah ada proses migrasi, tunggu sampai selesai sebelum kembali
        if (sIsMigrating) { synchronized (sLock) { } return; }

        // The checks are repeated under the lock because another thread may have finished
        // migrating after the unlocked check.
        synchronized (sLock) {
            // Double check setelah acquire lock
            if (!plainDb.exists() || encDb.exists() || sIsMigrating) return;
            sIsMigrating = true;

            try {
                Log.i(TAG, "Memulai migrasi database plain -> SQLCipher");
                doMigrate(context, plainDb, encDb, password);
                Log.i(TAG, "Migrasi database selesai");
            } catch (Exception e) {
                Log.e(TAG, "Migrasi database gagal, menggunakan database baru", e);
                // Pastikan DB terenkripsi parsial dihapus agar tidak menyisakan file korup
                if (encDb.exists() && !encDb.delete()) {
                    Log.w(TAG, "Gagal menghapus file DB terenkripsi parsial");
                }
                // Mark sebagai selesai agar tidak loop — rename plain DB ke .legacy_failed
                // supaya DB baru bisa dibuat di app startup berikutnya
                File failed = new File(plainDb.getAbsolutePath() + ".legacy_failed");
                // Renaming the plain file makes the entry check fail next time, so migration is
                // not retried; its data stays in the renamed file.
                if (!plainDb.renameTo(failed)) {
                    Log.w(TAG, "Gagal rename DB lama");
                }
            } finally {
                // The flag is cleared in finally so waiting or later callers are never left
                // skipping.
                sIsMigrating = false;
            }
        }
    }

    private static void doMigrate(Context context, File plainDb, File encDb, String password) throws Exception {
        SQLiteDatabase plain = null;
        net.zetetic.database.sqlcipher.SQLiteDatabase enc = null;
        try {
            plain = SQLiteDatabase.openDatabase(plainDb.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);

            // Only the file name is passed; getDatabasePath put encDb in the app database
            // directory where the helper resolves names.
            SchemaHelper helper = new SchemaHelper(context, encDb.getName(), password);
            // The first writable open creates the file and runs onCreate, then onOpen, so the
            // schema exists before copying.
            enc = helper.getWritableDatabase();

            copyAllTables(plain, enc);

            // Closes the encrypted database before renaming; setting enc to null stops finally
            // from closing it twice.
            enc.close();
            enc = null;
            helper.close();

            // Rename old DB
            File backup = new File(plainDb.getAbsolutePath() + ".legacy");
            // A failed rename is only logged; the encrypted file now exists, so the migration
            // still counts as done.
            if (!plainDb.renameTo(backup)) {
                Log.w(TAG, "Gagal rename DB lama ke .legacy");
            }

            // Hapus file SQLite terkait
            deleteIfExists(new File(plainDb.getAbsolutePath() + "-wal"));
            // Journal side files keep the original name after the rename, so they are removed
            // separately.
            deleteIfExists(new File(plainDb.getAbsolutePath() + "-shm"));
            deleteIfExists(new File(plainDb.getAbsolutePath() + "-journal"));
        } finally {
            if (enc != null) {
                try { enc.close(); } catch (Throwable ignored) {}
            }
            if (plain != null) {
                try { plain.close(); } catch (Throwable ignored) {}
            }
        }
    }

    private static void copyAllTables(SQLiteDatabase plain, net.zetetic.database.sqlcipher.SQLiteDatabase enc) {
        Cursor tables = null;
        try {
            // Lists every table except android_metadata, which the platform maintains itself.
            tables = plain.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN ('android_metadata')",
                null
            );
            while (tables.moveToNext()) {
                String table = tables.getString(0);
                copyTable(plain, enc, table);
            }
        } finally {
            if (tables != null) try { tables.close(); } catch (Throwable ignored) {}
        }
    }

    private static void copyTable(SQLiteDatabase plain, net.zetetic.database.sqlcipher.SQLiteDatabase enc, String table) {
        List<String> columns = new ArrayList<>();
        Cursor cols = null;
        try {
            // Column 1 of table_info holds the column name.
            cols = plain.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (cols.moveToNext()) {
                columns.add(cols.getString(1));
            }
        } finally {
            if (cols != null) try { cols.close(); } catch (Throwable ignored) {}
        }

        // A table with no reported columns is skipped.
        if (columns.isEmpty()) return;

        Cursor rows = null;
        try {
            rows = plain.query(table, null, null, null, null, null, null);
            if (rows == null) return;

            while (rows.moveToNext()) {
                ContentValues cv = new ContentValues();
                for (String col : columns) {
                    // A column missing from the result set is copied as NULL rather than failing
                    // the row.
                    int idx = rows.getColumnIndex(col);
                    if (idx < 0 || rows.isNull(idx)) {
                        cv.putNull(col);
                        continue;
                    }
                    // The stored type of each value is kept, since SQLite columns are dynamically
                    // typed.
                    int type = rows.getType(idx);
                    if (type == Cursor.FIELD_TYPE_INTEGER) {
                        cv.put(col, rows.getLong(idx));
                    } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                        cv.put(col, rows.getDouble(idx));
                    } else if (type == Cursor.FIELD_TYPE_BLOB) {
                        cv.put(col, rows.getBlob(idx));
                    } else {
                        cv.put(col, rows.getString(idx));
                    }
                }
                // A row that conflicts with an existing row on a unique key replaces it instead of
                // aborting the copy.
                enc.insertWithOnConflict(table, null, cv, net.zetetic.database.sqlcipher.SQLiteDatabase.CONFLICT_REPLACE);
            }
        } finally {
            if (rows != null) try { rows.close(); } catch (Throwable ignored) {}
        }
    }

    private static void deleteIfExists(File f) {
        if (f.exists() && !f.delete()) {
            Log.w(TAG, "Gagal menghapus file DB lama: " + f.getName());
        }
    }

    private static class SchemaHelper extends SQLiteOpenHelper {
        SchemaHelper(Context context, String name, String password) {
            // Schema version 30: a file stored at a lower version goes through onUpgrade, a new
            // one through onCreate.
            super(context, name, password, null, 30, 0, null, null, true);
        }

        @Override
        public void onCreate(net.zetetic.database.sqlcipher.SQLiteDatabase db) {
            LocalRepoBase.createAllTables(db);
            LocalRepoBase.createAllIndexes(db);
        }

        @Override
        public void onUpgrade(net.zetetic.database.sqlcipher.SQLiteDatabase db, int oldVersion, int newVersion) {
            LocalRepoBase.ensureAllColumns(db);
            LocalRepoBase.createAllTables(db);
            LocalRepoBase.createAllIndexes(db);
        }

        @Override
        public void onOpen(net.zetetic.database.sqlcipher.SQLiteDatabase db) {
            super.onOpen(db);
            // Runs on every open, including right after onCreate, so the LocalRepoBase helpers run
            // repeatedly against an existing schema.
            LocalRepoBase.ensureAllColumns(db);
            LocalRepoBase.createAllTables(db);
            LocalRepoBase.createAllIndexes(db);
        }
    }
}
