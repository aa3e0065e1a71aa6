/*
 * Connects application objects to a VoIP engine. Most methods turn a Call, Buddy or Account into
 * an id or URI and pass it to EngineAccess, and the public on... callbacks coming back from the
 * engine find or build Call and Buddy objects and notify listener sets. Start, shutdown and
 * account registration are queued on one single-thread executor, so they run in the order they
 * were submitted and never on the caller's thread. The state goes from STARTING to STARTED on
 * start, and from SHUTTING_DOWN to STOPPED on shutdown. STARTED and STOPPED are set only when the
 * engine reports back through onEngineStart and onEngineShutdown. Each listener set is iterated
 * while its own lock is held.
 */
package com.dorsarex.voipengine;

import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.chat.MessageInfo;
import com.dorsarex.voipengine.event.CallLogEventListener;
import com.dorsarex.voipengine.event.ConfigChangeEventListener;
import com.dorsarex.voipengine.event.EngineStateListener;
import com.dorsarex.voipengine.event.IncomingCallListener;
import com.dorsarex.voipengine.event.NewBuddyListener;
import com.dorsarex.voipengine.event.OutgoingCallListener;
import com.dorsarex.voipengine.event.TransportStateListener;
import com.dorsarex.voipengine.event.ZrtpProtocolEvent;
import com.dorsarex.voipengine.event.ZrtpSecurityEvent;
import com.dorsarex.voipengine.provisioning.CSR;
import com.dorsarex.voipengine.util.DisplayNameResolver;
import com.dorsarex.voipengine.util.SipUri;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The constructor registers this object on its own EngineConfig, so each later configChanged
 * callback is forwarded unchanged to EngineAccess.
 */
public class VoIpEngine implements ConfigChangeEventListener<EngineConfig> {

    private static final String TAG = "VoIPEngine";

    /**
     * Guarded by esimListenerMutex rather than by synchronizing on the set, unlike the other
     * listener sets below.
     */
    private final Set<EsimListener> esimListeners = new HashSet<>();

    /**
     * A fair lock hands itself to waiting threads in arrival order, so listener registration and
     * message callbacks take turns.
     */
    private final Lock esimListenerMutex = new ReentrantLock(true);

    public enum State {
        STARTING,
        STARTED,
        SHUTTING_DOWN,
        STOPPED
    }

    /**
     * Volatile because it is written on the executor thread and in engine callbacks, but read by
     * getState from any thread.
     */
    private volatile State state = State.STOPPED;
    /**
     * Each of these sets is guarded by synchronizing on the set itself, both when changing it and
     * while notifying.
     */
    private final Set<IncomingCallListener> icll = new HashSet<>();
    private final Set<OutgoingCallListener> ocll = new HashSet<>();
    private final Set<EngineStateListener> esll = new HashSet<>();
    private final Set<NewBuddyListener> nbll = new HashSet<>();
    private final Set<TransportStateListener> tsll = new HashSet<>();
    private final Set<CallLogEventListener> clel = new HashSet<>();

    private final MediaManager mediaManager;
    private final CallManager callManager;
    private final EngineConfig engineConfig;
    private final DisplayNameResolver nameResolver;
    private final Executor executor;

    /**
     * Stays null, and so getTransport returns null, until the first onTlsTransportState report
     * arrives.
     */
    private TlsTransport tlsTransport;
    private EngineAccess engineAccess;

    public VoIpEngine(final EngineConfig engineConfig, EngineAccess engineAccess, MediaManager mediaManager, CallManager callManager,
                      DisplayNameResolver resolver) {
        this.mediaManager = mediaManager;
        this.callManager = callManager;
        this.engineConfig = engineConfig;
        this.nameResolver = resolver;
        // A single worker thread means a shutdown queued before a start finishes before that start
        // begins.
        executor = Executors.newSingleThreadExecutor();
        this.engineAccess = engineAccess;
        // Config changes are marked consumed before this engine registers as a listener.
        this.engineConfig.changesConsumed();
        this.engineConfig.addConfigChangeListerner(this);
    }

    public State getState() {
        return state;
    }

    /**
     * Runs on the executor thread. Listeners see STARTING before engineAccess.start is called, and
     * STARTED only after the engine calls onEngineStart.
     */
    private void startEngine() {
        state = State.STARTING;
        notifyEngineStateListeners();
        engineAccess.start(VoIpEngine.this, engineConfig);
    }

    private void shutdownEngine() {
        state = State.SHUTTING_DOWN;
        notifyEngineStateListeners();
        // The current network-active flag from the config is passed to the engine's shutdown.
        engineAccess.shutdown(engineConfig.isNetworkActive());
    }

    public MediaManager getMediaManager() {
        return mediaManager;
    }

    public EngineConfig getConfig() {
        return engineConfig;
    }

    public TlsTransport getTransport() {
        return this.tlsTransport;
    }

    /**
     * Returns at once. The state change and the engine start happen later on the executor thread.
     */
    public void start() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                startEngine();
            }
        });
    }

    public void shutdown() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                VoIpEngine.this.shutdownEngine();
            }
        });
    }

    protected void answer(Call call) {
        // Accepting a call and sending ringing or busy all go through answerCall, differing only
        // in the SIP status code (200 here).
        engineAccess.answerCall(call.getId(), SipResponseCode.OK.statusCode);
    }

    protected void answerWithBusy(Call call) {
        engineAccess.answerCall(call.getId(), SipResponseCode.BUSY_HERE.statusCode);
    }

    protected void ringing(Call call) {
        engineAccess.answerCall(call.getId(), SipResponseCode.RINGING.statusCode);
    }

    /**
     * Standard SIP response status codes, passed as plain ints to EngineAccess.answerCall.
     */
    private enum SipResponseCode {
        TRYING(100), RINGING(180), BUSY_HERE(486), OK(200);

        final int statusCode;

        SipResponseCode(int statusCode) {
            this.statusCode = statusCode;
        }
    }

    /**
     * Returns the active Call with this id if one exists; otherwise it builds a new Call bound to
     * this engine and its name resolver.
     */
    protected Call createCall(int callId) {
        Call call = Call.getActiveCallById(callId);
        if (call == null) {
            call = new Call(callId, this, nameResolver);
        }
        return call;
    }

    protected void onIncomingCall(int callId) {
        Call call = createCall(callId);
        call.setDirection(Call.Direction.INCOMING);
        // Each new incoming call starts with switching state MISSED before any listener sees it.
        // Listeners run on the thread that reported the call, while icll is locked.
        call.setSwitchingState(Call.SwitchingState.MISSED);
        synchronized (icll) {
            for (IncomingCallListener icl : icll) {
                icl.onIncomingCall(call);
            }
        }
    }

    protected void onOutgoingCall(int callId) {
        final Call call = createCall(callId);
        call.setDirection(Call.Direction.OUTGOING);
        call.setSwitchingState(Call.SwitchingState.MISSED);
        synchronized (ocll) {
            for (OutgoingCallListener icl : ocll) {
                icl.onOutgoingCall(call);
            }
        }
    }

    /**
     * messageEvent is used as an index into ZrtpProtocolEvent.values(): 0 gives the first declared
     * constant, and a value out of range throws. That exception, like any other thrown here, is
     * caught and logged, so nothing reaches the Call.
     */
    public void onZRTPProtocolEvent(int callId, int messageEvent, CallInfo callInfo) {
        ZrtpProtocolEvent event;
        try {
            event = ZrtpProtocolEvent.values()[messageEvent];
            Log2.debug("ZRTP", String.format("onZRTPProtocolEvent: %s", event.getName()));
            Call call = Call.getActiveCallById(callId);
            if (call == null) {
                // An unknown id falls back to createCall, so ZRTP events can create a Call object,
                // unlike the media-state and ENCM callbacks below.
                call = createCall(callId);
            }
            call.onZRTPProtocolEvent(event, callInfo);
        } catch (Exception exc) {
            Log2.error(TAG, String.format("Problem in onZRTPProtocolEvent: %s", exc.getLocalizedMessage()));
        }
    }

    public void onZRTPSecurityEvent(int callId, int messageEvent) {
        ZrtpSecurityEvent event;
        try {
            event = ZrtpSecurityEvent.values()[messageEvent];
            Log2.debug("ZRTP", String.format("onZRTPSecurityEvent: %s", event.getName()));
            Call call = Call.getActiveCallById(callId);
            if (call == null) {
                call = createCall(callId);
            }
            call.onZRTPSecurityEvent(event);
        } catch (Exception exc) {
            Log2.error(TAG, String.format("Problem in onZRTPSecurityEvent: %s", exc.getLocalizedMessage()));
        }
    }

    /**
     * Our callbacks
     */
    protected void onCallState(int callId, CallInfo callInfo) {
        // Goes straight through createCall, so a state report for an id with no active Call builds
        // a new one.
        Call call = createCall(callId);
        call.onCallState(callInfo);
    }

    public void addIncomingCallListener(IncomingCallListener icl) {
        synchronized (icll) {
            icll.add(icl);
        }
    }

    public void removeIncomingCallListener(IncomingCallListener icl) {
        synchronized (icll) {
            icll.remove(icl);
        }
    }

    public void addOutgoingCallListener(OutgoingCallListener ocl) {
        synchronized (ocll) {
            ocll.add(ocl);
        }
    }

    public void removeOutgoingCallListener(OutgoingCallListener ocl) {
        synchronized (ocll) {
            ocll.remove(ocl);
        }
    }

    public void makeCall(final Account ua, final String dialedUri) {
        // A null or unregistered account makes the call silently do nothing; no error is returned.
        if (ua == null || !ua.isRegistered()) {
            return;
        }
        // The account rewrites the dialed string into the URI actually sent, and both forms are
        // logged.
        String uri = ua.buildCallableUri(dialedUri);
        Log2.info(TAG, String.format("User wants to call \"%s\", we're dialing \"%s\"", dialedUri, uri));
        engineAccess.makeCall(uri);
    }

    protected int hangupCall(Call call) {
        return engineAccess.hangupCall(call.getId());
    }

    protected void enroll(Call call) {
        engineAccess.enroll(call.getId(), call.getRemoteDomain());
    }

    protected void verify(Call call) {
        engineAccess.verify(call.getId());
    }

    protected void unverify(Call call) {
        engineAccess.unverify(call.getId());
    }

    /**
     * Queues shutdown, blocks the calling thread for 2000 ms, then queues start. If the sleep is
     * interrupted, start is still queued and the thread's interrupt flag is set again.
     */
    public void restart() {
        shutdown();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        start();
    }

    protected void releaseCall(Call call) {
        engineAccess.releaseCall(call.getId());
    }

    protected void dialDtmf(Call call, String digits) {
        engineAccess.dialDtmf(call.getId(), digits);
    }

    protected boolean hold(Call call, boolean onHold) {
        // EngineAccess returns SUCCESS (0) on success, so any other return code becomes false here
        // and in mute.
        return engineAccess.hold(call.getId(), onHold) == SUCCESS;
    }

    static private final int SUCCESS = 0;

    protected boolean mute(Call call, boolean mute) {
        return engineAccess.mute(call.getId(), mute) == SUCCESS;
    }

    /**
     * Queued on the same executor as start and shutdown, so registration changes keep their order
     * relative to them.
     */
    protected void setAccountRegistration(final Account account, final boolean register) {
        executor.execute(new Runnable() {
            public void run() {
                setRegistration(account, register);
            }
        });
    }

    private int setRegistration(Account account, boolean register) {
        return engineAccess.setRegistration(account, register);
    }

    /**
     * Called by EngineConfig for each change made after the constructor registered this listener.
     */
    public void configChanged(EngineConfig source) {
        engineAccess.configChanged(source);
    }

    public void addEngineStateListener(EngineStateListener listener) {
        synchronized (esll) {
            esll.add(listener);
        }
    }

    public void removeEngineStateListener(EngineStateListener listener) {
        synchronized (esll) {
            esll.remove(listener);
        }
    }

    /**
     * Maps the current state to one callback per listener. A listener that adds or removes engine
     * state listeners from inside its callback changes esll during iteration, which a HashSet
     * reports with ConcurrentModificationException.
     */
    private void notifyEngineStateListeners() {
        synchronized (esll) {
            switch (state) {
                case SHUTTING_DOWN:
                    for (EngineStateListener esl : esll) {
                        esl.onEngineShuttingDown(this);
                    }
                    break;
                case STARTED:
                    for (EngineStateListener esl : esll) {
                        esl.onEngineStart(this);
                    }
                    break;
                case STARTING:
                    for (EngineStateListener esl : esll) {
                        esl.onEngineStarting(this);
                    }
                    break;
                case STOPPED:
                    for (EngineStateListener esl : esll) {
                        esl.onEngineShutdown(this);
                    }
                    break;
            }
        }
    }


    /**
     * Called by the engine once startup completes, so it runs on the engine's thread, not on the
     * executor.
     */
    public void onEngineStart() {
        state = State.STARTED;
        notifyEngineStateListeners();
    }

    public void onEngineShutdown() {
        state = State.STOPPED;
        notifyEngineStateListeners();
    }

    protected void onBuddyState(int buddyId, int presInfo) {
        Buddy buddy = Buddy.getBuddy(buddyId);
        if (null == buddy) {
            // Presence for a buddy id that has no Buddy object is treated as an assertion failure
            // and thrown to the engine caller.
            throw new RuntimeException(String.format("ASSERTION: Buddy with unknown id %s", buddyId));
        } else {
            buddy.onBuddyState(presInfo);
        }
    }


    protected void createBuddy(Account account, String buddyUri) {
        Buddy buddy = Buddy.getBuddy(buddyUri);
        if (null == buddy) {
            // Only asks the engine to create the buddy. The Buddy object is built later in
            // onNewBuddy, once the engine reports the id it assigned.
            engineAccess.createBuddy(buddyUri);
        }
    }


    protected void subscribe(Buddy buddy) {
        engineAccess.subscribeBuddy(buddy.getId());
    }

    protected void unsubscribe(Buddy buddy) {
        engineAccess.unsubscribeBuddy(buddy.getId());
    }

    protected void deleteBuddy(Buddy buddy) {
        engineAccess.deleteBuddy(buddy.getId());
    }

    public boolean importEnrollmentBundle(String bundlePath) {
        return engineAccess.importEnrollment(bundlePath);
    }

    public void onNewBuddy(String buddyUri, int buddyId) {
        // Each report builds a new Buddy with the engine-assigned id and passes it straight to the
        // new-buddy listeners.
        Buddy buddy = new Buddy(this, buddyId, buddyUri);
        notifyNewBuddy(buddy);
    }

    private void notifyNewBuddy(Buddy buddy) {
        synchronized (nbll) {
            for (NewBuddyListener listener : nbll) {
                listener.newBuddy(buddy);
            }
        }
    }

    public void addNewBuddyListener(NewBuddyListener listener) {
        synchronized (nbll) {
            nbll.add(listener);
        }
    }

    public void removeNewBuddyListener(NewBuddyListener listener) {
        synchronized (nbll) {
            nbll.remove(listener);
        }
    }

    public int onSetupAudio(boolean playback) {
        Log2.debug(TAG, "onSetupAudio");
        if (playback) {
            mediaManager.setupAudio();
        }
        // Returns SUCCESS whether or not playback was requested; audio is set up only when
        // playback is true.
        return SUCCESS;
    }

    public void onTeardownAudio() {
        mediaManager.teardownAudio();
    }

    public void onTlsTransportState(TlsTransportInfo tlsTransportInfo) {
        // Each report wraps the info received, so listeners and getTransport see the latest state.
        this.tlsTransport = new TlsTransport(tlsTransportInfo);
        synchronized (tsll) {
            for (TransportStateListener listener : tsll) {
                listener.onTransportState(this.tlsTransport);
            }
        }
    }

    public void addTransportStateListener(TransportStateListener listener) {
        synchronized (tsll) {
            tsll.add(listener);
        }
    }

    public void removeTransportStateListener(TransportStateListener listener) {
        synchronized (tsll) {
            tsll.remove(listener);
        }
    }

    public void addCallLogEventListener(CallLogEventListener listener) {
        synchronized (clel) {
            clel.add(listener);
        }
    }

    public void removeCallLogEventListener(CallLogEventListener listener) {
        synchronized (clel) {
            clel.remove(listener);
        }
    }

    protected void onCallLogAdded(String callLogId) {
        synchronized (clel) {
            for (CallLogEventListener callLogEventListener : clel) {
                callLogEventListener.onCallLogAdded(callLogId);
            }
        }
    }

    /**
     * Finds peer name resolving the SIP URI
     * @param remoteUri SIP URI
     * @return display name, or null if the URI cannot be parsed
     */
    protected String findPeerNameByUri(String remoteUri) {
        SipUri sip = SipUri.parseSipAddressFull(remoteUri);
        if (sip == null) {
            return null;
        }
        sip.resolveDisplayName(nameResolver);
        return sip.getDisplayName();
    }

    public Collection<Call> getCalls() {
        return Call.getCalls();
    }

    /**
     * Returns true if ZRTP security is mandatory for the call
     * @return
     */
    public boolean isZRTPMandatory() {
        // Mandatory only when the config is a PjsipConfig whose zrtpUsePolicy equals 2; any other
        // config type gives false.
        return (engineConfig instanceof PjsipConfig) && ((PjsipConfig)engineConfig).zrtpUsePolicy == 2;

    }

    public void onCallMediaState(int callId, int status) {
        // Media-state and ENCM callbacks for an id with no active Call are ignored rather than
        // creating one.
        Call call = Call.getActiveCallById(callId);
        if (call != null) {
            call.onCallMediaState(status);
        }
    }

    public void onENCMCallConfirmRequest(int callId) {
        Call call = Call.getActiveCallById(callId);
        if (call != null) {
            call.onENCMCallConfirm();
        }
    }

    public void onENCMCallBadNetwork(int callId) {
        Call call = Call.getActiveCallById(callId);
        if (call != null) {
            call.onENCMCallBadNetwork();
        }
    }

    public void confirm(Call call, boolean flag) {
        engineAccess.confirmCall(call.getId(), flag);
    }

    /**
     * Checks if call is allowed
     * @param outgoing
     * @param sipUri
     * @return
     */
    public boolean isCallAllowed(boolean outgoing, String sipUri) {
        return callManager.isCallAllowed(outgoing, sipUri);
    }

    public AudioDeviceInfo[] getAudioDevices() {
        return engineAccess.getAudioDevices();
    }

    public void setAudioDevices(int inputDeviceId, int outputDeviceId) {
        engineAccess.setAudioDevices(inputDeviceId, outputDeviceId);
    }

    public CSR generateCSR(String subjectName) {
        return engineAccess.generateCSR(subjectName);
    }

    public boolean verifyClientCert(String caFilePath, String certFilePath, String keyFilePath) {
        return engineAccess.verifyClientCert(caFilePath, certFilePath, keyFilePath);
    }

    protected void onMessageSend(MessageInfo message, int statusCode) {
        try {
            // The lock is held while every EsimListener runs, so a slow listener delays
            // registration and the other message callbacks.
            esimListenerMutex.lock();
            for (EsimListener listener : esimListeners) {
                listener.onMessageSend(message, statusCode);
            }
        } finally {
            esimListenerMutex.unlock();
        }
    }

    protected void onMessageReceive(MessageInfo message, int statusCode) {
        try {
            esimListenerMutex.lock();
            for (EsimListener listener : esimListeners) {
                listener.onMessageReceive(message, statusCode);
            }
        } finally {
            esimListenerMutex.unlock();
        }
    }

    protected void onMessageDelivery(int statusCode) {
        try {
            esimListenerMutex.lock();
            for (EsimListener listener : esimListeners) {
                listener.onMessageDelivery(statusCode);
            }
        } finally {
            esimListenerMutex.unlock();
        }
    }

    protected void onMessageDeliveryStatus(String messageId, int type, int status) {
        try {
            esimListenerMutex.lock();
            for (EsimListener listener : esimListeners) {
                listener.onMessageDeliveryStatus(messageId, type, status);
            }
        } finally {
            esimListenerMutex.unlock();
        }
    }

    protected boolean canTalkSecurelyTo(String peerUri) {
        return engineAccess.canTalkSecurelyTo(peerUri);
    }

    protected void send(String peerUri, String message) {
        engineAccess.sendMessage(peerUri, message);
    }

    public void addEsimListener(EsimListener listener) {
        try {
            esimListenerMutex.lock();
            esimListeners.add(listener);
        } finally {
            esimListenerMutex.unlock();
        }
    }

    public void removeEsimListener(EsimListener listener) {
        try {
            esimListenerMutex.lock();
            esimListeners.remove(listener);
        } finally {
            esimListenerMutex.unlock();
        }
    }

    public void disconnectSound() {
        engineAccess.disconnectSound();
    }

    /**
     * Callbacks for sent, received and delivered messages. VoIpEngine calls each listener in turn
     * from its protected onMessage... methods.
     */
    public interface EsimListener {
        void onMessageDelivery(int statusCode);
        void onMessageReceive(MessageInfo message, int statusCode);
        void onMessageSend(MessageInfo message, int statusCode);
        void onMessageDeliveryStatus(String messageId, int type, int status);
    }

    /**
     * Returns number of calls that are not terminated
     * @return
     */
    public int numActiveCalls() {
        // Counts non-null calls that are not terminated. For example, three calls of which one is
        // terminated gives 2.
        int numActive = 0;
        for (Call call : getCalls()) {
            if (call != null && !call.isTerminated()) {
                numActive++;
            }
        }
        return numActive;
    }

    public void holdAllCalls() {
        for (Call call : getCalls()) {
            // Only CONFIRMED calls that are not already held are put on hold. unholdCalls applies
            // the mirror condition, so neither method touches calls in any other state.
            if (call != null && Call.State.CONFIRMED.equals(call.getState()) && !call.isHeld()) {
                call.hold(true);
            }
        }
    }

    public void unholdCalls() {
        for (Call call : getCalls()) {
            if (call != null && Call.State.CONFIRMED.equals(call.getState()) && call.isHeld()) {
                call.hold(false);
            }
        }
    }
}
