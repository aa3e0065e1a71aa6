package com.dorsarex.voipengine;

import com.dorsarex.voipengine.event.BuddyStateListener;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Each constructed Buddy registers itself in two static maps, by id and by URI. A later Buddy with
 * the same id or URI replaces that mapping.
 */
public class Buddy {
    public static enum BuddyState {
        UNKNOWN,
        ONLINE,
        OFFLINE
    }

    /**
     * Unique id for this buddy.
     */
    final private int id;

    final private String uri;

    final private VoIpEngine engine;

    /**
     * Null until the first onBuddyState or flushBuddies call, so getState can return null.
     */
    private BuddyState state;

    final private HashSet<BuddyStateListener> buddyStateListeners;

    /**
     * A Dictionary with all known Buddies (Id:Buddy).
     */
    private final static Hashtable<Integer, Buddy> buddysById = new Hashtable<Integer, Buddy>();

    /**
     * A Dictionary with all known Buddies (URI:Buddy)
     */
    private final static Hashtable<String, Buddy> buddysByUri = new Hashtable<String, Buddy>();

    protected Buddy( VoIpEngine engine, int buddyId, String buddyUri ) {
        id = buddyId;
        uri = buddyUri;
        this.engine = engine;
        buddyStateListeners = new HashSet<BuddyStateListener>();
        buddysById.put( buddyId, this );
        buddysByUri.put( buddyUri, this );
    }

    /**
     * Gets the <code>Buddy</code> instance with the specified ID.
     * 
     * @param id The ID of the <code>Buddy</code> instance to get.
     * @return The <code>Buddy</code> instance with the specified ID.
     */
    protected static Buddy getBuddy( int id ) {
        return buddysById.get( id );
    }

    /**
     * Gets the <code>Buddy</code> instance with the specified URI.
     * 
     * @param uri The URI of the <code>Buddy</code> instance to get.
     * @return The <code>Buddy</code> instance with the specified URI.
     */
    protected static Buddy getBuddy( String uri ) {
        return buddysByUri.get( uri );
    }

    /**
     * Deletes all <code>Buddy</code> instances created.
     */
    public static synchronized void flushBuddies() {
        if ( !buddysById.isEmpty() ) {
            Buddy buddy = null;
            Iterator<Integer> iterator = buddysById.keySet().iterator();
            while ( iterator.hasNext() ) {
                buddy = getBuddy( iterator.next().intValue() );
                if ( buddy != null ) {
                    // Listeners hear UNKNOWN before delete clears them.
                    buddy.state = BuddyState.UNKNOWN;
                    buddy.notifyBuddyState();
                    buddy.delete();
                }
            }
            // Maps are cleared once, after the loop, because removing entries during the keySet
            // iteration would break the iterator.
            buddysById.clear();
            buddysByUri.clear();
        }
    }

    protected void onBuddyState( int buddyState ) {
        // buddyState indexes the enum in declaration order: 0 UNKNOWN, 1 ONLINE, 2 OFFLINE. Other
        // values throw ArrayIndexOutOfBoundsException.
        state = BuddyState.values()[buddyState];
        notifyBuddyState();
    }

    /**
     * Add a {@link BuddyStateListener} to this class.
     * 
     * @param buddyStateListener The BuddyStateListener to add.
     */
    public void addBuddyStateListener( BuddyStateListener buddyStateListener ) {
        synchronized ( buddyStateListeners ) {
            boolean added = buddyStateListeners.add( buddyStateListener );
            // Subscribes only when the set grows to one. Re-adding an existing listener leaves the
            // size unchanged, so no second subscription happens.
            if ( added && buddyStateListeners.size() == 1 ) {
                if ( engine != null )
                    engine.subscribe( this );
            }
        }
    }

    /**
     * Remove a {@link BuddyStateListener} from this class.
     * 
     * @param buddyStateListener The BuddyStateListener to remove.
     */
    public void removeBuddyStateListener( BuddyStateListener buddyStateListener ) {
        synchronized ( buddyStateListeners ) {
            buddyStateListeners.remove( buddyStateListener );
            // Also reached when removing an absent listener from an empty set, so unsubscribe can
            // run more than once.
            if ( buddyStateListeners.size() == 0 ) {
                unsubscribe();
            }
        }
    }

    protected void unsubscribe() {
        if ( engine != null )
            engine.unsubscribe( this );
    }

    protected void delete() {
        synchronized ( buddyStateListeners ) {
            buddyStateListeners.clear();
            if ( engine != null )
                engine.deleteBuddy( this );
        }
    }

    /**
     * Notifies {@link BuddyStateListener}s attached to this class.
     */
    private void notifyBuddyState() {
        // A listener that adds or removes listeners from onBuddyState on this thread changes the
        // set mid-iteration and gets ConcurrentModificationException.
        synchronized ( buddyStateListeners ) {
            for ( BuddyStateListener bsl : buddyStateListeners ) {
                bsl.onBuddyState( this );
            }
        }
    }

    protected int getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }

    public BuddyState getState() {
        return state;
    }
}
