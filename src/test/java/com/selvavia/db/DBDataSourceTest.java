/*
 * Tests DBDataSource, the pool that hands out DBConnections, against the test database. Each test
 * creates its table through TestDB, builds a pool from TestDB's command-line settings, and counts
 * rows through connections it borrows. The tests cover isolation between borrowed connections, the
 * pool's count of active connections, the default schema, and the failures at connect time and at
 * construction.
 */
package com.selvavia.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selvavia.TestDB;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * DBDataSource as a GEL script uses it: a pool of connections to the database, handed out as DBConnections
 * 
 */
public class DBDataSourceTest {

	/**
	 * The table name is unqualified, so it resolves in whatever schema the pool's connections use.
	 */
	private static int count(DBConnection dbConn) throws SQLException {
		DBResultSet rs = dbConn.prepareStatement("SELECT COUNT(*) FROM pool_rows").executeQuery();
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void handsOutPooledConnections() throws Exception {
		String[] db = TestDB.commandLine();
		TestDB.execute("CREATE SCHEMA pool_schema; CREATE TABLE pool_schema.pool_rows (v NUMERIC)");
		// Two connections are borrowed from this pool; the schema argument makes pool_rows resolve
		// in pool_schema.
		try (DBDataSource dataSource = new DBDataSource(DBConnection.DBVendor.PG, db[1], db[2], db[3], db[4], db[5], 2, "pool_schema")) {
			dataSource.establishConnections();
			DBConnection first = dataSource.getDBConnection();
			DBConnection second = dataSource.getDBConnection();
			assertEquals(DBConnection.DBVendor.PG, first.getDBVendor());
			first.prepareStatement("INSERT INTO pool_rows VALUES (1)").executeUpdate();
			// The uncommitted insert on the first connection is not visible to the second.
			assertEquals(0, count(second));
			first.commit();
			assertEquals(1, count(second));
			// Both borrowed connections count as active until they are closed.
			assertEquals(2, dataSource.getHikariPoolMXBean().getActiveConnections());
			first.close();
			second.close();
			// Closing a DBConnection gives it back to the pool, which brings the count back to 0.
			assertEquals(0, dataSource.getHikariPoolMXBean().getActiveConnections());
		}
	}

	@Test
	public void emptySchemaKeepsTheDefault() throws Exception {
		String[] db = TestDB.commandLine();
		TestDB.execute("CREATE TABLE pool_rows (v NUMERIC); INSERT INTO pool_rows VALUES (1), (2)");
		// An empty schema keeps the database default, where pool_rows holds its two rows; no
		// establishConnections call is needed before borrowing.
		try (DBDataSource dataSource = new DBDataSource(DBConnection.DBVendor.PG, db[1], db[2], db[3], db[4], db[5], 1, "")) {
			DBConnection dbConn = dataSource.getDBConnection();
			assertEquals(2, count(dbConn));
			dbConn.close();
		}
	}

	@Test
	public void refusesWhatCannotConnect() throws Exception {
		String[] db = TestDB.commandLine();
		// The constructor without pool size and schema accepts a database that does not exist, and
		// the failure only comes when establishConnections connects.
		try (DBDataSource dataSource = new DBDataSource(DBConnection.DBVendor.PG, db[1], db[2], "pool_no_such_db", db[4], db[5])) {
			assertThrows(SQLException.class, () -> dataSource.establishConnections());
		}
		// With the ORA vendor the constructor itself throws.
		assertThrows(SQLException.class, () -> new DBDataSource(DBConnection.DBVendor.ORA, db[1], "1521", "ORCL", db[4], db[5]));
	}
}
