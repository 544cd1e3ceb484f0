package com.selvavia.ws.soap;

import com.selvavia.ws.WSException;
import com.selvavia.ws.WSResultException;
import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Builds and executes a XOG query process
 * 
 * <pre>
 * The process is composed of these steps:
 * 1. Builds the payload that consists of a set of queries
 * 2. Executes the queries using the XogSession invokeProcess method
 * 3. Returns the XOG XmlFile
 * </pre>
 */

public class XogQueryRunner {

	/**
	 * The XOG session that will be used to run the queries
	 */
	private XogSession xogSession;

	/**
	 * The code of the process that is invoked
	 */
	private String processCode;

	/**
	 * List that holds the query ID, and the queryText that will be built into the
	 * payload
	 */
	private LinkedHashMap<String, String> queryList;

	/**
	 * Parameter that is set in the query root node
	 */
	private boolean breakOnError;
	/**
	 * Parameter that is set in the query root node
	 */
	private boolean autoCommit;
	/**
	 * Parameter that is set in the query root node
	 */
	private boolean isDebug;

	/**
	 * Creates and object that holds the XOG session
	 * 
	 * @param xogSession
	 * @param processCode
	 *            the code of the process that is invoked
	 */
	public XogQueryRunner(XogSession xogSession, String processCode) {
		this.breakOnError = true;
		this.autoCommit = false;
		this.isDebug = false;
		this.setXogSession(xogSession);
		this.setProcessCode(processCode);
	}

	/**
	 * Creates and object that holds the XOG session
	 * 
	 * @param xogHost
	 * @param xogUser
	 * @param xogPass
	 * @param processCode
	 *            the code of the process that is invoked
	 * @throws URISyntaxException
	 * @throws WSException
	 * @throws XmlFileException
	 */
	public XogQueryRunner(String xogHost, String xogUser, String xogPass, String processCode) throws URISyntaxException, WSException, XmlFileException {
		this.breakOnError = true;
		this.autoCommit = false;
		this.isDebug = false;
		this.setXogSession(new XogSession(xogHost, xogUser, xogPass));
		this.setProcessCode(processCode);
	}

	/**
	 * Executes the queries using the XogSession invokeProcess method
	 * 
	 * @return the XmlFile returned by the XogSession
	 * @throws XmlFileException
	 * @throws WSResultException
	 * @throws WSException
	 */
	public XmlFile execute() throws XmlFileException, WSException, WSResultException {
		return this.getXogSession().invokeProcess(this.getProcessCode(), this.getInvokeXml());
	}

	/**
	 * Build the invoke payload with the queries
	 * 
	 * @return The XmlFile with the queries
	 * @throws XmlFileException
	 */
	public XmlFile getInvokeXml() throws XmlFileException {
		XmlFile xmlFile = new XmlFile();

		// Set the parameters for the queries root node
		Element queriesNode = xmlFile.setBaseElement("queries");
		xmlFile.addAttribute(queriesNode, "breakOnError", this.getBreakOnError());
		xmlFile.addAttribute(queriesNode, "autoCommit", this.getAutoCommit());
		xmlFile.addAttribute(queriesNode, "isDebug", this.getIsDebug());

		for (Map.Entry<String, String> entry : this.getQueryList().entrySet()) {
			Element queryNode = xmlFile.addNode(queriesNode, "query");
			xmlFile.addAttribute(queryNode, "queryID", entry.getKey());
			xmlFile.addAttribute(queryNode, "queryText", entry.getValue());
		}

		return xmlFile;
	}

	/**
	 * Add a query to the queries
	 * 
	 * @param queryID
	 *            the query's ID
	 * @param queryText
	 *            the query's text/SQL
	 */
	public void addQuery(String queryID, String queryText) {
		this.getQueryList().put(queryID, queryText);
	}

	/**
	 * Get the query's text/SQL
	 * 
	 * @param queryID
	 *            the query's ID
	 */
	public String getQuery(String queryID) {
		return this.getQueryList().get(queryID);
	}

	/**
	 * Remove a query by the ID
	 * 
	 * @param queryID
	 *            the query's ID
	 * @return the query's text/SQL that was removed
	 */
	public String removeQuery(String queryID) {
		return this.getQueryList().remove(queryID);
	}

	/**
	 * Removes all the queries set in the queryList
	 */
	public void removeAllQueries() {
		this.getQueryList().clear();
	}

	/**
	 * Gets the number of queries, or the list size
	 * 
	 * @return the size
	 */
	public int size() {
		return this.getQueryList().size();
	}

	/**
	 * Logs out the xogSession
	 * 
	 * @throws XmlFileException
	 * @throws WSException
	 * @throws IOException
	 */
	public void logout() throws XmlFileException, WSException, IOException {
		this.getXogSession().logout();
	}

	/**
	 * @return the xogSession
	 */
	public XogSession getXogSession() {
		return xogSession;
	}

	/**
	 * @return the processCode
	 */
	public String getProcessCode() {
		return processCode;
	}

	/**
	 * getter method, creates a new {@link LinkedHashMap} if the variable is null.
	 * LinkedHashMap is used to preserve the order
	 * 
	 * @return the queryList
	 */
	public LinkedHashMap<String, String> getQueryList() {
		if (queryList == null) this.setQueryList(new LinkedHashMap<String, String>());
		return queryList;
	}

	/**
	 * @return the breakOnError
	 */
	public boolean getBreakOnError() {
		return breakOnError;
	}

	/**
	 * @return the autoCommit
	 */
	public boolean getAutoCommit() {
		return autoCommit;
	}

	/**
	 * @return the isDebug
	 */
	public boolean getIsDebug() {
		return isDebug;
	}

	/**
	 * @param xogSession
	 *            the xogSession to set
	 */
	private void setXogSession(XogSession xogSession) {
		this.xogSession = xogSession;
	}

	/**
	 * @param processCode
	 *            the processCode to set
	 */
	private void setProcessCode(String processCode) {
		this.processCode = processCode;
	}

	/**
	 * @param queryList
	 *            the queryList to set
	 */
	private void setQueryList(LinkedHashMap<String, String> queryList) {
		this.queryList = queryList;
	}

	/**
	 * @param breakOnError
	 *            the breakOnError to set
	 */
	public void setBreakOnError(boolean breakOnError) {
		this.breakOnError = breakOnError;
	}

	/**
	 * @param autoCommit
	 *            the autoCommit to set
	 */
	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	/**
	 * @param isDebug
	 *            the isDebug to set
	 */
	public void setIsDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

}
