/*
 * Callback for a change in a buddy's state.
 */
package com.dorsarex.voipengine.event;

import com.dorsarex.voipengine.Buddy;

public interface BuddyStateListener {
    public void onBuddyState(Buddy buddy);
}
