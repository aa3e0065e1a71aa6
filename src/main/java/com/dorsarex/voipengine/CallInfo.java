/*
 * Mutable record of one call, handed to EngineAccess.onCallState and onZRTPProtocolEvent. Public
 * fields carry call, SIP status and ZRTP security details, and a private list keeps cached URIs,
 * of which only the first is returned.
 */
package com.dorsarex.voipengine;

import java.util.ArrayList;

public class CallInfo {
    /**
     * Keeps insertion order and duplicates; only cleanCachedURIs empties it.
     */
    private final ArrayList<String> cachedUri = new ArrayList<String>();

    public String currentURI;

    public int duration;

    public int callid;

    public int state;

    public String stateText;

    public String remoteContact;

    public String remoteInfo;

    public String sipStatusText;

    public int sipStatusCode;

    public int uriVerificationStatus;

    public int sasVerificationStatus;

    public int sasCertStatus;

    public boolean isHeld;

    public boolean isMuted;

    public boolean isSpeaker;

    /**
     * The client id of the remote peer.
     */
    public String peerClientId;

    public boolean peerMitM;

    public boolean peerPassive;

    public String sas1;

    public String sas2;

    public boolean peerDisclose;

    public boolean isRisky;

    public int zrtpErrorCode;

    public boolean zrtpErrorIsFatal;

    /**
     * The warning code as text.
     */
    public String zrtpErrorTitle = "No Error";

    /**
     * A more detailed warning code as text.
     */
    public String zrtpErrorText = "No Error";

    public long secureSince;

    public String zrtpStateText;

    public String zrtpStateDetailsText;

    public String zrtpCipherName;

    public String zrtpSASName;

    public String zrtpHashName;

    public String zrtpKeyExchangeName;

    public int sasSignStatus;

    public String sasSignStatusStr;

    public boolean sasBase256;

    public void cleanCachedURIs() {
        cachedUri.clear();
    }

    /**
     * Add a cached URI
     * 
     * @param uri A SIP uri
     */
    public void addCachedURI( String uri ) {
        cachedUri.add( uri );
    }

    /**
     * Returns the earliest added URI, or null when none is cached; after adding a then b it
     * returns a until cleanCachedURIs.
     */
    public String getCachedURI() {
        if ( cachedUri.size() == 0 ) {
            return null;
        } else {
            return cachedUri.get( 0 );
        }
    }

}
