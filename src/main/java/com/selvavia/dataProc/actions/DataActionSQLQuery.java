package com.selvavia.dataProc.actions;

import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBNamedPreparedStatement;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.result.Result.ResultStatus;
import com.selvavia.ws.WSException;
import com.selvavia.xml.XmlFileException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;

/*
 * This class is the technology specific implementation of a DataAction.
 * This class implements an action of type SQL Query.
 */
public class DataActionSQLQuery extends DataAction {
	/**
	 * This is static, so the interval is shared by all query actions.
	 */
	private static int recordsToCheckProcessStatus = 50;
	
	/*
	 * Default constructor.
	 */
	protected DataActionSQLQuery(DataProcessor dataProcessor, DBResultSet rs) throws SQLException, DataProcessorException {
		super(dataProcessor, rs);
		// A query action cannot exist without SQL text, so this check comes before the persist
		// query is built.
		if (this.getSQLText() == null) {
			// SQL cannot null
			throw new DataProcessorException("A " + this.getActionType() + " action (" + this.getName() + ") cannot be instantiated with out SQL Text.");			
		}
		// Build query to persist data
		buildPersistQuery(dataProcessor);
	}
	
	/*
	 * This method executes a SQLQuery.
	 */
	@Override
	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result) 
			throws SQLException, DataProcessorException, WSException, IOException, XmlFileException {
		// A null parent record marks a top-level run, which decides in the finally block whether
		// the statement and the action are closed.
		return this.executeAction(dataProcessor, dataProcess, result, null, null);
	}
	
	/*
	 * This class executes a SQL Query. 
	 */
	@Override
	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result, HashMap<String, String> parentRecordHash, String recordID) 
			throws SQLException, DataProcessorException, WSException, IOException, XmlFileException {
		// Set data action id param
		dataProcess.setDataActionIDParam(this.getID());
		// The local recordID is overwritten per row below, so the incoming ID is kept on the
		// result and each row starts again from it.
		result.setRecordID(recordID);
		//Check if we are to execute this action.
		if (this.buildExecuteIf(dataProcessor, dataProcess, parentRecordHash) == false) {
			//If and-or if are set, skip this action.
			return result;
		}
		// Get prepared statement
		DBNamedPreparedStatement pSQL = null;
		DBResultSet rs = null;
	    try {
			//Prepare the query statement, this allows the query to validate and report any errors.
			pSQL = this.prepareQuery(dataProcessor, dataProcess);
		    //Bind any parameters to the SQL query statement.
		    //Bind method will print any logs required.
		    this.bindSQL(dataProcessor, dataProcess, parentRecordHash, pSQL);
	        try	{
	            //Issue the SQL Query statement connection to the database.
		   	    int numRecords = 0;
			    rs = pSQL.executeQuery();
				boolean hasSubActions = false;
				// Without sub-actions, rows are not aggregated: the action result is set to
				// SUCCESS per row. With zero rows its status is left as it came in.
				if (this.getDataActionCount() > 0) {
					//The action has sub-actions, set this flag.
					hasSubActions = true;
				} else {
					hasSubActions = false;
				}
				//If there are sub-actions, we will need a hash map to store action summary data for the log.
				HashMap<String, Result> saveResultHash = new HashMap<>();
				// Summaries are keyed by sub-action code, so sub-actions sharing a code share one
				// summary result.
				for (DataAction subAction : this.getDataActionList().values()) {
					saveResultHash.put(subAction.getCode(), new Result(this.getName() + "->" + subAction.getName()));
				}
				HashSet<String> subActionErrorSteps =  new HashSet<>();
		      	//Loop through the SQL Result Set.
		      	while (rs.next()) {
					//Check to see if we should stop the process.
					//The process is only checked every X number of records.
					String persistObjectID = null;
					//Each record starts from the record ID the action was given.
					recordID = result.getRecordID();
		      		// The cancel check runs only when numRecords is a multiple of 50, so before
		      		// rows 1, 51, 101 and so on. A cancel stops the loop early but still prints
		      		// and saves the sub-action summaries and commits.
		      		if (numRecords % recordsToCheckProcessStatus == 0 && dataProcess.isCancelled(dataProcessor)) {
		      			break;
		      		}
					//Extract all column values into a hash map.
					HashMap<String, String> recordHash = rs.getRecordHashString();
					//Create a new result for this record.
					Result recordResult = new Result(this.getName());
					//If this action has sub-actions, we will need to loop through them.
					if (hasSubActions) {
						//Set this record status as Success.
						recordResult.setStatus(ResultStatus.SUCCESS);
						//If a persist object ID field is specified, get the ID and set on the result.
						if (this.getPersistObjectIDField() != null) {
							//Attempt to get persist object ID from record hash, always start with field name defined in data file.
							if (recordHash.containsKey(this.getPersistObjectIDField())) {
								// Same lookup order as the external ID: exact, lower case, then
								// upper case. No match leaves persistObjectID null.
								persistObjectID = recordHash.get(this.getPersistObjectIDField());
							} else if (recordHash.containsKey(this.getPersistObjectIDField().toLowerCase())) {
								//Attempt to get persist object ID from record hash, use lower case field name defined in data file.
								persistObjectID = recordHash.get(this.getPersistObjectIDField().toLowerCase());
							} else if (recordHash.containsKey(this.getPersistObjectIDField().toUpperCase())) {
								//Attempt to get persist object ID from record hash, use upper case field name defined in data file.
								persistObjectID = recordHash.get(this.getPersistObjectIDField().toUpperCase());
							}
						}
						//If an external ID field is specified, get the ID and set on the result.
						if (this.getQueryObjectExternalIDField() != null) {
							//Attempt to get external ID field from record hash, always start with field name defined in data file.
							if (recordHash.containsKey(this.getQueryObjectExternalIDField())) {
								// Column keys may differ in case from the configured field name,
								// so the exact name is tried first, then lower case, then upper
								// case. If none match, recordID keeps its incoming value.
								recordID = recordHash.get(this.getQueryObjectExternalIDField());
							} else if (recordHash.containsKey(this.getQueryObjectExternalIDField().toLowerCase())) {
								//Attempt to get external ID field from record hash, use lower case field name defined in data file.
								recordID = recordHash.get(this.getQueryObjectExternalIDField().toLowerCase());
							} else if (recordHash.containsKey(this.getQueryObjectExternalIDField().toUpperCase())) {
								//Attempt to get external ID field from record hash, use upper case field name defined in data file.
								recordID = recordHash.get(this.getQueryObjectExternalIDField().toUpperCase());
							}
						}
						//Overwrite external ID value if null with persist object ID.
						if (recordID == null && persistObjectID != null) {
							//Set the record ID to persist object id.
							recordID = persistObjectID;
						}
						//Set record result objects.
						recordResult.setRecordID(recordID);
						for (DataAction subAction : this.getDataActionList().values()) {
							Result subActionResult = new Result(subAction.getName());
							// A sub-action reports failure by replacing this status; one that sets
							// nothing counts as success.
							subActionResult.setStatus(ResultStatus.SUCCESS); //always start as success, will be over ridden on failure.
							subActionResult.setRecordID(recordID);
							//Execute the sub-action.
							subAction.executeAction(dataProcessor, dataProcess, subActionResult, recordHash, recordID);
							//Add the sub-action summary data to the record result.
							addSubActionResultToRecordResult(dataProcessor, dataProcess, recordHash, subAction, recordResult, subActionResult);
							//Add the sub-action totals data to the save sub-action hash map.
							addSubActionResultToSubActionSummaryResult(subAction, saveResultHash.get(subAction.getCode()), subActionResult);
							// The set is never cleared between rows, so the query description
							// names every sub-action that failed or warned on any row so far. The
							// set also drops duplicate names.
							if (subActionResult.getStatus().equals(ResultStatus.FAILURE) || subActionResult.getStatus().equals(ResultStatus.WARNING)) {
								subActionErrorSteps.add(subAction.getName());
							}
							//If set, stop on failure. Skip remaining sub-actions.
							if (subAction.getStopOnStatusError() && subActionResult.getStatus().equals(ResultStatus.FAILURE)) {
								// This stops the remaining sub-actions for this row only; the next
								// row still runs all of them.
								break;
							}
							//If set break nested loop now.
							if (subAction.getBreakOnConditionBool()) {
								// The flag is set on this action, and the remaining sub-actions
								// for this row are skipped. The row loop itself keeps going.
								setBreakOnConditionBool(true);
								break;
							}
						}
						//Add the record result to the SQL Query result.
						addRecordResultToSQLQueryActionResult(result, recordResult, subActionErrorSteps);
					} else {
						//If this action has no sub-action, set status of the action result now.
						result.setStatus(ResultStatus.SUCCESS);
					}
					// Every row is persisted, including rows with no sub-actions. Their record
					// result keeps its default status.
					recordResult.stopTime();
					persistResult(dataProcessor, dataProcess, recordHash, recordResult);
					numRecords++; //update number of records
		      	}
				//for every sub-action
				for (DataAction subAction : this.getDataActionList().values()) {
					//Get the SQL Query result for the specific sub-action.
					//This result is intended to contain running totals for all records that passed through the query.
					Result subActionSummaryResult = saveResultHash.get(subAction.getCode()); //get result by hash code
					//Print the result of each sub-action. 
					//Each result will contain an aggregation of the results of every failure or error record.
					if (subAction.getPrintResults()) {
						//During the execution of the action the sub-action results were updates with Success, Failure recordIDs.
						subAction.printActionResult(dataProcessor, subActionSummaryResult);
					}
					//During the execution of the action the sub-action results were updates with Success, Failure recordIDs.
					subAction.saveResults(dataProcessor, subActionSummaryResult);
				}
				//Print the parent root action result that was passed into this method. 
				//This root result is intended to contain running
				//totals for all records that passed through the query.
				//At this point in the logic, the SQL Query execution result contains Record ID, 
				//Child Action Results, Success, Failure, Warn Records, Error
				printActionResult(dataProcessor, result, numRecords);
				// Commit happens only on normal completion, including after a cancel. Any
				// exception skips it.
				this.commit(dataProcessor);
				return result;
	   		} catch (Exception e) {
				// Every exception, including an existing DataProcessorException, is wrapped again
				// with this action's name.
				throw new DataProcessorException("Unable to execute SQL action: " + this.getName() + ". " + e.getMessage(), e);
	   		}
	    } finally	{
	    	// The elapsed time is fixed even when execution throws.
	    	result.stopTime();
	        if (rs != null) {
	        	// The result set is closed on every call, nested ones included.
	        	rs.close();
	        }
	        //A nested query runs again for the next parent record: the parent's close closes it.
	        if (pSQL != null && parentRecordHash == null) {
	        	pSQL.close();
	        }
	        // Only the top-level call closes this action and, through close, all nested
	        // sub-actions, so nested runs keep their resources between parent rows.
	        if (parentRecordHash == null) {
	        	this.close(dataProcessor, dataProcess);
	        }
	    }
	}
	
	/*
	 * This method adds the status of a sub-action result to the parent record result.
	 */
	private void addSubActionResultToRecordResult(DataProcessor dataProcessor, DataProcess dataProcess, HashMap<String, String> recordHash, DataAction subAction, Result recordResult, Result subActionResult) 
			throws DataProcessorException {
		// A null sub-action result leaves the record result unchanged.
		if (subActionResult == null){
			return;
		}
		try	{
			// While no records have been summed, the action ID is replaced instead of appended, so
			// sub-actions A and B give "A|B".
			if (recordResult.getTotalRecords() == 0) {
				//First sub-action result is executed.
				recordResult.setActionID(subActionResult.getActionID());
			} else {
				//Second or third sub-actions result are executed.
				recordResult.setActionID(recordResult.getActionID() +"|"+ subActionResult.getActionID());
			}
			//Set main result record status. When first record in set set to sub-action value.
			//Once at least one record fails, set status to Failure. 
			if (recordResult.getStatus().equals(ResultStatus.FAILURE) || subActionResult.getStatus().equals(ResultStatus.FAILURE)) {
				//Either the previous sub-action or the current sub-action failed, set main status = failure.
				recordResult.setStatus(ResultStatus.FAILURE);
			} else if (recordResult.getStatus().equals(ResultStatus.WARNING) || subActionResult.getStatus().equals(ResultStatus.WARNING)) {
				//Either the previous sub-action or the current sub-action had a warning, set main status = warning.
				recordResult.setStatus(ResultStatus.WARNING);
			} else {
				//Either the previous sub-action or the current sub-action passed, set main status = pass.
				recordResult.setStatus(subActionResult.getStatus());
			}
			//Get true status of current sub-action.
			//If current result was not executed, do not sum records.
			if (subAction.buildExecuteIf(dataProcessor, dataProcess, recordHash)) {
				// Counts are added only when the sub-action's condition holds for this row. A
				// skipped sub-action still passes its SUCCESS status through but adds no counts.
				recordResult.incrementSuccessRecords(subActionResult.getSuccessRecords());
				recordResult.incrementWarnRecords(subActionResult.getWarnRecords());
				recordResult.incrementErrorRecords(subActionResult.getErrorRecords());
			}
			//If the sub-action has a description, append it to the record result.
			if (subActionResult.getDescription() != null) {
				// Descriptions accumulate, one "Action: ... Exception: ..." entry per sub-action
				// that set one.
				recordResult.appendDescription("Action: " + subAction.getName() + ". Exception: " + subActionResult.getDescription());
			}
		} catch (Exception e) {
			throw new DataProcessorException("Unable to add a sub-action result to a record result. " + e.getMessage(), e);			
		}
	}
	
	/*
	 * This method adds sub-action result to the sub-action result totals.
	 */
	private void addSubActionResultToSubActionSummaryResult(DataAction subAction, Result subActionSummaryResult, Result subActionResult) 
			throws DataProcessorException {
		if (subActionResult == null){
			return;
		}
		try	{
			//Set main result record status. When first record in set set to sub-action value.
			//Once at least one record fails, set status to Failure. 
			if (subActionSummaryResult.getStatus().equals(ResultStatus.FAILURE) || subActionResult.getStatus().equals(ResultStatus.FAILURE)) {
				//Either the previous sub-action or the current sub-action failed, set main status = failure.
				subActionSummaryResult.setStatus(ResultStatus.FAILURE);
			} else if (subActionSummaryResult.getStatus().equals(ResultStatus.WARNING) || subActionResult.getStatus().equals(ResultStatus.WARNING)) {
				//Either the previous sub-action or the current sub-action had a warning, set main status = warning.
				subActionSummaryResult.setStatus(ResultStatus.WARNING);
			} else {
				//Either the previous sub-action or the current sub-action passed, set main status = pass.
				subActionSummaryResult.setStatus(subActionResult.getStatus());
			}
			// Unlike the record result, the summary adds counts whether or not the sub-action's
			// condition held.
			subActionSummaryResult.incrementSuccessRecords(subActionResult.getSuccessRecords());
			subActionSummaryResult.incrementWarnRecords(subActionResult.getWarnRecords());
			subActionSummaryResult.incrementErrorRecords(subActionResult.getErrorRecords());
			//If the sub-action has a description, set it on the summary result.
			if (subActionResult.getDescription() != null) {
				// Only the last non-null description is kept on the summary.
				subActionSummaryResult.setDescription(subActionResult.getDescription());
			}
		} catch (Exception e) {
			throw new DataProcessorException("Unable to add a sub-action result to a record result. " + e.getMessage(), e);			
		}
	}
	
	/*
	 * This method adds the record details to a sql query result.
	 */
	private void addRecordResultToSQLQueryActionResult(Result dataActionResult, Result recordResult, HashSet<String> subActionErrorSteps) 
			throws DataProcessorException {
		// A null record result leaves the action totals and status unchanged.
		if (recordResult == null){
			return;
		}
		try	{
			//Set main result record status. When first record in set set to sub-action value.
			//Once at least one record fails, set status to Failure. 
			if (dataActionResult.getStatus().equals(ResultStatus.FAILURE) || recordResult.getStatus().equals(ResultStatus.FAILURE)) {
				//Either the previous sub-action or the current sub-action failed, set main status = failure.
				dataActionResult.setStatus(ResultStatus.FAILURE);
				//Add the names of all the failed or warning nested actions to the description.
				dataActionResult.setDescription("Data actions nested under the query failed. Child Action Errors: : " + String.join(", ", subActionErrorSteps));
			} else if (dataActionResult.getStatus().equals(ResultStatus.WARNING) || recordResult.getStatus().equals(ResultStatus.WARNING)) {
				//Either the previous sub-action or the current sub-action had a warning, set main status = warning.
				dataActionResult.setStatus(ResultStatus.WARNING);
				//Add the names of all the failed or warning nested actions to the description.
				dataActionResult.setDescription("Data actions nested under the query produced warnings. Child Action Warnings: " + String.join(", ", subActionErrorSteps));
			} else {
				//Either the previous sub-action or the current sub-action passed, set main status = pass.
				dataActionResult.setStatus(recordResult.getStatus());
			}
			//Records
			//SQL Query action should increment 1 for:
			//        Each record where all child actions were successful. 
			//		  Each record where any one child action reports a warning and 
			//        all child actions report either a warning or success. 
			//        Each record where any one child action reports an error
			if (recordResult.getStatus().equals(ResultStatus.FAILURE)) {
				// Each row counts exactly once, by its worst status. Sub-results SUCCESS, WARNING
				// and FAILURE give one error record, not three.
				dataActionResult.incrementErrorRecords(1);
			} else if (recordResult.getStatus().equals(ResultStatus.WARNING)) {
				dataActionResult.incrementWarnRecords(1);
			} else {
				dataActionResult.incrementSuccessRecords(1);
			}
		} catch (Exception e) {
			throw new DataProcessorException("Unable to add a record result to a data action result. " + e.getMessage(), e);			
		}
	}

	/*
	 * This function prints the action result data. The result may have summarized values for all records that passed through the query.
	 */
	protected void printActionResult(DataProcessor dataProcessor, Result result, Integer totalRecords) {
		//Print result, if configured to do so.
		if (this.getPrintResults()) {
			// Each optional part is an empty string when its value is null, so the log line never
			// shows "null".
			String recordID = (result.getRecordID() != null) ? ". Record: " + result.getRecordID() : "";
			String errorMessage = (result.getDescription() != null) ? ". Error: " + result.getDescription() : "";
			// A null total omits the "Total Records" part; the two-argument overload always passes
			// null.
			String totalRecordMsg = (totalRecords != null) ? ". Total Records: " + Result.numberFormatInt.format(totalRecords) : "";
			dataProcessor.println(result.getLogLevel(), 
					"Action: " + result.getActionID() + " (" + this.getActionType() + ")" +
					recordID + ". Status: " + result.getStatus().toString() + 
							totalRecordMsg + ". Success Records: " + result.getSuccessRecordsString() + 
							". Warn Records: " + result.getWarnRecordsString() + ". Failure Records: " + result.getErrorRecordsString() + 
							errorMessage + ". Elapsed Time: " + result.getElapsedTimeString(),
							0);
		}
	}
		
	/*
	 * This function prints the action result date. This method must be called after this action is complete.
	 */
	@Override
	protected void printActionResult(DataProcessor dataProcessor, Result result) throws WSException, IllegalArgumentException {
		// This passes no total, so the line leaves out the record count.
		this.printActionResult(dataProcessor, result, null);
	}
	
	/*
	 * This function clears up and closes any resources before the process is complete.
	 */
	@Override
	public void close(DataProcessor dataProcessor, DataProcess dataProcess) 
			throws SQLException, DataProcessorException {
		// The parent's resources are closed first, then each sub-action, which recurses through
		// nested queries.
		super.close(dataProcessor, dataProcess);
		//Loop through all sub actions if any and close
		for (DataAction subAction : this.getDataActionList().values()) {
			subAction.close(dataProcessor, dataProcess);
		}
	}
}
