/*
 * Worker thread that deletes the chat threads made by ChatCreateThread. It queries the threads
 * provider for IDs matching sips:%@test.local and deletes each one by appending the ID to the
 * single-thread URI. The cursor is closed and the client released in finally. An exception is
 * logged and ends the loop. Completion is posted only when the provider client could be acquired.
 */
package com.teltemex.cgphone.context;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.database.Cursor;

import com.teltemex.cgphone.chat.db.ChatProvider;
import com.dorsarex.logging.Log2;

final class ChatDeleteThread extends Thread {

    final TestingService service;

    ChatDeleteThread(final TestingService service) {
        super();
        this.service = service;
    }

    @Override
    public final void run() {
        Log2.debug("TestingService", "test cleanup started");

        ContentResolver cr = service.getContentResolver();
        ContentProviderClient cpClient = cr.acquireContentProviderClient(
                ChatProvider.threadsUri);

        if (cpClient != null) {
            Cursor threads = null;
            try {
                threads = cpClient.query(ChatProvider.threadsUri, 
                                         new String[] {ChatProvider.ThreadColumns.ThreadColumn.THREAD_ID.columnName}, 
                                         ChatProvider.ThreadColumns.ThreadColumn.THREAD_ID.columnName+" LIKE ?", 
                                         new String[] {"sips:%@test.local"}, null);

                if (threads != null) {
                    while(threads.moveToNext()) {
                        String threadID = threads.getString(threads.getColumnIndex(
                                ChatProvider.ThreadColumns.ThreadColumn.THREAD_ID.columnName));

                        // Each call removes one thread by its ID path while the cursor stays open.
                        cpClient.delete(ChatProvider.threadUri.buildUpon().appendPath(threadID).build(), 
                                null, null);
                        Log2.debug("TestingService", "test cleanup deleted thread "+threadID);
                    }
                }
            }
            catch(Exception e) {
                Log2.debug("TestingService", "test cleanup exception: "+e.getMessage());
            }
            finally {
                if (threads != null) {
                    threads.close();
                }
                cpClient.release();
            }

            Log2.debug("TestingService", "test cleanup finished");

            service.mainHandler.post(new ChatDeleteDone(this));
        }
    }
}
