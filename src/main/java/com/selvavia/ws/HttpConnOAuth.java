/*
 * Authenticates HTTP requests with an OAuth bearer token fetched on demand from the authentication
 * URL. The constructor only checks that host, auth URL, client ID, client secret and token request
 * form data are non-null; empty strings pass. When headers are first needed, addAuthHeaders posts
 * either the stored login form or a refresh-token grant. parseTokenResponse then stores the
 * returned access and refresh tokens in the inherited fields, so later requests reuse the token
 * without another round trip.
 */
package com.selvavia.ws;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

public class HttpConnOAuth extends HttpConn {

	HttpConnOAuth(HttpConnBuilder builder) throws WSException {
		
		super(AuthType.OAUTH, builder);
		validateConnectionParams();
		
	}

	@Override
	void validateConnectionParams() throws WSException {
		
		if ((this.host == null) ||
			(this.authUrl == null))
			throw new WSException("Http OAuth Authentication requires a Host and an Authentication URL");
		
		if ((this.clientID == null) ||
			(this.clientSecret == null) ||
			(this.tokenRequestFormDataList == null))
			throw new WSException("Http OAuth Authentication requires a Client ID, Client Secret, and a Token Request");
		
	}

	@Override
	void addAuthHeaders(HttpRequest.HttpRequestBuilder httpRequestBuilder) throws WSException, WSParseException, IOException, URISyntaxException, WSResultException {
		
		// There are three cases. With no tokens a full login runs, a refresh token alone triggers
		// a refresh grant, and an existing token is reused as is. The fetch methods set this.token
		// themselves, so their return values are not needed here.
		if ((this.token == null) && 
			(this.refreshToken == null)) {
			
			this.getAccessTokenFromLoginParams(this.authUrl);
			
		} else if ((this.token == null) &&
				   (this.refreshToken != null)) {
			
			this.getAccessTokenFromRefresh(this.authUrl);
			
		}
		
		// Also catches a token set to an empty string elsewhere, since parseTokenResponse only
		// ever stores a non-empty one.
		if ((this.token == null) || (this.token.length() == 0)) 
			throw new WSException("An Access Token has not been set. Unable to make a request using OAuth");
		
		httpRequestBuilder.addHeader("Authorization", "Bearer " + this.token);
		
	}

	@Override
	protected String getAccessTokenFromLoginParams(String authURL) throws WSException, WSParseException, IOException, URISyntaxException, WSResultException {
		
		JsonNode jsonResponse = this.executeTokenRequest(authURL, tokenRequestFormDataList);
		String accessToken = this.parseTokenResponse(jsonResponse, "login");

		return accessToken;
		
	}
	
	@Override
	protected String getAccessTokenFromRefresh(String authURL) throws WSException, WSParseException, IOException, URISyntaxException, WSResultException {
		
		// Builds a standard refresh_token grant form; client_secret is left out when it is null.
		List<NameValuePair> formDataList = new ArrayList<>();
		
		formDataList.add(new BasicNameValuePair("grant_type", "refresh_token"));
		formDataList.add(new BasicNameValuePair("client_id", this.clientID));
		
		if (this.clientSecret != null) {
			formDataList.add(new BasicNameValuePair("client_secret", this.clientSecret));
		}
		
		formDataList.add(new BasicNameValuePair("refresh_token", this.refreshToken));
		
		JsonNode jsonResponse = this.executeTokenRequest(authURL, formDataList);
		
		String accessToken = this.parseTokenResponse(jsonResponse, "refresh");

		return accessToken;
		
	}
	
	private JsonNode executeTokenRequest(String httpResource, List<NameValuePair> formDataList) 
			throws IOException, 
				   URISyntaxException,
				   WSResultException,
				   ParseException,
				   WSException,
				   WSParseException {
		
		// Declared outside the try so the finally block can close it on success and on every
		// exception path.
		CloseableHttpResponse httpResponse = null;
		
		try {
			
			HttpPost httpPost = new HttpPost();
			httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
			
			// The POST always targets the connection's authUrl, with the form body encoded as
			// UTF-8.
			URIBuilder uriBuilder = new URIBuilder(this.authUrl);
			httpPost.setURI(uriBuilder.build());
			
			httpPost.setEntity(new UrlEncodedFormEntity(formDataList, StandardCharsets.UTF_8));
			
			httpResponse = this.httpClient.execute(httpPost, this.httpContext);
			
			// A null response maps to -1, which falls below 200. It is reported as a
			// WSResultException in the same way as any non-2xx status, such as 401 or 500.
			int requestStatusCode = (httpResponse == null ? -1 : httpResponse.getStatusLine().getStatusCode());
			
			if ((requestStatusCode < 200) || (requestStatusCode >= 300)) {
				throw new WSResultException(httpResponse);
			}
			
			// The body is read into JSON here, before the finally block closes the response.
			JsonNode jsonResponse = HttpConn.getJsonNodeFromHttpResponse(httpResponse);
			
			return jsonResponse;
			
		} finally {
			if (httpResponse != null) {
				httpResponse.close();
			}
		}
		
	}
	
	private String parseTokenResponse(JsonNode jsonResponse, String requestType) throws WSException {
		
		String accessToken = null;
		String refreshToken = null;
		
		try {
			// A missing field gives null, and asText(null) also yields null for an explicit JSON
			// null value.
			accessToken = (jsonResponse.get("access_token") != null ? jsonResponse.get("access_token").asText(null) : null);
			refreshToken = (jsonResponse.get("refresh_token") != null ? jsonResponse.get("refresh_token").asText(null) : null);
		} catch (Exception e) {
			throw new WSException("Unable to parse the access token from the " + requestType + " request. " +
								   e.getMessage(), e);
		}
		
		// The stored refresh token is replaced only by a non-empty new one. A refresh response
		// that omits it keeps the previous refresh token usable for the next refresh.
		if ((refreshToken != null) && (refreshToken.length() > 0)) {
			this.refreshToken = refreshToken;
		}
		
		// A missing or empty access token throws and leaves this.token unchanged, so the next call
		// tries again.
		if ((accessToken != null) && 
			(accessToken.length() != 0)) {
			this.token = accessToken;
			return accessToken;
		} else {
			throw new WSException("Unable to capture the access token from the " + requestType + " response.");
		}
		
	}

}
