/*
 * Opens the SQLCipher call log database file and defines its single calls_log table. Each
 * construction takes a static semaphore, deletes an ICU data file whose size differs from the
 * expected length, and loads the native libraries, so two threads never run these steps at the
 * same time. Table creation or upgrade happens later, when the caller opens the database with a
 * passphrase.
 */
package com.teltemex.cgphone.calllog;

import android.content.Context;

import com.dorsarex.logging.Log2;

import java.io.File;
import java.util.concurrent.Semaphore;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Helper class for managing call log storage.
 */
public final class CallLogDbHelper extends SQLiteOpenHelper {
	/**
	 * STARTED and ENDED are stored as TIMESTAMP values. Their Unix-second forms are derived by the
	 * provider's projection map and are not stored here; _id is text, not an integer.
	 */
	private static final String CREATE_TABLE_SQL =
	        "CREATE TABLE IF NOT EXISTS "+ "calls_log"+" ( " +
	                CallLogProvider.Column.ID.columnName+" TEXT PRIMARY KEY NOT NULL, " +
	                CallLogProvider.Column.PEER_NAME.columnName+" TEXT, " +
	                CallLogProvider.Column.PEER_URI.columnName+" TEXT NOT NULL, " +
	                CallLogProvider.Column.LOCAL_URI.columnName+" TEXT NOT NULL, " +
	                CallLogProvider.Column.TYPE.columnName+" INTEGER NOT NULL, " +
	                CallLogProvider.Column.STATUS.columnName+" INTEGER NOT NULL, " +
	                CallLogProvider.Column.HIGHLIGHTED.columnName+" BOOL NOT NULL, " +
	                CallLogProvider.Column.STARTED.columnName+" TIMESTAMP NOT NULL, " +
	                CallLogProvider.Column.ENDED.columnName+" TIMESTAMP NOT NULL);";

	private static final String DROP_TABLE_SQL = String.format("DROP TABLE IF EXISTS %s;", "calls_log");

	/**
	 * Static, so every helper instance in the process competes for this single permit.
	 */
	private static final Semaphore dbSemaphore = new Semaphore(1);

	public CallLogDbHelper(Context context) {
        // Database version 1; raising it makes the next open call onUpgrade, which drops all
        // stored entries.
        super(context, "callog.db", null, 1);

        try {
        	// An interrupt does not stop the wait, so finally always gives back a permit this
        	// thread holds and loadLibs always runs.
        	dbSemaphore.acquireUninterruptibly();

            // File is deleted when it's partially copied
            final File icuFile = new File(context.getFilesDir() + "/icu/icudt46l.dat");
            // Any size other than 7058080 bytes counts as partial.
            if(icuFile.exists() && icuFile.length() != 7058080) {
                if(icuFile.delete()) {
                    Log2.debug("Calllog", "Deleted partially extracted icudtl46l.dat.");
                } else {
                    Log2.error("Calllog", "Unable to delete partial unpacked icudtl46l.dat!");
                }
            }

            // SQLCipher needs its native libraries loaded before this helper can open the
            // database.
            SQLiteDatabase.loadLibs(context);
		} finally {
        	dbSemaphore.release();
		}
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
	    db.execSQL(CREATE_TABLE_SQL);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // Dropping and recreating discards every call log row instead of migrating it.
	    db.execSQL(DROP_TABLE_SQL);
	    db.execSQL(CREATE_TABLE_SQL);
	}
}
