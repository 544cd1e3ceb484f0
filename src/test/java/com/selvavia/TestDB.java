package com.selvavia;

import com.selvavia.db.DBConnectionPG;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

/**
 * Test helper: connections to the PostgreSQL test database (settings
 * test.db.host / TEST_DB_HOST, test.db.port / TEST_DB_PORT, test.db.name /
 * TEST_DB_NAME; user postgres, no password). Once per JVM it creates the
 * database anew, loads stubs/sql/clarity.sql if present and points the
 * stand-ins at it (system property clarity.db.url).
 * 
 */
public final class TestDB {
	private static final String host = setting("test.db.host", "TEST_DB_HOST", "127.0.0.1");
	private static final String port = setting("test.db.port", "TEST_DB_PORT", "5432");
	private static final String dbName = setting("test.db.name", "TEST_DB_NAME", "dataproc_test");
	private static final String user = "postgres";
	private static final String password = "";
	private static boolean prepared = false;
	private static long nextID = 900000;

	private TestDB() {
	}

	private static String setting(String property, String variable, String defaultValue) {
		// A system property takes precedence over the environment variable; an empty value counts
		// as unset.
		String value = System.getProperty(property, System.getenv(variable));
		return value == null || value.isEmpty() ? defaultValue : value;
	}

	private static String url(String database) {
		return "jdbc:postgresql://" + host + ":" + port + "/" + database;
	}

	/**
	 * @return a new connection to the test database (auto-commit off)
	 * @throws SQLException
	 */
	public static DBConnectionPG connect() throws SQLException {
		prepare();
		return new DBConnectionPG(host, port, dbName, user, password);
	}

	/**
	 * @return the command-line arguments of DataProcessor.main for the test
	 *         database, followed by the given ones
	 */
	public static String[] commandLine(String... more) throws SQLException {
		prepare();
		String[] args = { "PG", host, port, dbName, user, password };
		String[] all = Arrays.copyOf(args, args.length + more.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return all;
	}

	/**
	 * Inserts a row with a new ID and commits
	 * 
	 * @param table
	 * @param columnsAndValues
	 *            column name, value, column name, value, ...
	 * @return the new row's ID
	 */
	public static long insert(String table, Object... columnsAndValues) throws SQLException {
		return insertWithKey(table, "ID", columnsAndValues);
	}

	/**
	 * Inserts a row with a new ID in the key column (e.g. PRID of the Clarity PR* tables) and commits
	 * 
	 * @return the new row's ID
	 */
	public static synchronized long insertWithKey(String table, String keyColumn, Object... columnsAndValues) throws SQLException {
		// IDs are not persisted and restart at 900000 in each JVM. This works because prepare
		// recreates the database once per JVM; synchronized keeps the counter unique across
		// threads.
		long id = nextID++;
		StringBuilder columns = new StringBuilder(keyColumn);
		StringBuilder values = new StringBuilder("?");
		// Entries are column, value pairs. An odd-length array adds a column whose placeholder is
		// never bound. Column and table names are placed into the SQL as given.
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			columns.append(", ").append(columnsAndValues[i]);
			values.append(", ?");
		}
		try (Connection conn = connect(); PreparedStatement pSQL = conn.prepareStatement("INSERT INTO " + table + " (" + columns + ") VALUES (" + values + ")")) {
			pSQL.setLong(1, id);
			for (int i = 1; i < columnsAndValues.length; i += 2) {
				// The key takes parameter 1, so the values at i = 1, 3, 5 go to parameters 2, 3,
				// 4.
				pSQL.setObject(i / 2 + 2, columnsAndValues[i]);
			}
			pSQL.executeUpdate();
			// connect() returns connections with auto-commit off, so without this commit the
			// insert would not be committed.
			conn.commit();
		}
		return id;
	}

	/**
	 * Runs a statement and commits
	 */
	public static void execute(String sql) throws SQLException {
		try (Connection conn = connect(); Statement statement = conn.createStatement()) {
			statement.execute(sql);
			conn.commit();
		}
	}

	/**
	 * @return the first column of the first row of a query, or null
	 */
	public static Object value(String sql, Object... params) throws SQLException {
		try (Connection conn = connect(); PreparedStatement pSQL = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				pSQL.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = pSQL.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	private static synchronized void prepare() throws SQLException {
		// Runs once per JVM. synchronized stops two first callers from both dropping the database.
		if (prepared) return;

		try (Connection conn = DriverManager.getConnection(url("postgres"), user, password); Statement statement = conn.createStatement()) {
			// FORCE ends other sessions still connected, so a leftover connection cannot block the
			// drop. The name is quoted so its case is kept.
			statement.execute("DROP DATABASE IF EXISTS \"" + dbName + "\" WITH (FORCE)");
			statement.execute("CREATE DATABASE \"" + dbName + "\"");
		}

		Path sqlFile = Paths.get("stubs", "sql", "clarity.sql");
		if (Files.exists(sqlFile)) {
			try (Connection conn = DriverManager.getConnection(url(dbName), user, password); Statement statement = conn.createStatement()) {
				// The whole file is sent as one statement string. DriverManager connections start
				// in auto-commit mode, so no explicit commit follows.
				statement.execute(Files.readString(sqlFile));
			} catch (IOException e) {
				throw new SQLException("Unable to read " + sqlFile.toAbsolutePath(), e);
			}
		}

		System.setProperty("clarity.db.url", url(dbName));
		// Set last, so if any step above throws, the next call runs the whole setup again.
		prepared = true;
	}
}
