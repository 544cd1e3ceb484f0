/*
 * Carries a failed web-service result: a status code, the raw response body and its content type,
 * plus request details that only setters fill in. Each constructor takes the body from a different
 * source (an Apache HTTP response, a JsonNode, an XmlFile or a plain string) and records a
 * matching content type. If reading the body fails, the failure is caught and a fallback text is
 * stored instead. getResponseJson and getResponseXml parse the body back according to the content
 * type, getMessage reports the status with the message, and getDebugString and printDebug build a
 * text report ending in the stack trace.
 */
package com.selvavia.ws;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.selvavia.utils.Utils;
import com.selvavia.ws.HttpRequest.HttpVerb;
import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 
 * Web Service Result Exception when an failed result is returned by the web service
 * 
 * 
 */
public class WSResultException extends Exception {

	/**
	 * Kept apart from the superclass message because the overridden getMessage prints this field;
	 * it stays null when a constructor does not set it.
	 */
	private String			message;
	/**
	 * Zero unless a constructor or setStatusCode sets it.
	 */
	private int				statusCode;
	/**
	 * Stays null with the Throwable and plain-message constructors; getResponseJson and
	 * getResponseXml choose how to parse from it.
	 */
	private String			contentType;
	private String			responseString;
	/**
	 * httpVerb, httpResource, requestString and description are set only through their setters;
	 * getDebugString reads all of them except description.
	 */
	private HttpVerb		httpVerb;
	private String			httpResource;
	private String			requestString;
	private String			description;

	public WSResultException(Throwable cause) {
		super(cause);
	}

	public WSResultException(String message) {
		super(message);
		this.message = message;
	}

	public WSResultException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}

	public WSResultException(String message, CloseableHttpResponse httpResponse) {
		super(message);
		try {
			this.message = message;
			// The entity is read in full as UTF-8 text here, before the response is closed in
			// finally.
			statusCode = httpResponse.getStatusLine().getStatusCode();
			responseString = httpResponse.getEntity() == null ? null : EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

			if (httpResponse.getEntity() != null && httpResponse.getEntity().getContentType() != null) {
				contentType = httpResponse.getEntity().getContentType().getValue();
			} else {
				// No entity, or an entity without a Content-Type header, is recorded as Unknown,
				// which neither parse method accepts.
				contentType = "Unknown";
			}
		} catch (Exception e) {
			// Whatever status was read before the failure is kept; only the body is replaced by
			// the error text.
			responseString = "Unable to parse the response entity. " + e.getMessage();
		} finally {
			try {
				// The close is attempted on every path and its own failure is ignored, so the
				// constructor's state is what the caller gets.
				httpResponse.close();
			} catch (Exception e) {
			}
		}
	}

	public WSResultException(CloseableHttpResponse httpResponse) {
		super("Web Service Result Exception");
		try {
			statusCode = httpResponse.getStatusLine().getStatusCode();
			responseString = httpResponse.getEntity() == null ? null : EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			// With no entity, message stays null and getMessage prints it as null.
			if (responseString != null) {
				message = responseString;
			}

			if (httpResponse.getEntity() != null && httpResponse.getEntity().getContentType() != null) {
				contentType = httpResponse.getEntity().getContentType().getValue();
			} else {
				contentType = "Unknown";
			}
		} catch (Exception e) {
			responseString = "Unable to parse the response entity. " + e.getMessage();
		} finally {
			try {
				httpResponse.close();
			} catch (Exception e) {
			}
		}
	}

	public WSResultException(String message, JsonNode jsonNode) {
		super(message);
		try {
			this.message = message;
			contentType = "application/json;charset=UTF-8";
			// The JSON is stored as text; statusCode stays zero unless setStatusCode is called
			// later.
			responseString = HttpConn.getStringFromJsonNode(jsonNode);
		} catch (Exception e) {
			responseString = "Unable to parse the response entity as json";
		}
	}

	/**
	 * Used when the status came from a JSON body rather than an HTTP response; the content type is
	 * fixed to JSON so getResponseJson can parse the stored text.
	 */
	public WSResultException(int statusCode, String message, String httpResponse) {
		super(message);
		this.message = message;
		this.statusCode = statusCode;
		this.responseString = httpResponse;
		this.contentType = "application/json;charset=UTF-8";
	}

	public WSResultException(JsonNode jsonNode) {
		super("Web Service Result Exception");
		try {
			this.message = "Web Service Result Exception";
			contentType = "application/json;charset=UTF-8";
			responseString = HttpConn.getStringFromJsonNode(jsonNode);
		} catch (Exception e) {
			responseString = "Unable to parse the response entity as json";
		}
	}

	public WSResultException(String message, XmlFile xmlFile) {
		super(message);
		try {
			this.message = message;
			contentType = "application/xml;charset=UTF-8";
			responseString = xmlFile.xmlToString();
		} catch (Exception e) {
			responseString = "Unable to parse the response entity as xml";
		}
	}

	public WSResultException(XmlFile xmlFile) {
		super("Web Service Result Exception");
		try {
			this.message = "Web Service Result Exception";
			contentType = "application/xml;charset=UTF-8";
			responseString = xmlFile.xmlToString();
		} catch (Exception e) {
			responseString = "Unable to parse the response entity as xml";
		}
	}

	/**
	 * Write the debug string to a file
	 * 
	 * @param debugFilePath
	 *            the path to debug file
	 * @throws ParseException
	 * @throws WSException
	 * @throws IOException
	 */
	public void printDebug (String debugFilePath) throws ParseException, WSException, IOException {
		// Files.write below creates or replaces the file and encodes the report with the platform
		// default charset; only the parent folder is checked first.
		File debugFile = new File(debugFilePath);

		// Verify that the parent folder exists
		if (!debugFile.getAbsoluteFile().getParentFile().exists()) {
			throw new IllegalArgumentException("The debug file path does not exist: " + debugFile.getAbsolutePath());
		}

		// Write the debug string to an output file
		Files.write(debugFile.toPath(), getDebugString().getBytes());
	}
	
	/**
	 * Get the debug string
	 * @return the debug string
	 * @throws UnsupportedEncodingException 
	 */
	public String getDebugString() throws UnsupportedEncodingException {
		// The verb prints as null when setHttpVerb was never called.
		StringBuilder sb = new StringBuilder("Verb: " + getHttpVerb());

		// The resource is URL-decoded for reading, so %20 becomes a space; a null resource prints
		// as empty.
		String httpResource = getHttpResource() != null ? URLDecoder.decode(getHttpResource(), "UTF-8") : "";
		sb.append("\nResource: " + httpResource);

		if (getRequestString() != null) {
			sb.append("\n\nRequest Payload:\n" + getRequestString());
		}

		sb.append("\n\nStatus Code: " + getStatusCode());
		if (getResponseString() != null) {
			sb.append("\nResponse Payload:\n" + getResponseString());
		}

		sb.append("\n\nStack Trace:\n");
		sb.append(Utils.stackTraceToString(this));

		return sb.toString();
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getResponseString() {
		return responseString;
	}

	public JsonNode getResponseJson() throws JsonParseException, JsonMappingException, IOException, WSParseException {
		// Only the part before the first semicolon is compared, ignoring case:
		// application/json;charset=UTF-8 reduces to application/json and is parsed.
		if (getContentType().split(";")[0].trim().equalsIgnoreCase("application/json")) {
			return HttpConn.getObjectNodeFromString(getResponseString());
		} else {
			throw new JsonParseException(null, "The content type of the response was not xml: " + getContentType());
		}
	}

	public XmlFile getResponseXml() throws XmlFileException {
		// Both text/xml and application/xml are accepted, compared the same way as in
		// getResponseJson.
		if (getContentType().split(";")[0].trim().equalsIgnoreCase("text/xml") || getContentType().split(";")[0].trim().equalsIgnoreCase("application/xml")) {
			return new XmlFile(getResponseString());
		} else {
			throw new XmlFileException("The content type of the response was not xml: " + getContentType());
		}
	}

	public String getContentType() {
		return contentType;
	}

	@Override
	public String getMessage() {
		// Prefixes the status so every message carries it: status 404 with message x gives "Http
		// Status Code: 404. Message: x".
		return "Http Status Code: " + statusCode + ". Message: " + message;
	}

	/**
	 * @return the httpVerb
	 */
	public HttpVerb getHttpVerb() {
		return httpVerb;
	}

	/**
	 * @return the httpResource
	 */
	public String getHttpResource() {
		return httpResource;
	}

	/**
	 * @return the requestString
	 */
	public String getRequestString() {
		return requestString;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param statusCode
	 *            the statusCode to set
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * @param httpVerb
	 *            the httpVerb to set
	 */
	public void setHttpVerb(HttpVerb httpVerb) {
		this.httpVerb = httpVerb;
	}

	/**
	 * @param httpResource
	 *            the httpResource to set
	 */
	public void setHttpResource(String httpResource) {
		this.httpResource = httpResource;
	}

	/**
	 * @param requestString
	 *            the requestString to set
	 */
	public void setRequestString(String requestString) {
		this.requestString = requestString;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
}
