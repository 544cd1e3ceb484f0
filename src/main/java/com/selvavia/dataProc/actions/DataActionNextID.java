package com.selvavia.dataProc.actions;

import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Action that obtains the next ID for a table and stores it as a process parameter under the
 * action's variable name.
 */
public class DataActionNextID extends DataAction {

	// Instance Fields
	private String tableName;
	private String cacheSize;
	private long nextID;

	
	protected DataActionNextID(DataProcessor dataProcessor, DBResultSet rs) throws SQLException, DataProcessorException {
		super(dataProcessor, rs);
		setTableName(rs.getString("NEXT_ID_TABLE"));
		setCacheSize(rs.getString("NEXT_ID_CACHE_SIZE"));
		
		validateRequiredFields(rs);
	}

	
	@Override
	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result) throws SQLException, DataProcessorException {
		
		// Without a record context, both the record hash and the record ID are null.
		return this.executeAction(dataProcessor, dataProcess, result, null, null);
	}
	
	@Override
	protected Result executeAction(DataProcessor dataProcessor,DataProcess dataProcess, Result result, HashMap<String, String> recordHash, String recordID) throws DataProcessorException, SQLException {

		// Set the current dataActionID in the DataProcess
		// Used for retrieving parameters by the current dataAction
		dataProcess.setDataActionIDParam( getID() );

		// Setting the default result recordID
		result.setRecordID(recordID);  	
	
		// Checking Execute If Condition
		if( !buildExecuteIf(dataProcessor, dataProcess, recordHash) ) {
			// When the condition is false, the result is returned with only its record ID set; the
			// timer is not stopped.
			return result;
		}		
		
		// This runs outside the try, so a bad cache size throws without setting FAILURE on the
		// result or stopping its timer.
		int cacheSizeInt = buildCacheSize(dataProcessor, dataProcess, result, recordHash);

		try {

			// Replacing the Table Name in case it has an tableName Variable.
			String variableTableName = replaceVariables(dataProcessor, dataProcess, recordHash, getTableName(),"Table Name");

			// Getting the Next ID
			long nextIDResult = dataProcessor.getNextID(variableTableName.toUpperCase(), cacheSizeInt);

			setNextID(nextIDResult);
			
			dataProcess.addParameter(this.getVariableName(), nextIDResult);
			
			// Setting the number of records
				result.setSuccessRecords(1);

			// Print the number of records and time results to console
			this.printActionResult(dataProcessor, result);

			// Setting the status to success
			result.setStatus(Result.ResultStatus.SUCCESS);
			
			// Commit comes after SUCCESS is set. If the commit throws, the catch overwrites the
			// status with FAILURE.
			commit(dataProcessor);

		} catch (Exception e) {

			// Setting the status to failure
			result.setStatus(Result.ResultStatus.FAILURE);
			
			// Adding error message to the description in result
			result.setDescription( e.getMessage() );

			// Re-throwing Exception
			throw new DataProcessorException("Unable to execute Next ID action: "+this.getName()+". "+e.getMessage(),e);
		} finally {
			// Stopping the action result timer
			result.stopTime();
		}

		return result;

	}	

	private int buildCacheSize(DataProcessor dataProcessor, DataProcess dataProcess, Result result, HashMap<String, String> recordHash) throws DataProcessorException {
		String cacheSizeValue = getCacheSize();
		int cacheSizeInt = 0;
		
		try {
			// Replacing the cache size in case it has an variable and converting it to an integer.
			cacheSizeValue = replaceVariables(dataProcessor, dataProcess, recordHash, cacheSizeValue, "Next ID Cache Size");
			// Decimals are truncated, so "2.7" becomes 2. Values outside the int range do not fail
			// here; intValue keeps only the low-order bits.
			cacheSizeInt = new BigDecimal(cacheSizeValue).intValue();
			
			// Ensure that the cache size cannot be less than 1;
			cacheSizeInt = cacheSizeInt < 1 ? 1 : cacheSizeInt;
		}catch (NumberFormatException e) {
			throw new DataProcessorException("Unable convert the cache size to an integer: "+cacheSizeValue+".");
		}
		
		return cacheSizeInt;
	}
	

	protected void printActionResult(DataProcessor dataProcessor,Result result) {


		if( this.getPrintResults() ) { 
			dataProcessor.println(result.getLogLevel(), "Action: "+getName()+" ("+getActionType()+"). Next ID: "+getNextID()+". Elapsed Time: "+result.getElapsedTimeString()+".", 0);
		}
	}		

	
	public void close(DataProcessor dataProcessor, DataProcess dataProcess)throws SQLException, DataProcessorException {
		super.close(dataProcessor, dataProcess); // this line is included to make sure any common close logic is included.
	}

	protected void validateRequiredFields(DBResultSet rs) throws DataProcessorException, SQLException {
		// Making sure required properties are provided
		if (getTableName() == null) {
			throw new DataProcessorException("A "+getActionType() + " action ("+getName()+") cannot be instantiated without values in all required File fields.");	
		}
	}
	

	public String getTableName() {
		return tableName;
	}


	public String getCacheSize() {
		return cacheSize;
	}


	public long getNextID() {
		return nextID;
	}


	private void setTableName(String tableName) {
		this.tableName = tableName;
	}


	private void setCacheSize(String cacheSize) {
		// A null or empty cache size falls back to "1", so only the table name is required.
		this.cacheSize = cacheSize!= null && cacheSize.length() != 0 ? cacheSize : "1";
	}


	private void setNextID(long nextID) {
		this.nextID = nextID;
	}


	
	

}
