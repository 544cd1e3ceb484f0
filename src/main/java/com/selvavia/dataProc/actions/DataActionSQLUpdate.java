package com.selvavia.dataProc.actions;

import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBNamedPreparedStatement;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.result.Result.ResultStatus;

import java.sql.SQLException;
import java.util.HashMap;

/*
 * This class is the technology specific implementation of a DataAction.
 * This class implements an action of type SQL Update.
 */
public class DataActionSQLUpdate extends DataAction {
	
	/*
	 * Default constructor.
	 */
	protected DataActionSQLUpdate(DataProcessor dataProcessor, DataProcess dataProcess, DBResultSet rs) throws SQLException, DataProcessorException {
		super(dataProcessor, rs);
		if (this.getSQLText() == null) {
			// SQL cannot null
			throw new DataProcessorException("A " + this.getActionType() + " action (" + this.getName() + ") cannot be instantiated with out SQL Text.");			
		}
		
	}
	
	/*
	 * This class executes update SQL. 
	 */
	@Override
	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result) 
			throws SQLException, DataProcessorException {
		return this.executeAction(dataProcessor, dataProcess, result, null, null);
	}
	
	/*
	 * This class executes update SQL. 
	 */
	@Override
	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result, HashMap<String, String> recordHash, String recordID) 
			throws DataProcessorException, SQLException {
		// Set data action id param
		dataProcess.setDataActionIDParam(this.getID());
		result.setRecordID(recordID);
		//Check if we are to execute this action.
		if (this.buildExecuteIf(dataProcessor, dataProcess, recordHash) == false) {
			//If and-or if are set, skip this action.
			return result;
		}
		DBNamedPreparedStatement pSQL = null;
	    try {
			//Prepare the query statement, this allows the query to validate and report any errors.
			pSQL = this.prepareQuery(dataProcessor, dataProcess);
		    //Bind any parameters to the SQL query statement.
		    //Bind method will print any logs required.
		    this.bindSQL(dataProcessor, dataProcess, recordHash, pSQL);
	        //Issue the SQL Query statement connection to the database.
		   	int numRecords = pSQL.executeUpdate();
		   	result.setSuccessRecords(numRecords);
		    //Print result to log.
		    this.printActionResult(dataProcessor, result);
			this.commit(dataProcessor);
        	result.setStatus(ResultStatus.SUCCESS);
           	return result;
	   	} catch (Exception e) {
	   		result.setStatus(ResultStatus.FAILURE);
			result.setDescription(e.getMessage());
			throw new DataProcessorException("Unable to execute SQL action: " + this.getName() + ". " + e.getMessage(), e);
	   	} finally {
			result.stopTime();
	    }
	}	
	
	/*
	 * This function prints the action result date. This method must be called after this action is complete.
	 */
	@Override
	protected void printActionResult(DataProcessor dataProcessor, Result result) {
		//Print result, if configured to do so.
		if (this.getPrintResults()) {
			dataProcessor.println(result.getLogLevel(), "Action: " + this.getName() + " (" + this.getActionType() + "). Records: " + result.getSuccessRecordsString() + 
					". Elapsed Time: " + result.getElapsedTimeString() + ".", 
					0);
		}
	}
		
	/*
	 * This function clears up and closes any resources before the process is complete.
	 */
	@Override
	public void close(DataProcessor dataProcessor, DataProcess dataProcess) 
			throws SQLException, DataProcessorException {
		super.close(dataProcessor, dataProcess);
	}
}
