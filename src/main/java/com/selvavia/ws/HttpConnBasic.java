package com.selvavia.ws;

import com.selvavia.xml.XmlFileException;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * A subclass of HttpConn that establishes Basic Authentication.
 * 
 * <ul>
 * <li>Basic Authentication requires a <b>Host</b>, <b>User</b>, and
 * <b>Password</b></li>
 * </ul>
 */
public class HttpConnBasic extends HttpConn {

	/**
	 * Creates an instance of a HttpConn using basic authentication. Accepts a
	 * host, user, and password to establish the basic authentication.
	 * 
	 * @param host
	 *            (String) - The host to connect to and make Http()s against
	 * @param user
	 *            (String) - The user to be used to establish basic
	 * @param password
	 *            (String) - The password to be used to establish basic
	 *            authentication
	 * @throws URISyntaxException
	 *             - Thrown if the host does not parse as a URI
	 * @throws WSException
	 *             - Thrown if the host, user, or password is null
	 */
	public HttpConnBasic(String host, String user, String password)
			throws URISyntaxException, WSException {

		this(
				HttpConn.builder().withHost(host).withUser(user)
						.withPassword(password));

	}

	HttpConnBasic(HttpConnBuilder builder) throws WSException {

		super(AuthType.BASIC, builder);
		validateConnectionParams();
		
	}

	@Override
	void validateConnectionParams() throws WSException {
		
		if ((this.host == null) ||
			(this.user == null) ||
			(this.password == null))
			throw new WSException("Http Basic Authentication requires a Host, User, and Password");
		
	}

	/**
	 * Adds the Authorization header using the basicAuthString as part of the
	 * 'Authorization' key's value. Overrides the function in the parent object.
	 */
	@Override
	void addAuthHeaders(HttpRequest.HttpRequestBuilder httpRequestBuilder)
			throws WSException, WSParseException, XmlFileException,
			IOException, URISyntaxException, WSResultException {
		
		// Basic Authentication Header
		httpRequestBuilder.addHeader("Authorization", this.basicAuthString);
		
	}
	

}
