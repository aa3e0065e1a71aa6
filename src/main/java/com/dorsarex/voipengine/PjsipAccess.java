/*
 * Connects the native SIP and media layer to the Java engine: the native side calls back into
 * these methods, and most of them pass the event on to the inherited engine only when one is
 * attached. The engine's requests go the other way through the native methods at the end. Per-call
 * state is cached in a map keyed by call id: getCallInfo fills it and releaseCall empties it. One
 * TLS transport record is created on first request and reused after that.
 */
package com.dorsarex.voipengine;

import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.chat.MessageInfo;
import com.dorsarex.voipengine.provisioning.CSR;

import java.util.Hashtable;
import java.util.Map;

public class PjsipAccess extends EngineAccess {
    static private final int pjsuaEventsTimeout = 100;
    public long nativePJSUA;
    public int  accountId;

    /**
     * Holds at most one CallInfo per call id; entries live from the first getCallInfo for that id
     * until releaseCall removes them.
     */
    private final Map<Integer, CallInfo> callInfos = new Hashtable<Integer, CallInfo>();
    private TlsTransportInfo transportInfo;


    /**
     * Passes the account's own config to the native registration, with the enable flag used as the
     * auto-registration argument, and returns the native result code unchanged.
     */
    @Override
    protected int setRegistration(Account account, boolean enable) {
        return registerAccount(account, account.getConfig(), enable);
    }

    @Override
    public void onEngineStart() {
        if (engine != null) {
            engine.onEngineStart();
        }
    }

    @Override
    public void onEngineShutdown() {
        if (engine != null) {
            engine.onEngineShutdown();
        }
    }

    @Override
    public void onIncomingCall(int callID) {
        if (engine != null) {
            engine.onIncomingCall(callID);
        }
    }

    @Override
    public void onOutgoingCall(int callID) {
        if (engine != null) {
            engine.onOutgoingCall(callID);
        }
    }

    @Override
    public void onCallState(int callID, CallInfo callInfo) {
        if (engine != null) {
            engine.onCallState(callID, callInfo);
        }
    }

    @Override
    public void onCallMediaState(int callID, int status) {
        if (engine != null) {
            engine.onCallMediaState(callID, status);
        }
    }

    @Override
    public void onENCMCallConfirmRequest(int callID) {
        if (engine != null) {
            engine.onENCMCallConfirmRequest(callID);
        }
    }

    @Override
    public void onENCMCallBadNetwork(int callID) {
        if (engine != null) {
            engine.onENCMCallBadNetwork(callID);
        }
    }

    /**
     * Registration events go straight to the account and not through the engine, so they are
     * handled even when no engine is attached.
     */
    public void onRegistrationState(Account account, int responseCode, String reason) {
        account.onRegistrationState(responseCode, reason);
    }

    public void onRegistrationStarted(Account account, boolean fromTimer) {
        account.onRegistrationStarted(fromTimer);
    }

    @Override
    public void onZRTPProtocolEvent(int callID, int zrtpPEvent, CallInfo callInfo) {
        if (engine != null) {
            engine.onZRTPProtocolEvent(callID, zrtpPEvent, callInfo);
        }
    }

    @Override
    public void onZRTPSecurityEvent(int callID, int zrtpSEvent) {
        if (engine != null) {
            engine.onZRTPSecurityEvent(callID, zrtpSEvent);
        }
    }

    @Override
    protected void onCallLogAdded(String callLogId) {
        if (engine != null) {
            engine.onCallLogAdded(callLogId);
        }
    }

    @Override
    protected String findPeerNameByUri(final String remoteUri) {
        return engine.findPeerNameByUri(remoteUri);
    }


    /**
     * With no engine attached this returns 1 and does no audio setup.
     */
    public int onSetupAudio(boolean playback) {
        if (engine != null)
            return engine.onSetupAudio(playback);
        else
            return 1;
    }

    /**
     * Accepts any clock rate: the argument is ignored and 0 is returned every time.
     */
    public int onValidateAudioClockRate(int clockRate) {
        return 0;
    }

    public void onTeardownAudio() {
        if (engine != null)
            engine.onTeardownAudio();
    }

    public void onTlsTransportState(TlsTransportInfo transInfo) {
        if (engine != null)
            engine.onTlsTransportState(transInfo);
    }

    /**
     * Creates the entry on demand, so this never returns null. For example, two calls with id 7
     * return the same object, with callid 7, until releaseCall(7) drops it; the next call then
     * builds a fresh one.
     */
    public CallInfo getCallInfo(int callId) {
        CallInfo info = callInfos.get(callId);
        if (info == null) {
            info = new CallInfo();
            info.callid = callId;
            callInfos.put(callId, info);
        }
        return info;
    }

    @Override
    public void releaseCall(int callId) {
        this.releaseCallInfo(callId);
    }

    private void releaseCallInfo(int callId) {
        callInfos.remove(callId);
    }

    @Override
    protected void onBuddyState(int buddyId, int status) {
        if (engine != null) {
            engine.onBuddyState(buddyId, status);
        }
    }

    @Override
    protected void onNewBuddy(String buddyUri, int buddyId) {
        if (engine != null) {
            engine.onNewBuddy(buddyUri, buddyId);
        }
    }

    /**
     * Returns the same mutable object on every call once it has been created, so anything that
     * reads it sees later updates to its fields.
     */
    public TlsTransportInfo getTransportInfo() {
        if (transportInfo == null) {
            transportInfo = new TlsTransportInfo();
        }
        return transportInfo;
    }

    /**
     * When no engine is attached, every call in either direction is allowed.
     */
    @Override
    protected boolean isCallAllowed(boolean outgoing, String peerUri) {
        boolean allowed;
        if (engine != null) {
            Log2.debug("CallAllowed?", "???");
            allowed = engine.isCallAllowed(outgoing, peerUri);
        } else {
            Log2.debug("CallAllowed?", "YES!");
            allowed = true;
        }
        return allowed;
    }

    /**
     * The native createCSR fills in the CSR object it is given, and that same object is returned.
     */
    @Override
    public CSR generateCSR(String subjectName) {
        CSR csr = new CSR(subjectName);

        createCSR(csr);

        return csr;
    }

    protected MessageInfo createMessageInfo(String id) {
        return new MessageInfo(id);
    }

    /**
     * The message callbacks below forward without checking for null, unlike the other callbacks,
     * so an engine must be attached before any message events arrive.
     */
    protected void onMessageSend(MessageInfo info, int status_code) {
        engine.onMessageSend(info, status_code);
    }

    protected void onMessageReceive(MessageInfo info, int status_code) {
        engine.onMessageReceive(info, status_code);
    }

    protected void onMessageDelivery(int status_code) {
        engine.onMessageDelivery(status_code);
    }

    protected void onMessageDeliveryStatus(String messageId, int type, int status) {
        engine.onMessageDeliveryStatus(messageId, type, status);
    }

    // Native methods

    @Override
    public native void processSoftUpdates();

    @Override
    public native int start(EngineConfig config);

    @Override
    public native void configureCodecs();

    @Override
    public native int shutdown(boolean networkActive);

    @Override
    public native void disconnectSound();

    public native int registerAccount(Account account, AccountConfig config, boolean auto_reg);

    @Override
    public native int hangupCall(int callID);

    @Override
    public native int answerCall(int callID, int status);

    @Override
    public native void dialDtmf(int callID, String digits);

    @Override
    public native int mute(int callID, boolean on);

    @Override
    public native int hold(int callID, boolean on);

    @Override
    public native AudioDeviceInfo[] getAudioDevices();

    @Override
    public native void setAudioDevices(int out, int in);

    @Override
    public native int makeCall(String number);

    @Override
    public native int createBuddy(String number);

    @Override
    public native int subscribeBuddy(int buddyID);

    @Override
    public native int unsubscribeBuddy(int buddyID);

    @Override
    public native int deleteBuddy(int buddyID);

    @Override
    public native int deleteAccount(int accountId);

    @Override
    public native int enroll(int callId, String domain);

    @Override
    public native boolean importEnrollment(String enrollProfilesFile);

    @Override
    public native int verify(int callId);

    @Override
    public native int unverify(int callId);

    @Override
    public native boolean verifyClientCert(String caFilePath, String certFilePath, String keyFilePath);

    @Override
    public native void confirmCall(int callId, boolean confirmed);

    public native void createCSR(CSR csr);

    @Override
    protected native void sendMessage(String recipientUri, String messageText);

    @Override
    protected native boolean canTalkSecurelyTo(String peerUri);
}
