/* Stand-in for Clarity PPM's com.niku.odf.object.xbl.XBLExecutor: answers a Studio XBL request with a success response; applies nothing yet. */
package com.niku.odf.object.xbl;

import java.sql.Connection;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Executes a Clarity XBL (Studio admin action) with an XML request
 * 
 */
public class XBLExecutor {

	private final Document request;

	/**
	 * @param xblFile
	 *            e.g. object/modifyObjectDefinitionAttribute.xbl
	 * @param component
	 *            e.g. odf
	 * @param connection
	 * @param request
	 *            The request document
	 */
	public XBLExecutor(String xblFile, String component, Connection connection, Document request) {
		this.request = request;
	}

	/**
	 * @return the response &lt;data&gt;&lt;attribute code="..."/&gt;&lt;header&gt;&lt;messages/&gt;&lt;/header&gt;&lt;/data&gt;
	 *         echoing the code of the request's attribute or deleteAttribute
	 */
	public Document executeXBL() {
		NodeList nodes = request.getElementsByTagName("attribute");
		if (nodes.getLength() == 0) nodes = request.getElementsByTagName("deleteAttribute");
		String code = nodes.getLength() == 0 ? "" : ((Element) nodes.item(0)).getAttribute("code");

		try {
			Document response = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element data = (Element) response.appendChild(response.createElement("data"));
			Element attribute = (Element) data.appendChild(response.createElement("attribute"));
			attribute.setAttribute("code", code);
			data.appendChild(response.createElement("header")).appendChild(response.createElement("messages"));
			return response;
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
