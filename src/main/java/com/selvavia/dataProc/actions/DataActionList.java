/*
 * Holds the top-level data actions of one data process in load order, keyed by action code, and
 * runs them. The loading constructor reads action rows from a query, registers any connection a
 * row names, builds each action through the factory and attaches child actions under a parent that
 * is already loaded, so rows must arrive parents first. executeActions walks the top-level actions
 * in insertion order, records each result it builds through recordResultClose, and uses
 * evaluateException to choose between rethrowing at once, jumping ahead to another action code, or
 * ignoring the failure. An exception kept during a jump is rethrown only after the loop ends. Most
 * Map methods delegate to the wrapped LinkedHashMap, while get also searches child actions.
 */
package com.selvavia.dataProc.actions;

import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.utils.Utils;
import com.selvavia.ws.WSException;
import com.selvavia.xml.XmlFileException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The DataActionList class is an ordered map of data actions, keyed by
 *  action code.
 *
 */
public class DataActionList implements Iterator<DataAction>, Map<String, DataAction> {

	/**
	 * Top-level actions only, keyed by action code. LinkedHashMap keeps the query's row order,
	 * which is the order executeActions runs them in; child actions are held inside their parents,
	 * not here.
	 */
	private LinkedHashMap<String, DataAction> dataActionList;

	/** The class's default constructor instantiates a new LinkedHashMap.
	 *
	 */
	public DataActionList() {

		setDataActionList(new LinkedHashMap<String, DataAction>());
	}

	/** This version of the constructor loads the map from the data action
	 *  query, attaching child actions to their parent actions.
	 *
	 *  @param dataProcessor
	 *  @param dataProcess
	 */
	public DataActionList (DataProcessor dataProcessor, DataProcess dataProcess
			) throws SQLException, DataProcessorException, XmlFileException, IOException {

		setDataActionList(new LinkedHashMap<String, DataAction>());

		// Declared outside the try so the finally block below can close it even when building an
		// action fails.
		DBResultSet rs = null;

		try {

			rs = executeDataActionQuery(dataProcessor, dataProcess);
			
		} catch(Exception e) {
			
			// dpObjectAttempted is shared processor state, set before the install runs. The first
			// failing load runs the object install and retries the query once, while a later
			// failure on the same processor is rethrown without another install.
			if(!dataProcessor.dpObjectAttempted) {
				
				dataProcessor.println("WARN", "Data Action query failed. Execute object install. Error: " + 
						e.getMessage(), 0);				
				dataProcessor.dpObjectAttempted = true;
				dataProcessor.objectXogUpgradeDP(false);
				// A second failure here is not caught, so it leaves the constructor directly
				// rather than through the wrapping catch further down.
				rs = executeDataActionQuery(dataProcessor, dataProcess);
			} else {
				throw e;
			}
		}

		try {

			while (rs.next()) {
				
				// A row that names a connection type registers that connection first, so it is
				// already in the connection manager that is passed to the factory on the next
				// line.
				if (rs.getBigDecimal("CONNECTION_TYPE_ID") != null) {

					try {

						dataProcess.getDataConnManager().addConnection(dataProcessor, dataProcess, rs);

					} catch (Exception e) {

						throw new DataProcessorException("Action: " + rs.getString("NAME") + ". Unable to create the connection for " + rs.getString("CONNECTION_NAME") + ". " + e.getMessage(), e);
					}
				}
				
				DataAction dataAction = DataActionFactory.getDataAction(dataProcessor, dataProcess, dataProcess.getDataConnManager(), rs);
				// A null parent code makes a top-level action; any other code must match an action
				// loaded from an earlier row.
				addDataAction(dataAction, rs.getString("PARENT_ACTION_CODE"));
			}
		
		} catch(Exception e) {

			// Every failure in the loop is wrapped here with the process code and name, including
			// the connection and parent lookup errors raised above, so those messages end up
			// nested.
			throw new DataProcessorException("Unable to load the action list. Process ID: " + dataProcess.getCode() + 
				". Process Name: " + dataProcess.getName() + ". " + e.getMessage(), e);

		} finally {

			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * Runs the dataActionsSelect query with the process ID as parameter 1 and returns the open
	 * result set, which the caller must close. Any failure, including a failure to prepare the
	 * query, is wrapped in a DataProcessorException naming the process.
	 */
	private DBResultSet executeDataActionQuery(DataProcessor dataProcessor, DataProcess dataProcess
			) throws DataProcessorException, SQLException, XmlFileException, IOException  {
		
		DBPreparedStatement pSQL = null;		

		try {

			pSQL = dataProcessor.getQuery("dataActionsSelect");
			pSQL.setParam(1, dataProcess.getID());
			return pSQL.executeQuery();
		
		} catch(Exception e) {

			throw new DataProcessorException("Unable to execute the data action list query. Process ID: " + dataProcess.getCode() + 
					". Process Name: " + dataProcess.getName() + ". " + e.getMessage(), e);
		}
	}

	/** This method loops through the result set of data actions and
	 *  executes them.
	 *
	 */
	public void executeActions (DataProcessor dataProcessor, DataProcess dataProcess, 
			ArrayList<Result> resultList) throws Exception {

		// Set when a failed action names a jump target. While it is non-null, each action whose
		// code does not match it, ignoring case, is skipped; only top-level codes are compared.
		String jumpToActionCode = null;
		// Holds the exception from the latest jump so that the remaining actions still run before
		// it is thrown. A later jump replaces it, and a null from evaluateException leaves it in
		// place.
		Exception caughtException = null;
		// Rolls back any pending work on the connection before the first action runs.
		dataProcessor.getDBConnection().rollback();

		// enable db monitor by default
		boolean enableDbMonitor = true;
		// Monitoring stays on unless disableDbMonitor is present and its text equals true ignoring
		// case: a value of "TRUE" turns it off, while "yes" or a null value leaves it on.
		if (dataProcessor.gelContextHasVariable("disableDbMonitor")) {
			Object disableDbMonitorObj = dataProcessor.getGelVariable("disableDbMonitor");
			if (disableDbMonitorObj != null) {
				// invert the db activity monitor setting
				enableDbMonitor = !(disableDbMonitorObj.toString().equalsIgnoreCase("true"));	
			}
		}

		if (enableDbMonitor) {
			dataProcessor.getDBConnection().setDbActivityMonitor("Data Process: " + dataProcess.getCode());
		}

		for (DataAction dataAction : getDataActionList().values()) {

			// The label is set before the skip check, so it also names actions that a pending jump
			// is about to skip.
			if (enableDbMonitor) {
				dataProcessor.getDBConnection().setDbActivityMonitor("Data Process: " + dataProcess.getCode() + ". Data Action: " + 
						dataAction.getCode());
			}

			// skip actions until the jump target is reached
			if ((jumpToActionCode != null) && (!dataAction.getCode().equalsIgnoreCase(jumpToActionCode)))  {

				continue;

			} else {

				// Reaching the target clears the jump, so the target and every action after it run
				// normally.
				jumpToActionCode = null;
			}

			// Checked before each action. A cancel rolls back through the processor and stops
			// without a result for this action, and any exception stored by an earlier jump is
			// still thrown after the loop.
			if (dataProcess.isCancelled(dataProcessor)) {

				dataProcessor.rollback();
				break;
			}

			Result result = new Result(dataAction.getName());
			boolean isException = false;
			
			try {

				dataAction.executeAction(dataProcessor, dataProcess, result);

				recordResultClose(dataProcessor, dataProcess, dataAction, resultList, result, 
						false);

			} catch(FileProcessedException e) {

				// Option value 4 saves a warning result and stops the loop, so this action raises
				// nothing; other values record a failure and go to evaluateException.
				if (dataAction.getFileAlreadyProcessedOption() == 4) {

					result.setStatus(Result.ResultStatus.WARNING);
					result.appendDescription(e.getMessage() + "File data will not be imported and process will end according to 'File Already Processed' option");
					dataProcessor.println("WARN", e.getMessage() + ". File data will not be imported and process will end according to 'File Already Processed' option.", 0);
					recordResultClose(dataProcessor, dataProcess, dataAction, resultList, result, 
							false);
					break;

				} else {

					result.setDescription(e.getMessage());
					result.setStatus(Result.ResultStatus.FAILURE);
					dataProcessor.println("ERROR", e.getMessage(), 0);
					// The true flag tells sendNotification that this result comes from an
					// exception.
					recordResultClose(dataProcessor, dataProcess, dataAction, resultList, result, 
						true);				
					// evaluateException either throws at once, ending this method, or returns a
					// jump code with the exception to throw at the end, or returns two nulls when
					// the action allows exceptions.
					ExceptionReturnValues exceptionReturnValues = evaluateException(dataProcessor, dataAction, e);
					jumpToActionCode =  exceptionReturnValues.jumpToActionCode;
					if (exceptionReturnValues.e != null) caughtException =  exceptionReturnValues.e;
				}

			} catch(ImportErrorException e) {
								
				// Option value 3 records the failure but neither stops the loop nor consults
				// evaluateException, so the next action runs as usual.
				if (dataAction.getImportErrorOption() == 3) {					

					result.setDescription(e.getMessage());
					result.setStatus(Result.ResultStatus.FAILURE);
					dataProcessor.println("ERROR", e.getMessage(), 0);
					recordResultClose(dataProcessor, dataProcess, dataAction, resultList, result, 
							false);

				} else {
					
					result.setDescription(e.getMessage());
					result.setStatus(Result.ResultStatus.FAILURE);
					dataProcessor.println("ERROR", e.getMessage() + ". Process will end according to 'Import Error Option' option.", 0);
					recordResultClose(dataProcessor, dataProcess, dataAction, resultList, result, 
							true);
					ExceptionReturnValues exceptionReturnValues = evaluateException(dataProcessor, dataAction, e);
					jumpToActionCode =  exceptionReturnValues.jumpToActionCode;
					if (exceptionReturnValues.e != null) caughtException =  exceptionReturnValues.e;
				}
							
			} catch(NoFilesFoundException e) {

				// Value 2 saves a warning and stops the loop; any other value records a failure
				// and is handled by evaluateException, the same pattern as the tab, zero-import
				// and zero-extract handlers below.
				if (dataAction.getNoFileFoundOption() == 2) {

					result.setStatus(Result.ResultStatus.WARNING);
					result.appendDescription(e.getMessage() + "Process will end according to 'No Files Found' option");
					dataProcessor.println("WARN", e.getMessage() + ". Process will end according to 'No Files Found' option.", 0);
					recordResultClose(dataProcessor, dataProcess, dataAction, resultList, result, 
							false);
					break;

				} else {// FAILURE with exception

					result.setDescription(e.getMessage());
					result.setStatus(Result.ResultStatus.FAILURE);
					dataProcessor.println("ERROR", e.getMessage(), 0);
					recordResultClose(dataProcessor, dataProcess, dataAction, resultList, result, 
						true);
					ExceptionReturnValues exceptionReturnValues = evaluateException(dataProcessor, dataAction, e);
					jumpToActionCode =  exceptionReturnValues.jumpToActionCode;
					if (exceptionReturnValues.e != null) caughtException =  exceptionReturnValues.e;					
				}
				
			} catch(TabNotFoundException e) {

				if (dataAction.getTabNotFoundOption() == 2) {

					result.setStatus(Result.ResultStatus.WARNING);
					result.appendDescription(e.getMessage() + "Process will end according to 'Tab Not Found' option");
					dataProcessor.println("WARN", e.getMessage() + ". Process will end according to 'Tab Not Found' option.", 0);
					recordResultClose(dataProcessor, dataProcess, dataAction, resultList, result, 
							false);
					break;

				} else {// FAILURE with exception

					result.setDescription(e.getMessage());
					result.setStatus(Result.ResultStatus.FAILURE);
					dataProcessor.println("ERROR", e.getMessage(), 0);
					recordResultClose(dataProcessor, dataProcess, dataAction, resultList, result, 
						true);
					ExceptionReturnValues exceptionReturnValues = evaluateException(dataProcessor, dataAction, e);
					jumpToActionCode =  exceptionReturnValues.jumpToActionCode;
					if (exceptionReturnValues.e != null) caughtException =  exceptionReturnValues.e;					
				}

			} catch(ZeroImportException e) {

				if (dataAction.getZeroImportOption() == 2) {

					result.setStatus(Result.ResultStatus.WARNING);
					result.appendDescription(e.getMessage() + "Process will end according to 'Zero Import' option");
					dataProcessor.println("WARN", e.getMessage() + ". Process will end according to 'Zero Import' option.", 0);
					recordResultClose(dataProcessor, dataProcess, dataAction, resultList, result, 
						false);
					break;

				} else {// FAILURE with exception

					result.setDescription(e.getMessage());
					result.setStatus(Result.ResultStatus.FAILURE);
					dataProcessor.println("ERROR", e.getMessage(), 0);
					recordResultClose(dataProcessor, dataProcess, dataAction, resultList, result, 
						true);
					ExceptionReturnValues exceptionReturnValues = evaluateException(dataProcessor, dataAction, e);
					jumpToActionCode =  exceptionReturnValues.jumpToActionCode;
					if (exceptionReturnValues.e != null) caughtException =  exceptionReturnValues.e;
				}				

			} catch(ZeroExportException e) {

				if (dataAction.getZeroExtractsOption() == 2) {

					result.setStatus(Result.ResultStatus.WARNING);
					result.appendDescription(e.getMessage() + "Process will end according to 'Zero Extract' option");
					dataProcessor.println("WARN", e.getMessage() + ". Process will end according to 'Zero Extract' option.", 0);
					recordResultClose(dataProcessor, dataProcess, dataAction, resultList, result, 
							false);
					break;

				} else {// FAILURE with exception

					result.setStatus(Result.ResultStatus.FAILURE);
					result.setDescription(e.getMessage() + "Process will end according to 'Zero Extract' option.");
					dataProcessor.println("ERROR", e.getMessage() + ". Process will end according to 'Zero Extract' option", 0);
					recordResultClose(dataProcessor, dataProcess, dataAction, resultList, result, 
						true);	
					ExceptionReturnValues exceptionReturnValues = evaluateException(dataProcessor, dataAction, e);
					jumpToActionCode =  exceptionReturnValues.jumpToActionCode;
					if (exceptionReturnValues.e != null) caughtException =  exceptionReturnValues.e;
				}

			} catch(FileExistsException e) {

				// Value 2 saves a warning and moves on to the next action, value 3 saves a warning
				// and stops, and value 4 records a failure that goes to evaluateException.
				if (dataAction.getFileExistsOption() == 2) {

					result.setStatus(Result.ResultStatus.WARNING);
					result.appendDescription(e.getMessage() + "Extract will not be performed according to the 'File Exists' option.");
					dataProcessor.println("WARN", e.getMessage() + ". Extract will not be performed according to the 'File Exists' option.", 0);
					recordResultClose(dataProcessor, dataProcess, dataAction, resultList, result, 
						false);

				} else if (dataAction.getFileExistsOption() == 3) {

					result.setStatus(Result.ResultStatus.WARNING);
					result.appendDescription(e.getMessage() + "Process will end according to 'File Exists' option.");
					dataProcessor.println("WARN", e.getMessage() + ". Process will end according to 'File Exists' option.", 0);
					recordResultClose(dataProcessor, dataProcess, dataAction, resultList, result, 
						false);
					break;

				} else if (dataAction.getFileExistsOption() == 4) {// FAILURE with exception

					result.setDescription(e.getMessage() + "Process will end according to 'File Exists' option.");
					result.setStatus(Result.ResultStatus.FAILURE);
					dataProcessor.println("ERROR", e.getMessage() + ". Process will end according to 'File Exists' option.", 0);
					recordResultClose(dataProcessor, dataProcess, dataAction, resultList, result, 
						true);
					ExceptionReturnValues exceptionReturnValues = evaluateException(dataProcessor, dataAction, e);
					jumpToActionCode =  exceptionReturnValues.jumpToActionCode;
					if (exceptionReturnValues.e != null) caughtException =  exceptionReturnValues.e;
				}

			} catch(Exception e) {

				// Any other exception stores the full stack trace as the result description, while
				// the log line carries only its message.
				result.setStatus(Result.ResultStatus.FAILURE);
				isException = true;
				result.setDescription(Utils.stackTraceToString(e));

				dataProcessor.println("ERROR", "Action: " + dataAction.getName() + ". " + e.getMessage(), 0);

				recordResultClose(dataProcessor, dataProcess, dataAction, resultList, result, 
						isException);
				ExceptionReturnValues exceptionReturnValues = evaluateException(dataProcessor, dataAction, e);
				jumpToActionCode =  exceptionReturnValues.jumpToActionCode;
				if (exceptionReturnValues.e != null) caughtException =  exceptionReturnValues.e;
			}

			// Reached only when this action's handler did not break. The break-after flag stops
			// the loop with a warning log, and a true break-on-condition stops it without one.
			if (dataAction.getBreakAfter()) {

				dataProcessor.println("WARN", "The Break option was selected after step " + dataAction.getName() + ". " +
					"The process will end.", 0);
				break;

			} else if (dataAction.getBreakOnConditionBool()) {

				break;
			}
		}

		//final Exception to be thrown
		if (caughtException != null) {
			throw caughtException;
		}
	}

	/**
	 * Pair returned by evaluateException: the action code to jump to, or null, and the exception
	 * to throw after the loop, or null.
	 */
	class ExceptionReturnValues {

		private final String jumpToActionCode;
		private final Exception e;
			
		public ExceptionReturnValues(String jumpToActionCode, Exception e) {
			this.jumpToActionCode = jumpToActionCode;
			this.e = e;
		}
	}

	private ExceptionReturnValues evaluateException(DataProcessor dataProcessor, DataAction dataAction, Exception e) throws Exception {

		// With exceptions not allowed and no jump target, e is thrown at once, skipping all
		// remaining actions and any stored exception. Not allowed with a target logs a warning and
		// returns the target with e. Allowed logs a warning and returns two nulls, ignoring any
		// jump target the action has.
		if (!dataAction.getAllowException() && dataAction.getJumpToActionCode() == null) {

			throw e; 

		} else if (!dataAction.getAllowException() && dataAction.getJumpToActionCode() != null) {

			dataProcessor.println("WARN", "Exception was encountered. Jumping to action id: " + dataAction.getJumpToActionCode() + ". " +
					e.getMessage(), 0);
			return new ExceptionReturnValues(dataAction.getJumpToActionCode(), e); 

		} else if (dataAction.getAllowException()) {

			dataProcessor.println("WARN", "Ignore Exception was selected. " + e.getMessage(), 0);
		}
		return new ExceptionReturnValues(null, null); 
	}

	private void recordResultClose(DataProcessor dataProcessor, DataProcess dataProcess,
			DataAction dataAction, ArrayList<Result> resultList, Result result, boolean isException)
			throws SQLException, WSException, IOException, XmlFileException, DataProcessorException {

		// The action is closed before its timer is stopped, and the result is added to the
		// caller's list before it is saved and notified, so the result stays in the list even if
		// saving throws.
		dataAction.close(dataProcessor, dataProcess);
		result.stopTime();
		resultList.add(result);
		dataAction.saveResults(dataProcessor, result);
		dataAction.sendNotification(dataProcessor, dataProcess, result, isException);
	}

	/** Adds an action to the DataActionList.
	 *
	 *  @param DataAction dataAction
	 *  @param String parentDataActionCode
	 */
	public DataAction addDataAction (DataAction dataAction, String parentDataActionCode
			) throws DataProcessorException {

		// Top-level actions get level 1 and are put in this map; a repeated code replaces the
		// earlier action but keeps its original position in the LinkedHashMap.
		if (parentDataActionCode == null) {

			dataAction.setActionLevel(1);	
			put (dataAction.getCode(), dataAction);
			return dataAction;
		}

		// The parent may sit at any depth. The child gets the parent's level plus one, so a child
		// of a level-2 action becomes level 3, and it is stored in the parent rather than in this
		// map.
		DataAction parentDataAction = getDataAction(parentDataActionCode, true);

		if (parentDataAction == null) {
			throw new DataProcessorException ("Unable to add action " + dataAction.getName() + "(" + 
					dataAction.getCode() + "). Cannot find parent action with ID: " + parentDataActionCode + 
					". Ensure parent actions are active, and child actions are not ordered before their parent action. ");
		}

		dataAction.setActionLevel(parentDataAction.getActionLevel() + 1);
		parentDataAction.addDataAction(dataAction);
		return dataAction;
	}

	/** Takes a DataActionCode, and returns the data action in the list with a
	 *  matching ID, searching child actions when recurse is set.
	 *
	 *  @param dataActionCode
	 */
	public DataAction getDataAction (String dataActionCode, boolean recurse) {

		// The direct lookup covers top-level codes only. With recurse set, each top-level action
		// in order searches its own children, and the first match is returned.
		if (getDataActionList().containsKey(dataActionCode)) {

			return getDataActionList().get(dataActionCode);
		}

		if (!recurse)
			return null;

		Iterator<DataAction> iterator = getDataActionList().values().iterator();
		while (iterator.hasNext()) {
			DataAction dataAction = iterator.next();
			DataAction childDataAction = dataAction.getDataAction(dataActionCode, true);
			if (childDataAction != null)
				return childDataAction;
		}

		return null;
	}

	/** Prints the list of data actions.
	 *
	 */
	public void printActions(DataProcessor dataProcessor) {

		dataProcessor.println("Print Data Actions:");
		for (DataAction dataAction : getDataActionList().values()) {
			dataAction.printActionList(dataProcessor);
		}
	}

	/*****************
	 ***** Map methods
	 *****************/
	@Override
	public DataAction get(Object dataActionCode) {

		// Unlike containsKey, remove and keySet, which see only top-level codes, get also finds
		// child actions. A key that is not a String throws ClassCastException.
		return getDataAction((String)dataActionCode, true);
	}

	@Override
	public boolean containsKey(Object dataActionCode) {

		return getDataActionList().containsKey(dataActionCode);
	}

	@Override
	public void clear () {

		getDataActionList().clear();
	}

	@Override
	public int size() {

		return getDataActionList().size();
	}

	@Override
	public boolean containsValue(Object dataAction) {
		// Not implemented
		return false;
	}

	@Override
	public Set<Entry<String, DataAction>> entrySet() {

		return getDataActionList().entrySet();
	}

	@Override
	public boolean isEmpty() {

		return getDataActionList().isEmpty();
	}

	@Override
	public Set<String> keySet() {

		return getDataActionList().keySet();
	}

	@Override
	public DataAction put(String dataActionCode, DataAction dataAction) {

		return getDataActionList().put(dataActionCode, dataAction);
	}

	@Override
	public void putAll(Map<? extends String, ? extends DataAction> map) {

		getDataActionList().putAll(map);
	}

	@Override
	public DataAction remove(Object dataActionCode) {

		return getDataActionList().remove(dataActionCode);
	}

	@Override
	public Collection<DataAction> values() {

		return getDataActionList().values();
	}

	/***********************
	 ***** Iterator methods
	 ***********************/
	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public DataAction next() {
		return null;
	}

	private LinkedHashMap<String, DataAction> getDataActionList() {
		
		return dataActionList;
	}

	private void setDataActionList(LinkedHashMap<String, DataAction> dataActionList) {
		
		this.dataActionList = dataActionList;
	}
}
