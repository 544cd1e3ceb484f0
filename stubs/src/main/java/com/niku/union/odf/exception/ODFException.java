/* Stand-in for Clarity PPM's com.niku.union.odf.exception.ODFException: a Studio / ODF metadata error. */
package com.niku.union.odf.exception;

/**
 * Studio / ODF metadata error
 * 
 */
public class ODFException extends Exception {

	private static final long serialVersionUID = 1L;

	public ODFException(String message) {
		super(message);
	}

	public ODFException(String message, Throwable cause) {
		super(message, cause);
	}
}
