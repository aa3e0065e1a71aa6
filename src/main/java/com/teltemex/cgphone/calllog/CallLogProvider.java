package com.teltemex.cgphone.calllog;

import android.content.AsyncQueryHandler;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.teltemex.cgphone.App;
import com.teltemex.cgphone.core.ResultHandler;
import com.teltemex.cgphone.keystore.SecretKeysProvider;
import com.teltemex.cgphone.support.ComponentRegistry;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.KeyChain;
import com.dorsarex.voipengine.util.SipUri;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * Serves the encrypted call log table through a content provider, backed by one SQLCipher database
 * that ensureOpen opens lazily under a lock on the first query, insert, delete or update. The
 * passphrase comes from handleResult, which runs after onCreate registers the provider as a state
 * listener. Queries map requested columns through PROJECTION_MAP, which turns stored start and end
 * times into Unix-second columns, and the missed URI adds a type filter. Static helpers wrap
 * resolver and AsyncQueryHandler calls for clearing highlights, deleting entries and checking a
 * SIP address against system contacts.
 */
public class CallLogProvider extends ContentProvider implements ResultHandler {
	/**
	 * Call types numbered upward from 1 in the order INCOMING, OUTGOING, MISSED, FAILED, so FAILED
	 * is 4.
	 */
	public final static class CallType {
		public static final int INCOMING = 1;
		public static final int OUTGOING = INCOMING + 1;
		public static final int MISSED   = OUTGOING + 1;
		public static final int FAILED   = MISSED + 1;

		private static final int[] ALL_TYPES = new int[] {
				INCOMING, OUTGOING, MISSED, FAILED
		};

		public static int[] getValues() {
			// Returns a copy, so callers cannot change the shared array.
			return ALL_TYPES.clone();
		}

		protected CallType() {}
	}

	/**
	 * STARTED_TIMESTAMP and ENDED_TIMESTAMP are not table columns; they are aliases produced by
	 * PROJECTION_MAP.
	 */
	public enum Column {
		ID("_id"),
		PEER_NAME("peer_name"),
		PEER_URI("peer_uri"),
		LOCAL_URI("local_uri"),
		TYPE("type"),
		STATUS("status"),
		HIGHLIGHTED("highlighted"),
		STARTED("started"),
		STARTED_TIMESTAMP("started_timestamp"),
		ENDED("ended"),
		ENDED_TIMESTAMP("ended_timestamp");

		public final String columnName;

		private Column(String column) {
			columnName = column;
		}
	}

    /**
     * Columns the list asks for; the static block also gives each one an identity entry in
     * PROJECTION_MAP.
     */
    public static final String[] PROJECTION = {
            Column.TYPE.columnName,
            Column.PEER_NAME.columnName,
            Column.PEER_URI.columnName,
            Column.STARTED_TIMESTAMP.columnName,
            Column.ENDED_TIMESTAMP.columnName,
            Column.HIGHLIGHTED.columnName,
            Column.ID.columnName
    };

	/**
	 * Because query sets a strict projection map, a requested column that is not a key here is
	 * rejected instead of passed into the SQL.
	 */
	private static final Map<String, String> PROJECTION_MAP = new HashMap<>();

	private static final String TAG = CallLogProvider.class.getSimpleName();

    /**
	 * URIs.
	 */

    public static final Uri CONTENT_URI = Uri.parse("content://com.teltemex.cgphone.calllogprovider");
    public static final Uri ALL_CALLS_URI = Uri.parse("content://com.teltemex.cgphone.calllogprovider/all");
    public static final Uri MISSED_CALLS_URI = Uri.parse("content://com.teltemex.cgphone.calllogprovider/missed");

    /**
     * match returns NO_MATCH (-1) for unknown URIs and otherwise a UriKind ordinal.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
	 * SQL fields.
	 */

	private static String passphrase = "";

	private SQLiteDatabase database = null;

	/**
	 * Fair, so threads waiting to open the database get the lock in arrival order.
	 */
	private final Lock lock = new ReentrantLock(true);

	static {
	    // Timestamp columns are exposed as Unix seconds
	    PROJECTION_MAP.put(Column.STARTED_TIMESTAMP.columnName, "strftime(\"%s\","+Column.STARTED.columnName+") AS "+Column.STARTED_TIMESTAMP.columnName);
	    PROJECTION_MAP.put(Column.ENDED_TIMESTAMP.columnName, "strftime(\"%s\","+Column.ENDED.columnName+") AS "+Column.ENDED_TIMESTAMP.columnName);
	    // The timestamp keys are added first, so this containsKey check keeps their strftime
	    // expressions; every other projected column maps to itself.
	    for (String column : PROJECTION) {
	    	if (!PROJECTION_MAP.containsKey(column)) {
	    		PROJECTION_MAP.put(column, column);
			}
		}
		// getPath().substring(1) drops the leading slash, so "/all" registers as "all".
		URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "", UriKind.CONTENT.ordinal());
		URI_MATCHER.addURI(ALL_CALLS_URI.getAuthority(), ALL_CALLS_URI.getPath().substring(1), UriKind.ALL.ordinal());
        URI_MATCHER.addURI(MISSED_CALLS_URI.getAuthority(), MISSED_CALLS_URI.getPath().substring(1), UriKind.MISSED.ordinal());
	}

	public static boolean clearHighlight(Context context, String id) {
		ContentResolver resolver = context.getContentResolver();

		// Clear highlight for the call log with the given ID
    	ContentValues values = new ContentValues();
		values.put(CallLogProvider.Column.HIGHLIGHTED.columnName, 0);
	    // True when at least one row with that ID changed; an unknown ID gives false.
	    return 0 < resolver.update(CONTENT_URI,
	    						   values,
	    						   String.format("%s=?", CallLogProvider.Column.ID.columnName),
	    						   new String[]{id});
	}

    /**
     * Deletes single entry using AsyncQueryHandler.
     *
     * @param handler Instance of {@link AsyncQueryHandler} where operation will be executed
     * @param id      Database's ID value
     */
    public static void deleteById(AsyncQueryHandler handler, int token, Object cookie, String id) {
		// Returns at once; the result reaches the handler's callback with the given token and
		// cookie.
		handler.startDelete(token, cookie, CONTENT_URI, CallLogProvider.Column.ID.columnName + "=?", new String[] {id});
	}

	/**
	 * Delete all call logs and returns {@code true} if delete occurred.
	 * <p>
	 * Returns {@code false} if nothing was deleted.
	 */
	public static boolean deleteAllEntries(Context context) {
		// A null selection deletes every row.
		return 0 < context.getContentResolver().delete(CONTENT_URI, null, null);
	}

    /**
     * Delete all call logs using AsyncQueryHandler.
     *
     * @param handler Instance of {@link AsyncQueryHandler} where operation will be executed
     */
	public static void deleteAllAsync(AsyncQueryHandler handler, int token, Object cookie) {
		handler.startDelete(token, cookie, CONTENT_URI, null, null);
	}

	/**
	 * Check whether given SIP-Uri is in contact list.
	 */
	public static boolean hasContact(Context context, SipUri uri) {
		Cursor cursor = null;

		try {
			ContentResolver cr = context.getContentResolver();
			// Matches a SIP address row equal to either the sip or sips form of the URI. Only the
			// row count matters, so only _ID is fetched.
			cursor =
					cr.query(ContactsContract.Data.CONTENT_URI,
							new String[]{ContactsContract.Data._ID},
							String.format("(%s=? OR %s=?) AND %s=?",
									ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS,
									ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS,
									ContactsContract.Data.MIMETYPE),
							new String[]{uri.getSystemAbSipUri(),
									uri.getSystemAbSipsUri(),
									ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE},
							null);

			// Check if there's at least one entry in contacts
			return (null != cursor) && 0 < cursor.getCount();
		} finally {
			// Closed in finally, so the cursor is released even if counting throws.
			if (null != cursor) {
				cursor.close();
			}
		}
	}

	@Override
	public boolean onCreate() {
		database = null;
		// This registration is what brings handleResult and the passphrase; until then ensureOpen
		// throws.
		App.getServices().addStateListener(this);

		return true;
	}

	@Override
	public void shutdown() {
		App.getServices().removeStateListener(this);
		super.shutdown();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor result = null;

		// Throws IllegalStateException if no passphrase has arrived or if neither a writable nor a
		// read-only open succeeds.
		ensureOpen();

		// Map URI to specific call logs query
		int kindIndex = URI_MATCHER.match(uri);

		// Guards the index into values(), so an unmatched URI returns a null cursor.
		if (0 <= kindIndex && UriKind.values().length - 1 >= kindIndex) {
			UriKind kind = UriKind.values()[kindIndex];
			SQLiteQueryBuilder builder = ComponentRegistry.getQueryBuilder();

			builder.setTables("calls_log");
			builder.setProjectionMap(PROJECTION_MAP);
			builder.setStrictProjectionMap(true);

            // Select only missed calls if needed
            if (kind.equals(UriKind.MISSED)) {
                // The MISSED kind adds a fixed type condition alongside any caller selection; ALL
                // and CONTENT impose no type filter.
                builder.appendWhere(String.format("%s=%s", Column.TYPE.columnName, CallType.MISSED - 1));
            }

			// Perform query
			result = builder.query(database,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    Column.STARTED.columnName + " DESC");


			// Rows come newest first by start time, whatever sortOrder the caller passed. The
			// notification URI lets a notifyChange on it make observers reload.
			if (null != result) {
				result.setNotificationUri(getContext().getContentResolver(), uri);
			}
		}

		return result;
	}

	@Override
	public String getType(Uri uri) {
		String contentType = null;

		int kindIndex = URI_MATCHER.match(uri);
		// Only ALL and MISSED get a MIME type; CONTENT and unmatched URIs return null.
		if (0 <= kindIndex && UriKind.values().length - 1 >= kindIndex) {
			UriKind kind = UriKind.values()[kindIndex];

			switch (kind) {
				case ALL:
				case MISSED:
					contentType = "vnd.android.cursor.dir/vnd.dorsarex.callog";
					break;

				default:
					break;
			}
		}

		return contentType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ensureOpen();

		// The URI is not checked, and the same CONTENT_URI is returned for every insert.
		database.insert("calls_log", null, values);
		return CONTENT_URI;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		ensureOpen();
		// delete and update also act on calls_log by selection alone, whatever the URI.
		return database.delete("calls_log", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		ensureOpen();
		return database.update("calls_log", values, selection, selectionArgs);
	}

	private boolean isOpen() {
		return (null != database) && database.isOpen();
	}

	private void ensureOpen() {
		Log2.trace(TAG, "Check if we need to open calls log database");

		// Check if DB is open
		if (isOpen()) {
			Log2.trace(TAG, "Calls log db is opened already - exiting...");
			return;
		}

		// The fast path above skips the lock. The check is repeated under the lock, so two threads
		// that both saw the database closed open it only once.
		try {
			// Acquire exclusive lock
			lock.lock();

			// Open callog db
			if (isOpen()) {
				Log2.trace(TAG, "Calls log db is opened already (second check) - exiting...");
			} else {
				// Passphrase must have been provided by now
				if ("".equals(passphrase)) {
					throw new IllegalStateException("Password should not be empty at this stage");
				}
				try {
					Log2.trace(TAG, "Database is closed - opening as writable db...");
					// A new helper is built for each open, so its semaphore-guarded file check and
					// library load run again every time.
					database = new CallLogDbHelper(getContext()).getWritableDatabase(passphrase);
					Log2.debug(TAG, "Reference to writable db: " + database);
					if (database != null) {
						Log2.debug(TAG, "Database is [" + (database.isOpen() ? "OPENED" : "CLOSED") + "]");
					}
				} catch (SQLiteException sqle) {
					Log2.error(TAG, "Unable to open calls log database for writing");
					Log2.logThrowable(sqle);
					sqle.printStackTrace();

					// Attempt to open as read only db
					try {
						Log2.trace(TAG, "Attempt to open call log as read only db...");
						// Read-only fallback after a failed writable open; if this also fails, the
						// error is rethrown wrapped in IllegalStateException.
						database = new CallLogDbHelper(getContext()).getReadableDatabase(passphrase);
					} catch (SQLiteException e) {
						Log2.logThrowable(e);
						e.printStackTrace();
						// Can't open read only db - panic
						throw new IllegalStateException("Can't open call logs db", e);
					}
				}
			}
		} finally {
	        // Free exclusive lock
			lock.unlock();
		}
	}

	@Override
	public final void handleResult(SecretKeysProvider provider) {
		// Stored in a static field, so every instance in the process opens with this passphrase; a
		// null or empty result throws instead.
		passphrase = KeyChain.getPassphraseForCallLogs(provider.getEncodedKey("com.teltemex.cgphone.alias.calllog"));
		if (null == passphrase || passphrase.isEmpty()) {
			throw new IllegalStateException("ERROR: Unable to get passphrase for call logs!");
		}
	}

	/**
	 * The ordinals are the codes registered with URI_MATCHER and indexed back in query and
	 * getType, so the order of these constants matters.
	 */
	private enum UriKind {
		CONTENT,
		ALL,
		MISSED
	}
}
