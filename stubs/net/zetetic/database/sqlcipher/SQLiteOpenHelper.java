// Stand-in for net.zetetic.database.sqlcipher.SQLiteOpenHelper (sqlcipher-android 4.6.1). The served
// AAR keys and encrypts the file in a native library built for Android only; this stand-in opens
// the same file name under the app's database path through android.database.sqlite.SQLiteOpenHelper
// instead, which Robolectric runs for real, and hands its callbacks on with the stand-in
// SQLiteDatabase.
//
// THE DATABASE FILE IS NOT ENCRYPTED. The password is taken and kept but never applied to the file,
// so a wrong password for an existing file, which SQLCipher would refuse ("file is not a
// database"), is not detected here: the file opens with any password. A file written by the real
// SQLCipher cannot be read by this stand-in, and the other way round.
// The factory and error handler are the platform's types (the app passes null for both);
// minimumSupportedVersion (the app passes 0, "no minimum") and the hook are accepted and unused.
// LocalRepoBase still calls System.loadLibrary("sqlcipher"), which nothing in this stand-in can
// satisfy (the JVM fixes its library path at start-up). Under Robolectric the host lets it pass by
// instrumenting that class (robolectric.properties: instrumentedPackages=com.evdedex.LocalRepoBase),
// whose System.loadLibrary calls Robolectric turns into no-ops.
package net.zetetic.database.sqlcipher;

import android.content.Context;
import android.database.DatabaseErrorHandler;

public abstract class SQLiteOpenHelper {
    private final String password;
    private final PlatformHelper helper;
    private SQLiteDatabase current;

    public SQLiteOpenHelper(Context context, String name, String password,
                            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version,
                            int minimumSupportedVersion, DatabaseErrorHandler errorHandler,
                            SQLiteDatabaseHook databaseHook, boolean enableWriteAheadLogging) {
        this.password = password;
        this.helper = new PlatformHelper(context, name, factory, version, errorHandler);
        this.helper.setWriteAheadLoggingEnabled(enableWriteAheadLogging);
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        return wrap(helper.getWritableDatabase());
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        return wrap(helper.getReadableDatabase());
    }

    public synchronized void close() {
        helper.close();
        current = null;
    }

    public void onConfigure(SQLiteDatabase db) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (current == null || current.platformDatabase() != db) {
            current = new SQLiteDatabase(db);
        }
        return current;
    }

    private final class PlatformHelper extends android.database.sqlite.SQLiteOpenHelper {
        PlatformHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory,
                       int version, DatabaseErrorHandler errorHandler) {
            super(context, name, factory, version, errorHandler);
        }

        @Override
        public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onConfigure(wrap(db));
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onOpen(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onOpen(wrap(db));
        }
    }
}
