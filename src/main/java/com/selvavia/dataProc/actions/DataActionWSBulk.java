/*
 * A web-service action that builds its request payload from a database query rather than from a
 * text template. The constructor prepares the select statement once from the SQL_TEXT column, and
 * getJsonContent binds the current record's values into it, runs it and returns the resulting JSON
 * array. The payload string is saved on the result. If PATCH, POST or PUT gets no rows, or the
 * payload can't be turned into a string, the result is marked failed and a WSParseException is
 * thrown.
 */
package com.selvavia.dataProc.actions;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBNamedPreparedStatement;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.ws.HttpConn;
import com.selvavia.ws.HttpRequest;
import com.selvavia.ws.WSParseException;

import java.sql.SQLException;
import java.util.HashMap;

public class DataActionWSBulk extends DataActionWS {
	/**
	 * Prepared once in the constructor and reused for every record, being rebound on each
	 * getJsonContent call; it stays null when the action row has no SQL_TEXT.
	 */
	private DBNamedPreparedStatement pSelectSQL;
	
	protected DataActionWSBulk(DataProcessor dataProcessor, HttpConn httpConn, DBResultSet rs) throws SQLException, DataProcessorException {
		super(dataProcessor, httpConn, rs);

		
		//Build the select prepared statement
		if (rs.getString("SQL_TEXT") != null) {
			try {
				this.setSelectSQL(dataProcessor.getDBConnection().prepareNamedStatement(rs.getString("SQL_TEXT")));
			} catch (Exception e) {
				// Wraps any preparation error with the action name so a bad query fails at
				// construction.
				throw new DataProcessorException("Unable to prepare the select query: " + this.getName() + ". " + e.getMessage(), e);
			}
		}
	}

	@Override
	protected JsonNode getJsonContent(DataProcessor dataProcessor, DataProcess dataProcess, String jsonString, HashMap<String, String> recordHash, Result result, HttpRequest.HttpVerb httpVerb) throws WSParseException, DataProcessorException, SQLException {	
		//Run the select query
		DBNamedPreparedStatement pSelectSQL = this.getSelectSQL();
		// Binding must come before execution so the query sees the current record's values.
		this.bindSQL(dataProcessor, dataProcess, recordHash, pSelectSQL);
		ArrayNode node = pSelectSQL.executeQueryJsonArray();
		
		//Check to see if there is an error condition
		if ((node == null) && ((httpVerb.equals(HttpRequest.HttpVerb.PATCH)) ||(httpVerb.equals(HttpRequest.HttpVerb.POST)) || (httpVerb.equals(HttpRequest.HttpVerb.PUT)))) {
			//Increment the error records
			result.setErrorRecords(1);
			result.setStatus(Result.ResultStatus.FAILURE);
			result.setDescription("A Patch, Post, or Put requires a payload");
			
			// The result is filled in before throwing so the caller can still record the failure.
			throw new WSParseException("A Patch, Post, or Put requires a payload");
		} 
		else {
			//Set the result
			try {
				//Save the payload
				result.setHttpRequestString(HttpConn.getStringFromJsonNode(node));
				
				return node;
			}
			catch (WSParseException e) {
				//Save the payload
				result.setHttpRequestString(e.getMessageString());
				//Increment the number of error records
				result.setErrorRecords(1);
				result.setStatus(Result.ResultStatus.FAILURE);
				result.setDescription("Unable to parse the Http payload as json");
				
				// Rethrown after the failure is recorded on the result so the request is not sent.
				throw e;
			}
		}
	}
		
	private DBNamedPreparedStatement getSelectSQL() {
		return pSelectSQL;
	}

	private void setSelectSQL(DBNamedPreparedStatement pSelectSQL) {
		this.pSelectSQL = pSelectSQL;
	}
		
}
