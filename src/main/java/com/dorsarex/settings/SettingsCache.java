package com.dorsarex.settings;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides thread-safe access to named <code>SettingsTransaction</code> objects which are kept in a Hash-Map
 * for fast subsequent access.
 */
public final class SettingsCache {

    /**
     * All existing <code>SettingsTransaction</code> objects by store name.
     */
    private final Map<String, SettingsTransaction> entries;

    /**
     * Creates new <code>SettingsStore</code> objects.
     */
    private final SettingsStoreFactory factory;

    /**
     * The map starts empty; each name gets one SettingsTransaction from the factory on first use.
     */
    public SettingsCache( SettingsStoreFactory factory ) {
        entries = new HashMap<String, SettingsTransaction>();
        this.factory = factory;
    }

    /**
     * Searches the <code>SettingsTransaction</code> matching the given name and returns it.
     * If it was not previously used, a new store is created by the factory and wrapped.
     * 
     * @param entry The name of the requested <code>SettingsStore</code> object.
     * @return The requested or newly created <code>SettingsTransaction</code> object.
     * @throws IllegalArgumentException If <code>entry</code> is empty or 
     *                                  is <code>null</code> are passed in.
     */
    public final SettingsTransaction getEntry( String entry ) {

        SettingsTransaction st;
        
        // Check cache for existing store.
        synchronized ( entries ) {
            // Looked up under the map lock, since HashMap itself is not synchronized.
            st = entries.get( entry );
        }

        // Null and empty names are rejected by the SettingsTransaction constructor. By then
        // factory.createStore has already been called for them, and nothing is cached.
        if ( st == null ) {
            // .. was not prepared yet, so start now.
            synchronized ( entries ) {
                // Looked up again, since another thread may have created it since the first look.
                st = entries.get( entry );
                if ( st == null ) {
                    SettingsStore s = factory.createStore( entry );
                    st = new SettingsTransaction( entry, s );
                    entries.put( entry, st );
                }
            }
        }
        return st;
    }

}
