package com.dorsarex.voipengine.util;

import java.security.InvalidParameterException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SIP URI representation with properties
 * 
 */
public final class SipUri {
	private static final Pattern PATTERN_SIP_ADDRESS = Pattern.compile("^sip[s]?:(\\d{1,20})@([^@]+)$");
	/**
	 * Also allows an optional "<", a leading part free of "@" and ":", and an optional ">". The
	 * brackets need not be balanced. For example, "\"Desk\" <sip:12@host>" gives "12" and "host".
	 */
	private static final Pattern PATTERN_SIP_ADDRESS_FULL = Pattern.compile("^<?[^@:]*sip[s]?:(\\d{1,20})@([^@>]+)>?$");

	
	private String extension;
	private String domain;
	/** Display name may not be set during creation. */
	private String displayName;
	/** Flag indicates that display name was resolved with using DisplayNameResolver in resolveDisplayName method. */
	private boolean displayNameResolved = false;
	
	public static final String PREFIX_SIP = "sip";
	public static final String PREFIX_SIPS = "sips";
	/**
	 * Matches the \d{1,20} limit in both patterns; create does not check it.
	 */
	public static final int MAX_EXTENSION_LENGTH = 20;
	
	/**
	 * Instantiate new URI SIP.
	 * 
	 * @param extension
	 * @param domain
	 * @param displayName
	 */
	private SipUri(String extension, String domain, String displayName) {
		// Blank means null or whitespace only. Extension and domain are required; displayName may
		// be null.
		if (isEmpty(extension) || isEmpty(domain)) {
			// TODO: Replace with more appropriate exception
			throw new InvalidParameterException("Sip Uri should have at least not empty domain and extension");
		}
		this.extension = extension;
		this.domain = domain;
		this.displayName = displayName;
	}
	
	private static boolean isEmpty(String value) {
		return (null == value) || ("".equals(value.trim()));
	}
	
	public static SipUri create(String extension, String domain, String displayName) {
		return new SipUri(extension, domain, displayName);
	}
	
	public static SipUri create(String extension, String domain) {
		return new SipUri(extension, domain, null);
	}
	
	/**
	 * Parse incoming line into the valid SIP URI.
	 * Return null if parsing failed.
	 * 	
	 * @param sipUri
	 * @return {@link SipUri} instance or null if parsing was unsuccessful
	 */
	public static SipUri parseSipAddress(String sipUri) {
		Matcher m = PATTERN_SIP_ADDRESS.matcher(sipUri);
		if (m.matches()) {
			// A domain of only spaces matches the pattern but makes create throw
			// InvalidParameterException instead of returning null.
			return create(m.group(1).trim(), m.group(2));
		} else {
			return null;
		}
	}
	
	/**
	 * Parse incoming line, which may carry a display name and angle brackets, into the valid SIP URI.
	 * The display name is not kept.
	 * Return null if parsing failed.
	 * 	
	 * @param fullUri
	 * @return {@link SipUri} instance or null if parsing was unsuccessfull
	 */
	public static SipUri parseSipAddressFull(String fullUri) {
		Matcher m = PATTERN_SIP_ADDRESS_FULL.matcher(fullUri);
		if (m.matches()) {
			// The leading display-name text is matched but not captured, so it is dropped.
			return create(m.group(1).trim(), m.group(2));
		} else {
			return null;
		}
	}
	
	public final String getSipUri() {
		return buildSipUri(PREFIX_SIP);
	}

	public final String getSipsUri() {
		return buildSipUri(PREFIX_SIPS);
	}

	/**
	 * SIP URI without display name.
	 */
	public final String getSystemAbSipUri() {
		return String.format("%s:%s@%s", PREFIX_SIP, this.extension, this.domain);
	}

	/**
	 * SIPS URI without display name.
	 */
	public final String getSystemAbSipsUri() {
		return String.format("%s:%s@%s", PREFIX_SIPS, this.extension, this.domain);
	}

	/**
	 * With a display name this gives <"Name" sip:12@host>; without one, sip:12@host.
	 */
	private String buildSipUri(String prefix) {
		StringBuilder builder = new StringBuilder();
		boolean hasDisplayName = !isEmpty(displayName);
		if (hasDisplayName) {
			builder.append("<\"");
			builder.append(displayName);
			builder.append("\" ");
		}
		builder.append(prefix);
		builder.append(':');
		builder.append(extension);
		builder.append('@');
		builder.append(domain);
		if (hasDisplayName) {
			builder.append('>');
		}
		return builder.toString();
	}

	/**
	 * Always uses the sip prefix, whichever scheme was parsed; getChatUri always uses sips.
	 */
	public final String getCallableUri() {
		return String.format("%s:%s@%s", PREFIX_SIP, this.extension, this.domain);
	}
	
	public final String getChatUri() {
		return String.format("%s:%s@%s", PREFIX_SIPS, this.extension, this.domain);
	}
	
	public final String getDomain() {
		return domain;
	}

	public final String getExtension() {
		return extension;
	}

	public final String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Returns display name if available or extension otherwise.
	 * This method <i>does not</i> resolve display name from contact. 
	 * 
	 * @return String with name to display for this {@link SipUri}.
	 */
	public final String getNameToDisplay() {
		return isEmpty(displayName) ? extension : displayName;
	}
	
	/**
	 * Uses DisplayNameResolver in order to resolve display name.
	 * Flag of successful resolve can be checked by using isDisplayNameResolved method.
	 */
	public final boolean resolveDisplayName(DisplayNameResolver resolver) {
		String resolvedName = resolver.resolveNameByUri(this);
		// A null or blank result keeps the previous display name and clears the flag.
		this.displayNameResolved = !isEmpty(resolvedName);
		if (this.displayNameResolved) {
			this.displayName = resolvedName;
		}
		return this.displayNameResolved;
	}
	
	public final boolean isDisplayNameResolved() {
		return displayNameResolved;
	}
	
	/**
	 * Compare SipUris by domain and extension parts.
	 * Display name is not being compared.
	 */
	public final boolean equalsRelaxed(SipUri sipUri) {
		// Case-sensitive comparison; the argument must not be null.
		return extension.equals(sipUri.getExtension()) && domain.equals(sipUri.getDomain());
	}
}
