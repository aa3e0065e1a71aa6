/*
 * Callback for any change of a call's state.
 */
package com.dorsarex.voipengine.event;

import com.dorsarex.voipengine.Call;

public interface CallStateChangeListener {
    public void callStateChanged(Call call);
    
}
