package com.selvavia.db;

import com.niku.union.config.properties.types.DbVendorType;
import com.niku.union.gel.GELContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBConnectionMSSQL extends DBConnection {

	/**
	 * The constructor to create a SQL Server DB Connection from the address and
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
	public DBConnectionMSSQL(String host, String port, String dbName,
			String user, String password) throws SQLException {
		try {
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			Connection dbConn = DriverManager.getConnection( "jdbc:sqlserver://" + host + ":" + port + ";database=" + dbName, user, password);
			
			if( dbConn != null ) {
				this.connection = dbConn;
				this.connection.setAutoCommit( false );
				this.dbVendor = DBVendor.MSSQL;
			} else {
				throw new SQLException("Unable to connect to MSSQL database");
			}
		} catch (ClassNotFoundException e) {
			throw new SQLException("Unable to load the MSSQL driver" ,e);
		}
	}

	/**
	 * The constructor to create a MSSQL DB Connection from another SQL
	 * connection
	 * 
	 * @param connection
	 * @throws SQLException
	 */
	public DBConnectionMSSQL(Connection connection) throws SQLException {
		super(connection);

		String dbProduct = connection.getMetaData()
				.getDatabaseProductName();

		if (dbProduct.equalsIgnoreCase("MSSQL")
				|| dbProduct.equalsIgnoreCase("MICROSOFT SQL SERVER")) {
			this.dbVendor = DBVendor.MSSQL;
		} else {
			throw new SQLException("Cannot create a MSSQL DB Connection with a "
					+ dbProduct + " connection");
		}
	}

	/**
	 * The constructor to create a MSSQL DB Connection from a GEL context
	 * 
	 * @param gelContext
	 * @throws SQLException
	 */
	public DBConnectionMSSQL(GELContext gelContext) throws SQLException {
		super(gelContext);

		DbVendorType dbVendorType = gelContext.getDbVendorType();

		if (dbVendorType.equals(DbVendorType.MSSQL)) {
			this.dbVendor = DBVendor.MSSQL;
		} else {
			throw new SQLException(
					"Cannot create a MSSQL DB Connection with a "
							+ dbVendorType.toString() + " connection");
		}
	}
	
	/**
	 * The constructor to create a SQL Server DB Connection from a server and instance name 
	 * using the user credentials of the logged in windows user
	 * 
	 * @param dbHost
	 * @param dbPort
	 * @param dbName
	 * @throws ClassNotFoundException 
	 * @throws SQLException 
	 */
	public DBConnectionMSSQL(String dbHost, String dbPort, String dbName) throws ClassNotFoundException, SQLException {
		Connection dbConn = null;
		
		try {
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			dbConn = DriverManager.getConnection("jdbc:sqlserver://" + dbHost + ":" + dbPort + ";database=" + dbName + ";integratedSecurity=true");
		} catch (Exception e) {
			throw new SQLException(e);
		}

		if (dbConn != null) {
			this.connection = dbConn;
			this.connection.setAutoCommit(false);
			this.dbVendor = DBVendor.MSSQL;
		} else {
			throw new SQLException("Unable to connect to MSSQL DB with Windows authentication");
		}
	}

	@Override
	protected String getAutoNumSQL() {
		String sql = "{CALL CMN_AUTONUM_GET_NEXT_SP(?, ?, ?, NULL, NULL, NULL, 0, ?)}";
		return sql;
	}

	@Override
	protected String getNextIDSQL() {
		String sql = "{CALL CMN_ID_SP(?, ?, ?)}";
		return sql;
	}

	@Override
	public String getConcatOperator() {
		return "+";
	}

	@Override
	public String getCarriageReturn() {
		return "CHAR(10) + CHAR(13)";
	}

	@Override
	public String getCurrentDateFunction() {
		return "GETDATE()";
	}

	@Override
	protected String getTableExistsSQL(String tableName) {
		String sql = "SELECT CASE WHEN COUNT(*) = 1 THEN 1 ELSE 0 END TABLE_EXISTS " + "FROM INFORMATION_SCHEMA.TABLES "
				+ "WHERE TABLE_TYPE='BASE TABLE' AND UPPER(TABLE_NAME) = ?";
		return sql;
	}

	@Override
	protected String getIndexExistsSQL(String indexName) {
		String sql = "SELECT CASE WHEN COUNT(*) = 1 THEN 1 ELSE 0 END INDEX_EXISTS " + "FROM SYS.INDEXES "
				+ "WHERE UPPER(NAME) = UPPER(?)";
		return sql;
	}

	@Override
	public void setDbActivityMonitor(String actionName) {
	// do nothing
	}
}
