/*
 * Opens the SQLCipher database chat.db and defines its five tables: internals, threads, messages,
 * drafts and attachments. Before SQLCipher loads its native libraries, the constructor deletes an
 * ICU data file whose size does not match the expected size, and a process-wide semaphore
 * serializes this step across instances. A new database gets all five tables. Any version change
 * drops all five tables and recreates them, so stored chat data does not survive an upgrade.
 */
package com.teltemex.cgphone.chat.db;

import android.content.Context;

import java.io.File;
import java.util.concurrent.Semaphore;

import com.teltemex.cgphone.chat.db.ChatProvider.AttachmentColumns.AttachmentColumn;
import com.teltemex.cgphone.chat.db.ChatProvider.KeyValueColumns.KeyValueColumn;
import com.teltemex.cgphone.chat.db.ChatProvider.MessageColumns.MessageColumn;
import com.teltemex.cgphone.chat.db.ChatProvider.ThreadColumns.ThreadColumn;
import com.dorsarex.logging.Log2;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ChatDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = ChatDatabaseHelper.class.getSimpleName();
    /**
     * Static with one permit, so only one constructor at a time checks the ICU file and loads the
     * libraries.
     */
    private static final Semaphore icuLock = new Semaphore(1);

    public ChatDatabaseHelper(Context context) {
        // Changing the version number causes onUpgrade, which discards all existing chat data.
        super(context, "chat.db", null, 3);

        try {
            icuLock.acquire();

            // Check if a corrupt/old version of the ICU file exists and remove
            // it.
            File lngFile = new File(context.getFilesDir() + "/icu/icudt46l.dat");
            if (lngFile.exists()) {

                // Delete an ICU data file that does not have the expected size
                if (lngFile.length() != 7058080) {
                    // If the delete fails the error is only logged, and the library load still
                    // goes ahead.
                    if (lngFile.delete()) {
                        Log2.debug(TAG, "Deleted partially extracted icudtl46l.dat.");
                    } else {
                        Log2.error(TAG, "Unable to delete partial unpacked icudtl46l.dat!");
                    }
                }
            }

            // Runs after the size check, so a mismatched file is already gone when the libraries
            // load.
            SQLiteDatabase.loadLibs(context);
        } catch (InterruptedException e) {
        } finally {
            icuLock.release();
        }
    }

    /**
     * A generic key/value table with an integer row id.
     */
    private static final String CREATE_INTERNALS_SQL = "CREATE TABLE IF NOT EXISTS "
            + "internals" + " ( " + KeyValueColumn.ID.columnName
            + " INTEGER PRIMARY KEY NOT NULL, " + KeyValueColumn.KEY.columnName
            + " TEXT NOT NULL," + KeyValueColumn.VALUE.columnName + " TEXT NOT NULL);";

    /**
     * One row per thread; thread_id is unique and the row records its first and latest message ids
     * and a count of new messages.
     */
    private static final String CREATE_THREADS_SQL = "CREATE TABLE IF NOT EXISTS "
            + "threads" + " ( " + ThreadColumn.ID.columnName
            + " INTEGER PRIMARY KEY NOT NULL, " + ThreadColumn.THREAD_ID.columnName
            + " TEXT UNIQUE NOT NULL, " + ThreadColumn.CREATED.columnName
            + " INTEGER NOT NULL, " + ThreadColumn.FIRST_MESSAGE_ID.columnName
            + " TEXT NOT NULL, " + ThreadColumn.LATEST_MESSAGE_ID.columnName
            + " TEXT NOT NULL, " + ThreadColumn.PEER_URI.columnName + " TEXT NOT NULL, "
            + ThreadColumn.DISPLAY_NAME.columnName + " TEXT NOT NULL, "
            + ThreadColumn.COUNT_NEW_MESSAGES.columnName + " INTEGER NOT NULL);";

    /**
     * message_id is unique, so a second insert with the same id is rejected by the constraint.
     */
    private static final String CREATE_MESSAGES_SQL = "CREATE TABLE IF NOT EXISTS "
            + "messages" + " ( " + MessageColumn.ID.columnName
            + " INTEGER PRIMARY KEY NOT NULL, " + MessageColumn.THREAD_ID.columnName
            + " TEXT NOT NULL, " + MessageColumn.MESSAGE_ID.columnName + " TEXT UNIQUE NOT NULL, "
            + MessageColumn.CREATED.columnName + " INTEGER NOT NULL, "
            + MessageColumn.DIRECTION.columnName + " BOOL NOT NULL, "
            + MessageColumn.PEER_URI.columnName + " TEXT NOT NULL, "
            + MessageColumn.DISPLAY_NAME.columnName + " TEXT NOT NULL, "
            + MessageColumn.MESSAGE.columnName + " TEXT NOT NULL, "
            + MessageColumn.HAS_ATTACHMENTS.columnName + " BOOL NOT NULL, "
            + MessageColumn.IS_NEW.columnName + " BOOL NOT NULL, " + MessageColumn.STATE.columnName
            + " TEXT NOT NULL, " + MessageColumn.DISPOSITION_TYPE.columnName
            + " INTEGER NOT NULL, " + MessageColumn.DISPOSITION_STATUS.columnName
            + " INTEGER NOT NULL);";

    /**
     * Reuses the message column names; the UNIQUE thread_id allows at most one draft per thread.
     */
    private static final String CREATE_DRAFTS_SQL = "CREATE TABLE IF NOT EXISTS "
            + "drafts" + " ( " + MessageColumn.ID.columnName
            + " INTEGER PRIMARY KEY NOT NULL, " + MessageColumn.THREAD_ID.columnName
            + " TEXT UNIQUE NOT NULL, " + MessageColumn.PEER_URI.columnName + " TEXT NOT NULL, "
            + MessageColumn.MESSAGE.columnName + " TEXT NOT NULL, "
            + MessageColumn.HAS_ATTACHMENTS.columnName + " BOOL NOT NULL);";

    /**
     * Rows link to a message through its text message_id with no declared foreign key; preview is
     * the only column that may be NULL.
     */
    private static final String CREATE_ATTACHMENTS_SQL = "CREATE TABLE IF NOT EXISTS "
            + "attachments" + " ( " + AttachmentColumn.ID.columnName
            + " INTEGER PRIMARY KEY NOT NULL, " + AttachmentColumn.MESSAGE_ID.columnName
            + " TEXT NOT NULL, " + AttachmentColumn.MIME_TYPE.columnName + " TEXT NOT NULL, "
            + AttachmentColumn.ATTACHMENT.columnName + " BLOB NOT NULL, "
            + AttachmentColumn.PREVIEW.columnName + " BLOB DEFAULT NULL);";

    /**
     * Every drop uses IF EXISTS, so the upgrade also works when some tables are missing.
     */
    private static final String DROP_INTERNALS_SQL = String.format("DROP TABLE IF EXISTS %s;",
            "internals");
    private static final String DROP_THREADS_SQL = String.format("DROP TABLE IF EXISTS %s;",
            "threads");
    private static final String DROP_MESSAGES_SQL = String.format("DROP TABLE IF EXISTS %s;",
            "messages");
    private static final String DROP_DRAFTS_SQL = String.format("DROP TABLE IF EXISTS %s;",
            "drafts");
    private static final String DROP_ATTACHMENTS_SQL = String.format("DROP TABLE IF EXISTS %s;",
            "attachments");

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The five tables have no declared references to each other, so the creation order has no
        // effect.
        db.execSQL(CREATE_INTERNALS_SQL);
        db.execSQL(CREATE_THREADS_SQL);
        db.execSQL(CREATE_MESSAGES_SQL);
        db.execSQL(CREATE_DRAFTS_SQL);
        db.execSQL(CREATE_ATTACHMENTS_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops and recreates all five tables without reading old data, whatever the old and new
        // versions are.
        db.execSQL(DROP_INTERNALS_SQL);
        db.execSQL(DROP_THREADS_SQL);
        db.execSQL(DROP_MESSAGES_SQL);
        db.execSQL(DROP_DRAFTS_SQL);
        db.execSQL(DROP_ATTACHMENTS_SQL);
        db.execSQL(CREATE_INTERNALS_SQL);
        db.execSQL(CREATE_THREADS_SQL);
        db.execSQL(CREATE_MESSAGES_SQL);
        db.execSQL(CREATE_DRAFTS_SQL);
        db.execSQL(CREATE_ATTACHMENTS_SQL);
    }

}
