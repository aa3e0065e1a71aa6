package com.teltemex.cgphone.platform;

/**
 * The class provides loading native stuff.
 */
public final class NativeLibraryLoader {
	
	/**
	 * Native libraries names.
	 */
	private final static String[] NATIVE_LIBRARIES = {
		"stlport_shared",
		"etcrpt",
		"sqlcipher",
		"resample",
		"pjproject",
		"pjsipaccess"
	};
	
	/**
	 * Libraries load in array order, so a dependency must come before the libraries that link
	 * against it. A missing library throws and stops the rest from loading.
	 */
	public static void loadNativeLibraries() {
		if (NATIVE_LIBRARIES != null) {
			for(String library: NATIVE_LIBRARIES) {
				System.loadLibrary(library);
			}
		}
	}
}
