/*
 * Worker thread that writes 10 chat threads of 100 messages each through ChatProvider.saveMessage.
 * It first acquires a provider client for the threads URI; if that is null, nothing is written and
 * no toast is posted. Thread i uses the URI sips:(1000+i)@test.local, the pattern ChatDeleteThread
 * later searches for. Times, direction, text length and delivery state vary per message, and
 * threads 9 and 10 follow their own rules. Any exception stops the loop and is logged; the client
 * is then released and ChatCreateDone is posted.
 */
package com.teltemex.cgphone.context;

import android.content.ContentProviderClient;
import android.content.ContentResolver;

import com.teltemex.cgphone.chat.db.ChatProvider;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.chat.EsimMessage;
import com.dorsarex.voipengine.util.SipUri;

import java.util.Date;
import java.util.Random;

final class ChatCreateThread extends Thread {

    final TestingService service;

    ChatCreateThread(final TestingService service) {
        super();
        this.service = service;
    }

    @Override
    public final void run() {
        // One message object is filled and saved for every message. Fields that an iteration does
        // not set keep the values from the previous message.
        final EsimMessage msg;
        
        ContentResolver cr = service.getContentResolver();
        ContentProviderClient cpClient = cr.acquireContentProviderClient(
                ChatProvider.threadsUri);
        
        if (cpClient != null) {
            try {
                msg = new EsimMessage();
                
                long now = System.currentTimeMillis();
                final int NUM_THREADS = 10;
                final int NUM_MESSAGES = 100;             
                
                Random rnd = new Random();
                
                for (int i = 1; i <= NUM_THREADS; ++i) {
                    String threadID = String.format(
                            "sips:%d@%s", 
                            i+1000, 
                            "test.local");
                    
                    for (int j = 1; j <= NUM_MESSAGES; ++j) {
                        
                        // Message IDs take the form "test-<thread>-<message>", e.g. "test-3-42".
                        msg.setMessageId(String.format("test-%d-%d", i, j));
                        msg.setThreadId(threadID);
                        // The offset in seconds is 3600 × (10 − i) + 10j − 9600. Thread 1, message
                        // 1 gives 32400 + 10 − 9600 = 22810 seconds after now; thread 9, message
                        // 100 gives 3600 + 1000 − 9600 = −5000. The largest product, 23800 × 1000,
                        // fits in int.
                        msg.setCreated(new Date(
                                now+(60*60*(NUM_THREADS - i) + j*10 - 9600)*1000));
                        // nextInt() % 2 is −1, 0 or 1, so only even values give incoming, which is
                        // about half.
                        if ((rnd.nextInt()%2) == 0) {
                            msg.setDirection(EsimMessage.Direction.INCOMING);
                        }
                        else {
                            msg.setDirection(EsimMessage.Direction.OUTGOING);
                        }
                        msg.setIsNew(true);
                        
                        
                        // The remainder lies in −528..528. After taking the absolute value and
                        // raising anything below 3 to 3, the text is the first 3 to 528 characters
                        // of the fixed passage.
                        int len = rnd.nextInt()%529;
                        if (len < 0) len = -len;
                        if (len < 3) len = 3;
                        msg.setMessageText("Lorem ipsum dolor sit er elit lamet, consectetaur cillium adipisicing pecu, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum. Nam liber te conscient to factor tum poen legum odioque civiuda.".subSequence(0,len).toString());
                        msg.setPeerUri(SipUri.parseSipAddress(threadID));
                        
                        msg.setState(EsimMessage.State.DELIVERED);
                        
                        // In thread 9, outgoing messages get a failed or delivered disposition at
                        // even odds, and half of all messages are moved back by up to 10 days.
                        if (i==9) {
                            if (msg.getDirection().equals(EsimMessage.Direction.OUTGOING)) {
                                if (Math.random() < 0.5) {
                                    msg.setDispositionType(EsimMessage.Disposition.Type.DELIVERY);
                                    msg.setDispositionStatus(EsimMessage.Disposition.Status.FAILED);
                                    msg.setState(EsimMessage.State.FAILED);
                                }
                                else {
                                    msg.setDispositionType(EsimMessage.Disposition.Type.DELIVERY);
                                    msg.setDispositionStatus(EsimMessage.Disposition.Status.DELIVERED);
                                    msg.setState(EsimMessage.State.DELIVERED);
                                }
                            }
                            
                            if (Math.random() < 0.5) {
                                Date cr8 = msg.getCreated();
                                // Subtracts a random amount from 0 to under 10 days, in
                                // milliseconds; the Date is changed in place and then set again.
                                cr8.setTime(cr8.getTime()-(long)(10*Math.random()*(24*60*60*1000)));
                                msg.setCreated(cr8);
                            }
                        }
                        else if (i == 10) {
                            // Thread 10 replaces the earlier time: message j is j squared minutes
                            // in the past. For example, message 100 is 10000 minutes, almost 7
                            // days, ago, and 600000000 ms still fits in int.
                            msg.setCreated(new Date(now-j*j*60*1000));
                        }
                        else {
                            // Threads 1 to 8 are always stored as delivered, with a delivered
                            // disposition.
                            msg.setDispositionType(EsimMessage.Disposition.Type.DELIVERY);
                            msg.setDispositionStatus(EsimMessage.Disposition.Status.DELIVERED);
                            msg.setState(EsimMessage.State.DELIVERED);
                        }
                        
                        ChatProvider.saveMessage(service.getApplicationContext(), msg);
                        Log2.debug("TestingService", "test generation: message "+i+"-"+j);
                    }
                }
            }
            catch(Exception e) {
                // Any exception ends generation of all remaining messages; only its message text
                // is logged.
                Log2.debug("TestingService", "test generation exception: "+e.getMessage());
            }
            finally {
                cpClient.release();
            }
             
            // Posted even after an exception, but only when a client was acquired.
            service.mainHandler.post(new ChatCreateDone(this));
        }
    }
}
