package com.selvavia.ca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.niku.union.config.properties.types.DbVendorType;
import com.niku.union.gel.GELContext;
import com.niku.union.odf.ObjectControllerFactory;
import com.niku.union.odf.exception.ODFException;
import com.niku.union.odf.object.Attribute;
import com.niku.union.persistence.connection.ConnectionContext;
import com.selvavia.TestDB;
import com.selvavia.xml.XmlFile;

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

	/** Defines a custom object (its ODF_OBJECTS row) with its table odf_ca_<code> (unless withTable is false) */
	private static void object(String code, boolean withTable) throws SQLException {
		if (withTable) TestDB.execute("CREATE TABLE odf_ca_" + code + " (ID NUMERIC PRIMARY KEY, NAME VARCHAR(240), CODE VARCHAR(60))");
		TestDB.execute("INSERT INTO ODF_OBJECTS (CODE, NAME, PRIMARY_TABLE, CA_TABLE) VALUES ('" + code + "', 'Name " + code + "', 'ODF_CA_" + code.toUpperCase()
				+ "', 'ODF_CA_" + code.toUpperCase() + "')");
	}

	/** Defines an attribute of an object in its custom attribute table (a row of ODF_CUSTOM_ATTRIBUTES) */
	private static long attribute(String object, String code, String dataType, String defaultValue, String extendedType) throws SQLException {
		return TestDB.insert("ODF_CUSTOM_ATTRIBUTES", "OBJECT_NAME", object, "INTERNAL_NAME", code, "NAME", "Name", "DATA_TYPE", dataType, "DATA_SIZE", 80,
				"DEFAULT_VALUE", defaultValue, "EXTENDED_TYPE", extendedType, "TABLE_NAME", "ODF_CA_" + object.toUpperCase(), "COLUMN_NAME", code);
	}

	/** @return the h12 columns of a table: "name type[(length)]" joined by "," */
	private static Object columns(String table) throws SQLException {
		return TestDB.value("SELECT string_agg(column_name || ' ' || data_type || COALESCE('(' || character_maximum_length || ')', ''), ',' ORDER BY column_name) "
				+ "FROM information_schema.columns WHERE table_name = ? AND column_name LIKE 'h12%'", table);
	}

	@Test
	public void readsTheDefinition() throws Exception {
		TestDB.execute("INSERT INTO ODF_OBJECTS (ID, CODE, NAME, DESCRIPTION, PRIMARY_TABLE, CA_TABLE, PARENT_OBJECT_CODE, RAISE_EVENTS, IS_COPY_ENABLED, DW_ENABLED) "
				+ "VALUES (4000, 'h12_task', 'Name h12_task', 'Tasks', 'ODF_CA_H12_TASK', 'ODF_CA_H12_TASK', 'project', 0, 0, 1)");
		TestDB.execute("UPDATE ODF_CUSTOM_ATTRIBUTES SET API_ALIAS = 'text' WHERE ID = " + attribute("h12_task", "h12_text", "string", "abc", null));
		long amountID = attribute("h12_task", "h12_amount", "number", "12.50", null);
		attribute("h12_task", "h12_flag", "number", "true", "boolean");

		StudioObject studioObject = new StudioObject("H12_TASK", true);
		assertEquals("h12_task 4000 Name h12_task Tasks project false true false true true", String.join(" ", studioObject.getObjectCode(),
				"" + studioObject.getObjectID(), studioObject.getObjectName(), studioObject.getObjectDesc(), studioObject.getParentObjectCode(),
				"" + studioObject.getRaiseEvents(), "" + studioObject.getIsProcessEnabled(), "" + studioObject.getIsCopyEnabled(),
				"" + studioObject.getIsExportEnabled(), "" + studioObject.getIsDWHEnabled()));
		assertEquals("abc", studioObject.getDefaultAttributeValueString("h12_text"));
		assertEquals(new BigDecimal("12.50"), studioObject.getDefaultAttributeValueBigDecimal("h12_amount"));
		assertTrue(studioObject.getDefaultValueValueBoolean("h12_flag"));
		assertFalse(studioObject.getDefaultValueValueBoolean("h12_none"));
		assertEquals(amountID, studioObject.getAttributeID("h12_amount"));
		assertEquals("3 1 true true ODF_CA_H12_TASK 2", studioObject.getAllAttributes().size() + " " + studioObject.getApiEnabledAttributes().size() + " "
				+ studioObject.hasCustomAttributes() + " " + studioObject.isSubObject() + " " + studioObject.getCATable().getName() + " " + studioObject.getTables().size());
		assertEquals("Name h12_task", new StudioObject(ObjectControllerFactory.instance().getODFObject("h12_task")).getDisplayName("en"));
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
			if (type.equals("lookup")) {
				attribute.setLookupType("H12_LOOKUP");
				attribute.setDefaultValue("2");
			}
			studioObject.addModifyAttribute(gelContext, attribute);
		}
		StudioAttribute multi = studioObject.studioAttributeInstance("H12_MULTI", "Multi");
		multi.setLookupType("H12_LOOKUP");
		multi.setMultivalued(true);
		studioObject.addModifyAttribute(gelContext, multi);
		studioObject.addModifyAttribute(gelContext, "h12_code", "Code");

		assertEquals("h12_boolean numeric,h12_clob text,h12_code character varying(20),h12_date timestamp without time zone,h12_lookup numeric,"
				+ "h12_number numeric,h12_string character varying(20)", columns("odf_ca_h12_attrs"));
		StudioObject added = new StudioObject("h12_attrs");
		Attribute bool = added.getAttribute("h12_boolean");
		Attribute lookup = added.getAttribute("h12_lookup");
		assertEquals("number boolean The boolean number lookup H12_LOOKUP H12_LOOKUP 2", bool.getDataType() + " " + bool.getExtendedType() + " " + bool.getDisplayName("en")
				+ " " + lookup.getDataType() + " " + lookup.getExtendedType() + " " + lookup.getLookupType() + " "
				+ added.getAttribute("h12_multi").getLookupType() + " " + added.getAttribute("h12_number").getScale());
		assertEquals(new BigDecimal("1.5"), added.getDefaultAttributeValueBigDecimal("h12_number"));

		// a renamed attribute keeps its ID and what the request leaves out: lookup and default
		long id = added.getAttributeID("h12_lookup");
		StudioAttribute renamed = added.studioAttributeInstance(lookup);
		renamed.setAttributeName("Renamed");
		added.addModifyAttribute(gelContext, renamed);
		StudioObject modified = new StudioObject("h12_attrs");
		lookup = modified.getAttribute("h12_lookup");
		assertEquals("Renamed lookup H12_LOOKUP 2 " + id, lookup.getDisplayName("en") + " " + lookup.getExtendedType() + " " + lookup.getLookupType() + " "
				+ lookup.getDefault() + " " + modified.getAttributeID("h12_lookup"));

		modified.deleteAttribute(gelContext, "h12_date");
		modified.deleteAttribute(gelContext, modified.getAttribute("h12_clob"));
		StudioObject deleted = new StudioObject("h12_attrs");
		assertFalse(deleted.hasAttribute("h12_date") || deleted.hasAttribute("h12_clob"));
		assertEquals("h12_boolean numeric,h12_code character varying(20),h12_lookup numeric,h12_number numeric,h12_string character varying(20)",
				columns("odf_ca_h12_attrs"));
	}

	@Test
	public void writesTheApiAliasAndPartitionOfAnAttribute() throws Exception {
		object("h12_alias", true);
		StudioObject studioObject = new StudioObject("h12_alias");
		StudioAttribute attribute = studioObject.studioAttributeInstance("h12_amount", "Amount");
		attribute.setAPIAlias("amount");
		studioObject.addModifyAttribute(gelContext, attribute);
		StudioObject added = new StudioObject("h12_alias");
		assertEquals("amount", added.getAttribute("h12_amount").getApiAlias());
		XmlFile xml = added.studioAttributeInstance(added.getAttribute("h12_amount")).getAddModifyXml(added);
		assertEquals("NIKU.ROOT PARTITION_AND_ANSTRS_DESDNTS", xml.getValue("/data/attribute/@partitionCode") + " " + xml.getValue("/data/attribute/@partitionMode"));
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
		object("h12_notable", false);
		attribute("h12_notable", "h12_text", "string", "abc", null);
		StudioObject studioObject = new StudioObject("h12_notable", true);
		assertTrue(assertThrows(ODFException.class, () -> studioObject.addModifyAttribute(gelContext, "h12_x", "X")).getMessage().contains("does not exist"));
		assertFalse(new StudioObject("h12_notable").hasAttribute("h12_x"));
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
