/*
 * Wraps a JDBC Connection and picks a vendor subclass either from the database product name in the
 * driver metadata or from a GEL context's vendor type. The single-argument prepareStatement and
 * prepareCall return this package's wrapper statements. Query text is fetched by id, and
 * optionally by vendor, from an XML query file, and IDs and auto-numbers are reserved through
 * procedure calls whose text each subclass supplies. The other Connection methods pass straight
 * through to the wrapped connection. No shown code here assigns dbVendor, so vendor-specific
 * queries and the flag for named statements depend on a subclass setting it.
 */
package com.selvavia.db;

import com.niku.union.config.properties.types.DbVendorType;
import com.niku.union.gel.GELContext;
import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A JDBC connection wrapper giving vendor independent access to the Clarity
 * database: typed statements, queries by ID from an XML query file and
 * Clarity IDs / auto-numbers. Subclasses supply the vendor specific SQL.
 * 
 */

public abstract class DBConnection implements Connection {

	/** The database vendors */
	public enum DBVendor {
		/**
		 * getQueryText puts these constant names into the XPath through string concatenation, so
		 * the vendor attribute in a query file has to match them exactly. Renaming a constant
		 * would stop its vendor queries from being found.
		 */
		ORA, MSSQL, PG
	}

	/** The curves held in a PVDictionary blob, by their dictionary key */
	public enum CurveType {
		/**
		 * getKey returns the string given here. The enum is otherwise not used in the code shown.
		 */
		ESTIMATES("prEstCurve");

		private final String key;

		private CurveType(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	/**
	 * The target of every delegated method. The no-argument constructor leaves it null until a
	 * subclass assigns it, and until then any delegated call throws NullPointerException.
	 */
	protected Connection connection;
	protected DBVendor dbVendor;

	protected DBConnection() {
	}

	protected DBConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * The connection is taken from the context once, at construction. The wrapper keeps using that
	 * object even if the context later hands out another one.
	 */
	protected DBConnection(GELContext gelContext) {
		this.connection = gelContext.getConnection();
	}

	/**
	 * Creates the DB Connection of the connection's vendor
	 * 
	 * @param connection
	 * @return the vendor specific DB Connection
	 * @throws SQLException
	 */
	public static DBConnection getDBConnection(Connection connection) throws SQLException {
		// The product name comes from the driver's metadata and is compared case-insensitively
		// against the supported names below.
		String dbProduct = connection.getMetaData().getDatabaseProductName();

		if (dbProduct.equalsIgnoreCase("Oracle"))
			return new DBConnectionORA(connection);
		if (dbProduct.equalsIgnoreCase("PostgreSQL"))
			return new DBConnectionPG(connection);
		// Two spellings are accepted for the same subclass.
		if (dbProduct.equalsIgnoreCase("MSSQL") || dbProduct.equalsIgnoreCase("Microsoft SQL Server"))
			return new DBConnectionMSSQL(connection);
		// Any other product name is rejected, with no default vendor.
		throw new SQLException("Unsupported database: " + dbProduct);
	}

	/**
	 * Creates the DB Connection of the GEL context's vendor
	 * 
	 * @param gelContext
	 * @return the vendor specific DB Connection
	 * @throws SQLException
	 */
	public static DBConnection getDBConnection(GELContext gelContext) throws SQLException {
		DbVendorType dbVendorType = gelContext.getDbVendorType();

		// The first two vendors are matched against DbVendorType constants. A null vendor type
		// from the context would throw NullPointerException here.
		if (dbVendorType.equals(DbVendorType.ORACLE))
			return new DBConnectionORA(gelContext);
		if (dbVendorType.equals(DbVendorType.MSSQL))
			return new DBConnectionMSSQL(gelContext);
		// This vendor is matched by the type's string form, compared case-sensitively to
		// "postgres".
		if (dbVendorType.toString().equals("postgres"))
			return new DBConnectionPG(gelContext);
		throw new SQLException("Unsupported database vendor: " + dbVendorType);
	}

	public DBVendor getDBVendor() {
		return dbVendor;
	}

	@Override
	public DBPreparedStatement prepareStatement(String sql) throws SQLException {
		return new DBPreparedStatement(connection.prepareStatement(sql));
	}

	@Override
	public DBCallableStatement prepareCall(String sql) throws SQLException {
		return new DBCallableStatement(connection.prepareCall(sql));
	}

	/**
	 * Prepares SQL with ${name} parameters
	 * 
	 * @param sql
	 * @return the named prepared statement
	 * @throws SQLException
	 */
	public DBNamedPreparedStatement prepareNamedStatement(String sql) throws SQLException {
		// The boolean is true only when dbVendor is PG. It is false when dbVendor is null.
		return new DBNamedPreparedStatement(connection, sql, dbVendor == DBVendor.PG);
	}

	/**
	 * Gets the text of a query from an XML query file:
	 * &lt;queries&gt;&lt;query id="ID" [vendor="ORA|MSSQL|PG"]&gt;SQL&lt;/query&gt;&lt;/queries&gt;
	 * 
	 * @param queryFile
	 * @param queryID
	 * @param vendorSpecific
	 *            true for the variant of this connection's vendor, false for the generic text
	 * @return the SQL text
	 * @throws SQLException
	 *             if the query is not found
	 */
	public String getQueryText(XmlFile queryFile, String queryID, boolean vendorSpecific) throws SQLException {
		// With queryID "Q1" and vendorSpecific true on an ORA connection, this builds
		// //query[@id='Q1' and @vendor='ORA']. With false it builds //query[@id='Q1' and
		// not(@vendor)], so a generic lookup never returns a vendor variant.
		String xPath = "//query[@id='" + queryID + "' and " + (vendorSpecific ? "@vendor='" + dbVendor + "'" : "not(@vendor)") + "]";
		String sql;

		try {
			sql = queryFile.getValue(xPath);
		} catch (XmlFileException e) {
			// The file error is rethrown as SQLException so that callers handle a single exception
			// type, and the original is kept as the cause.
			throw new SQLException("Unable to read query " + queryID + ". " + e.getMessage(), e);
		}

		// Blank text is treated the same as a missing query. For a vendor-specific lookup the
		// vendor is added to the message.
		if (sql == null || sql.trim().isEmpty())
			throw new SQLException("Query not found: " + queryID + (vendorSpecific ? " (" + dbVendor + ")" : ""));
		return sql.trim();
	}

	/**
	 * Runs a query of an XML query file as an update and commits
	 * 
	 * @param queryFile
	 * @param queryID
	 * @param vendorSpecific
	 * @return the number of records updated
	 * @throws SQLException
	 */
	public int executeDML(XmlFile queryFile, String queryID, boolean vendorSpecific) throws SQLException {
		// Try-with-resources closes the statement even when the update or the query lookup fails.
		try (Statement statement = connection.createStatement()) {
			int count = statement.executeUpdate(getQueryText(queryFile, queryID, vendorSpecific));

			// The commit happens only when auto-commit is off. It commits everything pending on
			// this connection, not just this update. A failed update is not rolled back here.
			if (!connection.getAutoCommit())
				connection.commit();
			return count;
		}
	}

	public long getNextID(String tableName) throws SQLException {
		// Reserves a single ID, so the returned value is the only one reserved.
		return getNextID(tableName, 1);
	}

	/**
	 * Reserves cacheSize IDs of the table's ID stream
	 * 
	 * @param tableName
	 * @param cacheSize
	 * @return the first reserved ID
	 * @throws SQLException
	 */
	public long getNextID(String tableName, int cacheSize) throws SQLException {
		return getNextIDSP(tableName, cacheSize);
	}

	public String getNextAutoNum(String object, String attribute, String partition) throws SQLException {
		return getNextAutoNumSP(object, attribute, partition);
	}

	public boolean tableExists(String tableName) throws SQLException {
		try (DBPreparedStatement pSQL = prepareStatement(getTableExistsSQL(tableName))) {
			// The subclass SQL must take the upper-cased table name as its first parameter.
			pSQL.setParam(1, tableName.toUpperCase());

			try (DBResultSet rs = pSQL.executeQuery()) {
				// An empty result gives false because of the short-circuit. Otherwise the
				// TABLE_EXISTS column of the first row must equal 1.
				return rs.next() && rs.getInt("TABLE_EXISTS") == 1;
			}
		}
	}

	/**
	 * Calls the next ID procedure: 1 table name, 2 new ID (out), 3 cache size
	 */
	protected Long getNextIDSP(String tableName, int cacheSize) throws SQLException {
		// The subclass call text must declare its parameters in the order bound here, because they
		// are set by position.
		try (DBCallableStatement cSQL = prepareCall(getNextIDSQL())) {
			cSQL.setParam(1, tableName);
			// The output has to be registered before execute, or getLong(2) cannot read it.
			cSQL.registerOutParameter(2, Types.NUMERIC);
			cSQL.setParam(3, cacheSize);
			cSQL.execute();
			// Under JDBC, a NULL output comes back as 0 rather than null.
			return cSQL.getLong(2);
		}
	}

	/**
	 * Calls the auto-number procedure: 1 object, 2 attribute, 3 partition, 4 code (out)
	 */
	protected String getNextAutoNumSP(String object, String attribute, String partition) throws SQLException {
		try (DBCallableStatement cSQL = prepareCall(getAutoNumSQL())) {
			cSQL.setParam(1, object);
			cSQL.setParam(2, attribute);
			cSQL.setParam(3, partition);
			// The code comes back as text at position 4, after the three input parameters.
			cSQL.registerOutParameter(4, Types.VARCHAR);
			cSQL.execute();
			return cSQL.getString(4);
		}
	}

	/**
	 * Builds a plain DROP TABLE with no schema prefix or existence check. Subclasses can override
	 * it.
	 */
	protected String getDropTableSQL(String tableName) {
		return "DROP TABLE " + tableName;
	}

	/**
	 * Each vendor subclass supplies its own SQL text or function for the abstract members below.
	 * getAutoNumSQL and getNextIDSQL must fit the parameter orders used by the two procedure
	 * helpers above.
	 */
	protected abstract String getAutoNumSQL();

	protected abstract String getNextIDSQL();

	public abstract String getConcatOperator();

	public abstract String getCarriageReturn();

	public abstract String getCurrentDateFunction();

	protected abstract String getTableExistsSQL(String tableName);

	protected abstract String getIndexExistsSQL(String indexName);

	public abstract void setDbActivityMonitor(String actionName) throws SQLException;

	// java.sql.Connection delegation
	@Override public void abort(Executor a) throws SQLException { connection.abort(a); }
	@Override public void clearWarnings() throws SQLException { connection.clearWarnings(); }
	/**
	 * Closes the wrapped driver connection. Statements created from it can no longer be used.
	 */
	@Override public void close() throws SQLException { connection.close(); }
	@Override public void commit() throws SQLException { connection.commit(); }
	@Override public Array createArrayOf(String a, Object[] b) throws SQLException { return connection.createArrayOf(a, b); }
	@Override public Blob createBlob() throws SQLException { return connection.createBlob(); }
	@Override public Clob createClob() throws SQLException { return connection.createClob(); }
	@Override public NClob createNClob() throws SQLException { return connection.createNClob(); }
	@Override public SQLXML createSQLXML() throws SQLException { return connection.createSQLXML(); }
	@Override public Statement createStatement() throws SQLException { return connection.createStatement(); }
	@Override public Statement createStatement(int a, int b, int c) throws SQLException { return connection.createStatement(a, b, c); }
	@Override public Statement createStatement(int a, int b) throws SQLException { return connection.createStatement(a, b); }
	@Override public Struct createStruct(String a, Object[] b) throws SQLException { return connection.createStruct(a, b); }
	@Override public boolean getAutoCommit() throws SQLException { return connection.getAutoCommit(); }
	@Override public String getCatalog() throws SQLException { return connection.getCatalog(); }
	@Override public Properties getClientInfo() throws SQLException { return connection.getClientInfo(); }
	@Override public String getClientInfo(String a) throws SQLException { return connection.getClientInfo(a); }
	@Override public int getHoldability() throws SQLException { return connection.getHoldability(); }
	@Override public DatabaseMetaData getMetaData() throws SQLException { return connection.getMetaData(); }
	@Override public int getNetworkTimeout() throws SQLException { return connection.getNetworkTimeout(); }
	@Override public String getSchema() throws SQLException { return connection.getSchema(); }
	@Override public int getTransactionIsolation() throws SQLException { return connection.getTransactionIsolation(); }
	@Override public Map<String, Class<?>> getTypeMap() throws SQLException { return connection.getTypeMap(); }
	@Override public SQLWarning getWarnings() throws SQLException { return connection.getWarnings(); }
	@Override public boolean isClosed() throws SQLException { return connection.isClosed(); }
	@Override public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
	@Override public boolean isValid(int a) throws SQLException { return connection.isValid(a); }
	@Override public boolean isWrapperFor(Class<?> a) throws SQLException { return connection.isWrapperFor(a); }
	@Override public String nativeSQL(String a) throws SQLException { return connection.nativeSQL(a); }
	/**
	 * These extended overloads return the driver's raw statements, not the package wrappers.
	 */
	@Override public CallableStatement prepareCall(String a, int b, int c, int d) throws SQLException { return connection.prepareCall(a, b, c, d); }
	@Override public CallableStatement prepareCall(String a, int b, int c) throws SQLException { return connection.prepareCall(a, b, c); }
	@Override public PreparedStatement prepareStatement(String a, int[] b) throws SQLException { return connection.prepareStatement(a, b); }
	@Override public PreparedStatement prepareStatement(String a, String[] b) throws SQLException { return connection.prepareStatement(a, b); }
	@Override public PreparedStatement prepareStatement(String a, int b, int c, int d) throws SQLException { return connection.prepareStatement(a, b, c, d); }
	@Override public PreparedStatement prepareStatement(String a, int b, int c) throws SQLException { return connection.prepareStatement(a, b, c); }
	@Override public PreparedStatement prepareStatement(String a, int b) throws SQLException { return connection.prepareStatement(a, b); }
	@Override public void releaseSavepoint(Savepoint a) throws SQLException { connection.releaseSavepoint(a); }
	@Override public void rollback() throws SQLException { connection.rollback(); }
	@Override public void rollback(Savepoint a) throws SQLException { connection.rollback(a); }
	@Override public void setAutoCommit(boolean a) throws SQLException { connection.setAutoCommit(a); }
	@Override public void setCatalog(String a) throws SQLException { connection.setCatalog(a); }
	/**
	 * The signature follows Connection, which declares SQLClientInfoException for both
	 * setClientInfo forms.
	 */
	@Override public void setClientInfo(String a, String b) throws SQLClientInfoException { connection.setClientInfo(a, b); }
	@Override public void setClientInfo(Properties a) throws SQLClientInfoException { connection.setClientInfo(a); }
	@Override public void setHoldability(int a) throws SQLException { connection.setHoldability(a); }
	@Override public void setNetworkTimeout(Executor a, int b) throws SQLException { connection.setNetworkTimeout(a, b); }
	@Override public void setReadOnly(boolean a) throws SQLException { connection.setReadOnly(a); }
	@Override public Savepoint setSavepoint() throws SQLException { return connection.setSavepoint(); }
	@Override public Savepoint setSavepoint(String a) throws SQLException { return connection.setSavepoint(a); }
	@Override public void setSchema(String a) throws SQLException { connection.setSchema(a); }
	@Override public void setTransactionIsolation(int a) throws SQLException { connection.setTransactionIsolation(a); }
	@Override public void setTypeMap(Map<String, Class<?>> a) throws SQLException { connection.setTypeMap(a); }
	/**
	 * Both this and isWrapperFor at 637 only forward to the wrapped connection, so their answers
	 * come from the driver.
	 */
	@Override public <T> T unwrap(Class<T> a) throws SQLException { return connection.unwrap(a); }
}
