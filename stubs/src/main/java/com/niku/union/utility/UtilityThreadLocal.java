/* Stand-in for Clarity PPM's com.niku.union.utility.UtilityThreadLocal: the identity of the current thread. */
package com.niku.union.utility;

import com.niku.union.security.SecurityIdentifier;

/**
 * Thread-local current user identity read by in-process Clarity services
 * 
 */
public class UtilityThreadLocal {

	private static final ThreadLocal<SecurityIdentifier> SECURITY_IDENTIFIER = new ThreadLocal<>();

	public static SecurityIdentifier getSecurityIdentifier() {
		return SECURITY_IDENTIFIER.get();
	}

	public static void setSecurityIdentifier(SecurityIdentifier securityIdentifier) {
		SECURITY_IDENTIFIER.set(securityIdentifier);
	}
}
