package com.selvavia.ws.soap;

import com.niku.union.security.SecurityIdentifier;
import com.niku.union.security.UserSessionControllerFactory;
import com.selvavia.utils.Utils;
import com.selvavia.ws.HttpClosable;
import com.selvavia.ws.HttpConn;
import com.selvavia.ws.HttpRequest;
import com.selvavia.ws.WSException;
import com.selvavia.ws.WSParseException;
import com.selvavia.ws.WSResultException;
import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A XOG session over one HttpConn. It logs in on construction, wraps payloads in SOAP envelopes
 * that carry the session ID, checks responses, and logs out on close() unless the connection was
 * supplied by the caller.
 */
public class XogSession implements HttpClosable
{
	//namespace prefixes
	private static final String nsObjectPrefix = "obj";
	private static final String nsObjectURI = "http://www.niku.com/xog/Object";
	private static final String nsQueryPrefix = "quer";
	private static final String nsQueryURI = "http://www.niku.com/xog/Query";
	
	//Call the InvokeProcess Action
	private static final String nsInvokePrefix = "inv";
	private static final String nsInvokeURI = "http://www.niku.com/xog/InvokeAction";

	//xog web service url
	private static final String xogResource = "/niku/xog";
	
	/**
	 * The session ID lives on this connection, not on the session object. getSessionID and
	 * setSessionID delegate to it, so every XogSession built on the same HttpConn sees the same
	 * ID.
	 */
	private final HttpConn httpConn;
	
	/**
	 * Set only by the constructor that takes an existing HttpConn. logout() and close() then
	 * return null without logging out or closing the connection, which stays with its owner.
	 */
	private boolean doNotLogout = false; 
	private boolean credentialsRequired;
		
	//public constructor
	public XogSession(String endpoint, String xogUser, String xogPass) throws URISyntaxException, WSException, XmlFileException
	{
		// The password path creates the session with a SOAP Login call.
		this.httpConn = HttpConn.builder()
				.withHost(endpoint)
				.withUser(xogUser)
				.withPassword(xogPass)
				.isXogSession(true)
				.buildNoAuth();
		this.setCredentialsRequired(true);
		this.login();
	}
	public XogSession(String endpoint, String xogUser) throws URISyntaxException, WSException, XmlFileException
	{
		// No password is held, so the session ID comes from the local session controller.
		this.httpConn = HttpConn.builder()
				.withHost(endpoint)
				.withUser(xogUser)
				.isXogSession(true)
				.buildLocal();
		this.setCredentialsRequired(false);
		this.login();
	}
	public XogSession(String xogUser) throws URISyntaxException, WSException, XmlFileException
	{
		this.httpConn = HttpConn.builder()
				.withUser(xogUser)
				.isXogSession(true)
				.buildLocal();
		this.setCredentialsRequired(false);
		this.login();
	}
	
	//constructor for an existing http connection - the session is not logged out by logout()
	public XogSession(HttpConn httpConn) throws WSException, XmlFileException
	{
		this.httpConn = httpConn;
		this.setCredentialsRequired(true);
		// An existing session ID on the connection is reused. Login happens only when it has none,
		// and because credentials are required, any later re-login uses the connection's user and
		// password.
		if (this.httpConn.getSessionID() == null) {
			this.login();
		}
		// Set after any login, so even a session created here is left open by logout() and
		// close().
		this.doNotLogout = true;
	}

	//xog file input methods
	public void execute(String filePath) throws WSResultException, XmlFileException, WSException, IOException, URISyntaxException, WSParseException, InterruptedException
	{
		// filePath must name an existing directory. Every non-"_result" file in it is sent in
		// listing order.
		File dir = new File(filePath); //Directory path here
		if (!dir.isDirectory())
			throw new WSException("The file path must point to a directory");
		if (!dir.exists())
			throw new WSException("The directory does not exist");
		// Files whose base name ends in "_result" are skipped, so outputs written by an earlier
		// run, such as "project_result.xml", are not sent again.
		File[] files = dir.listFiles(file -> file.isFile() && !FilenameUtils.getBaseName(file.getName()).endsWith("_result")); 
		this.execute(files);
	}
	
	/**
	 * A single path binds to execute(String) above, which expects a directory, because Java
	 * prefers a non-varargs overload. This one is reached only with two or more paths or a String
	 * array.
	 */
	public void execute(String... filePaths) throws WSResultException, XmlFileException, WSException, IOException, URISyntaxException, WSParseException, InterruptedException
	{
		File[] files = new File[filePaths.length];
		int i = 0;
		for (String filePath : filePaths) {
			files[i] = new File(filePath);
			i++;
		}
		this.execute(files);
	}
	
	public void execute(File... files) throws WSResultException, XmlFileException, WSException, IOException, URISyntaxException, WSParseException, InterruptedException
	{
		// i is used only for the 1-based counter in the printed output.
		int i=0;
		for (File file : files) {
		    System.out.println((i+1) + ") File: " + file.getName());
		    // The output sits beside the input with "_result" before the extension. For example,
		    // "/in/project.xml" becomes "/in/project_result.xml".
		    String outputFilePath = FilenameUtils.removeExtension(file.getAbsolutePath()) + "_result." + FilenameUtils.getExtension(file.getName());
		    // A WSResultException for one file is printed, and its response XML is written when
		    // present, then the loop carries on. Any other exception stops the whole batch.
		    try {
				XmlFile xogOutput = this.execute(new XmlFile(file));
			    System.out.println("  " + getXogSummary(xogOutput));
				xogOutput.writeXml(outputFilePath);
		    }
		    catch (WSResultException xe) {
			    System.out.println("  Xog Failure: " + xe.getMessage());
			    if (xe.getResponseXml() != null)
				    xe.getResponseXml().writeXml(outputFilePath);
		    }
		    i++;
		}
	}
	
	//xog innput methods
	public XmlFile execute(XmlFile xmlPayload) throws WSResultException, XmlFileException, WSException, IOException, URISyntaxException, WSParseException, InterruptedException
	{
		XmlFile xogSoapResponse = this.executeEnvelope(xmlPayload);
	
		//
		//get the xog output from the soap message 
		//
		
		//get xog action.
		//Xog output node will be in a different location based on if the API call was a read or write request 		
		String requestAction = this.getXogAction(xmlPayload);
		String soapResponseNodePath = null;
		if (requestAction.equalsIgnoreCase("read")) { soapResponseNodePath = "/soapenv:Envelope/soapenv:Body/NikuDataBus"; }
		else if (requestAction.equalsIgnoreCase("write")) { soapResponseNodePath = "/soapenv:Envelope/soapenv:Body/XOGOutput"; }
		else { throw new WSResultException("Unable to get the xog response action. Cannot select the appropriate node in the response", xogSoapResponse); }
		
		Node soapResponseNode = xogSoapResponse.getNode(soapResponseNodePath);
		// A write response with no XOGOutput under Body falls back to a NikuDataBus node.
		if (soapResponseNode == null && requestAction.equalsIgnoreCase("write")) {
			soapResponseNode = xogSoapResponse.getNode("/soapenv:Envelope/soapenv:Body/NikuDataBus");
		}
		if (soapResponseNode == null)
			throw new WSResultException("Unable to get the xog response node", xogSoapResponse);
		
		// The result is rooted at the selected node. The static getters use "//XOGOutput" paths,
		// so they still work on it.
		return new XmlFile(soapResponseNode);
	}
	
	/**
	 * Returns the full SOAP response after the error check, which may be the response of a retry
	 * after re-login.
	 */
	public XmlFile executeEnvelope(XmlFile xmlFile) throws XmlFileException, WSException, WSResultException, IOException, URISyntaxException, WSParseException, InterruptedException
	{
		//Wrap the xml payload in a soap message.
		XmlFile xogSoapRequest = wrapXmlInSoapEnvelope(xmlFile, this.getSessionID(), nsObjectPrefix, nsObjectURI);
	
		//
		//execute the web service
		//
		XmlFile xogSoapResponse = this.getHttpConn()
				.buildRequest(HttpRequest.HttpVerb.POST, xogResource)
				.withPayload(xogSoapRequest)
				.executeXml();
		
		//check in the xml response for any errors
		return this.errorCheckOutput(xmlFile, xogSoapResponse);
	}

	/** returns the http response - does not do the error checking */
	public CloseableHttpResponse executeHttp(XmlFile xmlFile) throws WSException, XmlFileException, ClientProtocolException, IOException, URISyntaxException, WSResultException, WSParseException, InterruptedException
	{
		XmlFile xogSoapRequest = wrapXmlInSoapEnvelope(xmlFile, this.getSessionID(), nsObjectPrefix, nsObjectURI);
		CloseableHttpResponse xogHttpResponse = this.getHttpConn()
				.buildRequest(HttpRequest.HttpVerb.POST, xogResource)
				.withPayload(xogSoapRequest)
				.executeHttp();
		
		return xogHttpResponse;
	}
	
	/**
	 * Either returns a response that passed every check or throws WSResultException. An expired
	 * session is repaired by one login and replay per check.
	 */
	private XmlFile errorCheckOutput(XmlFile requestXmlFile, XmlFile responseXmlFile) throws XmlFileException, WSException, WSResultException, IOException, URISyntaxException, WSParseException, InterruptedException
	{
		boolean xogRecordError = false;
		String xogRecordErrorDescr = null;
		
		//get the xog status
		String xogStatus = this.getXogStatus(responseXmlFile);
		String xogSeverity = this.getXogSeverity(responseXmlFile);
		int failedRecords = this.getFailureRecords(responseXmlFile);
		Node xogErrorNode = this.getErrorNode(responseXmlFile);
		String errorSeverity = this.getErrorSeverity(responseXmlFile);
		String errorDescription = this.getErrorDescription(responseXmlFile);
		
		//if we are using a credential and the session id has expired then generate a new session id and retry the request.
		if (this.getSessionID() != null && xogStatus != null && xogStatus.length() > 0 && errorSeverity != null && errorSeverity.equalsIgnoreCase("FATAL") && errorDescription != null && errorDescription.equalsIgnoreCase("Not authenticated")) {
			//make sure to remove the sessionID so that we force a login with credentials and not to try and retrieve a new local session id
			this.setSessionID(null); 
			
			//login
			this.login();
			
			//perform the xog call again with the same xml payload
			XmlFile newResponseXmlFile = this.executeEnvelope(requestXmlFile);
			
			return newResponseXmlFile;
		}
		
		//check records for error severity
		NodeList recordsNode = this.getRecords(responseXmlFile);
		// Each record is checked, but only the last failing record's Description is kept. If
		// records 2 and 5 fail, the message carries record 5's text.
		if (recordsNode != null && recordsNode.getLength() > 0) {
			for (int i=0; i<recordsNode.getLength(); i++) {
				XmlFile recordXml = new XmlFile(recordsNode.item(i));
				String recordSeverity = recordXml.getValue("/Record/ErrorInformation/Severity");
				if (recordSeverity.equalsIgnoreCase("ERROR") || recordSeverity.equalsIgnoreCase("FATAL")) {
					xogRecordError = true;
					xogRecordErrorDescr = recordXml.getValue("/Record/ErrorInformation/Description");
				}
			}			
		}
		
		//xog web service failed
		if ((xogStatus != null && xogStatus.length() > 0 && !xogStatus.equalsIgnoreCase("SUCCESS")) ||
		     xogSeverity.length() > 0 && !xogSeverity.equals("SUCCESS") ||
		     failedRecords != 0 ||
		     xogErrorNode != null ||
		     xogRecordError
		  ) {
			//ToDo: what happens if this check fails if we are running the code in the pool. Should we retry?
			if (xogErrorNode != null) {
				// When both an ErrorInformation node and record errors are present, the
				// ErrorInformation message wins.
				WSResultException wse = new WSResultException("XOG Error: " + this.getErrorSeverity(responseXmlFile) + " - " + this.getErrorDescription(responseXmlFile) + ". " + this.getErrorException(responseXmlFile), responseXmlFile);
				wse.setHttpVerb(HttpRequest.HttpVerb.POST);
				// The request text is attached to the exception so the failing payload can be seen
				// with the response.
				wse.setRequestString(HttpConn.getStringFromXmlFile(requestXmlFile));
				throw wse;
			}
			else {
				WSResultException wse = new WSResultException("Xog Record Errors: " + xogRecordErrorDescr, responseXmlFile);
				wse.setHttpVerb(HttpRequest.HttpVerb.POST);
				wse.setRequestString(HttpConn.getStringFromXmlFile(requestXmlFile));
				throw wse;
			}
		}
		
		return responseXmlFile;
	}	

	//
	//manage the xog session id - login, logout, close
	//

	private XmlFile login() throws WSException, XmlFileException
	{
		//xog session when the password needs to be used to generate a new session id
		if (this.getCredentialsRequired())
			return this.loginWithCredentials();
		
		//xog session - when we re-use an existing session id
		return this.loginWithoutCredentials();
	}
	
	/**
	 * The login envelope has no Auth header because there is no session yet. It uses the
	 * header-less wrapXmlInSoapEnvelope overload.
	 */
	private XmlFile loginWithCredentials() throws XmlFileException, WSException
	{
		//build the xml payload and wrap in a soap message
		XmlFile loginRequestXml = wrapXmlInSoapEnvelope(this.buildLoginPayload(nsObjectPrefix), nsObjectPrefix, nsObjectURI);
		
		//execute the xog service and get the soap message response		 
		XmlFile loginResponse = null;
		try 
		{
			loginResponse = this.getHttpConn()
					.buildRequest(HttpRequest.HttpVerb.POST, xogResource)
					.withPayload(loginRequestXml)
					.executeXml();
		} 
		catch (Exception e) 
		{ 
			// Any transport failure is wrapped, with the cause kept.
			throw new WSException("Unable to execute xog login with credentials. " + e.getMessage(), e); 
		}
		
		//get the session id from the soap message response 
		String sessionID = loginResponse.getValue("/soapenv:Envelope/soapenv:Body/xog:SessionID");
		if (sessionID == null || sessionID.length() == 0) {
			//get the error information from the soap message
			String errorDescr = loginResponse.getValue("/soapenv:Envelope/soapenv:Body/XOGOutput/ErrorInformation/Description");
			String errorException = loginResponse.getValue("/soapenv:Envelope/soapenv:Body/XOGOutput/ErrorInformation/Exception");
			// With no Description the message is "Login Failure". An Exception value is appended
			// after ". ", for example "Login Failure. <exception text>".
			String exceptionMsg = errorDescr==null?"Login Failure":errorDescr;
			if (errorException != null)
				exceptionMsg += ". " + errorException;
			throw new WSException(exceptionMsg);
		}

		//set the generated session id and return the soap response
		this.setSessionID(sessionID);

		return loginResponse; 
	}
	
	private XmlFile loginWithoutCredentials() throws WSException, XmlFileException
	{
		//get a session id
		String sessionID = null;
		try {
			// The session ID comes from the in-process session controller for the connection's
			// user, with no HTTP call. Any failure, including a null result from init, is wrapped
			// in WSException.
			SecurityIdentifier securityIdentifier = UserSessionControllerFactory.getInstance().init(this.getHttpConn().getUser());
			sessionID = securityIdentifier.getSessionId();
		}
		catch(Exception e) {
			throw new WSException("Unable to get a session id from the session controller factory. " + e.getMessage(), e);
		}
		
		this.setSessionID(sessionID);
		if (this.getSessionID() == null) {
			throw new WSException("The Session Controller Factory did not generate a session ID");
		}
		
		// There is no login response to return, so an empty XmlFile stands in for it.
		return new XmlFile();
	}
	

	//build a standard login xml payload
	private XmlFile buildLoginPayload(String nsPrefix) throws XmlFileException
	{
		XmlFile xmlPayload = new XmlFile();
		// Username and password come from the connection and go in the body under the given
		// prefix.
		Element loginNode = xmlPayload.setBaseElement(nsPrefix + ":Login");
		xmlPayload.addValueNode(loginNode, nsPrefix + ":Username", this.getHttpConn().getUser());
		xmlPayload.addValueNode(loginNode, nsPrefix + ":Password", this.getHttpConn().getPassword());
		return xmlPayload;
	}

	//
	//logout methods
	//
	
	@Override
	public void close() throws XmlFileException, WSException, IOException {
		// Delegates to logout(), so a session built on a caller's connection stays open.
		this.logout();
	}
	
	//logout of the xog session and remove the session id
	public XmlFile logoutForce() throws XmlFileException, WSException, IOException
	{
		// Like logoutPool, this ignores doNotLogout.
		return this.logout(this.getSessionID());
	}

	//logout of the xog session and remove the session id
	//this method will only logout if the doNotLogout flag is false
	public XmlFile logout() throws XmlFileException, WSException, IOException
	{
		if (this.doNotLogout)
			return null;
		else
			return this.logout(this.getSessionID());
	}

	//logout of the xog session and remove the session id
	//this method will logout regardless of the doNotLogout flag and is only intended to be used by the xog session pool
	public XmlFile logoutPool() throws XmlFileException, WSException, IOException
	{
		return this.logout(this.getSessionID());
	}
	
	//logout of the xog session and remove the session id
	private XmlFile logout(String sessionID) throws XmlFileException, WSException, IOException
	{
		// Without a session ID only the connection is closed, and an empty XmlFile is returned.
		if (sessionID == null) {
			//no session to log out of, so just close the connection.
			this.getHttpConn().close();
			return new XmlFile();
		}
		
		//build the xml payload and wrap in a soap message
		XmlFile loginRequestXml = wrapXmlInSoapEnvelope(this.buildLogoutPayload(nsObjectPrefix, sessionID), nsObjectPrefix, nsObjectURI);
		
		//execute the xog service and get the soap message response		 
		try 
		{
			// The finally block clears the session ID and closes the connection whether or not the
			// logout call succeeds, so the session cannot be reused after any logout attempt.
			XmlFile logoutResponse = this.getHttpConn()
					.buildRequest(HttpRequest.HttpVerb.POST, xogResource)
					.withPayload(loginRequestXml)
					.executeXml();
			
			this.setSessionID(null);
			return logoutResponse;
		} 
		catch (Exception e) 
		{ 
			throw new WSException("Unable to logout of the xog session. " + e.getMessage(), e); 
		}
		finally
		{
			this.setSessionID(null);
			this.getHttpConn().close();
		}		
	}
	
	//build a standard logout xml payload
	private XmlFile buildLogoutPayload(String nsPrefix, String sessionID) throws XmlFileException
	{
		XmlFile xmlPayload = new XmlFile();
		Element loginNode = xmlPayload.setBaseElement(nsPrefix + ":Logout");
		xmlPayload.addValueNode(loginNode, nsPrefix + ":SessionID", sessionID);
		return xmlPayload;
	}

	//
	//nsql query methods
	//
	
	public XmlFile executeNsqlQuery(String queryID) throws XmlFileException, WSException, WSResultException
	{	
		//Build the Soap message
		XmlFile queryProcessXml = this.buildQueryPayload(nsQueryPrefix, queryID);
		// The envelope uses the query prefix, so the Auth and SessionID header elements are in the
		// query namespace too.
		XmlFile xogSoapRequest = wrapXmlInSoapEnvelope(queryProcessXml, this.getSessionID(), nsQueryPrefix, nsQueryURI);

		//
		//execute the web service
		//
		XmlFile xogSoapResponse = null;
		try 
		{
			xogSoapResponse = this.getHttpConn()
					.buildRequest(HttpRequest.HttpVerb.POST, xogResource)
					.withPayload(xogSoapRequest)
					.executeXml();
		} 
		catch (Exception e) 
		{ 
			throw new WSException("Unable to execute the NSQL web service request. " + e.getMessage(), e); 
		}
		
		//check in the xml response for an error
		//check for a valid task
		String queryCode = xogSoapResponse.getValue("/soapenv:Envelope/soapenv:Body/quer:QueryResult/quer:Code/text()");
		if (queryCode == null || queryCode.length() == 0) { throw new WSResultException("A query code was not returned from the nsql web service request", xogSoapResponse); }
		if (!queryID.equalsIgnoreCase(queryCode)) {
			String errorException = xogSoapResponse.getValue("/soapenv:Envelope/soapenv:Body/XOGOutput/ErrorInformation/Exception/text()");
			throw new WSResultException(errorException, xogSoapResponse);
		}
		
		// The result is rooted at QueryResult, so the callers' paths start at "/quer:QueryResult".
		return new XmlFile( xogSoapResponse.getNode("/soapenv:Envelope/soapenv:Body/quer:QueryResult") );
	}
	
	public LinkedHashSet<String> executeNsqlQueryToHashSet(String queryID) throws XmlFileException, WSException, WSResultException 
	{
		XmlFile xmlFile = this.executeNsqlQuery(queryID);

		LinkedHashSet<String> resultList = new LinkedHashSet<String>();

		//get the total records count and check that is is an integer
		String totalRecordsString = xmlFile.getValue("/quer:QueryResult/quer:Slice/quer:Total");
		// Only the Slice Total is validated. It must be an integer no greater than 50000, and the
		// records are then read as returned.
		if (totalRecordsString == null || totalRecordsString.length() == 0) {
			throw new WSResultException("Unable to determine the number of records returned by the NSQL query. Slice Total: " + totalRecordsString);
		}
		try {
			int totalRecords = Integer.valueOf(totalRecordsString);
			if (totalRecords > 50000) {
				throw new WSResultException("The NSQL query contains more than 50,000 records. Paging is not supported yet");
			}
		}
		catch (NumberFormatException nfe) {
			throw new WSResultException("Unable to determine the number of records returned by the NSQL query. The Slice Total field returned was not an integer", nfe);
		}
		
		//get the rest of the records
		NodeList recordsNode = xmlFile.getNodeList("/quer:QueryResult/quer:Records/quer:Record");
		
		//iterate through the query result and add to the list
		for (int i=0; i<recordsNode.getLength(); i++) {
			Node recordNode = recordsNode.item(i);
			NodeList childNodeList = recordNode.getChildNodes();
			//loop through the columns in the record and get the first node that is not null or empty
			for (int cn=0; cn<childNodeList.getLength(); cn++) {
				Node childNode = childNodeList.item(cn);
				if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getTextContent() != null && childNode.getTextContent().length() > 0) {
					resultList.add(childNode.getTextContent());
					break;
				}
			}
		}
		
		//return the query result
		return resultList;
	}

	public ArrayList<LinkedHashMap<String,String>> executeNsqlQueryToHashMap(String queryID) throws XmlFileException, WSException, WSResultException 
	{
	    XmlFile xmlFile = this.executeNsqlQuery(queryID);
	
		ArrayList<LinkedHashMap<String,String>> resultSet = new ArrayList<LinkedHashMap<String,String>>();
	
		//get the total records count and check that is is an integer
		String totalRecordsString = xmlFile.getValue("/quer:QueryResult/quer:Slice/quer:Total");
		if (totalRecordsString == null || totalRecordsString.length() == 0) {
			throw new WSResultException("Unable to determine the number of records returned by the NSQL query. Slice Total: " + totalRecordsString);
		}
		try {
			int totalRecords = Integer.valueOf(totalRecordsString);
			if (totalRecords > 50000) {
				throw new WSResultException("The NSQL query contains more than 50,000 records. Paging is not supported yet");
		}
	}
	catch (NumberFormatException nfe) {
			throw new WSResultException("Unable to determine the number of records returned by the NSQL query. The Slice Total field returned was not an integer", nfe);
		}
		
		//get the rest of the records
	    NodeList recordsNode = xmlFile.getNodeList("/quer:QueryResult/quer:Records/quer:Record");
	
		//iterate through the query result and add to the list
		for (int i=0; i<recordsNode.getLength(); i++) {
			Node recordNode = recordsNode.item(i);
			// There is one map per record, keyed by column element name, in document order.
			LinkedHashMap<String,String> recordHash = new LinkedHashMap<String,String>();
			NodeList childNodeList = recordNode.getChildNodes();
			for (int cn=0; cn<childNodeList.getLength(); cn++) {
				Node childNode = childNodeList.item(cn);
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					recordHash.put(childNode.getNodeName(), childNode.getTextContent());
				}
	        }
			resultSet.add(recordHash);
	    }
	
		//return the query result
		return resultSet;
	}
	
	
	public void executeNsqlQuery(String queryID, File file, String delimiter) throws WSException, IOException, XmlFileException, WSResultException
	{
		XmlFile xmlFile = this.executeNsqlQuery(queryID);
		
		this.writeNsqlQueryResultToFlatFile(xmlFile, file, delimiter);
	}
	
	/**
	 * The first record's element names form the header line, then each record gets one line. With
	 * no records the file is created or truncated and left empty.
	 */
	public void writeNsqlQueryResultToFlatFile(XmlFile xmlFile, File file, String delimiter) throws WSException, IOException 
	{
		//check the directory exsits where we want to store the file
	    if (!file.getAbsoluteFile().getParentFile().exists())
	    	throw new WSException("The output file directory does not exist: " + file.getAbsoluteFile().getParentFile().getAbsolutePath());

	    BufferedWriter bw = null;
	    try
		{
	   		bw = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
	
	   		//write the header row
			NodeList recordsNode = xmlFile.getNodeList("/quer:QueryResult/quer:Records/quer:Record");
			for (int i=0; i<recordsNode.getLength(); i++) {
				Node recordNode = recordsNode.item(i);
				//write the header if this is the first record in the record list
				if (i == 0)
					writeNsqlQueryResponseToFile(recordNode, true, bw, delimiter);
				
				//write the actual values
				writeNsqlQueryResponseToFile(recordNode, false, bw, delimiter);
			}
		} 
		catch (Exception e) 
		{
			// Any failure while writing is wrapped in WSException. The finally block closes the
			// writer either way.
			throw new WSException("Unable to write the nsql query output file. " + e.getMessage(), e);
		} 
		finally 
		{
			if (bw != null)
				bw.close();
		}
	}
	
	//a private utility method used to write the output of an nsql web service call to the file
	private static void writeNsqlQueryResponseToFile(Node node, boolean writeHeader, BufferedWriter bw, String delimiter) throws IOException
	{
		NodeList childNodeList = node.getChildNodes();
		// lastElement is the index of the last element child, which avoids a trailing delimiter.
		// For children [text, a, text, b, text], lastElement is 3, so a delimiter follows a (index
		// 1) but not b.
		int lastElement = childNodeList.getLength() - 1;
		while (lastElement > 0 && childNodeList.item(lastElement).getNodeType() != Node.ELEMENT_NODE)
			lastElement--;
		
		for (int i=0; i<childNodeList.getLength(); i++) {
			Node childNode = childNodeList.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				if (writeHeader)
					bw.write(childNode.getNodeName());
				else
					bw.write(childNode.getTextContent());
				
				//write the delimiter except for the last record
				if (i<lastElement)
					bw.write(delimiter);
			}
		}
	
		//write a new line at the end 
		bw.newLine();
	}
	
	private XmlFile buildQueryPayload(String nsPrefix, String queryID) throws XmlFileException
	{
		try {
			XmlFile xmlFile = new XmlFile();

			//<quer:Query>
			Element queryNode = xmlFile.setBaseElement(nsPrefix + ":Query");
			//<quer:Code>

			xmlFile.addValueNode(queryNode, nsPrefix + ":Code", queryID);
			
			return xmlFile;
		}
		catch (Exception e) {
			throw new XmlFileException("Unable to build Query Invoke Message. " + e.getMessage(), e);
		}
	}	
	
	/** Loads an NSQL query into Clarity via a content pack write call 
	 * @throws IOException 
	 * @throws XmlFileException 
	 * @throws URISyntaxException 
	 * @throws WSParseException 
	 * @throws InterruptedException 
	 * @throws WSException 
	 * @throws WSResultException */
	public XmlFile loadNsqlQuery(String queryCode, String queryName, String nsqlText) throws XmlFileException, WSResultException, WSException, IOException, URISyntaxException, WSParseException, InterruptedException {

		//xml file structure
		XmlFile xmlFile = new XmlFile("../xsd/nikuxog_contentPack.xsd",  "contentPack", "13.0", "write");
		Element contentPackNode = xmlFile.addNode(xmlFile.getBaseElement(), "contentPack");
		xmlFile.addAttribute(contentPackNode, "update", "true");
		Element queriesNode = xmlFile.addNode(contentPackNode, "queries");
		xmlFile.addAttribute(queriesNode, "update", "true");
		Element queryNode = xmlFile.addNode(queriesNode, "query");
		xmlFile.addAttribute(queryNode, "code", queryCode);
		xmlFile.addAttribute(queryNode, "isUserPortletAvailable", "1");
		xmlFile.addAttribute(queryNode, "source", "customer");
		Element nlsNode = xmlFile.addNode(queryNode, "nls");
		xmlFile.addAttribute(nlsNode, "languageCode", "en");
		xmlFile.addAttribute(nlsNode, "name", queryName);
		Element nsqlNode = xmlFile.addNode(queryNode, "nsql");
		xmlFile.addAttribute(nsqlNode, "dbId", "Niku");
		xmlFile.addAttribute(nsqlNode, "dbVendor", "all");
		xmlFile.addCDATA(nsqlNode, nsqlText);
		
		//execute the xog payload
		XmlFile xmlResponse = this.execute(xmlFile);
		return xmlResponse;
	}
	
	//
	//data processor methods
	//
	
	public XmlFile invokeDataProcess(String dataProcessID) throws XmlFileException, WSException, WSResultException
	{
		XmlFile xmlFile = new XmlFile();
		Element processesNode = xmlFile.setBaseElement("processes");
		Element processNode = xmlFile.addNode(processesNode, "process");
		xmlFile.addAttribute(processNode, "processID", dataProcessID);
		// A data process is run as the process with code "rego_data_processor", with the processID
		// given as an attribute in the request payload.
		return this.invokeProcess("rego_data_processor", xmlFile);
	}	

	//
	//invoke process methods
	//
	
	public XmlFile invokeProcess(String processID) throws XmlFileException, WSException, WSResultException
	{
		// No payload still produces an empty request element.
		return this.invokeProcess(processID, null);
	}	
	
	public XmlFile invokeProcess(String processID, XmlFile xmlPayload) throws XmlFileException, WSException, WSResultException
	{	
		//build the invoke process soap message body
		XmlFile invokeProcessXml = buildProcessInvokePayload(processID, xmlPayload);

		//build the soap envelope
		XmlFile xogSoapRequest = wrapXmlInSoapEnvelope(invokeProcessXml, this.getSessionID(), nsInvokePrefix, nsInvokeURI);
		
		//execute the web service
		try
		{
			XmlFile xogSoapResponse = this.getHttpConn()
					.buildRequest(HttpRequest.HttpVerb.POST, xogResource)
					.withPayload(xogSoapRequest)
					.executeXml();

			//check in the xml response for an error
			//check for a valid task
			if (xogSoapResponse == null) { 
				throw new WSResultException("A result was not returned from the invoke process", xogSoapResponse); 
			}
			
			// Success is judged only by the presence of an inv:ProcessResult node in the body.
			if ( xogSoapResponse.getNode("/soapenv:Envelope/soapenv:Body/inv:ProcessResult") == null ) {
				throw new WSResultException("The process invoke was not successful", xogSoapResponse); 
			}
			
			return xogSoapResponse;
		} 
		catch (WSResultException wre)
		{
			throw wre;
		}
		catch (Exception e) 
		{ 
			throw new WSException("Unable to invoke process: " + processID + ". " + e.getMessage(), e); 
		}
	}
	
	private XmlFile buildProcessInvokePayload(String processID, XmlFile xmlPayload) throws XmlFileException
	{
		try {
			XmlFile xmlFile = new XmlFile();

			//<Process>
			Element processNode = xmlFile.setBaseElement("http://www.niku.com/xog/InvokeAction", "Process");
			xmlFile.addValueNode(processNode,  "code", processID);
			
			//The Xml payload will be added to an Xog Request node. The Request node is mandatory even if we are not passing any data in to the process
			Element requestNode = xmlFile.addNode(processNode, "request");
			// With a null payload the request element is still sent, empty.
			if (xmlPayload != null)
				xmlFile.addNode(requestNode, xmlPayload, true);
			
			return xmlFile;
		}
		catch (Exception e) {
			throw new XmlFileException("Unable to build Process Invoke Message. " + e.getMessage(), e);
		}
	}
	
	
	//
	//invoke flush all caches
	//
	
	public XmlFile flushAllCaches() throws XmlFileException, WSException, WSResultException
	{			
		//build flush caches
		XmlFile flushCachXml = new XmlFile();
		// The "inv" prefix here must match nsInvokePrefix, which the envelope declares.
		flushCachXml.setBaseElement("inv:FlushAllCaches");

		//build the soap envelope
		XmlFile xogSoapRequest = wrapXmlInSoapEnvelope(flushCachXml, this.getSessionID(), nsInvokePrefix, nsInvokeURI);
	
		//execute the web service
		XmlFile xogSoapResponse = null;
		try 
		{
			xogSoapResponse = this.getHttpConn()
					.buildRequest(HttpRequest.HttpVerb.POST, xogResource)
					.withPayload(xogSoapRequest)
					.executeXml();
		} 
		catch (Exception e) 
		{ 
			throw new WSException("Unable to flush caches. " + e.getMessage(), e); 
		}

		//
		//check the flush caches status
		//
		
		//get the action state. If the session has expired this will be grabbed from the standard NBS response.
		String flushStatus = xogSoapResponse.getValue("/soapenv:Envelope/soapenv:Body/inv:FlushAllCachesResult/inv:Status/@state");
		if (flushStatus == null || flushStatus.length() == 0)
			flushStatus = xogSoapResponse.getValue("/soapenv:Envelope/soapenv:Body/XOGOutput/Status/@state");
		
		if (flushStatus == null || flushStatus.length() == 0)
			throw new WSResultException("A status was not returned from the flush cache response", xogSoapResponse); 
		
		//check the status
		if (!flushStatus.equalsIgnoreCase("SUCCESS")) {
			String flushTitle = xogSoapResponse.getValue("/soapenv:Envelope/soapenv:Body/inv:FlushAllCachesResult/inv:title/@value"); 
			String flushMessage = xogSoapResponse.getValue("/soapenv:Envelope/soapenv:Body/inv:FlushAllCachesResult/inv:message/@value");
			throw new WSResultException(flushTitle + ". " + flushMessage, xogSoapResponse);
		}
		
		return xogSoapResponse;
	}

	public void xogReadObjects(String outputFile, String... objectIDs) throws XmlFileException, WSException, IOException, URISyntaxException, WSParseException, InterruptedException
	{
		try
		{
			System.out.println("Xog Out Objects...");
			XmlFile xogOutput = this.execute(getObjectReadXml(objectIDs));
			xogOutput.writeXml(outputFile);
			System.out.println("  " + getXogSummary(xogOutput));
		}
		catch (WSResultException xe)
		{
			System.out.println("Xog Failure: " + xe.getMessage());
			xe.getResponseXml().writeXml(outputFile);
			System.out.println(xe.getResponseString());
		}
	}	

	public static XmlFile getObjectReadXml(String... objectIDs) throws XmlFileException 
	{
		XmlFile xmlFile = new XmlFile("../xsd/nikuxog_read.xsd", "contentPack", "15.0", "read");

		Element objectQueryNode = xmlFile.addNode(xmlFile.getBaseElement(), "ObjectQuery");

		// All IDs go into one Filter joined by commas under OR criteria. For example, ("a", "b")
		// sends "a,b".
		Element filterNode = xmlFile.addValueNode(objectQueryNode, "Filter", String.join(",", objectIDs));
		xmlFile.addAttribute(filterNode, "name", "object_code");
		xmlFile.addAttribute(filterNode, "criteria", "OR");
		return xmlFile;
	}

	public void xogReadDataProcess(String outputFile, String... objectInstanceIDs) throws XmlFileException, WSException, IOException, URISyntaxException, WSParseException, InterruptedException
	{
		this.xogReadObjectInstances(outputFile, "rego_data_processor", objectInstanceIDs );
	}

	
	public void xogReadObjectInstances(String outputFile, String objectCode, String... objectInstanceIDs) throws XmlFileException, WSException, IOException, URISyntaxException, WSParseException, InterruptedException 
	{
		//xog out object instances
		try
		{
			System.out.println("Xog Out Object Instances...");
			XmlFile xogOutput = this.execute(getObjectInstanceReadXml(objectCode, objectInstanceIDs));
			xogOutput.writeXml(outputFile);
			System.out.println("  " + getXogSummary(xogOutput));
		}
		catch (WSResultException xe)
		{
			System.out.println("Xog Failure: " + xe.getMessage());
			xe.getResponseXml().writeXml(outputFile);
			System.out.println(xe.getResponseString());
		}
	}	
	
	public static XmlFile getObjectInstanceReadXml(String objectCode, String... instanceIDs) throws XmlFileException 
	{
		// Two filters are combined: the object code must be EQUAL, and the instance codes are
		// comma-joined under OR.
		XmlFile xmlFile = new XmlFile("../xsd/nikuxog_read.xsd", "customObjectInstance", "15.0", "read");

		Element objectInstanceNode = xmlFile.addNode(xmlFile.getBaseElement(), "CustomObjectInstanceQuery");

		Element objectFilterNode = xmlFile.addValueNode(objectInstanceNode, "Filter", objectCode);
		xmlFile.addAttribute(objectFilterNode, "name", "objectCode");
		xmlFile.addAttribute(objectFilterNode, "criteria", "EQUALS");

		Element instanceFilterNode = xmlFile.addValueNode(objectInstanceNode, "Filter", String.join(",", instanceIDs));
		xmlFile.addAttribute(instanceFilterNode, "name", "instanceCode");
		xmlFile.addAttribute(instanceFilterNode, "criteria", "OR");
		return xmlFile;
	}

	/*************************************************
	 * Static Methods
	 *************************************************/
	
	//
	//soap message methods
	//
	
	public static XmlFile wrapXmlInSoapEnvelope(XmlFile xmlPayload, String sessionID, String nsPrefix, String nsURI) throws XmlFileException, WSException {
		// Every request made after login needs a session ID for the Auth header. Without one it
		// fails before any XML is built.
		if (sessionID == null) 
			throw new WSException("A session ID has not been established");
		try {
			//A soap message
			XmlFile soapMessage = new XmlFile();
			
			//Adds the root soap envelope element
			Element rootNode = soapMessage.setBaseElement("http://schemas.xmlsoap.org/soap/envelope/", "soapenv:Envelope");
			// The payload prefix is declared on the root, so the Auth, SessionID and payload
			// elements under that prefix resolve to nsURI.
			soapMessage.addAttribute(rootNode, "xmlns:" + nsPrefix, nsURI);
			
			//Add the auth session id node
	        Element headerNode = soapMessage.addNode(rootNode, "soapenv:Header");
	        Element authNode = soapMessage.addNode(headerNode, nsPrefix + ":Auth");
	        soapMessage.addValueNode(authNode, nsPrefix + ":SessionID", sessionID);
	        
	        //Add the body node
	        Element bodyNode = soapMessage.addNode(rootNode, "soapenv:Body");

	        //Add the payload node to the body
	        soapMessage.addNode(bodyNode, xmlPayload, true);
	        	        
	        return soapMessage;
		}
		catch (Exception e) {
			throw new XmlFileException("Unable to build the SOAP Envelope. " + e.getMessage(), e);
		}
	}
	
	/**
	 * The header-less form is used only to log in, before any session ID exists.
	 */
	public static XmlFile wrapXmlInSoapEnvelope(XmlFile xmlPayload, String nsPrefix, String nsURI) throws XmlFileException {
		try {
			//A soap message
			XmlFile soapMessage = new XmlFile();
			
			//Adds the root soap envelope element
			Element rootNode = soapMessage.setBaseElement("http://schemas.xmlsoap.org/soap/envelope/", "soapenv:Envelope");
			soapMessage.addAttribute(rootNode, "xmlns:" + nsPrefix, nsURI);
			
			//Add the body node
			Element bodyNode = soapMessage.addNode(rootNode, "soapenv:Body");

	        //Add the payload node to the body
	        soapMessage.addNode(bodyNode, xmlPayload, true);
	        	        
	        return soapMessage;
		}
		catch (Exception e) {
			throw new XmlFileException("Unable to build the SOAP Envelope. " + e.getMessage(), e);
		}
	}
	
	//build the xml payload from the soap message
	public static XmlFile getXogOutput(XmlFile xmlFile) throws XmlFileException {
		// Selects the first XOGOutput element anywhere in the document.
		return new XmlFile ( xmlFile.getNode("//XOGOutput") );
	}
	
	//
	//soap get methods - must always be used with the xml payload and not the inner xog output xml
	//

	public static String getXogAction(XmlFile xmlFile) throws XmlFileException { return xmlFile.getValue("//NikuDataBus/Header/@action"); }

	public static String getXogStatus(XmlFile xmlFile) throws XmlFileException { return xmlFile.getValue("//XOGOutput/Status/@state"); }

	public static String getXogSeverity(XmlFile xmlFile) throws XmlFileException { return xmlFile.getValue("//XOGOutput/Severity"); }

	public static String getExecutionTime(XmlFile xmlFile) throws XmlFileException { return Utils.nvl(xmlFile.getValue("//XOGOutput/Status/@elapsedTime"), "0 seconds") ; }

	/**
	 * A missing attribute counts as 0. A non-numeric value throws NumberFormatException from
	 * parseInt.
	 */
	public static int getFailureRecords(XmlFile xmlFile) throws XmlFileException { return Integer.parseInt(Utils.nvl(xmlFile.getValue("//XOGOutput/Statistics/@failureRecords"), "0")); }

	public static int getInsertedRecords(XmlFile xmlFile) throws XmlFileException { return Integer.parseInt(Utils.nvl(xmlFile.getValue("//XOGOutput/Statistics/@insertedRecords"), "0")); }

	public static int getUpdatedRecords(XmlFile xmlFile) throws XmlFileException { return Integer.parseInt(Utils.nvl(xmlFile.getValue("//XOGOutput/Statistics/@updatedRecords"), "0")); }

	public static int getTotalRecords(XmlFile xmlFile) throws XmlFileException { return Integer.parseInt(Utils.nvl(xmlFile.getValue("//XOGOutput/Statistics/@totalNumberOfRecords"), "0")); }
	
	//record manipulation
	public static NodeList getRecords(XmlFile xmlFile) { return xmlFile.getNodeList("//XOGOutput/Records/Record"); }

	public static Node getErrorNode(XmlFile xmlFile) { return xmlFile.getNode("//XOGOutput/ErrorInformation"); }

	public static String getErrorSeverity(XmlFile xmlFile) throws XmlFileException { return xmlFile.getValue("//XOGOutput/ErrorInformation/Severity"); }

	public static String getErrorDescription(XmlFile xmlFile) throws XmlFileException { return xmlFile.getValue("//XOGOutput/ErrorInformation/Description"); }

	public static String getErrorException(XmlFile xmlFile) throws XmlFileException { return xmlFile.getValue("//XOGOutput/ErrorInformation/Exception"); }
	
	//A method to return the number of records in the current message that have generated a warning status.
	public static int getWarningRecords(XmlFile xmlFile) throws XmlFileException 
	{
		int warningRecords = 0;
		
		//check records for warning severity
		NodeList recordsNode = getRecords(xmlFile);
		if (recordsNode != null && recordsNode.getLength() > 0) {
			for (int i=0; i<recordsNode.getLength(); i++) {
				XmlFile recordXml = new XmlFile(recordsNode.item(i));
				String recordSeverity = recordXml.getValue("/Record/ErrorInformation/Severity");
				// Counts only records whose ErrorInformation severity is WARNING, ignoring case.
				if (recordSeverity.equalsIgnoreCase("WARNING")) {
					warningRecords++;
				}
			}
		}
		
		return warningRecords;
	}	

	//summarise the xog  statuses
	public static String getXogSummary(XmlFile xmlFile) throws XmlFileException
	{
		// Example output: "Status: SUCCESS. Inserted: 2. Updated: 1. Warning: 0. Failed: 0. Total:
		// 3. Elapsed Time: 1 seconds."
		String xogSummary = "Status: " + getXogStatus(xmlFile)
				+ ". Inserted: " + getInsertedRecords(xmlFile)
				+ ". Updated: " + getUpdatedRecords(xmlFile)
				+ ". Warning: " + getWarningRecords(xmlFile)
				+ ". Failed: " + getFailureRecords(xmlFile)
				+ ". Total: " + getTotalRecords(xmlFile) 
				+ ".";
		if (getExecutionTime(xmlFile) != null)
			xogSummary += " Elapsed Time: " + getExecutionTime(xmlFile) + ".";
		
		return xogSummary;
	}		
	
	
	/*************************************************
	 * Property Getters and Setters
	 *************************************************/
	
	public HttpConn getHttpConn() { return this.httpConn; }

	private boolean getCredentialsRequired() { return credentialsRequired; }

	public String getSessionID() { return this.getHttpConn().getSessionID(); }

	private void setCredentialsRequired(boolean credentialsRequired) { this.credentialsRequired = credentialsRequired; }

	private void setSessionID(String sessionID) { this.httpConn.setSessionID(sessionID); }
	
}
