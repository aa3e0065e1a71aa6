/*
 * Builds one store per name; SettingsCache asks only for uncached names.
 */
package com.dorsarex.settings;

public abstract class SettingsStoreFactory {
    public abstract SettingsStore createStore( String storeName );
}
