/*
 * Stands in for SQLCipher's net.sqlcipher.database.SQLiteException (SQLCipher's served builds
 * carry native libraries for Android devices only). Thrown by this stand-in where the framework's
 * SQLite fails; the stand-in takes passphrases and does NOT encrypt.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
