/*
 * Wraps a JDBC ResultSet, forwards every ResultSet method to it unchanged, and adds helpers that
 * look up columns by label without throwing, render the current row as an ordered label-to-string
 * map, and turn blob or timestamp columns into NkCurve, NkCalendar, PVDictionary and NkTime
 * values. The helpers read through this class's own delegating methods (getMetaData, getBytes,
 * getObject, getString, getTimestamp), so they see whatever row the wrapped set is on. The
 * row-reading helpers therefore need the cursor placed on a row first, usually by next().
 * DBNamedPreparedStatement.executeQueryJsonArray gets one of these from executeQuery and closes it
 * in a try-with-resources block, which closes the wrapped set through close().
 */
package com.selvavia.db;

import com.niku.xmlserver.blob.NkCalendar;
import com.niku.xmlserver.blob.NkCurve;
import com.niku.xmlserver.blob.PVDictionary;
import com.niku.xmlserver.blob.PVInputStream;
import com.niku.xmlserver.core.NkString;
import com.niku.xmlserver.core.NkTime;
import org.apache.commons.codec.binary.Hex;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JDBC result set wrapper that reads Clarity curve, calendar, dictionary and
 * time values and renders records as strings
 * 
 */

public class DBResultSet implements ResultSet {
	/**
	 * The wrapped set, which holds all cursor and row state; this class keeps none of its own, so
	 * moving or closing either object affects both.
	 */
	protected final ResultSet resultSet;

	/**
	 * Protected, so instances come from this package or subclasses. The reference is stored
	 * without a null check; a null set fails with a NullPointerException at the first delegated
	 * call, not here.
	 */
	protected DBResultSet(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	/**
	 * @param columnLabel
	 * @return the 1-based column index, 0 when the column is absent
	 * @throws SQLException
	 */
	public int findColumnNoException(String columnLabel) throws SQLException {
		// Metadata is fetched once per call; the column count is read again on each loop pass.
		ResultSetMetaData metaData = getMetaData();
		// Scans from column 1 upward and returns the first label that matches ignoring case, so
		// with labels "ID" and "id" a lookup of "Id" gets 1, the lower index.
		for (int i = 1; i <= metaData.getColumnCount(); i++)
			if (metaData.getColumnLabel(i).equalsIgnoreCase(columnLabel)) return i;
		// 0 can mean absent because JDBC columns are numbered from 1; unlike findColumn, which
		// throws an SQLException for an unknown label, this lets callers test and branch.
		return 0;
	}

	/**
	 * @param columnLabel
	 * @return true if a column has this label, ignoring case as JDBC does
	 * @throws SQLException
	 */
	public boolean hasColumn(String columnLabel) throws SQLException {
		// Same scan as findColumnNoException, answering true or false instead of an index, so it
		// and hasColumnIgnoreCase always give the same answer for the same label.
		ResultSetMetaData metaData = getMetaData();
		for (int i = 1; i <= metaData.getColumnCount(); i++)
			if (metaData.getColumnLabel(i).equalsIgnoreCase(columnLabel)) return true;
		return false;
	}

	/**
	 * @param columnLabel
	 * @return true if a column has this label, ignoring case
	 * @throws SQLException
	 */
	public boolean hasColumnIgnoreCase(String columnLabel) throws SQLException {
		// Tracing labels "NAME" and "Id": "id" makes findColumnNoException return 2, so this
		// returns true; "x" gives 0 and returns false.
		return findColumnNoException(columnLabel) != 0;
	}

	/**
	 * The current record as column label -> value: binary columns as uppercase
	 * hex, dates and timestamps as their toString, others as getString
	 * 
	 * @return the record
	 * @throws SQLException
	 */
	public HashMap<String, String> getRecordHashString() throws SQLException {
		// Reads the metadata of the current result; the cursor must already be on a row or the
		// getters below fail in the driver.
		ResultSetMetaData metaData = getMetaData();
		// A LinkedHashMap keeps the columns in result order although the declared type is HashMap.
		// When two columns share a label, the later value overwrites the earlier one but the entry
		// keeps the first column's position.
		HashMap<String, String> record = new LinkedHashMap<String, String>();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			String value;
			// The branch is chosen by the JDBC type code from the metadata, not by the Java class
			// of the value.
			switch (metaData.getColumnType(i)) {
			// All four binary codes, BLOB included, are read as a byte array, so the whole value
			// is loaded into memory.
			case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
				byte[] bytes = getBytes(i);
				// Hex.encodeHexString with false gives uppercase digits, two per byte: bytes 0x0A,
				// 0xFF become "0AFF"; an empty array gives ""; an SQL NULL stays null.
				value = bytes == null ? null : Hex.encodeHexString(bytes, false);
				break;
			// TIME is not listed here and falls through to getString like any other type.
			case Types.DATE: case Types.TIMESTAMP:
				Object date = getObject(i);
				// The text is the toString of whatever object the driver returns for the column,
				// so its form depends on that class rather than on a fixed pattern.
				value = date == null ? null : date.toString();
				break;
			default:
				// Every other type, numbers included, is taken as the driver's string form; a NULL
				// comes back as null.
				value = getString(i);
			}
			// Null values are stored as null entries, so the map always has one key per distinct
			// label even when the column is NULL.
			record.put(metaData.getColumnLabel(i), value);
		}
		return record;
	}

	/**
	 * @param columnLabel
	 * @return the date/timestamp column as an NkTime (null if null)
	 * @throws SQLException
	 */
	public NkTime getNkTime(String columnLabel) throws SQLException {
		// Reads the column as a Timestamp through the delegating getter; an SQL NULL gives null
		// instead of an NkTime.
		Timestamp timestamp = getTimestamp(columnLabel);
		return timestamp == null ? null : new NkTime(timestamp);
	}

	/**
	 * @param columnLabel
	 * @return the blob column as a curve (null if null)
	 * @throws SQLException
	 */
	public NkCurve getCurve(String columnLabel) throws SQLException {
		// The raw bytes go straight to the NkCurve constructor, which does the decoding; this
		// pairs with DBNamedPreparedStatement, which writes a curve with its own toBytes rather
		// than PVOutputStream.
		byte[] bytes = getBytes(columnLabel);
		return bytes == null ? null : new NkCurve(bytes);
	}

	/**
	 * @param columnLabel
	 *            a blob column holding a dictionary
	 * @param curveType
	 * @return the dictionary's curve of that type, an empty value curve if absent
	 * @throws SQLException
	 */
	public NkCurve getCurve(String columnLabel, DBConnection.CurveType curveType) throws SQLException {
		// Decodes the whole dictionary even when only one curve is wanted; a NULL column gives a
		// null dictionary.
		PVDictionary dictionary = getDictionary(columnLabel);
		// Entries are keyed by NkString, so the curve type's key string is wrapped before the
		// lookup; a plain String key would not be the same key object type.
		Object curve = dictionary == null ? null : dictionary.get(new NkString(curveType.getKey()));
		// Both a NULL column and a missing entry end in a new NkCurve(2), so callers never get
		// null here. A present entry of another class makes the cast throw ClassCastException.
		return curve == null ? new NkCurve(2) : (NkCurve) curve;
	}

	/**
	 * @param columnLabel
	 * @return the blob column as a calendar (null if null)
	 * @throws SQLException
	 */
	public NkCalendar getCalendar(String columnLabel) throws SQLException {
		// PVInputStream.fromBytes rebuilds the object that DBNamedPreparedStatement wrote with
		// PVOutputStream.toBytes for blob parameters; if the bytes decode to another type the cast
		// throws ClassCastException.
		byte[] bytes = getBytes(columnLabel);
		return bytes == null ? null : (NkCalendar) PVInputStream.fromBytes(bytes);
	}

	/**
	 * @param columnLabel
	 * @return the blob column as a dictionary (null if null)
	 * @throws SQLException
	 */
	public PVDictionary getDictionary(String columnLabel) throws SQLException {
		// Same decoding as getCalendar but cast to PVDictionary; getCurve with a curve type relies
		// on this and on its null for a NULL column.
		byte[] bytes = getBytes(columnLabel);
		return bytes == null ? null : (PVDictionary) PVInputStream.fromBytes(bytes);
	}

	// java.sql.ResultSet delegation
	@Override public boolean absolute(int a) throws SQLException { return resultSet.absolute(a); }
	/**
	 * Cursor moves such as this go to the wrapped set, so after them the row helpers above read
	 * from the new position.
	 */
	@Override public void afterLast() throws SQLException { resultSet.afterLast(); }
	@Override public void beforeFirst() throws SQLException { resultSet.beforeFirst(); }
	@Override public void cancelRowUpdates() throws SQLException { resultSet.cancelRowUpdates(); }
	@Override public void clearWarnings() throws SQLException { resultSet.clearWarnings(); }
	/**
	 * Closing the wrapper closes the wrapped set; no other resource is held here, so
	 * try-with-resources on a DBResultSet is enough.
	 */
	@Override public void close() throws SQLException { resultSet.close(); }
	@Override public void deleteRow() throws SQLException { resultSet.deleteRow(); }
	/**
	 * Throws for an unknown label as the driver decides; findColumnNoException returns 0 in that
	 * case instead.
	 */
	@Override public int findColumn(String a) throws SQLException { return resultSet.findColumn(a); }
	@Override public boolean first() throws SQLException { return resultSet.first(); }
	@Override public Array getArray(String a) throws SQLException { return resultSet.getArray(a); }
	@Override public Array getArray(int a) throws SQLException { return resultSet.getArray(a); }
	@Override public InputStream getAsciiStream(String a) throws SQLException { return resultSet.getAsciiStream(a); }
	@Override public InputStream getAsciiStream(int a) throws SQLException { return resultSet.getAsciiStream(a); }
	@Override public BigDecimal getBigDecimal(String a, int b) throws SQLException { return resultSet.getBigDecimal(a, b); }
	@Override public BigDecimal getBigDecimal(String a) throws SQLException { return resultSet.getBigDecimal(a); }
	@Override public BigDecimal getBigDecimal(int a, int b) throws SQLException { return resultSet.getBigDecimal(a, b); }
	@Override public BigDecimal getBigDecimal(int a) throws SQLException { return resultSet.getBigDecimal(a); }
	@Override public InputStream getBinaryStream(String a) throws SQLException { return resultSet.getBinaryStream(a); }
	@Override public InputStream getBinaryStream(int a) throws SQLException { return resultSet.getBinaryStream(a); }
	@Override public Blob getBlob(String a) throws SQLException { return resultSet.getBlob(a); }
	@Override public Blob getBlob(int a) throws SQLException { return resultSet.getBlob(a); }
	@Override public boolean getBoolean(String a) throws SQLException { return resultSet.getBoolean(a); }
	@Override public boolean getBoolean(int a) throws SQLException { return resultSet.getBoolean(a); }
	@Override public byte getByte(String a) throws SQLException { return resultSet.getByte(a); }
	@Override public byte getByte(int a) throws SQLException { return resultSet.getByte(a); }
	@Override public byte[] getBytes(String a) throws SQLException { return resultSet.getBytes(a); }
	/**
	 * The blob helpers call the label form of getBytes, and getRecordHashString calls this index
	 * form.
	 */
	@Override public byte[] getBytes(int a) throws SQLException { return resultSet.getBytes(a); }
	@Override public Reader getCharacterStream(String a) throws SQLException { return resultSet.getCharacterStream(a); }
	@Override public Reader getCharacterStream(int a) throws SQLException { return resultSet.getCharacterStream(a); }
	@Override public Clob getClob(String a) throws SQLException { return resultSet.getClob(a); }
	@Override public Clob getClob(int a) throws SQLException { return resultSet.getClob(a); }
	@Override public int getConcurrency() throws SQLException { return resultSet.getConcurrency(); }
	@Override public String getCursorName() throws SQLException { return resultSet.getCursorName(); }
	@Override public Date getDate(String a, Calendar b) throws SQLException { return resultSet.getDate(a, b); }
	@Override public Date getDate(String a) throws SQLException { return resultSet.getDate(a); }
	@Override public Date getDate(int a, Calendar b) throws SQLException { return resultSet.getDate(a, b); }
	@Override public Date getDate(int a) throws SQLException { return resultSet.getDate(a); }
	@Override public double getDouble(String a) throws SQLException { return resultSet.getDouble(a); }
	@Override public double getDouble(int a) throws SQLException { return resultSet.getDouble(a); }
	@Override public int getFetchDirection() throws SQLException { return resultSet.getFetchDirection(); }
	@Override public int getFetchSize() throws SQLException { return resultSet.getFetchSize(); }
	@Override public float getFloat(String a) throws SQLException { return resultSet.getFloat(a); }
	@Override public float getFloat(int a) throws SQLException { return resultSet.getFloat(a); }
	@Override public int getHoldability() throws SQLException { return resultSet.getHoldability(); }
	@Override public int getInt(String a) throws SQLException { return resultSet.getInt(a); }
	@Override public int getInt(int a) throws SQLException { return resultSet.getInt(a); }
	@Override public long getLong(String a) throws SQLException { return resultSet.getLong(a); }
	@Override public long getLong(int a) throws SQLException { return resultSet.getLong(a); }
	/**
	 * Called afresh by each helper, so no metadata is cached between calls.
	 */
	@Override public ResultSetMetaData getMetaData() throws SQLException { return resultSet.getMetaData(); }
	@Override public Reader getNCharacterStream(String a) throws SQLException { return resultSet.getNCharacterStream(a); }
	@Override public Reader getNCharacterStream(int a) throws SQLException { return resultSet.getNCharacterStream(a); }
	@Override public NClob getNClob(String a) throws SQLException { return resultSet.getNClob(a); }
	@Override public NClob getNClob(int a) throws SQLException { return resultSet.getNClob(a); }
	@Override public String getNString(String a) throws SQLException { return resultSet.getNString(a); }
	@Override public String getNString(int a) throws SQLException { return resultSet.getNString(a); }
	@Override public <T> T getObject(String a, Class<T> b) throws SQLException { return resultSet.getObject(a, b); }
	@Override public Object getObject(String a, Map<String, Class<?>> b) throws SQLException { return resultSet.getObject(a, b); }
	@Override public Object getObject(String a) throws SQLException { return resultSet.getObject(a); }
	@Override public <T> T getObject(int a, Class<T> b) throws SQLException { return resultSet.getObject(a, b); }
	@Override public Object getObject(int a, Map<String, Class<?>> b) throws SQLException { return resultSet.getObject(a, b); }
	/**
	 * getRecordHashString uses this for DATE and TIMESTAMP columns and takes the object's
	 * toString.
	 */
	@Override public Object getObject(int a) throws SQLException { return resultSet.getObject(a); }
	@Override public Ref getRef(String a) throws SQLException { return resultSet.getRef(a); }
	@Override public Ref getRef(int a) throws SQLException { return resultSet.getRef(a); }
	@Override public RowId getRowId(String a) throws SQLException { return resultSet.getRowId(a); }
	@Override public RowId getRowId(int a) throws SQLException { return resultSet.getRowId(a); }
	@Override public int getRow() throws SQLException { return resultSet.getRow(); }
	@Override public SQLXML getSQLXML(String a) throws SQLException { return resultSet.getSQLXML(a); }
	@Override public SQLXML getSQLXML(int a) throws SQLException { return resultSet.getSQLXML(a); }
	@Override public short getShort(String a) throws SQLException { return resultSet.getShort(a); }
	@Override public short getShort(int a) throws SQLException { return resultSet.getShort(a); }
	@Override public Statement getStatement() throws SQLException { return resultSet.getStatement(); }
	@Override public String getString(String a) throws SQLException { return resultSet.getString(a); }
	/**
	 * The default branch of getRecordHashString goes through this, so any change here changes its
	 * rendering of ordinary columns.
	 */
	@Override public String getString(int a) throws SQLException { return resultSet.getString(a); }
	@Override public Time getTime(String a, Calendar b) throws SQLException { return resultSet.getTime(a, b); }
	@Override public Time getTime(String a) throws SQLException { return resultSet.getTime(a); }
	@Override public Time getTime(int a, Calendar b) throws SQLException { return resultSet.getTime(a, b); }
	@Override public Time getTime(int a) throws SQLException { return resultSet.getTime(a); }
	@Override public Timestamp getTimestamp(String a, Calendar b) throws SQLException { return resultSet.getTimestamp(a, b); }
	/**
	 * getNkTime reads through this label form, so the driver's conversion of DATE columns to
	 * Timestamp applies to it as well.
	 */
	@Override public Timestamp getTimestamp(String a) throws SQLException { return resultSet.getTimestamp(a); }
	@Override public Timestamp getTimestamp(int a, Calendar b) throws SQLException { return resultSet.getTimestamp(a, b); }
	@Override public Timestamp getTimestamp(int a) throws SQLException { return resultSet.getTimestamp(a); }
	@Override public int getType() throws SQLException { return resultSet.getType(); }
	@Override public URL getURL(String a) throws SQLException { return resultSet.getURL(a); }
	@Override public URL getURL(int a) throws SQLException { return resultSet.getURL(a); }
	@Override public InputStream getUnicodeStream(String a) throws SQLException { return resultSet.getUnicodeStream(a); }
	@Override public InputStream getUnicodeStream(int a) throws SQLException { return resultSet.getUnicodeStream(a); }
	@Override public SQLWarning getWarnings() throws SQLException { return resultSet.getWarnings(); }
	@Override public void insertRow() throws SQLException { resultSet.insertRow(); }
	@Override public boolean isAfterLast() throws SQLException { return resultSet.isAfterLast(); }
	@Override public boolean isBeforeFirst() throws SQLException { return resultSet.isBeforeFirst(); }
	@Override public boolean isClosed() throws SQLException { return resultSet.isClosed(); }
	@Override public boolean isFirst() throws SQLException { return resultSet.isFirst(); }
	@Override public boolean isLast() throws SQLException { return resultSet.isLast(); }
	/**
	 * Answered by the wrapped set, not by this class's own type, and unwrap below asks the same
	 * set.
	 */
	@Override public boolean isWrapperFor(Class<?> a) throws SQLException { return resultSet.isWrapperFor(a); }
	@Override public boolean last() throws SQLException { return resultSet.last(); }
	@Override public void moveToCurrentRow() throws SQLException { resultSet.moveToCurrentRow(); }
	@Override public void moveToInsertRow() throws SQLException { resultSet.moveToInsertRow(); }
	/**
	 * Advances the wrapped set; the row helpers need at least one call returning true before they
	 * can read values.
	 */
	@Override public boolean next() throws SQLException { return resultSet.next(); }
	@Override public boolean previous() throws SQLException { return resultSet.previous(); }
	@Override public void refreshRow() throws SQLException { resultSet.refreshRow(); }
	@Override public boolean relative(int a) throws SQLException { return resultSet.relative(a); }
	@Override public boolean rowDeleted() throws SQLException { return resultSet.rowDeleted(); }
	@Override public boolean rowInserted() throws SQLException { return resultSet.rowInserted(); }
	@Override public boolean rowUpdated() throws SQLException { return resultSet.rowUpdated(); }
	@Override public void setFetchDirection(int a) throws SQLException { resultSet.setFetchDirection(a); }
	@Override public void setFetchSize(int a) throws SQLException { resultSet.setFetchSize(a); }
	@Override public <T> T unwrap(Class<T> a) throws SQLException { return resultSet.unwrap(a); }
	/**
	 * The update methods only change the wrapped set's current row buffer; they work only if the
	 * driver made an updatable set, and the change reaches the database through updateRow or
	 * insertRow.
	 */
	@Override public void updateArray(String a, Array b) throws SQLException { resultSet.updateArray(a, b); }
	@Override public void updateArray(int a, Array b) throws SQLException { resultSet.updateArray(a, b); }
	@Override public void updateAsciiStream(String a, InputStream b, int c) throws SQLException { resultSet.updateAsciiStream(a, b, c); }
	@Override public void updateAsciiStream(String a, InputStream b, long c) throws SQLException { resultSet.updateAsciiStream(a, b, c); }
	@Override public void updateAsciiStream(String a, InputStream b) throws SQLException { resultSet.updateAsciiStream(a, b); }
	@Override public void updateAsciiStream(int a, InputStream b, int c) throws SQLException { resultSet.updateAsciiStream(a, b, c); }
	@Override public void updateAsciiStream(int a, InputStream b, long c) throws SQLException { resultSet.updateAsciiStream(a, b, c); }
	@Override public void updateAsciiStream(int a, InputStream b) throws SQLException { resultSet.updateAsciiStream(a, b); }
	@Override public void updateBigDecimal(String a, BigDecimal b) throws SQLException { resultSet.updateBigDecimal(a, b); }
	@Override public void updateBigDecimal(int a, BigDecimal b) throws SQLException { resultSet.updateBigDecimal(a, b); }
	@Override public void updateBinaryStream(String a, InputStream b, int c) throws SQLException { resultSet.updateBinaryStream(a, b, c); }
	@Override public void updateBinaryStream(String a, InputStream b, long c) throws SQLException { resultSet.updateBinaryStream(a, b, c); }
	@Override public void updateBinaryStream(String a, InputStream b) throws SQLException { resultSet.updateBinaryStream(a, b); }
	@Override public void updateBinaryStream(int a, InputStream b, int c) throws SQLException { resultSet.updateBinaryStream(a, b, c); }
	@Override public void updateBinaryStream(int a, InputStream b, long c) throws SQLException { resultSet.updateBinaryStream(a, b, c); }
	@Override public void updateBinaryStream(int a, InputStream b) throws SQLException { resultSet.updateBinaryStream(a, b); }
	@Override public void updateBlob(String a, InputStream b, long c) throws SQLException { resultSet.updateBlob(a, b, c); }
	@Override public void updateBlob(String a, InputStream b) throws SQLException { resultSet.updateBlob(a, b); }
	@Override public void updateBlob(String a, Blob b) throws SQLException { resultSet.updateBlob(a, b); }
	@Override public void updateBlob(int a, InputStream b, long c) throws SQLException { resultSet.updateBlob(a, b, c); }
	@Override public void updateBlob(int a, InputStream b) throws SQLException { resultSet.updateBlob(a, b); }
	@Override public void updateBlob(int a, Blob b) throws SQLException { resultSet.updateBlob(a, b); }
	@Override public void updateBoolean(String a, boolean b) throws SQLException { resultSet.updateBoolean(a, b); }
	@Override public void updateBoolean(int a, boolean b) throws SQLException { resultSet.updateBoolean(a, b); }
	@Override public void updateByte(String a, byte b) throws SQLException { resultSet.updateByte(a, b); }
	@Override public void updateByte(int a, byte b) throws SQLException { resultSet.updateByte(a, b); }
	@Override public void updateBytes(String a, byte[] b) throws SQLException { resultSet.updateBytes(a, b); }
	@Override public void updateBytes(int a, byte[] b) throws SQLException { resultSet.updateBytes(a, b); }
	@Override public void updateCharacterStream(String a, Reader b, int c) throws SQLException { resultSet.updateCharacterStream(a, b, c); }
	@Override public void updateCharacterStream(String a, Reader b, long c) throws SQLException { resultSet.updateCharacterStream(a, b, c); }
	@Override public void updateCharacterStream(String a, Reader b) throws SQLException { resultSet.updateCharacterStream(a, b); }
	@Override public void updateCharacterStream(int a, Reader b, int c) throws SQLException { resultSet.updateCharacterStream(a, b, c); }
	@Override public void updateCharacterStream(int a, Reader b, long c) throws SQLException { resultSet.updateCharacterStream(a, b, c); }
	@Override public void updateCharacterStream(int a, Reader b) throws SQLException { resultSet.updateCharacterStream(a, b); }
	@Override public void updateClob(String a, Reader b, long c) throws SQLException { resultSet.updateClob(a, b, c); }
	@Override public void updateClob(String a, Reader b) throws SQLException { resultSet.updateClob(a, b); }
	@Override public void updateClob(String a, Clob b) throws SQLException { resultSet.updateClob(a, b); }
	@Override public void updateClob(int a, Reader b, long c) throws SQLException { resultSet.updateClob(a, b, c); }
	@Override public void updateClob(int a, Reader b) throws SQLException { resultSet.updateClob(a, b); }
	@Override public void updateClob(int a, Clob b) throws SQLException { resultSet.updateClob(a, b); }
	@Override public void updateDate(String a, Date b) throws SQLException { resultSet.updateDate(a, b); }
	@Override public void updateDate(int a, Date b) throws SQLException { resultSet.updateDate(a, b); }
	@Override public void updateDouble(String a, double b) throws SQLException { resultSet.updateDouble(a, b); }
	@Override public void updateDouble(int a, double b) throws SQLException { resultSet.updateDouble(a, b); }
	@Override public void updateFloat(String a, float b) throws SQLException { resultSet.updateFloat(a, b); }
	@Override public void updateFloat(int a, float b) throws SQLException { resultSet.updateFloat(a, b); }
	@Override public void updateInt(String a, int b) throws SQLException { resultSet.updateInt(a, b); }
	@Override public void updateInt(int a, int b) throws SQLException { resultSet.updateInt(a, b); }
	@Override public void updateLong(String a, long b) throws SQLException { resultSet.updateLong(a, b); }
	@Override public void updateLong(int a, long b) throws SQLException { resultSet.updateLong(a, b); }
	@Override public void updateNCharacterStream(String a, Reader b, long c) throws SQLException { resultSet.updateNCharacterStream(a, b, c); }
	@Override public void updateNCharacterStream(String a, Reader b) throws SQLException { resultSet.updateNCharacterStream(a, b); }
	@Override public void updateNCharacterStream(int a, Reader b, long c) throws SQLException { resultSet.updateNCharacterStream(a, b, c); }
	@Override public void updateNCharacterStream(int a, Reader b) throws SQLException { resultSet.updateNCharacterStream(a, b); }
	@Override public void updateNClob(String a, Reader b, long c) throws SQLException { resultSet.updateNClob(a, b, c); }
	@Override public void updateNClob(String a, Reader b) throws SQLException { resultSet.updateNClob(a, b); }
	@Override public void updateNClob(String a, NClob b) throws SQLException { resultSet.updateNClob(a, b); }
	@Override public void updateNClob(int a, Reader b, long c) throws SQLException { resultSet.updateNClob(a, b, c); }
	@Override public void updateNClob(int a, Reader b) throws SQLException { resultSet.updateNClob(a, b); }
	@Override public void updateNClob(int a, NClob b) throws SQLException { resultSet.updateNClob(a, b); }
	@Override public void updateNString(String a, String b) throws SQLException { resultSet.updateNString(a, b); }
	@Override public void updateNString(int a, String b) throws SQLException { resultSet.updateNString(a, b); }
	@Override public void updateNull(String a) throws SQLException { resultSet.updateNull(a); }
	@Override public void updateNull(int a) throws SQLException { resultSet.updateNull(a); }
	@Override public void updateObject(String a, Object b, int c) throws SQLException { resultSet.updateObject(a, b, c); }
	@Override public void updateObject(String a, Object b) throws SQLException { resultSet.updateObject(a, b); }
	@Override public void updateObject(int a, Object b, int c) throws SQLException { resultSet.updateObject(a, b, c); }
	@Override public void updateObject(int a, Object b) throws SQLException { resultSet.updateObject(a, b); }
	@Override public void updateRef(String a, Ref b) throws SQLException { resultSet.updateRef(a, b); }
	@Override public void updateRef(int a, Ref b) throws SQLException { resultSet.updateRef(a, b); }
	@Override public void updateRowId(String a, RowId b) throws SQLException { resultSet.updateRowId(a, b); }
	@Override public void updateRowId(int a, RowId b) throws SQLException { resultSet.updateRowId(a, b); }
	/**
	 * Writes the row buffer changed by the update calls above back to the database through the
	 * wrapped set.
	 */
	@Override public void updateRow() throws SQLException { resultSet.updateRow(); }
	@Override public void updateSQLXML(String a, SQLXML b) throws SQLException { resultSet.updateSQLXML(a, b); }
	@Override public void updateSQLXML(int a, SQLXML b) throws SQLException { resultSet.updateSQLXML(a, b); }
	@Override public void updateShort(String a, short b) throws SQLException { resultSet.updateShort(a, b); }
	@Override public void updateShort(int a, short b) throws SQLException { resultSet.updateShort(a, b); }
	@Override public void updateString(String a, String b) throws SQLException { resultSet.updateString(a, b); }
	@Override public void updateString(int a, String b) throws SQLException { resultSet.updateString(a, b); }
	@Override public void updateTime(String a, Time b) throws SQLException { resultSet.updateTime(a, b); }
	@Override public void updateTime(int a, Time b) throws SQLException { resultSet.updateTime(a, b); }
	@Override public void updateTimestamp(String a, Timestamp b) throws SQLException { resultSet.updateTimestamp(a, b); }
	@Override public void updateTimestamp(int a, Timestamp b) throws SQLException { resultSet.updateTimestamp(a, b); }
	/**
	 * Reports on the last value read from the wrapped set, including reads made inside the
	 * helpers: after getCurve with a curve type reads a NULL column it still returns a new curve,
	 * yet this reports true.
	 */
	@Override public boolean wasNull() throws SQLException { return resultSet.wasNull(); }
}
