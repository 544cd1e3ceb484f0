/* Stand-in for Clarity PPM's com.niku.odf.object.xbl.XBLExecutor: applies the Studio XBL requests the code sends (modify object definition
 * attribute, delete attribute, update object, delete object) to the object definitions in the database and to the object's table. */
package com.niku.odf.object.xbl;

import com.niku.union.odf.ObjectControllerFactory;
import com.niku.union.odf.Table;
import com.niku.union.odf.exception.ODFException;
import com.niku.union.odf.object.ODFObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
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
	 * Applies the request to the object's definition rows (ODF_OBJECTS,
	 * ODF_CUSTOM_ATTRIBUTES) and to its table (its custom attribute table, else
	 * its primary table), on the request's connection
	 */
	private void apply() throws SQLException, ODFException {
		if (first("deleteObject") != null) {
			ODFObject object = definition(first("deleteObject").getAttribute("code"));
			execute("DROP TABLE IF EXISTS " + table(object).getName());
			execute("DELETE FROM ODF_CUSTOM_ATTRIBUTES WHERE OBJECT_NAME = ?", object.getCode());
			execute("DELETE FROM ODF_OBJECTS WHERE CODE = ?", object.getCode());
		} else if (first("object_id") != null) {
			ODFObject object = definition(value("object"));
			execute("UPDATE ODF_OBJECTS SET NAME = ?, DESCRIPTION = ?, PARTITION_MODEL_CODE = ?, SOURCE = ?, RAISE_EVENTS = ?, IS_PROCESS_ENABLED = ?, "
					+ "IS_COPY_ENABLED = ?, IS_EXPORT_ENABLED = ?, DW_ENABLED = ? WHERE CODE = ?", value("object_name"), value("object_desc"), value("partition_model_code"),
					value("source"), flag("raise_events"), flag("is_process_enabled"), flag("is_copy_enabled"), flag("is_export_enabled"), flag("dwEnabled"), object.getCode());
		} else if (first("deleteAttribute") != null) {
			ODFObject object = definition(first("object").getAttribute("code"));
			String code = first("deleteAttribute").getAttribute("code");
			if (object.getAttribute(code) == null) throw new IllegalArgumentException("The object " + object.getCode() + " has no attribute " + code);
			execute("ALTER TABLE " + table(object).getName() + " DROP COLUMN IF EXISTS " + code);
			execute("DELETE FROM ODF_CUSTOM_ATTRIBUTES WHERE OBJECT_NAME = ? AND INTERNAL_NAME = ?", object.getCode(), object.getAttribute(code).getInternalName());
		} else {
			addModifyAttribute(definition(first("object").getAttribute("code")), first("attribute"));
		}
	}

	/**
	 * Adds the column of the attribute to the object's table when the table
	 * lacks it (a multi-valued lookup has none), then adds or modifies the
	 * attribute's definition row, keeping of an existing one what the request
	 * leaves out; booleans and lookups are numbers with that extended type
	 */
	private void addModifyAttribute(ODFObject object, Element attribute) throws SQLException {
		String dataType = attribute.getAttribute("dataType");
		String size = attribute.getAttribute("dataSize");
		String column = attribute.getAttribute("column");
		if (!"true".equals(attribute.getAttribute("multiValued"))) {
			String type = Map.of("number", "NUMERIC", "boolean", "NUMERIC(1)", "lookup", "NUMERIC", "date", "TIMESTAMP", "clob", "TEXT")
					.getOrDefault(dataType, "0".equals(size) ? "TEXT" : "VARCHAR(" + size + ")");
			execute("ALTER TABLE " + table(object).getName() + " ADD COLUMN IF NOT EXISTS " + column + " " + type);
		}
		boolean numeric = dataType.equals("boolean") || dataType.equals("lookup");
		Element nls = (Element) attribute.getElementsByTagName("nls").item(0);
		execute("INSERT INTO ODF_CUSTOM_ATTRIBUTES AS A (OBJECT_NAME, INTERNAL_NAME, NAME, DESCRIPTION, DATA_TYPE, DATA_SIZE, SCALE, DEFAULT_VALUE, EXTENDED_TYPE, "
				+ "LOOKUP_TYPE, API_ALIAS, TABLE_NAME, COLUMN_NAME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT (OBJECT_NAME, INTERNAL_NAME) DO UPDATE SET "
				+ "NAME = EXCLUDED.NAME, DESCRIPTION = COALESCE(EXCLUDED.DESCRIPTION, A.DESCRIPTION), DATA_TYPE = EXCLUDED.DATA_TYPE, DATA_SIZE = EXCLUDED.DATA_SIZE, "
				+ "SCALE = COALESCE(EXCLUDED.SCALE, A.SCALE), DEFAULT_VALUE = COALESCE(EXCLUDED.DEFAULT_VALUE, A.DEFAULT_VALUE), "
				+ "EXTENDED_TYPE = COALESCE(EXCLUDED.EXTENDED_TYPE, A.EXTENDED_TYPE), LOOKUP_TYPE = COALESCE(EXCLUDED.LOOKUP_TYPE, A.LOOKUP_TYPE), "
				+ "API_ALIAS = COALESCE(EXCLUDED.API_ALIAS, A.API_ALIAS)",
				object.getCode(), attribute.getAttribute("code"), nls.getAttribute("name"), optional(nls, "description"), numeric ? "number" : dataType,
				size.isEmpty() ? 0 : Integer.parseInt(size), attribute.hasAttribute("scale") ? Integer.valueOf(attribute.getAttribute("scale")) : null,
				first("default") == null ? null : first("default").getAttribute("value"), attribute.hasAttribute("extendedType") ? attribute.getAttribute("extendedType") : numeric ? dataType : null,
				optional(attribute, "lookupType"), optional(attribute, "apiAlias"), table(object).getName(), column);
	}

	private static ODFObject definition(String objectCode) throws ODFException {
		ODFObject object = ObjectControllerFactory.instance().getODFObject(objectCode);
		if (object == null) throw new IllegalArgumentException("Object does not exist: " + objectCode);
		return object;
	}

	private static Table table(ODFObject object) {
		return object.getCATable() != null ? object.getCATable() : object.getPrimaryTable();
	}

	private static String optional(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private int flag(String tagName) {
		return "1".equals(value(tagName)) ? 1 : 0;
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

	private void execute(String sql, Object... params) throws SQLException {
		try (PreparedStatement pSQL = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				pSQL.setObject(i + 1, params[i]);
			}
			pSQL.execute();
		}
	}
}
