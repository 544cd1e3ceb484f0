/* Stand-in for Clarity PPM's com.niku.union.security.UserSessionControllerFactory: hands out the one session controller. */
package com.niku.union.security;

/**
 * Factory of the user session controller
 * 
 */
public class UserSessionControllerFactory {

	private static final UserSessionController INSTANCE = new UserSessionController();

	public static UserSessionController getInstance() {
		return INSTANCE;
	}
}
