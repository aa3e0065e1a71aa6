package com.dorsarex.voipengine.util;

/**
 * Supplies a contact name for a SipUri. SipUri.resolveDisplayName treats a null or blank result as
 * unresolved.
 */
public interface DisplayNameResolver {
	/**
	 * Resolve name by SIP URI directly.
	 * 
	 * @param uri
	 * @return resolved display name/contact name or null if SIP URI can not be resolved.
	 */
	String resolveNameByUri(SipUri uri);
}
