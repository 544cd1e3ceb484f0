package com.selvavia.db;

import com.niku.union.config.properties.types.DbVendorType;
import com.niku.union.gel.GELContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;

/**
 * This extension of the DBConnection class enables access and services to an
 * Oracle database
 * 
 */

public class DBConnectionORA extends DBConnection {

	/**
	 * The constructor to create an Oracle DB Connection from the address and
	 * credentials
	 * 
	 * @param host
	 *            The host to connect to
	 * @param port
	 *            The database connection port
	 * @param dbName
	 *            The database SID or service name
	 * @param user
	 *            The database user
	 * @param password
	 *            The database password
	 */
	public DBConnectionORA(String host, String port, String dbName, String user, String password) throws SQLException {
		try {
			Connection dbConn = null;
			Class.forName("oracle.jdbc.driver.OracleDriver");

			try {
				dbConn = DriverManager.getConnection("jdbc:oracle:thin:@" + host + ":" + port + ":" + dbName, user,
						password);
			} catch (Exception e) {
				try {
					dbConn = DriverManager.getConnection("jdbc:oracle:thin:@" + host + ":" + port + "/" + dbName, user,
							password);
				} catch (Exception e2) {
					throw new SQLException(e2);
				}
			}

			if (dbConn != null) {
				this.connection = dbConn;
				this.connection.setAutoCommit(false);
				this.dbVendor = DBVendor.ORA;
			} else {
				throw new SQLException("Unable to connect to the database");
			}
		} catch (ClassNotFoundException cnfe) {
			throw new SQLException("Unable to load the Oracle driver", cnfe);
		}
	}

	/**
	 * The constructor to create a ORACLE DB Connection from another SQL
	 * connection
	 * 
	 * @param connection
	 * @throws SQLException
	 */
	public DBConnectionORA(Connection connection) throws SQLException {
		super(connection);

		String dbProduct = connection.getMetaData().getDatabaseProductName();

		if (dbProduct.equalsIgnoreCase("Oracle")) {
			this.dbVendor = DBVendor.ORA;
		} else {
			throw new SQLException("Cannot create an Oracle DB Connection with a " + dbProduct + " connection");
		}
	}

	/**
	 * The constructor to create a ORACLE DB Connection from a GEL context
	 * 
	 * @param gelContext
	 * @throws SQLException
	 */
	public DBConnectionORA(GELContext gelContext) throws SQLException {
		super(gelContext);

		DbVendorType dbVendorType = gelContext.getDbVendorType();

		if (dbVendorType.equals(DbVendorType.ORACLE)) {
			this.dbVendor = DBVendor.ORA;
		} else {
			throw new SQLException("Cannot create an Oracle DB Connection with a " + dbVendorType.toString()
					+ " connection");
		}
	}
	
	/**
	 * The constructor to create an Oracle DB Connection from a tnsnames.ora entry
	 * 
	 * @param tnsEntry
	 * @param dbUser
	 * @param dbPass
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	public DBConnectionORA(String tnsEntry, String dbUser, String dbPass) throws SQLException, ClassNotFoundException {
		Connection dbConn = null;
		
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
			
			dbConn = DriverManager.getConnection("jdbc:oracle:thin:@" + tnsEntry, dbUser, dbPass);
		} catch (SQLException sqle) {
			throw new SQLException("Unable to connect to the Oracle DB using a TNS Names Entry", sqle);
		}

		if (dbConn != null) {
			this.connection = dbConn;
			this.connection.setAutoCommit(false);
			this.dbVendor = DBVendor.ORA;
		} else {
			throw new SQLException("Unable to connect to the database");
		}
	}

	@Override
	protected String getAutoNumSQL() {
		String sql = "CALL CMN_AUTONUM_GET_NEXT_SP(?, ?, ?, NULL, NULL, NULL, 0, ?)";
		return sql;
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
		return "SYSDATE";
	}

	@Override
	protected String getTableExistsSQL(String tableName) {
		String sql = "SELECT CASE WHEN COUNT(*) = 1 THEN 1 ELSE 0 END TABLE_EXISTS " + "FROM USER_TABLES "
				+ "WHERE UPPER(TABLE_NAME) = UPPER(?)";
		return sql;
	}

	@Override
	protected String getDropTableSQL(String tableName) {
		String sql = "DROP TABLE " + tableName + " CASCADE CONSTRAINTS PURGE";
		return sql;
	}

	@Override
	protected String getIndexExistsSQL(String indexName) {
		String sql = "SELECT CASE WHEN COUNT(*) = 1 THEN 1 ELSE 0 END INDEX_EXISTS " + "FROM USER_INDEXES "
				+ "WHERE UPPER(INDEX_NAME) = UPPER(?)";
		return sql;
	}


	/**
	 * Sets the DB Activity Monitor
	 * 
	 * @param actionName
	 * @throws SQLException 
	 */
	@Override
	public void setDbActivityMonitor(String actionName) throws SQLException, SQLClientInfoException {
		DBCallableStatement pSQL = null;

		try {
			pSQL = this.prepareCall("CALL DBMS_APPLICATION_INFO.SET_CLIENT_INFO(?)");

			pSQL.setParam(1, actionName);

			pSQL.executeUpdate();

		} catch (SQLException e) {
			throw new SQLException("Unable to set the client action --> " + e.getMessage(), e);
		} finally {
			if (pSQL != null)
				pSQL.close();
		}
	}
}
