/*
 * Deletes chat messages created more than seven days ago through the content resolver, then
 * notifies observers of the messages URI when any rows were removed.
 */
package com.teltemex.cgphone.chat.db;

import android.content.ContentResolver;

import java.util.Calendar;
import java.util.Date;

import com.teltemex.cgphone.chat.db.ChatProvider.MessageColumns.MessageColumn;
import com.teltemex.cgphone.support.StorageCleaner;
import com.dorsarex.logging.Log2;

public final class OldMessagesCleaner implements StorageCleaner.CleanupTask {
    private final int retentionDays;
    private final ContentResolver resolver;

    public OldMessagesCleaner(ContentResolver resolver) {
        this.resolver = resolver;
        retentionDays = 7;
    }

    @Override
    public void execute() {
        final Date now = new Date();
        final Calendar limitCalendar = Calendar.getInstance();
        limitCalendar.setTime(now);
        limitCalendar.add(Calendar.DAY_OF_YEAR, -retentionDays);
        // The cutoff is in seconds since the epoch, e.g. at now = 1,000,000,000 s the cutoff is
        // 1,000,000,000 - 604,800 = 999,395,200, so it only matches created values stored in
        // seconds.
        final String timestamp = String.valueOf((limitCalendar.getTime().getTime()) / 1000);
        final String where = MessageColumn.CREATED.columnName + " < ?";
        final String[] args = { timestamp };
        
        int rowsDeleted = resolver.delete(ChatProvider.messagesUri, where, args);
        // Observers are notified only when at least one row was deleted.
        if (rowsDeleted > 0) {
            Log2.trace("Chat", "Number of deleted old chat messages:" + rowsDeleted);
            resolver.notifyChange(ChatProvider.messagesUri, null);
        }
    }

}
