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
	 * Strings are read from resources on every call, so they follow the current locale.
	 */
	private final Context context;
	
	public AccountMessages(Context context) {
		this.context = context;
	}
	
	/**
	 * The getter names do not match the resource names: this one returns account_registered.
	 */
	@Override
	public final String getTitle() {
		return context.getString(R.string.account_registered);
	}
	
	@Override
	public final String getSubtitle() {
		return context.getString(R.string.account_not_registered);
	}

	@Override
	public final String getHint() {
		return context.getString(R.string.account_no_network);
	}
	
	@Override
	public final String getFooter() {
		return context.getString(R.string.account_not_provisioned);
	}
	
	@Override
	public final String getEmpty() {
		return context.getString(R.string.account_connecting);
	}
	
	/**
	 * Overloads with a status argument substitute it into a format resource, here
	 * transport_server_weak_cipher.
	 */
	@Override
	public final String getTitle(String status) {
		return context.getString(R.string.transport_server_weak_cipher, status);
	}
	
	@Override
	public final String getSubtitle(String status) {
		return context.getString(R.string.transport_server_not_trusted, status);
	}
}
