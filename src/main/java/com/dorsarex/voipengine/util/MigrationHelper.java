/*
 * Declares six static native methods, each taking a path and an old and a new salt. A call fails
 * with UnsatisfiedLinkError unless the library providing them has been loaded.
 */
package com.dorsarex.voipengine.util;

public class MigrationHelper {
	public native static void rekeyCallLogDb2(String path, String oldSalt, String newSalt);
	public native static void rekeyChatDb(String path, String oldSalt, String newSalt);
	public native static void rekeyChatDb2(String path, String oldSalt, String newSalt);
	public native static void rekeyCryptoDb(String path, String oldSalt, String newSalt);
	public native static void rekeyPrefsDb2(String path, String oldSalt, String newSalt);
	public native static void rekeyZrtpCache(String path, String oldSalt, String newSalt);
}
