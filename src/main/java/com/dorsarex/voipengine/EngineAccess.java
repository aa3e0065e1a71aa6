/*
 * Abstract bridge between VoIpEngine and a concrete engine back end: subclasses implement call,
 * account, buddy, audio, enrollment and event hooks, while this class keeps the engine and the
 * current EngineConfig. start(engine, config) must run first so both are stored before the
 * subclass's start(config). On a config change, configChanged restarts the engine or applies soft
 * updates and codec setup, then marks the changes consumed.
 */
package com.dorsarex.voipengine;

import com.dorsarex.voipengine.event.ConfigChangeEventListener;
import com.dorsarex.voipengine.provisioning.CSR;

public abstract class EngineAccess implements ConfigChangeEventListener<EngineConfig> {
    private EngineConfig config;
    /**
     * Null until start(engine, config); configChanged restarts nothing while it is null.
     */
    protected VoIpEngine engine;

    protected EngineAccess() {
    }

    @Override
    public void configChanged( EngineConfig config ) {
        // The passed instance replaces the config stored by start.
        this.config = config;
        // A restart sets engineWasRestarted, which makes the next two steps skip. Example: restart
        // and codec groups both changed with an engine set, so restart runs, the flag becomes true
        // and configureCodecs is skipped. With no engine, no restart happens, the flag keeps its
        // value, and soft updates and codec setup still run when their groups changed.
        if ( config.restartRequired() && engine != null ) {
            engine.restart();
            config.engineWasRestarted = true;
        }

        if ( config.softUpdateRequired() && !config.engineWasRestarted )
            processSoftUpdates();

        // Codecs are set up again when the codec group for the current connection type changed, or
        // when the connection group changed.
        if ( ( config.codecsChanged() || config.connectionHasChanged()) && !config.engineWasRestarted )
            configureCodecs();

        // Runs last on every path, so each change check above reads the changes before the config
        // is told they are consumed.
        config.changesConsumed();
    }

    /**
     * Stores engine and config before delegating, so the subclass start and later calls can reach
     * getEngine and getConfig; returns the subclass's result unchanged.
     */
    protected int start( VoIpEngine engine, EngineConfig config ) {
        this.engine = engine;
        this.config = config;
        return start( config );
    }

    protected VoIpEngine getEngine() {
        return engine;
    }

    protected EngineConfig getConfig() {
        return config;
    }

    protected abstract int start( EngineConfig config );

    public abstract void disconnectSound();

    protected abstract boolean importEnrollment( String bundlePath );

    public abstract CSR generateCSR( String subjectString );

    public abstract boolean verifyClientCert( String caFilePath, String certFilePath, String keyFilePath );

    protected abstract int hold( int callId, boolean onHold );

    protected abstract int answerCall( int callId, int statusCode );

    protected abstract int unverify( int callId );

    protected abstract int verify( int callId );

    protected abstract int hangupCall( int callId );

    protected abstract void sendMessage( String remoteUri, String message );

    protected abstract int deleteAccount( int accountId );

    protected abstract void dialDtmf( int callId, String dtmf );

    protected abstract int makeCall( String callUri );

    protected abstract int mute( int callId, boolean mute );

    protected abstract int setRegistration( Account account, boolean doRegister );

    protected abstract void processSoftUpdates();

    protected abstract String findPeerNameByUri( String uri );

    protected abstract void onZRTPProtocolEvent( int callId, int event, CallInfo callInfo );

    protected abstract void onZRTPSecurityEvent( int callId, int event );

    protected abstract void onENCMCallConfirmRequest( int callId );

    protected abstract void onENCMCallBadNetwork( int callId );

    protected abstract void onCallLogAdded( String callLogId );

    protected abstract void releaseCall( int callId );

    protected abstract void onCallMediaState( int callId, int mediaState );

    protected abstract void onCallState( int callId, CallInfo callInfo );

    protected abstract void onBuddyState( int buddyId, int state );

    protected abstract int createBuddy( String buddyUri );

    protected abstract int deleteBuddy( int buddyId );

    protected abstract int unsubscribeBuddy( int buddyId );

    protected abstract int subscribeBuddy( int buddyId );

    protected abstract void onNewBuddy( String buddyUri, int buddyId );

    protected abstract boolean isCallAllowed( boolean outgoing, String uri );

    protected abstract boolean canTalkSecurelyTo( String buddyUri );

    protected abstract int shutdown( boolean networkActive );

    protected abstract void onIncomingCall( int callId );

    protected abstract void onOutgoingCall( int callId );

    protected abstract AudioDeviceInfo[] getAudioDevices();

    protected abstract void confirmCall( int callId, boolean confirm );

    protected abstract void onEngineStart();

    protected abstract void onEngineShutdown();

    protected abstract int enroll( int callId, String domain );

    protected abstract void configureCodecs();

    protected abstract void setAudioDevices( int input, int output );

}
