/*
 * Wraps a JDBC PreparedStatement and forwards each call to it, while recording every bound value
 * by parameter index in a sorted map so the values can be listed for debug printing. The setParam
 * overloads add null-aware binds: null boxed values become typed NULLs, booleans become 0/1, dates
 * become timestamps, and curve and dictionary objects become byte arrays. setParam(int, Object)
 * picks one of these binds from the value's runtime type. The no-argument executeQuery wraps the
 * driver's result in a DBResultSet, and DBNamedPreparedStatement overrides the execution methods
 * and getParamList to bind its named values first.
 */
package com.selvavia.db;

import com.niku.xmlserver.blob.NkCurve;
import com.niku.xmlserver.blob.PVDictionary;
import com.niku.xmlserver.blob.PVOutputStream;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

/**
 * A JDBC prepared statement wrapper with null-safe typed binds (setParam) for
 * Clarity values, including curve and dictionary blobs
 * 
 */

public class DBPreparedStatement implements PreparedStatement {
	/**
	 * The driver statement that every method delegates to. Closing this wrapper closes it, and
	 * unwrap and isWrapperFor answer for it rather than for the wrapper.
	 */
	protected final PreparedStatement statement;
	/**
	 * Returned by getQueryID. No code in this class assigns it, so it stays null unless a subclass
	 * or other package code sets it.
	 */
	protected String queryID;
	/**
	 * Debug copy of the bound values, keyed by 1-based parameter index. The TreeMap keeps keys
	 * ascending, so getParamList lists values in parameter order. Rebinding an index replaces its
	 * entry and setNull stores null. Only clearParameters empties the map, so values survive
	 * execute, addBatch and executeBatch.
	 */
	private final TreeMap<Integer, Object> params = new TreeMap<Integer, Object>();

	/**
	 * The statement is stored without any check. A null statement only fails, with a
	 * NullPointerException, at the first delegated call.
	 */
	protected DBPreparedStatement(PreparedStatement statement) {
		this.statement = statement;
	}

	/**
	 * @return the query ID the statement was built from (null if none)
	 */
	public String getQueryID() {
		return queryID;
	}

	/**
	 * @return the values bound so far, in parameter order (for debug printing)
	 */
	public List<?> getParamList() {
		// Returns a new list, so a caller can change it without touching the map. It holds values
		// only, so gaps are lost: binding parameters 1 and 3 gives the two-element list [v1, v3].
		// Null binds show as null entries.
		return new ArrayList<Object>(params.values());
	}

	/**
	 * Binds params[i] to parameter i + 1
	 * 
	 * @param params
	 * @throws SQLException
	 */
	public void setParams(Object[] params) throws SQLException {
		// Each element goes through setParam(int, Object), so its runtime type picks the bind. For
		// example, {"A", 5, null} binds parameter 1 as a string, parameter 2 through setObject and
		// parameter 3 as Types.NULL. An empty array binds nothing and leaves earlier binds in
		// place.
		for (int i = 0; i < params.length; i++)
			setParam(i + 1, params[i]);
	}

	/**
	 * Binds a value by its runtime type (null is bound as an untyped NULL)
	 * 
	 * @param index
	 * @param value
	 * @throws SQLException
	 */
	public void setParam(int index, Object value) throws SQLException {
		// Overloads are chosen at compile time, so boxed Integer, Long, Double and BigDecimal
		// values never reach their typed overloads from here; they fall through to setObject.
		// java.sql.Date and Timestamp are java.util.Date subclasses, so the Date branch rebinds
		// them as new timestamps.
		if (value == null) setNull(index, Types.NULL);
		else if (value instanceof String) setParam(index, (String) value);
		else if (value instanceof Boolean) setParam(index, ((Boolean) value).booleanValue());
		else if (value instanceof java.util.Date) setParam(index, (java.util.Date) value);
		else if (value instanceof NkCurve) setParam(index, (NkCurve) value);
		else if (value instanceof PVDictionary) setParam(index, (PVDictionary) value);
		else setObject(index, value);
	}

	/**
	 * A null string is bound as a VARCHAR NULL rather than an untyped one.
	 * DBNamedPreparedStatement.bindParams uses this overload for its typed text parameters, so
	 * their NULLs carry the VARCHAR type.
	 */
	public void setParam(int index, String value) throws SQLException {
		if (value == null) setNull(index, Types.VARCHAR); else setString(index, value);
	}

	/**
	 * Primitive overloads cannot receive null and bind directly. Their boxed twins map null to the
	 * matching SQL type: INTEGER, BIGINT, DOUBLE or NUMERIC.
	 */
	public void setParam(int index, int value) throws SQLException {
		setInt(index, value);
	}

	public void setParam(int index, Integer value) throws SQLException {
		if (value == null) setNull(index, Types.INTEGER); else setInt(index, value);
	}

	public void setParam(int index, long value) throws SQLException {
		setLong(index, value);
	}

	public void setParam(int index, Long value) throws SQLException {
		if (value == null) setNull(index, Types.BIGINT); else setLong(index, value);
	}

	public void setParam(int index, double value) throws SQLException {
		setDouble(index, value);
	}

	public void setParam(int index, Double value) throws SQLException {
		if (value == null) setNull(index, Types.DOUBLE); else setDouble(index, value);
	}

	/**
	 * Binds a boolean as 0/1 (Clarity stores booleans as numbers)
	 */
	public void setParam(int index, boolean value) throws SQLException {
		// Because setInt does the storing, the debug map records Integer 1 or 0, not a Boolean.
		setInt(index, value ? 1 : 0);
	}

	public void setParam(int index, BigDecimal value) throws SQLException {
		if (value == null) setNull(index, Types.NUMERIC); else setBigDecimal(index, value);
	}

	/**
	 * Binds a date as a timestamp
	 */
	public void setParam(int index, java.util.Date value) throws SQLException {
		// Only epoch milliseconds carry over, so a java.sql.Timestamp argument loses its
		// sub-millisecond nanos. A java.sql.Date is bound with whatever time of day its
		// millisecond value holds.
		if (value == null) setNull(index, Types.TIMESTAMP); else setTimestamp(index, new Timestamp(value.getTime()));
	}

	/**
	 * Binds a curve as its blob bytes
	 */
	public void setParam(int index, NkCurve value) throws SQLException {
		// A null curve is passed to setBytes as a null array rather than through a typed setNull;
		// the debug map records null in both cases.
		setBytes(index, value == null ? null : value.toBytes());
	}

	/**
	 * Binds a dictionary as its blob bytes
	 */
	public void setParam(int index, PVDictionary value) throws SQLException {
		// Uses the same serialisation call and argument as the BLOB binds in
		// DBNamedPreparedStatement, so both paths produce the same bytes for a dictionary. A null
		// dictionary is passed as a null array, as for curves.
		setBytes(index, value == null ? null : PVOutputStream.toBytes(value, 0x07000000));
	}

	/**
	 * Only this no-argument form wraps the driver's result in a DBResultSet; executeQuery(String)
	 * further down returns the driver's ResultSet unwrapped. DBNamedPreparedStatement overrides
	 * this method to bind its parameters before calling it.
	 */
	@Override
	public DBResultSet executeQuery() throws SQLException {
		return new DBResultSet(statement.executeQuery());
	}

	@Override
	public void clearParameters() throws SQLException {
		// The driver's binds and the debug map are cleared together, so getParamList does not show
		// values left over from an earlier execution.
		statement.clearParameters();
		params.clear();
	}

	// java.sql.PreparedStatement delegation
	@Override public void addBatch() throws SQLException { statement.addBatch(); }
	/**
	 * The String forms of addBatch, execute, executeQuery and executeUpdate pass SQL text straight
	 * to the driver. They ignore the bound parameters and do not touch the debug map.
	 */
	@Override public void addBatch(String a) throws SQLException { statement.addBatch(a); }
	@Override public void cancel() throws SQLException { statement.cancel(); }
	@Override public void clearBatch() throws SQLException { statement.clearBatch(); }
	@Override public void clearWarnings() throws SQLException { statement.clearWarnings(); }
	@Override public void closeOnCompletion() throws SQLException { statement.closeOnCompletion(); }
	/**
	 * Closes only the driver statement; the debug map keeps its entries.
	 */
	@Override public void close() throws SQLException { statement.close(); }
	/**
	 * Does not clear the debug map, so after a batch getParamList shows the values of the last row
	 * bound.
	 */
	@Override public int[] executeBatch() throws SQLException { return statement.executeBatch(); }
	@Override public ResultSet executeQuery(String a) throws SQLException { return statement.executeQuery(a); }
	@Override public int executeUpdate() throws SQLException { return statement.executeUpdate(); }
	@Override public int executeUpdate(String a, int[] b) throws SQLException { return statement.executeUpdate(a, b); }
	@Override public int executeUpdate(String a, String[] b) throws SQLException { return statement.executeUpdate(a, b); }
	@Override public int executeUpdate(String a, int b) throws SQLException { return statement.executeUpdate(a, b); }
	@Override public int executeUpdate(String a) throws SQLException { return statement.executeUpdate(a); }
	@Override public boolean execute() throws SQLException { return statement.execute(); }
	@Override public boolean execute(String a, int[] b) throws SQLException { return statement.execute(a, b); }
	@Override public boolean execute(String a, String[] b) throws SQLException { return statement.execute(a, b); }
	@Override public boolean execute(String a, int b) throws SQLException { return statement.execute(a, b); }
	@Override public boolean execute(String a) throws SQLException { return statement.execute(a); }
	@Override public Connection getConnection() throws SQLException { return statement.getConnection(); }
	@Override public int getFetchDirection() throws SQLException { return statement.getFetchDirection(); }
	@Override public int getFetchSize() throws SQLException { return statement.getFetchSize(); }
	@Override public ResultSet getGeneratedKeys() throws SQLException { return statement.getGeneratedKeys(); }
	@Override public int getMaxFieldSize() throws SQLException { return statement.getMaxFieldSize(); }
	@Override public int getMaxRows() throws SQLException { return statement.getMaxRows(); }
	@Override public ResultSetMetaData getMetaData() throws SQLException { return statement.getMetaData(); }
	@Override public boolean getMoreResults() throws SQLException { return statement.getMoreResults(); }
	@Override public boolean getMoreResults(int a) throws SQLException { return statement.getMoreResults(a); }
	@Override public ParameterMetaData getParameterMetaData() throws SQLException { return statement.getParameterMetaData(); }
	@Override public int getQueryTimeout() throws SQLException { return statement.getQueryTimeout(); }
	@Override public int getResultSetConcurrency() throws SQLException { return statement.getResultSetConcurrency(); }
	@Override public int getResultSetHoldability() throws SQLException { return statement.getResultSetHoldability(); }
	@Override public int getResultSetType() throws SQLException { return statement.getResultSetType(); }
	@Override public ResultSet getResultSet() throws SQLException { return statement.getResultSet(); }
	@Override public int getUpdateCount() throws SQLException { return statement.getUpdateCount(); }
	@Override public SQLWarning getWarnings() throws SQLException { return statement.getWarnings(); }
	@Override public boolean isCloseOnCompletion() throws SQLException { return statement.isCloseOnCompletion(); }
	@Override public boolean isClosed() throws SQLException { return statement.isClosed(); }
	@Override public boolean isPoolable() throws SQLException { return statement.isPoolable(); }
	/**
	 * The answer comes from the driver statement; the wrapper's own class plays no part in it.
	 */
	@Override public boolean isWrapperFor(Class<?> a) throws SQLException { return statement.isWrapperFor(a); }
	/**
	 * Each bind setter records its value only after the driver call returns, so a bind the driver
	 * rejects with an exception leaves the map unchanged. Stream, reader and LOB arguments are
	 * recorded as the object itself, not its content.
	 */
	@Override public void setArray(int a, Array b) throws SQLException { statement.setArray(a, b); params.put(a, b); }
	@Override public void setAsciiStream(int a, InputStream b, int c) throws SQLException { statement.setAsciiStream(a, b, c); params.put(a, b); }
	@Override public void setAsciiStream(int a, InputStream b, long c) throws SQLException { statement.setAsciiStream(a, b, c); params.put(a, b); }
	@Override public void setAsciiStream(int a, InputStream b) throws SQLException { statement.setAsciiStream(a, b); params.put(a, b); }
	@Override public void setBigDecimal(int a, BigDecimal b) throws SQLException { statement.setBigDecimal(a, b); params.put(a, b); }
	@Override public void setBinaryStream(int a, InputStream b, int c) throws SQLException { statement.setBinaryStream(a, b, c); params.put(a, b); }
	@Override public void setBinaryStream(int a, InputStream b, long c) throws SQLException { statement.setBinaryStream(a, b, c); params.put(a, b); }
	@Override public void setBinaryStream(int a, InputStream b) throws SQLException { statement.setBinaryStream(a, b); params.put(a, b); }
	@Override public void setBlob(int a, InputStream b, long c) throws SQLException { statement.setBlob(a, b, c); params.put(a, b); }
	@Override public void setBlob(int a, InputStream b) throws SQLException { statement.setBlob(a, b); params.put(a, b); }
	@Override public void setBlob(int a, Blob b) throws SQLException { statement.setBlob(a, b); params.put(a, b); }
	@Override public void setBoolean(int a, boolean b) throws SQLException { statement.setBoolean(a, b); params.put(a, b); }
	@Override public void setByte(int a, byte b) throws SQLException { statement.setByte(a, b); params.put(a, b); }
	@Override public void setBytes(int a, byte[] b) throws SQLException { statement.setBytes(a, b); params.put(a, b); }
	@Override public void setCharacterStream(int a, Reader b, int c) throws SQLException { statement.setCharacterStream(a, b, c); params.put(a, b); }
	@Override public void setCharacterStream(int a, Reader b, long c) throws SQLException { statement.setCharacterStream(a, b, c); params.put(a, b); }
	@Override public void setCharacterStream(int a, Reader b) throws SQLException { statement.setCharacterStream(a, b); params.put(a, b); }
	@Override public void setClob(int a, Reader b, long c) throws SQLException { statement.setClob(a, b, c); params.put(a, b); }
	@Override public void setClob(int a, Reader b) throws SQLException { statement.setClob(a, b); params.put(a, b); }
	@Override public void setClob(int a, Clob b) throws SQLException { statement.setClob(a, b); params.put(a, b); }
	/**
	 * Statement settings such as the cursor name, fetch size, row limit and timeout are forwarded
	 * without touching the debug map.
	 */
	@Override public void setCursorName(String a) throws SQLException { statement.setCursorName(a); }
	@Override public void setDate(int a, Date b, Calendar c) throws SQLException { statement.setDate(a, b, c); params.put(a, b); }
	@Override public void setDate(int a, Date b) throws SQLException { statement.setDate(a, b); params.put(a, b); }
	@Override public void setDouble(int a, double b) throws SQLException { statement.setDouble(a, b); params.put(a, b); }
	@Override public void setEscapeProcessing(boolean a) throws SQLException { statement.setEscapeProcessing(a); }
	@Override public void setFetchDirection(int a) throws SQLException { statement.setFetchDirection(a); }
	@Override public void setFetchSize(int a) throws SQLException { statement.setFetchSize(a); }
	@Override public void setFloat(int a, float b) throws SQLException { statement.setFloat(a, b); params.put(a, b); }
	@Override public void setInt(int a, int b) throws SQLException { statement.setInt(a, b); params.put(a, b); }
	@Override public void setLong(int a, long b) throws SQLException { statement.setLong(a, b); params.put(a, b); }
	@Override public void setMaxFieldSize(int a) throws SQLException { statement.setMaxFieldSize(a); }
	@Override public void setMaxRows(int a) throws SQLException { statement.setMaxRows(a); }
	@Override public void setNCharacterStream(int a, Reader b, long c) throws SQLException { statement.setNCharacterStream(a, b, c); params.put(a, b); }
	@Override public void setNCharacterStream(int a, Reader b) throws SQLException { statement.setNCharacterStream(a, b); params.put(a, b); }
	@Override public void setNClob(int a, Reader b, long c) throws SQLException { statement.setNClob(a, b, c); params.put(a, b); }
	@Override public void setNClob(int a, Reader b) throws SQLException { statement.setNClob(a, b); params.put(a, b); }
	@Override public void setNClob(int a, NClob b) throws SQLException { statement.setNClob(a, b); params.put(a, b); }
	@Override public void setNString(int a, String b) throws SQLException { statement.setNString(a, b); params.put(a, b); }
	/**
	 * Both setNull forms record null, so a typed NULL and an untyped NULL look the same in
	 * getParamList.
	 */
	@Override public void setNull(int a, int b, String c) throws SQLException { statement.setNull(a, b, c); params.put(a, null); }
	@Override public void setNull(int a, int b) throws SQLException { statement.setNull(a, b); params.put(a, null); }
	@Override public void setObject(int a, Object b, int c, int d) throws SQLException { statement.setObject(a, b, c, d); params.put(a, b); }
	/**
	 * DBNamedPreparedStatement binds its untyped text through this form with Types.OTHER.
	 * setParam(int, Object) uses the two-argument form below for types it does not map itself.
	 * Both forms record the raw value.
	 */
	@Override public void setObject(int a, Object b, int c) throws SQLException { statement.setObject(a, b, c); params.put(a, b); }
	@Override public void setObject(int a, Object b) throws SQLException { statement.setObject(a, b); params.put(a, b); }
	@Override public void setPoolable(boolean a) throws SQLException { statement.setPoolable(a); }
	@Override public void setQueryTimeout(int a) throws SQLException { statement.setQueryTimeout(a); }
	@Override public void setRef(int a, Ref b) throws SQLException { statement.setRef(a, b); params.put(a, b); }
	@Override public void setRowId(int a, RowId b) throws SQLException { statement.setRowId(a, b); params.put(a, b); }
	@Override public void setSQLXML(int a, SQLXML b) throws SQLException { statement.setSQLXML(a, b); params.put(a, b); }
	@Override public void setShort(int a, short b) throws SQLException { statement.setShort(a, b); params.put(a, b); }
	@Override public void setString(int a, String b) throws SQLException { statement.setString(a, b); params.put(a, b); }
	@Override public void setTime(int a, Time b, Calendar c) throws SQLException { statement.setTime(a, b, c); params.put(a, b); }
	@Override public void setTime(int a, Time b) throws SQLException { statement.setTime(a, b); params.put(a, b); }
	@Override public void setTimestamp(int a, Timestamp b, Calendar c) throws SQLException { statement.setTimestamp(a, b, c); params.put(a, b); }
	@Override public void setTimestamp(int a, Timestamp b) throws SQLException { statement.setTimestamp(a, b); params.put(a, b); }
	@Override public void setURL(int a, URL b) throws SQLException { statement.setURL(a, b); params.put(a, b); }
	@Override public void setUnicodeStream(int a, InputStream b, int c) throws SQLException { statement.setUnicodeStream(a, b, c); params.put(a, b); }
	/**
	 * Returns the driver's own object for the requested interface. Binds made through that object
	 * bypass the debug map.
	 */
	@Override public <T> T unwrap(Class<T> a) throws SQLException { return statement.unwrap(a); }
}
