/*
 * Call state listener with extra confirm and automatic hang-up callbacks.
 */
package com.dorsarex.voipengine.event;

import com.dorsarex.voipengine.Call;

public interface ENCMCallStateChangeListener extends CallStateChangeListener {
    public void onCallConfirm(Call call);
    public void onCallAutoHangUp(Call call);
}
