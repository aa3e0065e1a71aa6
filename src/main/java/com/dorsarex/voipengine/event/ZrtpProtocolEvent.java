/*
 * Names the ZRTP protocol states reported for a call and maps their display strings back to
 * constants.
 */
package com.dorsarex.voipengine.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum ZrtpProtocolEvent {
	UNKNOWN(""),
	DISCOVERY("Discovery"),
	GOING_SECURE("Going Secure"),
	SECURE("Secure"),
	SECURE_TO_SERVER("Secure to server"),
	NEW_ENROLLMENT("New Enrollment"),
	ALREADY_ENROLLED("Already Enrolled"),
	SAS_RELAYED("SAS Relayed"),
	NO_ZRTP("No ZRTP"),
	NO_ROUTE("No Route");
	
	private final String eventName;
	
	ZrtpProtocolEvent(String name) {
		this.eventName = name;
	}
	
	/**
	 * Display name to constant; filled by the static block, which runs after the constants and
	 * this map exist.
	 */
	private final static Map<String, ZrtpProtocolEvent> MAPPING = new ConcurrentHashMap<String, ZrtpProtocolEvent>(values().length);

	public final String getName() { return eventName; }
	
	public static ZrtpProtocolEvent find(String name) {
		if(name == null) { return UNKNOWN; }
		// Lookup is exact and case-sensitive: find("Secure") gives SECURE, while find("secure") or
		// null gives UNKNOWN.
		return MAPPING.containsKey(name) ? MAPPING.get(name) : UNKNOWN;
	}
	
	static {
		for(ZrtpProtocolEvent v : values()) { MAPPING.put(v.getName(), v); }
	}
}
