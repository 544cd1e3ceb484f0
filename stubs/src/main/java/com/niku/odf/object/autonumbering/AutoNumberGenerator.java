/* Stand-in for Clarity PPM's com.niku.odf.object.autonumbering.AutoNumberGenerator: next codes from the CMN_AUTONUM_GET_NEXT_SP procedure. */
package com.niku.odf.object.autonumbering;

import com.niku.union.persistence.connection.ConnectionContext;
import com.niku.union.security.SecurityIdentifier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Clarity auto-numbering service
 * 
 */
public class AutoNumberGenerator {

	/**
	 * Gets the next auto-number of an object attribute
	 * 
	 * @param object
	 * @param attribute
	 * @param partition
	 * @param unused
	 *            Clarity's fourth argument (the callers pass null)
	 * @param securityIdentifier
	 * @param unused2
	 *            Clarity's sixth argument (the callers pass null)
	 * @return the next code including any prefix
	 * @throws SQLException
	 */
	public static String getNextNumber(String object, String attribute, String partition, Object unused, SecurityIdentifier securityIdentifier, Object unused2) throws SQLException {
		try (Connection connection = ConnectionContext.getContext("niku").getConnection(0);
				PreparedStatement pSQL = connection.prepareStatement("CALL CMN_AUTONUM_GET_NEXT_SP(?, ?, ?, NULL, NULL, NULL, 0, ?)")) {
			connection.setAutoCommit(false);
			pSQL.setString(1, object);
			pSQL.setString(2, attribute);
			pSQL.setString(3, partition);
			pSQL.setString(4, "bogusvalue");
			ResultSet rs = pSQL.executeQuery();
			rs.next();
			String code = rs.getString(1);
			connection.commit();
			return code;
		}
	}
}
