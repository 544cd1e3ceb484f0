/* Stand-in for Clarity PPM's com.niku.union.security.SecurityException: a login failure. */
package com.niku.union.security;

/**
 * Clarity security / login failure
 * 
 */
public class SecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public SecurityException(String message) {
		super(message);
	}

	public SecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
