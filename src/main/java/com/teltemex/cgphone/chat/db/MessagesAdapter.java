package com.teltemex.cgphone.chat.db;

import android.content.Context;
import android.widget.SimpleCursorAdapter;

import com.teltemex.cgphone.R;

public final class MessagesAdapter extends SimpleCursorAdapter {

    public MessagesAdapter(Context context, String[] fields, int[] views) {
        super(context, R.layout.chat_messages_listview_row, null, fields, views, 0);
    }

    @Override
    public int getCount() {
        // While no cursor is set this reports 0, so the list counts as empty.
        return getCursor() == null ? 0 : getCursor().getCount();
    }
}
