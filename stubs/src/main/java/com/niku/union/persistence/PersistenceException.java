/* Stand-in for Clarity PPM's com.niku.union.persistence.PersistenceException: a persistence error (only named in throws clauses). */
package com.niku.union.persistence;

/**
 * Clarity persistence error
 * 
 */
public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;
}
