package com.dorsarex.voipengine;

/**
 * The SafeStorage class provides access to the secure storage, which can be used for arbitrary data.
 */
public class SafeStorage {

    /**
     * The SafeStorage instance needs to be opened before use.
     *
     * @param path - string describing the filesystem path of the db
     * @param key - String to be used as the key for this db
     */
    native public static void open(final String path,
                                   final String key);

    /**
     * Static method to put a value into the SafeStorage.
     *
     * @param value - value to be inserted into the database
     */
    native public static void putBoolean(final String key,
                                         final boolean value);

    /**
     * As with putBoolean, the second argument is the value written.
     */
    native public static void putInt(final String key,
                                     final int value);

    native public static void putString(final String key,
                                        final String value);


    /**
     * Static method to get values from the SafeStorage.
     *
     * @param key - String to be used to retrieve value from db, depends on type
     * @return  the queried value.
     */
    native public static boolean getBoolean(final String key,
                                            final boolean defaultValue);

    /**
     * Like the other getters, this passes the key and a fallback value to the native lookup.
     */
    native public static int getInt(final String key,
                                    final int defaultValue);

    native public static String getString(final String key,
                                          final String defaultValue);


    /**
     * Static method to close the SafeStorage.
     */
    native public static void close();


}
