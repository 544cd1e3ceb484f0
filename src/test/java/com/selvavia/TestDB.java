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

/**
 * Test helper: connections to the PostgreSQL test database (settings
 * test.db.host / TEST_DB_HOST, test.db.port / TEST_DB_PORT, test.db.name /
 * TEST_DB_NAME; user postgres, no password). Once per JVM it creates the
 * database if missing, loads stubs/sql/clarity.sql if present and points the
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

	private TestDB() {
	}

	private static String setting(String property, String variable, String defaultValue) {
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

	private static synchronized void prepare() throws SQLException {
		if (prepared) return;

		try (Connection conn = DriverManager.getConnection(url("postgres"), user, password);
				PreparedStatement pSQL = conn.prepareStatement("SELECT 1 FROM PG_DATABASE WHERE DATNAME = ?")) {
			pSQL.setString(1, dbName);
			try (ResultSet rs = pSQL.executeQuery(); Statement statement = conn.createStatement()) {
				if (!rs.next()) statement.execute("CREATE DATABASE \"" + dbName + "\"");
			}
		}

		Path sqlFile = Paths.get("stubs", "sql", "clarity.sql");
		if (Files.exists(sqlFile)) {
			try (Connection conn = DriverManager.getConnection(url(dbName), user, password); Statement statement = conn.createStatement()) {
				statement.execute(Files.readString(sqlFile));
			} catch (IOException e) {
				throw new SQLException("Unable to read " + sqlFile.toAbsolutePath(), e);
			}
		}

		System.setProperty("clarity.db.url", url(dbName));
		prepared = true;
	}
}
