// Stand-in for net.zetetic.database.sqlcipher.SQLiteDatabaseHook (sqlcipher-android 4.6.1), whose
// preKey/postKey callbacks run on SQLCipher's native connection. That connection does not exist on
// the JVM, so this stand-in has no callbacks; the app passes null wherever a hook is taken.
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook {
}
