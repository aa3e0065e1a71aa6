package com.dorsarex.voipengine.chat;

/*
 * This class stores information about instant messages.
 */

public class MessageInfo {
	/*
	 * from, to and message
	 * Sender, destination and the text of the instant message.
	 */
	public String from = "";
	/**
	 * Text fields start empty rather than null; id is fixed at construction and timestamp is set
	 * later.
	 */
	public String to = "";
	public String message = "";
	
	/*
	 * id, timestamp
	 * Identifier of the message and its time.
	 */
	public final String id;
	public long timestamp;
	
	/*
	 * Location data attached to the message.
	 */
	public double locationLatitude;
	public double locationLongitude;
	
	public MessageInfo(String id) { this.id = id; }
}
