package com.teltemex.cgphone;

/**
 * Supplies the on-disk locations of the app's stores and deletes them.
 */
public interface SettingsSource {
	
	void reset();
	
	String getSettingsDatabasePath();
		
	String getFilesDirectory();
	
	String getDatabaseDirectory();

	void prepareAccountData();

	void prepareEngineData();

}
