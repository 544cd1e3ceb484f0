/*
 * Authenticates requests with a fixed token from the builder. Depending on the token type, the
 * token is sent as a bearer Authorization header, a custom header or a query parameter.
 */
package com.selvavia.ws;

public class HttpConnToken extends HttpConn {

	HttpConnToken(HttpConnBuilder builder) throws WSException {
		
		super(AuthType.TOKEN, builder);
		
		validateConnectionParams();
		
	}

	@Override
	void validateConnectionParams() throws WSException {
		
		if ((this.host == null) || 
			(this.token == null) ||
			(this.tokenType == null))
			throw new WSException("Http Token Authentication requires a Host, Token, and TokenType");
		
		// HEADER and QUERY_PARAM both use tokenHeaderKey as the header or parameter name, so only
		// those types require it.
		if (this.tokenType.equals(TokenType.HEADER) ||
			this.tokenType.equals(TokenType.QUERY_PARAM))
			if (this.tokenHeaderKey == null)
				throw new WSException("Http Token Authentication requires a Token Header Key");
	}

	@Override
	void addAuthHeaders(HttpRequest.HttpRequestBuilder httpRequestBuilder) {
		
		if (tokenType.equals(TokenType.BEARER)) {
			
			httpRequestBuilder.addHeader("Authorization", "Bearer " + this.token);
			
		} else if (tokenType.equals(TokenType.HEADER)) {
			
			httpRequestBuilder.addHeader(this.tokenHeaderKey, this.token);
			
		} else if (tokenType.equals(TokenType.QUERY_PARAM)) {
			
			httpRequestBuilder.addParameter(this.tokenHeaderKey, this.token);
			
		} else {
			
			// A token type other than these three passes validation and only fails here, when a
			// request is built.
			throw new IllegalArgumentException("The Token Type must be either Bearer, Header, or Query Parameter");
			
		}
		
	}

}
