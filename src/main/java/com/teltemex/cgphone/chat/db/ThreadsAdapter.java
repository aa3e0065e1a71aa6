package com.teltemex.cgphone.chat.db;

import android.content.Context;
import android.widget.SimpleCursorAdapter;

import com.teltemex.cgphone.R;

/**
 * Binds thread rows to chat_threads_listview_row. It starts without a cursor, so one must be set
 * before any rows appear.
 */
public final class ThreadsAdapter extends SimpleCursorAdapter {

    public ThreadsAdapter(Context context, String[] fields, int[] views) {
        super(context, R.layout.chat_threads_listview_row, null, fields, views, 0);
    }

    @Override
    public int getCount() {
        // While no cursor is set this reports 0, so the list counts as empty.
        return getCursor() == null ? 0 : getCursor().getCount();
    }

    // Note: This adapter uses the default implementation for many interesting
    // behaviors (i.e. binding data in cursors to widgets).
    // In most cases, the default supports _id to be integer only.
}
