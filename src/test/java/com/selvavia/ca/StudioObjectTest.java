package com.selvavia.ca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.niku.union.config.properties.types.DbVendorType;
import com.niku.union.gel.GELContext;
import com.niku.union.odf.ObjectControllerFactory;
import com.niku.union.odf.Table;
import com.niku.union.odf.exception.ODFException;
import com.niku.union.odf.object.Attribute;
import com.niku.union.odf.object.ODFObject;
import com.niku.union.persistence.connection.ConnectionContext;
import com.selvavia.TestDB;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Studio objects as a GEL script handles them: reading a definition, adding, modifying and deleting attributes through XBL,
 * updating and deleting the object
 * 
 */
public class StudioObjectTest {

	private static Connection conn;
	private static GELContext gelContext;

	@BeforeAll
	public static void connect() throws SQLException {
		TestDB.connect().close();
		conn = ConnectionContext.getContext("niku").getConnection(0);
		gelContext = new GELContext(conn, DbVendorType.POSTGRES, null, new HashMap<String, Object>());
	}

	@AfterAll
	public static void close() throws SQLException {
		conn.close();
	}

	/** Registers the definition of a custom object with its table odf_ca_<code> (unless withTable is false) */
	private static ODFObject object(String code, boolean withTable) throws SQLException {
		if (withTable) TestDB.execute("CREATE TABLE odf_ca_" + code + " (ID NUMERIC PRIMARY KEY, NAME VARCHAR(240), CODE VARCHAR(60))");
		Table table = new Table("ODF_CA_" + code.toUpperCase());
		ODFObject object = new ODFObject(4000, code, "Name " + code, table, table);
		ObjectControllerFactory.instance().register(object);
		return object;
	}

	/** @return the h12 columns of a table: "name type[(length)]" joined by "," */
	private static Object columns(String table) throws SQLException {
		return TestDB.value("SELECT string_agg(column_name || ' ' || data_type || COALESCE('(' || character_maximum_length || ')', ''), ',' ORDER BY column_name) "
				+ "FROM information_schema.columns WHERE table_name = ? AND column_name LIKE 'h12%'", table);
	}

	@Test
	public void readsTheDefinition() throws Exception {
		ODFObject object = object("h12_task", true);
		object.setParent(new ODFObject(4001, "h12_project", "Project", new Table("INV_INVESTMENTS"), new Table("ODF_CA_PROJECT")));
		object.setDisplayDescription("Tasks");
		object.setFlags(false, true, false, true, true, true);
		Object[] defaults = { "h12_text", "abc", "h12_amount", new BigDecimal("12.50"), "h12_flag", Boolean.TRUE };
		for (int i = 0; i < 6; i += 2) {
			Attribute attribute = new Attribute((String) defaults[i], "Name", i == 0 ? "string" : "number", 80, object.getCATable());
			attribute.setDefault(defaults[i + 1]);
			object.addAttribute(7001 + i / 2, attribute);
		}
		object.getAttribute("h12_text").setApiAlias("text");

		StudioObject studioObject = new StudioObject("H12_TASK", true);
		assertEquals("h12_task 4000 Name h12_task Tasks h12_project false true false true true", String.join(" ", studioObject.getObjectCode(),
				"" + studioObject.getObjectID(), studioObject.getObjectName(), studioObject.getObjectDesc(), studioObject.getParentObjectCode(),
				"" + studioObject.getRaiseEvents(), "" + studioObject.getIsProcessEnabled(), "" + studioObject.getIsCopyEnabled(),
				"" + studioObject.getIsExportEnabled(), "" + studioObject.getIsDWHEnabled()));
		assertEquals("abc", studioObject.getDefaultAttributeValueString("h12_text"));
		assertEquals(new BigDecimal("12.50"), studioObject.getDefaultAttributeValueBigDecimal("h12_amount"));
		assertTrue(studioObject.getDefaultValueValueBoolean("h12_flag"));
		assertFalse(studioObject.getDefaultValueValueBoolean("h12_none"));
		assertEquals(7002, studioObject.getAttributeID("h12_amount"));
		assertEquals("3 1 true true ODF_CA_H12_TASK 2", studioObject.getAllAttributes().size() + " " + studioObject.getApiEnabledAttributes().size() + " "
				+ studioObject.hasCustomAttributes() + " " + studioObject.isSubObject() + " " + studioObject.getCATable().getName() + " " + studioObject.getTables().size());
		assertEquals("Name h12_task", new StudioObject(object).getDisplayName("en"));
	}

	@Test
	public void addsModifiesAndDeletesAttributes() throws Exception {
		object("h12_attrs", true);
		StudioObject studioObject = new StudioObject("h12_attrs");
		for (String type : new String[] { "string", "number", "date", "boolean", "clob", "lookup" }) {
			StudioAttribute attribute = studioObject.studioAttributeInstance("h12_" + type, "The " + type);
			attribute.setDataType(type);
			if (type.equals("number")) {
				attribute.setScale(2);
				attribute.setDefaultValue("1.5");
			}
			if (type.equals("lookup")) attribute.setLookupType("H12_LOOKUP");
			studioObject.addModifyAttribute(gelContext, attribute);
		}
		StudioAttribute multi = studioObject.studioAttributeInstance("H12_MULTI", "Multi");
		multi.setLookupType("H12_LOOKUP");
		multi.setMultivalued(true);
		studioObject.addModifyAttribute(gelContext, multi);
		studioObject.addModifyAttribute(gelContext, "h12_code", "Code");

		assertEquals("h12_boolean numeric,h12_clob text,h12_code character varying(20),h12_date timestamp without time zone,h12_lookup numeric,"
				+ "h12_number numeric,h12_string character varying(20)", columns("odf_ca_h12_attrs"));
		Attribute bool = studioObject.getAttribute("h12_boolean");
		Attribute lookup = studioObject.getAttribute("h12_lookup");
		assertEquals("number boolean The boolean number lookup H12_LOOKUP H12_LOOKUP 2", bool.getDataType() + " " + bool.getExtendedType() + " " + bool.getDisplayName("en")
				+ " " + lookup.getDataType() + " " + lookup.getExtendedType() + " " + lookup.getLookupType() + " "
				+ studioObject.getAttribute("h12_multi").getLookupType() + " " + studioObject.getAttribute("h12_number").getScale());
		assertEquals(new BigDecimal("1.5"), studioObject.getDefaultAttributeValueBigDecimal("h12_number"));

		long id = studioObject.getAttributeID("h12_string");
		StudioAttribute text = studioObject.studioAttributeInstance(studioObject.getAttribute("h12_string"));
		text.setAttributeName("Renamed");
		text.setDataSize(40);
		studioObject.addModifyAttribute(gelContext, text);
		assertEquals("Renamed 40 " + id, studioObject.getAttribute("h12_string").getDisplayName("en") + " "
				+ studioObject.getAttribute("h12_string").getDataSize() + " " + studioObject.getAttributeID("h12_string"));

		studioObject.deleteAttribute(gelContext, "h12_date");
		studioObject.deleteAttribute(gelContext, studioObject.getAttribute("h12_clob"));
		assertFalse(studioObject.hasAttribute("h12_date") || studioObject.hasAttribute("h12_clob"));
		assertEquals("h12_boolean numeric,h12_code character varying(20),h12_lookup numeric,h12_number numeric,h12_string character varying(20)",
				columns("odf_ca_h12_attrs"));
	}

	@Test
	public void updatesAndDeletesTheObject() throws Exception {
		object("h12_upd", true);
		StudioObject studioObject = new StudioObject("h12_upd", true);
		studioObject.setObjectName("Updated");
		studioObject.setObjectDesc("Described");
		studioObject.setRaiseEvents(false);
		studioObject.setIsDWHEnabled(true);
		studioObject.update(gelContext);
		StudioObject reread = new StudioObject("h12_upd", true);
		assertEquals("Updated Described false true", reread.getObjectName() + " " + reread.getObjectDesc() + " " + reread.getRaiseEvents() + " "
				+ reread.getIsDWHEnabled());

		reread.delete(gelContext);
		assertFalse(new StudioObject("h12_upd").getODFObjectExists());
		assertNull(TestDB.value("SELECT 1 FROM information_schema.tables WHERE table_name = 'odf_ca_h12_upd'"));
	}

	@Test
	public void refusesWhatCannotBeDone() throws Exception {
		// An object that must exist and does not
		assertTrue(assertThrows(ODFException.class, () -> new StudioObject("h12_none", true)).getMessage().contains("h12_none"));
		assertThrows(ODFException.class, () -> new StudioObject("h12_none").update(gelContext));
		assertThrows(ODFException.class, () -> new StudioObject("h12_none").delete(gelContext));

		// XBL error answers: the object's table is missing; the attribute to delete is not there
		Attribute text = new Attribute("h12_text", "Text", "string", 20, null);
		text.setDefault("abc");
		object("h12_notable", false).addAttribute(7010, text);
		StudioObject studioObject = new StudioObject("h12_notable", true);
		assertTrue(assertThrows(ODFException.class, () -> studioObject.addModifyAttribute(gelContext, "h12_x", "X")).getMessage().contains("does not exist"));
		assertFalse(studioObject.hasAttribute("h12_x"));
		assertEquals("error", studioObject.deleteAttribute(gelContext, "h12_gone").getValue("/data/header/messages/message/@type"));

		// Attribute rules: a new attribute needs a name, a multi-valued one a lookup; supported data types only; a default that is no number
		assertThrows(ODFException.class, () -> studioObject.studioAttributeInstance("h12_y", null).getAddModifyXml(studioObject));
		StudioAttribute multi = studioObject.studioAttributeInstance("h12_m", "M");
		multi.setMultivalued(true);
		assertThrows(ODFException.class, () -> multi.getAddModifyXml(studioObject));
		assertThrows(ODFException.class, () -> multi.setDataType("money"));
		assertThrows(ODFException.class, () -> studioObject.getAttribute("h12_gone", true));
		assertThrows(ODFException.class, () -> studioObject.getDefaultAttributeValueBigDecimal("h12_text"));
	}
}
