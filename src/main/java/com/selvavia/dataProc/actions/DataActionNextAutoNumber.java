/*
 * Fetches the next auto-number for an object attribute within a partition, stores it as a process
 * parameter under the action's variable name, and commits. The object, attribute and partition
 * codes may hold variables. executeAction resolves them for one run and writes the resolved codes
 * into the fields, so printActionResult logs what was used. The configured templates are restored
 * in finally, so the next run, for example for the next record, resolves from the originals again.
 */
package com.selvavia.dataProc.actions;

import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;

import java.sql.SQLException;
import java.util.HashMap;

public class DataActionNextAutoNumber extends DataAction {

	private String objectCode;
	private String attributeCode;
	private String partitionCode;
	private String nextAutoNumber;

	protected DataActionNextAutoNumber(DataProcessor dataProcessor, DBResultSet rs) throws SQLException, DataProcessorException {

		super(dataProcessor, rs);
		setObjectCode(rs.getString("AN_OBJECT_CODE"));
		setAttributeCode(rs.getString("AN_ATTRIBUTE_CODE"));
		setPartitionCode(rs.getString("AN_PARTITION_CODE"));
		// Runs after the setters, so the partition check cannot fail: a null or empty partition
		// has already become the default code.
		validateRequiredFields(rs);
	}

	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result
			) throws SQLException, DataProcessorException {

		// Runs without record values or a record ID.
		return executeAction(dataProcessor, dataProcess, result, null, null);
	}

	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result, HashMap<String, String> recordHash, String recordID
			) throws DataProcessorException, SQLException {

		dataProcess.setDataActionIDParam(getID());
		result.setRecordID(recordID);
		
		// When the execute-if condition is false, the result is returned with only its record ID
		// set, and no number is fetched or stored.
		if (!buildExecuteIf(dataProcessor, dataProcess, recordHash))
			return result;
		
		// the configured codes, set back after this run
		String objectCodeTemplate = getObjectCode(), attributeCodeTemplate = getAttributeCode(), partitionCodeTemplate = getPartitionCode();
		try {
			
			String objectCode = replaceVariables(dataProcessor, dataProcess, recordHash, getObjectCode(), "Object Code");
			String attributeCode = replaceVariables(dataProcessor, dataProcess, recordHash, getAttributeCode(), "Attribute Code");
			String partitionCode = replaceVariables(dataProcessor, dataProcess, recordHash, getPartitionCode(), "Partition Code");
			
			String nextAutoNumber =  dataProcessor.getNextAutoNum(objectCode, attributeCode, partitionCode);
			setNextAutoNumber(nextAutoNumber);
			
			// Resolved codes are stored only after the number is fetched, for printActionResult; a
			// partition that resolves to empty becomes the default code here.
			setObjectCode(objectCode);
			setAttributeCode(attributeCode);
			setPartitionCode(partitionCode);

			dataProcess.addParameter(getVariableName(), nextAutoNumber);
			
			result.setSuccessRecords(1);

			printActionResult(dataProcessor, result);
			result.setStatus(Result.ResultStatus.SUCCESS);
			commit(dataProcessor);
			return result;
			
		} catch(Exception e) {

			// Any failure, including one from commit, marks the result failed and is rethrown
			// wrapped with the action name, after the finally block restores the templates.
			result.setStatus(Result.ResultStatus.FAILURE);
			result.setDescription(e.getMessage());
			throw new DataProcessorException("Unable to execute Next Auto-Number action: " + getName() + ". " + e.getMessage(), e);
			
		} finally {
			
			setObjectCode(objectCodeTemplate);
			setAttributeCode(attributeCodeTemplate);
			setPartitionCode(partitionCodeTemplate);
			result.stopTime();
		}
	}

	protected void printActionResult(DataProcessor dataProcessor, Result result) {

		if (getPrintResults()) {
			dataProcessor.println(result.getLogLevel(), "Action: " + getName() + " (" + getActionType() + 
					"). Object: " + getObjectCode() + ". Attribute: " + getAttributeCode() +  
					". Next Auto-number: " + getNextAutoNumber() + ". " + "Elapsed Time: " + result.getElapsedTimeString() + ".", 0);
		}
	}
	
	public void close(DataProcessor dataProcessor, DataProcess dataProcess) throws SQLException, DataProcessorException {

		super.close(dataProcessor, dataProcess);
	}

	protected void validateRequiredFields(DBResultSet rs) throws DataProcessorException, SQLException {
		
		if (	getVariableName() == null ||
				getObjectCode() == null ||
				getAttributeCode() == null ||
				getPartitionCode() == null) {
			
			throw new DataProcessorException ("A " + getActionType() + " action (" + getName() + 
					") cannot be instantiated without values in all required File fields.");
		}
	}

	/********************************************	
	 ***** Getters and Setters         
	 *******************************************/ 
	public String getObjectCode() {
		return objectCode;
	}

	public String getAttributeCode() {
		return attributeCode;
	}

	public String getPartitionCode() {
		return partitionCode;
	}

	public String getNextAutoNumber() {
		return nextAutoNumber;
	}
	
	private void setObjectCode(String fieldInput) {
		objectCode = fieldInput;
	}

	private void setAttributeCode(String fieldInput) {
		attributeCode = fieldInput;
	}

	private void setPartitionCode(String fieldInput) {
		// Null or empty input becomes a fixed default partition code, so after any set the field
		// is never null.
		partitionCode = fieldInput == null || fieldInput.length() == 0 ? "NIKU.ROOT" : fieldInput;
	}
	
	private void setNextAutoNumber(String fieldInput) {
		nextAutoNumber = fieldInput;
	}
}
