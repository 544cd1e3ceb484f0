package com.selvavia.db;

import java.sql.SQLException;

public class DBParam {
	public static final String paramCommentStart = "/*#";
	public static final String paramCommentEnd = "#*/";
	public static final String paramCommentDelimiter = "\\|";
	private String columnLabel;
	private String className;

	/**
	 * Contructor using delimited string
	 * 
	 * @param dbComment
	 * @throws SQLException 
	 */
	public DBParam(String dbComment) throws SQLException {
		this.processParams(dbComment.split(paramCommentDelimiter));
	}

	/**
	 * Contructor using an array of the class name and column label
	 * 
	 * @param dbParams
	 * @throws SQLException 
	 */
	public DBParam(String[] dbParams) throws SQLException {
		this.processParams(dbParams);
	}

	/**
	 * Validates and process the source data
	 * 
	 * @param dbParams
	 * @throws SQLException 
	 */
	private void processParams(String[] dbParams) throws SQLException {
		if (dbParams.length != 2) {
			throw new SQLException("A DB Param must have 2 elements. Element Count: " + dbParams.length);
		} else if( dbParams[0] == null || dbParams[1] == null) {
			throw new SQLException("A Column Name and Class Name are required by a DB Param.  Column Name: " + dbParams[1] + ". Class Name: " + dbParams[0]);

		}
		this.setClassName(dbParams[0].trim().toUpperCase());
		this.setColumnLabel(dbParams[1].trim().toUpperCase());

	}

	public String getColumnLabel() {
		return columnLabel;
	}

	public String getClassName() {
		return className;
	}

	public void setColumnLabel(String columnLabel) {
		this.columnLabel = columnLabel;
	}

	public void setClassName(String className) {
		this.className = className;
	}
}
