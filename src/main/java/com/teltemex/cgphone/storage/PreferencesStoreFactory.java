/*
 * Makes a SettingsStore for each namespace, backed by SafeStorage with keys prefixed by that
 * namespace. Each call returns a new store object.
 */
package com.teltemex.cgphone.storage;

import com.dorsarex.settings.SettingsStore;
import com.dorsarex.settings.SettingsStoreFactory;

public final class PreferencesStoreFactory extends SettingsStoreFactory {
    private final String databasePath;
    private final String storageSuffix;

    public PreferencesStoreFactory(String databasePath, String storageSuffix) {
        this.databasePath = databasePath;
        this.storageSuffix = storageSuffix;
    }

    @Override
    public final SettingsStore createStore(String namespace) {
        // The namespace becomes the key prefix, so two stores made for the same namespace read and
        // write the same values.
        return new SafeStoragePreferences(namespace);
    }
}
