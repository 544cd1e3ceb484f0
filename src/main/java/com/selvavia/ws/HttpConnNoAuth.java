package com.selvavia.ws;

import com.selvavia.xml.XmlFileException;

import java.io.IOException;
import java.net.URISyntaxException;

public class HttpConnNoAuth extends HttpConn {
	
	/**
	 * Creates an instance of a HttpConn without authentication. Accepts only
	 * a host.
	 * 
	 * @param host - The host to connect to and make Http Request's against
	 * @throws URISyntaxException - Thrown if the host does not parse into a valid URI
	 * @throws WSException - Thrown if the host parameter is null
	 */
	public HttpConnNoAuth(String host)
			throws URISyntaxException,
			WSException {
		
		this(
			HttpConn.builder().withHost(host)
		);
		
	}

	HttpConnNoAuth(HttpConnBuilder builder) throws WSException {
		
		super(AuthType.NONE, builder);
		validateConnectionParams();
		
	}
	
	@Override
	void validateConnectionParams() throws WSException {
		
		if (this.host == null)
			throw new WSException("Http No Authentication requires a Host");
		
	}

	@Override
	void addAuthHeaders(HttpRequest.HttpRequestBuilder requestBuilder) throws WSException, WSParseException, XmlFileException, IOException, URISyntaxException, WSResultException {
		
		// No authentication headers need to be added
		
	}
	

}
