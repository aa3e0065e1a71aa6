package com.teltemex.cgphone.calllog;

import android.content.Context;
import android.widget.SimpleCursorAdapter;

import com.teltemex.cgphone.R;

/**
 * Adapter for call log list.
 */
public final class CallLogAdapter extends SimpleCursorAdapter {

    /**
     * Constructor.
     * <p>
     * @param context       In which this adapter operates.
     * @param from          An array of column names representing the data to bind to the UI.
     * @param to            An array of View IDs that will display the column as defined in {@code from}.
     */
    public CallLogAdapter(Context context, String []from, int []to) {
        // Starts without a cursor. Flags 0 registers no content observer, so new data needs a new
        // cursor.
        super(context, R.layout.calllog_listview_row, null, from, to, 0);
    }

    @Override
    public final int getCount() {
        // No cursor counts as an empty list.
        return (getCursor() == null) ? 0 : getCursor().getCount();
    }
}
