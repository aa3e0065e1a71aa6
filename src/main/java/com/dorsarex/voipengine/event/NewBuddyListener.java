/*
 * Callback for a buddy seen for the first time.
 */
package com.dorsarex.voipengine.event;

import com.dorsarex.voipengine.Buddy;

public interface NewBuddyListener {
    /* New buddy found */
    public void newBuddy(Buddy buddy);
}
