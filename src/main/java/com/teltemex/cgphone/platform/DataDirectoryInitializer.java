package com.teltemex.cgphone.platform;

import android.content.Context;

import com.teltemex.cgphone.core.FirstStartProvider;

import java.io.File;

/**
 * Initializes data directory for new installations.
 */
public final class DataDirectoryInitializer implements FirstStartProvider {
	
	private final boolean directoryCreated;
	
	public DataDirectoryInitializer(Context context) {
		// The databases directory, found from the data directory: getDatabasePath would create it.
		File directory = new File(context.getApplicationInfo().dataDir, "databases").getAbsoluteFile();
		// Fixed at construction: true only if the directory was absent then. A later instance
		// reports false.
		directoryCreated = !directory.exists();
		if (directoryCreated) {
			// Creates a single level and ignores failure, so isFirstStart() stays true even if
			// creation fails.
			directory.mkdir();
		}
	}


	@Override
	public final boolean isFirstStart() {
		return directoryCreated;
	}
}
