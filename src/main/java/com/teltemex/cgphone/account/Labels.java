package com.teltemex.cgphone.account;

/**
 * Texts of the account and transport status.
 */
public interface Labels {
	public String getRegistered();
	public String getWeakCipher(String cipherName);
	public String getNoNetwork();
	public String getNotRegistered();
	public String getNotTrusted(String error);
	public String getNotProvisioned();
	public String getConnecting();
}
