/*
 * Base for HTTP connections: it holds a host, credentials and token settings, and builds one
 * Apache HttpClient, pooled when more than one connection is allowed, together with a context
 * whose cookie store every request shares. HttpConnBuilder collects the settings, and its build
 * methods hand itself to the HttpConnLocal, HttpConnBasic, HttpConnToken, HttpConnNoAuth or
 * HttpConnOAuth subclass, each of which runs this class's constructor. Requests run through
 * executeHttpRequest, which retries with a growing pause and, on a 401, calls the token hooks and
 * resends with the token held in the token field. The static helpers turn response entities,
 * strings and files into JSON or XML and back, read headers and build Basic auth strings.
 */
package com.selvavia.ws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selvavia.utils.Utils;
import com.selvavia.ws.HttpRequest.HttpDeleteWithBody;
import com.selvavia.ws.HttpRequest.HttpRequestBuilder;
import com.selvavia.ws.HttpRequest.HttpVerb;
import com.selvavia.ws.soap.XogSession;
import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.varia.NullAppender;

/**
 * Subclasses supply validateConnectionParams and addAuthHeaders, and may override the two token
 * hooks, which return null here and so leave the token unchanged.
 */
public abstract class HttpConn implements HttpClosable {
	/**
	 * Upper bound applied by buildNumRetries, so a request asking for 9 attempts gets 5.
	 */
	private final static int maxNumRetries = 5;
	/**
	 * Built once in the constructor and used for every request on this connection; close() shuts
	 * it down.
	 */
	final CloseableHttpClient httpClient;
	/**
	 * Passed to every execute call, so cookies the server sets on one response are sent on later
	 * requests.
	 */
	final HttpContext httpContext;
	private final AuthType authType;
	final String connectionID;
	final String host;
	
	final String user;
	final String password;
	final boolean isXogSession;
	/**
	 * Holds "Basic " plus Base64 of user:password, or null when either the user or the password is
	 * missing.
	 */
	final String basicAuthString;
	/**
	 * Set from outside through setSessionID; while it is non-null, close() forces a XOG logout
	 * before closing the client.
	 */
	String sessionID;
	
	final TokenType tokenType;
	/**
	 * Not final because the retry loop sends this field as the Bearer value after calling a token
	 * hook and ignores what the hook returns, so a new token reaches the resent request only if
	 * the hook assigns it here.
	 */
	String token;
	final String tokenHeaderKey;
	
	final String authUrl;
	final String clientID;
	final String clientSecret;
	/**
	 * Same Basic format as basicAuthString but built from clientID:clientSecret; null when either
	 * one is missing.
	 */
	final String clientAuthString;
	final String clientScope;
	/**
	 * Null when the builder got no form entries, which turns off the credential token request on a
	 * 401; an empty map still gives an empty, non-null list.
	 */
	final ArrayList<NameValuePair> tokenRequestFormDataList;
	/**
	 * The refresh step on a 401 runs only when both this and authUrl are non-null.
	 */
	String refreshToken;
	
	/**
	 * Both limits come from the builder, which raises any value below 1 to 1.
	 */
	private final int maxConnectionsPerRoute;
	private final int maxConnectionsTotal;
	
	public enum AuthType {BASIC, TOKEN, LOCAL, NONE, OAUTH}
	public enum TokenType {BEARER, HEADER, QUERY_PARAM}
	
	/**
	 * The host check runs before any client is built, so a null or empty host fails with
	 * IllegalArgumentException and nothing needs closing.
	 */
	HttpConn(AuthType authType, HttpConnBuilder httpConnBuilder) {
		this.authType = authType;
		this.connectionID = httpConnBuilder.connectionID;
		
		this.host = httpConnBuilder.host;
		
		if (this.host == null || this.host.length() == 0) {
			throw new IllegalArgumentException("A HTTP Connection cannot be established without a Host");
		}
		
		this.user = httpConnBuilder.user;
		this.password = httpConnBuilder.password;
		this.isXogSession = httpConnBuilder.isXogSession;
		
		// basic auth string is set
		this.basicAuthString = (this.user == null || this.password == null) 
				? null
				: buildAuthString("Basic", this.user, this.password);
		
		this.tokenType = httpConnBuilder.tokenType;
		this.token = httpConnBuilder.token;
		this.tokenHeaderKey = httpConnBuilder.tokenHeaderKey;
		
		this.authUrl = httpConnBuilder.authUrl;
		this.clientID = httpConnBuilder.clientID;
		this.clientSecret = httpConnBuilder.clientSecret;
		
		// oauth auth string is set
		this.clientAuthString = (this.clientID == null || this.clientSecret == null)
				? null
				: buildAuthString("Basic", this.clientID, this.clientSecret);
		
		this.clientScope = httpConnBuilder.clientScope;
		this.tokenRequestFormDataList = buildTokenRequest(httpConnBuilder.tokenRequestFormDataMap);
		this.refreshToken = httpConnBuilder.refreshToken;

		this.maxConnectionsPerRoute = httpConnBuilder.maxConnectionsPerRoute;
		this.maxConnectionsTotal = httpConnBuilder.maxConnectionsTotal;
		
		// Every request made through either client uses the STANDARD cookie spec by default.
		RequestConfig requestConfig = RequestConfig
	    		.custom()
	    		.setCookieSpec(CookieSpecs.STANDARD)
	    		.build();
		
		// The builder defaults of 1 and 1 take the else branch, a client without a configured
		// pool; a total above 1 turns on pooling.
		if (this.maxConnectionsTotal > 1) {
			PoolingHttpClientConnectionManager httpConnectionManager = new PoolingHttpClientConnectionManager();
			
			// The per-route limit is set only for the route built from the host string; other
			// routes keep the pool's default limit.
			httpConnectionManager.setMaxPerRoute(new HttpRoute(new HttpHost(this.host)), this.maxConnectionsPerRoute);
			httpConnectionManager.setMaxTotal(maxConnectionsTotal);
			
			// Gives the log4j root logger an appender that discards events; both branches do this
			// before the client is built.
			BasicConfigurator.configure(new NullAppender());
			
			// keepAliveStrategy is a field initializer, and those run before the constructor body,
			// so it is already set when passed here.
			this.httpClient = HttpClients.custom()
					.setConnectionManager(httpConnectionManager)
					.setKeepAliveStrategy(this.keepAliveStrategy)
					.setRedirectStrategy(new LaxRedirectStrategy())
					.useSystemProperties()
					.setDefaultRequestConfig(requestConfig)
					.build();
		} else {
			BasicConfigurator.configure(new NullAppender());
			
			this.httpClient = HttpClientBuilder.create()
					.setRedirectStrategy(new LaxRedirectStrategy())
					.setKeepAliveStrategy(this.keepAliveStrategy)
					.useSystemProperties()
					.setDefaultRequestConfig(requestConfig)
					.build();
		}
		
		// Built last; the one context, and so one cookie store, serves every request on this
		// connection.
		this.httpContext = buildHttpContext();
	}
	
	private HttpContext buildHttpContext() {
        HttpContext httpContext = HttpClientContext.create();
        httpContext.setAttribute(HttpClientContext.COOKIE_STORE, new BasicCookieStore());
        return httpContext;
    }
	
	/**
	 * Reads the timeout parameter of a Keep-Alive response header in seconds and returns
	 * milliseconds, so "timeout=30" gives 30000; with no such header a connection is kept for 5000
	 * ms. A non-numeric timeout makes Long.parseLong throw NumberFormatException.
	 */
	private ConnectionKeepAliveStrategy keepAliveStrategy = new ConnectionKeepAliveStrategy() {
	    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
	        // Honor 'keep-alive' header
	        BasicHeaderElementIterator iterator = new BasicHeaderElementIterator(response.headerIterator(HTTP.CONN_KEEP_ALIVE));
	        while (iterator.hasNext()) {
	            HeaderElement he = iterator.nextElement();
	            String param = he.getName();
	            String value = he.getValue();
	            if (value != null && param.equalsIgnoreCase("timeout")) {
	                return Long.parseLong(value) * 1000;
	            }
	        }
	        
	        // otherwise keep alive for 5 seconds
	        return 5 * 1000;
	    }
	};
	
	/**
	 * Turns the builder's map into form pairs and drops null values; a null map gives null, and an
	 * empty map gives an empty list.
	 */
	private ArrayList<NameValuePair> buildTokenRequest(HashMap<String, String> tokenRequestFormDataMap) {
		if (tokenRequestFormDataMap != null) {
			ArrayList<NameValuePair> tokenRequestFormDataList = new ArrayList<>();
			
			for (Entry<String, String> entry : tokenRequestFormDataMap.entrySet()) {
				if (entry.getValue() != null) {
					tokenRequestFormDataList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}
			}
			
			return tokenRequestFormDataList;
		}
		
		return null;
	}
	
    /*
     * No-op by default; connections that can fetch tokens override this
     */
    protected String getAccessTokenFromRefresh(String httpResource) throws WSException, WSParseException, IOException, URISyntaxException, WSResultException {
    	// The retry loop calls this on a 401 and ignores its return value, reading the token field
    	// instead.
    	return null;
    }
    
    /*
     * No-op by default; connections that can fetch tokens override this
     */
    protected String getAccessTokenFromLoginParams(String httpResource) throws WSException, WSParseException, IOException, URISyntaxException, WSResultException {
    	return null;
    }
    
	/**
	 * The returned builder is bound to this connection, which later executes the finished request.
	 */
	public HttpRequest.HttpRequestBuilder buildRequest(HttpVerb httpVerb, String httpResource) {
		return new HttpRequest.HttpRequestBuilder(this, httpVerb, httpResource);
    }
	
	/**
	 * Runs the request with its own retry count and writes debug output on success if debug is on.
	 * On a WSResultException it writes debug output if debug or debug-on-error is set, then
	 * rethrows; httpResponse is still null there, so getDebugString takes the status from the
	 * exception. Other exceptions pass through with no debug output.
	 */
	public CloseableHttpResponse executeHttpRequest(HttpRequest httpRequest) throws ClientProtocolException, WSResultException, IOException, URISyntaxException, WSException, WSParseException, InterruptedException {
		CloseableHttpResponse httpResponse = null;
		
		try {
			httpResponse = executeHttpRequest(httpRequest.getHttpRequestBase(), httpRequest.getNumRetries());
        	
        	if (httpRequest.getIsDebug()) {
        		printDebug(httpRequest, httpResponse, null);
        	}
        	
			return httpResponse;
        } catch (WSResultException wse) {
        	if (httpRequest.getIsDebug() || httpRequest.getDebugFileOnError()) {
        		printDebug(httpRequest, httpResponse, wse);
        	}
        	
        	throw wse;
        }
    }
	
	public CloseableHttpResponse executeHttpRequest(HttpRequestBase httpRequestBase) throws WSResultException, ClientProtocolException, IOException, URISyntaxException, WSException, WSParseException, InterruptedException {
        // Runs a single attempt, so there is no back-off, though the 401 token steps still run.
        return executeHttpRequest(httpRequestBase, 1);
    }
	
	/**
	 * Each attempt sends the same request object, and on a 401 tries first a refresh-token renewal
	 * and then a credential renewal, resending after each. A 2xx returns the open response, which
	 * the caller must read and close. Any other status closes the response and waits before the
	 * next try, and the final failed attempt throws a WSResultException carrying status, verb, URI
	 * and request body.
	 */
	public CloseableHttpResponse executeHttpRequest(HttpRequestBase httpRequestBase, int numRetries) throws WSResultException, ClientProtocolException, IOException, URISyntaxException, WSException, WSParseException, InterruptedException {
		CloseableHttpResponse httpResponse = null;
		
		// Values below 1 become 1 and values above 5 become 5, so 0 gives one attempt and 7 gives
		// five.
		numRetries = buildNumRetries(numRetries);
		for (int i = 0; i<numRetries; i++) {
			boolean refreshTokenAttempt = false;
		
			httpResponse = httpClient.execute(httpRequestBase, httpContext);
		    
			// -1 stands for no response and falls into the non-2xx handling.
			int requestStatusCode = httpResponse == null ? -1 : httpResponse.getStatusLine().getStatusCode();
		    String exceptionMessage = null;
		    
		    // Runs on a 401 only when both an auth URL and a refresh token exist; the flag set
		    // next only changes the failure message of the credential step.
		    if (requestStatusCode == HttpStatus.SC_UNAUTHORIZED && this.authUrl != null && this.refreshToken != null) {
		    	refreshTokenAttempt = true;
		    	
		    	try {    		
		    		getAccessTokenFromRefresh(this.authUrl);
		    		
		    		// Removing first leaves a single Authorization header, so the old credential
		    		// is not sent along with the new Bearer token.
		    		httpRequestBase.removeHeaders("Authorization");
		    		httpRequestBase.setHeader("Authorization", "Bearer " + this.token);
					
		    		// Closing the 401 response before executing again frees its connection for
		    		// reuse.
		    		httpResponse.close();
		    		httpResponse = httpClient.execute(httpRequestBase, httpContext);
					requestStatusCode = httpResponse == null ? -1 : httpResponse.getStatusLine().getStatusCode();
				} catch (WSResultException re) {
					exceptionMessage = "Unsuccessful Refresh Token Request. Response Code: " + requestStatusCode + "."
							+ (re.getResponseString() != null 
							? (" " + re.getResponseString()) 
							: "");
				}
			}
		    
		    // Also runs when the refresh succeeded but the resent request still got a 401.
		    if (requestStatusCode == HttpStatus.SC_UNAUTHORIZED && this.authUrl != null && this.tokenRequestFormDataList != null) {	    	
		    	try {    		
		    		getAccessTokenFromLoginParams(this.authUrl);
		    		
		    		httpRequestBase.removeHeaders("Authorization");
		    		httpRequestBase.setHeader("Authorization", "Bearer " + this.token);
					
		    		httpResponse.close();
		    		httpResponse = httpClient.execute(httpRequestBase, httpContext);
					requestStatusCode = httpResponse == null ? -1 : httpResponse.getStatusLine().getStatusCode();
				} catch (WSResultException re) {
					// The message says whether a refresh was tried first, so both failures show up
					// in one message.
					exceptionMessage = (refreshTokenAttempt ? "Unsuccessful Refresh and Credential Token Request." : "Unsuccessful Credential Token Request.") + " Response Code: " + requestStatusCode + "."
							+ (re.getResponseString() != null 
							? (" " + re.getResponseString())
							: "");
				}
			}
	    	   
		    // Only 2xx counts as success; 3xx statuses reach here only if the redirect strategy
		    // did not follow them.
		    if (requestStatusCode >= 200 && requestStatusCode < 300) {
		    	return httpResponse;
		    } else if (i >= (numRetries - 1)) {
		    	WSResultException wse = null;
		    	
		    	if (exceptionMessage != null) {
		    		wse = new WSResultException(exceptionMessage, httpResponse);
		    	} else {
		    		wse = new WSResultException(httpResponse);
		    	}
		    	
		    	wse.setStatusCode(requestStatusCode);
		    	wse.setHttpVerb(getHttpVerbFromHttpRequestBase(httpRequestBase));
		    	wse.setHttpResource(httpRequestBase.getURI().toString());
		    	
		    	if (httpRequestBase instanceof HttpEntityEnclosingRequestBase) {
		    		HttpEntityEnclosingRequestBase eerb = (HttpEntityEnclosingRequestBase)httpRequestBase;
		    		// Reads the request entity as UTF-8 so the body the server rejected is kept in
		    		// the exception.
		    		wse.setRequestString(eerb.getEntity() == null ? null : EntityUtils.toString(eerb.getEntity(), "UTF-8"));
		    	}
		    	
		    	throw wse;
		    }
			
			// Close before sleeping to release the connection; the pause grows by one second per
			// attempt, 1 s after the first and 4 s after the fourth.
			httpResponse.close();
			Thread.sleep(((i + 1) * 1000));
		}
		
		throw new WSResultException("A Valid HTTP Response was not received after " + numRetries + " attempts.");
	}
	
	/**
	 * Writes to standard output when the request has no debug file; otherwise Files.write replaces
	 * the file's contents, using the platform's default charset.
	 */
	private void printDebug(HttpRequest httpRequest, CloseableHttpResponse httpResponse, WSResultException wse) throws ParseException, WSException, IOException {
		String debugString = getDebugString(httpRequest, httpResponse, wse);
		
		if (httpRequest.getDebugFile() == null) {
    		System.out.println(debugString);
    	} else {
    		Files.write(httpRequest.getDebugFile().toPath(), debugString.getBytes());
    	}
	}
	
	/**
	 * Builds a text report of verb, URL-decoded URI, headers with Authorization masked, request
	 * body, status and response body. The response body comes only from the exception, because on
	 * success the entity is left unread for the caller. A stack trace is added only when writing
	 * to a debug file.
	 */
	public String getDebugString(HttpRequest httpRequest, CloseableHttpResponse httpResponse, WSResultException wse) throws ParseException, WSException, IOException {
		StringBuilder sb = new StringBuilder("Verb: " + httpRequest.getVerb().toString());
		
		String httpResource = httpRequest.getHttpRequestBase().getURI() != null
				? URLDecoder.decode(httpRequest.getHttpRequestBase().getURI().toString(), "UTF-8")
				: "";
				
		sb.append("\nResource: " + httpResource);
		
		Header[] headers = httpRequest.getHttpRequestBase().getAllHeaders();
		
		if (headers != null && headers.length > 0) {
			sb.append("\nHeaders:");
			
			for (Header header : headers) {
				// credentials are masked in debug output
				String headerValue = "Authorization".equalsIgnoreCase(header.getName()) ? "********" : header.getValue();
				sb.append("\n  " + header.getName() + ": " + headerValue);
			}
		}
		
		if (httpRequest.getHttpRequestBase() instanceof HttpEntityEnclosingRequestBase) {
			HttpEntityEnclosingRequestBase eerb = (HttpEntityEnclosingRequestBase)httpRequest.getHttpRequestBase();
    		String requestPayload = eerb.getEntity() == null ? null : EntityUtils.toString(eerb.getEntity(), "UTF-8");
    		if (requestPayload != null) {
    			sb.append("\n\nRequest Payload:\n" + requestPayload);
    		}
		}
		
		// With no exception the status is read from the response, which must then be non-null.
		int statusCode = wse == null
				? httpResponse.getStatusLine().getStatusCode()
				: wse.getStatusCode();
				
		sb.append("\n\nStatus Code: " + statusCode);
		
		String responsePayload = null;
		
		if (wse != null) {
			responsePayload = wse.getResponseString();
		} else {
			responsePayload = "Cannot log the response payload as the HttpEntity stream cannot be read twice";
		}
		
		if (responsePayload != null) {
			sb.append("\nResponse Payload:\n" + responsePayload);
		} 
		
		// Console output gets a closing newline; file output also gets the exception's stack
		// trace.
		if (wse != null && httpRequest.getDebugFile() == null) {
			sb.append("\n");
    	} else if (wse != null && httpRequest.getDebugFile() != null) {
    		sb.append("\n\nStack Trace:\n");
    		sb.append(Utils.stackTraceToString(wse));
    	}
		
		return sb.toString();
	}
	
    abstract void validateConnectionParams() throws WSException;
	abstract void addAuthHeaders(HttpRequestBuilder httpRequestBuilder) throws WSException, WSParseException, XmlFileException, IOException, URISyntaxException, WSResultException;
	
	/**
	 * Maps placeholder keys to connection values, with null for unset ones; password, token and
	 * client secret are not included.
	 */
	public HashMap<String, String> getConnectionParams() {
		HashMap<String, String> connectionParams = new HashMap<String, String>();
		
		connectionParams.put("${_httpHost}", this.host);
		connectionParams.put("${_httpUser}", this.user);
		connectionParams.put("${_httpSessionID}", this.sessionID);
		connectionParams.put("${_httpAuthUrl}", this.authUrl);
		connectionParams.put("${_httpClientID}", this.clientID);
		connectionParams.put("${_httpClientScope}", this.clientScope);
		
		return connectionParams;
	}
	
	@Override
	public void close() throws XmlFileException, WSException, IOException {
		if (this.sessionID != null) {
			new XogSession(this).logoutForce();
		}
		
		if (this.httpClient != null) {
			this.httpClient.close();
		}
	}
	
	public XogSession getXogSession() throws WSException, XmlFileException {
		// Only a Basic auth connection may open a XOG session.
		if (this.authType != AuthType.BASIC) {
			throw new IllegalArgumentException("A xog session can only be established from a Basic Auth Http Conn");
		}
		
		return new XogSession(this);
	}
	
	public AuthType getAuthType() {
		return this.authType;
	}

	public String getConnectionID() {
		return connectionID;
	}

	public String getHost() {
		return host;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
	
	public boolean getIsXogSession() {
		return this.isXogSession;
	}
	
	public String getBasicAuthString() {
		return basicAuthString;
	}

	public String getSessionID() {
		return sessionID;
	}
	
	public TokenType getTokenType() {
		return this.tokenType;
	}

	public String getToken() {
		return token;
	}

	public String getTokenHeaderKey() {
		return tokenHeaderKey;
	}

	public String getAuthUrl() {
		return authUrl;
	}

	public String getClientID() {
		return clientID;
	}

	public String getClientSecret() {
		return clientSecret;
	}
	
	public String getClientAuthString() {
		return clientAuthString;
	}

	public String getClientScope() {
		return clientScope;
	}

	public ArrayList<NameValuePair> getTokenRequestFormDataList() {
		return tokenRequestFormDataList;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	
	/**
	 * Matching is case-insensitive, so "get" and "Get" both give GET; DELETEPAYLOAD is its own
	 * verb, and a null string throws NullPointerException.
	 */
	public static HttpVerb getHttpVerbFromString(String httpVerbString) throws WSException {
		switch(httpVerbString.toUpperCase()) {
		case "DELETE":
			return HttpVerb.DELETE;
		case "GET":
			return HttpVerb.GET;
		case "PATCH":
			return HttpVerb.PATCH;
		case "POST":
			return HttpVerb.POST;
		case "PUT":
			return HttpVerb.PUT;
		case "DELETEPAYLOAD":
			return HttpVerb.DELETEPAYLOAD;
		default:
			throw new WSException("Illegal Rest Verb.  Must be either Delete, Get, Path, Post, or Put");
		}
	}
	
	/**
	 * HttpDelete and HttpDeleteWithBody both map to DELETE, not DELETEPAYLOAD; any other request
	 * type throws WSException.
	 */
	public static HttpVerb getHttpVerbFromHttpRequestBase(HttpRequestBase httpRequestBase) throws WSException {
		if (httpRequestBase instanceof HttpDelete) {
			return HttpVerb.DELETE;
		} else if (httpRequestBase instanceof HttpDeleteWithBody) {
			return HttpVerb.DELETE;
		} else if (httpRequestBase instanceof HttpGet) {
			return HttpVerb.GET;
		} else if (httpRequestBase instanceof HttpPatch) {
			return HttpVerb.PATCH;
		} else if (httpRequestBase instanceof HttpPost) {
			return HttpVerb.POST;
		} else if (httpRequestBase instanceof HttpPut) {
			return HttpVerb.PUT;
		} else {
			throw new WSException("Illegal Rest Verb.  Must be either Delete, Get, Path, Post, or Put");
		}
	}
	
	public static ObjectNode newObjectNode() {
		return JsonNodeFactory.instance.objectNode();
	}
	
	public static ArrayNode newArrayNode() {
		return JsonNodeFactory.instance.arrayNode();
	}
	
	public static ObjectNode getObjectNodeFromHttpResponse(CloseableHttpResponse httpResponse) throws ParseException, WSException, IOException, WSParseException {
		String responseString = getStringFromHttpResponse(httpResponse);
		return getObjectNodeFromString(responseString);
	}
	
	/**
	 * Null or empty input gives a new empty object node, not null; JSON that is not an object,
	 * such as an array, fails to bind to ObjectNode and is raised as WSParseException carrying the
	 * input.
	 */
	public static ObjectNode getObjectNodeFromString(String jsonString) throws WSParseException {
		if (jsonString == null || jsonString.length() == 0) {
			return newObjectNode();
		} else {
			try {
				ObjectMapper mapper = new ObjectMapper();
				ObjectNode jsonNode = mapper.readValue(jsonString, ObjectNode.class);
				return jsonNode;
			} catch (Exception e) {
				throw new WSParseException("Unable to translate the string to JSON. " + e.getMessage(), e, jsonString);	
			}
		}
	}
	
	public static JsonNode getJsonNodeFromHttpResponse(CloseableHttpResponse httpResponse) throws ParseException, WSException, IOException, WSParseException {
		String responseString = getStringFromHttpResponse(httpResponse);
		return getJsonNodeFromString(responseString);
	}
	
	public static JsonNode getJsonNodeFromFile(File jsonFile) throws WSParseException, IOException {
		// The bytes are decoded with the platform's default charset.
		byte[] fileBytes = Files.readAllBytes(jsonFile.toPath());
		return getJsonNodeFromString(new String(fileBytes));
	}
	
	/**
	 * Unlike getObjectNodeFromString, any JSON value is accepted; empty input still gives an empty
	 * object node.
	 */
	public static JsonNode getJsonNodeFromString(String jsonString) throws WSParseException {
		if (jsonString == null || jsonString.length() == 0) {
			return newObjectNode();
		} else {
			try {
				ObjectMapper mapper = new ObjectMapper();
				JsonNode jsonNode = mapper.readValue(jsonString, JsonNode.class);
				return jsonNode;
			} catch (Exception e) {
				throw new WSParseException("Unable to translate the string to JSON. " + e.getMessage(), e, jsonString);	
			}
		}
	}
	
	public static String getStringFromJsonNode(JsonNode jsonNode) throws WSParseException {
		return getStringFromJsonNode(jsonNode, false);
	}
	
	/**
	 * Creates a new ObjectMapper on each call; prettyPrint turns on indented output.
	 */
	public static String getStringFromJsonNode(JsonNode jsonNode, boolean prettyPrint) throws WSParseException {
		try {
	        ObjectMapper objectMapper = new ObjectMapper();
	        
	        if (prettyPrint) {
	        	objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
	        }
	 
	        return objectMapper.writeValueAsString(jsonNode);
		} catch (Exception e) {
			throw new WSParseException("Unable to translate the JSON to a string. " + e.getMessage(), e, jsonNode.toString());
		}
	}
	
	public static void writeJsonToFile(String filePath, JsonNode jsonNode) throws IOException, WSParseException {
		writeJsonToFile(new File(filePath), jsonNode);
	}
	
	/**
	 * Always pretty-prints, and replaces any existing file contents.
	 */
	public static void writeJsonToFile(File file, JsonNode jsonNode) throws IOException, WSParseException {
		String jsonString = getStringFromJsonNode(jsonNode, true);
		Files.write(file.toPath(), jsonString.getBytes());
		
	}
	
	/**
	 * Checks at runtime that StringEscapeUtils can be loaded; if it cannot, the value is returned
	 * unescaped.
	 */
	public static String escapeJsonString(String jsonValue) {
		try {
			Class.forName("org.apache.commons.text.StringEscapeUtils");
			return StringEscapeUtils.escapeJson(jsonValue);
		} catch (ClassNotFoundException e) {
			return jsonValue;
		}
	}
	
	/**
	 * Only scalar fields whose text form is empty, such as "", are set to JSON null; object and
	 * array fields keep their values, and an existing null stays null because its text is "null".
	 * putNull changes only the value of a key the iterator has already passed.
	 */
	public static void replaceNullValues(ObjectNode objectNode) {
		Iterator<Map.Entry<String, JsonNode>> it = objectNode.fields();
	    Entry<String,JsonNode> entry = null;
	    JsonNode childNode = null;
	    
	    while ( it.hasNext() ) {
	        entry = it.next();
	        childNode = entry.getValue();
	        
	        if (childNode.isPojo() || childNode.isObject()) {
	        } else if (childNode.isArray()) {
	        	for (int i = 0; i < childNode.size(); i++) {
                }
	        } else {
	        	if (childNode.asText().equals("") || childNode.asText().length() == 0) {
	        		objectNode.putNull(entry.getKey());
	        	}
	        }
	    }
	}
	
	public static XmlFile getXmlFileFromHttpResponse(CloseableHttpResponse httpResponse) throws WSParseException, XmlFileException, ParseException, WSException, IOException {
		String responseString = getStringFromHttpResponse(httpResponse);
		return getXmlFileFromString(responseString);
	}
	
	/**
	 * Null or empty input gives a new, empty XmlFile rather than a parse error.
	 */
	public static XmlFile getXmlFileFromString(String xmlString) throws WSParseException, XmlFileException {
		if (xmlString == null || xmlString.length() == 0) {
			return new XmlFile();
		} else {
			try {
				return new XmlFile(xmlString);
			} catch (Exception e) {
				throw new WSParseException("Unable to translate the string to XML. " + e.getMessage(), e, xmlString);
			}
		}
	}
	
	public static String getStringFromXmlFile(XmlFile xmlFile) throws WSParseException, XmlFileException {
		try {
	        return xmlFile.xmlToString();
		} catch (Exception e) {
			throw new WSParseException("Unable to transform the XML to a string. " + e.getMessage(), e, xmlFile.xmlToString());
		}
	}
	
	/**
	 * Reads the entity as UTF-8, which uses up its stream, so this works once per response; a
	 * missing entity gives null, a missing response throws.
	 */
	public static String getStringFromHttpResponse(CloseableHttpResponse httpResponse) throws WSException, ParseException, IOException {
		if (httpResponse == null) {
			throw new WSException("A Response was not received from the server");
		} else if (httpResponse.getEntity() == null) {
			return null;
		} else {
			return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		}
	}
	
	public static byte[] getByteArrayFromHttpResponse(CloseableHttpResponse httpResponse) throws WSException, IOException {
		if (httpResponse == null) {
			throw new WSException("A Response was not received from the server");
		} else if (httpResponse.getEntity() == null) {
			return null;
		} else {
			return EntityUtils.toByteArray(httpResponse.getEntity());
		}
	}
	
	/**
	 * Clamps the requested attempt count to the range 1 to maxNumRetries.
	 */
	protected static int buildNumRetries(int numRetries) {
		if (numRetries < 1) {
			return 1;
		} else if (numRetries > maxNumRetries) {
			return maxNumRetries;
		} else {
			return numRetries;
		}
	}
	
	/**
	 * When several headers share the name, the last one is returned; null when there is none.
	 */
	public static Header getHeader(CloseableHttpResponse httpResponse, String headerName) {
		Header retValue = null;
		
		for (Header header : httpResponse.getHeaders(headerName)) {
			if (header.getName().equalsIgnoreCase(headerName)) {
				retValue = header;
			}
		}
		
		return retValue;
	}
	
	public static String getHeaderValue(CloseableHttpResponse httpResponse, String headerName) {
		Header header = getHeader(httpResponse, headerName);
		
		if (header != null) {
			return header.getValue();
		}
		
		return null;
	}
	
	/**
	 * A null header word defaults to Basic, so ("Basic", "u", "p") gives "Basic dTpw", the Base64
	 * of "u:p"; the bytes use the platform's default charset.
	 */
	public static String buildAuthString(String header, String user, String password) {
		if (user == null || password == null) {
			throw new IllegalArgumentException("The user and password must be null to build an auth string");
		}
		
		if (header == null) {
			header = "Basic";
		}
		
		return header.trim() + " " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
	}
	
	public static HttpConnBuilder builder() {
		return new HttpConnBuilder();
	}
	
	/**
	 * Collects settings through chained with methods; each build method passes the builder to a
	 * subclass constructor, which runs the shared host check.
	 */
	public static class HttpConnBuilder {
		private String connectionID;
		
		private String host;
		private String user;
		private String password;
		private boolean isXogSession = false;
		
		private TokenType tokenType;
		private String token;
		private String tokenHeaderKey;
		
		private String authUrl;
		private String clientID;
		private String clientSecret;
		private String clientScope;
		private HashMap<String, String> tokenRequestFormDataMap;
		
		String refreshToken;
		
		/**
		 * With both limits at 1 the connection gets a client without a configured pool.
		 */
		private int maxConnectionsPerRoute = 1;
		private int maxConnectionsTotal = 1;
		
		public HttpConnLocal buildLocal() throws URISyntaxException, WSException {
			return new HttpConnLocal(this);
		}
		
		public HttpConnBasic buildBasic() throws URISyntaxException, WSException {
			return new HttpConnBasic(this);
		}
		
		public HttpConnToken buildToken() throws URISyntaxException, WSException {
			return new HttpConnToken(this);
		}
		
		public HttpConnNoAuth buildNoAuth() throws URISyntaxException, WSException {
			return new HttpConnNoAuth(this);
		}
		
		public HttpConnOAuth buildOAuth() throws URISyntaxException, WSException {
			return new HttpConnOAuth(this);
		}
		
		public HttpConnBuilder withConnectionID(String connectionID) {
			this.connectionID = connectionID;
			return this;
		}
		
		public HttpConnBuilder withHost(String host) {
			this.host = host;
			return this;
		}
		
		public HttpConnBuilder withUser(String user) {
			this.user = user;
			return this;
		}
		
		public HttpConnBuilder withPassword(String password) {
			this.password = password;
			return this;
		}
		
		public HttpConnBuilder isXogSession(boolean isXogSession) {
			this.isXogSession = isXogSession;
			return this;
		}
		
		public HttpConnBuilder withToken(TokenType tokenType, String token) {
			this.tokenType = tokenType;
			this.token = token;
			return this;
		}
		
		public HttpConnBuilder withToken(TokenType tokenType, String token, String tokenHeaderKey) {
			this.tokenType = tokenType;
			this.token = token;
			this.tokenHeaderKey = tokenHeaderKey;
			return this;
		}
		
		/**
		 * The whole file becomes the token exactly as stored, including any trailing newline; a
		 * missing file throws WSException.
		 */
		public HttpConnBuilder withToken(TokenType tokenType, File tokenFile) throws WSException, IOException {
			this.tokenType = tokenType;
			
			if (!tokenFile.exists()) {
				throw new WSException("The token file does not exist");
			}
			
			this.token = new String(Files.readAllBytes(tokenFile.toPath()), StandardCharsets.UTF_8);
			return this;
		}
		
		/**
		 * Unlike the other token setters, this one also sets the host.
		 */
		public HttpConnBuilder withToken(String host, TokenType tokenType, File tokenFile, String tokenHeaderKey) throws WSException, IOException {
			this.host = host;
			this.tokenType = tokenType;
			this.tokenHeaderKey = tokenHeaderKey;
			
			if (!tokenFile.exists()) {
				throw new WSException("The token file does not exist");
			}
			
			this.token = new String(Files.readAllBytes(tokenFile.toPath()), StandardCharsets.UTF_8);
			return this;
		}
		
		public HttpConnBuilder withAuthUrl(String authUrl) {
			this.authUrl = authUrl;
			return this;
		}
		
		public HttpConnBuilder withClientID(String clientID) {
			this.clientID = clientID;
			return this;
		}
		
		public HttpConnBuilder withClientSecret(String clientSecret) {
			this.clientSecret = clientSecret;
			return this;
		}
		
		public HttpConnBuilder withClientScope(String clientScope) {
			this.clientScope = clientScope;
			return this;
		}
		
		/**
		 * Null values are skipped, and a name given twice keeps the later value.
		 */
		public HttpConnBuilder withTokenRequestForm(String name, String value) {
			if (value == null) {
				return this;
			}
			
			if (this.tokenRequestFormDataMap == null) {
				this.tokenRequestFormDataMap = new HashMap<>();
			}
			
			this.tokenRequestFormDataMap.put(name, value);
			
			return this;
		}
		
		/**
		 * Each entry goes through the single-pair method, so null values are skipped here too.
		 */
		public HttpConnBuilder withTokenRequestForm(HashMap<String, String> tokenParams) {
			if (tokenParams != null) {
				for (Entry<String, String> entry : tokenParams.entrySet()) {
					withTokenRequestForm(entry.getKey(), entry.getValue());
				}
				
				return this;
			}
			
			return this;
		}
		
		public HttpConnBuilder withRefreshToken(String refreshToken) throws WSException, IOException {
			this.refreshToken = refreshToken;
			return this;
		}
		
		/**
		 * The whole file, read as UTF-8, becomes the refresh token as stored; a missing file
		 * throws WSException.
		 */
		public HttpConnBuilder withRefreshToken(File refreshTokenFile) throws WSException, IOException {
			if (!refreshTokenFile.exists()) {
				throw new WSException("The refresh token file does not exist");
			}
			
			this.refreshToken = new String(Files.readAllBytes(refreshTokenFile.toPath()), StandardCharsets.UTF_8);
			return this;
		}
		
		/**
		 * Values below 1 are raised to 1.
		 */
		public HttpConnBuilder withMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
			this.maxConnectionsPerRoute = maxConnectionsPerRoute < 1 ? 1 : maxConnectionsPerRoute;
			return this;
		}
		
		/**
		 * Values below 1 are raised to 1; a total above 1 makes the constructor use a connection
		 * pool.
		 */
		public HttpConnBuilder withMaxConnectionsTotal(int maxConnectionsTotal) {
			this.maxConnectionsTotal = maxConnectionsTotal < 1 ? 1 : maxConnectionsTotal;
			return this;
		}
		
		public String getHost() {
			return this.host;
		}
	}
}
