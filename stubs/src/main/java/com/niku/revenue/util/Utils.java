/* Stand-in for Clarity PPM's com.niku.revenue.util.Utils: builds an ODF API context. */
package com.niku.revenue.util;

import com.niku.union.odf.context.Context;
import com.niku.union.security.SecurityIdentifier;

import java.sql.Connection;

/**
 * Revenue utilities
 * 
 */
public class Utils {

	public static Context createContext(SecurityIdentifier securityIdentifier, Connection connection) {
		return new Context(securityIdentifier, connection);
	}
}
