/*
 * Tracks an engine account and its TLS transport and turns their state into display strings in one
 * shared AccountState. Each engine callback (registration, account info, config change, transport
 * state) recomputes those strings through updateStatus, then posts one runnable through the
 * UiDispatcher that calls update() on every registered Updatable. startRegistration sets the
 * autoSignIn flag that both retryRegistration and the scheduled sign-in runnable require, so
 * neither signs in until it has been called once. Sign-in and dialing are gated on a non-empty
 * domain, network availability and the account's registration state.
 */
package com.teltemex.cgphone;

import com.teltemex.cgphone.account.Labels;
import com.teltemex.cgphone.account.Updatable;
import com.teltemex.cgphone.core.UiDispatcher;
import com.teltemex.cgphone.verify.Verifiable;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.Account;
import com.dorsarex.voipengine.AccountRegistrationScheduler;
import com.dorsarex.voipengine.TlsTransport;
import com.dorsarex.voipengine.config.Config;
import com.dorsarex.voipengine.event.AccountStateListener;
import com.dorsarex.voipengine.event.ConfigChangeEventListener;
import com.dorsarex.voipengine.event.TransportStateListener;
import com.dorsarex.voipengine.util.SipUri;

import java.util.HashSet;
import java.util.Set;

public final class AccountStatusMonitor implements AccountStateListener, ConfigChangeEventListener, TransportStateListener {
	protected final Account account;
	
	/**
	 * Stays null until the first onTransportState call; updateStatus, isOnline and
	 * connectionStatus all treat a null transport as not signed in.
	 */
	protected TlsTransport transport; 
	
	private final AccountRegistrationScheduler scheduler; 
	private final Labels strings;
	/**
	 * One instance for the monitor's lifetime: updateStatus overwrites its fields in place and
	 * getState hands out this same object, so listeners read the latest values when update() runs.
	 */
	protected final AccountState state = new AccountState();
	private final Set<Updatable> listeners;
	private final UiDispatcher dispatcher;
	private final Verifiable networkChecker;
	
	/**
	 * Only startRegistration writes this, setting it to true, and no code here resets it to false.
	 */
	private boolean autoSignIn = false;
	
	
	/**
	 * Fields start as empty strings and STATE_OK, so a reader sees defined values before any
	 * callback has run.
	 */
	public static final class AccountState {
		
		public String connectionStatus = "";
		public String registrationStatus = "";
		public String securityInfo = "";
		public TransportStatus securityStatus = TransportStatus.STATE_OK;
		
	}
	
	public enum TransportStatus {
		STATE_OK, SECURITY_ALARM
	}
	
	public AccountStatusMonitor(final Account account, final Verifiable networkChecker,
			final AccountRegistrationScheduler scheduler, final Labels labels, final UiDispatcher dispatcher) {
		this.networkChecker = networkChecker;
		this.scheduler = scheduler;
		this.strings = labels;
		this.dispatcher = dispatcher;
		listeners = new HashSet<Updatable>();
		this.account = account;
		// Registers for config and account-state callbacks before computing the first status, so a
		// change during construction still triggers a later refresh.
		account.getConfig().addConfigChangeListerner(this);
		account.addAccountStateListener(this);
		
		// Computes the initial strings; transport is still null here, so connectionStatus starts
		// as the not-registered label.
		updateStatus();
	}
	
	
	protected final boolean isNetworkAvailable() {
		return networkChecker.isValid();
	}
	
	public final AccountState getState() {
		return state;
	}
	
	private void dispatch(final Runnable runnable) {
		dispatcher.post(runnable);
	}
	
	/**
	 * The first matching branch wins. The network is checked before the domain, and the
	 * domain before registration state. When no branch matches, the previous registrationStatus is
	 * kept.
	 */
	private void updateStatus() {
		if (!isNetworkAvailable()) {
			state.registrationStatus = strings.getNoNetwork();
		} else if (!hasDomain()) {
			state.registrationStatus = strings.getNotProvisioned();
		} else if (account.isRegistered()) {
			// For example, display name "Desk" with extension "2001" gives "Desk, +2001".
			state.registrationStatus = account.getDisplayName() + ", +" + account.getExtension();
		} else if (account.isRegistering()) {
			state.registrationStatus = strings.getConnecting();
		} else if (account.isUnregistered()) {
			state.registrationStatus = strings.getNotRegistered();
		} else if (account.isRegistrationFailed()) {
			state.registrationStatus = account.getLastError();
		} else {
			Log2.warn("GENERIC", "Warning! Missed case when analyzing account status!!!");
		}
		
		// securityInfo is written only for a connected transport: an untrusted one reports its
		// last error, and a trusted one that is not Suite-B compliant names its cipher. A trusted,
		// compliant transport leaves the previous text.
		if (transport != null && transport.isConnected()) {
			if (transport.isTrusted()) {
				if (!transport.isSuiteBCompliant()) {
					state.securityInfo = strings.getWeakCipher(transport.getMasterCipher());
				}
			} else {
				state.securityInfo = strings.getNotTrusted(transport.getLastError());
			}
		}
		
		// Signed in needs both conditions: an account that is registered while transport is null
		// or disconnected still shows the not-registered label.
		final boolean accountSignedIn = account.isRegistered() && transport != null && transport.isConnected(); 
			
		state.connectionStatus = accountSignedIn ? strings.getRegistered() : strings.getNotRegistered();
		
	}
	
	
	/**
	 * Re-checks domain, autoSignIn and the network when it fires, since any of them may have
	 * changed after scheduling.
	 */
	private final Runnable signInRunnable = new Runnable() {
		public final void run() {
			if (hasDomain() && autoSignIn && isNetworkAvailable()) {
				account.signIn(true);
			}
		}
	};

	/**
	 * A single shared instance, reused for every notification; it iterates under the set's lock,
	 * so addListener and removeListener wait until the pass finishes.
	 */
	private final Runnable notifyRunnable = new Runnable() {
		public final void run() {
			if (listeners != null) {
				synchronized (listeners) {
					for (final Updatable listener : listeners) {
						listener.update();
					}
				}
			}
		}
	};
	
	/**
	 * Posts instead of calling update() directly, so listeners run on the dispatcher's thread
	 * rather than the engine callback thread.
	 */
	private void notifyStateChanged() {
		dispatch(notifyRunnable);
	}
	
	/**
	 * Detaches from the account's config and state callbacks when the monitor is collected.
	 */
	@Override
	protected final void finalize() throws Throwable {
		account.getConfig().removeConfigChangeListerner(this);
		account.removeAccountStateListener(this);
		listeners.clear();
		super.finalize();
	}
	
	/**
	 * autoSignIn is set before the checks, so even if sign-in is skipped now, a later
	 * retryRegistration or the scheduled runnable can still sign in. When the checks pass, it
	 * signs in at once and also hands signInRunnable to the scheduler.
	 */
	public final void startRegistration() {
		autoSignIn = true;
		if (hasDomain() && !account.isRegistered() && !account.isRegistering() && isNetworkAvailable()) {
			account.signIn();
			scheduler.schedule(signInRunnable);
		}
	}
	
	/**
	 * Same test as accountSignedIn in updateStatus: registered and a connected transport.
	 */
	public final boolean isOnline() {
		return (account != null && transport != null) 
				&& account.isRegistered() && transport.isConnected();
	}

	
	public final String getAccountName() {
		return account.getDisplayName();
	}
	
	public final String getSipAddress() {
		final String domain = account.getDomain();
		final String extension = account.getExtension();
		// Returns "" if either part is null; otherwise, for example, extension "2001" and domain D
		// give "2001@D".
		return (extension == null || domain == null) ? "" : (extension + '@' + domain);
	}

	public final SipUri getAccountUri() {
		return account.getUri();
	}
	
	/**
	 * Also posts a one-off update for the new listener, so it gets the current state without
	 * waiting for the next change.
	 */
	public final void addListener(final Updatable updatable) {
		synchronized (listeners) {
			listeners.add(updatable);
		}
		dispatch(new Runnable() {
			public final void run() {
				updatable.update();
			}
		});
	}
	
	/**
	 * A one-off update already posted by addListener still runs after removal; the shared
	 * notifyRunnable reads the set when it runs, so it skips a removed listener.
	 */
	public final void removeListener(final Updatable updatable) {
		synchronized (listeners) {
			listeners.remove(updatable);
		}
	}
	
	@Override
	public final void onTransportState(TlsTransport tlst) {
		// Stored before updateStatus, which reads this field to build securityInfo and
		// connectionStatus.
		this.transport = tlst;
		Log2.debug("Account", "onTransportState: the transport is " + (tlst.isConnected() ? "CONNECTED" : "DISCONNECTED"));
		Log2.debug("Transport", "Transport is Trusted: " + (tlst.isTrusted() ? "YES" : "NO"));
		Log2.debug("Transport", "Transport is Suite-B Compliant: " + (tlst.isSuiteBCompliant() ? "YES" : "NO"));
		Log2.debug("Transport", "Transport's last error message: " + tlst.getLastError());
		updateStatus();
		
		// Raises SECURITY_ALARM only for a connected transport that is untrusted or not Suite-B
		// compliant; a disconnected transport gives STATE_OK. It is set before notifyStateChanged,
		// so listeners see it.
		final boolean isTrusted = tlst.isTrusted() && tlst.isSuiteBCompliant();
		state.securityStatus = tlst.isConnected() && !isTrusted ? TransportStatus.SECURITY_ALARM
				: TransportStatus.STATE_OK;
		
		notifyStateChanged();
	}
	
	/**
	 * Each account and config callback recomputes the strings and then notifies. The account
	 * parameter is only logged; updateStatus reads the monitor's own account field.
	 */
	@Override
	public final void onRegistrationState(final Account account) {
		Log2.info("Account", "Account registration state: " + account.getDisplayName());
		updateStatus();
		notifyStateChanged();
	}
	
	@Override
	public final void onRegistrationStarted(final Account account) {
		Log2.info("Account", "Account registration started: " + account.getDisplayName());
		updateStatus();
		notifyStateChanged();
	}
	
	@Override
	public final void onAccountInfo(final Account account) {
		updateStatus();
		notifyStateChanged();
	}

	@Override
	public final void configChanged(final Config configuration) {
		updateStatus();
		notifyStateChanged();
	}


	/**
	 * Turns a null domain into ""; a non-empty domain is returned unchanged.
	 */
	public final String getDomain() {
		final String domain = account.getDomain();
		return (domain == null || domain.isEmpty()) ? "" : domain;
	}


	/**
	 * Called by CentralService on connectivity changes. Unlike startRegistration, it needs
	 * autoSignIn already set and schedules nothing.
	 */
	public final void retryRegistration() {
		if (hasDomain() && isNetworkAvailable() && autoSignIn && !account.isRegistered() && !account.isRegistering()) {
			account.signIn();
		}
	}


	public final TlsTransport getTransport() {
		return transport;
	}


	public final boolean hasDomain() {
		final String domain = account.getDomain();
		return domain !=null && !domain.isEmpty();
	}
	
	
	/**
	 * A null or empty extension, or an unregistered account, makes this a silent no-op.
	 */
	public final void dialNumber(final String extension) {
		if (extension != null && !"".equals(extension) && account.isRegistered()) {
			Log2.debug("Account", String.format("User dialed %s", extension));
			account.makeCall(extension);
		}
	}
	
}
