package com.dorsarex.voipengine;

public interface CallManager {
    /**
     * Decides whether a call, outgoing or not, to or from the given address may proceed.
     */
    boolean isCallAllowed( boolean outgoing, String to );
}
