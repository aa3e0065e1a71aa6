package com.dorsarex.voipengine;

import com.dorsarex.voipengine.event.AccountStateListener;
import com.dorsarex.voipengine.event.ConfigChangeEventListener;
import com.dorsarex.voipengine.util.SipUri;

import java.util.HashSet;
import java.util.Set;

/**
 * This class represents the SIP account.<br>
 * Here you gather information about the current registration state of the account and can also
 * register to or unregister from a SIP server.
 */
public class Account implements ConfigChangeEventListener<AccountConfig> {

    /**
     * Shared with the caller; registration status and last error are written straight into it.
     */
    final private AccountConfig config;

    /**
     * Tracks the Account's registration cycle.
     * <ul>
     * <li>Set to true when a registration starts outside of a cycle.</li>
     * <li>Set to false when an unregistration starts within a cycle, or on signOut().</li>
     * <li>While the value is true, started re-registrations are not reported again.</li>
     * </ul>
     */
    private boolean reRegistrationCycle = false;

    /**
     * The <code>VoIpEngine</code> instance this <code>Account</code> object is attached to.
     */
    final private VoIpEngine engine;

    /**
     * The <code>AccountStateListener</code> containing class which are notified on
     * account-related event.
     */
    final private Set<AccountStateListener> asll;

    /**
     * Constructs an Account instance.
     * 
     * @param engine The engine instance which this account belongs to.
     */
    protected Account( AccountConfig config, VoIpEngine engine ) {
        this.config = config;
        // Registers this Account as a config listener inside the constructor. configChanged is
        // empty, so this early callback touches no unset field.
        this.config.addConfigChangeListerner( this );

        this.engine = engine;
        this.asll = new HashSet<AccountStateListener>();
    }

    /**
     * Creates a new Account on each call, and every one adds itself as a listener of config.
     */
    public static Account createAccount( AccountConfig config, VoIpEngine engine ) {
        return new Account( config, engine );
    }

    /**
     * Tells the Account that a re-registration cycle has started.
     */
    private void startReRegistrationCycle() {
        this.reRegistrationCycle = true;
    }

    /**
     * Tells the Account that the re-registration cycle has ended.
     */
    private void stopReRegistrationCycle() {
        this.reRegistrationCycle = false;
    }

    /**
     * @return True if the Account is in a re-registration cycle, else false.
     */
    private boolean isInReRegistrationCycle() {
        return this.reRegistrationCycle;
    }

    /**
     * Add a <code>AccountStateListener</code> to this class.
     * 
     * @param asl The AccountStateListener to add.
     */
    public synchronized void addAccountStateListener( AccountStateListener asl ) {
        // Two locks are held: the Account monitor from synchronized, and the asll set.
        synchronized ( asll ) {
            asll.add( asl );
        }
    }

    /**
     * Remove a <code>AccountStateListener</code> from this class.
     * 
     * @param asl The AccountStateListener to remove.
     */
    public synchronized void removeAccountStateListener( AccountStateListener asl ) {
        // A null listener is ignored.
        if ( asl != null && asll != null ) {
            synchronized ( asll ) {
                asll.remove( asl );
            }
        }
    }

    /**
     * Notifies <code>AccountStateListener</code> attached to that class on registration state
     * changes.
     */
    private synchronized void notifyRegistrationState() {
        // Listeners run while both locks are held. One that adds or removes listeners from its
        // callback on this thread changes the set mid-iteration and gets
        // ConcurrentModificationException.
        if ( asll != null ) {
            synchronized ( asll ) {
                for ( AccountStateListener asl : asll ) {
                    asl.onRegistrationState( this );
                }
            }
        }
    }

    /**
     * Notifies <code>AccountStateListener</code> attached to that class on account info changes.
     */
    private synchronized void notifyAccountInfo() {
        synchronized ( asll ) {
            for ( AccountStateListener asl : asll ) {
                asl.onAccountInfo( this );
            }
        }
    }

    /**
     * Notifies <code>AccountStateListener</code> attached to that class when start of a
     * registration or unregistration begins.
     */
    private synchronized void notifyRegistrationStarted() {
        synchronized ( asll ) {
            for ( AccountStateListener asl : asll ) {
                asl.onRegistrationStarted( this );
            }
        }
    }

    /**
     * Stores the new registration state and last error and notifies the listeners.
     * 
     * @param registrationState The new registration status code.
     * @param lastError The last registration error.
     */
    protected void onRegistrationState( int registrationState, String lastError ) {
        // Fields are written before notifying, so listeners read the new state through
        // isRegistered and getReason.
        config.accLastError = lastError;
        config.accRegistrationStatus = registrationState;
        notifyRegistrationState();
    }

    /**
     * Notifies <code>AccountStateListener</code> attached to this class when start of a
     * registration or unregistration begins. If already a registration is was performed within the
     * internal re-registration cycle, further calls to this method with
     * <code>wasReRegistration=true</code> will be ignored.
     * 
     * @param wasReRegistration If true, and internal re-registration cycle is already active, this
     *            method call will be ignored.
     * @see #isInReRegistrationCycle()
     */
    public void onRegistrationStarted( boolean wasReRegistration ) {
        // Calls with wasReRegistration false always notify; true is ignored while a cycle is
        // active. Example: with status PENDING and no cycle, a call with true notifies and starts
        // the cycle, and a second call with true is dropped.
        if ( !isInReRegistrationCycle() || !wasReRegistration ) {
            notifyRegistrationStarted();
            // With status PENDING, a notifying call starts the cycle when none is active and
            // otherwise ends it.
            if ( isRegistering() && !isInReRegistrationCycle() )
                startReRegistrationCycle();
            else {
                if ( isUnregistering() && isInReRegistrationCycle() )
                    stopReRegistrationCycle();
            }
        }
    }

    /**
     * Is the account registered?
     * 
     * @return True if account is registered.
     */
    public boolean isRegistered() {
        return config.accRegistrationStatus == AccountConfig.RegStatus.REGISTERED.getCode();
    }

    /**
     * Is the account currently in the process of registering?
     * 
     * @return True if registration is in progress.
     */
    public boolean isRegistering() {
        return config.accRegistrationStatus == AccountConfig.RegStatus.PENDING.getCode();
    }

    /**
     * Is the account currently in the process of registering/unregistering?
     * 
     * @return True if registration/unregistration is in progress.
     */
    public boolean isProcessing() {
        return isRegistering() || isUnregistering();
    }

    /**
     * Is the account currently in the process of unregistering?
     * 
     * @return True if unregistration is in progress.
     */
    public boolean isUnregistering() {
        return config.accRegistrationStatus == AccountConfig.RegStatus.PENDING.getCode();
    }

    /**
     * Is the account unregistered?
     * 
     * @return True if account is unregistered.
     */
    public boolean isUnregistered() {
        return config.accRegistrationStatus == AccountConfig.RegStatus.NOT_REGISTERED.getCode();
    }

    /**
     * Is last registration attempt failed?
     * 
     * @return True if last registration failed.
     */
    public boolean isRegistrationFailed() {
        // Only code 3 counts; FORBIDDEN, NOT_FOUND and OTHER_ERROR return false here.
        return config.accRegistrationStatus == AccountConfig.RegStatus.REGISTRATION_FAILED.getCode();
    }

    /**
     * Get last registration error
     * 
     * @return An empty string if there is no last error.
     */
    public String getReason() {
        // Never null, unlike getLastError.
        return config.accLastError != null ? config.accLastError : "";
    }

    /**
     * Return the URI of this account.<br>
     * the pattern matches this: "display name" &lt;sip:username@domain&gt;
     * 
     * @return The account URI
     */
    public SipUri getUri() {
        // Parses config.uri, which stays "" until postChangeAction builds it.
        return SipUri.parseSipAddressFull( config.uri );
    }

    /**
     * The user name of this account.
     * 
     * @return The username
     */
    public String getUsername() {
        return config.accUsername;
    }

    /**
     * The user extension of this account.
     * 
     * @return The user extension
     */
    public String getExtension() {
        return config.accExtension;
    }

    /**
     * The display name of this account.
     * 
     * @return The display name
     */
    public String getDisplayName() {
        return config.accDisplayName;
    }

    /**
     * The password of this account for SIP authentication.
     */
    protected String getPassword() {
        return config.accPassword;
    }

    /**
     * The domain of this account.
     * 
     * @return The domain
     */
    public String getDomain() {
        return config.accDomain;
    }

    /**
     * Returns a fully formed AOR for the specified callable party address specified by uri.
     * 
     * @param uri The uri to dial.
     * @return The remote party's uri.
     */
    public String buildCallableUri( String uri ) {
        // The whole input is lowercased, even when it already has a scheme; null throws
        // NullPointerException.
        String lcUri = uri.toLowerCase();
        // matches needs the whole string to fit: a sip: or sips: prefix and an @. Example: "Bob"
        // becomes sip:bob@ plus accDomain, while "SIPS:a@b" stays sips:a@b.
        if ( !lcUri.matches( "sip[s]?:.*@.*" ) )
            lcUri = String.format( "sip:%s@%s", lcUri, config.accDomain );
        return lcUri;
    }

    /**
     * Sign in to a SIP server, unless the account is already registered. Registration status
     * can be obtained by calling {@link #isRegistered()}
     */
    public void signIn() {
        // No-op while registered; use signIn(true) to re-register anyway.
        if ( !isRegistered() )
            engine.setAccountRegistration( this, true );
    }

    /**
     * Sign in to a SIP server; if <code>force</code> is true, also when already registered.
     * Registration status can be obtained by calling {@link #isRegistered()}
     */
    public void signIn( boolean force ) {
        if ( force || !isRegistered() )
            engine.setAccountRegistration( this, true );
    }

    /**
     * Unregister with a SIP server.
     */
    public void signOut() {
        // Skipped only when status is NOT_REGISTERED; a failed or pending account is still signed
        // out.
        if ( !isUnregistered() ) {
            // Ends the cycle before the engine call, so the next registration start is reported
            // again.
            stopReRegistrationCycle();

            engine.setAccountRegistration( this, false );

            // make the account re-usable
            config.accID = -1;
        }
    }

    /**
     * Makes an outgoing call to the specified uri
     * 
     * @param uri The call target
     */
    public void makeCall( String uri ) {
        engine.makeCall( this, uri );
    }

    /**
     * Get last error msg during auto registration/unregistration.
     * 
     * @return The last error message.
     */
    public String getLastError() {
        return config.accLastError;
    }

    public AccountConfig getConfig() {
        return config;
    }

    @Override
    public void configChanged( AccountConfig config ) {
    }

}
