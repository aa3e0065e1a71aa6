package com.teltemex.cgphone.storage;

import com.dorsarex.settings.SettingsStore;
import com.dorsarex.voipengine.SafeStorage;

/**
 * SettingsStore over the static SafeStorage calls, with every key prefixed by this store's
 * namespace. Writes take effect at once, so commit and clear do nothing.
 */
public final class SafeStoragePreferences implements SettingsStore {
    private final SafeStorage safeStorage = new SafeStorage();
    private final String prefix;

    public SafeStoragePreferences(String prefix) {
        this.prefix = prefix;
    }

    private String prefixKey(String key) {
        // For example, prefix "sip" and key "port" give "sip_port".
        return prefix + "_" + key;
    }

    @Override
    public final int getInt(String key, int defaultValue) {
        return SafeStorage.getInt(prefixKey(key), defaultValue);
    }

    @Override
    public final String getString(String key, String defaultValue) {
        return SafeStorage.getString(prefixKey(key), defaultValue);
    }

    @Override
    public final boolean getBoolean(String key, boolean defaultValue) {
        return SafeStorage.getBoolean(prefixKey(key), defaultValue);
    }

    @Override
    public final long getLong(String key, long defaultValue) {
        // The value travels as an int, so only the int range is carried. For example, a default of
        // 5000000000 is cast to 705032704.
        return SafeStorage.getInt(prefixKey(key), (int) defaultValue);
    }

    @Override
    public final float getFloat(String key, float defaultValue) {
        // Floats are held as strings. A default of 1.5f is passed as "1.5", and a stored string
        // that is not a number throws NumberFormatException.
        return Float.parseFloat(SafeStorage.getString(prefixKey(key), String.valueOf(defaultValue)));
    }

    @Override
    public final void putInt(String key, int value) {
        SafeStorage.putInt(prefixKey(key), value);
    }

    @Override
    public final void putString(String key, String value) {
        SafeStorage.putString(prefixKey(key), value);
    }

    @Override
    public final void putBoolean(String key, boolean value) {
        SafeStorage.putBoolean(prefixKey(key), value);
    }

    /**
     * Puts already went straight to SafeStorage, so there is nothing to flush.
     */
    @Override
    public final void commit() {
    }

    @Override
    public final void clear() {
    }
}
