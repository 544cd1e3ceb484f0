package com.selvavia.dataProc;

import com.niku.union.config.ConfigurationManager;
import com.niku.union.config.properties.WebServerInstance;
import com.selvavia.dataProc.actions.DataAction;
import com.selvavia.dataProc.actions.DataActionList;
import com.selvavia.dataProc.actions.FileProcessedException;
import com.selvavia.dataProc.actions.ImportErrorException;
import com.selvavia.dataProc.actions.NoFilesFoundException;
import com.selvavia.dataProc.actions.ProcessConcurrentException;
import com.selvavia.dataProc.actions.ZeroImportException;
import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.utils.Utils;
import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * This class loads a data process and executes its actions.
 * @see DataActionList
 */
public class DataProcess {
	/**
	 * These delimiters wrap every parameter key, for example "${name}".
	 */
	private static String startVar = "${";
	private static String endVar = "}";
	/**
	 * The object name and attribute codes identify where notification recipients are read from.
	 */
	private static String objectName = "rego_data_processor";
	private static String notificationToAttribute = "rego_notification_to";
	private static String notificationGroupAttribute = "rego_notification_gp";
	private int id;
	private String code;
	private String name;
	private boolean isActive;
	private int sortOrder;
	private int concurrencyAction;
	private String description;
	private int debugLevel;
	private DataConnManager dataConnManager;
	private DataActionList dataActionList;
	private HashMap<String, String> dataParamsList;		
	private boolean isLoaded = false;
	private boolean sendNotification;
	private int notifyWhen;
	private boolean includeInitiatorInEmail;	
	private String excelInstanceCode;
	
	/**
	 * Constructor method
	 * @param dataProcessCode The unique identifier of the data process
	 */
	public DataProcess(String dataProcessCode) {
		// Only the code is set here. Everything else is loaded from the database on the first
		// executeActions or printActions call.
		setCode(dataProcessCode);
	}

	/* ----------------------- Execute Functionality -------------------------*/

	/**
	 * This method executes the actions associated to a data process.  
	 * @param dataProcessor The core processing object
	 * @throws Exception
	 */
	public void executeActions(DataProcessor dataProcessor) throws Exception {
		// Initialize the process
		long processStartTime = System.currentTimeMillis();
		String processStatus = "INFO";
		String processMessage = "Process Complete. ";
		boolean isError = false;
		String errorMessage = null;
		String errorDescription = null;
		ArrayList<Result> actionResultList = new ArrayList<Result>();

		try {
			
			// Load the data process if it is not already loaded
			if (isLoaded == false) {
				// A second call on the same object reuses the loaded settings, actions and
				// connection manager.
				loadDataProcess(dataProcessor);
			}

			// Print the data process header
			dataProcessor.println("INFO", "[---------- DATA PROCESS: "
					+ getName().toUpperCase() + " ----------]", 0);

			// Check if we should continue processing. Another instance may be 
			// running for example
			boolean continueProcess = continueCurrently(dataProcessor);

			if (continueProcess) {
				
				// Check for actions and execute them
				int dataActionCount = getDataActionList().size();
				if (dataActionCount == 0) {
					dataProcessor.println("INFO", "No active actions to perform", 0);
				}
				// This is called even when the list is empty.
				getDataActionList().executeActions(dataProcessor, this, actionResultList);
			}
		} catch (FileProcessedException | ImportErrorException | NoFilesFoundException | ZeroImportException fex) {
			processStatus = "ERROR";
			isError = true;
			errorMessage = fex.getMessage();
			errorDescription = fex.getMessage();
			processMessage = "Review process console for errors. ";
		} catch (ProcessConcurrentException ce) {
			processStatus = "ERROR";
			isError = true;
			errorMessage = "Another instance of this data process is running. This instance will error according to the Concurrency Action.";
			// errorDescription stays null for this case, so the saved result has no description.
			processMessage = "Another instance of this data process is running. This instance will throw an error according to the Concurrency Action.";
		} catch (Exception e) {
			processStatus = "ERROR";
			isError = true;
			errorMessage = e.getMessage();
			errorDescription = Utils.stackTraceToString(e);
			processMessage = "Review process console for errors. ";
			// Only unexpected exceptions propagate, after the finally block has saved the result
			// and sent the notification.
			throw e;
		} finally {
			// Anything not yet committed is rolled back before resources are closed. Work an
			// action did not commit is therefore discarded, on success as well as on error.
			dataProcessor.rollback();
			close(dataProcessor);
			
			// Print Process Complete and save
			long processEndTime = System.currentTimeMillis();
			// The elapsed time includes the rollback and the close, because the end time is taken
			// after them.
			long elapsedTime = (processEndTime - processStartTime);
			dataProcessor.println(processStatus, processMessage 
					+ "Elapsed Time: " + Result.numberFormatInt.format(elapsedTime) 
					+ "(ms)", 0);
			// The result is saved before the notification is sent, so if the save throws, no email
			// goes out.
			saveResult(dataProcessor, elapsedTime, isError, errorDescription);
			
			// Send notification
	    	sendNotification(dataProcessor, actionResultList, elapsedTime, isError, errorMessage);
		}
	}
 
	/**
	 * This method executes only if an instance is not currently running.  In the event
	 * that an instance is currently running the result of this method is driven by 
	 * the concurrency attribute (warn / continue or error).
	 * @param dataProcessor The core processing object
	 * @return True if the process should continue, false otherwise
	 * @throws SQLException
	 * @throws ProcessConcurrentException
	 */
	private boolean continueCurrently(DataProcessor dataProcessor) throws SQLException, ProcessConcurrentException {
		boolean continueProcess = false;
		
		// Concurrency actions below 2 always continue
		int concurrencyAction = getConcurrencyAction();
		// Values 0 and 1 skip the instance check and never touch the createdBy column. Only values
		// 2 and above register this instance and look for others.
		if (concurrencyAction < 2) {
			continueProcess = true;
		} else {
			
			// The createdBy value is used for matching other instances of this process
			updateProcessInstanceCreatedBy(dataProcessor);
			boolean isRunning = otherInstancesRunning(dataProcessor); 
			if (isRunning == false) {
				continueProcess = true;				
			} else {
				// A value of 2 ends this instance quietly: executeActions runs no actions and
				// records no error. Any value above 2 throws, and executeActions records that as
				// an error without rethrowing it.
				if (getConcurrencyAction() == 2) {
					continueProcess = false;
					dataProcessor.println("WARN", "Another instance of this " +
							"data process is running. This instance will end " +
							"according to the Concurrency Action.", 0);
				} else {
					throw new ProcessConcurrentException("Another instance of this " +
							"data process is running");
				}
			}
		}
		return continueProcess;
	}
	
	/**
	 *  This method reviews the process instances and determines if other
	 *  instances are also running. 	  
	 * @param dataProcessor The core processing object
	 * @return True if there are other instances running, false otherwise
	 * @throws SQLException
	 */
	private boolean otherInstancesRunning(DataProcessor dataProcessor) throws SQLException {
		DBPreparedStatement pSQL = null;
		DBResultSet rs = null;
		boolean otherInstancesRunning = false;
		try {
			pSQL = dataProcessor.getQuery("countRunningInstances");
			// The negated data process ID is the value matched against createdBy; it must be
			// negated the same way as in updateProcessInstanceCreatedBy, or the count never
			// matches. For example, ID 42 is looked up as -42. Parameter 2 passes this instance's
			// ID to the same query.
			int dataProcessID = getID() * -1;
			pSQL.setParam(1, dataProcessID);
			pSQL.setParam(2, dataProcessor.getProcessInstanceID());
			rs = pSQL.executeQuery();
			while (rs.next()) {
				int runningCount = rs.getInt("CNT");
				if (runningCount > 0) {
					otherInstancesRunning = true;
					break;
				}
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (pSQL != null ){
				pSQL.close();
			}
		}
		return otherInstancesRunning;
	}
	
	/**
	 * This method updates the createdBy value of the process instance.  The createdBy is
	 * a soft link to the data process ID.
	 * @param dataProcessor The core processing object
	 * @throws SQLException
	 */
	private void updateProcessInstanceCreatedBy(DataProcessor dataProcessor) throws SQLException {
		DBPreparedStatement pSQL = null;
		try {
			pSQL = dataProcessor.getQuery("updateProcessInstanceCreatedBy");
			// createdBy holds the negated data process ID, for example -42 for ID 42, so it can be
			// told apart from a user ID. otherInstancesRunning must use the same sign.
			int dataProcessID = getID() * -1;
			pSQL.setParam(1, dataProcessID);
			pSQL.setParam(2, dataProcessor.getProcessInstanceID());
			pSQL.executeUpdate();
			// The link is committed right away, before the running-instance count is taken, rather
			// than waiting for the end of the process.
			dataProcessor.commit();
		} finally {
			if (pSQL != null ){
				pSQL.close();
			}
		}
	}
	
	/* ---------------------- Process Notifications -------------------------*/	

	/**
	 * This method sends the notification email if the notification settings 
	 * of the data process call for it.
	 * @param dataProcessor The core processing object
	 * @param actionResultList The collection of results
	 * @param elapsedTime The amount of time taken to process (in milli-seconds)
	 * @param hasFailed True if the process failed, false otherwise
	 * @param errorMessage The error message
	 * @throws DataProcessorException
	 */
	public void sendNotification(DataProcessor dataProcessor, 
			ArrayList<Result> actionResultList, 
			long elapsedTime, 
			boolean hasFailed,
			String errorMessage) throws DataProcessorException {
		try {
			// Determine if a notification should be sent
			if (getSendNotification() == false) {
				return;
			}	
			
			// Check if we should send the notification
			String processResult = getProcessStatus(actionResultList, hasFailed);
			// Modes 0 and 1 always send. Mode 2 sends only when an action failed. Mode 3 sends
			// only on a critical failure, because that status string is not "Error". Mode 4 sends
			// on either. Any other value never sends.
			if (getNotifyWhen() == 0
				|| getNotifyWhen() == 1
				|| (getNotifyWhen() == 2 
				        && processResult.equalsIgnoreCase("Error"))
				|| (getNotifyWhen() == 3 
				        && hasFailed == true)
				|| (getNotifyWhen() == 4 
				        && (processResult.equalsIgnoreCase("Error") || hasFailed == true))) {
				
				// Get list of email addresses to send a notification to
				HashSet<String> emailList = dataProcessor.getNotificationEmails(
						objectName, 
						getID(), 
						notificationToAttribute, 
						notificationGroupAttribute,
						null);
				if (getIncludeInitiatorInEmail()) {
					// The set is a HashSet, so an initiator who is already a recipient is not
					// added twice.
					emailList.add(dataProcessor.getClarityUserEmail());
				}
				
				// Check if there are recipients and send the email
				if (emailList.size() != 0) {
					String emailSubject = "Data Process: " + getName();
					dataProcessor.sendEmail(
							emailList,
							emailSubject,
							getEmailBody(dataProcessor, processResult, actionResultList, errorMessage, elapsedTime),
							null);
				}
			}
		} catch (Exception e) {
			// Every failure is wrapped, including a failure to build the body, so callers only see
			// DataProcessorException.
			throw new DataProcessorException("Unable to send notification email. " + e.getMessage(), e);
		}
	}
	
	private String getProcessStatus(ArrayList<Result> actionResultList, boolean hasFailed) {
		String processResult = "Success";
		if (hasFailed == false) {
			processResult = "Success";
			// FAILURE always wins. WARNING only replaces "Success", so a later warning never hides
			// an earlier failure. For example, WARNING, FAILURE, WARNING gives "Error". An empty
			// list gives "Success".
			for (Result actionResult : actionResultList) {
				if (actionResult.getStatus().equals(Result.ResultStatus.FAILURE)) {
					processResult = "Error";
				} else if (actionResult.getStatus().equals(Result.ResultStatus.WARNING)) {
					if (processResult.equalsIgnoreCase("Success")) {
						processResult = "Warning";
					}
				} 
			}			
		} else {
			// This exact string is compared nowhere, so mode 2 in sendNotification does not treat
			// it as "Error".
			processResult = "Critcal process failure";
		}
		return processResult;
	}
	
	/**
	 * This method checks if an instance of the Data Process has been cancelled.
	 * @param dataProcessor The core data processing object
	 * @return Returns true if the data process has been cancelled, false otherwise
	 * @throws SQLException
	 */
	public boolean isCancelled(DataProcessor dataProcessor) throws SQLException {
		boolean cancelled = false;
		String processStatus = getProcessStatus(dataProcessor);
		if (processStatus != null &&
				(processStatus.equals("BPM_PIS_ABORTED") || processStatus.equalsIgnoreCase("BPM_PIS_ABORTING"))) {
			// Any other status, including null, counts as still running.
			dataProcessor.println("WARN", "The gel process is no longer running (status: "
					+ processStatus + ").", 0);
			cancelled = true;
		}
		return cancelled;
	}
	
	/**
	 * This method gets the status of the process instance
	 * @param dataProcessor The core data processing object
	 * @return The process instance status code
	 * @throws SQLException
	 */
	public String getProcessStatus(DataProcessor dataProcessor) throws SQLException {
		// Without a GEL context the process is reported as running
		if (dataProcessor.getGELContext() == null) {
			return "BPM_PIS_RUNNING";
		}
		
		// Get the process status if running with the GEL context
		DBResultSet rs = null;
		String processStatus = null;
		try {
			DBPreparedStatement pSQL = dataProcessor.getProcessResultSelect();
			pSQL.setParam(1,  dataProcessor.getProcessInstanceID());
			rs = pSQL.executeQuery();
			if (rs.next()) {
				processStatus = rs.getString("PROCESS_STATUS");
			} else {
				// A missing instance row is reported as an error status, which isCancelled does
				// not treat as cancelled.
				processStatus = "BPM_PIS_ERROR";
			}
		} catch (SQLException e) {
			// The original SQLException is not attached as the cause.
			throw new SQLException("Unable to get the process instance");
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return processStatus;
	}
	
	/**
	 * This method saves the result of the process
	 * @param dataProcessor The core data processing object
	 * @param elapsedTime The amount of time required for the process
	 * @param isError True if the process failed, false otherwise
	 * @param errorDescription The error description
	 * @throws SQLException
	 */
	private void saveResult(DataProcessor dataProcessor, 
			long elapsedTime, 
			boolean isError,
			String errorDescription) throws SQLException {
		try {
			DBPreparedStatement pSQL = dataProcessor.getProcessResultUpdate();
			// The placeholders are, in order: end time, elapsed milliseconds, error flag, error
			// description (null on success), and the data process ID.
			pSQL.setParam(1, new java.util.Date());
			pSQL.setParam(2, elapsedTime);
			pSQL.setParam(3, isError);
			pSQL.setParam(4, errorDescription);
			pSQL.setParam(5, getID());
			pSQL.executeUpdate();
			dataProcessor.commit();		
		 } catch (SQLException e) {
			 // The original SQLException is not attached as the cause.
			 throw new SQLException("Unable to save the save the result of the process"); 
		 } 
	}
	
	/* -------------------------- Print Functionality -------------------------*/

	/**
	 * This method prints the actions to be performed for this data process instance or
	 * the actions that have been performed. 
	 * @param dataProcessor The core processing object
	 * @throws DataProcessorException
	 * @throws SQLException
	 * @throws XmlFileException
	 * @throws IOException
	 */
	public void printActions(DataProcessor dataProcessor) throws DataProcessorException, 
		SQLException, XmlFileException, IOException {
		// Printing needs the actions, so it triggers the same lazy load as execution.
		if (isLoaded == false) {
			loadDataProcess(dataProcessor);
		}
		getDataActionList().printActions(dataProcessor);
	}
	
	/* -------------------------- Helper Functionality ------------------------*/		
	
	/**
	 * This method closes the resources used to process the data process instance.
	 * @param dataProcessor The core processing object
	 * @throws SQLException 
	 */
	public void close(DataProcessor dataProcessor) throws SQLException {
		// Close the data processes for each action. For example close connections
		if (getDataActionList() != null) {
			// An action that fails to close is skipped, so the remaining actions still get closed.
			for (DataAction dataAction : getDataActionList().values()) {
				try {
					dataAction.close(dataProcessor, this);
				} catch (Exception e) {
					// Errors while closing an action are ignored
				}
			}			
		}		
		
		// Remove the data parameters
		getDataParamsList().clear();		
		
		// Check the debug level.  Leaving the debug level at level 3 in a production
		// system is probably a mistake
		int dbLevel = getDebugLevel();
		if (dbLevel == 3) {
			dataProcessor.println("ERROR", "Debug Level 3 should only be used " +
					"for debugging purposes.  Please decrease the debug level " +
					"when debugging is complete.", 0);
		}		

		// Close the data connections
		if (isLoaded == true) {
			getDataConnManager().closeConnections();
		}
	}
	
	/* --------------------------- Load Functionality --------------------------*/

	/**
	 * This method associates the process instance to a primary object instance. 
	 * @param dataProcessor The core processing object
	 * @throws SQLException
	 */
	public void associateProcessInstanceToObjectInstance(DataProcessor dataProcessor) throws SQLException {
		// The link is created only when the process has no object instance. Both updates are
		// committed together.
		if (dataProcessor.getObjectInstanceID() == null) {
			createPrimaryObjectLink(dataProcessor);
			updateProcessPrimaryTypeCode(dataProcessor);
			dataProcessor.commit();
		}		
	}
	
	/**
	 * This method creates a primary object link for the data process
	 * @param dataProcessor The core processing object
	 * @throws SQLException
	 */
	private void createPrimaryObjectLink(DataProcessor dataProcessor) throws SQLException {
		DBPreparedStatement pSQL = null;
		try {
			pSQL = dataProcessor.getQuery("updateProcessPrimaryObject");
			// Parameter 1 is a new ID taken from BPM_RUN_OBJECTS, so every call inserts a separate
			// link.
			pSQL.setParam(1, dataProcessor.getNextID("BPM_RUN_OBJECTS"));
			pSQL.setParam(2, getCode());
			pSQL.setParam(3, dataProcessor.getProcessInstanceID());
			int numRecords = pSQL.executeUpdate();
			dataProcessor.println("Create Primary Object Link: " + numRecords, 3);
        } catch (Exception e) {
			throw new SQLException("Unable to create the primary object link. " 
					+ e.getMessage(), e);
        } finally {
			if (pSQL != null) {
				pSQL.close();
			}
		}
	}
	
	/**
	 * This method updates the primary object type code value of the process instance
	 * @param dataProcessor The core processing object
	 * @throws SQLException
	 */
	private void updateProcessPrimaryTypeCode(DataProcessor dataProcessor) throws SQLException {
		DBPreparedStatement pSQL = null;
		try {
			pSQL = dataProcessor.getQuery("updateProcessPrimaryTypeCode");
			pSQL.setParam(1, dataProcessor.getProcessInstanceID());
			int numRecords = pSQL.executeUpdate();	
			dataProcessor.println("Update Primary Object Type Code: " + numRecords, 3);
			
		} catch (Exception e) {
			throw new SQLException("Unable to update primary object type code. " 
					+ e.getMessage(), e);			
		} finally {
			if (pSQL != null) {
				pSQL.close();
			}
		}
	}	
	
	/**
	 * This method gets the data process and its associated information
	 * @param dataProcessor The core processing object
	 * @throws DataProcessorException
	 * @throws SQLException
	 * @throws XmlFileException
	 * @throws IOException
	 */
	private void loadDataProcess(DataProcessor dataProcessor) throws DataProcessorException, SQLException,
			XmlFileException, IOException {
		DBPreparedStatement pDataProcessSelect = null;
		DBResultSet rs = null;
		try {
			pDataProcessSelect = dataProcessor.getQuery("dataProcessSelect");
			pDataProcessSelect.setParam(1, getCode());
			pDataProcessSelect.setNull(2, Types.NUMERIC);			
			pDataProcessSelect.setParam(3, getCode());
			pDataProcessSelect.setNull(4, Types.NUMERIC);
			rs = pDataProcessSelect.executeQuery();
			// If the query returns more than one row, the last row wins and a fresh
			// DataConnManager replaces the earlier one.
			while (rs.next()) {
				setID(rs.getInt("ID"));
				setName(rs.getString("NAME"));
				setIsActive(rs.getBoolean("IS_ACTIVE"));
				setSortOrder(rs.getInt("SORT_ORDER"));
				setConcurrencyAction(rs.getInt("CONCURRENCY_ACTION"));
				setDescription(rs.getString("DESCRIPTION"));
				setDebugLevel(rs.getInt("DEBUG_LEVEL"));
				setSendNotification(rs.getBoolean("SEND_NOTICE"));
				setNotifyWhen(rs.getInt("NOTIFY_WHEN"));
				setIncludeInitiatorInEmail(rs.getBoolean("EMAIL_INITIATOR"));
				
				// Set the data processor debug level now that it is established
				dataProcessor.setDebugLevel(getDebugLevel());
				
				// Initialize the connection Manager
				setDataConnManager(new DataConnManager());
			}
			// A non-null connection manager is the only sign that a row was found. This exception
			// is caught just below and wrapped again with the code and name, and the name is still
			// null at that point.
			if (getDataConnManager() == null) {
				throw new DataProcessorException("A process with this ID does not exist: " + getCode());
			}
		} catch (Exception e) {
			throw new DataProcessorException("Unable to load the data process. Process ID: " 
						+ getCode() + ". Process Name: " + getName() + ". "
						+ e.getMessage(), e);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (pDataProcessSelect != null) {
				pDataProcessSelect.close();
			}			
		}
		
		// Update the process instance with the current application URL
		setProcessInstanceAndApplicationURL(dataProcessor);
		
		// Load the data parameters
		loadDataParameters(dataProcessor);

		// Load the data actions
		setDataActionList(new DataActionList(dataProcessor, this));
		
		// Set the isloaded flag
		isLoaded = true;
	}
	
	/**
	 * This method stores the process instance ID and the application URL for the data process
	 * @param dataProcessor The core processing object
	 * @throws SQLException
	 */	
	private void setProcessInstanceAndApplicationURL(DataProcessor dataProcessor) throws SQLException {
		DBPreparedStatement pApplicationURLUpdate = null;
		try {
			pApplicationURLUpdate = dataProcessor.getQuery("applicationURLUpdate");
			pApplicationURLUpdate.setParam(1, dataProcessor.getProcessInstanceID());
			pApplicationURLUpdate.setParam(2, dataProcessor.getEnvronmentURL());
			pApplicationURLUpdate.setParam(3, getID());
			pApplicationURLUpdate.executeUpdate();
			dataProcessor.commit();
		} catch (Exception e) {
			throw new SQLException("Unable to set the application URL. " 
					+ e.getMessage(), e);
		} finally {
			if (pApplicationURLUpdate != null) {
				pApplicationURLUpdate.close();
			}			
		} 
	}
	
	/**
	 * This method gets the dynamic parameters for a data process
	 * @param dataProcessor The core processing object
	 * @throws DataProcessorException
	 * @throws SQLException
	 * @throws XmlFileException
	 * @throws IOException
	 */
	private void loadDataParameters(DataProcessor dataProcessor) throws DataProcessorException, 
			SQLException, XmlFileException, IOException { 
		// If the query fails, install the data parameter object once and retry
		try {
			executeDataParameterQuery(dataProcessor);
		} catch (Exception e) {
	    	// The install-and-retry happens at most once per DataProcessor, because the flag lives
	    	// on it. A second failure, whether in the retry or in a later process, propagates.
	    	if (dataProcessor.dpObjectAttempted == false) {
	    		dataProcessor.println("WARN", "Data Parameter query failed." +
	    				" Execute object install. Error: " + e.getMessage(), 0);
				dataProcessor.dpObjectAttempted = true;
	    		dataProcessor.objectXogUpgradeDP(false);
	    		executeDataParameterQuery(dataProcessor);
	    	} else {
	    		throw e;
	    	}
	    }
	}

	/**
	 * This method executes the data parameter query
	 * @param dataProcessor The core processing object
	 * @throws DataProcessorException
	 * @throws SQLException
	 * @throws XmlFileException
	 * @throws IOException
	 */
	private void executeDataParameterQuery(DataProcessor dataProcessor) throws DataProcessorException, 
			SQLException, XmlFileException, IOException {
		DBPreparedStatement pSQL = null;
		DBResultSet rs = null;
		try {
			pSQL = dataProcessor.getQuery("dataParamsSelect");
			// The same ID is bound to all three placeholders of the query.
			pSQL.setParam(1, getID());
			pSQL.setParam(2, getID());
			pSQL.setParam(3, getID());
			rs = pSQL.executeQuery();
			while (rs.next()) {
				addParameter(rs.getString("PARAMETER_NAME"), 
						     rs.getString("PARAMETER_VALUE"));
			}
		} catch (Exception e) {
			throw new DataProcessorException("Unable to load the process " 
					+ "parameters from the parameters object. " 
					+ e.getMessage(), e);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (pSQL != null) {
				pSQL.close();
			}
		}
		
		// Add the standard parameters
		try {
			addParameter("gel_processInstanceId", 
					dataProcessor.getProcessInstanceID());
			if (dataProcessor.getObjectInstanceID() != null) {
				// The object-instance parameters exist only when the process has an object
				// instance ID. Without one, any ${gel_objectInstanceId} or ${ODF_PARENT_ID} token
				// stays unresolved.
				addParameter("gel_objectInstanceId", 
						dataProcessor.getObjectInstanceID().longValue());
				addParameter("ODF_PARENT_ID", 
						dataProcessor.getObjectInstanceID().longValue());
			}
			addParameter("dataProcessID", getID());
			addParameter("applicationURL", dataProcessor.getEnvronmentURL());
			addParameter("clarityVersion", ConfigurationManager.getVersionNumber());
			addParameter("initiatorID", dataProcessor.getClarityUserID());
			addParameter("initiatorUserName", dataProcessor.getClarityUserName());
			addParameter("initiatorEmailAddress", dataProcessor.getClarityUserEmail());
			if (getExcelInstanceCode() != null) {
				addParameter("excelInstanceCode", getExcelInstanceCode());
			}	 
			
			// Get the GEL Context specifics
			if (dataProcessor.getGELContext() != null) {
				ConfigurationManager configManager = ConfigurationManager.getInstance();
				addParameter("schedulerUrl", configManager.getProperties().getWebServer().getSchedulerUrl());
				addParameter("entryUrl", configManager.getApplicationEntryUrl());
			    for (WebServerInstance webServerInstanceItem : configManager
			            .getProperties().getWebServer().getWebServerInstance()) {
			        // The key is the instance id followed by "EntryUrl". For example, id "app" is
			        // stored as ${appEntryUrl}.
			        String webServerInstanceID = String.valueOf(webServerInstanceItem.getId()) + "EntryUrl";
			        String webServerInstanceEntryURL = null;
			        if (webServerInstanceItem.getEnableSSLPort()) {
			        	webServerInstanceEntryURL = webServerInstanceItem.getSslPort() == 443 ? 
			        			webServerInstanceItem.getSslEntryUrl() : 
			        			webServerInstanceItem.getSslEntryUrl() + ":" + webServerInstanceItem.getSslPort();
			        }
			        else {
			        	webServerInstanceEntryURL = webServerInstanceItem.getPort() == 80 ? 
			        			webServerInstanceItem.getEntryUrl() : 
			        			webServerInstanceItem.getEntryUrl() + ":" + webServerInstanceItem.getPort();
			        }
			        // Drop the appended port if the entry URL already had one
			        if (webServerInstanceEntryURL.substring(webServerInstanceEntryURL.indexOf("//") + 1).chars().filter(ch -> ch == ':').count() > 1) {
			        	webServerInstanceEntryURL = webServerInstanceEntryURL
			        			.substring(0, webServerInstanceEntryURL.lastIndexOf(":"));
			        }
			        addParameter(webServerInstanceID, webServerInstanceEntryURL);
			    }
			}
		} catch (Exception e) {
			throw new DataProcessorException("Unable to load the process " 
					+ "parameters. "	+ e.getMessage(), e);
		}		
	}
	
	/* ----------------------- Data Parameter Functionality -------------------------*/
	
	/**
	 * This method adds the data action ID parameter
	 * @param dataActionID The unique identifier of the data action object
	 */
	public void setDataActionIDParam(int dataActionID) {
		addParameter("dataActionID", String.valueOf(dataActionID));
	}
	
	/**
	 * This method adds an integer parameter key and value for the data parameters collection
	 * @param parameterName The parameter name key
	 * @param parameterValue The parameter name value
	 */	
	public void addParameter(String parameterName, int parameterValue) {
		// The key is wrapped here and again in the String overload. Wrapping twice is harmless
		// because buildReplaceValue leaves "${name}" unchanged.
		addParameter(buildReplaceValue(parameterName), String.valueOf(parameterValue));
	}
	
	/**
	 * This method adds a long parameter key and value to the data parameters collection
	 * @param parameterName The parameter name key
	 * @param parameterValue The parameter name value
	 */	
	public void addParameter(String parameterName, long parameterValue) {
		addParameter(parameterName, String.valueOf(parameterValue));
	}
	
	/**
	 * This method adds a decimal parameter key and value to the data parameters collection
	 * @param parameterName The parameter name key 
	 * @param parameterValue The parameter name value
	 */	
	public void addParameter(String parameterName, BigDecimal parameterValue) {
		addParameter(parameterName, String.valueOf(parameterValue));
	}
	
	/**
	 * This method adds a date parameter key and value to the data parameters collection 
	 * @param parameterName The parameter name key
	 * @param parameterValue The parameter name value
	 */	
	public void addParameter(String parameterName, Date parameterValue) {
		addParameter(parameterName, XmlFile.dateToXML(parameterValue));
	}

	/**
	 * This method adds a string parameter key and value to the data parameters collection
	 * @param parameterName The parameter name
	 * @param parameterValue The parameter value.  This is the value that the parameter name 
	 * will be replaced by upon execution.
	 */
	public void addParameter(String parameterName, String parameterValue) {
		// Keys are always stored in ${name} form, and an existing value for the same key is
		// replaced.
		getDataParamsList().put(buildReplaceValue(parameterName), parameterValue);
	}	
	
	/**
	 * This method adds a set of parameters to the data parameter collection
	 * @param parameterList The collection of parameter names and values
	 */
	public void addParameter(HashMap<String, String> parameterList) {
		for (Map.Entry<String, String> entry : parameterList.entrySet()) {
			addParameter(entry.getKey(), entry.getValue());
		}				
	}
	
	/**
	 * This method gets a parameter from the data parameter collection
	 * @param hashKey The parameter name
	 * @return The parameter value
	 */
	public String getParameter(String hashKey) {
		// The lookup accepts either "name" or "${name}". A null key throws NullPointerException in
		// buildReplaceValue.
		return getDataParamsList().get(buildReplaceValue(hashKey));
	}

	/**
	 * This method removes a parameter from the data parameter collection
	 * @param hashKey The parameter name
	 */
	public void removeParameter(String hashKey) {
		// A null name is passed to the map as is rather than wrapped.
		getDataParamsList().remove(hashKey == null ? null : buildReplaceValue(hashKey));
	}	
	
	/**
	 * This method builds the replace value for the hash key
	 * @param hashKey The hashMap key has to be formatted with the ${}.
	 * For example, ${value}.
	 * @return The properly formatted hash key
	 */	
	public String buildReplaceValue(String hashKey) {
		String retValue = hashKey;
		// Each delimiter is added only if it is missing. For example, "name" becomes "${name}",
		// "${name" becomes "${name}", and "${name}" is returned unchanged.
		if (retValue.startsWith(startVar) == false) {
			retValue = startVar.concat(retValue);
		}
		if (retValue.endsWith(endVar) == false) {
			retValue = retValue.concat(endVar);
		}
		return retValue;		
	}	

	/**
	 * This method prints the hash list for debug purposes
	 * @param dataProcessor The core processing object
	 */
	public void printDataParamList(DataProcessor dataProcessor) {
		dataProcessor.println("Print Data Parameters:");
		for (Map.Entry<String, String> entry : getDataParamsList().entrySet()) {
			dataProcessor.println("Name: " + entry.getKey() + ". Value: " 
									+ entry.getValue() + ". ", 0);
		}			
	}
	
	/* -----------------------Email -------------------------*/
	
	/**
	 * This method returns the email message body
	 * @param dataProcessor The core processing object
	 * @param processStatus The processing status
	 * @param actionResultList The collection of action results
	 * @param errorMessage The error message if applicable
	 * @param elapsedTime The amount of time to process the data process
	 * @return The html message body
	 */
	private String getEmailBody(DataProcessor dataProcessor, String processStatus, 
			ArrayList<Result> actionResultList, String errorMessage, long elapsedTime) throws XmlFileException {
		StringBuilder html = new StringBuilder();		
		// Without an error the block reduces to a single line break.
		String modErrorMessage = (errorMessage == null ? "<br>" : "<br><b>Error Message:</b> " + errorMessage + "<br>");
		// The ${subject} token in the title is not replaced by this method.
		html
			.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\r\n  <head>\r\n    <title>${subject}</title>\r\n  </head>\r\n  <body>\r\n    <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"height:100%;width:100%; top: 5; bottom: 0; left: 0; right: 0; border: 15px; font-family: Calibri; font-size: 15px;\">\r\n      <tr bgcolor=\"#3f6fcc\" style=\"height: 8px; background: #3f6fcc;\">\r\n        <td style=\"font-size: 1px; line-height: 1px;\"></td>\r\n        <td style=\"font-size: 1px; line-height: 1px;\"></td>\r\n        <td style=\"font-size: 1px; line-height: 1px;\"></td>\r\n      </tr>\r\n      <tr bgcolor=\"#3f6fcc\" style=\"height: 45px; background: #3f6fcc;\">\r\n        <td style=\"width: 10%;\"></td>\r\n        <td style=\"width: 600px;\">\r\n          <img alt=\"ca_logo\" src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAKAAAAAfCAYAAABgU8aNAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyhpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMTQ1IDc5LjE2MzQ5OSwgMjAxOC8wOC8xMy0xNjo0MDoyMiAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIDIwMTkgKE1hY2ludG9zaCkiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6RTZCRTRBRkRENTU0MTFFOEJDRkVFNkQxRDkyNDc4RkEiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6RTZCRTRBRkVENTU0MTFFOEJDRkVFNkQxRDkyNDc4RkEiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDpFNkJFNEFGQkQ1NTQxMUU4QkNGRUU2RDFEOTI0NzhGQSIgc3RSZWY6ZG9jdW1lbnRJRD0ieG1wLmRpZDpFNkJFNEFGQ0Q1NTQxMUU4QkNGRUU2RDFEOTI0NzhGQSIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/Pjc4tusAAAp1SURBVHja7FwJbFZFEH5tf6BQqQWLFFGwVdHSA8QDBdSCKEIUL6JRouKNB4pEgybeF6hRjIqiBlE8oqKA9UJRTtEKAgLVcgmIrRwVqZRSS2l/Z/VbMw6z771qLIG8Sb68/83eu7OzszOvTYjH415EEe0pSoymIKJIACP6P6iUYI63dg0ok044hzCwsTqZEB3B+ySlEbYSfiUcwPjdCCcTFhDmKeUGE14jrCYcEWnAiP4t5eO5TPCHEMYQ8hzlOuP5XWN1NBat1T5JOXgWC36uQzAtzSXcQvg2EsCI/gvlOgQwSMNNA7w9JYCphNbsfTNhh7EVCR0IyYQVosyhMFyPZMbv+4SlPu02JZxF6E6oJywkvIe2k5HH8Nc7yp6Jsuno42zCJzC6gzRDL9SxkjCTsFPJ14xwOuEwwhYsSrmPvWWoAvNUAAEox5iqHeWaE3oTsgi7CIsJ88UYErEmZi62KXUkA6aNGsbPE5rOjOcgQlvCRtHvWkKVMhZLTQgpLF8K5j8DfZ4TMOddCCdhDEWERYSWhKQ/2zGXEIaH4v+kEwi9CUvwvoDlbU54llAX12ksIUHUb5BDKFHyryT8yt5XK2UHEEod7c0htFHKGLQjvK+UWU84XeTtQ/hJ5NtGOEupNw3p5YROhK9EuaWElkq5QYRNjjk4keXrqsw7x3ikXyb4dh7T8D467qaJyNMG72WirivAf4FwPsbK6QlH31IJk5T2phGqMaeeLDRVZL5PCNgEJnxF8WAaJurPUgbgoqmirJnk+oAynyoT0Z6wFuk1hG/EBhjD8hph3MmEqgiTFcczU9TdC2lGmLY6+jRSlDmXpZn63yIUM95QlvcS8F52LPLXSO8mxms3l+UV+szZ7chTgPfpoo0nwF/hU0cnUSZGmMvS1xHWiDJFmgD+ELDAI5DvGcE3izqK8IHgrxX1z42Hp/tZuVwmGHxQq5RyJ4k2Z4E/D5qQa7oytuBpbHM8SWgGfkcspqFHRd1DWbumrosIyYQMwkLwP2T5myJfHNpEat71OHE8oblGKMJnTpftUBDJjN8PZT5ivJYQYkPXYawWTZFnmLIhPWxqSzMJxxGSCD3YmlwpytzLNvEpjJ/N1uMlKYAtQmiY0wh5Qiu+jg7ZeiaLMhngny34RqNcT0hBHqmuL2R1Tlc0cwIwUaSNYuVsm6XsOOLIxHj4pH2smA7XI22+4D8N/ueE1iLtOqTNEhpW0zJce6Wy9w+Rv5+SN4sd25w/AvzHBH8O+Mc52h6H9CsE326YO5V5sesynPHSsTF2EY5X2nkEZW4x7zFxQ0pg78aRORU3KWMAZ+J6fi/zH/5OGEaoY+W+IpzL3jNg+N4gjNObCC/idxUzhD1xgzMXh76MvwB9sMa6qeMSln6kaMND/grFQF7LDO1h+D1Sucx8wS5cnmLs3wOnL6ctbI4sdWKXO43KQt5medvFIX2A+RhXSYDr5ntxwTKXl18IDypltDFei4vKBFyqfG/oMSXBklmQ15UKLmC/fyRcKtJ7ivdaeONPZTzjaR/vmABbZiV+XyzyPSUERC7a/kzwe0OwXw24qRXgBr7IcXvfxm7gYfxthtrguYbx7I17AOa72KdPqfA8bFXGyNdraQhfX3vMi9lw2x3t5Skumnyf8XksyrKa8c7Dc3wYQY85BMDlrDwMrg+ubcYELK7RDMeIqMtkXMv/DgkSstn7cgihoR6ivuniXWqrClbO1DtLuCg06oXn5wHuKq6l22IufnZo18OVBZ3NNMsSwmdwWb3D3CNhtJ9LAybiJKsXmi4noC4roEahVCp+Q5fj2obrStjm7wYhL3Jsqo6E3+ymSlQG5OFIXe7TYFgyqnuDEvpZIt4zobY14e8q6tskymY4joWuAZMnfVV+Dtq2bDPJRV3WgLDWCnaUJcLX+DQ000iHpljWAGdzFvyLq8SxGCTMuY7x5ynHsqX9IExcQ3dhAlnnMyfLNEd0Z3FEag7aVuL9FcI6n4X9SahqS+WOCfDERCQx56jnOIo6O4TbCs2mEAKYIforKVsRhlyfxfFb9LsIUwjXwKHbHs7k0YSvobGDFr8JTp8aCFuQIOUGbDCXhvTbBNlKmfZ4/hx2U8bYkXCIIgCSksR7IY7TIEpRdo+fENlBtRT8XUrd/cV7kbAFq0L0LxXP6oAjer5PtMFTjPdN0NqSjK05FCbCabC103HZkgJY4lj8GNapLsQFJGiz5P0LwdWENi1gHvNlPxIbYP95ymSe6chnJvYqZojXi/SB4ng7R6Rbw7rScRRa6ijqWoWwHjf4DwwhgLWOjWGoBeFs/J6ibJpin8UJ+qrE2K+fMoN9P2Fvu7R+juMC4tJY1jOwrgHaOgMnV6nDxs1XxljrMIucQpsYcARK+ka8X064lcVvjYbs5/31VcU4GJv2tsxpCHb6JAhNd5ZWxfLXiRvWwYQ+TDtOxHHEb8ieOAZOcYylK2wmnvdoJd8N2NmfiHH4aajOjiM7ydGXZOXGnMriuHJDDHEIv6axUlhdlQ5lke1zcfku4DjlfSjF83hhriXAJVaw27zAOfiUcObmOJyV3DnKqRbO3hrGKxHx37BU5HD2WtoJp+ovgl+MEJAtdwZLGyiiETfDEW6d5Hex8FUrlrcvYQcc9N0ZvwPyr3HM0ZNIv5rxnkNITMarDyJshOOWh/rs+B5kvB4ibDdAjMvU8bsIDKSy/McyfopwaK8S/RoO/uOOMdroEHfAt4Ys2MiTCSZcJWLk5bwe+2OGWOCYjwCacEpVCEGaJMq95shXJt5fEOUOhWfdj8rRL14uiS1WPSIS72CxDVUKgapmQvgMhKVeia4Y9Ae/0DFHnyGdf1gwE7ztiDoMR5x1syOoz6M/3xOW43cV2+gdWP588BYr/bFj3oIYuwkTPoC0gY7Y+4vgD3F8aGBog5I21rFGdjwzNAEsF19weAHoyXZA3PGVSX9RpinCMBuY4N1NuFGUvVxpz4QAKxxtmQk/ytFPE0P+USmzGeE1nvdKx5c9Y4VGMbgNaQ872rULzsNqo6ChJNVDy8s2+ir9WcE+gKgQ+QeLr1s4blXaHYy0OxRN6zGtpYXuTvQJKTbDBqvCeBfhSyIbznyE57d/E1IgHMdLQxjuzWGc94ChXwMb6Qs4dOt8yiYwB/JkEbrLYiEyTumIiuTD/jPG+QzCR8olR9pMg2Cz1CGUN034ySx1Q1ivHfyXbyO0qDmZD4b9WuaIrOxiITx+aboA9lUTRHsm+1z6eqI/Zq6/hM3rwWauwlgsHYKLy3phS3JvQW/cUE17H6MOO5aVwn1yAmzTLxWXXDrszY0Of7G2zm8SLoTMFP6doZH+KOkaLLr8wHQQLiKW5jGXR0T7DrXARm0Cz0i15oj+vygJ3v4YNMJC3L6PUYTt0Wit9mpqhciIpPvgSRgnfYSNoQEzHUeCpKniKI5o76PZMD2m4Gg2fs2LYHZUwvT4R7SpMTTgUSHyvOvt/lVNRHsf5UPT9RH8nbDfdwt1NsbfBZsLxfMwfKuFo7gQkQxjC+6I1m+vJmPfTYBj2oY/Tcz/DVzuPlBvKdF/RohoT1L0nxEi2qP0hwADAKhr46D+1Q9wAAAAAElFTkSuQmCC\" width=\"15%\" height=\"15%\"/>\r\n        </td>\r\n<td style=\"width: 10%;\"></td>\r\n      </tr>\r\n      <tr bgcolor=\"#3f6fcc\" style=\"height: 8px; background: #3f6fcc;\">\r\n        <td></td>\r\n        <td></td>\r\n        <td></td>\r\n      </tr>\r\n      <tr style=\"height: 30px;\">\r\n        <td></td>\r\n        <td></td>\r\n        <td></td>\r\n      </tr>\r\n      <tr style=\"height: 100%;\">\r\n        <td style=\"width: 2%;\"></td>\r\n        <td style=\"width: 600px; vertical-align: top;\">\r\n          <b>Data Process:</b> ")
			.append(getName())
			.append("\r\n")
			.append("          <br>\r\n")
			.append("          <b>Environment URL:</b> ")
			.append(dataProcessor.getEnvronmentURL())
			.append("\r\n")
			.append("          <br>\r\n")
			.append("          <b>Result:</b> ")
			.append(processStatus)
			.append("\r\n")
			.append(modErrorMessage)
			.append("          <b>Elapsed Time:</b> ")
			.append(Result.numberFormatInt.format(elapsedTime))
			.append("(ms)\r\n")
			.append("          <br>\r\n")
			.append("          <b>Process Instance ID:</b> ")
			.append(dataProcessor.getProcessInstanceID())
			.append("\r\n")
			.append("          <br/>\r\n")
			.append("          <br/>\r\n")
			.append("          <div>\r\n")
			.append("          <style type=\"text/css\">\r\n")
			.append("            .tableStyle  {border-collapse:collapse;border-spacing:0;}\r\n")
			.append("            .tableStyle th{font-family:Calibri;background-color:#c0c0c0;font-size:14px;font-weight:bold;padding:10px 5px;border-style:solid;border-width:1px;overflow:hidden;word-break:normal;border-color:black;}\r\n")
			.append("            .tableStyle td{font-family:Calibri;font-size:14px;padding:10px 5px;border-style:solid;border-width:1px;overflow:hidden;word-break:normal;border-color:black;}\r\n")
			.append("          </style>\r\n")
			.append("          <table class=\"tableStyle\">\r\n")
			.append("            <tr>\r\n")
			.append("              <th>Action</th>\r\n")
			.append("              <th>Status</th>\r\n")
			.append("              <th>Success Records</th>\r\n")
			.append("              <th>Warn Records</th>\r\n")
			.append("              <th>Failure Records</th>\r\n")
			.append("              <th>Elapsed Time</th>\r\n")
			.append("              <th>Message</th>\r\n")
			.append("            </tr>\r\n")
			.append(getActionTable(actionResultList))
			.append("          </table>\r\n")
			.append("            <![CDATA[<span style=\"height:100%;width:100%; top: 5; bottom: 0; left: 0; right: 0; border: 15px; font-family: Calibri; font-size: 15px;\">Please do not respond to this email as this is an automatically generated message.<br/>\r\n")
			.append("<br/>\r\n")
			.append("Thank you,<br/>\r\n")
			.append("Clarity Administration<br/>\r\n")
			.append("CA Clarity Application at ")
			.append(dataProcessor.getEnvronmentURL())
			.append("</span>\r\n")
			.append("          </div>\r\n")
			.append("        </td>\r\n")
			.append("        <td style=\"width: 2%;\"></td>\r\n")
			.append("      </tr>\r\n")
			.append("    </table>\r\n")
			.append("  </body>\r\n")
			.append("</html>");
		return html.toString();
	}

	/**
	 * This method gets the HTML Table of results from the processing.
	 * @param actionResultList The collection of results from processing
	 * @return The html code for the table rows
	 */	
	private String getActionTable(ArrayList<Result> actionResultList) {
		String tableHTML = "";
		// An empty list yields no rows, so the email table shows only its header.
		if (actionResultList.size() == 0) {
			return tableHTML;
		}
		for (Result actionResult : actionResultList) {
			// A null description becomes an empty cell.
			String description = (actionResult.getDescription() == null 
					? "" : actionResult.getDescription());
			tableHTML = tableHTML.concat("<tr>\r\n");
			tableHTML = tableHTML.concat("<td>" + actionResult.getActionID() + "</td>\r\n");
			tableHTML = tableHTML.concat("<td>" + actionResult.getStatus().toString() + "</td>\r\n");
			tableHTML = tableHTML.concat("<td>" + actionResult.getSuccessRecordsString() + "</td>\r\n");
			tableHTML = tableHTML.concat("<td>" + actionResult.getWarnRecordsString() + "</td>\r\n");
			tableHTML = tableHTML.concat("<td>" + actionResult.getErrorRecordsString() + "</td>\r\n");
			tableHTML = tableHTML.concat("<td>" + actionResult.getElapsedTimeString() + "</td>\r\n");
			tableHTML = tableHTML.concat("<td>" + description + "</td>\r\n");
			tableHTML = tableHTML.concat("</tr>\r\n");
		}
		return tableHTML;
	}
	
	/* -----------------------Getters and Setters -------------------------*/	
	
	public int getID() {
		return id;
	}

	public String getCode() {
		return code;
	}
	
	public String getName() {
		return name;
	}

	public boolean getIsActive() {
		return isActive;
	}
	
	public int getSortOrder() {
		return sortOrder;
	}
	
	public int getConcurrencyAction() {
		return concurrencyAction;
	}	
	
	public String getDescription() {
		return description;
	}
	
	public int getDebugLevel() {
		return debugLevel;
	}

	protected boolean getSendNotification() {
		return sendNotification;
	}

	protected int getNotifyWhen() {
		return notifyWhen;
	}

	private boolean getIncludeInitiatorInEmail() {
		return includeInitiatorInEmail;
	}
	
	public String getExcelInstanceCode() {
		return excelInstanceCode;
	}

	public DataConnManager getDataConnManager() {
		return dataConnManager;
	}	
	
	public DataActionList getDataActionList() {
		return dataActionList;
	}
	
	public HashMap<String, String> getDataParamsList() {
		// The map is created on first use, so callers never receive null.
		if (dataParamsList == null) {
			setDataParamsList(new HashMap<String, String>());
		}
		return dataParamsList;
	}	
	
	protected void setID(int id){
		this.id = id;
	} 

	protected void setCode(String code){
		this.code = code;
	}	
	
	protected void setName(String name){
		this.name = name;
	}

	protected void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}
	
	protected void setSortOrder(int sortOrder){
		this.sortOrder = sortOrder;
	}
	
	protected void setConcurrencyAction(int concurrencyAction){
		this.concurrencyAction = concurrencyAction;
	}	
	
	protected void setDescription(String description){
		this.description = description;
	}
	
	protected void setDebugLevel(int debugLevel){
		this.debugLevel = debugLevel;
	}

	private void setSendNotification(boolean sendNotification) {
		this.sendNotification = sendNotification;
	}
	
	private void setNotifyWhen(int notifyWhen) {
		this.notifyWhen = notifyWhen;
	}
	
	private void setIncludeInitiatorInEmail(boolean includeInitiatorInEmail) {
		this.includeInitiatorInEmail = includeInitiatorInEmail;
	}
	
	public void setExcelInstanceCode(String excelInstanceCode) {
		this.excelInstanceCode = excelInstanceCode;
	}	

	protected void setDataConnManager(DataConnManager dataConnManager) {
		this.dataConnManager = dataConnManager;
	}	
	
	protected void setDataActionList(DataActionList actionList) {
		this.dataActionList = actionList;
	}
	
	protected void setDataParamsList(HashMap<String, String> dataParamsList) {
		this.dataParamsList = dataParamsList;
	}	

}
