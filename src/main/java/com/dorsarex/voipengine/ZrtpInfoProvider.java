/*
 * Describes the ZRTP security state of a call for display, plus registration of listeners for ZRTP
 * protocol and security events. The getters expose state text, the negotiated algorithm names, the
 * short authentication string, peer flags and two verification results. getZRTPState exposes the
 * state as a ZrtpProtocolEvent.
 */
package com.dorsarex.voipengine;

import com.dorsarex.voipengine.event.ZrtpProtocolEvent;
import com.dorsarex.voipengine.event.ZrtpProtocolEventListener;
import com.dorsarex.voipengine.event.ZrtpSecurityEventListener;

import java.util.Date;

public interface ZrtpInfoProvider {

    public String getZRTPStateText();

    public String getZRTPStateDetailsText();

    public Date getSecureSince();

    public String getPeerClientId();

    public String getSASName();

    public String getSAS();

    public String getHashName();

    public String getKeyExchangeName();

    public String getCipherName();

    public boolean isPeerDisclose();

    public boolean isPeerMitm();

    public boolean isPeerPassive();

    public Call.ZrtpVerificationResult getUriVerificationStatus();

    public Call.ZrtpVerificationResult getSasVerificationStatus();

    public ZrtpProtocolEvent getZRTPState();

    /**
     * Protocol and security listeners are registered separately, matching the two ZRTP event kinds
     * that VoIpEngine forwards to a Call.
     */
    public void addZrtpProtocolEventListener(ZrtpProtocolEventListener listener);

    public void removeZrtpProtocolEventListener(ZrtpProtocolEventListener listener);

    public void addZrtpSecurityEventListener(ZrtpSecurityEventListener listener);

    public void removeZrtpSecurityEventListener(ZrtpSecurityEventListener listener);

}
