/*
 * Supplies account and transport status texts for display by looking up string resources through
 * the held Context, so each getter returns text in the device's current locale. The two getters
 * that take a status insert it into the resource's format as its only argument.
 */
package com.teltemex.cgphone.platform;

import android.content.Context;

import com.teltemex.cgphone.R;
import com.teltemex.cgphone.account.Labels;

/**
 * This class provides representation of the user messages
 * to visualize on UI.
 */
public final class AccountMessages implements Labels {
	
	/**
	 * Every lookup goes through this Context, so it must stay usable for as long as the object is
	 * used.
	 */
	private final Context context;
	
	public AccountMessages(Context context) {
		this.context = context;
	}
	
	@Override
	public final String getRegistered() {
		return context.getString(R.string.account_registered);
	}
	
	@Override
	public final String getNotRegistered() {
		return context.getString(R.string.account_not_registered);
	}

	@Override
	public final String getNoNetwork() {
		return context.getString(R.string.account_no_network);
	}
	
	@Override
	public final String getNotProvisioned() {
		return context.getString(R.string.account_not_provisioned);
	}
	
	@Override
	public final String getConnecting() {
		return context.getString(R.string.account_connecting);
	}
	
	@Override
	public final String getWeakCipher(String status) {
		return context.getString(R.string.transport_server_weak_cipher, status);
	}
	
	@Override
	public final String getNotTrusted(String status) {
		return context.getString(R.string.transport_server_not_trusted, status);
	}
}
