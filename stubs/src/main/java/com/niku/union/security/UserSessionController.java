/* Stand-in for Clarity PPM's com.niku.union.security.UserSessionController: logs a known user in without password and keeps the live sessions. */
package com.niku.union.security;

import com.niku.union.persistence.connection.ConnectionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates and removes trusted (in-process) user sessions
 * 
 */
public class UserSessionController {

	private static final Map<String, SecurityIdentifier> SESSIONS = new ConcurrentHashMap<>();

	/**
	 * Logs the user in: looks the user up in CMN_SEC_USERS and opens a new session
	 * 
	 * @param userName
	 * @return the identity with a fresh session id
	 * @throws SecurityException
	 *             when the user is unknown or cannot be looked up
	 */
	public SecurityIdentifier init(String userName) throws SecurityException {
		try (Connection connection = ConnectionContext.getContext("niku").getConnection(0);
				PreparedStatement pSQL = connection.prepareStatement("SELECT ID FROM CMN_SEC_USERS WHERE USER_NAME = ?")) {
			pSQL.setString(1, userName);
			ResultSet rs = pSQL.executeQuery();
			if (!rs.next()) {
				throw new SecurityException("Unknown user: " + userName);
			}
			SecurityIdentifier securityIdentifier = new SecurityIdentifier(rs.getLong(1), userName, UUID.randomUUID().toString());
			SESSIONS.put(securityIdentifier.getSessionId(), securityIdentifier);
			return securityIdentifier;
		} catch (SQLException e) {
			throw new SecurityException("Unable to look up user " + userName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Logs the session out
	 * 
	 * @param securityIdentifier
	 */
	public void delete(SecurityIdentifier securityIdentifier) {
		SESSIONS.remove(securityIdentifier.getSessionId());
	}

	/**
	 * @param sessionId
	 * @return the live session with this id, or null
	 */
	public static SecurityIdentifier getSession(String sessionId) {
		return SESSIONS.get(sessionId);
	}
}
