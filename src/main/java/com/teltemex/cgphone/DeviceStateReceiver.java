/*
 * Wakeful receiver that turns system connectivity broadcasts and the app's own periodic-wakeup
 * action into intents for CentralService. It starts them with startWakefulService, so a wake lock
 * is held until CentralService calls completeWakefulIntent. Other actions are logged and ignored.
 */
package com.teltemex.cgphone;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dorsarex.logging.Log2;

public class DeviceStateReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log2.info("GENERIC", "App event has just been received: " + intent);
		String action = intent.getAction();

		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(
					Context.CONNECTIVITY_SERVICE);
			// Used only for logging; it can be null when no network is active, and the intent is
			// sent either way.
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

			Log2.info("Network", "CONNECTIVITY EVENT has just been received: " + mNetworkInfo);

			final Intent i = new Intent(context, CentralService.class);
			i.setAction(ACTION_CONNECTION_CHANGED);
	        startWakefulService(context, i);
		} else if (ACTION_PERIODIC_WAKEUP.equals(action)) {
			final Intent i = new Intent(context, CentralService.class);
			i.setAction(ACTION_PERIODIC_WAKEUP);
	        DeviceStateReceiver.startWakefulService(context, i);
		}
	}
	
	/**
	 * CentralService compares incoming actions against these same constants.
	 */
	public static final String ACTION_PERIODIC_WAKEUP = "com.teltemex.cgphone.action.ACTION_PERIODIC_WAKEUP";
	public static final String ACTION_CONNECTION_CHANGED = "com.teltemex.cgphone.action.ACTION_CONNECTION_CHANGED";
	
}
