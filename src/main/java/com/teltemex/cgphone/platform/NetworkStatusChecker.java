/*
 * Reports whether the device has a connected active network, using the ConnectivityManager fetched
 * once at construction.
 */
package com.teltemex.cgphone.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.teltemex.cgphone.verify.Verifiable;

/**
 * This class checks whether an active network connection is available.
 */
public final class NetworkStatusChecker implements Verifiable {
	
	private final ConnectivityManager connectivityManager;
	
	public NetworkStatusChecker(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	@Override
	public final boolean isValid() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives null and counts as invalid, as does a network that exists but is
		// not connected.
		return (networkInfo != null) && networkInfo.isConnected();
	}
}
