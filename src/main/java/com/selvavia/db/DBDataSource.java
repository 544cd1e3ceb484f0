package com.selvavia.db;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.SQLException;

/**
 * A utility class for providing access to a data source configured with a pool
 * of connections
 * 
 *
 */
public class DBDataSource extends HikariDataSource {

	/**
	 * Constructor with default pool size (2)
	 * 
	 * @param dbVendor
	 * @param host
	 * @param port
	 * @param dbName
	 * @param user
	 * @param pass
	 * @throws SQLException
	 */
	public DBDataSource(DBConnection.DBVendor dbVendor, String host, String port, String dbName, String user, String pass) throws SQLException {
		initalizePool(dbVendor, host, port, dbName, user, pass, 2, null);
	}

	/**
	 * Constructor with a custom maximum pool size
	 * 
	 * @param dbVendor
	 * @param host
	 * @param port
	 * @param dbName
	 * @param user
	 * @param pass
	 * @param maxSize
	 * @throws SQLException
	 */
	public DBDataSource(DBConnection.DBVendor dbVendor, String host, String port, String dbName, String user, String pass, int maxSize) throws SQLException {
		initalizePool(dbVendor, host, port, dbName, user, pass, maxSize, null);
	}

	/**
	 * Constructor with a custom maximum pool size and schema
	 * 
	 * @param dbVendor
	 * @param host
	 * @param port
	 * @param dbName
	 * @param user
	 * @param pass
	 * @param maxSize
	 * @param schema (ignored if null or empty)
	 * @throws SQLException
	 */
	public DBDataSource(DBConnection.DBVendor dbVendor, String host, String port, String dbName, String user, String pass, int maxSize, String schema) throws SQLException {
		initalizePool(dbVendor, host, port, dbName, user, pass, maxSize, schema);
	}

	/**
	 * Initializes the database connection pool so you can pre-emptively fail if an error exists
	 * @param dbVendor
	 * @param host
	 * @param port
	 * @param dbName
	 * @param user
	 * @param pass
	 * @param maxSize
	 * @param schema
	 * @throws SQLException
	 */
	private void initalizePool(DBConnection.DBVendor dbVendor, String host, String port, String dbName, String user, String pass, int maxSize, String schema) throws SQLException {
		try {

			switch (dbVendor) {
			case ORA:
				this.setDriverClassName("oracle.jdbc.OracleDriver");
				this.setJdbcUrl("jdbc:oracle:thin:@" + host + ":" + port + ":" + dbName);
				break;

			case MSSQL:
				this.setDriverClassName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
				this.setJdbcUrl("jdbc:sqlserver://" + host + ":" + port + ";database=" + dbName);
				break;

			case PG:
				this.setDriverClassName("org.postgresql.Driver");
				this.setJdbcUrl("jdbc:postgresql://" + host + ":" + port + "/" + dbName + (schema == null || schema.length() == 0 ? "" : "?currentSchema=" + schema));
				break;

			default:
				throw new SQLException("Vendor is not supported " + dbVendor.toString());
			}

			// Common
			this.setUsername(user);
			this.setPassword(pass);
			this.setMaximumPoolSize(maxSize);
			this.setAutoCommit(false);

			if (schema != null && schema.length() > 0) {
				this.setSchema(schema);
			}

			// Tuning
			this.addDataSourceProperty("cachePrepStmts", "true");
			this.addDataSourceProperty("prepStmtCacheSize", "100");
			this.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

		} catch (Exception ex) {
			throw new SQLException("Unable to establish the data source. " + ex.getMessage(), ex);
		}
	}

	/**
	 * Gets the next available Database Connection in the connection pool
	 * 
	 * @return DBConnection next in pool
	 * @throws SQLException
	 */
	public DBConnection getDBConnection() throws SQLException {
		return DBConnection.getDBConnection(this.getConnection());
	}

	/**
	 * Gets the next available Database Connection in the connection pool using new credentials

	 * @param user
	 * @param pass
	 * 
	 * @return DBConnection next in pool
	 * @throws SQLException
	 */
	public DBConnection getDBConnection(String user, String pass) throws SQLException {
		return DBConnection.getDBConnection(this.getConnection(user, pass));
	}

	/**
	 * Validates the datasource by verifying you can actually use it
	 * @throws SQLException 
	 */
	public void establishConnections() throws SQLException {
		DBConnection dbConn = null;

		try {
			dbConn = this.getDBConnection();
		} finally {
			if (dbConn != null)
				dbConn.close();
		}
	}
}
