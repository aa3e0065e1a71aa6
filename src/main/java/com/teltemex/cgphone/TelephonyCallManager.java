/*
 * Implements the engine's CallManager by reading the phone's telephony call state afresh on each
 * query. Neither the localExit flag nor the extension affects the answer.
 */
package com.teltemex.cgphone;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.CallManager;

/**
 * @description allows refuse action of SIP calls if there's GSM call or off hook present. 
 */
public final class TelephonyCallManager implements CallManager {

	private final Context context;

	public TelephonyCallManager(final Context ctx) {
		this.context = ctx;
	}

	@Override
	public final boolean isCallAllowed(final boolean localExit, final String extension) {
		int callState = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
		
		boolean rc;
		// CALL_STATE_IDLE is the only other state TelephonyManager reports, and it gives true.
		if (callState == TelephonyManager.CALL_STATE_RINGING || callState == TelephonyManager.CALL_STATE_OFFHOOK) {
			rc = false;
			Log2.debug("CallAllowed?", "NO!");
		}
		else {
			rc = true;
			Log2.debug("CallAllowed?", "YES!");
		}

		return rc;
	}
}
