package com.selvavia.dataProc.actions;

import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;

import java.sql.SQLException;
import java.util.HashMap;

public class DataActionOutput extends DataAction {

	// Instance Fields
	private String outputLevel;
	private String outputMessage;

	
	protected DataActionOutput(DataProcessor dataProcessor, DBResultSet rs) throws SQLException, DataProcessorException {
		super(dataProcessor, rs);
		setOutputLevel(rs.getString("OUTPUT_LEVEL"));
		setOutputMessage(rs.getString("OUTPUT_MESSAGE"));
		
	}

	@Override
	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result) throws DataProcessorException, SQLException {

		executeAction(dataProcessor, dataProcess, result, null, null);

		result.stopTime();		

		return result;
	}
	
	@Override
	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result, HashMap<String, String> recordHash, String recordID) throws DataProcessorException, SQLException {
	
		// Set the current dataActionID in the DataProcess
		// Used for retrieving parameters by the current dataAction
		dataProcess.setDataActionIDParam(getID());

		// Checking Execute If Condition
		if( !buildExecuteIf(dataProcessor, dataProcess, recordHash) ) {
			return result;
		}		

		// Getting the outputLevel values from the DataAction
		String outputLevelValue = replaceVariables(dataProcessor, dataProcess, recordHash, getOutputLevel(), "Output Level");
		String outputMessageValue = replaceVariables(dataProcessor, dataProcess, recordHash, getOutputMessage(), "Output Message");

		// Evaluating the Break On Condition
		boolean breakOnCondition = buildBreakOnConditionValue(dataProcessor, dataProcess, recordHash);

		// If it is a Break Condition set the ouput message if null
		if( breakOnCondition && outputMessageValue == null ) {
			outputMessageValue = "Break Condition - Process will end.";
		}
		
		if (outputMessageValue != null ) {
			printActionResult(dataProcessor,outputLevelValue,outputMessageValue);
		}
	
		// Getting the number of records from the output action.
		int numberOfRecords = 0;
		
		// Getting number of records value from the DataAction
		String numberOfRecordsString = replaceVariables(dataProcessor, dataProcess, recordHash, getNumRecords(), "Number of Records");
		try {
			// Converting number of records to an integer
			numberOfRecords = Integer.valueOf(numberOfRecordsString);
		} catch (Exception e){
			// Unable to do anything, keeping numberOfRecords = 0
		}
		
		if( outputLevelValue.equalsIgnoreCase("ERROR")) {
			result.setErrorRecords(numberOfRecords);	
			result.setStatus(Result.ResultStatus.FAILURE);
		}else if(outputLevelValue.equalsIgnoreCase("WARN")) {
			result.setWarnRecords(numberOfRecords);	
			result.setStatus(Result.ResultStatus.WARNING);
		}else {
			result.setSuccessRecords(numberOfRecords);
			result.setStatus(Result.ResultStatus.SUCCESS);
		}
		
		// Committing the changes to the database.
		commit(dataProcessor);
				
		result.stopTime();		
	
		return result;
	}	

	protected void printActionResult(DataProcessor dataProcessor,String outputLevel,String outputMessage) {
		if (outputMessage != null && outputMessage.length() > 0 ) {
			dataProcessor.println(outputLevel, outputMessage,0);
		}
	}
	
	protected void printActionResult(DataProcessor dataProcessor,Result result) throws IllegalArgumentException {
		// Prints nothing; the output message is printed instead
	}
		
	public void close(DataProcessor dataProcessor, DataProcess dataProcess)throws SQLException, DataProcessorException {
		super.close(dataProcessor, dataProcess); // this line is included to make sure any common close logic is included.
	}

	public String getOutputLevel() {
		return outputLevel;
	}
	public String getOutputMessage() {
		return outputMessage;
	}

	private void setOutputLevel(String outputLevel) {
		if( outputLevel == null ) {
			this.outputLevel = "INFO";
		}else {
			this.outputLevel = outputLevel;
		}
	}

	private void setOutputMessage(String outputMessage) {
		this.outputMessage = outputMessage;
	}

	
}
