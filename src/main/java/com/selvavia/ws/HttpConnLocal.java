/*
 * Builds an HTTP connection that authenticates through a server-side user session instead of
 * caller-supplied credentials. The constructor fills in a missing host from the configuration
 * manager, opens a session for the user and then checks host, user and session ID, failing with
 * WSException. Each request carries the session ID in two headers.
 */
package com.selvavia.ws;

import com.niku.union.config.ConfigurationManager;
import com.niku.union.security.UserSessionControllerFactory;
import com.selvavia.xml.XmlFileException;

import java.io.IOException;
import java.net.URISyntaxException;

public class HttpConnLocal extends HttpConn {

	HttpConnLocal(HttpConnBuilder builder) throws WSException {
		
		// The host is patched in through a static helper because no instance method can run before
		// the superclass constructor. A builder that already has a non-empty host is passed
		// through unchanged.
		super(AuthType.LOCAL, HttpConnLocal.addHostToBuilder(builder));
		// The session is opened before validation so that a missing session ID is caught by the
		// check below.
		this.sessionID = this.getSessionID(this.user);
		validateConnectionParams();
		
	}
	
	@Override
	void validateConnectionParams() throws WSException {
		
		if ((this.host == null) || 
			(this.host.length() == 0))
			throw new WSException("Http Local Authentication requires a Host");
		
		if ((this.user == null) ||
			(this.user.length() == 0))
			throw new WSException("Http Local Authentication requires a User");
		
		if ((this.sessionID == null) ||
			(this.sessionID.length() == 0))
			throw new WSException("A Session ID was not obtained for a Http Local Authentication connection");
		
	}

	@Override
	void addAuthHeaders(HttpRequest.HttpRequestBuilder httpRequestBuilder) throws WSException, WSParseException, XmlFileException, IOException, URISyntaxException, WSResultException {
		
		// The same session ID goes out twice: once as an authToken Authorization header and once
		// as a sessionId cookie.
		httpRequestBuilder.addHeader("Authorization", "authToken " + this.sessionID);
		httpRequestBuilder.addHeader("Cookie", "sessionId=" + this.sessionID);
		
	}
	
	private static HttpConnBuilder addHostToBuilder(HttpConnBuilder builder) throws WSException {
		
		if ((builder.getHost() == null) ||
			(builder.getHost().length() == 0)) builder.withHost(HttpConnLocal.getHostFromConfigManager());
		return builder;
		
	}
	
	/**
	 * Uses the scheduler URL if it is non-empty, otherwise the application entry URL. An error
	 * while reading either is wrapped in WSException, and two empty results also end in
	 * WSException.
	 */
	public static String getHostFromConfigManager() throws WSException {
		
		try {
			ConfigurationManager cm = ConfigurationManager.getInstance();
			String url = cm.getProperties().getWebServer().getSchedulerUrl();
			if ((url != null) && (url.length() > 0)) return url;
			url = cm.getApplicationEntryUrl();
			if ((url != null) && (url.length() > 0)) return url;
		} catch (Exception e) {
			throw new WSException("Unable to pull the Scheduler/Application Entry URL from " +
								  "the configuration manager. " + e.getMessage(), e);
		}
		
		throw new WSException("The configuration manager returned a null value for the " + 
							  "Scheduler URL and the Application Entry URL");
		
	}
	
	private String getSessionID(String user) throws WSException {
		
		
		try {
			String sessionID = UserSessionControllerFactory
					.getInstance()
					.init(user)
					.getSessionId();
			// Only null is rejected here; an empty session ID is returned and then stopped by
			// validateConnectionParams.
			if (sessionID != null) return sessionID;
		} catch (Exception e) {
			throw new WSException("Unable to establish a user session for user: " + 
								  user + ". " + e.getMessage(), e);
		}
		
		throw new WSException("The UserSessionControllerFactor returned a null value for the Session ID");
		
	}
	
}
