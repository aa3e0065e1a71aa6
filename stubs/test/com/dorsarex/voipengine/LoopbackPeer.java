package com.dorsarex.voipengine;

import com.dorsarex.voipengine.event.ZrtpSecurityEvent;

import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stands in for the other party of every call and chat (callee, caller, chat peer and the registrar
 * behind them) of the loopback engine stand-in {@link ShadowPjsipAccess}. A run plays the far end
 * through these static methods; they act on the engine stack started last. Call ids are the ones
 * the engine's {@link Call#getId()} reports.
 */
@DoNotInstrument
public final class LoopbackPeer {
    /** The client id our side sees for the far end once a call is secure. */
    public static final String CLIENT_ID = "LoopbackPeer";

    private static volatile boolean autoAnswer = true;
    private static volatile long answerDelay = 100;
    private static volatile int messageStatus = 200;
    private static volatile boolean deliveryReports = true;

    private LoopbackPeer() {
    }

    /** Whether the far end answers our calls by itself after ringing for the answer delay (default on). */
    public static void setAutoAnswer(boolean on) {
        autoAnswer = on;
    }

    public static boolean isAutoAnswer() {
        return autoAnswer;
    }

    /** How long, in milliseconds, the far end rings before it answers by itself (default 100). */
    public static void setAnswerDelay(long millis) {
        answerDelay = millis;
    }

    public static long getAnswerDelay() {
        return answerDelay;
    }

    /**
     * The far end calls us from fromUri (e.g. "sip:200@example.org" or "\"Bob\" <sip:200@example.org>").
     *
     * @return the call id, or -1 when the engine is not started or the account not registered
     */
    public static int callIn(String fromUri) {
        final ShadowPjsipAccess stack = ShadowPjsipAccess.current;
        return stack != null ? stack.farEndCallsIn(fromUri) : -1;
    }

    /** The far end answers our call (when it does not answer by itself). */
    public static boolean answer(int callId) {
        final ShadowPjsipAccess stack = ShadowPjsipAccess.current;
        return stack != null && stack.farEndAnswers(callId);
    }

    /** The far end refuses our call with a final SIP status, e.g. 486 (busy) or 603 (decline). */
    public static boolean refuse(int callId, int sipStatus) {
        final ShadowPjsipAccess stack = ShadowPjsipAccess.current;
        return stack != null && stack.farEndRefuses(callId, sipStatus);
    }

    /** The far end hangs up the call, or cancels its own call before we answer. */
    public static boolean hangUp(int callId) {
        final ShadowPjsipAccess stack = ShadowPjsipAccess.current;
        return stack != null && stack.farEndHangsUp(callId);
    }

    /**
     * The SIP status the far end answers our chat messages with (default 200); a final status of 300
     * or more refuses them.
     */
    public static void setMessageStatus(int sipStatus) {
        messageStatus = sipStatus;
    }

    public static int getMessageStatus() {
        return messageStatus;
    }

    /** Whether the far end reports the delivery of our chat messages (default on). */
    public static void setDeliveryReports(boolean on) {
        deliveryReports = on;
    }

    public static boolean isDeliveryReports() {
        return deliveryReports;
    }

    /** The secured call's ZRTP reports a security event the far end caused, e.g. MITM_WARNING. */
    public static boolean raiseSecurityEvent(int callId, ZrtpSecurityEvent event) {
        final ShadowPjsipAccess stack = ShadowPjsipAccess.current;
        return stack != null && stack.farEndRaises(callId, event);
    }

    /** The registrar ends our registration, as when it lapses; the app has to sign in again. */
    public static boolean dropRegistration() {
        final ShadowPjsipAccess stack = ShadowPjsipAccess.current;
        return stack != null && stack.registrarDrops();
    }

    /** The far end sends us a chat message from fromUri (e.g. "sips:200@example.org"). */
    public static boolean sendMessage(String fromUri, String text) {
        final ShadowPjsipAccess stack = ShadowPjsipAccess.current;
        return stack != null && stack.farEndSends(fromUri, text);
    }

    /** The DTMF digits the far end has received on the call so far. */
    public static String getDtmfDigits(int callId) {
        final ShadowPjsipAccess stack = ShadowPjsipAccess.current;
        return stack != null ? stack.dtmfReceived(callId) : "";
    }
}
