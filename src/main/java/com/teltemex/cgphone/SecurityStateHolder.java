/*
 * Holds one SecurityState value and turns each change into calls on the registered
 * SecurityListeners. Keystore-loss and integrity-breach callbacks set their alarm states, while
 * onSystemInitialized moves to STATE_OK only from STATE_INITIALIZING. setState notifies only when
 * the value actually changes.
 */
package com.teltemex.cgphone;

import com.teltemex.cgphone.core.Lifecycle;
import com.teltemex.cgphone.keystore.KeyFileStore;
import com.teltemex.cgphone.keystore.KeystoreLossListener;

import java.util.HashSet;
import java.util.Set;

public final class SecurityStateHolder implements Lifecycle, IntegrityBreachListener, KeystoreLossListener {

	private String integrityMessage;
	/**
	 * notifyListeners iterates this set under its own lock.
	 */
	public Set<SecurityListener> listeners = new HashSet<>();

	public interface SecurityListener {
        void onSecurityReady();
		void onKeystoreLost();
		void onReprovisionRequired();
		void onIntegrityBroken(String message);
	}

	public enum SecurityState {
		STATE_INITIALIZING, STATE_INTEGRITY_BROKEN, STATE_KEYSTORE_LOST, STATE_REPROVISION_REQUIRED_AFTER_MIGRATION, STATE_RESTART_REQUIRED, STATE_OK; 
	}
	
	private SecurityState state = SecurityState.STATE_INITIALIZING;
	
	/**
	 * For example, two onIntegrityBroken calls with different messages store the second message
	 * but notify nothing, because the state stays STATE_INTEGRITY_BROKEN.
	 */
	public final void setState(final SecurityState state) {
		if (!this.state.equals(state)) {
			this.state = state;
			notifyListeners();
		}
	}
	
	public final void notifyListeners() {
	    synchronized(listeners) {
	        for (SecurityListener listener : listeners) {
	            switch (state) {
	            case STATE_OK:
	                listener.onSecurityReady();
	                break;
	            case STATE_INTEGRITY_BROKEN:
	                listener.onIntegrityBroken(integrityMessage);
	                break;
	            case STATE_KEYSTORE_LOST:
	                listener.onKeystoreLost();
	                break;
	            case STATE_REPROVISION_REQUIRED_AFTER_MIGRATION:
	                listener.onReprovisionRequired();
	                // reprovisioning also reports the ready state
	                listener.onSecurityReady();
	                break;
	            // STATE_INITIALIZING and STATE_RESTART_REQUIRED produce no listener call.
	            default:
	                continue;
	            }
	        }
	    }

	}
	
    @Override
    public final void onKeystoreLost(KeyFileStore ks) {
        setState(SecurityState.STATE_KEYSTORE_LOST);
    }

    @Override
    public final void onIntegrityBroken(final String message) {
        // Stored before setState, so notifyListeners passes the new message.
        integrityMessage = message;
        setState(SecurityState.STATE_INTEGRITY_BROKEN);
    }

    @Override
    public final void onSecretKeysAvailable() {
    }

    @Override
    public final void onSystemInitialized() {
        // Moves the holder from STATE_INITIALIZING to STATE_OK and notifies listeners; an
        // alarm raised earlier in the same start stays.
        if (state == SecurityState.STATE_INITIALIZING) {
            setState(SecurityState.STATE_OK);
        }
    }

}
