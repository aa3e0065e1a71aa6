/*
 * Callback for a newly received call.
 */
package com.dorsarex.voipengine.event;

import com.dorsarex.voipengine.Call;

public interface IncomingCallListener {
    public void onIncomingCall(Call call);
}
