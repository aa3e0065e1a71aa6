/*
 * Callback for a newly placed call.
 */
package com.dorsarex.voipengine.event;

import com.dorsarex.voipengine.Call;

public interface OutgoingCallListener {
    public void onOutgoingCall(Call call);
}
