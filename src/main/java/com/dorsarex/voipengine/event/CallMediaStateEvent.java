/*
 * Media states a call can report to media listeners.
 */
package com.dorsarex.voipengine.event;

public enum CallMediaStateEvent {
	NONE, ACTIVE, LOCAL_HOLD, REMOTE_HOLD, ERROR;
}
