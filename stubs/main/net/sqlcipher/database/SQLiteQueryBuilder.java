/*
 * Stands in for SQLCipher's net.sqlcipher.database.SQLiteQueryBuilder, whose served builds carry
 * native libraries for Android devices only. It is the framework's
 * android.database.sqlite.SQLiteQueryBuilder, run on the database a stand-in SQLiteDatabase wraps.
 * No passphrase reaches it and nothing is encrypted: files are plain SQLite.
 */
package net.sqlcipher.database;

import android.database.Cursor;

public class SQLiteQueryBuilder extends android.database.sqlite.SQLiteQueryBuilder {
    private boolean strictProjectionMap;

    /**
     * When set, a projection column must be a key of the projection map: a column alias ("x AS y")
     * outside the map is rejected rather than passed through.
     */
    public void setStrictProjectionMap(boolean flag) {
        strictProjectionMap = flag;
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection,
            String[] selectionArgs, String groupBy, String having, String sortOrder) {
        if (strictProjectionMap && projectionIn != null && getProjectionMap() != null) {
            for (String column : projectionIn) {
                if (!getProjectionMap().containsKey(column)) {
                    throw new IllegalArgumentException("Invalid column " + column);
                }
            }
        }
        return query(db.db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
    }
}
