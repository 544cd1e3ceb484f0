/* Stand-in for Clarity PPM's com.niku.union.persistence.utils.IdGenerator: next IDs from the CMN_ID_SP procedure. */
package com.niku.union.persistence.utils;

import com.niku.union.persistence.connection.ConnectionContext;
import com.niku.union.security.SecurityIdentifier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Clarity ID sequence service
 * 
 */
public class IdGenerator {

	/**
	 * Reserves the next ID(s) of a table's ID stream
	 * 
	 * @param tableName
	 * @param unused
	 *            Clarity's second argument (the callers pass null)
	 * @param securityIdentifier
	 * @param cacheSize
	 * @return the next ID or the lowest ID of the reserved block
	 * @throws SQLException
	 */
	public static long getCommonIdNextValue(String tableName, Object unused, SecurityIdentifier securityIdentifier, int cacheSize) throws SQLException {
		try (Connection connection = ConnectionContext.getContext("niku").getConnection(0);
				PreparedStatement pSQL = connection.prepareStatement("CALL CMN_ID_SP(?, ?, ?)")) {
			connection.setAutoCommit(false);
			pSQL.setString(1, tableName);
			pSQL.setInt(2, -99);
			pSQL.setInt(3, cacheSize);
			ResultSet rs = pSQL.executeQuery();
			rs.next();
			long id = rs.getLong(1);
			connection.commit();
			return id;
		}
	}
}
