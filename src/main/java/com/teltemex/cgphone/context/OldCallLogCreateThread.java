/*
 * Worker thread that writes 10 incoming call rows, dated about 93 days back, directly into the
 * calls_log table rather than through the content provider. It opens the database through
 * CallLogDbHelper, using a passphrase that KeyChain derives from the key held under the call log
 * alias. onStartup must therefore have set keyProvider first. On any failure it logs, closes the
 * database and returns without posting OldCallLogCreateDone.
 */
package com.teltemex.cgphone.context;

import com.teltemex.cgphone.calllog.CallLogDbHelper;
import com.teltemex.cgphone.calllog.CallLogProvider;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.KeyChain;

import net.sqlcipher.database.SQLiteDatabase;

final class OldCallLogCreateThread extends Thread {

    final TestingService service;

    OldCallLogCreateThread(final TestingService service) {
        super();
        this.service = service;
    }

    @Override
    public final void run() {
        Log2.debug("TEST", "Generating old call history...");
        
        SQLiteDatabase db = null;
        try {
            CallLogDbHelper sqlHelper = 
                    new CallLogDbHelper(service.getApplicationContext());
            
            db = sqlHelper.getWritableDatabase(KeyChain.getPassphraseForCallLogs(service.keyProvider.getEncodedKey("com.teltemex.cgphone.alias.calllog")));
            
            // Seconds since the epoch, minus 93 days of 86400 seconds each.
            long callTime = System.currentTimeMillis()/1000-60*60*24*93;
            
            for (int i = 0; i < 10; i++) {
                // SQLite's datetime(?, 'unixepoch') turns the second values into UTC date-time
                // text. Row i starts i hours before callTime and lasts 90 + 10i seconds; row 3,
                // for example, starts 10800 s earlier and lasts 120 s.
                db.execSQL(
                        "INSERT INTO calls_log (_id, peer_name, peer_uri, local_uri, type, highlighted, started, ended, status) VALUES(?, ?, ?, ?, ?, ?, datetime(?,'unixepoch'), datetime(?,'unixepoch'), ?);", 
                                new Object[] {
                                String.format("0000000000%d", i), // ID
                                String.format("%s%d", "John Doe", i), // 'peer name'
                                String.format("sips:99%d@%s", i, "testpbx.example"), // peer sip
                                "sips:1721@testpbx.example", // my sip
                                /*'entry type'*/CallLogProvider.CallType.INCOMING-1,
                                /*'highlighted'*/0,
                                callTime - i*60*60, // started
                                callTime - i*60*60 + 90 + i*10, // ended
                                200 // status
                        });
            }
        }
        catch (Exception e) {
            Log2.error("Calllog", "Unable to generate test call_log data");
            e.printStackTrace();
            // The finally block still closes the database before this return takes effect.
            return;
        }
        finally {
            if (db != null) {
                db.close();
            }
        }
        
        // now simulate notification
        service.mainHandler.post(new OldCallLogCreateDone(this));
    }
}
