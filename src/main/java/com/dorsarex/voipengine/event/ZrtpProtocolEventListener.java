/*
 * Callback for a ZRTP protocol state of a call.
 */
package com.dorsarex.voipengine.event;

import com.dorsarex.voipengine.Call;

public interface ZrtpProtocolEventListener {
	public void onZrtpProtocolEvent(Call call, ZrtpProtocolEvent e);
}
