/*
 * Deletes call log rows whose start time is more than three months before now, as a StorageCleaner
 * cleanup task. When any row was removed, it notifies observers of the provider's content URI.
 */
package com.teltemex.cgphone.calllog;

import android.content.ContentResolver;

import com.teltemex.cgphone.support.StorageCleaner;
import com.dorsarex.logging.Log2;

import java.util.Calendar;
import java.util.Date;

public final class CallLogCleaner implements StorageCleaner.CleanupTask {
    /**
     * Fixed at 3 in the constructor; the cutoff moves back by this many calendar months from the
     * current time.
     */
    private final int retentionMonths;
    private final ContentResolver resolver;

    public CallLogCleaner(ContentResolver resolver) {
        this.retentionMonths = 3;
        this.resolver = resolver;
    }

    @Override
    public final void execute() {
        // Prepare all parameters needed for defining what and how we want to delete
        final String selection = CallLogProvider.Column.STARTED.columnName + " < datetime(?,'unixepoch')";
        final String[] args = new String[1];

        final Date currentTime = new Date();
        final Calendar c = Calendar.getInstance();
        c.setTime(currentTime);
        c.add(Calendar.MONTH, -retentionMonths);
        // getTime() gives milliseconds, and dividing by 1000 gives the Unix seconds that
        // datetime(?,'unixepoch') in the selection expects, so 1500 ms becomes 1.
        final String timestamp = String.valueOf(c.getTime().getTime() / 1000);

        args[0] = timestamp;

        Log2.debug("Calllog", "Executing query that removes all call logs older than " + String.valueOf(retentionMonths) + " months...");

        // Execute query
        final int deleted = resolver.delete(CallLogProvider.CONTENT_URI, selection, args);

        // Notify to update UI if call log must be displayed
        if(deleted > 0) {
            Log2.info("Calllog", "Number of deleted old call log entries: " + String.valueOf(deleted));
            // The provider's delete never notifies observers itself, so this call is what makes
            // open call log cursors reload.
            resolver.notifyChange(CallLogProvider.CONTENT_URI, null);
        }
    }
}
