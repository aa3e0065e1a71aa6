/*
 * Loads call-log rows through the platform CursorLoader but turns query failures into an empty
 * result. loadInBackground rethrows cancellation and sorts any other exception into a DbError by
 * matching its message. It then logs an explanation, tells the optional errorListener and returns
 * a zero-row MatrixCursor, so a failed query reaches the caller as an empty cursor rather than an
 * exception.
 */
package com.teltemex.cgphone.cache;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.dorsarex.logging.Log2;

public class CallLogCursorLoader extends CursorLoader {
    private static final String TAG = CallLogCursorLoader.class.getSimpleName();
    /**
     * Optional callback, null by default; when set it is called on the loader's background thread
     * with the classified error, before the empty cursor is returned.
     */
    public ErrorListener errorListener;

    public CallLogCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor;

        try {
            cursor = super.loadInBackground();
        } catch (Exception e) {
            // Cancellation is matched by class name and rethrown, so the loader framework sees the
            // cancel instead of an empty result.
            if ("android.os.OperationCanceledException".equals(e.getClass().getCanonicalName())) {
                throw e;
            }
            Log2.error(TAG, e.getMessage());

            Log2.error(TAG, String.format("Exception type: %s", e.getClass().getCanonicalName()));
            Log2.logThrowable(e);

            // The message match can also give OPERATION_CANCELED for an exception of another class
            // whose message contains the cancel text; that case is rethrown below as well.
            final DbError error = DbError.fromException(e);
            switch (error) {
                case OPERATION_CANCELED:
                    throw e;
                case NO_TABLE:
                    Log2.error(TAG, "The call history table call_logs doesn't exist!");
                    break;
                case ENCRYPTED_OR_CORRUPTED:
                    Log2.error(TAG, "The call history db file is either " +
                            "encrypted with a different key or corrupted!");
                    break;
                case DB_LOCKED:
                    Log2.error(TAG, "The call history db is locked and can't be accessed!");
                    break;
                case NOT_WRITABLE_DIRECTORY:
                    Log2.error(TAG, "SQLite can't write to disk!");
                    break;
                case OUT_OF_MEMORY:
                    Log2.error(TAG, "SQLite has run out of memory!");
                    break;
                case UNKNOWN:
                default:
                    Log2.error(TAG, "We just had an unidentifiable error trying to access call logs!");
                    Log2.logThrowable(e);
                    break;
            }
            if (this.errorListener != null) {
                this.errorListener.notifyError(error);
            }
            // Built with the loader's own projection, so the caller gets the requested columns
            // with zero rows.
            cursor = new MatrixCursor(getProjection(), 0);
        }
        return cursor;
    }

    public interface ErrorListener {
        void notifyError(DbError error);
    }

    public enum DbError {
        UNKNOWN(""),
        OPERATION_CANCELED("The operation has been canceled."),
        ENCRYPTED_OR_CORRUPTED("file is encrypted or is not a database"),
        NO_TABLE("no such table"),
        DB_LOCKED("database is locked"),
        NOT_WRITABLE_DIRECTORY("not a writable directory"),
        OUT_OF_MEMORY("out of memory");

        private final String message;

        DbError(String message) {
            this.message = message;
        }

        /**
         * Returns the first constant, in declaration order, whose message text occurs in the
         * exception message, and UNKNOWN when the message is null or nothing matches. Example: "no
         * such table: call_logs" fails the canceled and encrypted texts and matches NO_TABLE.
         */
        public static DbError fromException(Exception exception) {
            if (exception.getMessage() != null) {
                // Starting at index 1 skips UNKNOWN, which is declared first and serves only as
                // the fallback.
                for (int i = 1; i < DbError.values().length; i++) {
                    final DbError error = DbError.values()[i];
                    if (exception.getMessage().contains(error.message)) {
                        return error;
                    }
                }
                return UNKNOWN;
            }
            return UNKNOWN;
        }
    }
}
