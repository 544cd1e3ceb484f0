/* Stand-in for Clarity PPM's com.niku.odf.object.xbl.XBLExecutor: applies the Studio XBL requests the code sends (modify object definition
 * attribute, delete attribute, update object, delete object) to the definitions of the ODF stand-in and to the object's table. */
package com.niku.odf.object.xbl;

import com.niku.union.odf.ObjectControllerFactory;
import com.niku.union.odf.Table;
import com.niku.union.odf.object.Attribute;
import com.niku.union.odf.object.ODFObject;
import com.niku.union.persistence.utils.IdGenerator;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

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
	private final Connection connection;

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
		this.connection = connection;
	}

	/**
	 * Applies the request
	 * 
	 * @return the response &lt;data&gt;&lt;attribute code="..."/&gt;&lt;header&gt;&lt;messages/&gt;&lt;/header&gt;&lt;/data&gt;
	 *         echoing the code of the request's attribute or deleteAttribute; when the request cannot be applied
	 *         the messages hold &lt;message type="error" id="the reason"/&gt;
	 */
	public Document executeXBL() {
		NodeList nodes = request.getElementsByTagName("attribute");
		if (nodes.getLength() == 0) nodes = request.getElementsByTagName("deleteAttribute");
		String code = nodes.getLength() == 0 ? "" : ((Element) nodes.item(0)).getAttribute("code");
		String error = null;
		try {
			apply();
		} catch (Exception e) {
			error = e.getMessage();
		}

		try {
			Document response = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element data = (Element) response.appendChild(response.createElement("data"));
			Element attribute = (Element) data.appendChild(response.createElement("attribute"));
			attribute.setAttribute("code", code);
			Element messages = (Element) data.appendChild(response.createElement("header")).appendChild(response.createElement("messages"));
			if (error != null) {
				Element message = (Element) messages.appendChild(response.createElement("message"));
				message.setAttribute("type", "error");
				message.setAttribute("id", error);
			}
			return response;
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Applies the request to the registered object definition and to the
	 * object's table (its custom attribute table, else its primary table)
	 */
	private void apply() throws SQLException {
		if (first("deleteObject") != null) {
			ODFObject object = definition(first("deleteObject").getAttribute("code"));
			execute("DROP TABLE IF EXISTS " + table(object).getName());
			ObjectControllerFactory.instance().remove(object.getCode());
		} else if (first("object_id") != null) {
			ODFObject object = definition(value("object"));
			object.setDisplayName(value("object_name"));
			object.setDisplayDescription(value("object_desc"));
			object.setPartitionModelCode(value("partition_model_code"));
			object.setSource(value("source"));
			object.setFlags("1".equals(value("raise_events")), "1".equals(value("is_process_enabled")), "1".equals(value("is_copy_enabled")),
					"1".equals(value("is_export_enabled")), "1".equals(value("dwEnabled")), object.isApiEnabled());
		} else if (first("deleteAttribute") != null) {
			ODFObject object = definition(first("object").getAttribute("code"));
			String code = first("deleteAttribute").getAttribute("code");
			if (object.getAttribute(code) == null) throw new IllegalArgumentException("The object " + object.getCode() + " has no attribute " + code);
			execute("ALTER TABLE " + table(object).getName() + " DROP COLUMN IF EXISTS " + code);
			object.removeAttribute(code);
		} else {
			addModifyAttribute(definition(first("object").getAttribute("code")), first("attribute"));
		}
	}

	/**
	 * Adds the column of the attribute to the object's table when the table
	 * lacks it (a multi-valued lookup has none), then puts the attribute into
	 * the definition; booleans and lookups are numbers with that extended type
	 */
	private void addModifyAttribute(ODFObject object, Element attribute) throws SQLException {
		String code = attribute.getAttribute("code");
		String dataType = attribute.getAttribute("dataType");
		String size = attribute.getAttribute("dataSize");
		if (!"true".equals(attribute.getAttribute("multiValued"))) {
			String type = Map.of("number", "NUMERIC", "boolean", "NUMERIC(1)", "lookup", "NUMERIC", "date", "TIMESTAMP", "clob", "TEXT")
					.getOrDefault(dataType, "0".equals(size) ? "TEXT" : "VARCHAR(" + size + ")");
			execute("ALTER TABLE " + table(object).getName() + " ADD COLUMN IF NOT EXISTS " + attribute.getAttribute("column") + " " + type);
		}
		boolean numeric = dataType.equals("boolean") || dataType.equals("lookup");
		Element nls = (Element) attribute.getElementsByTagName("nls").item(0);
		Attribute definition = new Attribute(code, nls.getAttribute("name"), numeric ? "number" : dataType, size.isEmpty() ? null : Integer.valueOf(size), table(object));
		if (nls.hasAttribute("description")) definition.setDisplayDescription(nls.getAttribute("description"));
		if (attribute.hasAttribute("scale")) definition.setScale(Integer.valueOf(attribute.getAttribute("scale")));
		if (first("default") != null) definition.setDefault(first("default").getAttribute("value"));
		String extendedType = attribute.hasAttribute("extendedType") ? attribute.getAttribute("extendedType") : numeric ? dataType : null;
		definition.setExtendedType(extendedType, attribute.hasAttribute("lookupType") ? attribute.getAttribute("lookupType") : null);
		if (attribute.hasAttribute("apiAlias")) definition.setApiAlias(attribute.getAttribute("apiAlias"));
		long id = "true".equals(attribute.getAttribute("new")) ? IdGenerator.getCommonIdNextValue("ODF_ATTRIBUTES", null, null, 1) : Long.parseLong(attribute.getAttribute("id"));
		object.removeAttribute(code);
		object.addAttribute(id, definition);
	}

	private static ODFObject definition(String objectCode) {
		ODFObject object = ObjectControllerFactory.instance().getODFObject(objectCode);
		if (object == null) throw new IllegalArgumentException("Object does not exist: " + objectCode);
		return object;
	}

	private static Table table(ODFObject object) {
		return object.getCATable() != null ? object.getCATable() : object.getPrimaryTable();
	}

	private Element first(String tagName) {
		return (Element) request.getElementsByTagName(tagName).item(0);
	}

	/**
	 * @return the value attribute of the request's element of this name
	 */
	private String value(String tagName) {
		return first(tagName).getAttribute("value");
	}

	private void execute(String sql) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}
}
