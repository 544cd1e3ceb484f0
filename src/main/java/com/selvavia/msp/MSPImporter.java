/*
 * Imports Microsoft Project data into the application through SQL statements held in an XML query
 * file. The importer is set up through a constructor or an initialize method, which bind a
 * database connection, the query file, a log printer and options, then read the project server
 * version with the first query. Custom attribute support builds five object entries, loads the
 * field mappings from the database into them, and then adds or widens matching attributes on a
 * staging object. All later database work goes through getQuery or executeUpdate, which prepare
 * statements by query ID from the same query file and connection.
 */
package com.selvavia.msp;

import com.niku.dms.util.FileUtil;
import com.niku.tools.VersionNumber;
import com.niku.union.gel.GELContext;
import com.niku.union.odf.exception.ODFException;
import com.niku.union.odf.object.Attribute;
import com.niku.union.persistence.PersistenceException;
import com.selvavia.ca.StudioAttribute;
import com.selvavia.ca.StudioObject;
import com.selvavia.db.DBConnection;
import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBResultSet;
import com.selvavia.logPrinter.LogPrinter;
import com.selvavia.logPrinter.LogPrinterException;
import com.selvavia.logPrinter.LogPrinterFactory;
import com.selvavia.msp.custom.CAField;
import com.selvavia.msp.custom.CAObject;
import com.selvavia.msp.custom.CATable;
import com.selvavia.msp.file.MSPFile;
import com.selvavia.msp.file.MSPFileFactory;
import com.selvavia.result.Result;
import com.selvavia.utils.Utils;
import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class MSPImporter {


	/**
	 * Written to the log at level 1 each time the importer is set up.
	 */
	private static final String regoToolsVersion				= "4.0";

	/**
	 * Object code used to load the staging studio object that receives custom attributes.
	 */
	public static final String stagingObjectCode = "rego_msp_file_data";	
	
	/**
	 * Name of the GEL context variable read by initialize to set importTaskIsCritical.
	 */
	private static final String gelVarImportTaskIsCritical="importTaskIsCritical";

	private GELContext gelContext;	
	private DBConnection dbConn;
	private XmlFile queryFile;
	private LogPrinter logPrinter;
	private int debugLevel;
	private boolean partialImport;

	private VersionNumber caVersion;
	private String mspServerVersion;
	private boolean archiveDeletedTasks;
    private String taskExternalIDField;
    /**
     * Holds 1 when the GEL variable is "true" or "1", ignoring case, and 0 otherwise.
     */
    private int importTaskIsCritical;
	
	/**
	 * Keyed by object code ("project", "team", "task", "assignment", "dependency"); stays null
	 * until enableCustomAttributeSupport builds it.
	 */
	private HashMap<String, CAObject>caObjectList;
	private StudioObject stagingStudioObject;
	
	/**
	 * Next ID handed out by getIncrementNextID; it is seeded by establishNextInsertID.
	 */
	private long nextInsertID;
	
	/**
	 * Leaves every field unset; one of the initialize methods must run before anything that
	 * touches the connection, query file or log printer.
	 */
	public MSPImporter() {	
			
	}

	public MSPImporter(DBConnection dbConn, XmlFile queryFile, int debugLevel, boolean partialImport) throws MSPException, FileNotFoundException, XmlFileException, SQLException {	
		// The connection and query file are set before pullMSPServerVersion, because that method
		// runs the "mspServerVersion" query from this file on this connection.
		setDBConnection(dbConn);
		setQueryFile(queryFile);
		// The log printer is set before the first log call below, which would otherwise have
		// nothing to print to.
		setLogPrinter(LogPrinterFactory.getPrinter());				
		setDebugLevel(debugLevel);
		setPartialImport(partialImport);
		// Throws MSPException if the version query returns no row, so construction fails without a
		// reachable project server version.
		setMSPServerVersion(pullMSPServerVersion());		
		setArchiveDeletedTasks(false);
		setCAVersion(new VersionNumber());
		log("Rego Tools Version: " + regoToolsVersion, 1);
	}
	
	/**
	 * Same as the four-argument constructor, but the caller chooses archiveDeletedTasks instead of
	 * getting false.
	 */
	public MSPImporter(DBConnection dbConn, XmlFile queryFile, int debugLevel, boolean partialImport, boolean archiveDeletedTasks) throws MSPException, FileNotFoundException, XmlFileException, SQLException {	
		setDBConnection(dbConn);
		setQueryFile(queryFile);
		setLogPrinter(LogPrinterFactory.getPrinter());				
		setDebugLevel(debugLevel);
		setPartialImport(partialImport);
		setMSPServerVersion(pullMSPServerVersion());		
		setArchiveDeletedTasks(archiveDeletedTasks);		
		setCAVersion(new VersionNumber());
		log("Rego Tools Version: " + regoToolsVersion, 1);
	}	
	
	public void initialize(GELContext gelContext, URL queryFileUrl, int debugLevel, boolean partialImport) throws MSPException, SQLException, XmlFileException, FileNotFoundException, LogPrinterException {
		// Delegates with archiveDeletedTasks set to false.
		initialize(gelContext, queryFileUrl, debugLevel, partialImport, false);
	}	
	
	/**
	 * Initializes the importer with a query file loaded from a URL.
	 */
	public void initialize(GELContext gelContext, URL queryFileUrl, int debugLevel, boolean partialImport, boolean archiveDeletedTasks) throws MSPException, SQLException, XmlFileException, FileNotFoundException, LogPrinterException {
		setGELContext(gelContext);				
		// The connection comes from the GEL context, so the statements below run on that context's
		// connection.
		setDBConnection(DBConnection.getDBConnection(gelContext));
		setQueryFile(new XmlFile(queryFileUrl));			
		setLogPrinter(LogPrinterFactory.getPrinter(gelContext));				
		setDebugLevel(debugLevel);
		setPartialImport(partialImport);
		setMSPServerVersion(pullMSPServerVersion());		
		setArchiveDeletedTasks(archiveDeletedTasks);
		setCAVersion(new VersionNumber());
		log("Rego Tools Version: " + regoToolsVersion, 1);			
		// A missing variable and any value other than "true" or "1" both give 0; for example
		// "TRUE" gives 1, while "yes" gives 0.
		if(getGELContext().getVariable(gelVarImportTaskIsCritical)!=null)
		{
			String importTaskIsCriticalString=getGELContext().getVariable(gelVarImportTaskIsCritical).toString();
			if(importTaskIsCriticalString.equalsIgnoreCase("true") || importTaskIsCriticalString.equalsIgnoreCase("1"))
			{
				setImportTaskIsCritical(1);
			}else
			{
				setImportTaskIsCritical(0);	
			}
		}
		else
		{
			setImportTaskIsCritical(0);
		}		
	}
	
	public void initialize(GELContext gelContext, Long queryFileVersionID, int debugLevel, boolean partialImport) throws MSPException, SQLException, XmlFileException, FileNotFoundException, LogPrinterException {	
		// Delegates with archiveDeletedTasks set to false.
		initialize(gelContext, queryFileVersionID, debugLevel, partialImport, false);
	}
	
	/**
	 * Initializes the importer with a query file stored in the application.
	 */
	public void initialize(GELContext gelContext, Long queryFileVersionID, int debugLevel, boolean partialImport, boolean archiveDeletedTasks) throws MSPException, SQLException, XmlFileException, FileNotFoundException, LogPrinterException {
		setGELContext(gelContext);				
		setDBConnection(DBConnection.getDBConnection(gelContext));
		// The query file must be loaded before pullMSPServerVersion, which reads its query from
		// it; a null version ID fails here with MSPException.
		loadQueryFile(queryFileVersionID);		
		setLogPrinter(LogPrinterFactory.getPrinter(gelContext));				
		setDebugLevel(debugLevel);
		setPartialImport(partialImport);
		setMSPServerVersion(pullMSPServerVersion());		
		setArchiveDeletedTasks(archiveDeletedTasks);
		setCAVersion(new VersionNumber());		
		log("Rego Tools Version: " + regoToolsVersion, 1);
		if(getGELContext().getVariable(gelVarImportTaskIsCritical)!=null)
		{
			String importTaskIsCriticalString=getGELContext().getVariable(gelVarImportTaskIsCritical).toString();
			if(importTaskIsCriticalString.equalsIgnoreCase("true") || importTaskIsCriticalString.equalsIgnoreCase("1"))
			{
				setImportTaskIsCritical(1);
			}else
			{
				setImportTaskIsCritical(0);	
			}
		}
		else
		{
			setImportTaskIsCritical(0);
		}			
	}	
	
	public MSPFile getMSPFile(long objectInstanceID, long processInstanceID, boolean prDocumentStorage) throws MSPException, SQLException, IOException {
		// Hands this importer to the factory, so the file object can use its connection, queries
		// and logging.
		return MSPFileFactory.getMSPFile(this, objectInstanceID, processInstanceID, prDocumentStorage);
	}
	
	/**
	 * Reads the stored file bytes for the given version ID and parses them as the query file; any
	 * failure is rethrown as MSPException with the cause kept.
	 */
	private void loadQueryFile(Long queryFileVersionID) throws MSPException {
		if (queryFileVersionID == null) {
			throw new MSPException("The query file version id is null. Unable to load the query file.");
		}
		
		try {			
			byte[] fileBytes = FileUtil.retrieveFileData(queryFileVersionID);
			XmlFile xmlFile=new XmlFile(fileBytes);
			setQueryFile(xmlFile);
			
		} catch (Exception e) {
			throw new MSPException("Unable to load query file from application. " + e.getMessage(), e);
		}
	}
	
	/**
	 * Reserves a block of IDs 100 larger than requested; for example 50 planned inserts reserve
	 * 150 IDs. Any failure is reported as an SQLException without its cause.
	 */
	public void establishNextInsertID(int totalInserts) throws SQLException {
		try {
			nextInsertID = getNextID("ODF_CA_REGO_MSP_FILE_DATA", totalInserts + 100);
		} catch (Exception e) {
			throw new SQLException("Unable to establish the next id for inserts into ODF_CA_REGO_MSP_FILE_DATA");
		}		
	}
	
	/**
	 * Returns the current value and then advances it, so successive calls give n, n+1, n+2. Call
	 * establishNextInsertID first, or the sequence starts at 0.
	 */
	public long getIncrementNextID() {
		return nextInsertID++;
	}
	
	public void downloadProjectDocument(String projectCode, File targetFile) throws SQLException, MSPException {	
		// Only the parent folder is checked; the target file itself is created or overwritten by
		// the copy.
		if (!targetFile.getParentFile().exists()) {
			throw new MSPException("The file location does not exist: " + targetFile.getAbsolutePath());
		}
		
		DBPreparedStatement	pSQL = null;
		DBResultSet rs = null;
		try {
			pSQL = getQuery("downloadProjectDocument");
			pSQL.setParam(1, projectCode);
			rs = pSQL.executeQuery();
			
			// Only the first row's PRFILE stream is copied; with no row, the SQLException thrown
			// here is caught below and rethrown as MSPException.
			if (rs.next()) {
				FileUtils.copyInputStreamToFile(rs.getBinaryStream("PRFILE"), targetFile);
			} else {
				throw new SQLException("The project does not have a file in the PRDOCUMENT table");
			}						
		} catch(Exception e) {
			throw new MSPException("Unable to download the document for project " + projectCode + ". " + e.getMessage(), e);
		} finally {
			// The result set and statement are closed even when the copy fails.
			if (rs != null) 		rs.close();
			if (pSQL != null)		pSQL.close();
		}
	}
	
	public int mergeSmuggledDocument(String projectCode, File sourceFile) throws MSPException, SQLException, IOException {		
		DBPreparedStatement	pSQL = null;	
		FileInputStream fis = null;
		try {
			// Reserves one new PRDOCUMENT ID for the inserted row.
			long nextID = getNextID("PRDOCUMENT", 1);
			pSQL = getQuery("mergeSmuggledFile");
			// The file stream is bound as parameter 1, the new ID as 2 and the project code as 3,
			// matching the order of the "mergeSmuggledFile" query.
			fis = new FileInputStream(sourceFile);
			pSQL.setBinaryStream(1, fis);
			pSQL.setLong(2, nextID);
			pSQL.setParam(3, projectCode);			
			
			int numRecords = pSQL.executeUpdate();	
		
			// Commits only when exactly one row changed; any other count rolls back and throws,
			// and that exception is wrapped again by the catch below.
			if (numRecords == 1) {
				commit();
			} else {
				rollback();
				throw new MSPException("Invalid number of records inserted: " + numRecords + ". Insert will be rolled back.");
			}			
			return numRecords;
		} catch(Exception e) {
			throw new MSPException("Unable to insert PRDOCUMENT record. " + e.getMessage(), e);
		} finally {
			// The file stream is closed before the statement, in the finally block, so it is
			// released on both success and failure.
			if (fis != null)		fis.close();
			if (pSQL != null)		pSQL.close();	
		}
	}
	
	/**
	 * Steps run in a fixed order: the task external ID mapping, then the object list, which must
	 * exist before loadMSPFieldMappings looks up objects in it, then the field mappings. The
	 * staging object is loaded and synced only when at least one mapping was found.
	 */
	public void enableCustomAttributeSupport() throws MSPException, SQLException, ODFException {
		long startMillis = System.currentTimeMillis();
		log("------ Enable Custom Attribute Support ------", 1);						
		loadMSPTaskExternalIDFieldMapping();
		setCAObjectList(buildCAObjectList());		
		int numAttributes = loadMSPFieldMappings();
		if (numAttributes == 0) {
			log("No custom attributes defined in MSP Field Mappings.", 1);
			return;
		} else {
			log("Sync custom attributes to staging object.", 1);
			loadStudioStagingObject();			
			int attributeCount = syncAttributesToStagingTable();						
			log("--> Enable Custom Attribute Support. Elapsed Time: " + (System.currentTimeMillis() - startMillis) + "(ms). Attributes: " + attributeCount + ".", 1);
		}
	}
	
	/**
	 * Runs the generated query of each known table. When the flag is set, only tables
	 * with custom attributes are tested.
	 */
	public void customAttributeQueryTest(boolean showOnlyTablesWithCustomAttributes) throws MSPException, SQLException, ODFException {
		log("------ Custom Attribute Query Test ------", 1);
		// A LinkedHashMap keeps insertion order, so tables are tested in the order listed. Each
		// table name maps to the object code whose CA object owns it.
		LinkedHashMap<String, String> tableMap = new LinkedHashMap<String,String>();
		tableMap.put("inv_investments", "project");
		tableMap.put("inv_projects", "project");
		tableMap.put("pac_mnt_projects", "project");
		tableMap.put("odf_ca_inv", "project");
		tableMap.put("odf_ca_project", "project");
		tableMap.put("fin_financials", "project");
		tableMap.put("prteam", "team");
		tableMap.put("odf_ca_team", "team");
		tableMap.put("prtask", "task");
		tableMap.put("odf_ca_task", "task");
		tableMap.put("prassignment", "assignment");
		tableMap.put("odf_ca_assignment", "assignment");
			
		// Needs caObjectList to have been built by enableCustomAttributeSupport; an object code
		// missing from it stops the whole test with MSPException.
		for (Map.Entry<String, String> entry : tableMap.entrySet()) {
			String tableName = entry.getKey();
			String objectCode = entry.getValue();
			CAObject caObject = getCAObject(objectCode);
			if (caObject == null) {
				throw new MSPException("The object code does not exist in the CA Object List: " + objectCode);
			}
			
			CATable caTable = null;
			// A table not yet known to the object is added to it, so running the test can grow the
			// object's table list.
			if (caObject.getCATableList().containsKey(tableName)) {				
				caTable = caObject.getCATableList().get(tableName);
			} else {
				caTable = caObject.addOrGetTable(tableName);
			}
			
			
			// With the flag set, tables without custom attributes are skipped; with it cleared,
			// every listed table is run.
			if (showOnlyTablesWithCustomAttributes && !(showOnlyTablesWithCustomAttributes && caTable.hasCustomAttributes())) {
				continue;
			}
			
			log("INFO", "Object: " + objectCode + ". Table: " + tableName + ". Has Custom Attributes: "+ caTable.hasCustomAttributes(), 1);
			String queryText = caTable.getQueryText(this);
			log("INFO", queryText, 1);						
			
			DBPreparedStatement pSQL = null;
			// Each generated statement is run with -99 as its one parameter. Errors are logged
			// rather than thrown, so one failing table does not stop the rest of the loop.
			try {
				pSQL = getDBConnection().prepareStatement(queryText);
				pSQL.setParam(1, -99);
				pSQL.executeUpdate();
			} catch (Exception e) {
				log("ERROR", e.getMessage(), 1);
			} finally {
				if (pSQL != null) {
					pSQL.close();
				}
			}
			
								
		}
	}
	
	/**
	 * Loads the MSP attribute mapped to the task external ID.
	 */
	private void loadMSPTaskExternalIDFieldMapping() throws MSPException, SQLException {
		DBPreparedStatement pSQL = null;
		DBResultSet rs = null;
		try {
			pSQL = getQuery("loadMSPTaskExternalIDMapping");
			rs = pSQL.executeQuery();
			
			// When several rows come back, the last row's value is kept; with no rows, the field
			// keeps its previous value.
			while (rs.next()) {
				setTaskExternalIDField(rs.getString("MSP_ATTRIBUTE"));
			}
		} catch (Exception e) {
			throw new MSPException("Unable to load task external ID field mapping. " + e.getMessage(), e);
		} finally {
			if (rs != null) 		rs.close();
			if (pSQL != null) 	pSQL.close();
		}		
	}
	
	private int loadMSPFieldMappings() throws MSPException, SQLException {
		int numAttributes = 0;
		DBPreparedStatement pSQL = null;
		DBResultSet rs = null;
		try{
			pSQL = getQuery("loadMSPFieldMappings");
			rs = pSQL.executeQuery();
			// Each row adds one field to the CA object named by OBJECT_CODE, which must be one of
			// the keys built by buildCAObjectList. The count returned is the number of rows read.
			while (rs.next()) {				
				CAObject caObject = getCAObject(rs.getString("OBJECT_CODE"));
				
				CAField caField = new CAField(caObject, rs.getString("CA_ATTRIBUTE"), rs.getString("MSP_ATTRIBUTE"));
				caObject.addCAField(caField);				
				numAttributes++;
			}
			
			return numAttributes;
		} catch(Exception e) {
			throw new MSPException("Unable to load custom field mappings. " + e.getMessage(), e);
		} finally {
			if (rs != null) 	rs.close();
			if (pSQL != null)	pSQL.close();	
		}		
	}	
	
	/**
	 * Needs loadStudioStagingObject to have run first. Each mapped field of every table of every
	 * object is either added as a new staging attribute, widened, or skipped. The return value
	 * counts only the adds and modifies.
	 */
	public int syncAttributesToStagingTable() throws MSPException {
		int attrCount = 0;
		for (CAObject caObject : getCAObjectList().values()) {
						
			StudioObject stagingObject = getStagingStudioObject();	
			
			for (CATable caTable : caObject.getCATableList().values()) {
				for (CAField caField : caTable.getCAFieldList()) {
					String stagingAttributeCode = caField.getStagingAttributeCode();
					String addModify = "add";
					try {
						boolean attributeExists = stagingObject.hasAttribute(stagingAttributeCode);
						
						// For an existing attribute, the action starts as "Modify". It becomes
						// "modify" only when the mapped size is larger than the stored size. For
						// example, a stored size of 60 with a mapped size of 80 is modified, while
						// a mapped size of 40 is skipped.
						if (attributeExists) {
							Attribute stagingAttribute = stagingObject.getAttribute(stagingAttributeCode);
							addModify = "Modify";							
							// Data type cannot change for existing custom attributes.
							if(!caField.getDataType().equalsIgnoreCase(stagingAttribute.getDataType().toString())) {
								throw new ODFException("Unable to change data type of staging table attribute");
							}							
							
							if(caField.getDataSize() > stagingAttribute.getDataSize().intValue()) {
								addModify = "modify";
							}							
						}
		
						// Neither modify or add for an existing custom attribute. Skip it.
						if (attributeExists && !addModify.equals("modify")) {
							continue;
						}

						attrCount++;												
						
						// The same attribute build and addModifyAttribute call serve both new and
						// widened attributes; the staging object decides between add and modify.
						StudioAttribute stagingAttribute=new StudioAttribute(stagingAttributeCode,caField.getDisplayName());
						stagingAttribute.setMetadata(caField.getAttribute());
						stagingAttribute.setAttributeName(caField.getDisplayName()+" (Custom)");
						stagingAttribute.setAttributeDescription("Custom. Object: " + caObject.getDisplayName());																				
						stagingObject.addModifyAttribute(getGELContext(), stagingAttribute);						
						
						log(	"Custom attribute. Action: "		+ addModify
								+ ". Object: "			+ caObject.getDisplayName()
								+ ". Table: "				+ caField.getTableName()
								+ ". Attribute: "		+ caField.getDisplayName() 
								+ " / "					+ stagingAttributeCode, 2);
						
					} catch (Exception e) {
						// The message uses the action reached so far, so a failure on an existing
						// attribute reads "Modify" or "modify" rather than "add".
						throw new MSPException(	"Unable to " + addModify + " attribute to staging table. "
								+ "Object: "			+ caObject.getDisplayName()
								+ ". Table: "				+ caField.getTableName()
								+ ". Attribute: "		+ caField.getDisplayName() 
								+ " / "					+ stagingAttributeCode, e);
					} 
				}
			}
					 		
		}

		if (attrCount == 0) {
			log("No custom attributes to create or modify.", 2);
		}
		
		return attrCount;
	}
	
	/**
	 * Builds one empty CA object per supported object code, keyed by that code. Mappings and
	 * tables are attached later by loadMSPFieldMappings and the query test.
	 */
	private HashMap<String, CAObject> buildCAObjectList() throws MSPException {
		HashMap<String, CAObject> caObjectList = new HashMap<String, CAObject>();
		
		CAObject projectCAObject = new CAObject("project");
		caObjectList.put("project", projectCAObject);			
		
		CAObject teamCAObject = new CAObject("team");
		caObjectList.put("team", teamCAObject);
		
		CAObject taskCAObject = new CAObject("task");		
		caObjectList.put("task", taskCAObject);
				
		CAObject assignmentCAObject = new CAObject("assignment");
		caObjectList.put("assignment", assignmentCAObject);
		
		CAObject dependencyCAObject = new CAObject("dependency");
		caObjectList.put("dependency", dependencyCAObject);	
		
		return caObjectList;
	}	
	
	/**
	 * Used for custom attributes. 
	 */
	private void loadStudioStagingObject() throws MSPException {
		try {
			// Any failure to load the object is reported as a missing staging object, and the
			// original cause is not kept.
			StudioObject stageObject = new StudioObject(MSPImporter.stagingObjectCode, true);
			setStagingStudioObject(stageObject);
		} catch(Exception e) {
			throw new MSPException("Staging object does not exist in CA PPM with object code: " + MSPImporter.stagingObjectCode);
		}		
	}	
	
	public CAObject getCAObject(String objectCode) {
		// Returns null for a code that is not in the list, and needs the list to have been built
		// first.
		return getCAObjectList().get(objectCode);
	}	

	
	private String pullMSPServerVersion() throws MSPException, SQLException {
		DBPreparedStatement pSQL = null;
		DBResultSet rs = null;
		
		try{
			pSQL = getQuery( "mspServerVersion" );
			rs = pSQL.executeQuery();
		
			// Only the first row is read. No rows throws here, and the catch below wraps that
			// exception again, so its message repeats the "Unable to determine the version."
			// prefix.
			if (rs.next()) {				
				return rs.getString("MSP_SERVER_VERSION");
			} else {
				throw new MSPException("Unable to determine the version. No records were returned");
			}
		} catch(Exception e) {
			throw new MSPException("Unable to determine the version. " + e.getMessage(), e);
		} finally {
			if (rs != null)		rs.close();			
			if (pSQL != null)	pSQL.close();	
		}
	}

	public Result executeUpdate(String queryID, Object[] paramList, String resultDescr, int logLevel) throws MSPException, SQLException {
		return executeUpdate(queryID, paramList, resultDescr, logLevel, false);
	}
	
	/**
	 * Runs one update query by ID with the given parameters in order, and records the changed row
	 * count in the returned Result. On failure the Result gets the error and an MSPException is
	 * thrown. The timer is stopped and the Result logged at logLevel in both cases.
	 */
	public Result executeUpdate(String queryID, Object[] paramList, String resultDescr, int logLevel, boolean vendorSpecific) throws MSPException, SQLException {
		Result result = new Result(resultDescr);
		DBPreparedStatement pSQL = null;
		try{
			pSQL = getQuery(queryID, vendorSpecific);
			pSQL.setParams(paramList);
			
			int numRecords = pSQL.executeUpdate();					
			result.incrementSuccessRecords(numRecords);

		} catch(Exception e) {
			result.setError(e);
			throw new MSPException("An error occured during step: " + resultDescr	+ ". " + e.getMessage(), e);
		} finally {
			if (pSQL != null)	pSQL.close();	
			result.stopTime();			
			log(result, logLevel);
		}
		
		return result;
	}
		
	public DBPreparedStatement getQuery(String queryID) throws SQLException {
		return getQuery(queryID, false);
	}
	
	/**
	 * Prepares the statement from the query text found by ID in the query file; the caller must
	 * close it.
	 */
	public DBPreparedStatement getQuery(String queryID, boolean vendorSpecific) throws SQLException {
		return getDBConnection().prepareStatement(getQueryText(queryID, vendorSpecific));		
	}
	
	public String getQueryText(String queryID) throws SQLException {
		return getQueryText(queryID, false);
	}
	
	public String getQueryText(String queryID, boolean vendorSpecific) throws SQLException {
		// vendorSpecific is passed to the connection, which picks the query text from the query
		// file.
		return getDBConnection().getQueryText(getQueryFile(), queryID, vendorSpecific);
	}

	/**
	 * An SQLException becomes an MSPException without the original cause.
	 */
	public void commit() throws MSPException {
		try {
			getDBConnection().commit();
		} catch (SQLException e) {
			throw new MSPException("Unable to commit");
		}
	}
	
	public void rollback() throws MSPException {
		try {
		getDBConnection().rollback();
		} catch (SQLException e) {
			throw new MSPException("Unable to rollback");
		}		
	}	
	
	/**
	 * Closes only the log printer; the database connection is left open.
	 */
	public void close() throws SQLException {
		if (getLogPrinter() != null) {
			getLogPrinter().close();
		}
	}			
	
	/**
	 * The connection reserves cacheSize IDs for the table and returns the next ID.
	 */
	public long getNextID(String tableName, int cacheSize) throws SQLException, PersistenceException {
		return getDBConnection().getNextID(tableName, cacheSize);
	}
	
	public String exceptionToString(Exception e) {
		return Utils.stackTraceToString(e);
	}
	
	/**
	 * A message is printed only when its level is at or below the configured level. Since that
	 * level is 1 or 2, level-2 messages appear only at level 2.
	 */
	public void log(String message, int debugLevel) {
		if (debugLevel <= getDebugLevel()) {
			getLogPrinter().println(message);
		}
	}
	
	public void log(String logLevel, String message, int debugLevel) {
		if (debugLevel <= getDebugLevel()) {
			getLogPrinter().println(logLevel, message);
		}
	}	
	
	public void log(Result result, int debugLevel) {
		if (debugLevel <= getDebugLevel()) {
			getLogPrinter().print(result);
		}
	}	

	/**
	 * Getters and Setters
	 */
	public GELContext getGELContext() {
		return gelContext;
	}
	
	public DBConnection getDBConnection() {
		return dbConn;
	}

	public XmlFile getQueryFile() {
		return queryFile;
	}

	private LogPrinter getLogPrinter() {
		return logPrinter;
	}

	public int getDebugLevel() {
		return debugLevel;
	}
	
	public boolean getPartialImport() {
		return partialImport;
	}	
	
	public VersionNumber getCAVersion() {
		return caVersion;
	}

	public String getMSPServerVersion() {
		return mspServerVersion;
	}	
	
	public boolean getArchiveDeletedTasks() {
		return archiveDeletedTasks;
	}
	
	public String getTaskExternalIDField() {
		return taskExternalIDField;
	}
	
	public int getImportTaskIsCritical() {
		return importTaskIsCritical;
	}
	
	
	/**
	 * Maps the connection's vendor enum to a display name; any vendor other than the three listed
	 * gives null.
	 */
	public String getDBVendor() {		
		DBConnection.DBVendor dbVendor = getDBConnection().getDBVendor();
		
		if (dbVendor.equals(DBConnection.DBVendor.ORA)) {
			return "Oracle";
		} else if (dbVendor.equals(DBConnection.DBVendor.MSSQL)) {
			return "MSSQL";
		} else if (dbVendor.equals(DBConnection.DBVendor.PG)) {
			return "PostgreSQL";
		}
		
		return null;
	}
	
	public HashMap<String, CAObject> getCAObjectList() {
		return caObjectList;
	}

	public StudioObject getStagingStudioObject() {
		return stagingStudioObject;
	}

	private void setGELContext(GELContext gelContext) {
		this.gelContext = gelContext;
	}

	private void setDBConnection(DBConnection dbConnection) {
		this.dbConn = dbConnection;
	}

	private void setQueryFile(XmlFile queryFile) {
		this.queryFile = queryFile;
	}
	
	protected void setLogPrinter(LogPrinter logPrinter) {
		this.logPrinter = logPrinter;
	}

	/**
	 * Any value other than 1 or 2 becomes 1; for example 0 or 3 both give 1.
	 */
	private void setDebugLevel(int debugLevel) {
		int level = debugLevel;
		if (debugLevel != 1 && debugLevel != 2) {
			level = 1;
		}
		
		this.debugLevel = level;
	}
	
	private void setPartialImport(boolean partialImport) {
		this.partialImport = partialImport;
	}	
	
	private void setCAVersion(VersionNumber caVersion) {
		this.caVersion = caVersion;
	}
	
	private void setMSPServerVersion(String mspServerVersion) {
		this.mspServerVersion = mspServerVersion;
	}	
	
	private void setArchiveDeletedTasks(boolean archiveDeletedTasks) {
		this.archiveDeletedTasks = archiveDeletedTasks;
	}
	
	private void setTaskExternalIDField(String taskExternalIDField) {
		this.taskExternalIDField = taskExternalIDField;
	}
	
	private void setImportTaskIsCritical(int importTaskIsCritical) {
		this.importTaskIsCritical = importTaskIsCritical;
	}	
	
	private void setCAObjectList(HashMap<String, CAObject> caObjectList) {
		this.caObjectList = caObjectList;
	}

	private void setStagingStudioObject(StudioObject stagingStudioObject) {
		this.stagingStudioObject = stagingStudioObject;
	}	

}
