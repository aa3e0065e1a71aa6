package com.dorsarex.voipengine;

import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.event.CallMediaStateEvent;
import com.dorsarex.voipengine.event.CallMediaStateEventListener;
import com.dorsarex.voipengine.event.CallStateChangeListener;
import com.dorsarex.voipengine.event.ENCMCallStateChangeListener;
import com.dorsarex.voipengine.event.ZrtpProtocolEvent;
import com.dorsarex.voipengine.event.ZrtpProtocolEventListener;
import com.dorsarex.voipengine.event.ZrtpSecurityEvent;
import com.dorsarex.voipengine.event.ZrtpSecurityEventListener;
import com.dorsarex.voipengine.util.DisplayNameResolver;
import com.dorsarex.voipengine.util.SipUri;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// A call represents a communication session between two endpoints.
// See also VoIpEngine.

public class Call implements ZrtpInfoProvider
{
	/**
	 * Log cat.
	 */
	private static final String TAG = Call.class.getSimpleName();

	/**
	 * Call registry used by the {@link Call#getCallById(int)} method.
	 * 
	 * @see Call#getCallById(int)
	 */
	private static final CallRegistry callList = new CallRegistry();
	
    /**
     * Per-call data.
     */
	private static final class CallData {
		int callId;
		long timestamp;
		String remoteInfo;
		String remoteNumber; //number only
		String remoteUri;
		String remoteDomain;
		State state;
		String stateText;
		SipStatus sipStatus;
		String sipStatusText;
		ZrtpProtocolError zrtpError;
		boolean secure;
		SwitchingState switchingState;
		Direction direction;
		ZrtpProtocolEvent zrtpState;
	}
    private final CallData data = new CallData();
    
	/**
	 * The {@link VoIpEngine} instance to use.
	 */
	private final VoIpEngine engine;
	
	/**
	 * A resolver to resolve a {@link Call}s remote name AKA display name.
	 */
	private final DisplayNameResolver nameResolver;
	
	/**
	 * Contains detailed information about a call. 
	 */
    private CallInfo callInfo;
	
	/**
	 * The remote URI.
	 */
	private SipUri remoteUri;
	
	/**
	 * A set of associated call state listeners.
	 */
	private final Set<CallStateChangeListener> cscll;
	
	/**
	 * A set of associated zrtp state listeners.
	 */
	private final Set<ZrtpSecurityEventListener> zsell;
	
	/**
	 * A set of associated protocol state listeners.
	 */
	private final Set<ZrtpProtocolEventListener> zpell;
	
	/**
	 * A set of associated media state listeners.
	 */
	private final Set<CallMediaStateEventListener> cmsl; 
	
	/**
	 * Call direction.
	 */
	public enum Direction
	{
	    /**
	     * Incoming call.
	     */
	    INCOMING, 
	    
	    /**
	     * Outgoing call.
	     */
	    OUTGOING
	}
	
	public enum SwitchingState
	{
		/** 
		 * Call was answered.
		 */
		ANSWERED, 
		
		/** 
		 * Call was missed.
		 * If a call has been received but not been accepted so far, the call is missed.
		 */
		MISSED,
		
		/**
		 * Call was declined.
		 */
		DECLINED
	}
	
    /**
     * Result of SAS verification. 
     */
	public enum ZrtpVerificationResult
    {
        /**
         * The declaration order is the index used by values()[...] on native status ints. Index 1
         * must stay VERIFIED, because verifySAS writes 1 directly.
         */
        NOT_VERIFIED,
        VERIFIED,
        VERIF_FAIL,
        AUTH_FAIL,
        NOT_SUPPORTED,
        VERIF_EXPIRED,
        VERIF_NOT_YET_VALID
    }

	/**
    * The call state is
    * <ul>
    * <li>Unknown if not yet set with {@link Call#onCallState(CallInfo)}</li>
    * <li>Confirmed when communicating with the remote endpoint</li>
    * <li>Disconnected when communication with remote endpoint is terminated</li>
    * </ul>
    */
	public enum State
	{
		/**
		 * Before INVITE is sent or received
		 */
		UNKNOWN(""), 
		/**
		 * After INVITE is sent
		 */
		CALLING("Calling"), 
		/**
		 * After INVITE is received. 
		 */
		INCOMING("Incoming"),
		/** 
		 * After response with To tag. 
		 */
		EARLY("Early"),
		/**
		 * After 2xx is sent/received. 
		 */
		CONNECTING("Connecting"), 
		/**
		 * After ACK is sent/received. 
		 */
		CONFIRMED("Confirmed"), 
		/**
		 * Session is terminated. 
		 */
		DISCONNECTED("Disconnected"), 
		/**
		 * Session is terminating.
		 */
		DISCONNECTING("Disconnecting");

		private final String stateName;
        private static final Map<String, State> MAPPING = new ConcurrentHashMap<String, State>(values().length);
		static {
			for (final State state : State.values()) {
                MAPPING.put(state.getName(), state);
            }
		}

        State(final String stateName) {
			this.stateName = stateName;
		}

        public static State find(final String name) {
		    if (null == name) {
		        return UNKNOWN;
		    }
            // The name lookup is case-sensitive, and null or unmatched names fall back to UNKNOWN.
            return MAPPING.containsKey(name) ? MAPPING.get(name) : UNKNOWN;
		}
		
		public final int getOrdinal() {
			// DISCONNECTING is reported with the native value 44.
			if (ordinal() == 7) {
				return 44;
			}
			
			return ordinal();
		}

		public final String getName() {
            return this.stateName;
		}
	}
	
	/**
	 * SIP status code.
	 */
	public enum SipStatus 
	{
		UNKNOWN(-1),
		
		TRYING(100),
		RINGING(180),
		CALL_BEING_FORWARDED(181),
		QUEUED(182),
		PROGRESS(183),
		
		OK(200),
		ACCEPTED(202),
		
		MULTIPLE_CHOICES(300),
		MOVED_PERMANENTLY(301),
		MOVED_TEMPORARILY(302),
		USE_PROXY(305),
		ALTERNATIVE_SERVICE(380),
		
		BAD_REQUEST(400),
		UNAUTHORIZED(401),
		PAYMENT_REQUIRED(402),
		FORBIDDEN(403),
		NOT_FOUND(404),
		METHOD_NOT_ALLOWED(405),
		NOT_ACCEPTABLE(406),
		PROXY_AUTHENTICATION_REQUIRED(407),
		REQUEST_TIMEOUT(408),
		GONE(410),
		REQUEST_ENTITY_TOO_LARGE(413),
		REQUEST_URI_TOO_LONG(414),
		UNSUPPORTED_MEDIA_TYPE(415),
		UNSUPPORTED_URI_SCHEME(416),
		BAD_EXTENSION(420),
		EXTENSION_REQUIRED(421),
		SESSION_TIMER_TOO_SMALL(422),
		INTERVAL_TOO_BRIEF(423),
		TEMPORARILY_UNAVAILABLE(480),
		CALL_TSX_DOES_NOT_EXIST(481),
		LOOP_DETECTED(482),
		TOO_MANY_HOPS(483),
		ADDRESS_INCOMPLETE(484),
		AMBIGUOUS(485),
		BUSY_HERE(486),
		REQUEST_TERMINATED(487),
		NOT_ACCEPTABLE_HERE(488),
		BAD_EVENT(489),
		REQUEST_UPDATED(490),
		REQUEST_PENDING(491),
		UNDECIPHERABLE(493),
		
		INTERNAL_SERVER_ERROR(500),
		NOT_IMPLEMENTED(501),
		BAD_GATEWAY(502),
		SERVICE_UNAVAILABLE(503),
		SERVER_TIMEOUT(504),
		VERSION_NOT_SUPPORTED(505),
		MESSAGE_TOO_LARGE(513),
		PRECONDITION_FAILURE(580),
		
		BUSY_EVERYWHERE(600),
		DECLINE(603),
		DOES_NOT_EXIST_ANYWHERE(604),
		NOT_ACCEPTABLE_ANYWHERE(606),
		/**
		 * Used to force compiler to use 32-bit size for enumeration.
		 */
		PJSIP_SC_force_32bit(0x7FFFFFFF);

		private final int code;
		private static final Map<Integer, SipStatus> MAPPING = new ConcurrentHashMap<Integer, SipStatus>();

        static {
			for (final SipStatus status : SipStatus.values()) {
				MAPPING.put(Integer.valueOf(status.getCode()), status);
			}
		}

		SipStatus(final int code) {
			this.code = code;
		}

		public static SipStatus find(final int code) {
			// Codes without a constant fall back to UNKNOWN (-1), e.g. 499.
			return MAPPING.containsKey(Integer.valueOf(code)) ? MAPPING.get(Integer.valueOf(code)) : UNKNOWN;
		}

		public final int getCode() {
			 return code;
		}
	}
	
	/**
	 * ZRTP error code.
	 */
	public enum ZrtpProtocolError 
	{
		/** 
		 * Unknown error. 
		 */
		UNKNOWN(0x00),
		/** 
		 * Timeout. 
		 */
		TIMEOUT(0x01), 
		/** 
		 * Packet could not be properly parsed. 
		 */
		INVALID_PACKET(0x10), 
		/** 
		 * The software implementing the ZRTP protocol has malfunctioned.
		 */
		SOFTWARE(0x20), 		
		/** 
		 * The ZRTP protocol version number is not supported. 
		 */
		VERSION(0x30), 
		/** 
		 * Hello mismatch.
		 */
		HELLO_MISMATCH(0x40), 
		/** 
		 * No matching hash type.
		 */
		HASH_UNSUP(0x51), 
		/** 
		 * No matching cipher type. 
		 */
		CIPHER_UNSUP(0x52), 
		/**
		 * No matching public key type. 
		 */
		PKTYPE_UNSUP(0x53), 
		/** 
		 * No matching authentication type.
		 */ 
		AUTH_UNSUP(0x54), 
		/** 
		 * No matching SAS type.
		 */
		SAS_UNSUP(0x55), 
		/** 
		 * No shared secrets. 
		 */
		NO_SECRETS(0x56), 
		MITM1(0x61), 
		MITM2(0x62), 
		MITM3(0x63), 
		/** 
		 * Authentication or decryption failed.
		 */
		AUTH_DECRYPT(0x70), 
		/** 
		 * Nonce reuse.  
		 */
		NONCE_REUSE(0x80), 
		/** 
		 * Both users had identical ZIDs.
		 */
		EQUAL_ZID(0x90), 
		/** 
		 * Service is not available.  
		 */
		SERVICE_UNAVAIL(0xa0), 
		/** 
		 * GoClear is not supported.
		 */
		GOCLEAR_UNSUP(0x100), 
		WRONG_ZID(0x202), 
		WRONG_MESHAS(0x203);

		private final int code;
		private static final Map<Integer, ZrtpProtocolError> MAPPING = new ConcurrentHashMap<Integer, ZrtpProtocolError>();

		static {
			for (final ZrtpProtocolError error : ZrtpProtocolError.values()) {
				MAPPING.put(Integer.valueOf(error.getCode()), error);
			}
		}

        ZrtpProtocolError(final int code) {
			this.code = code;
		}

		public static ZrtpProtocolError find(final int code) {
			// Unlisted codes map to UNKNOWN, which shares code 0x00 with a real "unknown error"
			// report.
			return MAPPING.containsKey(Integer.valueOf(code)) ? MAPPING.get(Integer.valueOf(code)) : UNKNOWN;
		}

		/** 
		 * Get the related error code.
		 * 
		 * @return the int value of the related error
		 */
		public final int getCode() {
			return code;
		}
	}

	/**
	 * Protected class constructor. Initializes the instance.
	 * 
	 * @param callId
	 *            call ID
	 * @param engine
	 *            the engine to use
	 * @param nameResolver
	 *            resolver for the remote display name
	 */
	protected Call(final int callId, final VoIpEngine engine, final DisplayNameResolver nameResolver) {
		this.engine = engine;
		this.nameResolver = nameResolver;
		
		data.callId = callId;
		// This is the creation time in milliseconds since the epoch.
		data.timestamp = Calendar.getInstance().getTimeInMillis();
		data.remoteInfo = null;
		data.state = State.UNKNOWN;
		data.zrtpState = ZrtpProtocolEvent.UNKNOWN;
		data.secure = false;
		// A call counts as MISSED until onCallState sees CONFIRMED and switches it to ANSWERED.
		data.switchingState = SwitchingState.MISSED;
		
		cscll = new HashSet<CallStateChangeListener>();
		zsell = new HashSet<ZrtpSecurityEventListener>();
		zpell = new HashSet<ZrtpProtocolEventListener>();
		cmsl = new HashSet<CallMediaStateEventListener>();
		
		// Every new call is added to the static registry under its id, and a later call with the
		// same id replaces the earlier entry.
		callList.register(this);
	}
	
    public static Call getCallById(final int callId)
    {
        return callList.findById(callId);
    }
    
	public static Call getActiveCallById(int callId) {
		Call call = callList.findById(callId);
		if (call == null) {
			return null;
		}
		
		// Only DISCONNECTED is filtered out, so a DISCONNECTING call is still returned here even
		// though isTerminated reports it as terminated.
		return call.getState() == State.DISCONNECTED ? null : call;
	}	
    
	public static String getRemoteNameFromRemoteInfo(String remoteInfo) {
		String remoteName = null;
		if (remoteInfo != null && remoteInfo.length() > 0) {
			// A quoted display name wins: "Front Desk" <sip:100@host> gives Front Desk. Otherwise
			// the user part between ':' and '@' is returned, e.g. sip:100@host gives 100. If
			// neither shape matches, the result is null.
			if (remoteInfo.charAt(0) == '"') {
				int closingQuote = remoteInfo.indexOf('"', 1);
				if (closingQuote != -1) {
					remoteName = remoteInfo.substring(1, closingQuote);
				}
			} else {
				int idxCol = remoteInfo.indexOf(':');
				if (idxCol != -1) {
					int idxAt = remoteInfo.indexOf('@', idxCol);
					if (idxAt != -1) {
						remoteName = remoteInfo.substring(idxCol + 1, idxAt);
					}
				}
			}
		}
		return remoteName;
	}

	public static String getRemoteUriFromRemoteInfo(String remoteInfo) {
		if (remoteInfo == null) {
			return null;
		}

		final int anglePos = remoteInfo.indexOf('<');
		if (anglePos != -1) {
			// Example: "Desk" <sip:100@host:5060;transport=udp> becomes
			// sip:100@host:5060;transport=udp, then sip:100@host:5060 after the ';' cut. The
			// second-colon cut then leaves sip:100@host.
			remoteInfo = remoteInfo.substring(anglePos + 1, remoteInfo.indexOf('>', anglePos));
		}
		
		int semicolonPos = remoteInfo.indexOf(';');
		if (semicolonPos != -1) {
			remoteInfo = remoteInfo.substring(0, semicolonPos);
		}
		
		// A first colon is expected after the scheme, so a second colon is taken as the start of a
		// port and removed along with everything after it.
		int firstColon = remoteInfo.indexOf(':');
		if (firstColon != -1) {
			int secondColon = remoteInfo.indexOf(':', firstColon + 1);
			if (secondColon != -1) {
				remoteInfo = remoteInfo.substring(0, secondColon);
			}
		}
		return remoteInfo;
	}
	
	public static Collection<Call> getCalls() {
		return callList.getAll();
	}

	/**
	 * Return true if there are active calls.
	 * 
	 * @return true if there are any active calls
	 */
	public static boolean hasActiveCalls() {
		boolean active = false;
		final Collection<Call> calls = getCalls();

		for (final Call call : calls) {
			// DISCONNECTING calls count as inactive here because isTerminated treats them as
			// terminated.
			if (call != null && !call.isTerminated()) {
				active = true;
				break;
			}
		}
		return active;
	}

	/**
	 * Retrieve the {@link MediaManager} instance.
	 * 
	 * @return The {@link MediaManager} instance.
	 */
	public MediaManager getMediaManager() {
		return engine.getMediaManager();
	}

	/**
	 * Retrieve a direction of the current call (incoming / outgoing)
	 * 
	 * @return call direction
	 */
	public Direction getDirection() {
		return data.direction;
	}
	
	protected void setDirection(Direction direction) {
		this.data.direction = direction;
	}
	
	@Override
	public boolean isPeerMitm() {
		return callInfo != null && callInfo.peerMitM;
	}
	/**
	 * Returns the call id.
	 * 
	 * @return the call id
	 */
	public int getId() {
		return data.callId;
	}

	/**
	 * Returns true if the SAS is verified (by this client or the remote peer).
	 * 
	 * @return true if the SAS is verified
	 */
	public boolean isSasVerified() {
		return getSasVerificationStatus().equals(ZrtpVerificationResult.VERIFIED);
	}

	/**
	 * Returns true if the SAS signature is verified.
	 * 
	 * @return true if the SAS signature is verified
	 */
	public boolean isSasSignatureOk() {
		return getSasSignStatus().equals(ZrtpVerificationResult.VERIFIED);
	}
	
	public boolean isZrtpAbVerified() {
		return getUriVerificationStatus().equals(ZrtpVerificationResult.VERIFIED);
	}

	/**
	 * Returns the SAS (Short Authenticated String) verification state.
	 * 
	 * @return the verification state
	 */
	@Override
	public ZrtpVerificationResult getSasVerificationStatus() {
		return (callInfo == null) 
					? ZrtpVerificationResult.NOT_VERIFIED
					: ZrtpVerificationResult.values()[callInfo.sasVerificationStatus];
	}
	
	public String getSAS1() {
		return (callInfo == null) ? "" : callInfo.sas1;
	}

	public String getSAS2() {
		return (callInfo == null) ? "" : callInfo.sas2;
	}
	
	/**
	 * Marks the SAS as verified.
	 */
	public void verifySAS() {
        // The status is set locally before the engine call, so getSasVerificationStatus reports
        // VERIFIED at once. callInfo must be non-null, meaning a state or protocol event has
        // already arrived.
        callInfo.sasVerificationStatus = 1; // 1 = ZrtpVerificationResult.VERIFIED
		engine.verify(this);
	}

	/**
	 * Puts the session in "non-verified" state.
	 */
	public void unverify() {
        engine.unverify(this);
	}
	
	@Override
	public ZrtpVerificationResult getUriVerificationStatus() {
		return (callInfo == null) 
				? ZrtpVerificationResult.NOT_VERIFIED
				: ZrtpVerificationResult.values()[callInfo.uriVerificationStatus];
	}
	
	/**
	 * Returns the current SAS (Short Authenticated String).
	 * 
	 * @return the current SAS
	 */
	@Override
	public String getSAS() {
		return ((callInfo != null)
				? (callInfo.sas1 != null)
					? (callInfo.sasBase256) ? callInfo.sas1 + " " + callInfo.sas2 : callInfo.sas1 
					: ""
				: ""
				);
	}
	
	/**
	 * Returns true if ZRTP is mandatory.
	 * 
	 * @return true if ZRTP is mandatory
	 */
	public boolean isZRTPMandatory() {
		return engine.isZRTPMandatory();
	}

	/**
	 * Retrieve the call domain.
	 * 
	 * @return the call domain
	 */
	public String getRemoteDomain() {
		// Everything after '@' up to '>' is taken, e.g. <sip:100@host> gives host. The domain is
		// cached once non-null, and a null result is recomputed each call.
		if (data.remoteDomain == null) {
			String domain = null;
			int at = data.remoteInfo.indexOf('@');
			if (at != -1) {
				domain = data.remoteInfo.substring(at + 1);
				int end = domain.indexOf('>');
				if (end != -1) {
					domain = domain.substring(0, end);
				}
			}
			data.remoteDomain = domain;
		}
		
		return data.remoteDomain;
	}

	public SwitchingState getSwitchingState() {
		return data.switchingState;
	}

	public void setSwitchingState(final SwitchingState state) {
		data.switchingState = state;
	}

	/**
	 * Returns true if the call is secure.
	 * 
	 * @return true if the call is secure
	 */
	public boolean isSecure() {
		return data.secure;
	}

	public long getTimestamp() {
		return data.timestamp;
	}

	// ///////////////////// //
	// EVENT HANDLING - CALLBACKS //
	// ///////////////////// //

	/**
	 * Handle media state event. Notifies media state listeners.
	 * 
	 * @param event
	 *            event
	 */
	protected void onCallMediaState(final int event) {
		// The accepted range is 0 to length-2, so the last CallMediaStateEvent value and any
		// out-of-range int are dropped without notification.
		if ((event >= 0) && (event < CallMediaStateEvent.values().length - 1)) {
			final CallMediaStateEvent type = CallMediaStateEvent.values()[event];
			synchronized (cmsl) {
				for (final CallMediaStateEventListener l : cmsl) {
					l.callMediaStateChanged(this, type);
				}
			}
		}
	}

	/**
	 * Handle call state event. Set logic data depending on current event.
	 * 
	 * @param callInfo
	 *            call info
	 */
	protected void onCallState(final CallInfo callInfo) {
        if (callInfo == null) {
            return;
        }
        
		// Ignore state updates that go backwards, except while disconnecting
        if (!data.state.equals(State.DISCONNECTING) && callInfo.state < data.state.getOrdinal()) {
            return;
        }
        
        // Remote info / Remote URI is only available here.
        setRemoteUri(callInfo);
		        
        this.callInfo = callInfo; // As minimum assign callInfo.
		// Native values 0..7 map by ordinal and 44 maps to DISCONNECTING. Any other value makes
		// State.values() throw ArrayIndexOutOfBoundsException, so the State declaration order must
		// match the native numbering.
		if (callInfo.state == 44) {
			data.state = State.DISCONNECTING; // Native value 44 means disconnecting.
		} else {
			data.state = State.values()[callInfo.state];
		}
		
		if (this.callInfo.stateText != null && this.callInfo.stateText.length() > 0) {
            data.stateText = this.callInfo.stateText;
		} else {
            data.stateText = null;
		}
			
		data.remoteInfo = callInfo.remoteInfo;
		        
		if (data.state.equals(State.CONFIRMED)) {
            setSwitchingState(SwitchingState.ANSWERED);
		}
		
		data.sipStatusText = callInfo.sipStatusText;
		data.sipStatus = SipStatus.find(callInfo.sipStatusCode);
		data.zrtpError = ZrtpProtocolError.find(callInfo.zrtpErrorCode);

		notifyCallStateChangeListeners();

		// The three listener sets are cleared only after notifyCallStateChangeListeners, so
		// listeners still receive the DISCONNECTED change. Media listeners are kept.
		if (data.state.equals(State.DISCONNECTED)) {
            // Clear listeners
            synchronized (cscll) {
                cscll.clear();
            }
            synchronized (zsell) {
                zsell.clear();
            }
            synchronized (zpell) {
                zpell.clear();
            }
            // Because the state is already DISCONNECTED, isTerminated is true and hangup returns 0
            // without asking the engine, so close goes straight on to engine.releaseCall.
            close(); // Once disconnected, the call is cleaned up
		}
	}
	
	private void setRemoteUri(CallInfo callInfo) {
        if (remoteUri == null) {
            remoteUri = SipUri.parseSipAddressFull(callInfo.remoteInfo);
            remoteUri.resolveDisplayName(nameResolver);
        }
	}

	/**
	 * Returns true if the call is terminated. Cleanup will be done 
	 * afterwards. This will prevent accessing or even working with a 
	 * call after termination.
	 * 
	 * @return true if the call is terminating or terminated
	 */
	public boolean isTerminated() {
		// DISCONNECTED gives 6 and DISCONNECTING gives 44, so both count as terminated. Every
		// state from UNKNOWN through CONFIRMED gives 0..5 and does not.
		return data.state.getOrdinal() >= State.DISCONNECTED.getOrdinal(); // Both DISCONNECTED and DISCONNECTING are treated as termination.
	}

    /**
     * Handle ENCM callback for incoming call confirmations.
     */
	protected void onENCMCallConfirm() {
		// Notify GUI if call is still running.
		if (!this.isTerminated()) {
			notifyCallConfirmationListeners();
		}
	}
	
    /**
     * Handle ENCM callback for a bad network.
     */
	protected void onENCMCallBadNetwork() {
		// Notify GUI if call is still running.
		if (!this.isTerminated()) {
			notifyCallAutoHangUpListeners();
		}
	}
	
	/**
	 * Handle security event. Notifies zrtp listeners depending on current event.
	 * 
	 * @param event
	 *            event
	 */
	protected void onZRTPSecurityEvent(final ZrtpSecurityEvent event) {
		if (!this.isTerminated()) {
			notifyZrtpSecurityEventListeners(event);
		}
	}

	/**
	 * Handle protocol event. Notifies protocol listeners depending on current event.
	 * 
	 * @param event
	 *            event
	 * @param callInfo
	 *            call info
	 */
	protected void onZRTPProtocolEvent(final ZrtpProtocolEvent event, final CallInfo callInfo) {
		// Set these values for call internal usage.
        this.callInfo = callInfo;
		
		switch (event) {
		    case GOING_SECURE:
		    case SECURE:
		    case DISCOVERY:
		    case NO_ZRTP:
		        data.zrtpState = event;
		        // secure is only ever set to true here. This class never resets it after
		        // construction.
		        if (event.equals(ZrtpProtocolEvent.SECURE)) {
		            data.secure = true;
		        }
		        // Call state listeners hear about the new zrtpState before the protocol listeners
		        // are notified below.
		        if (!this.isTerminated()) {
		            notifyCallStateChangeListeners();
		        }
		        break;
		    default:
		        break;
		}

		// Propagate every event to the protocol listeners.
		if (!this.isTerminated()) {
			notifyZRTPProtocolEventListeners(event);
		}
	}

	// ////////////////// //
	// VoIpEngine RESPONSE METHODS  //
	// ////////////////// //
	/**
	 * Answers the call on behalf of the user
	 * 
	 * @see VoIpEngine#answer(Call)
	 */
	public void answer() {
	    engine.answer(this);
	}

	/**
	 * Confirm call on behalf of the user.
	 * 
	 * @param accepted
	 *            indicates if the call should be accepted or rejected
	 * @see VoIpEngine#confirm(Call, boolean)
	 */
	public void confirm(final boolean accepted) {
		engine.confirm(this, accepted);
	}

    public void ringing()
    {
        engine.ringing(this);
    }
    
    public void dialDtmf(String number)
    {
        engine.dialDtmf(this, number);
    }
   
	/**
     * Put the call on/off hold.
	 * 
	 * @return true, if the action has been done successfully
     */
	public boolean hold(boolean onHold) {
		return engine.hold(this, onHold);
	}
	
    /**
     * @return Whether the call is on hold.
     */
	public boolean isHeld() {
        // This requires a non-null callInfo, which is set by the first state or protocol event.
        // The same applies to isMuted, isSpeaker and the ZRTP error getters.
        return callInfo.isHeld;
	}
	
	/**
	 * Mutes or unmutes the primary audio capture device
	 * 
	 * @return true, if the action has been done successfully
	 */
	public boolean mute(boolean isMuted) {
		if (engine.mute(this, isMuted)) {
			// The local flag changes only when the engine reports success, so isMuted follows the
			// effective state.
			callInfo.isMuted = isMuted;
			return true;
		}
		return false;
	}

	/**
	 * @return Whether microphone is muted.
	 */
	public boolean isMuted() {
        return callInfo.isMuted;
	}
	
	public void useSpeaker(final boolean on) {
		Log2.debug(TAG, String.format("speaker was: %s and now switched to %b", callInfo.isSpeaker, on));
		// isSpeaker reads this stored flag instead of querying the audio system.
		callInfo.isSpeaker = on;
		getMediaManager().setSpeakerOn(on);
	}
	
	public boolean isSpeaker() {
		// Do not determine state by using audio manager functions.
		return callInfo.isSpeaker;
	}
	
	/**
	 * Releases the call.
	 * 
	 * @return status of the operation
	 * @see VoIpEngine#hangupCall(Call)
	 */
	public int hangup() {
		// If the call is already terminated, the result is 0 without calling the engine. This lets
		// close() still release a call that is DISCONNECTED or DISCONNECTING.
		int ret = 0;
		if (!this.isTerminated()) {
			ret = engine.hangupCall(this);
			if (ret == 0) {
				// The state and listeners update only when the engine returns 0. Any other return
				// value leaves the state unchanged and is passed back to the caller.
				data.state = State.DISCONNECTED; // Immediately set to disconnected and not wait for disconnected by protocol
                notifyCallStateChangeListeners();
			}
		}
		return ret;
	}

	/**
	 * Answers the call with busy on behalf of the user
	 * 
	 * @see VoIpEngine#answerWithBusy(Call)
	 */
	public void answerWithBusy() {
	    engine.answerWithBusy(this);
	}

	// ////////////////// //
	// GETTER METHODS  //
	// ////////////////// //

	/**
	 * Return remote info of the call.
	 * 
	 * @return the remote info of the call
	 */
	public String getRemoteInfo() {
		return data.remoteInfo;
	}
	
	/**
	 * Indicates if the call has remote information.
	 * This info is only available after the first call state event.
	 */
	public boolean hasRemoteInfo() {
	    // Use SipUri since remoteInfo might be intermediate set to empty
		return remoteUri != null;
	}
	
	/**
	 * Indicates whether the call has resolved the remotes caller id.
	 */
	public boolean isRemoteNameResolved() {
	    return hasRemoteInfo() && remoteUri.isDisplayNameResolved();
	}
	
    public String getRemoteName() {
        // This requires hasRemoteInfo() to be true, otherwise remoteUri is null.
        return remoteUri.getNameToDisplay();
    }

	/**
	 * Return remote number.
	 * 
	 * @return the number of the remote peer
	 */
	public String getRemoteNumber() {
		// The result is cached once non-null. A null result is recomputed on the next call.
		if (data.remoteNumber == null) {
			String num = null;
			String remoteUri = this.getRemoteUri();
			if (remoteUri != null) {
				// When there is no colon, indexOf gives -1 and +1 makes 0, so the whole URI is
				// kept. Example: sip:100@host gives 100.
				num = remoteUri.substring(remoteUri.indexOf(':') + 1);
				int at = num.indexOf('@');

				if (at != -1) {
					num = num.substring(0, at);
				}
			}
			
			data.remoteNumber = num;
		}

		return data.remoteNumber;
	}

	/**
	 * Return the URI without remote name.
	 * 
	 * @return the remote uri without the caller name
	 */
	public String getRemoteUri() {
	    // This is cached from the remoteInfo present at the first call. Later changes to
	    // remoteInfo are not reflected.
	    if (data.remoteUri == null) {
	        data.remoteUri = getRemoteUriFromRemoteInfo(data.remoteInfo);
	    }

		return data.remoteUri;
	}
	
 	public String getPeerABUri() {
		return (callInfo == null) ? null : callInfo.currentURI;
	}
	
 	public String getPeerCachedUri() {
 		return (callInfo == null) ? null : callInfo.getCachedURI();
 	}
	
	public State getState() {
		return data.state;
	}

	public String getStateText() {
		return data.stateText;
	}

	public SipStatus getSIPStatus() {
        return data.sipStatus;
	}
	
	public String getSIPStatusText() {
		return data.sipStatusText;
	}
	
	@Override
	public ZrtpProtocolEvent getZRTPState() {
		return data.zrtpState;
	}
	
    public long getDuration() {
        return (callInfo == null) ? 0 : callInfo.duration;
    }

	// ////////////////// //
	// SETTER METHODS  //
	// ////////////////// //
	/**
	 * Adds a listener to be called on events.
	 * 
	 * @param listener
	 *            listener
	 */
	public void addCallStateChangeListener(final CallStateChangeListener listener) {
		synchronized (cscll) {
			cscll.add(listener);
		}
	}

	/**
	 * Removes a listener to be called on events.
	 * 
	 * @param listener
	 *            listener
	 */
	public void removeCallStateChangeListener(final CallStateChangeListener listener) {
		synchronized (cscll) {
			cscll.remove(listener);
		}
	}

	/**
	 * Adds a listener to be called on events.
	 * 
	 * @param listener
	 *            listener
	 */
	public void addCallMediaStateListener(final CallMediaStateEventListener listener) {
		synchronized (cmsl) {
			cmsl.add(listener);
		}
	}

	/**
	 * Removes a listener to be called on events.
	 * 
	 * @param listener
	 *            listener
	 */
	public void removeCallMediaStateListener(final CallMediaStateEventListener listener) {
		synchronized (cmsl) {
			cmsl.remove(listener);
		}
	}

	/**
	 * Notifies properly registered listeners on call state change.
	 */
	private void notifyCallStateChangeListeners() {
		// A listener must not add or remove listeners on this set from inside the callback.
		// Iterating a modified HashSet throws ConcurrentModificationException.
		synchronized (cscll) {
			for (final CallStateChangeListener listener : cscll) {
				listener.callStateChanged(this);
			}
		}
	}

	/**
	 * Notifies properly registered listeners on call confirmation request.
	 */
	private void notifyCallConfirmationListeners() {
		synchronized (cscll) {
			for (final CallStateChangeListener listener : cscll) {
				// Only ENCM listeners receive confirmations. Plain state listeners in the same set
				// are skipped.
				if (listener instanceof ENCMCallStateChangeListener) {
					((ENCMCallStateChangeListener)listener).onCallConfirm(this);
				}
			}
		}
	}
	
	/**
	 * Notifies properly registered listeners on automatic hang up.
	 */
	private void notifyCallAutoHangUpListeners() {
		synchronized (cscll) {
			for (final CallStateChangeListener listener : cscll) {
				if (listener instanceof ENCMCallStateChangeListener) {
					((ENCMCallStateChangeListener)listener).onCallAutoHangUp(this);
				}
			}
		}
	}
	
	/**
	 * Adds a listener to be called on events.
	 * 
	 * @param listener
	 *            listener
	 */
	@Override
	public void addZrtpSecurityEventListener(final ZrtpSecurityEventListener listener) {
		synchronized (zsell) {
			zsell.add(listener);
		}
	}

	/**
	 * Removes a listener to be called on events.
	 * 
	 * @param listener
	 *            listener
	 */
	@Override
	public void removeZrtpSecurityEventListener(final ZrtpSecurityEventListener listener) {
		synchronized (zsell) {
			zsell.remove(listener);
		}
	}

	/**
	 * Notifies properly registered listeners on security event.
	 * 
	 * @param event
	 *            event
	 */
	private void notifyZrtpSecurityEventListeners(final ZrtpSecurityEvent event) {
		synchronized (zsell) {
			for (final ZrtpSecurityEventListener listener : zsell) {
				listener.onZrtpSecurityEvent(this, event);
			}
		}
	}

	/**
	 * Adds a listener to be called on events.
	 * 
	 * @param listener
	 *            listener
	 */
	@Override
	public void addZrtpProtocolEventListener(final ZrtpProtocolEventListener listener) {
		synchronized (zpell) {
			zpell.add(listener);
		}
	}

	/**
	 * Removes a listener to be called on events.
	 * 
	 * @param listener
	 *            listener
	 */
	@Override
	public void removeZrtpProtocolEventListener(final ZrtpProtocolEventListener listener) {
		synchronized (zpell) {
			zpell.remove(listener);
		}
	}

	/**
	 * Notifies properly registered listeners on protocol event.
	 * 
	 * @param event
	 *            event
	 */
	private void notifyZRTPProtocolEventListeners(final ZrtpProtocolEvent event) {
		synchronized (zpell) {
			for (final ZrtpProtocolEventListener listener : zpell) {
				listener.onZrtpProtocolEvent(this, event);
			}
		}
	}

	/**
	 * Releases a call. This will disconnect the call first (if it was
	 * not already disconnected) and then release it.
	 * 
	 * @return status of operation
	 * @see VoIpEngine#releaseCall(Call)
	 */
	public int close() {
		// Release only happens when hangup returns 0, so a failed hangup leaves the call
		// registered with the engine.
		final int ret = hangup();
		if (ret == 0) 
		{
			engine.releaseCall(this);
		}
		return ret;
	}

	public void enroll() {
		engine.enroll(this);
	}

	@Override
	public String getPeerClientId() {
		return (callInfo == null) ? null : callInfo.peerClientId;
	}

	@Override
	public String getCipherName() {
		return (callInfo == null) ? null : callInfo.zrtpCipherName;
	}

	@Override
	public String getHashName() {
		return (callInfo == null) ? null : callInfo.zrtpHashName;
	}

	@Override
	public String getSASName() {
		return (callInfo == null) ? null : callInfo.zrtpSASName;
	}

	@Override
	public String getKeyExchangeName() {
		return (callInfo == null) ? null : callInfo.zrtpKeyExchangeName;
	}

	@Override
	public Date getSecureSince() {
		// secureSince is given in seconds
		return (callInfo != null && callInfo.secureSince != 0L) ? new Date(callInfo.secureSince * 1000L) : null;
	}

	@Override
	public boolean isPeerDisclose() {
		return callInfo != null && callInfo.peerDisclose;
	}

	@Override
	public boolean isPeerPassive() {
		return callInfo != null && callInfo.peerPassive;
	}

	@Override
	public String getZRTPStateText() {
		return (callInfo == null) ? null : callInfo.zrtpStateText;
	}

	@Override
	public String getZRTPStateDetailsText() {
		return (callInfo == null) ? null : callInfo.zrtpStateDetailsText;
	}

	public boolean isZrtpErrorFatal() {
		return callInfo.zrtpErrorIsFatal;
	}

	public int getZrtpErrorCode() {
		return callInfo.zrtpErrorCode;
	}

	public String getZRTPerrorTitle() {
		return callInfo.zrtpErrorTitle;
	}

	public String getZrtpErrorText() {
		return callInfo.zrtpErrorText;
	}

	public ZrtpProtocolError getZrtpError() {
		return data.zrtpError;
	}

	public ZrtpVerificationResult getSasSignStatus() {
		return (callInfo == null)
				? ZrtpVerificationResult.NOT_VERIFIED
				: ZrtpVerificationResult.values()[callInfo.sasSignStatus];
	}

	public String getSasSignStatusStr() {
		return (callInfo == null) ? "" : callInfo.sasSignStatusStr;
	}

	public ZrtpVerificationResult getSasCertStatus() {
		return (callInfo == null)
				? ZrtpVerificationResult.NOT_VERIFIED
				: ZrtpVerificationResult.values()[callInfo.sasCertStatus];
	}

	public boolean isRisky() {
		return (callInfo == null) ? false : callInfo.isRisky;
	}

	// //////////////////////////////// //
	// Registry classes and methods
	// //////////////////////////////// //

	/**
	 * Registry for finding call instances by {@link Call#getId()}.
	 */
	private static class CallRegistry
	{
	    private static final String logTag = CallRegistry.class.getSimpleName(); 
	    private final Map<Integer, Call> callsById = new Hashtable<Integer, Call>();
	    
	    CallRegistry() {
		}
	    
	    /**
	     * Finds a call by it's id. Returns null iff there is no call.
	     * 
	     * @param callId
	     * @return
	     */
	    Call findById(final int callId)
	    {
	        return callsById.get(callId);
	    }
	    
	    /** 
	     * All current registered calls.
	     */
	    Collection<Call> getAll() {
	        // This returns the Hashtable's live view, so calls registered later appear in it.
	        return callsById.values();
	    }
	    
	    /** 
	     * Register a new call.
	     * 
	     * @param call
	     */
	    void register(final Call call) {
	        synchronized(callsById) {
	            int callId = call.getId();
	            // The map is locked so the lookup and the put happen as one step with respect to
	            // other register calls.
	            if (callsById.containsKey(callId) && callsById.get(callId) != call) {
	                Log2.warn(logTag, String.format("Replacing existing call with id %d", callId));
	            }
	            callsById.put(callId, call);
	        }
	    }
	}
	
}
