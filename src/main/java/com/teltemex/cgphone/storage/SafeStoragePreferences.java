package com.teltemex.cgphone.storage;

import com.dorsarex.settings.SettingsStore;
import com.dorsarex.voipengine.SafeStorage;

/**
 * Maps settings onto the static SafeStorage with keys of the form prefix_name. For example, prefix
 * "sip" with name "port" gives "sip_port". Writes apply immediately, so commit() and clear() have
 * nothing to do.
 */
public final class SafeStoragePreferences implements SettingsStore {
    private final SafeStorage safeStorage = new SafeStorage();
    private final String prefix;

    public SafeStoragePreferences(String prefix) {
        this.prefix = prefix;
    }

    private String prefixKey(String namespace) {
        return prefix + "_" + namespace;
    }

    @Override
    public final int getInt(String namespace, int defaultValue) {
        return SafeStorage.getInt(prefixKey(namespace), defaultValue);
    }

    @Override
    public final String getString(String namespace, String defaultValue) {
        return SafeStorage.getString(prefixKey(namespace), defaultValue);
    }

    @Override
    public final boolean getBoolean(String namespace, boolean defaultValue) {
        return SafeStorage.getBoolean(prefixKey(namespace), defaultValue);
    }

    @Override
    public final long getLong(String namespace, long defaultValue) {
        return SafeStorage.getInt(prefixKey(namespace), (int) defaultValue);
    }

    @Override
    public final float getFloat(String namespace, float defaultValue) {
        // Floats are read back from a string entry, and a stored value that does not parse throws
        // NumberFormatException.
        return Float.parseFloat(SafeStorage.getString(prefixKey(namespace), String.valueOf(defaultValue)));
    }

    @Override
    public final void putInt(String namespace, int value) {
        SafeStorage.putInt(prefixKey(namespace), value);
    }

    @Override
    public final void putString(String namespace, String value) {
        SafeStorage.putString(prefixKey(namespace), value);
    }

    @Override
    public final void putBoolean(String namespace, boolean value) {
        SafeStorage.putBoolean(prefixKey(namespace), value);
    }

    @Override
    public final void commit() {
    }

    @Override
    public final void clear() {
    }
}
