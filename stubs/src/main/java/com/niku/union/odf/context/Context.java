/* Stand-in for Clarity PPM's com.niku.union.odf.context.Context: the ODF API context of a user and connection. */
package com.niku.union.odf.context;

import com.niku.union.security.SecurityIdentifier;

import java.sql.Connection;

/**
 * ODF API context
 * 
 */
public class Context {

	private final SecurityIdentifier securityIdentifier;
	private final Connection connection;

	public Context(SecurityIdentifier securityIdentifier, Connection connection) {
		this.securityIdentifier = securityIdentifier;
		this.connection = connection;
	}
}
