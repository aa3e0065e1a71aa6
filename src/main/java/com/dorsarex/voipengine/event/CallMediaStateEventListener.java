/*
 * Callback for a call's media state change.
 */
package com.dorsarex.voipengine.event;

import com.dorsarex.voipengine.Call;

public interface CallMediaStateEventListener {
	public void callMediaStateChanged(Call call, CallMediaStateEvent e);
}
