package com.teltemex.cgphone;

/**
 * Supplies the server address, username and password for the account.
 */
public interface SettingsSource {
	
	void reset();
	
	String getServerAddress();
		
	String getUsername();
	
	String getPassword();

	void prepareAccountData();

	void prepareEngineData();

}
