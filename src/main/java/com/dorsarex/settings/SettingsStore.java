/*
 * Key-value settings storage: each typed getter returns the given default when the key is absent,
 * setters write values, and clear and commit act on the whole store.
 */
package com.dorsarex.settings;

/**
 * A lightweight settings subsystem for use in application layer, similar to Android
 * <code>SharedPreferences</code>.
 */
public interface SettingsStore {

    public abstract int getInt( String key, int valueIfNotFound );

    public abstract void putInt( String key, int value );

    public abstract String getString( String key, String valueIfNotFound );

    public abstract float getFloat( String key, float valueIfNotFound );

    
    public abstract boolean getBoolean( String key, boolean valueIfNotFound );

    public abstract void putBoolean( String key, boolean value );

    public abstract long getLong( String key, long valueIfNotFound );

    public abstract void putString( String key, String value );

    public abstract void clear();

    /**
     * SettingsTransaction calls this before each set while not suspended, and once when suspend
     * starts.
     */
    public abstract void commit();

    
}
