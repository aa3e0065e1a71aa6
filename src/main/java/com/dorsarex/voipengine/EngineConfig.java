/*
 * Adds engine-specific change queries to Config: each named group reports through didGroupChange
 * whether its settings changed, and codec changes are checked against the group for the current
 * connection type. engineWasRestarted is cleared in postChangeAction and set by
 * EngineAccess.configChanged after a restart.
 */
package com.dorsarex.voipengine;

import com.dorsarex.voipengine.config.Config;

public abstract class EngineConfig extends Config {
    protected static final String CONNECTION = "connection";
    protected static final String RESTART = "restart";
    protected static final String SOFTUPDATE = "softupdate";
    protected static final String CODECS_WIFI = "codecs_wifi";
    protected static final String CODECS_MOBILE = "codecs_mobile";
    protected static final String ONTHEFLY = "onthefly";

    /**
     * Set when the engine was restarted on a config change, so the other updates are skipped.
     */
    protected boolean engineWasRestarted = false;

    protected abstract int getConnectionState();

    @Override
    protected void postChangeAction() {
        this.engineWasRestarted = false;
    }
    public boolean restartRequired() {
        return didGroupChange( RESTART );
    }

    public boolean softUpdateRequired() {
        return didGroupChange( SOFTUPDATE );
    }

    /**
     * True for Wi-Fi, mobile or WiMAX (codes 1 to 3); NONE or any lower code gives false.
     */
    protected boolean isNetworkActive() {
        return getConnectionState() > EngineKeys.CONNECTION_STATE_NONE;
    }

    public boolean engineWasRestarted() {
        return engineWasRestarted;
    }

    protected boolean connectionHasChanged() {
        return didGroupChange( CONNECTION );
    }

    /**
     * Wi-Fi and WiMAX share the Wi-Fi codec group and mobile uses its own; with no connection or
     * any other state the result is false.
     */
    protected boolean codecsChanged() {
        boolean res = false;

        switch ( getConnectionState() ) {
        case EngineKeys.CONNECTION_STATE_WIFI:
            res = didGroupChange( CODECS_WIFI );
            break;
        case EngineKeys.CONNECTION_STATE_MOBILE:
            res = didGroupChange( CODECS_MOBILE );
            break;
        case EngineKeys.CONNECTION_STATE_WIMAX:
            res = didGroupChange( CODECS_WIFI );
            break;
        default:
        }
        return res;
    }

}
