/*
 * Callback for a ZRTP security warning on a call.
 */
package com.dorsarex.voipengine.event;

import com.dorsarex.voipengine.Call;

public interface ZrtpSecurityEventListener {
	public void onZrtpSecurityEvent(Call call, ZrtpSecurityEvent e);
}
