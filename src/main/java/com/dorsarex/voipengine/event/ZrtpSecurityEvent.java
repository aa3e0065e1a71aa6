/*
 * Lists ZRTP security warnings reported for a call, each with a readable name; unlike the protocol
 * events, no reverse lookup from name exists.
 */
package com.dorsarex.voipengine.event;

public enum ZrtpSecurityEvent {
	PROTOCOL_ERROR("ZRTP Protocol Error"),
	WRONG_SIGNALING_HASH("Wrong Signaling Hash"),
	MITM_WARNING("Man in the Middle Warning"),
	PEER_VERIFICATION("Peer Verification"),
	SASHASH_WRONG_SIGNATURE("Wrong signature of the SAS hash"),
	AB_WARNING("Wrong AB URI"),
	WRONG_MESSAGE_HMAC("Wrong message HMAC");
	
	private final String eventName;
	
	ZrtpSecurityEvent(String name) {
		this.eventName = name;
	}
	
	public final String getName() { return eventName; }
}
