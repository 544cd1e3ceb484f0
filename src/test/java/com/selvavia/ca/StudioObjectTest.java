/*
 * Exercises StudioObject and StudioAttribute against the shared PostgreSQL test database through a
 * GELContext built once for all tests. Each test first writes its own ODF_OBJECTS and
 * ODF_CUSTOM_ATTRIBUTES rows (and optionally an odf_ca_ table) through TestDB, then reads them
 * back through StudioObject. Changes are checked by building a fresh StudioObject and by reading
 * information_schema. TestDB creates the database only once per JVM, so every test uses its own
 * object code to keep the tests apart.
 */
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
		// The connection is closed at once. The call only ensures that the database exists and
		// that clarity.db.url is set before the connection below is taken.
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
		// Unquoted identifiers are folded to lower case by PostgreSQL, so columns() and the
		// information_schema checks must look the table up as odf_ca_<code>, while ODF_OBJECTS
		// stores the name upper-cased.
		if (withTable) TestDB.execute("CREATE TABLE odf_ca_" + code + " (ID NUMERIC PRIMARY KEY, NAME VARCHAR(240), CODE VARCHAR(60))");
		TestDB.execute("INSERT INTO ODF_OBJECTS (CODE, NAME, PRIMARY_TABLE, CA_TABLE) VALUES ('" + code + "', 'Name " + code + "', 'ODF_CA_" + code.toUpperCase()
				+ "', 'ODF_CA_" + code.toUpperCase() + "')");
	}

	/** Defines an attribute of an object in its custom attribute table (a row of ODF_CUSTOM_ATTRIBUTES) */
	private static long attribute(String object, String code, String dataType, String defaultValue, String extendedType) throws SQLException {
		// Arguments go to TestDB.insert as column/value pairs. The returned ID comes from TestDB's
		// counter, which starts at 900000.
		return TestDB.insert("ODF_CUSTOM_ATTRIBUTES", "OBJECT_NAME", object, "INTERNAL_NAME", code, "NAME", "Name", "DATA_TYPE", dataType, "DATA_SIZE", 80,
				"DEFAULT_VALUE", defaultValue, "EXTENDED_TYPE", extendedType, "TABLE_NAME", "ODF_CA_" + object.toUpperCase(), "COLUMN_NAME", code);
	}

	/** @return the studio columns of a table: "name type[(length)]" joined by "," */
	private static Object columns(String table) throws SQLException {
		// For a numeric or text column, character_maximum_length is null, so '(' || null || ')' is
		// null and COALESCE gives ''. studio_number therefore reads "studio_number numeric", while
		// studio_code reads "studio_code character varying(20)". The result is null when no studio
		// column exists.
		return TestDB.value("SELECT string_agg(column_name || ' ' || data_type || COALESCE('(' || character_maximum_length || ')', ''), ',' ORDER BY column_name) "
				+ "FROM information_schema.columns WHERE table_name = ? AND column_name LIKE 'studio%'", table);
	}

	@Test
	public void readsTheDefinition() throws Exception {
		// RAISE_EVENTS 0, IS_COPY_ENABLED 0 and DW_ENABLED 1 appear as the first false, the second
		// false and the last true of the expected flags.
		TestDB.execute("INSERT INTO ODF_OBJECTS (ID, CODE, NAME, DESCRIPTION, PRIMARY_TABLE, CA_TABLE, PARENT_OBJECT_CODE, RAISE_EVENTS, IS_COPY_ENABLED, DW_ENABLED) "
				+ "VALUES (4000, 'studio_task', 'Name studio_task', 'Tasks', 'ODF_CA_STUDIO_TASK', 'ODF_CA_STUDIO_TASK', 'project', 0, 0, 1)");
		// Only studio_text gets an API alias, which is why getApiEnabledAttributes() counts 1 of
		// the 3 attributes below.
		TestDB.execute("UPDATE ODF_CUSTOM_ATTRIBUTES SET API_ALIAS = 'text' WHERE ID = " + attribute("studio_task", "studio_text", "string", "abc", null));
		long amountID = attribute("studio_task", "studio_amount", "number", "12.50", null);
		// A number attribute with extended type boolean and default "true" is what
		// getDefaultValueValueBoolean reads as true.
		attribute("studio_task", "studio_flag", "number", "true", "boolean");

		// The code is given upper-cased, yet getObjectCode() reports the stored lower-case
		// studio_task.
		StudioObject studioObject = new StudioObject("STUDIO_TASK", true);
		assertEquals("studio_task 4000 Name studio_task Tasks project false true false true true", String.join(" ", studioObject.getObjectCode(),
				"" + studioObject.getObjectID(), studioObject.getObjectName(), studioObject.getObjectDesc(), studioObject.getParentObjectCode(),
				"" + studioObject.getRaiseEvents(), "" + studioObject.getIsProcessEnabled(), "" + studioObject.getIsCopyEnabled(),
				"" + studioObject.getIsExportEnabled(), "" + studioObject.getIsDWHEnabled()));
		assertEquals("abc", studioObject.getDefaultAttributeValueString("studio_text"));
		assertEquals(new BigDecimal("12.50"), studioObject.getDefaultAttributeValueBigDecimal("studio_amount"));
		assertTrue(studioObject.getDefaultValueValueBoolean("studio_flag"));
		// An attribute that does not exist yields false here rather than an exception.
		assertFalse(studioObject.getDefaultValueValueBoolean("studio_none"));
		assertEquals(amountID, studioObject.getAttributeID("studio_amount"));
		assertEquals("3 1 true true ODF_CA_STUDIO_TASK 2", studioObject.getAllAttributes().size() + " " + studioObject.getApiEnabledAttributes().size() + " "
				+ studioObject.hasCustomAttributes() + " " + studioObject.isSubObject() + " " + studioObject.getCATable().getName() + " " + studioObject.getTables().size());
		assertEquals("Name studio_task", new StudioObject(ObjectControllerFactory.instance().getODFObject("studio_task")).getDisplayName("en"));
	}

	@Test
	public void addsModifiesAndDeletesAttributes() throws Exception {
		object("studio_attrs", true);
		StudioObject studioObject = new StudioObject("studio_attrs");
		// Number gets scale 2 and default 1.5, and lookup gets lookup type STUDIO_LOOKUP and
		// default 2. The other types keep the defaults of studioAttributeInstance.
		for (String type : new String[] { "string", "number", "date", "boolean", "clob", "lookup" }) {
			StudioAttribute attribute = studioObject.studioAttributeInstance("studio_" + type, "The " + type);
			attribute.setDataType(type);
			if (type.equals("number")) {
				attribute.setScale(2);
				attribute.setDefaultValue("1.5");
			}
			if (type.equals("lookup")) {
				attribute.setLookupType("STUDIO_LOOKUP");
				attribute.setDefaultValue("2");
			}
			studioObject.addModifyAttribute(gelContext, attribute);
		}
		StudioAttribute multi = studioObject.studioAttributeInstance("STUDIO_MULTI", "Multi");
		multi.setLookupType("STUDIO_LOOKUP");
		multi.setMultivalued(true);
		studioObject.addModifyAttribute(gelContext, multi);
		// The name-and-label overload produces the same character varying(20) column as the string
		// type.
		studioObject.addModifyAttribute(gelContext, "studio_code", "Code");

		// The multi-valued STUDIO_MULTI is the only added attribute with no column in
		// odf_ca_studio_attrs. The boolean and lookup attributes are stored as numeric.
		assertEquals("studio_boolean numeric,studio_clob text,studio_code character varying(20),studio_date timestamp without time zone,studio_lookup numeric,"
				+ "studio_number numeric,studio_string character varying(20)", columns("odf_ca_studio_attrs"));
		StudioObject added = new StudioObject("studio_attrs");
		Attribute bool = added.getAttribute("studio_boolean");
		Attribute lookup = added.getAttribute("studio_lookup");
		// Both boolean and lookup come back with data type number, told apart by the extended
		// type. STUDIO_MULTI is read back under its lower-case code.
		assertEquals("number boolean The boolean number lookup STUDIO_LOOKUP STUDIO_LOOKUP 2", bool.getDataType() + " " + bool.getExtendedType() + " " + bool.getDisplayName("en")
				+ " " + lookup.getDataType() + " " + lookup.getExtendedType() + " " + lookup.getLookupType() + " "
				+ added.getAttribute("studio_multi").getLookupType() + " " + added.getAttribute("studio_number").getScale());
		assertEquals(new BigDecimal("1.5"), added.getDefaultAttributeValueBigDecimal("studio_number"));

		// a renamed attribute keeps its ID and what the request leaves out: lookup and default
		long id = added.getAttributeID("studio_lookup");
		// Built from the stored attribute, so the modify request carries the current settings and
		// only the name changes.
		StudioAttribute renamed = added.studioAttributeInstance(lookup);
		renamed.setAttributeName("Renamed");
		added.addModifyAttribute(gelContext, renamed);
		StudioObject modified = new StudioObject("studio_attrs");
		lookup = modified.getAttribute("studio_lookup");
		assertEquals("Renamed lookup STUDIO_LOOKUP 2 " + id, lookup.getDisplayName("en") + " " + lookup.getExtendedType() + " " + lookup.getLookupType() + " "
				+ lookup.getDefault() + " " + modified.getAttributeID("studio_lookup"));

		// Each deleteAttribute overload is covered, by code and by Attribute. Both columns must
		// vanish from the table as well as from the definition.
		modified.deleteAttribute(gelContext, "studio_date");
		modified.deleteAttribute(gelContext, modified.getAttribute("studio_clob"));
		StudioObject deleted = new StudioObject("studio_attrs");
		assertFalse(deleted.hasAttribute("studio_date") || deleted.hasAttribute("studio_clob"));
		assertEquals("studio_boolean numeric,studio_code character varying(20),studio_lookup numeric,studio_number numeric,studio_string character varying(20)",
				columns("odf_ca_studio_attrs"));
	}

	@Test
	public void writesTheApiAliasAndPartitionOfAnAttribute() throws Exception {
		object("studio_alias", true);
		StudioObject studioObject = new StudioObject("studio_alias");
		StudioAttribute attribute = studioObject.studioAttributeInstance("studio_amount", "Amount");
		attribute.setAPIAlias("amount");
		studioObject.addModifyAttribute(gelContext, attribute);
		StudioObject added = new StudioObject("studio_alias");
		assertEquals("amount", added.getAttribute("studio_amount").getApiAlias());
		XmlFile xml = added.studioAttributeInstance(added.getAttribute("studio_amount")).getAddModifyXml(added);
		// Neither partition value is set by the test. getValue returns null for a missing XML
		// attribute, so an absent one would show as "null" in the joined string.
		assertEquals("NIKU.ROOT PARTITION_AND_ANSTRS_DESDNTS", xml.getValue("/data/attribute/@partitionCode") + " " + xml.getValue("/data/attribute/@partitionMode"));
	}

	@Test
	public void updatesAndDeletesTheObject() throws Exception {
		object("studio_upd", true);
		StudioObject studioObject = new StudioObject("studio_upd", true);
		studioObject.setObjectName("Updated");
		studioObject.setObjectDesc("Described");
		studioObject.setRaiseEvents(false);
		studioObject.setIsDWHEnabled(true);
		studioObject.update(gelContext);
		// The second argument true makes the constructor require an existing object, so the reread
		// fails loudly if update removed it.
		StudioObject reread = new StudioObject("studio_upd", true);
		assertEquals("Updated Described false true", reread.getObjectName() + " " + reread.getObjectDesc() + " " + reread.getRaiseEvents() + " "
				+ reread.getIsDWHEnabled());

		reread.delete(gelContext);
		// Both the definition and the odf_ca_studio_upd table must be gone. TestDB.value returns
		// null when the information_schema query finds no row.
		assertFalse(new StudioObject("studio_upd").getODFObjectExists());
		assertNull(TestDB.value("SELECT 1 FROM information_schema.tables WHERE table_name = 'odf_ca_studio_upd'"));
	}

	@Test
	public void refusesWhatCannotBeDone() throws Exception {
		// An object that must exist and does not
		assertTrue(assertThrows(ODFException.class, () -> new StudioObject("studio_none", true)).getMessage().contains("studio_none"));
		// The one-argument constructor accepts a missing object. Only update and delete throw for
		// it.
		assertThrows(ODFException.class, () -> new StudioObject("studio_none").update(gelContext));
		assertThrows(ODFException.class, () -> new StudioObject("studio_none").delete(gelContext));

		// XBL error answers: the object's table is missing; the attribute to delete is not there
		object("studio_notable", false);
		attribute("studio_notable", "studio_text", "string", "abc", null);
		StudioObject studioObject = new StudioObject("studio_notable", true);
		assertTrue(assertThrows(ODFException.class, () -> studioObject.addModifyAttribute(gelContext, "studio_x", "X")).getMessage().contains("does not exist"));
		assertFalse(new StudioObject("studio_notable").hasAttribute("studio_x"));
		// Deleting an unknown attribute does not throw. It returns the XBL answer, whose message
		// is typed error.
		assertEquals("error", studioObject.deleteAttribute(gelContext, "studio_gone").getValue("/data/header/messages/message/@type"));

		// Attribute rules: a new attribute needs a name, a multi-valued one a lookup; supported data types only; a default that is no number
		assertThrows(ODFException.class, () -> studioObject.studioAttributeInstance("studio_y", null).getAddModifyXml(studioObject));
		StudioAttribute multi = studioObject.studioAttributeInstance("studio_m", "M");
		multi.setMultivalued(true);
		assertThrows(ODFException.class, () -> multi.getAddModifyXml(studioObject));
		// An unsupported data type is refused when set, not when the request XML is built.
		assertThrows(ODFException.class, () -> multi.setDataType("money"));
		assertThrows(ODFException.class, () -> studioObject.getAttribute("studio_gone", true));
		// studio_text has the default "abc", which is no number, so the BigDecimal read throws.
		assertThrows(ODFException.class, () -> studioObject.getDefaultAttributeValueBigDecimal("studio_text"));
	}
}
