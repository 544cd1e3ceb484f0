package com.selvavia.db;

import com.niku.union.config.properties.types.DbVendorType;
import com.niku.union.gel.GELContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;

/**
 * This extension of the DBConnection class enables access and services to a
 * PostgreSQL database
 * 
 */

public class DBConnectionPG extends DBConnection {

	/**
	 * The constructor to create a PostgreSQL DB Connection from the address and
	 * credentials
	 * 
	 * @param host
	 *            The host to connect to
	 * @param port
	 *            The database connection port
	 * @param dbName
	 *            The database name
	 * @param user
	 *            The database user
	 * @param password
	 *            The database password
	 */
	public DBConnectionPG(String host, String port, String dbName, String user, String password) throws SQLException {
		try {
			Class.forName("org.postgresql.Driver");

			// autosave=always makes the PostgreSQL driver set a savepoint before each statement.
			// With autocommit off, a failed statement then rolls back only itself and the open
			// transaction stays usable.
			Connection dbConn = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/" + dbName + "?autosave=always", user, password);

			if (dbConn != null) {
				this.connection = dbConn;
				// With autocommit off, callers must commit or roll back themselves.
				this.connection.setAutoCommit(false);
				this.dbVendor = DBVendor.PG;
			} else {
				throw new SQLException("Unable to connect to Postgres database");
			}
		} catch (ClassNotFoundException e) {
			throw new SQLException("Unable to load the Postgres driver", e);
		}
	};

	/**
	 * The constructor to create a PostgreSQL DB Connection from the address and
	 * credentials using a non-public schema
	 * 
	 * @param host
	 *            The host to connect to
	 * @param port
	 *            The database connection port
	 * @param dbName
	 *            The database name
	 * @param user
	 *            The database user
	 * @param password
	 *            The database password
	 * @param schemaName
	 *            The non-public schema where the tables exist
	 */
	public DBConnectionPG(String host, String port, String dbName, String user, String password, String schemaName) throws SQLException {

		try {
			Class.forName("org.postgresql.Driver");

			// currentSchema makes unqualified table names resolve in schemaName. Autosave is set
			// as in the other constructor.
			Connection dbConn = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/" + dbName + "?currentSchema=" + schemaName + "&autosave=always", user, password);

			if (dbConn != null) {
				this.connection = dbConn;
				this.connection.setAutoCommit(false);
				this.dbVendor = DBVendor.PG;
			} else {
				throw new SQLException("Unable to connect to Postgres database");
			}
		} catch (ClassNotFoundException e) {
			throw new SQLException("Unable to load the Postgres driver", e);
		}
	};

	/**
	 * The constructor to create a Postgresql DB Connection from another SQL
	 * connection
	 * 
	 * @param connection
	 * @throws SQLException
	 */
	public DBConnectionPG(Connection connection) throws SQLException {
		super(connection);

		String dbProduct = connection.getMetaData().getDatabaseProductName();

		// Any product other than PostgreSQL is rejected, but only after the superclass constructor
		// has run.
		if (dbProduct.equalsIgnoreCase("PostgreSQL")) {
			this.dbVendor = DBVendor.PG;
		} else {
			throw new SQLException("Cannot create a Postgres DB Connection with a " + dbProduct + " connection");
		}
	}

	/**
	 * The constructor to create a Postgres DB Connection from a GEL context
	 * 
	 * @param gelContext
	 * @throws SQLException
	 */
	public DBConnectionPG(GELContext gelContext) throws SQLException {
		super(gelContext);

		DbVendorType dbVendorType = gelContext.getDbVendorType();

		// This compares the vendor type's string form exactly, so the case must match.
		if (dbVendorType.toString().equals("postgres")) {
			this.connection = gelContext.getConnection();
			this.connection.setAutoCommit(false);
			// This connection is not built from a URL, so autosave is set on the unwrapped driver
			// connection instead. Unwrap throws SQLException if the connection is not backed by
			// the PostgreSQL driver.
			this.connection.unwrap(org.postgresql.PGConnection.class).setAutosave(org.postgresql.jdbc.AutoSave.ALWAYS);
			this.dbVendor = DBVendor.PG;
		} else {
			throw new SQLException("Cannot create a Postgres DB Connection with a " + dbVendorType.toString() + " connection");
		}
	}

	/**
	 * Retrieves the next free AUTO Number including the next number to use and
	 * any prefixes
	 * 
	 * @param object
	 * @param attribute
	 * @param partition
	 * @return the next auto-number code
	 */
	@Override
	protected String getNextAutoNumSP(String object, String attribute, String partition) throws SQLException {
		DBPreparedStatement pSQL = null;
		DBResultSet rs = null;
		try {
			pSQL = this.prepareStatement(getAutoNumSQL());

			pSQL.setParam(1, object);
			pSQL.setParam(2, attribute);
			pSQL.setParam(3, partition);
			pSQL.setParam(4, "bogusvalue");

			rs = pSQL.executeQuery();

			// If no row comes back, reading column 1 fails, and that failure is rewrapped below.
			rs.next();

			String code = rs.getString(1);

			return code;
		} catch (SQLException e) {
			// The original exception stays as the cause and its message is kept after the prefix.
			throw new SQLException("Unable to get next auto-number --> " + e.getMessage(), e);
		} finally {
			if (pSQL != null)
				pSQL.close();
		}
	}

	@Override
	protected String getAutoNumSQL() {
		String sql = "CALL CMN_AUTONUM_GET_NEXT_SP(?, ?, ?, NULL, NULL, NULL, 0, ?)";
		return sql;
	}

	/**
	 * Retrieves the next free value(s) in the specified ID stream
	 * 
	 * @param tableName
	 * @param cacheSize
	 * @return the next database ID or the lowest ID of the block of cache IDs
	 * @throws SQLException 
	 */
	@Override
	protected Long getNextIDSP(String tableName, int cacheSize) throws SQLException {
		DBPreparedStatement pSQL = null;
		DBResultSet rs = null;
		try {
			pSQL = this.prepareStatement(getNextIDSQL());

			pSQL.setParam(1, tableName);
			pSQL.setParam(2, -99);
			pSQL.setParam(3, cacheSize);

			rs = pSQL.executeQuery();

			rs.next();

			return rs.getLong(1);
		} catch (SQLException e) {
			throw new SQLException("Unable to get next database id --> " + e.getMessage(), e);
		} finally {
			if (rs != null) rs.close();
			if (pSQL != null) pSQL.close();
		}
	}

	@Override
	protected String getNextIDSQL() {
		String sql = "CALL CMN_ID_SP(?, ?, ?)";
		return sql;
	}

	@Override
	public String getConcatOperator() {
		return "||";
	}

	@Override
	public String getCarriageReturn() {
		return "CHR(10) || CHR(13)";
	}

	@Override
	public String getCurrentDateFunction() {
		return "NOW()";
	}

	@Override
	protected String getTableExistsSQL(String tableName) {
		// Matching is case-insensitive and spans all schemas. The query returns 1 only when
		// exactly one table matches, so a name found in two schemas yields 0.
		String sql = "SELECT CASE WHEN COUNT(*) = 1 THEN 1 ELSE 0 END TABLE_EXISTS " + "FROM INFORMATION_SCHEMA.TABLES " + "WHERE TABLE_TYPE='BASE TABLE' "
				+ "AND UPPER(TABLE_NAME) = UPPER(?)";
		return sql;
	}

	@Override
	protected String getDropTableSQL(String tableName) {
		// CASCADE also drops dependent objects such as views and foreign-key constraints.
		String sql = "DROP TABLE " + tableName + " CASCADE";
		return sql;
	}

	@Override
	protected String getIndexExistsSQL(String indexName) {
		// Same rule as the table check: 1 only when exactly one index name matches,
		// case-insensitively, in any schema.
		String sql = "SELECT CASE WHEN COUNT(*) = 1 THEN 1 ELSE 0 END INDEX_EXISTS " + "FROM PG_CLASS I " + "JOIN PG_INDEX IX "
				+ "ON I.OID = IX.INDEXRELID " + "WHERE UPPER(I.RELNAME) = UPPER(?)";
		return sql;
	}

	/**
	 * Sets the DB Activity Monitor
	 * 
	 * @param actionName
	 * @throws SQLException 
	 * @throws SQLClientInfoException 
	 */
	@Override
	public void setDbActivityMonitor(String actionName) throws SQLException, SQLClientInfoException {
		// ApplicationName is what PostgreSQL reports for this session in pg_stat_activity.
		this.setClientInfo("ApplicationName", actionName);
	}
}
