package com.dorsarex.voipengine.event;

/**
 * Listener told when entries are added to the call log.
 */
public interface CallLogEventListener {
    /* Called when the call log has been extended. */
    public void onCallLogAdded(String callLogId);
}
