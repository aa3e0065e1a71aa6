/*
 * Worker thread that empties the call log, then builds 500 rows with rising start times and
 * inserts them one at a time through the content resolver. A few fixed indices get hand-picked
 * types and durations. Ranges of indices get long names or null names. A counter limits how many
 * entries near the end are forced to be missed calls. When the loop ends it posts
 * CallLogCreateDone to the service's main handler, so the toast runs on the main thread.
 */
package com.teltemex.cgphone.context;

import android.content.ContentValues;

import com.teltemex.cgphone.calllog.CallLogProvider;
import com.dorsarex.logging.Log2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Replaces the call log with 500 generated entries whose STARTED and ENDED are UTC date-time
 * text, as the engine writes them.
 */
final class CallLogCreateThread extends Thread {

    /**
     * Owning service; supplies the context, the content resolver and the main handler.
     */
    final TestingService service;

    CallLogCreateThread(final TestingService service) {
        super();
        this.service = service;
    }

    @Override
    public final void run() {
        Log2.debug("TEST", "Generating call history...");

        // deleting all existing call log entries
        CallLogProvider.deleteAllEntries(service.getApplicationContext());

        // The format and the UTC zone are set once and reused for every row. callTime and the
        // derived times are in seconds and are multiplied by 1000 only when formatted.
        final SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long callTime = System.currentTimeMillis()/1000;
        // Missed-call budget. It drops by one for each row that ends up missed. While it is above
        // 1, rows 491 to 496 are forced to missed and random types may be 0, 1 or 2. Once it
        // reaches 1, random types are only 0 or 1.
        int NUM_TEST_MISSED = 7;

        for (int i = 0; i < 500; i++) {
            // IDs are ten zeros followed by the index, e.g. index 42 gives "000000000042".
            String ID = String.format("0000000000%d", i);
            String name = String.format("%s%d", "John Doe", i);
            String remote = String.format("sips:%d@%s", i, "testpbx.example");
            String local = "sips:1721@testpbx.example";
            int status = 0;
            int type = 0;

            // The random value 0..19 taken modulo 10 adds a gap of 0 to 9 seconds before each
            // call, so callTime never goes backwards.
            callTime += (long)(Math.random()*20)%10;
            long started = callTime;

            // Adds a duration of 0 to 299 seconds. The end becomes the new callTime, so the next
            // call starts after this one.
            callTime += (long)(Math.random()*600)%300;
            long ended = callTime;

            // The last three indices get fixed cases: 499 is missed, 498 is incoming lasting 320
            // seconds, and 497 is outgoing lasting 320 + 3600 = 3920 seconds and shows its URI as
            // the name.
            if (i == 499) {
                type = CallLogProvider.CallType.MISSED-1;
                ended = callTime;
            }
            else if (i == 498) {
                type = CallLogProvider.CallType.INCOMING-1;
                ended = started + 20 + 300;
            }
            else if (i == 497) {
                type = CallLogProvider.CallType.OUTGOING-1;
                ended = started + 20 + 300 + 60*60;
                name = remote;
            }
            else {
                // The value 0..10 modulo 10 is above 7 only for 8 or 9, so about 2 rows in 11 show
                // the URI instead of a name.
                if (((long)((Math.random()*11))%10 > 7)) {
                    name = remote;
                }
                if (NUM_TEST_MISSED > 1) {
                    if (i > 490) {
                        type = CallLogProvider.CallType.MISSED-1;
                        ended = callTime;
                    }
                    else {
                        // 0..3 modulo 3 maps 3 back to 0, so type 0 is picked about half the time
                        // and types 1 and 2 a quarter each.
                        type = (int)(Math.random()*4)%3;
                    }
                }
                else {
                    // 0..2 modulo 2 gives 0 two times in three.
                    type = (int)(Math.random()*3)%2;
                }
            }

            // Every third index (0, 3, ..., 498) is moved back by 1 to under 4 days while keeping
            // its duration; for example, a factor of 2.5 shifts it by 216000 seconds.
            if (i%3 == 0) {
                long shift = (long)((Math.random()*3+1)*24*60*60);
                started -= shift;
                ended -= shift;
            }

            int highlighted = 0;
            // Any row whose type equals MISSED-1, random picks included, gets status 481 and
            // highlighting. It uses up one unit of the missed budget and gets zero duration.
            if (type == CallLogProvider.CallType.MISSED-1) {
                status = 481;
                NUM_TEST_MISSED--;
                highlighted = 1;
                ended = started;
            }
            else {
                status = 200;
                highlighted = 0;
            }

            if (i > 480 && i < 490) {
                // 0..10 modulo 10 plus 5 gives 5 to 14 extra letters on top of the initial "o".
                // Rows 481 to 489 therefore get names of "J", 6 to 15 o's, "hn D", the same o's
                // and "e".
                int oChars = (int)(Math.random()*11)%10+5;
                StringBuilder sb = new StringBuilder("o");
                for (int o = 0; o < oChars; o++) {
                    sb.append('o');
                }
                name = String.format("J%shn D%se", sb.toString(), sb.toString());
            }
            
            // Rows 491 to 494 are stored with a null peer name.
            if (i>490 && i<495)
            {
                name = null;
            }

            ContentValues cv = new ContentValues();
            cv.put(CallLogProvider.Column.ID.columnName, ID);
            cv.put(CallLogProvider.Column.PEER_NAME.columnName, name);
            cv.put(CallLogProvider.Column.PEER_URI.columnName, remote);
            cv.put(CallLogProvider.Column.LOCAL_URI.columnName, local);
            cv.put(CallLogProvider.Column.TYPE.columnName, type);
            cv.put(CallLogProvider.Column.STATUS.columnName, status);
            cv.put(CallLogProvider.Column.HIGHLIGHTED.columnName, highlighted);
            cv.put(CallLogProvider.Column.STARTED.columnName, utc.format(new Date(started * 1000)));
            cv.put(CallLogProvider.Column.ENDED.columnName, utc.format(new Date(ended * 1000)));

            // One insert per row, with no batching.
            service.getContentResolver().insert(CallLogProvider.CONTENT_URI, cv);
        }

        // now notifying UI
        service.mainHandler.post(new CallLogCreateDone(this));
    }
}
