/*
 * Wraps a JDBC CallableStatement so that a stored procedure call gets the typed binds of
 * DBPreparedStatement as well as the full CallableStatement interface. The constructor hands the
 * same driver statement to the parent and also keeps it in its own field. Binds made through
 * inherited methods and outputs read here therefore act on one underlying statement. Every method
 * below passes its arguments straight to that statement and returns the driver's result unchanged,
 * with no conversion, logging or error handling, so driver SQLExceptions reach the caller as is.
 * DBConnection uses it in the order bind inputs, register outputs, execute, then read outputs by
 * the same position.
 */
package com.selvavia.db;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A JDBC callable statement wrapper: the typed binds of DBPreparedStatement
 * plus the output parameters of a stored procedure call
 * 
 */

public class DBCallableStatement extends DBPreparedStatement implements CallableStatement {
	/**
	 * Kept with its CallableStatement type so the output parameter methods can be called without a
	 * cast. It is final and set only in the constructor, so it always refers to the same object
	 * the parent received.
	 */
	protected final CallableStatement callableStatement;

	/**
	 * Protected, so instances come from this package or from subclasses; DBConnection.prepareCall
	 * is the shown creator. The caller owns the driver statement through this wrapper and closes
	 * it through the wrapper, as the try-with-resources blocks in DBConnection do.
	 */
	protected DBCallableStatement(CallableStatement callableStatement) {
		// Java requires the parent constructor to run first. Passing the same object there is what
		// lets the inherited bind methods and the getters below work on one statement.
		super(callableStatement);
		this.callableStatement = callableStatement;
	}

	// java.sql.CallableStatement delegation
	@Override public Array getArray(String a) throws SQLException { return callableStatement.getArray(a); }
	@Override public Array getArray(int a) throws SQLException { return callableStatement.getArray(a); }
	@Override public BigDecimal getBigDecimal(String a) throws SQLException { return callableStatement.getBigDecimal(a); }
	/**
	 * The overload with a second int passes that value on as the scale requested from the driver.
	 * The single-argument forms return the value at the scale the driver reports.
	 */
	@Override public BigDecimal getBigDecimal(int a, int b) throws SQLException { return callableStatement.getBigDecimal(a, b); }
	@Override public BigDecimal getBigDecimal(int a) throws SQLException { return callableStatement.getBigDecimal(a); }
	@Override public Blob getBlob(String a) throws SQLException { return callableStatement.getBlob(a); }
	@Override public Blob getBlob(int a) throws SQLException { return callableStatement.getBlob(a); }
	/**
	 * Following JDBC, the primitive getters (boolean, byte, short, int, long, float, double)
	 * return false or 0 when the parameter is SQL NULL. Only a wasNull call made right after the
	 * getter can tell a real zero from a null.
	 */
	@Override public boolean getBoolean(String a) throws SQLException { return callableStatement.getBoolean(a); }
	@Override public boolean getBoolean(int a) throws SQLException { return callableStatement.getBoolean(a); }
	@Override public byte getByte(String a) throws SQLException { return callableStatement.getByte(a); }
	@Override public byte getByte(int a) throws SQLException { return callableStatement.getByte(a); }
	/**
	 * The result is whatever array the driver returns. This wrapper neither copies it nor wraps
	 * it.
	 */
	@Override public byte[] getBytes(String a) throws SQLException { return callableStatement.getBytes(a); }
	@Override public byte[] getBytes(int a) throws SQLException { return callableStatement.getBytes(a); }
	/**
	 * The stream getters return driver-owned readers. Under JDBC these should be read before the
	 * statement is closed.
	 */
	@Override public Reader getCharacterStream(String a) throws SQLException { return callableStatement.getCharacterStream(a); }
	@Override public Reader getCharacterStream(int a) throws SQLException { return callableStatement.getCharacterStream(a); }
	@Override public Clob getClob(String a) throws SQLException { return callableStatement.getClob(a); }
	@Override public Clob getClob(int a) throws SQLException { return callableStatement.getClob(a); }
	/**
	 * The Calendar overloads let the driver build the Date, Time or Timestamp in that calendar's
	 * time zone when the database value carries none. The others use the JVM default zone.
	 */
	@Override public Date getDate(String a, Calendar b) throws SQLException { return callableStatement.getDate(a, b); }
	@Override public Date getDate(String a) throws SQLException { return callableStatement.getDate(a); }
	@Override public Date getDate(int a, Calendar b) throws SQLException { return callableStatement.getDate(a, b); }
	@Override public Date getDate(int a) throws SQLException { return callableStatement.getDate(a); }
	@Override public double getDouble(String a) throws SQLException { return callableStatement.getDouble(a); }
	@Override public double getDouble(int a) throws SQLException { return callableStatement.getDouble(a); }
	@Override public float getFloat(String a) throws SQLException { return callableStatement.getFloat(a); }
	@Override public float getFloat(int a) throws SQLException { return callableStatement.getFloat(a); }
	@Override public int getInt(String a) throws SQLException { return callableStatement.getInt(a); }
	@Override public int getInt(int a) throws SQLException { return callableStatement.getInt(a); }
	@Override public long getLong(String a) throws SQLException { return callableStatement.getLong(a); }
	@Override public long getLong(int a) throws SQLException { return callableStatement.getLong(a); }
	@Override public Reader getNCharacterStream(String a) throws SQLException { return callableStatement.getNCharacterStream(a); }
	@Override public Reader getNCharacterStream(int a) throws SQLException { return callableStatement.getNCharacterStream(a); }
	@Override public NClob getNClob(String a) throws SQLException { return callableStatement.getNClob(a); }
	@Override public NClob getNClob(int a) throws SQLException { return callableStatement.getNClob(a); }
	@Override public String getNString(String a) throws SQLException { return callableStatement.getNString(a); }
	@Override public String getNString(int a) throws SQLException { return callableStatement.getNString(a); }
	/**
	 * The Class overloads ask the driver to convert the value to the given Java type. The Map
	 * overloads use the given type map for user-defined SQL types instead of the connection's map.
	 */
	@Override public <T> T getObject(String a, Class<T> b) throws SQLException { return callableStatement.getObject(a, b); }
	@Override public Object getObject(String a, Map<String, Class<?>> b) throws SQLException { return callableStatement.getObject(a, b); }
	@Override public Object getObject(String a) throws SQLException { return callableStatement.getObject(a); }
	@Override public <T> T getObject(int a, Class<T> b) throws SQLException { return callableStatement.getObject(a, b); }
	@Override public Object getObject(int a, Map<String, Class<?>> b) throws SQLException { return callableStatement.getObject(a, b); }
	@Override public Object getObject(int a) throws SQLException { return callableStatement.getObject(a); }
	@Override public Ref getRef(String a) throws SQLException { return callableStatement.getRef(a); }
	@Override public Ref getRef(int a) throws SQLException { return callableStatement.getRef(a); }
	/**
	 * The RowId, SQLXML and NClob getters are passed on even if the driver does not support them.
	 * In that case the driver's exception is what the caller sees.
	 */
	@Override public RowId getRowId(String a) throws SQLException { return callableStatement.getRowId(a); }
	@Override public RowId getRowId(int a) throws SQLException { return callableStatement.getRowId(a); }
	@Override public SQLXML getSQLXML(String a) throws SQLException { return callableStatement.getSQLXML(a); }
	@Override public SQLXML getSQLXML(int a) throws SQLException { return callableStatement.getSQLXML(a); }
	@Override public short getShort(String a) throws SQLException { return callableStatement.getShort(a); }
	@Override public short getShort(int a) throws SQLException { return callableStatement.getShort(a); }
	/**
	 * getString is how DBConnection.getNextAutoNumSP reads its VARCHAR output at position 4.
	 */
	@Override public String getString(String a) throws SQLException { return callableStatement.getString(a); }
	@Override public String getString(int a) throws SQLException { return callableStatement.getString(a); }
	@Override public Time getTime(String a, Calendar b) throws SQLException { return callableStatement.getTime(a, b); }
	@Override public Time getTime(String a) throws SQLException { return callableStatement.getTime(a); }
	@Override public Time getTime(int a, Calendar b) throws SQLException { return callableStatement.getTime(a, b); }
	@Override public Time getTime(int a) throws SQLException { return callableStatement.getTime(a); }
	@Override public Timestamp getTimestamp(String a, Calendar b) throws SQLException { return callableStatement.getTimestamp(a, b); }
	@Override public Timestamp getTimestamp(String a) throws SQLException { return callableStatement.getTimestamp(a); }
	@Override public Timestamp getTimestamp(int a, Calendar b) throws SQLException { return callableStatement.getTimestamp(a, b); }
	@Override public Timestamp getTimestamp(int a) throws SQLException { return callableStatement.getTimestamp(a); }
	/**
	 * getURL returns a java.net.URL built by the driver. A malformed stored value surfaces as the
	 * driver's SQLException.
	 */
	@Override public URL getURL(String a) throws SQLException { return callableStatement.getURL(a); }
	@Override public URL getURL(int a) throws SQLException { return callableStatement.getURL(a); }
	/**
	 * In the three-argument forms, a String third argument is the SQL type name used for
	 * user-defined and REF types, and an int third argument is the scale for NUMERIC or DECIMAL
	 * outputs. Registration has to happen before execute for the getter of that parameter to work.
	 */
	@Override public void registerOutParameter(String a, int b, String c) throws SQLException { callableStatement.registerOutParameter(a, b, c); }
	@Override public void registerOutParameter(String a, int b, int c) throws SQLException { callableStatement.registerOutParameter(a, b, c); }
	@Override public void registerOutParameter(String a, int b) throws SQLException { callableStatement.registerOutParameter(a, b); }
	@Override public void registerOutParameter(int a, int b, String c) throws SQLException { callableStatement.registerOutParameter(a, b, c); }
	@Override public void registerOutParameter(int a, int b, int c) throws SQLException { callableStatement.registerOutParameter(a, b, c); }
	/**
	 * This is the form DBConnection uses, for example position 2 as Types.NUMERIC and position 4
	 * as Types.VARCHAR.
	 */
	@Override public void registerOutParameter(int a, int b) throws SQLException { callableStatement.registerOutParameter(a, b); }
	/**
	 * The set methods below bind by parameter name rather than position, so they do not go through
	 * the parent's own bind methods. In the stream setters, the int and long overloads pass a
	 * length, and the forms without one leave the driver to read to the end of the stream.
	 */
	@Override public void setAsciiStream(String a, InputStream b, int c) throws SQLException { callableStatement.setAsciiStream(a, b, c); }
	@Override public void setAsciiStream(String a, InputStream b, long c) throws SQLException { callableStatement.setAsciiStream(a, b, c); }
	@Override public void setAsciiStream(String a, InputStream b) throws SQLException { callableStatement.setAsciiStream(a, b); }
	@Override public void setBigDecimal(String a, BigDecimal b) throws SQLException { callableStatement.setBigDecimal(a, b); }
	@Override public void setBinaryStream(String a, InputStream b, int c) throws SQLException { callableStatement.setBinaryStream(a, b, c); }
	@Override public void setBinaryStream(String a, InputStream b, long c) throws SQLException { callableStatement.setBinaryStream(a, b, c); }
	@Override public void setBinaryStream(String a, InputStream b) throws SQLException { callableStatement.setBinaryStream(a, b); }
	/**
	 * The InputStream and Reader forms of setBlob, setClob and setNClob stream the data. The Blob,
	 * Clob and NClob forms bind an existing LOB object.
	 */
	@Override public void setBlob(String a, InputStream b, long c) throws SQLException { callableStatement.setBlob(a, b, c); }
	@Override public void setBlob(String a, InputStream b) throws SQLException { callableStatement.setBlob(a, b); }
	@Override public void setBlob(String a, Blob b) throws SQLException { callableStatement.setBlob(a, b); }
	@Override public void setBoolean(String a, boolean b) throws SQLException { callableStatement.setBoolean(a, b); }
	@Override public void setByte(String a, byte b) throws SQLException { callableStatement.setByte(a, b); }
	@Override public void setBytes(String a, byte[] b) throws SQLException { callableStatement.setBytes(a, b); }
	@Override public void setCharacterStream(String a, Reader b, int c) throws SQLException { callableStatement.setCharacterStream(a, b, c); }
	@Override public void setCharacterStream(String a, Reader b, long c) throws SQLException { callableStatement.setCharacterStream(a, b, c); }
	@Override public void setCharacterStream(String a, Reader b) throws SQLException { callableStatement.setCharacterStream(a, b); }
	@Override public void setClob(String a, Reader b, long c) throws SQLException { callableStatement.setClob(a, b, c); }
	@Override public void setClob(String a, Reader b) throws SQLException { callableStatement.setClob(a, b); }
	@Override public void setClob(String a, Clob b) throws SQLException { callableStatement.setClob(a, b); }
	/**
	 * The Calendar forms of setDate, setTime and setTimestamp tell the driver which time zone to
	 * use when converting the value. The plain forms use the JVM default.
	 */
	@Override public void setDate(String a, Date b, Calendar c) throws SQLException { callableStatement.setDate(a, b, c); }
	@Override public void setDate(String a, Date b) throws SQLException { callableStatement.setDate(a, b); }
	@Override public void setDouble(String a, double b) throws SQLException { callableStatement.setDouble(a, b); }
	@Override public void setFloat(String a, float b) throws SQLException { callableStatement.setFloat(a, b); }
	@Override public void setInt(String a, int b) throws SQLException { callableStatement.setInt(a, b); }
	@Override public void setLong(String a, long b) throws SQLException { callableStatement.setLong(a, b); }
	@Override public void setNCharacterStream(String a, Reader b, long c) throws SQLException { callableStatement.setNCharacterStream(a, b, c); }
	@Override public void setNCharacterStream(String a, Reader b) throws SQLException { callableStatement.setNCharacterStream(a, b); }
	@Override public void setNClob(String a, Reader b, long c) throws SQLException { callableStatement.setNClob(a, b, c); }
	@Override public void setNClob(String a, Reader b) throws SQLException { callableStatement.setNClob(a, b); }
	@Override public void setNClob(String a, NClob b) throws SQLException { callableStatement.setNClob(a, b); }
	@Override public void setNString(String a, String b) throws SQLException { callableStatement.setNString(a, b); }
	/**
	 * The form with a type name is for user-defined and REF parameters. The form with only the SQL
	 * type code covers the other types.
	 */
	@Override public void setNull(String a, int b, String c) throws SQLException { callableStatement.setNull(a, b, c); }
	@Override public void setNull(String a, int b) throws SQLException { callableStatement.setNull(a, b); }
	/**
	 * The fourth argument of this setObject form is passed as the scale. In the other two forms
	 * the driver infers the target type from the SQL type code or from the object itself.
	 */
	@Override public void setObject(String a, Object b, int c, int d) throws SQLException { callableStatement.setObject(a, b, c, d); }
	@Override public void setObject(String a, Object b, int c) throws SQLException { callableStatement.setObject(a, b, c); }
	@Override public void setObject(String a, Object b) throws SQLException { callableStatement.setObject(a, b); }
	@Override public void setRowId(String a, RowId b) throws SQLException { callableStatement.setRowId(a, b); }
	@Override public void setSQLXML(String a, SQLXML b) throws SQLException { callableStatement.setSQLXML(a, b); }
	@Override public void setShort(String a, short b) throws SQLException { callableStatement.setShort(a, b); }
	@Override public void setString(String a, String b) throws SQLException { callableStatement.setString(a, b); }
	@Override public void setTime(String a, Time b, Calendar c) throws SQLException { callableStatement.setTime(a, b, c); }
	@Override public void setTime(String a, Time b) throws SQLException { callableStatement.setTime(a, b); }
	@Override public void setTimestamp(String a, Timestamp b, Calendar c) throws SQLException { callableStatement.setTimestamp(a, b, c); }
	@Override public void setTimestamp(String a, Timestamp b) throws SQLException { callableStatement.setTimestamp(a, b); }
	@Override public void setURL(String a, URL b) throws SQLException { callableStatement.setURL(a, b); }
	/**
	 * Reports on the getter called most recently on this statement, so it must be called right
	 * after that getter and before any other read.
	 */
	@Override public boolean wasNull() throws SQLException { return callableStatement.wasNull(); }
}
