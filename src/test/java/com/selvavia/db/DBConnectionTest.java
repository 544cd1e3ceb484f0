/*
 * Tests DBConnection against the PostgreSQL test database through one connection that TestDB opens
 * before all tests and that is closed after them. The tests pick vendor-specific query text from
 * an XML query file, bind ${name} parameters at every place they occur, and bind typed nulls. A
 * separate connection on its own schema checks that one failed statement does not lose the
 * statements around it.
 */
package com.selvavia.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavia.TestDB;
import com.selvavia.xml.XmlFile;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DBConnection against the PostgreSQL test database: queries by ID, ${name}
 * parameters and null-safe typed binds
 * 
 */
class DBConnectionTest {

	private static DBConnection dbConn;

	/**
	 * Runs once for the class, so every test uses the same connection.
	 */
	@BeforeAll
	static void connect() throws SQLException {
		dbConn = TestDB.connect();
	}

	@AfterAll
	static void close() throws SQLException {
		dbConn.close();
	}

	@Test
	void queryTextByIdAndVendor() throws Exception {
		XmlFile queryFile = new XmlFile("<queries>"
				+ "<query id=\"q1\"><![CDATA[ SELECT 'generic' ]]></query>"
				+ "<query id=\"q1\" vendor=\"ORA\"><![CDATA[ SELECT 'ora' FROM DUAL ]]></query>"
				+ "<query id=\"q1\" vendor=\"PG\"><![CDATA[ SELECT 'pg' ]]></query>"
				+ "</queries>");

		// With false the query that has no vendor attribute is chosen, and with true the PG one;
		// the spaces inside the CDATA are trimmed away.
		assertEquals("SELECT 'generic'", dbConn.getQueryText(queryFile, "q1", false));
		assertEquals("SELECT 'pg'", dbConn.getQueryText(queryFile, "q1", true));
		// An unknown query ID throws rather than returning null.
		assertThrows(SQLException.class, () -> dbConn.getQueryText(queryFile, "missing", false));
	}

	@Test
	void namedParametersBindEveryOccurrenceAndNullWhenUnbound() throws SQLException {
		try (DBNamedPreparedStatement pSQL = dbConn.prepareNamedStatement(
				"SELECT ${a} AS A1, ${b} AS B, ${a} AS A2, ${unbound} AS U WHERE 5 = ${five}")) {
			assertTrue(pSQL.hasParameter("${a}"));
			// A name without the ${...} wrapping matches as well: "five" finds ${five}.
			assertTrue(pSQL.hasParameter("five"));
			assertFalse(pSQL.hasParameter("${c}"));

			pSQL.setParam("${a}", "x");
			// A null value binds SQL NULL.
			pSQL.setParam("${b}", null);
			pSQL.setParam("${five}", "5");

			try (DBResultSet rs = pSQL.executeQuery()) {
				assertTrue(rs.next());
				assertEquals("x", rs.getString("A1"));
				assertEquals("x", rs.getString("A2"));
				assertNull(rs.getString("B"));
				// A parameter that was never set also reads back as null.
				assertNull(rs.getString("U"));
			}
			// There is one list entry per occurrence, a, b, a, unbound and five, which makes 5;
			// index 3 is ${unbound} and is still unbound.
			assertEquals(5, pSQL.getParamList().size());
			assertFalse(pSQL.getParamList().get(3).getIsBound());
		}
	}

	@Test
	void typedBindsAreNullSafe() throws SQLException {
		// The casts let PostgreSQL type each placeholder, so that a null of each Java type can be
		// bound.
		try (DBPreparedStatement pSQL = dbConn.prepareStatement("SELECT ?::INT AS I, ?::BIGINT AS L, ?::TIMESTAMP AS D, ?::NUMERIC AS N")) {
			pSQL.setParam(1, (Integer) null);
			pSQL.setParam(2, (Long) null);
			pSQL.setParam(3, (Date) null);
			pSQL.setParam(4, (BigDecimal) null);

			try (DBResultSet rs = pSQL.executeQuery()) {
				assertTrue(rs.next());
				for (int i = 1; i <= 4; i++)
					assertNull(rs.getObject(i));
			}

			// The same statement is bound again with values and run a second time.
			pSQL.setParam(1, Integer.valueOf(7));
			pSQL.setParam(2, Long.valueOf(8));
			pSQL.setParam(3, new Date(0));
			pSQL.setParam(4, new BigDecimal("1.5"));

			try (DBResultSet rs = pSQL.executeQuery()) {
				assertTrue(rs.next());
				assertEquals(7, rs.getInt("I"));
				assertEquals(8L, rs.getLong("L"));
				assertEquals(0L, rs.getTimestamp("D").getTime());
				assertEquals(new BigDecimal("1.5"), rs.getBigDecimal("N"));
			}
		}
	}

	@Test
	void schemaConnectionGoesOnAfterAFailedStatement() throws Exception {
		// Elements 1 to 5 of the test database command line are the connection settings the
		// constructor takes.
		String[] db = TestDB.commandLine();
		TestDB.execute("CREATE SCHEMA autosave_schema; CREATE TABLE autosave_schema.autosave_rows (v NUMERIC)");
		try (DBConnection schemaConn = new DBConnectionPG(db[1], db[2], db[3], db[4], db[5], "autosave_schema")) {
			// The unqualified table name resolves in autosave_schema.
			schemaConn.prepareStatement("INSERT INTO autosave_rows VALUES (1)").executeUpdate();
			assertThrows(SQLException.class, () -> schemaConn.prepareStatement("INSERT INTO autosave_rows VALUES ('x')").executeUpdate());
			// The connection is not in autocommit mode (commit follows), yet this insert works
			// after the failure.
			schemaConn.prepareStatement("INSERT INTO autosave_rows VALUES (2)").executeUpdate();
			schemaConn.commit();
		}
		// The sum is 3 = 1 + 2: both good inserts were committed and the failed one left no row.
		assertEquals(new BigDecimal(3), TestDB.value("SELECT SUM(v) FROM autosave_schema.autosave_rows"));
	}
}
