/*
 * Runs REST calls in-process through a CustomerResourceHandler, not over the network, under a
 * session opened for a named user. The constructor opens that session and an HttpConnBasic that is
 * used here only to build requests. Each executeJson builds or takes an HttpRequest and passes it
 * to executeRequest, which swaps the session into the thread's security identity, dispatches on
 * the verb and restores the prior identity. transformResponseToJson then turns the returned text
 * into a JsonNode or throws a WSResultException, and close ends the session and closes the
 * connection.
 */
package com.selvavia.ws;

import com.ca.ppm.rest.resource.CustomerResourceHandler;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.niku.union.security.SecurityIdentifier;
import com.niku.union.security.UserSessionController;
import com.niku.union.security.UserSessionControllerFactory;
import com.niku.union.utility.UtilityThreadLocal;
import com.selvavia.ws.HttpRequest.HttpVerb;
import com.selvavia.xml.XmlFileException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;

/**
 * The Class establishes an HttpConn and uses the CRH to exexute http calls
 * 
 * 
 */
public class RestConnCrh implements HttpClosable {
	/**
	 * Used to build requests and closed in close(); executeRequest sends nothing through it, since
	 * calls go to the handler.
	 */
	private final HttpConnBasic		wsConn;
	private UserSessionController	restService;
	/**
	 * Identity found on the thread before a call, kept so resetSession can put it back; it is
	 * overwritten on every call.
	 */
	private SecurityIdentifier		oldRestSession;
	/**
	 * Session for restUser returned by init; it is swapped in around each call and deleted in
	 * close.
	 */
	private SecurityIdentifier		restSession;

	public RestConnCrh(String restUser) throws WSException, URISyntaxException, XmlFileException, IOException, com.niku.union.security.SecurityException {
		// Checked before the session factory is touched, so a missing name never opens a session.
		if (restUser == null || restUser.length() == 0) {
			throw new IllegalArgumentException("A user name is required for a Local Rest Connection");
		}
		// Create local variables
		String host = HttpConnLocal.getHostFromConfigManager();
		// Authenticate based on the connection settings
		try {
			restService = UserSessionControllerFactory.getInstance();
			restSession = restService.init(restUser);

		} catch (com.niku.union.security.SecurityException e) {
			// A SecurityException from init is rewrapped so callers get a WSException that names
			// the user.
			throw new WSException("Unable to create a Local Rest Connection with user: " + restUser + ". " + e.getMessage(), e);
		}

		// Build the Local Rest Connection
		wsConn = new HttpConnBasic(host, restUser, "admin");
	}

	public JsonNode executeJson(HttpVerb httpVerb, String resource) throws ClientProtocolException, WSException, URISyntaxException, IOException, WSParseException, WSResultException, XmlFileException {
		// Sends no payload, which suits GET and DELETE; PATCH, POST and PUT need the
		// three-argument form because executeRequest serialises the payload.
		return executeJson(httpVerb, resource, null);
	}

	public JsonNode executeJson(HttpVerb httpVerb, String resource, JsonNode jsonNode) throws ClientProtocolException, WSException, IOException, URISyntaxException, WSParseException, WSResultException, XmlFileException {
		//Build the Http request
		HttpRequest httpRequest = getWSConn().buildRequest(httpVerb, resource).build();

		//Execute the Http request
		String jsonResponseString = executeRequest(httpRequest, jsonNode);

		//Parse the result to a JsonNode
		JsonNode jsonResponse = transformResponseToJson(httpRequest, jsonResponseString);

		return jsonResponse;

	}

	public JsonNode executeJson(HttpRequest httpRequest, JsonNode jsonNode) throws WSException, IOException, URISyntaxException, WSParseException, WSResultException {
		//Execute the built request, with its headers and parameters, and parse the result to a JsonNode
		return transformResponseToJson(httpRequest, executeRequest(httpRequest, jsonNode));
	}

	/**
	 * @param httpRequest
	 * @param jsonResponseString
	 * @throws WSException
	 * @throws URISyntaxException
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 * @throws WSParseException
	 * @throws WSResultException
	 */
	private JsonNode transformResponseToJson(HttpRequest httpRequest, String jsonResponseString) throws WSException, URISyntaxException, JsonParseException, JsonMappingException, IOException, WSParseException, WSResultException {
		// A null string means the handler produced nothing; failing here keeps null away from the
		// parser.
		if (jsonResponseString == null) {
			throw new WSException("No response was returned from the server.");
		}

		JsonNode jsonResponse = HttpConn.getObjectNodeFromString(jsonResponseString);

		// A body without httpStatus counts as 200. For example, {"httpStatus":404} fails with 404,
		// and {"errorMessage":"x"} still fails with status 200 because an error message alone is
		// enough.
		int statusCode = jsonResponse.has("httpStatus") ? jsonResponse.get("httpStatus").asInt() : 200;
		String errorMessage = jsonResponse.has("errorMessage") ? jsonResponse.get("errorMessage").asText() : null;

		if (statusCode < 200 || statusCode >= 300 || errorMessage != null) {
			// This is a handler for delete statements that return an HttpStatus of 500, but actually delete fine
			if (httpRequest.getVerb().equals(HttpVerb.DELETE) && statusCode == 500 && "API-1019 : Could not process the request due to internal error.".equals(errorMessage)) {
				// Only a DELETE with status 500 and that exact message gets here; the caller
				// receives an empty object, the same as for a delete that succeeded.
				return HttpConn.newObjectNode();
			}
			// The whole raw body is stored as the exception's response string, and the URI, status
			// and message go into its text.
			throw new WSResultException(statusCode, "Rest URL: " + httpRequest.getURI().toString() + ". Rest Status Code: " + statusCode + ". Response: " + errorMessage + ". ", jsonResponseString);
		}

		return jsonResponse;
	}

	@SuppressWarnings("restriction")
	private String executeRequest(HttpRequest httpRequest, JsonNode jsonNode) throws WSException {

		try {
			// Take on the local rest identity for this call
			setSession();

			// Build the payload
			CustomerResourceHandler crh = new CustomerResourceHandler();

			// Execute the request
			String jsonResponseString = null;
			switch (httpRequest.getVerb()) {
				case GET:
					// Return a list or single entry based on an ID
					String restPath = httpRequest.getURI().getPath();
					// Takes the text after the last slash: "/projects/5000001" gives "5000001",
					// and "/projects" gives "projects".
					String lastParam = restPath.substring(restPath.lastIndexOf("/") + 1);
					// A trailing ? is dropped so the segment can still parse as a number.
					if (lastParam != null && lastParam.endsWith("?")){
						lastParam = lastParam.substring(0, lastParam.length() - 1);
					}
					try {
						// The parse is only a test. A number fetches one record by ID through
						// retrieveResource; anything else throws and falls through to
						// retrieveResources for a list.
						Integer.parseInt(lastParam);
						jsonResponseString = crh.retrieveResource(httpRequest.getURI().toString(), httpRequest.getHeaderList());
					} catch (NumberFormatException nfe) {
						jsonResponseString = crh.retrieveResources(httpRequest.getURI().toString(), httpRequest.getHeaderList());
					}
					
					
					break;

				case DELETE:
					jsonResponseString = crh.deleteResource(httpRequest.getURI().toString(), httpRequest.getHeaderList(), null);
					break;

				case PATCH:
					// jsonNode.toString() needs a payload; a null one fails, and the catch below
					// wraps it like any handler error.
					jsonResponseString = crh.mergeResource(httpRequest.getURI().toString(), httpRequest.getHeaderList(), jsonNode.toString());
					break;

				case POST:
					jsonResponseString = crh.createResource(httpRequest.getURI().toString(), httpRequest.getHeaderList(), jsonNode.toString());
					break;

				case PUT:
					jsonResponseString = crh.updateResource(httpRequest.getURI().toString(), httpRequest.getHeaderList(), jsonNode.toString());
					break;

				default:
					throw new WSException("Illegal Http Verb.  Must be either Delete, Get, Path, Post, or Put");
			}
			return jsonResponseString;
		} catch (Exception e) {
			// Every failure, including the unsupported-verb case above, is rewrapped, so callers
			// see only WSException from here.
			throw new WSException("Unable to execute the Customer Resource Handler request. " + e.getMessage(), e);
		} finally {
			// Return the identity to it's original
			resetSession();

		}
	}

	@SuppressWarnings("restriction")
	private void setSession() {
		// The old identity is saved even when restSession is null, but resetSession restores it
		// only when restSession is set, matching the swap here.
		oldRestSession = UtilityThreadLocal.getSecurityIdentifier();
		if (restSession != null) {
			UtilityThreadLocal.setSecurityIdentifier(restSession);
		}
	}

	@SuppressWarnings("restriction")
	private void resetSession() {
		if (restSession != null) {
			UtilityThreadLocal.setSecurityIdentifier(oldRestSession);
		}
	}

	/**
	 * Close the local rest connection
	 * 
	 * @throws IOException
	 * @throws XmlFileException
	 * @throws WSException
	 */
	@Override
	public void close() throws IOException, XmlFileException, WSException {
		if (restService != null && restSession != null) {
			try {
				// If logout fails, the connection is still closed before the error is thrown.
				restService.delete(restSession);
			} catch (Exception e) {
				if (wsConn != null) {
					wsConn.close();
				}
				throw new WSException("Unable to logout of the Local Rest Connection. " + e.getMessage(), e);
			}
		}
		if (wsConn != null) {
			wsConn.close();
		}
	}

	/**
	 * @return the wsConn
	 */
	public HttpConn getWSConn() {
		return wsConn;
	}

}
