package com.dorsarex.settings;

import java.util.HashSet;
import java.util.Set;

/**
 * Wraps one SettingsStore. Outside a suspend/resume pair, each set commits the store first, then
 * clears it and notifies listeners. Gets commit nothing and notify nobody.
 */
public final class SettingsTransaction {

    public static interface ChangeListener {
        public void onChanged( String name );
    }

    /**
     * A HashSet: adding the same listener twice keeps one entry, and notification order is
     * unspecified.
     */
    private final Set<ChangeListener> listeners = new HashSet<ChangeListener>();
    public final SettingsStore store;

    /**
     * The name of a transaction must equals the name of the SettingsStore where the transaction participates.
     */
    private final String name;
    private boolean suspended = false;

    public SettingsTransaction( String storeName, SettingsStore store ) {
        super();
        if ( storeName == null || "".equals( storeName ) || store == null )
            throw new IllegalArgumentException( "Parameters cannot be null" );
        this.name = storeName;
        this.store = store;
    }

    public final int getInt( String key, int valueIfNotFound ) {

        // Passing false means a read neither commits, clears nor notifies.
        beginWrite( false );
        int ret = store.getInt( key, valueIfNotFound );
        endWrite( false );

        return ret;
    }

    public final String getString( String key, String valueIfNotFound ) {

        beginWrite( false );
        String ret = store.getString( key, valueIfNotFound );
        endWrite( false );

        return ret;
    }

    public final boolean getBoolean( String key, boolean valueIfNotFound ) {

        beginWrite( false );
        boolean ret = store.getBoolean( key, valueIfNotFound );
        endWrite( false );

        return ret;
    }

    public final void setInt( String key, int value ) {

        beginWrite( true );
        store.putInt( key, value );
        endWrite( true );
    }

    public final void setString( String key, String value ) {

        beginWrite( true );
        store.putString( key, value );
        endWrite( true );
    }

    public final void setBoolean( String key, boolean value ) {

        beginWrite( true );
        store.putBoolean( key, value );
        endWrite( true );
    }

    public final void beginWrite( boolean commit ) {
        if ( !suspended ) {
            if ( commit ) {
                store.commit();
            }
        }
    }

    /**
     * Notifies while holding the listener lock. A listener that calls addListener from onChanged
     * on this thread changes the set mid-iteration and gets ConcurrentModificationException.
     */
    public final void endWrite( boolean notify ) {
        if ( !suspended ) {
            if ( notify ) {
                store.clear();
            }
            if ( notify && !suspended ) {
                synchronized ( listeners ) {
                    for ( ChangeListener sc : listeners ) {
                        sc.onChanged( name );
                    }
                }
            }
        }
    }

    /**
     * Starts a transaction. From now on, store calls around updates and listener notifications
     * are skipped until <code>resume()</code>.
     */
    public final void suspend() {
        // Commits before setting the flag, because beginWrite skips the store once suspended.
        beginWrite( true );

        suspended = true;
    }

    /**
     * Ends a transaction started by <code>suspend()</code> and notifies the listeners about the
     * changes.
     */
    public final void resume() {
        // The flag is cleared first; otherwise endWrite would skip the clear and the single
        // notification covering all suspended changes.
        suspended = false;
        endWrite( true );
    }

    /**
     * Adds a new listener which will be notified if any changes on the corresponding
     * <code>SettingsStore</code> object occurred.
     * 
     * @param sc The new listener instance to add.
     */
    public final void addListener( ChangeListener sc ) {
        synchronized ( listeners ) {
            listeners.add( sc );
        }
    }

}
