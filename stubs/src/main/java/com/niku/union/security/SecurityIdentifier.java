/* Stand-in for Clarity PPM's com.niku.union.security.SecurityIdentifier: the identity of a logged-in user session. */
package com.niku.union.security;

/**
 * A Clarity user session: user id, user name and session id
 * 
 */
public class SecurityIdentifier {

	private final long userId;
	private final String userName;
	private final String sessionId;

	/**
	 * @param userId
	 *            CMN_SEC_USERS.ID
	 * @param userName
	 *            CMN_SEC_USERS.USER_NAME
	 * @param sessionId
	 *            The session id (XOG/REST session)
	 */
	public SecurityIdentifier(long userId, String userName, String sessionId) {
		this.userId = userId;
		this.userName = userName;
		this.sessionId = sessionId;
	}

	public long getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getSessionId() {
		return sessionId;
	}
}
