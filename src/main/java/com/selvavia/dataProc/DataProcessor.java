/*
 * Loads data-process definitions from the database and runs them, whether started from the command
 * line, from a job (through the GELContext job parameters) or from an XML document received by an
 * invoke. Every entry point narrows to a list of DataProcess objects, and runProcesses executes
 * each one in turn against statements it prepares on this instance and shares with the running
 * processes. Each constructor and initialize overload finishes with applyFixesAndUpdates, which
 * migrates stored configuration. If a query or migration fails, the code installs the data
 * processor objects from a bundled file under a database lock and retries once. The
 * dpObjectAttempted flag limits that install to one attempt per instance.
 */
package com.selvavia.dataProc;

import com.niku.dms.util.DMSException;
import com.niku.union.gel.GELContext;
import com.selvavia.db.DBConnection;
import com.selvavia.db.DBConnectionMSSQL;
import com.selvavia.db.DBConnectionORA;
import com.selvavia.db.DBConnectionPG;
import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBResultSet;
import com.selvavia.email.EmailException;
import com.selvavia.gel.GELEntryPoint;
import com.selvavia.logPrinter.LogPrinter;
import com.selvavia.logPrinter.LogPrinterException;
import com.selvavia.logPrinter.LogPrinterFactory;
import com.selvavia.utils.EncryptionUtilsAES;
import com.selvavia.utils.Utils;
import com.selvavia.ws.WSException;
import com.selvavia.ws.WSParseException;
import com.selvavia.ws.soap.XogSession;
import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataProcessor extends GELEntryPoint {
	
	/**
	 * Name of the GELContext variable that, when set to "true", makes a job run fail unless a
	 * process code or processing group parameter was found.
	 */
	private static final String gelParamKill = "jobParamKill";

	public static final String version = "5.1.3";
	/**
	 * Classpath resource loaded by main and by the initialize overloads that take no config file.
	 */
	private static final String configFileName = "DataProcessorConfig.xml";
	/**
	 * Bundled resource that objectXogGetXogFile loads and objectXogExecute sends through a
	 * XogSession to install the data processor objects.
	 */
	private static final String dpObjectXogFileName = "01_DataProcessorObjects.xml";
	/**
	 * GELContext variable naming the XogSession user for the object install; objectXogExecute uses
	 * "admin" when it is absent.
	 */
	private static final String objectXogUserNameVariable = "objectXogUserName";
	
	/**
	 * Static, so it is shared by every instance in the JVM; it is only reported when the
	 * printRegoToolKitLoad variable is true.
	 */
	private static boolean jarLoadedFromClassPath = false;
	/**
	 * Set once the object upgrade check has finished for this instance, so later calls to
	 * objectXogUpgradeDP return at once.
	 */
	private boolean customLibJarUpgradeChecked = false;
	
	/**
	 * Shared by getDataProcessCodeList and applyFixesAndUpdates, so at most one install-and-retry
	 * happens per instance across both paths.
	 */
	public boolean dpObjectAttempted = false;
	private DBPreparedStatement pProcessResultSelect;
	private DBPreparedStatement pProcessResultUpdate;
	/**
	 * A plain PreparedStatement because runProcesses may prepare it on the log printer's own
	 * connection instead of the main one.
	 */
	private PreparedStatement pActionResultUpdate;
	private DBPreparedStatement pNotificationRecipientsSelect;
	/**
	 * Maps a process code to its parameter name/value pairs; addParameters fills it from invoke
	 * payloads and runProcesses hands each entry to the matching DataProcess.
	 */
	private HashMap<String, HashMap<String, String>> processParams;
	/**
	 * Set only when an invoke payload carries jobSource "regoExecuteProcess"; a non-null value
	 * switches getDataProcessCodeListJobParams to the query keyed by this run.
	 */
	private Long jobRunID;
	private Long jobID;
	private Long jobDefinitionID;
	
	public DataProcessor() { }
	
	// Run from command line: database vendor (PG, ORA or MSSQL), host, port, name, user, password and an optional process code
	// (the log printer's own auto-commit connection keeps the action results when the process rolls back)
	public static void main(String[] args) throws Exception {
		// The log printer gets its own connection, separate from the one passed to the processor;
		// with more than six arguments only the process code in args[6] runs, otherwise all active
		// processes run.
		DBConnection logConn = connect(args);
		DataProcessor dataProcessor = new DataProcessor(connect(args), new XmlFile(DataProcessor.class.getResourceAsStream("/" + configFileName)), LogPrinterFactory.getPrinter(logConn));
		if (args.length > 6) {
			dataProcessor.executeProcess(args[6]);
		} else {
			dataProcessor.executeProcesses();
		}
		dataProcessor.close();
		logConn.close();
	}
	
	private static DBConnection connect(String[] args) throws SQLException {
		// The vendor name is compared without regard to case, and any value other than ORA or
		// MSSQL falls through to the PG connection; args[1]..args[5] are passed unchanged to the
		// chosen constructor.
		return args[0].equalsIgnoreCase("ORA") ? new DBConnectionORA(args[1], args[2], args[3], args[4], args[5])
				: args[0].equalsIgnoreCase("MSSQL") ? new DBConnectionMSSQL(args[1], args[2], args[3], args[4], args[5])
				: new DBConnectionPG(args[1], args[2], args[3], args[4], args[5]);
	}
	
	public DataProcessor(DBConnection dbConn, XmlFile configFile, LogPrinter logPrinter) throws EmailException, SQLException, DMSException, LogPrinterException, XmlFileException, DataProcessorException, IOException {
		super(dbConn, configFile, logPrinter);
		// Every construction path ends by migrating stored configuration, so a new instance
		// already has the migrations applied, or an install has been attempted, before any process
		// runs.
		applyFixesAndUpdates();
	}
	
	public DataProcessor(DBConnection dbConn, XmlFile configFile, long dmsFolderID) throws EmailException, SQLException, DMSException, LogPrinterException, XmlFileException, DataProcessorException, IOException {
		super(dbConn, configFile, dmsFolderID, 0);
		applyFixesAndUpdates();
	}
	
	public DataProcessor(GELContext gelContext, File pgpFile, File jschFile, Long folderID) throws DMSException, LogPrinterException, SQLException, DataProcessorException, XmlFileException, IOException, EmailException {
		// Delegates to the four-argument initialize overload, which loads the bundled config file
		// and sets the PGP and JSch files.
		initialize(gelContext, pgpFile, jschFile, folderID.longValue());
		applyFixesAndUpdates();
	}
	
	public void initialize(GELContext gelContext, Long configFileVersionID, long folderID) throws DMSException, LogPrinterException, SQLException, DataProcessorException, XmlFileException, IOException, EmailException {
		super.initialize(gelContext, configFileVersionID, folderID, 0);
		applyFixesAndUpdates();
	}
	
	public void initialize(GELContext gelContext, long folderID) throws DMSException, LogPrinterException, SQLException, DataProcessorException, XmlFileException, IOException, EmailException {
		XmlFile configFile = null;
		try {
			// The flag is set before the resource is read, so it reads true even when loading
			// fails and an exception is thrown.
			jarLoadedFromClassPath = true;
			configFile = new XmlFile(this.getClass().getResourceAsStream("/" + configFileName));
		} catch (Exception e) {
			throw new XmlFileException("Unable to load the config.xml file from the jar. " + e.getMessage(), e);
		}
		super.initialize(gelContext, configFile, folderID, 0);
		applyFixesAndUpdates();
	}
	
	public void initialize(GELContext gelContext, File configFile, File pgpFile, File jschFile, long folderID) throws DMSException, LogPrinterException, SQLException, DataProcessorException, XmlFileException, IOException, EmailException {
		// Uses the inherited initialize that takes an XmlFile, then sets the key files before
		// applyFixesAndUpdates runs.
		initialize(gelContext, new XmlFile(configFile), folderID, 0);
		setPgpFile(pgpFile);
		setJschFile(jschFile);
		applyFixesAndUpdates();
	}
	
	public void initialize(GELContext gelContext, File pgpFile, File jschFile, long folderID) throws DMSException, LogPrinterException, SQLException, DataProcessorException, XmlFileException, IOException, EmailException {
		XmlFile configFile = null;
		try {
			configFile = new XmlFile(this.getClass().getResourceAsStream("/" + configFileName));
		} catch (Exception e) {
			throw new XmlFileException("Unable to load the config.xml file from the jar. " + e.getMessage(), e);
		}
		initialize(gelContext, configFile, folderID, 0);
		setPgpFile(pgpFile);
		setJschFile(jschFile);
		applyFixesAndUpdates();
	}
	
	public void executeProcesses(Document document) throws DataProcessorException, SQLException, XmlFileException, IOException {
		// A null document means the call came from a job run rather than an invoke, so the
		// parameters are read from the job instead of the XML.
		if (document == null) {
			// This is Data Processor executed from a Rego Data Processor Job.
			executeProcesses();
			return;
		}
		// This is a Data Processor executed from a XOG invoke job
		XmlFile xmlFile = null;
		try {
			xmlFile = new XmlFile(document);
			println("Xml Received: " + xmlFile.xmlToString(), 3);
		} catch (Exception e) {
			throw new DataProcessorException("Unable to transform document into an xml file. " + e.getMessage(), e);
		}
		// Determine if this is OOTB job or Rego Job
		String xogInvokeJobSource = xmlFile.getValue("/jobRun/@jobSource");
		// This branch only records the run, job and job definition IDs and then takes the job
		// path. The non-null jobRunID makes getDataProcessCodeListJobParams select parameters for
		// this exact run.
		if (xogInvokeJobSource != null && xogInvokeJobSource.equalsIgnoreCase("regoExecuteProcess")) {
			String jobRunIDString = xmlFile.getValue("/jobRun/@jobRunID");
			if (jobRunIDString == null || jobRunIDString.length() == 0) {
				throw new IllegalArgumentException("The process was initiated from the Rego Execute a Process job but a Job Run ID was not found in the xml payload");
			}
			String jobIDString = null;
			try {
				// A missing jobID or jobDefinitionID attribute makes Long.valueOf fail inside the
				// try, so it is reported as unconvertible rather than as missing.
				this.jobRunID = Long.valueOf(jobRunIDString);
			} catch (Exception e) {
				throw new IllegalArgumentException("The Job Run ID passed by the Rego Execute a Process job was not able to be converted to a number: " + jobRunIDString); 
			}
			try {
				jobIDString = xmlFile.getValue("/jobRun/@jobID");
				this.jobID = Long.valueOf(jobIDString);
			} catch (Exception e) {
				throw new IllegalArgumentException("The Job ID passed by the Rego Execute a Process job was not able to be converted to a number: " + jobIDString); 
			}
			String jobDefinitionIDString = null;
			try {
				jobDefinitionIDString = xmlFile.getValue("/jobRun/@jobDefinitionID");
				this.jobDefinitionID = Long.valueOf(jobDefinitionIDString);
			} catch (Exception e) {
				throw new IllegalArgumentException("The Job Definition ID passed by the Rego Execute a Process job was not able to be converted to a number: " + jobDefinitionIDString);
			}
			executeProcesses();
			return;
		}
		// An empty <request/> element is the only payload shape that runs every active process;
		// the branches are tried in order, and the first one that matches returns.
		if ((xmlFile.getBaseElement() != null) && (xmlFile.getBaseElement().getNodeName().equals("request")) && (!xmlFile.getBaseElement().hasChildNodes())) {
            println("Process was ran from a xog invoke without a payload.  Executing all active data processes.");
            executeProcesses(null, null);
            return;
        }
        NodeList processesNodeList = xmlFile.getNodeList("/request/processes/process");
        if ((processesNodeList != null) && (processesNodeList.getLength() > 0)) {
            println("Process was ran from a xog invoke with a payload.");
            for (int i = 0; i < processesNodeList.getLength(); i++) {
                // Each process node is wrapped as its own document, so the XPath starts again at
                // /process.
                XmlFile processXml = new XmlFile(processesNodeList.item(i));
                String processCode = processXml.getValue("/process/@processID");
                // Parameters must be stored before executeProcess, because runProcesses looks them
                // up by process code while it runs the process.
                addParameters(processCode, processXml.getNodeList("/process/params/param"));
                executeProcess(processCode);
            } 
            return;
        } 
        NodeList excelNodeList = xmlFile.getNodeList("/request/excelImports/excelImport");
        if ((excelNodeList != null) && (excelNodeList.getLength() > 0)) {
            println("Process was ran from a xog invoke with an excel import payload.");
            for (int i = 0; i < excelNodeList.getLength(); i++) {
                XmlFile excelXml = new XmlFile(excelNodeList.item(i));
                String excelProcess = excelXml.getValue("/excelImport/@dataProcess");
                String excelInstanceCode = excelXml.getValue("/excelImport/@excelInstanceCode");
                addParameters(excelProcess, excelXml.getNodeList("/excelImport/params/param"));
                // The excel instance code is set on every DataProcess returned for this process
                // code.
                executeProcess(excelProcess, excelInstanceCode);
             }  
            return;
         } 
      // Reached when the payload is neither empty nor holds any process or excelImport node.
      throw new DataProcessorException("The xog invoke xml contents did not meet any Data Processor execution criteria. Xml: " + xmlFile.xmlToString());
	}
	
	// Used with XOG Invoke
	private void addParameters(String processCode, NodeList paramsNodeList) {
		// An empty or missing params list leaves any map already stored for this code unchanged.
		if (paramsNodeList == null || paramsNodeList.getLength() == 0) {
			return;
		}
		HashMap<String, String> processParamsMap = new HashMap<String, String>();
		for (int i = 0; i < paramsNodeList.getLength(); i++) {
			Node paramNode = paramsNodeList.item(i);
			// Reads the name and value children of each param node; a repeated name keeps the last
			// value, and a later call for the same process code replaces its whole map.
			String paramName = XmlFile.getNodeValue(paramNode, "name");
			String paramValue = XmlFile.getNodeValue(paramNode, "value");
			processParamsMap.put(paramName, paramValue);
		}
		this.getProcessParams().put(processCode, processParamsMap);
	}
	
	// Used with Rego Data Processor Job or Command Line
	public void executeProcesses() throws DataProcessorException, SQLException, XmlFileException, IOException {
		// With a GELContext the process selection comes from the job parameters; without one every
		// active process runs.
		if (this.getGELContext() != null) { 
			// Run from Rego Data Processor Job
			runProcesses(this.getDataProcessCodeListJobParams());
			return;
		}
		// Run from command line
		executeProcesses(null, null);
		return;
	}
	
	public void executeProcess(String processCode) throws DataProcessorException, SQLException, XmlFileException, IOException {
		this.executeProcess(processCode, null);
	}
	
	public void executeProcess(String processCode, String excelInstanceCode) throws DataProcessorException, SQLException, XmlFileException, IOException {
		ArrayList<DataProcess> dataProcessList = this.getDataProcessCodeList(processCode, excelInstanceCode, null, null);
		// An unknown code is logged as a warning and nothing runs, so no statements are prepared.
		if (dataProcessList.size() == 0) {
			println("[---------- DATA PROCESS: " + processCode + " ----------]");
            println("WARN", "A process with this ID does not exist: " + processCode, 0);
            return;
		}
		runProcesses(dataProcessList);
	}
	
	public void executeProcesses(String processCode, Integer processGroupID) throws DataProcessorException, SQLException, XmlFileException, IOException {
		// Null arguments leave the selection unfiltered; this is how the command-line and
		// empty-payload paths run all active processes.
		this.runProcesses(this.getDataProcessCodeList(processCode, null, processGroupID, null));
	}

	private void runProcesses(ArrayList<DataProcess> dataProcessList) throws SQLException, DataProcessorException, XmlFileException, IOException {
		// Only a log line: the shared statements are still prepared, and the empty loop then does
		// nothing.
		if (dataProcessList.size() == 0) {
            println("INFO", "No data processes to execute.", 0);
        }
        // Prepared again on every call and kept in fields so DataProcess code and
        // getNotificationEmails can reuse them; close() releases whichever ones were set last.
        this.setProcessResultSelect(getQuery("processResultSelect"));
        this.setProcessResultUpdate(getQuery("processResultUpdate"));
        
        // When the log printer has its own connection, action results are written through it, so
        // they are not undone by the rollback that follows each process on the main connection.
        if (this.getLogPrinter().getDBConn() != null){
	        String sql = this.getQueryText("actionResultUpdate");
	        this.setActionResultUpdate(this.getLogPrinter().getDBConn().prepareStatement(sql));
        } else {
        	this.setActionResultUpdate(getQuery("actionResultUpdate"));
        }
        
        this.setNotificationRecipientsSelect(getQuery("notificationRecipientsSelect"));        
        
        for (DataProcess dataProcess : dataProcessList) {
        	try {
        		// Only a single-process run is associated with the object instance; a run that
        		// selects several processes skips this step.
        		if (dataProcessList.size() == 1) {
	                dataProcess.associateProcessInstanceToObjectInstance(this);
	        	}
	            if (!dataProcess.isCancelled(this)) {
	            	String processCode = dataProcess.getCode();
	            	// Parameters from an invoke payload are added after any job parameters the
	            	// query already attached.
	            	if (this.getProcessParams().containsKey(processCode)) {
	            		dataProcess.addParameter(this.getProcessParams().get(processCode));
	            	}
	                dataProcess.executeActions(this);
	            	// Any work the process left uncommitted on the main connection is discarded
	            	// before the next process starts.
	            	getDBConnection().rollback();
	            } else {
	            	// A cancellation stops the whole run, so the processes after it in the list
	            	// are not executed.
	            	break;
	            }
        	} catch (Exception e) {
        		// A failure in one process is logged, and the loop goes on with the next process.
        		println("ERROR", Utils.stackTraceToString(e), 0);
        	}
        }
	}
	
	private ArrayList<DataProcess> getDataProcessCodeListJobParams() throws DataProcessorException, SQLException {
		DBPreparedStatement pJobParameterSelect = null;
		DBResultSet rs = null;
		try {
			// A job started with no run ID is looked up by the process instance alone; a run ID
			// from an invoke payload narrows the lookup to that run.
			if (this.getJobRunID() == null) {
				pJobParameterSelect = getQuery("jobParameterSelect", true);
				pJobParameterSelect.setParam(1, this.getProcessInstanceID());
			} else {
				pJobParameterSelect = getQuery("jobParameterSelectRegoJob", true);
				pJobParameterSelect.setParam(1, this.getProcessInstanceID());
				pJobParameterSelect.setParam(2, this.getJobRunID());
			}
				
			rs = pJobParameterSelect.executeQuery();
			HashMap<String, String> jobParams = new HashMap<String, String>();
			String dataProcessCode = null;
			Integer dataProcessGroupID = null;
			String dataProcessGroup = null;
			boolean rsNext = rs.next();
	
			// No parameter rows means the processor was started without a job. A jobRunID of "-1"
			// is passed to every process, and the selection is unfiltered.
			if (!rsNext) {
				jobParams.put("jobRunID", "-1");
				println("Data Processor executed from the organizer.  Executing all active data processes.");
				// Both the process code and the group ID are still null at this point, so this
				// throws whenever the kill variable is "true".
				if (this.getGELContext() != null && this.getGELContext().getVariable(gelParamKill) != null && this.getGELContext().getVariable(gelParamKill).toString().equalsIgnoreCase("true") && dataProcessCode == null && dataProcessGroupID == null) {
	        		throw new IllegalArgumentException("The Process ID or Process Group parameter must be found when the GEL parameter '" + gelParamKill + "' is set");
	        	}
				return this.getDataProcessCodeList(null, null, null, jobParams);
			}
			
			// Read from the first row only. A non-zero value means the query matched more than one
			// run, and the whole call is rejected.
			int multipleJobsFound = rs.getInt("MULTIPLE_JOBS_FOUND");
			if (multipleJobsFound != 0) {
				throw new IllegalArgumentException("Multiple Job Run IDs were returned by the parameter query. Ensure that scheduled Data Processes are scheduled at least one minute apart");
			}
			String jobCode = rs.getString("JOB_CODE");
			long jobRunID = rs.getLong("JOB_RUN_ID");
			jobParams.put("jobRunID", String.valueOf(jobRunID));
			
			while (rsNext) {
				String paramName = rs.getString("PARAM_NAME");
				String paramValue = rs.getString("PARAM_VALUE");
				jobParams.put(paramName, paramValue);
				// Each row carries one parameter. The process code and group ID keep the last
				// matching row's value, and every name/value pair also goes into jobParams, which
				// is passed to each process.
				dataProcessCode = (paramName.equalsIgnoreCase("param_data_process") ? paramValue : dataProcessCode);
				// A non-numeric group value throws NumberFormatException. Because that is an
				// IllegalArgumentException, the catch below rethrows it as it is instead of
				// wrapping it.
				dataProcessGroupID = (paramName.equalsIgnoreCase("param_processing_group") && paramValue != null ? Integer.valueOf(paramValue) : dataProcessGroupID);
				dataProcessGroup = (paramName.equalsIgnoreCase("param_processing_group") && paramValue != null ? rs.getString("PROCESSING_GROUP") : dataProcessGroup);
				rsNext = rs.next();
			}
			
			if (dataProcessCode == null && dataProcessGroupID == null) {
				println("Data Processor executed from a job. Job: " + jobCode + ". Job Run ID: " + jobRunID + ". No process parameters were passed. Executing all active data processes.");
			} else {
				println("Data Processor executed from a job. Job: " + jobCode + ". Job Run ID: " + jobRunID + ". Data Process ID: " + dataProcessCode + ". Data Process Group: " + dataProcessGroup + ".");
			}

			if (this.getGELContext() != null && this.getGELContext().getVariable(gelParamKill) != null && this.getGELContext().getVariable(gelParamKill).toString().equalsIgnoreCase("true") && dataProcessCode == null && dataProcessGroupID == null) {
        		throw new IllegalArgumentException("The Process ID or Process Group parameter must be found when the GEL parameter '" + gelParamKill + "' is set");
        	}
			
			return this.getDataProcessCodeList(dataProcessCode, null, dataProcessGroupID, jobParams);
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new DataProcessorException("Unable to get the job parameters. "+ e.getMessage(), e);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (pJobParameterSelect != null) {
				pJobParameterSelect.close();
			}
		}
	}
	
	private ArrayList<DataProcess> getDataProcessCodeList(String processCode, String excelInstanceCode, Integer processGroupID, HashMap<String, String> jobParams) throws DataProcessorException, SQLException, XmlFileException, IOException {
		try {
			return this.executeDataProcessQuery(processCode, excelInstanceCode, processGroupID, jobParams);
		} catch (Exception e) {
			// On the first failure it runs the non-forced object install and queries once more; a
			// second failure propagates. Without a GELContext the install returns at once, so the
			// retry only repeats the query.
			if (!dpObjectAttempted) {
				println("WARN", "Data Processor query failed. Execute object install. Error: " + e.getMessage(), 0);
				dpObjectAttempted = true;
				objectXogUpgradeDP(false);
				return this.executeDataProcessQuery(processCode, excelInstanceCode, processGroupID, jobParams);
			}
			throw e;
		}
	}
	
	/**
	 * The query binds the process code and the group ID twice each (positions 1 and 3, positions 2
	 * and 4). Each row becomes a DataProcess with its code, name and debug level, and the same
	 * jobParams map is added to every one.
	 */
	@SuppressWarnings("resource")
	private ArrayList<DataProcess> executeDataProcessQuery(String processCode, String excelInstanceCode, Integer processGroupID, HashMap<String, String> jobParams) throws DataProcessorException, SQLException, XmlFileException, IOException {
		ArrayList<DataProcess> dataProcessList = new ArrayList<DataProcess>();
		
		DBPreparedStatement pSQL = null;
		DBResultSet rs = null;
		try {
			pSQL = getQuery("dataProcessSelect");
			pSQL.setParam(1, processCode);
			pSQL.setParam(2, processGroupID);
			pSQL.setParam(3, processCode);
			pSQL.setParam(4, processGroupID);
			rs = pSQL.executeQuery();
			while (rs.next()) {
				DataProcess dataProcess = new DataProcess(rs.getString("CODE"));
				dataProcess.setName(rs.getString("NAME"));
				dataProcess.setDebugLevel(rs.getInt("DEBUG_LEVEL"));
				if (excelInstanceCode != null) {
					dataProcess.setExcelInstanceCode(excelInstanceCode);
				}
				if (jobParams != null) {
					dataProcess.addParameter(jobParams);
				}
				dataProcessList.add(dataProcess);
			}
		} catch (Exception e) {
			throw new DataProcessorException("Unable to load the data process list. " + e.getMessage(), e);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (pSQL != null) {
				pSQL.close();
			}
		}
		return dataProcessList;
	}
	
	/**
	 * Releases the four statements prepared by runProcesses, then the inherited resources; fields
	 * that were never set are skipped.
	 */
	@Override
	public void close() throws SQLException, IOException{
		if (this.getProcessResultSelect() != null) {
			this.getProcessResultSelect().close();
		}
		if (this.getProcessResultUpdate() != null) {
			this.getProcessResultUpdate().close();
		}
		if (this.getActionResultUpdate() != null) {
			this.getActionResultUpdate().close();
		}
		if (this.getNotificationRecipientsSelect() != null) {
			this.getNotificationRecipientsSelect().close();
		}
		super.close();
	}
	
	public HashSet<String> getNotificationEmails(String objectName, long objectID, String notificationToAttribute, String notificationGroupAttribute, String additionalEmailAddresses) throws DataProcessorException, SQLException {
		HashSet<String> emailList = new HashSet<String>();
		// Commas are turned into semicolons before splitting, and each part is trimmed. For
		// example, "a, b;a" adds "a" and "b", and the set drops the repeat.
		if (additionalEmailAddresses != null) {
			additionalEmailAddresses = additionalEmailAddresses.replace(",", ";");
			for (String additionalEmailAddress : additionalEmailAddresses.split(";")) {
				emailList.add(additionalEmailAddress.trim());
			}
		}
		
		// Reuses the statement that runProcesses prepared and that close() releases, so it is only
		// closed by close(), not here. Calling this before runProcesses leaves it null.
		DBPreparedStatement pSQL = this.getNotificationRecipientsSelect();
		DBResultSet rs = null;

		try {
			// Positions 1-3 look up the recipients named by the notification-to attribute, and
			// positions 4-6 look up those from the group attribute, for the same object name and
			// ID.
			pSQL.setParam(1, objectName);
			pSQL.setParam(2, objectID);
			pSQL.setParam(3, notificationToAttribute);
			pSQL.setParam(4, objectName);
			pSQL.setParam(5, objectID);
			pSQL.setParam(6, notificationGroupAttribute);
			rs = pSQL.executeQuery();
			while (rs.next()) {
				emailList.add(rs.getString("EMAIL"));
			}
		} catch (Exception e) {
			// The cause is not attached, so only this message reaches the caller.
			throw new DataProcessorException("Unable to get the notification emails");
		}
		finally {
			if (rs != null)
				rs.close();
		}

		return emailList;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void objectXogUpgradeDP(boolean forceUpgrade) throws SQLException, DataProcessorException, XmlFileException, IOException {
		// The install needs a XogSession from the GELContext, so without one the method does
		// nothing.
		if (this.getGELContext() == null) {
			return;
		}
		
		boolean printRegoToolKitLoad = false;
		if (this.gelContextHasVariable("printRegoToolKitLoad") && this.getGelVariable("printRegoToolKitLoad") != null && this.getGelVariable("printRegoToolKitLoad").toString().equalsIgnoreCase("true")) {
			printRegoToolKitLoad = true;
		}
		
		if (printRegoToolKitLoad) {
			println("INFO", "Data Processor Loaded From Class Path: " + jarLoadedFromClassPath, 0);
		}
		if (printRegoToolKitLoad) {
			println("INFO", "Data Processor Object Upgrade: " + customLibJarUpgradeChecked, 0);
		}
		if (customLibJarUpgradeChecked) {
			// The upgrade check has already been done
			return;
		}
		// If another run holds the install lock, it waits 60 seconds once and then continues. If
		// the lock is still held, objectXogUpgrade throws.
		if (objectXogIsLocked()) {
			// Lock exists, sleep for 60 seconds then check if objects were updated
			try {
				println("INFO", "The Data Processor objects are locked while its object xogs are being executed. Sleep for 60 seconds and try again.", 0);
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			}
			// The flag belongs to this instance, so it only reads true here if this instance set
			// it during the wait.
			if (customLibJarUpgradeChecked) {
				// Check completed while sleeping
				if (printRegoToolKitLoad) {
					println("INFO", "The Data Processor objects have been upgraded.  They will not be upgraded in again.", 0);
				}
				return;
			}
		}
		boolean objectXogUpgradeRequired = objectXogUpgradeRequired(forceUpgrade);
		if (objectXogUpgradeRequired) {
			println("WARN", "Data Processor Object Upgrade required: " + objectXogUpgradeRequired, 0);
		} else {
			if (printRegoToolKitLoad) {
				println("INFO", "Data Processor Object Upgrade required: " + objectXogUpgradeRequired, 0);
			}
		}
		if (!objectXogUpgradeRequired) {
			// Once the probes succeed, the check is not repeated for this instance.
			customLibJarUpgradeChecked = true;
			return;
		}
		println("WARN", "Xog data processor objects", 0);
		XmlFile xogResponse = objectXogUpgrade();
		String xogResponseSummary = XogSession.getXogSummary(xogResponse);
		println("WARN", "Data Processor Object Xog " + xogResponseSummary, 0);
		// Marked as checked after an install even when the XOG summary reports errors, so this
		// instance does not try again.
		customLibJarUpgradeChecked = true;
	}
	
	/**
	 * A forced call skips the probes. Otherwise it runs four of the processor's own queries with
	 * fixed parameters, ignores their results, and reports an upgrade as needed as soon as any one
	 * raises an SQLException. Only when all four succeed is no upgrade needed.
	 */
	private boolean objectXogUpgradeRequired(boolean forceUpgrade) {
		if (forceUpgrade) {
			return true;
		}
		DBPreparedStatement pDataProcessSelect = null;
		try {
			pDataProcessSelect = this.getQuery("dataProcessSelect");
			pDataProcessSelect.setParam(1, "}{9q\"%Lf5]H3?#</");
			pDataProcessSelect.setParam(2, -9999);
			pDataProcessSelect.setParam(3, "}{9q\"%Lf5]H3?#</");
			pDataProcessSelect.setParam(4, -9999);
			pDataProcessSelect.executeQuery();
			println("INFO", "Data Process Select --> Success ", 0);
		} catch (SQLException e) {
			println("INFO", "Data Process Select --> Requires upgrade. Exception: " + e.getMessage(), 0);
			return true;
		} finally {
			if (pDataProcessSelect != null) {
				try {
					pDataProcessSelect.close();
				} catch (SQLException e) {
				}
			}
		}
		DBPreparedStatement pDataActionsSelect = null;
		try {
			pDataActionsSelect = this.getQuery("dataActionsSelect");
			pDataActionsSelect.setParam(1, -9999);
			pDataActionsSelect.executeQuery();
			println("INFO", "Data Actions Select --> Success ", 0);
		} catch (SQLException e) {
			println("INFO", "Data Actions Select --> Requires upgrade. Exception: " + e.getMessage(), 0);
			return true;
		} finally {
			if (pDataActionsSelect != null) {
				try {
					pDataActionsSelect.close();
				} catch (SQLException e) {
				}
			}
		}
		DBPreparedStatement pDataFieldsSelect = null;
		try {
			pDataFieldsSelect = this.getQuery("dataFieldsSelect");
			pDataFieldsSelect.setParam(1, -9999);
			pDataFieldsSelect.executeQuery();
			println("INFO", "Data Fields Select --> Success ", 0);
		} catch (SQLException e) {
			println("INFO", "Data Fields Select --> Requires upgrade. Exception: " + e.getMessage(), 0);
			return true;
		} finally {
			if (pDataFieldsSelect != null) {
				try {
					pDataFieldsSelect.close();
				} catch (SQLException e) {
				}
			}
		}
		DBPreparedStatement pDataParamsSelect = null;
		try {
			pDataParamsSelect = this.getQuery("dataParamsSelect");
			pDataParamsSelect.setParam(1, -9999);
			pDataParamsSelect.setParam(2, -9999);
			pDataParamsSelect.setParam(3, -9999);
			pDataParamsSelect.executeQuery();
			println("INFO", "Data Parameters Select --> Success ", 0);
		} catch (SQLException e) {
			println("INFO", "Data Parameters Select --> Requires upgrade. Exception: " + e.getMessage(), 0);
			return true;
		} finally {
			if (pDataParamsSelect != null) {
				try {
					pDataParamsSelect.close();
				} catch (SQLException e) {
				}
			}
		}
		return false;
	}
	
	private XmlFile objectXogUpgrade() throws SQLException, DataProcessorException, XmlFileException, IOException {
		// Refuses to run while another install holds the lock instead of waiting.
		if (this.objectXogIsLocked()) {
			throw new DataProcessorException("The data processor objects are being xoged in.  Unable to proceed with the data processor execution.");
		}
		try {
			this.objectXogCreateLock();
			XmlFile xogResponse = this.objectXogExecute();
			return xogResponse;
		} finally {
			this.objectXogRemoveLock();
		}
	}
	
	private XmlFile objectXogExecute() throws DataProcessorException, IOException {
		if (this.getGELContext() == null) {
			throw new DataProcessorException("A GEL Context is required to xog in the data processor objects");
		}
		XmlFile objectXogXml = this.objectXogGetXogFile();
		XogSession xogSession = null;
		try {
			// The XOG runs as the user named by the objectXogUserName variable, or as "admin" when
			// that variable is absent.
			String xogSessionUser = this.gelContextHasVariable(objectXogUserNameVariable) ? this.getGelVariable(objectXogUserNameVariable).toString() : "admin";
			xogSession = this.getXogSession(xogSessionUser);
			XmlFile xogResponse = xogSession.execute(objectXogXml);
			return xogResponse;
		} catch (Exception e) {
			throw new DataProcessorException("Unable to execute the Data Processor Object Xog. " + e.getMessage(), e);
		} finally {
			// Close failures are ignored so they do not hide the install's result or error.
			try { if (xogSession != null){xogSession.close();} } catch (Exception e){/** ignore*/}
		}
	}
	
	private XmlFile objectXogGetXogFile() throws DataProcessorException {
		try {
			XmlFile objectXogXml = new XmlFile(this.getClass().getResourceAsStream("/" + dpObjectXogFileName));
			return objectXogXml;
		} catch (Exception e) {
			throw new DataProcessorException("Unable to load the data processor object xog file in the jar. " + e.getMessage(), e);
		}
	}
	
	private boolean objectXogIsLocked() throws SQLException, DataProcessorException {
		DBPreparedStatement pSQL = null;
		DBResultSet rs = null;
		try {
			pSQL = this.getQuery("dpIsLockedForObjectXog");
			rs = pSQL.executeQuery();
			if (rs.next()) {
				// The lock counts as held when the first row's IS_LOCKED is positive; no row at
				// all means it is not locked.
				boolean isLocked = rs.getInt("IS_LOCKED") > 0 ? true : false;
				return isLocked;
			}
		} catch (Exception e) {
			throw new DataProcessorException("Unable to determine if the data processor is locked for install. " + e.getMessage(), e);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (pSQL != null) {
				pSQL.close();
			}
		}
		return false;
	}
	
	private void objectXogCreateLock() throws SQLException, DataProcessorException {
		try {
			this.getDBConnection().executeDML(this.getConfigFile(), "dpLockForObjectXog", true);
		} catch (Exception e) {
			throw new DataProcessorException("Unable to create a lock for the data processor object xog. " + e.getMessage(), e);
		}
	}
	
	private void objectXogRemoveLock() throws SQLException, DataProcessorException {
		try {
			this.getDBConnection().executeDML(this.getConfigFile(), "dpRemoveObjectXogLock", true);
		} catch (Exception e) {
			throw new DataProcessorException("Unable to remove the lock for the data processor object xog. " + e.getMessage(), e);
		}
	}
	
	private void applyFixesAndUpdates() throws SQLException, DataProcessorException, XmlFileException, IOException {
		// The five migrations run in this order, and the first failure stops the rest. On a first
		// failure the objects are installed with forceUpgrade and the whole sequence is rerun
		// once. dpObjectAttempted stops that rerun from recursing again.
		try {
			this.applyUpdatesCurveAction();
			this.updateEncryptedValues();
			this.migrateRestPagingType();
			this.combineFileImportActions();
			this.combineFileExtractActions();
		} catch (Exception e) {
			if (!dpObjectAttempted) {
				// Data Processor apply updates failed. Execute object install and attempt to apply fixes and updates again.
				println("WARN", "Data Processor apply updates. Execute object install. Error: " + e.getMessage(), 0);
				dpObjectAttempted = true;
				// A forced call still returns early when there is no GELContext, or when this
				// instance has already finished the upgrade check; the rerun then goes ahead
				// anyway.
				objectXogUpgradeDP(true);
				this.applyFixesAndUpdates();
				return;
			}
			throw e;
		}
	}
	
	private void applyUpdatesCurveAction() throws SQLException {
		DBPreparedStatement pSQL = null;
		DBResultSet rs = null;
		try {
			pSQL = this.getQuery("curveFieldUpdatesRequired");
			rs = pSQL.executeQuery();
			// Stops at the first row whose UPDATE_CURVE_ACTION_COUNT is 0. For other rows, each
			// transfer runs only when both its old and new column flags read 1.
			while (rs.next()) {
				if (rs.getInt("UPDATE_CURVE_ACTION_COUNT") == 0) {
					return;
				}
				int legacyCurveUpdate = rs.getInt("REGO_CURVE_UPD_SQL");
				int newCurveUpdate = rs.getInt("REGO_CURVE_UPD_SQL2");
				if (legacyCurveUpdate == 1 && newCurveUpdate == 1) {
					this.getDBConnection().executeDML(this.getConfigFile(), "curveUpdateTransfer", true);
				}
				int legacySegmentSelect = rs.getInt("REGO_SEGMENT_SEL_SQL");
				int newSegmentSelect = rs.getInt("REGO_SEG_SEL_SQL2");
				if (legacySegmentSelect == 1 && newSegmentSelect == 1) {
					this.getDBConnection().executeDML(this.getConfigFile(), "segmentSelectTransfer", true);
				}
			}
		} catch (Exception e) {
			// Ignore exception
			return;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (pSQL != null) {
				pSQL.close();
			}
		}
	}
	
	private void updateEncryptedValues() throws DataProcessorException, SQLException {
		DBPreparedStatement pSQL = null;
		DBResultSet rs = null;
		DBPreparedStatement pUpdateSQL = null;
		String connectionCode = null;
		String connectionName = null;
		try {
			pSQL = this.getQuery("encryptedValueUpdateSelect");
			pUpdateSQL = this.getQuery("encryptedValueUpdateUpdate");
			rs = pSQL.executeQuery();
			// Each connection row gets its six encrypted columns converted by
			// EncryptionUtilsAES.convertRegoToOotb and written back by ID. A single commit follows
			// the loop, so the rows are committed together.
			while (rs.next()) {
				connectionCode = rs.getString("CODE");
				connectionName = rs.getString("NAME");
				pUpdateSQL.setParam(1, EncryptionUtilsAES.convertRegoToOotb(rs.getString("REGO_PASSWORD_E")));
				pUpdateSQL.setParam(2, EncryptionUtilsAES.convertRegoToOotb(rs.getString("REGO_TOKEN_E")));
				pUpdateSQL.setParam(3, EncryptionUtilsAES.convertRegoToOotb(rs.getString("REGO_OAUTH_REFRESH_E")));
				pUpdateSQL.setParam(4, EncryptionUtilsAES.convertRegoToOotb(rs.getString("REGO_CLIENT_SECRET_E")));
				pUpdateSQL.setParam(5, EncryptionUtilsAES.convertRegoToOotb(rs.getString("REGO_PRIVATE_KEY_E")));
				pUpdateSQL.setParam(6, EncryptionUtilsAES.convertRegoToOotb(rs.getString("REGO_SSH_KEY_E")));
				pUpdateSQL.setParam(7, rs.getLong("ID"));
				pUpdateSQL.executeUpdate();
			}
			this.getDBConnection().commit();
		} catch (Exception e) {
			// The code and name are those of the last row read, which identifies the connection
			// being processed when the failure occurred.
			throw new DataProcessorException("Unable to update encrypted values to OOTB encryption. Connection: " + connectionName + " (" + connectionCode + " ). " + e.getMessage(), e);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (pSQL != null) {
				pSQL.close();
			}
			if (pUpdateSQL != null) {
				pUpdateSQL.close();
			}
		}
	}
	
	private void migrateRestPagingType() throws DataProcessorException, SQLException {
		try {
			this.getDBConnection().executeDML(this.getConfigFile(), "restPagingTypeMigration", true);
		} catch (Exception e) {
			throw new DataProcessorException("Unable to migrate the Rest Disable Paging field to the Rest Paging Type Field" + e.getMessage(), e);
		}
	}
	
	private void combineFileImportActions() throws DataProcessorException {
		try {
			this.getDBConnection().executeDML(this.getConfigFile(), "combineFileImportActions", true);
		} catch (Exception e) {
			throw new DataProcessorException("Unable to combine the file import actions to a common sub-page" + e.getMessage(), e);
		}
	}
	
	private void combineFileExtractActions() throws DataProcessorException {
		try {
			this.getDBConnection().executeDML(this.getConfigFile(), "combineFileExtractActions", true);
		} catch (Exception e) {
			throw new DataProcessorException("Unable to combine the data extract actions to a common sub-page" + e.getMessage(), e);
		}
	}
	
	public void backupObjects(XogSession xogSession, String outputFile) throws XmlFileException, WSException, IOException, URISyntaxException, WSParseException, InterruptedException {
		// Reads the five processor object types listed below through the given XogSession into
		// outputFile.
		xogSession.xogReadObjects(outputFile
				, "rego_conn_manager"	// Connections
				, "rego_data_action"	// Actions
				, "rego_data_fields"	// Actions Fields
				, "rego_data_params"	// Parameters
				, "rego_data_processor"	// Processes
		);
	}
	
	// Getters
	public DBPreparedStatement getProcessResultSelect() {
		// Set by runProcesses; null until a run has started.
		return this.pProcessResultSelect;
	}
	
	public DBPreparedStatement getProcessResultUpdate() {
		return this.pProcessResultUpdate;
	}
	
	public PreparedStatement getActionResultUpdate() {
		return this.pActionResultUpdate;
	}
	
	public DBPreparedStatement getNotificationRecipientsSelect() {
		return this.pNotificationRecipientsSelect;
	}
	
	private HashMap<String, HashMap<String, String>> getProcessParams() {
		// Created on first use, so callers never see a null map.
		if (this.processParams == null) {
			this.setProcessParams(new HashMap<String, HashMap<String, String>>());
		}
		return this.processParams;
	}
	
	protected Long getJobRunID() {
		return this.jobRunID;
	}
	
	protected Long getJobID() {
		return this.jobID;
	}
	
	protected Long getJobDefinitionID() {
		return this.jobDefinitionID;
	}

	// Setters
	private void setProcessResultSelect(DBPreparedStatement pProcessResultSelect) {
		// Each setter replaces the previous statement without closing it; close() releases only
		// the ones current at that point.
		this.pProcessResultSelect = pProcessResultSelect;
	}
	
	private void setProcessResultUpdate(DBPreparedStatement pProcessResultUpdate) {
		this.pProcessResultUpdate = pProcessResultUpdate;
	}
	
	private void setActionResultUpdate(PreparedStatement pActionResultUpdate) {
		this.pActionResultUpdate = pActionResultUpdate;
	}
	
	private void setNotificationRecipientsSelect(DBPreparedStatement pNotificationRecipientsSelect) {
		this.pNotificationRecipientsSelect = pNotificationRecipientsSelect;
	}

	private void setProcessParams(HashMap<String, HashMap<String, String>> processParams) {
		this.processParams = processParams;
	}
}
