package com.selvavia.db;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.niku.xmlserver.blob.NkCalendar;
import com.niku.xmlserver.blob.NkCurve;
import com.niku.xmlserver.blob.PVDictionary;
import com.niku.xmlserver.blob.PVOutputStream;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A prepared statement whose SQL uses ${name} parameters. Each ${name} token
 * becomes a positional parameter; a name may occur several times and is bound
 * at every occurrence. The values are bound when the statement is executed,
 * parameters left unbound are bound as NULL.
 * 
 */

public class DBNamedPreparedStatement extends DBPreparedStatement {
	private static final Pattern paramPattern = Pattern.compile("\\$\\{[^}]+\\}");
	private static final String blobType = "BLOB";
	private static final String varcharType = "VARCHAR";
	private final ArrayList<DBNamedParam> paramList;
	private final boolean untypedText;

	/**
	 * @param connection
	 * @param sql
	 *            SQL with ${name} parameters
	 * @param untypedText
	 *            bind text values with an unspecified type, for the database
	 *            to convert (PostgreSQL does not convert varchar implicitly)
	 * @throws SQLException
	 */
	protected DBNamedPreparedStatement(Connection connection, String sql, boolean untypedText) throws SQLException {
		this(connection, sql, new ArrayList<DBNamedParam>(), untypedText);
	}

	private DBNamedPreparedStatement(Connection connection, String sql, ArrayList<DBNamedParam> paramList, boolean untypedText) throws SQLException {
		super(connection.prepareStatement(toPositional(sql, paramList)));
		this.paramList = paramList;
		this.untypedText = untypedText;
	}

	/**
	 * Replaces the ${name} tokens by ? and adds a parameter for each
	 */
	private static String toPositional(String sql, ArrayList<DBNamedParam> paramList) {
		Matcher matcher = paramPattern.matcher(sql);
		StringBuilder sb = new StringBuilder();

		while (matcher.find()) {
			paramList.add(new DBNamedParam(matcher.group()));
			matcher.appendReplacement(sb, "?");
		}
		return matcher.appendTail(sb).toString();
	}

	/**
	 * @return the parameter token: name as is if it is ${name}, else ${name}
	 */
	private static String toToken(String name) {
		return name.startsWith("${") ? name : "${" + name + "}";
	}

	/**
	 * @param name
	 *            the parameter, as ${name} or name
	 * @return true if the SQL has this parameter
	 */
	public boolean hasParameter(String name) {
		String token = toToken(name);

		for (DBNamedParam param : paramList)
			if (param.getParamName().equals(token)) return true;
		return false;
	}

	private void bind(String name, String dataType, Object value) {
		String token = toToken(name);

		for (DBNamedParam param : paramList) {
			if (param.getParamName().equals(token)) {
				param.setDataType(dataType);
				param.setValue(value);
			}
		}
	}

	/**
	 * Binds a text value to every occurrence of the parameter
	 */
	public void setParam(String name, String value) throws SQLException {
		bind(name, null, value);
	}

	/**
	 * Binds a value as VARCHAR to every occurrence of the parameter
	 */
	public void setString(String name, String value) throws SQLException {
		bind(name, varcharType, value);
	}

	public void setNkCurve(String name, NkCurve curve) throws SQLException {
		bind(name, blobType, curve);
	}

	public void setNkCalendar(String name, NkCalendar calendar) throws SQLException {
		bind(name, blobType, calendar);
	}

	public void setPVDictionary(String name, PVDictionary dictionary) throws SQLException {
		bind(name, blobType, dictionary);
	}

	@Override
	public ArrayList<DBNamedParam> getParamList() {
		return paramList;
	}

	/**
	 * Binds the named parameters to their positions
	 */
	private void bindParams() throws SQLException {
		for (int i = 1; i <= paramList.size(); i++) {
			DBNamedParam param = paramList.get(i - 1);
			Object value = param.getValue();

			if (blobType.equals(param.getDataType()))
				setBytes(i, value == null ? null : value instanceof NkCurve ? ((NkCurve) value).toBytes() : PVOutputStream.toBytes(value, 0x07000000));
			else if (untypedText && param.getDataType() == null)
				setObject(i, value, Types.OTHER);
			else
				setParam(i, (String) value);
		}
	}

	@Override
	public DBResultSet executeQuery() throws SQLException {
		bindParams();
		return super.executeQuery();
	}

	@Override
	public int executeUpdate() throws SQLException {
		bindParams();
		return super.executeUpdate();
	}

	@Override
	public boolean execute() throws SQLException {
		bindParams();
		return super.execute();
	}

	@Override
	public void addBatch() throws SQLException {
		bindParams();
		super.addBatch();
	}

	/**
	 * Runs the query
	 * 
	 * @return the records as a JSON array of objects (column label -> value,
	 *         numbers as numbers, others as text), null when there are none
	 * @throws SQLException
	 */
	public ArrayNode executeQueryJsonArray() throws SQLException {
		ArrayNode records = JsonNodeFactory.instance.arrayNode();

		try (DBResultSet rs = executeQuery()) {
			ResultSetMetaData metaData = rs.getMetaData();

			while (rs.next()) {
				ObjectNode record = records.addObject();

				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					Object value = rs.getObject(i);

					if (value == null)
						record.putNull(metaData.getColumnLabel(i));
					else if (value instanceof Number)
						record.put(metaData.getColumnLabel(i), new BigDecimal(value.toString()));
					else
						record.put(metaData.getColumnLabel(i), rs.getString(i));
				}
			}
		}
		return records.isEmpty() ? null : records;
	}
}
