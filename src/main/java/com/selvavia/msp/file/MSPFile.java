package com.selvavia.msp.file;

import com.niku.union.odf.exception.ODFException;
import com.niku.union.odf.object.Attribute;
import com.niku.union.persistence.PersistenceException;
import com.niku.xmlserver.blob.NkCalendar;
import com.niku.xmlserver.blob.NkCurve;
import com.niku.xmlserver.blob.PVDictionary;
import com.niku.xmlserver.core.NkDate;
import com.niku.xmlserver.core.NkString;
import com.niku.xmlserver.core.NkTime;
import com.selvavia.ca.StudioObject;
import com.selvavia.db.DBConnection;
import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBQueryCache;
import com.selvavia.db.DBResultSet;
import com.selvavia.msp.MSPException;
import com.selvavia.msp.MSPImporter;
import com.selvavia.msp.custom.CAObject;
import com.selvavia.msp.custom.CATable;
import com.selvavia.msp.object.MSPAssignment;
import com.selvavia.result.Result;
import com.selvavia.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This class runs one uploaded MSP file, identified by objectInstanceID, through pruning,
 * preparation, validation and sync. The file's final status is written in execute. Subclasses may
 * override consumeFileData and setContent.
 */
public class MSPFile {
	/**
	 * This is a marker value written by the flag queries and then matched by every delete query.
	 * Both sides must receive this same constant.
	 */
	private static final int deleteFlag = -123456789;
	/**
	 * This is the number of days passed to both prune queries.
	 */
	private static final int daysToRetain = 15;
	/**
	 * This is the lowest CA version for which the MSP task type update runs.
	 */
	private static final String mspTaskTypeVersion = "15.5.0";
	/**
	 * This is the lowest MSP server version for which task notes are validated and synced.
	 */
	private static final String taskNoteVersion = "3.2";

	/**
	 * These placeholders are written inside the insert query text and are replaced in
	 * buildConsumeQueries with the custom attribute SQL.
	 */
	private static String customFieldText = "##CUSTOM_FIELDS##";
	private static String customBindText = "##CUSTOM_BINDS##";

	private MSPImporter mspImporter;
	private long objectInstanceID;
	private long processInstanceID;
	private String fileName;
	private String projectCode;
	private int uploadStatusID;
	private String lockedBy;
	private Date lockedSince;
	private boolean newTaskDependencies = false;
	
	protected MSPFile(MSPImporter mspImporter, long objectInstanceID, long processInstanceID) {
		setMspImporter(mspImporter);
		setObjectInstanceID(objectInstanceID);
		setProcessInstanceID(processInstanceID);
	}
	
	/**
	 * Executes each step required to process the file
	 * @throws MSPException
	 * @throws SQLException
	 */
	public void execute() throws MSPException, SQLException {
		// Timing starts before the status check, and the elapsed milliseconds are stored with the
		// file status.
		long startMillis = System.currentTimeMillis();
		
		// Check if already successfully processed (status 4)
		if (getUploadStatusID() == 4) {
			getMspImporter().log("This file has already been processed successfully. No further action will be taken.", 1);
			return;
		}
		
		DBPreparedStatement pUpdateFileStatus = null;
		DBPreparedStatement pUpdateRecordStatus = null;
		int fileStatus = 6;
		
		try {
			// By default the file data is already loaded; subclasses may override consumeFileData
			long consumeStartMillis = System.currentTimeMillis();
			consumeFileData();
			getMspImporter().log("--> Consume file data. Elapsed Time: " + (System.currentTimeMillis() - consumeStartMillis) + "(ms).", 1);

			// Post file parse, but pre-validation
			pruneStagingTable();
			prepareFileData();

			// Validate file import staging table contents before syncing project data
			boolean isValid = validateFileData();
			// Returning here still runs the finally block, which writes status 2 and commits. The
			// validation markings were already committed inside validateFileData, so they remain
			// for review.
			if (!isValid) {
				fileStatus = 2;
				getMspImporter().log("ERROR", "File data is not valid.  Review file data records for additional information.", 1);
				return;
			}

			// Pre-sync checks
			if (getLockedBy() != null && getLockedSince() != null) {
				fileStatus = 3;
				getMspImporter().log("WARN", "This project is locked by another user. Unable to load data. Locked By: " + getLockedBy() + ". Locked Since: " + Utils.getDateFormated(getLockedSince()) + ".", 1);
				return;
			}
			
			// Sync Project Data
			syncProjectData();
			
			// This is the only place status 4 is set, and only when syncProjectData returns
			// without throwing. It is also the status that makes a later run of this file return
			// at once.
			fileStatus = 4;
		}
		catch(Exception e) {
			// Rollback only undoes uncommitted work. Pruning and every prepare step commit on
			// their own, and validation commits its markings, so those results stay after a
			// failure. The finally block then records status 6 and commits.
			fileStatus = 6;
			getMspImporter().getDBConnection().rollback();
			throw new MSPException(e);
		}
		finally {
			// This finally block runs on success, on the early returns for invalid data or a lock,
			// and after an exception. If the status update itself throws, its MSPException
			// replaces any exception already thrown from the catch block.
			try {
				// Update Status of current file
				pUpdateFileStatus = getMspImporter().getQuery("updateFileStatus", true);
				pUpdateFileStatus.setParam(1, fileStatus);
				pUpdateFileStatus.setParam(2, (System.currentTimeMillis() - startMillis));
				pUpdateFileStatus.setParam(3, getObjectInstanceID());
				pUpdateFileStatus.executeUpdate();
				
				// Update status of file data records (if successful)
				if (fileStatus == 4) {
					pUpdateRecordStatus = getMspImporter().getQuery("updateRecordStatus");
					pUpdateRecordStatus.setParam(1, getObjectInstanceID());
					pUpdateRecordStatus.executeUpdate();
				}
				
				getMspImporter().getDBConnection().commit();
			}
			catch(Exception e) {
				throw new MSPException("Unable to update file status. " + e.getMessage(), e);
			}
			finally {
				// The statements are closed in a nested finally block so they are released even
				// when the status update fails.
				if (pUpdateFileStatus != null) pUpdateFileStatus.close();
				if (pUpdateRecordStatus != null) pUpdateRecordStatus.close();
			}
		}
	}
	
	/**
	 * Delete old Rego MSP File data and MSP Files from the staging tables
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void pruneStagingTable() throws MSPException, SQLException {
		getMspImporter().log("------ Prune staging tables ------", 1);
		long startMillis = System.currentTimeMillis();
		// The prune queries receive only the retention days, not this file's ID. Data rows are
		// pruned before the file rows.
		Object[] queryParams = new Object[] {daysToRetain};
		
		getMspImporter().executeUpdate("pruneFileData", queryParams, "Prune MSP file data", 2, true);
		getMspImporter().executeUpdate("pruneFiles", queryParams, "Prune MSP Files", 2, true);
		
		getMspImporter().commit();
		getMspImporter().log("--> Prune staging tables. Elapsed Time: " + (System.currentTimeMillis() - startMillis) + "(ms).", 1);
	}
	
	/**
	 * Loads the file data into the staging table. By default the data has already been loaded, so this only logs.
	 * @throws MSPException
	 * @throws SQLException
	 */
	protected void consumeFileData() throws MSPException, SQLException {
		getMspImporter().log("File data has already been loaded. File data will not be consumed.", 1);
	}
	
	/**
	 * This method builds all the insert SQL queries that will be used to consume the MSP data and return them in a query cache.
	 * @return A query cache object with the prepared statements for consuming the MSP xml file
	 * @throws MSPException
	 * @throws SQLException
	 */
	protected DBQueryCache buildConsumeQueries()  throws MSPException, SQLException {
		// One statement is prepared per object type and keyed by query ID. The caller owns the
		// returned cache and must close it. On any failure, the cache is closed before the
		// exception is thrown.
		DBQueryCache dbQueryCache = new DBQueryCache();
		
		for(Map.Entry<String, String> objectEntry : getObjectInsertQueryIDs().entrySet()) {
			String objectCode = objectEntry.getKey();
			String queryID = objectEntry.getValue();
			
			try {
				String queryText = getMspImporter().getQueryText(queryID);
				String customFieldSQL = "";
				String customBindSQL = "";
				
				// Build custom field statements
				CAObject caObject = getMspImporter().getCAObject(objectCode);
				
				if (caObject != null) {
					// Index 0 replaces the field placeholder and index 1 replaces the bind
					// placeholder. String.replace replaces every occurrence.
					String[] customSQL = caObject.getCustomAttributeSQL();

					customFieldSQL = customSQL[0];
					customBindSQL = customSQL[1];
					
					queryText = queryText.replace(customFieldText, customFieldSQL);
					queryText = queryText.replace(customBindText, customBindSQL);
				}
				
				// Create the prepared statement
				DBPreparedStatement pSQL = getMspImporter().getDBConnection().prepareStatement(queryText);
				dbQueryCache.addQuery(queryID, pSQL);
			}
			catch(Exception e) {
				if (dbQueryCache != null) dbQueryCache.close();
				throw new MSPException("Unable to build dynamic query. Object: " + objectCode + ". Query ID: " + queryID, e);
			}
		}
		
		return dbQueryCache;
	}
	
	/**
	 * This method returns the complete list of object code/query ID's for consuming the XML file.
	 * @return A complete list of object code/query ID's
	 */
	private HashMap<String, String> getObjectInsertQueryIDs() {
		// A new HashMap is built on each call, so the statements are prepared in no fixed order.
		HashMap<String, String> objectInsertQueryIDHash = new HashMap<String, String>();
		
		objectInsertQueryIDHash.put("project", "projectDataInsert");
		objectInsertQueryIDHash.put("team", "teamDataInsert");
		objectInsertQueryIDHash.put("task", "taskDataInsert");
		objectInsertQueryIDHash.put("assignment", "assignmentDataInsert");
		objectInsertQueryIDHash.put("etcSegment", "etcSegmentDataInsert");
		objectInsertQueryIDHash.put("dependency", "dependencyDataInsert");
		objectInsertQueryIDHash.put("taskNote", "taskNoteDataInsert");
		
		return objectInsertQueryIDHash;
	}
	
	/**
	 * Hook for loading the file content from a stream. Does nothing by default.
	 * @param inputStream
	 * @throws MSPException
	 * @throws IOException
	 */
	protected void setContent(InputStream inputStream) throws MSPException, IOException {
	}
	
	/**
	 * This step will use SQL updates to move the temporary/intermediary staging table data into
	 * more usable columns. 
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void prepareFileData() throws MSPException, SQLException {
		long startMillis = System.currentTimeMillis();
		getMspImporter().log("------ Prepare file data ------", 1);
		
		assignResourcePRUIDs();

		// Only a full import gets the Deleted Tasks task and a freshly built WBS.
		if (!getMspImporter().getPartialImport()) {
			deletedTasksInsert();
			buildWBS();
		}
		
		// Existing IDs are matched before new IDs are reserved, and auto-numbering runs after
		// both. In a partial import, the WBS is built only after these steps, whereas a full
		// import builds it before them.
		assignExistingIDs();
		assignNewIDs();
		// Tasks are auto-numbered in batches of 5000.
		autoNumberTasks(5000);
		
		if (getMspImporter().getPartialImport()) {
			buildWBSPartial();
		}
		
		getMspImporter().log("--> Prepare file data. Elapsed Time: " + (System.currentTimeMillis() - startMillis) + "(ms).", 1);
	}

	/**
	 * Assigns resource PRUIDs to the file data, first from the initials and then from the team records.
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void assignResourcePRUIDs() throws MSPException, SQLException {
		Object[] queryParams = new Object[] {getObjectInstanceID()};
		
		// Use the initials to reference back to the team record
		getMspImporter().executeUpdate("assignResourcePRUID", queryParams, "Assign resource PRUIDs from initials", 2);
	
		// Link the remaining resources using the team record
		boolean vendorSpecific = getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG);
		getMspImporter().executeUpdate("assignResourcePRUIDFromTeam", queryParams, "Assign resource PRUIDs from team record", 2, vendorSpecific);

		getMspImporter().commit();
	}

	/**
	 * Inserts a special task into the file data where all the deleted tasks will be stored.
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void deletedTasksInsert() throws MSPException, SQLException {
		// The Oracle query needs only the file ID. MSSQL and Postgres also need a reserved ID, and
		// any other vendor throws.
		if (getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.ORA)) {
			Object[] queryParams = new Object[] {getObjectInstanceID()};
			getMspImporter().executeUpdate("deletedTaskInsert", queryParams, "Create Deleted Tasks task", 2, true);
		}
		else if (getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.MSSQL) || 
				getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG)) {
			long nextID = 0;
			
			try {
				// The count argument is 2. The first ID returned is bound to two parameters of the
				// insert.
				nextID = getMspImporter().getNextID("ODF_CA_REGO_MSP_FILE_DATA", 2);
			}
			catch(Exception e) {
				// The error is wrapped as an SQLException so the method keeps its declared
				// exceptions.
				throw new SQLException("Unable to get the next ID for the deleted tasks insert " + e.getMessage(), e);
			}

			Object[] queryParams = new Object[] {getObjectInstanceID(), nextID, nextID};
			getMspImporter().executeUpdate("deletedTaskInsert", queryParams, "Create Deleted Tasks task", 2, true);
		}
		else {
			throw new MSPException("Unable to add the deleted task. Unsupported database vendor.");
		}
		getMspImporter().commit();
	}
	
	/**
	 * Builds the WBS sequence of the tasks in the file data.
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void buildWBS() throws MSPException, SQLException {
		Object[] queryParams = new Object[] {getObjectInstanceID()};
		boolean vendorSpecific = getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG);

		// Assign the WBS sequence of the tasks
		getMspImporter().executeUpdate("taskAssignWBSSequence", queryParams, "Assign task WBS sequence", 2, vendorSpecific);
		
		// Assign the end WBS sequence of the tasks
		getMspImporter().executeUpdate("taskAssignWBSEndSequence", queryParams, "Assign task end WBS sequence", 2, true);
		
		// Assign the parent WBS sequence of the tasks
		getMspImporter().executeUpdate("taskAssignWBSParentSequence", queryParams, "Assign task parent WBS sequence", 2, true);
		
		getMspImporter().commit();
	}
	
	/**
	 * Checks to see if matching objects exist in the target system.
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void assignExistingIDs() throws MSPException, SQLException {
		Object[] queryParams = new Object[] {getObjectInstanceID()};

		// Assign all existing project IDs
		getMspImporter().executeUpdate("assignExistingProjectIDs", queryParams, "Assign existing Project IDs", 2, true);
		
		// Assign all existing team IDs
		getMspImporter().executeUpdate("assignExistingTeamIDs", queryParams, "Assign existing Team IDs", 2, true);
		
		// Assign all existing task IDs
		getMspImporter().executeUpdate("assignExistingTaskIDs", queryParams, "Assign existing Task IDs", 2, true);
		
		// Assign all existing assignment IDs
		getMspImporter().executeUpdate("assignExistingAssignmentIDs", queryParams, "Assign existing Assignment IDs", 2, true);
		
		// Assign all existing dependency IDs
		getMspImporter().executeUpdate("assignExistingDependencyIDs", queryParams, "Assign existing Dependency IDs", 2, true);

		getMspImporter().commit();
	}

	/**
	 * Reserves internal IDs per table and assigns them to the incoming, new records. 
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void assignNewIDs() throws MSPException, SQLException {
		Result result = new Result("Assign internal IDs to new records");
		DBPreparedStatement pNewObjectIDSelect = null;
		DBPreparedStatement pNewObjectIDUpdate = null;
		DBResultSet rs = null;
		int numRecords = 0;
		
		try {
			pNewObjectIDSelect = getMspImporter().getQuery("newObjectIDSelect");
			pNewObjectIDUpdate = getMspImporter().getQuery("newObjectIDUpdate", true);
			
			long nextTeamID = 0;
			long nextTaskID = 0;
			long nextAssignID = 0;
			long nextDepID = 0;
			long nextNoteID = 0;
			
			// Assign new object IDs
			pNewObjectIDSelect.setParam(1, getObjectInstanceID());
			rs = pNewObjectIDSelect.executeQuery();
			// Each row names a table and the count CNT of records needing a new ID. getNextID
			// reserves that many and returns the first. For example, a row of PRTASK with 3
			// reserves three IDs, and the first one is bound as parameter 2 of the update.
			while(rs.next()) {
				String tableName = rs.getString("TABLE_NAME");
				int newIDCount = rs.getInt("CNT");
				long nextID = getMspImporter().getNextID(tableName, newIDCount);

				switch(tableName) {
				case "PRTEAM":
					nextTeamID = nextID;
					break;
					
				case "PRTASK":
					nextTaskID = nextID;
					break;
					
				case "PRASSIGNMENT":
					nextAssignID = nextID;
					break;
					
				case "PRDEPENDENCY":
					nextDepID = nextID;
					break;

				case "PRNOTE":
					nextNoteID = nextID;
					break;
					
				// An unexpected table name aborts the step before the update runs, so no new IDs
				// are written.
				default:
					throw new Exception("Invalid table name for id assignment");
				}
			}
			
			// A table with no row keeps 0 as its start ID. When every start ID is 0, the method
			// returns without updating or committing, though the finally block still logs the
			// result.
			if (nextTeamID == 0 && nextTaskID == 0 && nextAssignID == 0 && nextDepID == 0 && nextNoteID == 0) {
				// There are no new IDs to assign
				return;
			}

			// Generate the new IDs
			pNewObjectIDUpdate.setParam(1, nextTeamID);
			pNewObjectIDUpdate.setParam(2, nextTaskID);
			pNewObjectIDUpdate.setParam(3, nextAssignID);
			pNewObjectIDUpdate.setParam(4, nextDepID);
			pNewObjectIDUpdate.setParam(5, nextNoteID);
			pNewObjectIDUpdate.setParam(6, getObjectInstanceID());
			
			numRecords = pNewObjectIDUpdate.executeUpdate();
			result.incrementSuccessRecords(numRecords);
			
			getMspImporter().commit();
		}
		catch(Exception e) {
			result.setError(e);
			throw new MSPException("Unable to assign new internal IDs. " + e.getMessage(), e);
		}
		finally {
			if (rs != null) rs.close();
			if (pNewObjectIDSelect != null) pNewObjectIDSelect.close();
			if (pNewObjectIDUpdate != null) pNewObjectIDUpdate.close();
			result.stopTime();
			getMspImporter().log(result, 2);
		}
	}
	
	/**
	 * Tasks returned by the auto-number query get an automatically generated task ID
	 * @param batchSize The number of tasks to be processed per batch
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void autoNumberTasks(int batchSize) throws MSPException, SQLException {
		Result result = new Result("Auto-number tasks");
		DBPreparedStatement pTasksToAutoNumber = null;
		DBPreparedStatement pTasksSetExternalID = null;
		DBResultSet taskRS = null;
		String taskCode;
		
		try {
			pTasksToAutoNumber = getMspImporter().getQuery("tasksToAutoNumber");
			pTasksSetExternalID = getMspImporter().getQuery("tasksSetExternalID");
			
			pTasksToAutoNumber.setParam(1, getObjectInstanceID());
			taskRS = pTasksToAutoNumber.executeQuery();
			
			int numRecords;
			int i = 1;
			boolean rsNext = taskRS.next();
			while(rsNext) {
				// One auto number is fetched per task, before it is added to the batch.
				taskCode = getMspImporter().getDBConnection().getNextAutoNum("task", "prexternalid", "NIKU.ROOT");

				pTasksSetExternalID.setParam(1, taskCode);
				pTasksSetExternalID.setParam(2, taskRS.getInt("ID"));
				pTasksSetExternalID.addBatch();
				
				rsNext = taskRS.next();
				// Rows are counted from 1. A batch is sent when i reaches a multiple of batchSize
				// or after the last row, so a final partial batch is not lost. For example, 12001
				// rows with a batchSize of 5000 flush at 5000, 10000 and 12001. With no rows
				// nothing is executed, but the commit still runs.
				if (i % batchSize == 0 || !rsNext) {
					numRecords = pTasksSetExternalID.executeBatch().length;
					result.incrementSuccessRecords(numRecords);
				}
				i++;
			}
			
			getMspImporter().commit();
		}
		catch(Exception e) {
			result.setError(e);
			throw new MSPException("Unable to auto-number tasks. " + e.getMessage(), e);
		}
		finally {
			if (taskRS != null) taskRS.close();
			if (pTasksToAutoNumber != null) pTasksToAutoNumber.close();
			if (pTasksSetExternalID != null) pTasksSetExternalID.close();
			result.stopTime();
			getMspImporter().log(result, 2);
		}
	}
	
	/**
	 * Builds the WBS for existing and new tasks during a partial import. 
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void buildWBSPartial() throws MSPException, SQLException {
		boolean vendorSpecific = getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG);
		Object[] existingParams = new Object[] {getObjectInstanceID()};
		
		// Build WBS for existing tasks
		getMspImporter().executeUpdate("taskAssignPartialWBSExisting", existingParams, "Build WBS for partial load existing tasks", 2, vendorSpecific);
		
		Object[] newParams = new Object[] {getObjectInstanceID(), getObjectInstanceID()};
		getMspImporter().executeUpdate("taskAssignPartialWBSNew", newParams, "Build WBS for partial load new tasks", 2, vendorSpecific);
		
		getMspImporter().commit();
	}
	
	/**
	 * Runs the validation updates on the incoming file data and checks whether the data is valid.
	 * @return True if the file data is valid
	 * @throws MSPException
	 * @throws SQLException
	 */
	private boolean validateFileData() throws MSPException, SQLException {
		getMspImporter().log("------ Validate file data ------", 1);
		long startMillis = System.currentTimeMillis();
		DBPreparedStatement pDataValidation = null;
		DBPreparedStatement pDataValidationIsValid = null;
		DBResultSet rs = null;
		boolean isValid = false;
		
		try {
			Object[] queryParams = new Object[] {getObjectInstanceID()};
			
			// Project data validation
			getMspImporter().executeUpdate("validateFileData", queryParams, "Validate file data", 2, true);
			getMspImporter().executeUpdate("validateProjectData", queryParams, "Validate project data", 2, true);
			getMspImporter().executeUpdate("validateTeamData", queryParams, "Validate team data", 2, true);
			getMspImporter().executeUpdate("validateTaskData", queryParams, "Validate task data", 2, true);
			getMspImporter().executeUpdate("validateAssignmentData", queryParams, "Validate assignment data", 2, true);
			getMspImporter().executeUpdate("validateDependencyData", queryParams, "Validate dependency data", 2, true);
			getMspImporter().executeUpdate("validateEtcSegmentData", queryParams, "Validate ETC Segment data", 2, true);
			
			// This uses the same version check as syncTaskNoteData. Keep the two aligned, so task
			// notes are only synced when they were also validated.
			int versionSufficient = Utils.versionCompare(getMspImporter().getMSPServerVersion(), taskNoteVersion);
			if (versionSufficient == 0 || versionSufficient == 1) {
				// Only execute the validation if the MSP server version is 3.2 or higher.
				getMspImporter().executeUpdate("validateTaskNoteData", queryParams, "Validate task note data", 2, true);
			}

			// Commit database data verification
			getMspImporter().getDBConnection().commit();
			
			// Check validation status
			pDataValidationIsValid = getMspImporter().getQuery("dataValidationIsValid");
			pDataValidationIsValid.setParam(1, getObjectInstanceID());
			rs = pDataValidationIsValid.executeQuery();
			// Only the last row's IS_VALID counts. With no rows, isValid stays false and the file
			// is treated as invalid.
			while(rs.next()) {
				isValid = rs.getBoolean("IS_VALID");
			}
			
			getMspImporter().log("--> Validate file data. Elapsed Time: " + (System.currentTimeMillis() - startMillis) + "(ms).", 1);
			return isValid;
		}
		catch(Exception e) {
			throw new MSPException("Unable to validate data. " + e.getMessage(), e);
		}
		finally {
			if (rs != null) rs.close();
			if (pDataValidation != null) pDataValidation.close();
			if (pDataValidationIsValid != null) pDataValidationIsValid.close();
		}
	}
	
	/**
	 * After all the data is validated and prepared, the data will be synced to the target system. Deletions are only 
	 * done when the import is not a partial import.
	 * @throws MSPException
	 * @throws SQLException
	 * @throws ODFException
	 */
	private void syncProjectData() throws MSPException, SQLException, ODFException, PersistenceException {
		long startMillis = System.currentTimeMillis();
		getMspImporter().log("------ Sync project data ------", 1);
		// This flag must be set before deleteTasksAndAssignments and syncDependencyData run,
		// because both read it to decide whether the PRJ_TASK_DEPENDENCY queries are executed. It
		// is true only when that table exists.
		setNewTaskDependencies(getMspImporter().getDBConnection().tableExists("PRJ_TASK_DEPENDENCY"));
		
		if (!getMspImporter().getPartialImport()) {
			deleteTasksAndAssignments();
			removeETCsFromDeletedTasks(5000);
		}

		resliceTeamRecords();
		updateProjectDates();
		insertNewTeamMembers();
		syncTaskData(2500);
		syncAssignmentData(2500);
		// This runs after the task and assignment custom sync, so rows those steps insert are
		// included.
		setCustomBoolAttributeDefaults();
		syncDependencyData();
		syncConstraintData();
		syncTaskNoteData();
		
		if (!getMspImporter().getPartialImport()) {
			// Reorg must occur after tasks and dependencies have been inserted/updated
			reorgDeletedTasks();
		}
		
		getMspImporter().log("--> Sync project data. Elapsed Time: " + (System.currentTimeMillis() - startMillis) + "(ms).", 1);
		
		// Sync custom attributes
		syncCustomAttributes();
		
		// Update milestones for time entry. 
		closeMilestones();
		
		// None of the sync steps shown here call commit themselves. This commit, or the rollback
		// in execute on failure, settles them together.
		getMspImporter().getDBConnection().commit();
	}
	
	/**
	 * Flags and deletes the tasks and assignments that are to be removed, along with their related records. 
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void deleteTasksAndAssignments() throws MSPException, SQLException {
		// Assignments are flagged before tasks. Both flag queries receive deleteFlag and the file
		// ID twice, and the task query receives deleteFlag again as its last parameter. The delete
		// queries below match rows by the same deleteFlag value.
		Object[] assignFlagParams = new Object[] {deleteFlag, getObjectInstanceID(), getObjectInstanceID()};
		getMspImporter().executeUpdate("flagAssignmentsToDelete", assignFlagParams, "Flag assignments to delete", 2);
		
		Object[] taskFlagParams = new Object[] {deleteFlag, getObjectInstanceID(), getObjectInstanceID(), deleteFlag};
		getMspImporter().executeUpdate("flagTasksToDelete", taskFlagParams, "Flag tasks to delete", 2);
		
		Object[] deleteParams = new Object[] {getObjectInstanceID(), deleteFlag};
		
		// Archiving runs before any delete, while the flagged tasks and their rows still exist.
		if (getMspImporter().getArchiveDeletedTasks()) {
			getMspImporter().executeUpdate("archiveDeletedTasks", deleteParams, "Archive Deleted Tasks", 2);
		}
		// Rows that hang off tasks and assignments are deleted before the tasks themselves, and
		// custom rows before their base rows. Tasks are deleted last, and a new table should be
		// added in the same order.
		getMspImporter().executeUpdate("deleteBaseDetailAssignments", deleteParams, "Delete Assignment Baseline Assignments", 2);
		getMspImporter().executeUpdate("deleteCustomAssignments", deleteParams, "Delete Custom Assignments", 2);
		getMspImporter().executeUpdate("deleteAssignments", deleteParams, "Delete Assignments", 2);
		
		if (getNewTaskDependencies()) {
			getMspImporter().executeUpdate("deleteNewDependenciesPredCustom", deleteParams, "Delete Predecessor Custom New Dependencies", 2);
			getMspImporter().executeUpdate("deleteNewDependenciesPred", deleteParams, "Delete Predecessor New Dependencies", 2);
		}
		
		getMspImporter().executeUpdate("deleteDependenciesPred", deleteParams, "Delete Predecessor Dependencies", 2);
		
		if (getNewTaskDependencies()) {
			getMspImporter().executeUpdate("deleteNewDependenciesSuccCustom", deleteParams, "Delete Successor Custom New Dependencies", 2);
			getMspImporter().executeUpdate("deleteNewDependenciesSucc", deleteParams, "Delete Successor New Dependencies", 2);
		}

		getMspImporter().executeUpdate("deleteDependenciesSucc", deleteParams, "Delete Successor Dependencies", 2);
		getMspImporter().executeUpdate("deleteCustomConstraints", deleteParams, "Delete Custom Constraints", 2);
		getMspImporter().executeUpdate("deleteConstraints", deleteParams, "Delete Constraints", 2);
		getMspImporter().executeUpdate("deleteBaseDetailTasks", deleteParams, "Delete Task Baseline Assignments", 2);
		getMspImporter().executeUpdate("deleteTaskNotes", deleteParams, "Delete Task Notes", 2);
		getMspImporter().executeUpdate("deleteCustomTasks", deleteParams, "Delete Custom Tasks", 2);
		getMspImporter().executeUpdate("deleteTasks", deleteParams, "Delete Tasks", 2);
	}
	
	/**
	 * Removes the ETC curve from the PREXTENSION dictionary of the selected assignments. 
	 * @param batchSize The number of records to process per batch
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void removeETCsFromDeletedTasks(int batchSize) throws MSPException, SQLException {
		// There is no commit here; the changes are settled with the rest of the sync.
		Result result = new Result("Remove ETCs");
		DBPreparedStatement pRemoveETCSelect = null;
		DBPreparedStatement pRemoveETCUpdate = null;
		DBResultSet rs = null;
		
		try {
			pRemoveETCSelect = getMspImporter().getQuery("removeETCSelect");
			pRemoveETCUpdate = getMspImporter().getQuery("removeETCUpdate");
			
			pRemoveETCSelect.setParam(1, getObjectInstanceID());
			pRemoveETCSelect.setParam(2, getObjectInstanceID());
			rs = pRemoveETCSelect.executeQuery();
			
			PVDictionary dictionary;
			int numRecords;
			int i = 1;
			boolean rsNext = rs.next();
			// Rows are batched the same way as in autoNumberTasks, with a final partial batch
			// flushed after the last row.
			while(rsNext) {
				dictionary = rs.getDictionary("PREXTENSION");
				
				// The ETC curve key is removed and the whole dictionary is written back, so its
				// other entries are kept.
				dictionary.remove(new NkString(MSPAssignment.etcCurveType));
				
				pRemoveETCUpdate.setParam(1, dictionary);
				pRemoveETCUpdate.setParam(2, rs.getInt("PRID"));
				pRemoveETCUpdate.addBatch();
				
				rsNext = rs.next();
				if (i % batchSize == 0 || !rsNext) {
					numRecords = pRemoveETCUpdate.executeBatch().length;
					result.incrementSuccessRecords(numRecords);
				}
				i++;
			}
		}
		catch(Exception e) {
			result.setError(e);
			throw new MSPException("Unable to remove ETCs from assignments", e);
		}
		finally {
			if (rs != null) rs.close();
			if (pRemoveETCSelect != null) pRemoveETCSelect.close();
			if (pRemoveETCUpdate != null) pRemoveETCUpdate.close();
			result.stopTime();
			getMspImporter().log(result, 2);
		}
	}
	
	/**
	 * Reslices the team records, using a separate query for a partial import.
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void resliceTeamRecords() throws MSPException, SQLException {
		// One instant is bound to all four date parameters, so every comparison in the query uses
		// the same time.
		Date curDate = new Date();
		boolean vendorSpecific = getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG);
		Object[] queryParams = new Object[] {getObjectInstanceID(), curDate, curDate, curDate, curDate};
		
		if (!getMspImporter().getPartialImport()) {
			getMspImporter().executeUpdate("resliceTeamRecords", queryParams, "Reslice team records", 2, vendorSpecific);
		}
		else {
			getMspImporter().executeUpdate("resliceTeamRecordsPartial", queryParams, "Reslice team records (partial)", 2, vendorSpecific);
		}
	}
	
	/**
	 * Updates the dates of the project.
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void updateProjectDates() throws MSPException, SQLException {
		// One instant is bound to all four date parameters, so every comparison in the query uses
		// the same time.
		Date curDate = new Date();
		boolean vendorSpecific = getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG);
		Object[] queryParams = new Object[] {getObjectInstanceID(), curDate, curDate, curDate, curDate};
		
		if (!getMspImporter().getPartialImport()) {
			getMspImporter().executeUpdate("updateProjectDates", queryParams, "Update project dates", 2, vendorSpecific);
		}
		else {
			getMspImporter().executeUpdate("updateProjectDatesPartial", queryParams, "Update partial dates (partial)", 2, vendorSpecific);
		}
	}

	/**
	 * Inserts new team members using the defaults of the team object, then syncs the custom team data.
	 * @throws MSPException
	 * @throws SQLException
	 * @throws ODFException
	 */
	private void insertNewTeamMembers() throws MSPException, SQLException, ODFException {
		Result result = new Result("Insert new team members");
		// The defaults are read once from the Studio team object and applied by a single insert to
		// every new team row of this file.
		StudioObject teamObject = new StudioObject("team", true);
		BigDecimal isOpenTEDefault = teamObject.getDefaultAttributeValueBigDecimal("prIsOpen");
		BigDecimal bookingStatusDefault = teamObject.getDefaultAttributeValueBigDecimal("prBooking");
		BigDecimal requestStatusDefault = teamObject.getDefaultAttributeValueBigDecimal("prStatus");
		BigDecimal capitalPercentageDefault = teamObject.getDefaultAttributeValueBigDecimal("capital_percentage");
		
		// The allocation curve takes its default from the team object. The hard allocation curve
		// gets no default set.
		NkCurve allocCurve = new NkCurve(1);
		allocCurve.setDefault(getDefaultTeamAllocation(teamObject));
		
		NkCurve hardAllocCurve = new NkCurve(1);
		
		DBPreparedStatement pSQL = null;
		
		try {
			Date insertDate = new Date();

			pSQL = getMspImporter().getQuery("teamInsert");
			pSQL.setParam(1, isOpenTEDefault);
			pSQL.setParam(2, bookingStatusDefault);
			pSQL.setParam(3, requestStatusDefault);
			pSQL.setParam(4, allocCurve);
			pSQL.setParam(5, hardAllocCurve);
			pSQL.setParam(6, capitalPercentageDefault);
			pSQL.setParam(7, insertDate);
			pSQL.setParam(8, insertDate);
			pSQL.setParam(9, getObjectInstanceID());
			
			int numRecords = pSQL.executeUpdate();
			result.incrementSuccessRecords(numRecords);
		}
		catch(Exception e) {
			result.setError(e);
			throw new MSPException("An error occured during step: Insert new team members. " + e.getMessage(), e);
		}
		finally {
			if (pSQL != null) pSQL.close();
			result.stopTime();
			getMspImporter().log(result, 2);
		}
		
		// The custom team sync runs after the insert so that new team rows are covered.
		Object[] customQueryParams = new Object[] {getObjectInstanceID()};
		if (getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG)) {
			getMspImporter().executeUpdate("teamSyncCustomUpdate", customQueryParams, "Sync custom team data update", 2, true);
			getMspImporter().executeUpdate("teamSyncCustomInsert", customQueryParams, "Sync custom team data insert", 2, true);
		}
		else {
			getMspImporter().executeUpdate("teamSyncCustom", customQueryParams, "Sync custom team data", 2, true);
		}
	}

	/**
	 * Gets the default allocation value for new resources, or 1 if the attribute has no default. 
	 * @param teamObject The ODF definition of the Studio team object
	 * @return The default team allocation calculated from studio
	 * @throws MSPException
	 */
	private double getDefaultTeamAllocation(StudioObject teamObject) throws MSPException {
		double defaultAlloc = 1;
		
		try {
			Attribute defaultAllocAttribute = teamObject.getAttribute("prallocdefault");
			// With no default, the allocation stays 1. A default is parsed from its text, so "0.5"
			// gives 0.5, and a non-numeric default ends in MSPException.
			if (defaultAllocAttribute.getDefault() != null) {
				defaultAlloc = Double.valueOf(defaultAllocAttribute.getDefault().toString());
			}
			
			return defaultAlloc;
		}
		catch(Exception e) {
			throw new MSPException("Unable to get default team allocation", e);
		}
	}

	/**
	 * Syncs task data
	 * @param batchSize The number of records to process between batch executes
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void syncTaskData(int batchSize) throws MSPException, SQLException {
		Result taskResult = new Result("Sync task data");
		DBPreparedStatement pTaskSyncSelect = null;
		DBPreparedStatement pTaskSyncMerge = null;
		DBPreparedStatement pTaskSyncUpdate = null;
		DBResultSet rs = null;
		
		try {
			pTaskSyncSelect = getMspImporter().getQuery("taskSyncSelect");
			
			if (getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG)) {
				pTaskSyncUpdate = getMspImporter().getQuery("taskSyncUpdate", true);
				pTaskSyncMerge = getMspImporter().getQuery("taskSyncInsert", true);
			}
			else {
				pTaskSyncMerge = getMspImporter().getQuery("taskSyncMerge", false);
			}
			
			// The base calendar is read once. Each task's duration is the number of workdays it
			// counts between TASK_START and TASK_FINISH.
			NkCalendar baseCalendar = getBaseCalendar();
			Date curDate = new Date();
			
			StudioObject taskObject = new StudioObject("task", true);
			BigDecimal priorityDefault = taskObject.getDefaultAttributeValueBigDecimal("prPriority");
			BigDecimal statusDefault = taskObject.getDefaultAttributeValueBigDecimal("prStatus");
			BigDecimal pctCompleteDefault = taskObject.getDefaultAttributeValueBigDecimal("prpctcomplete");
			BigDecimal isCriticalDefault = taskObject.getDefaultAttributeValueBigDecimal("priscritical");
			BigDecimal isKeyDefault = taskObject.getDefaultAttributeValueBigDecimal("prIsKey");
			BigDecimal isOpenTEDefault = taskObject.getDefaultAttributeValueBigDecimal("is_open_te");
			BigDecimal evCalcMethodDefault = taskObject.getDefaultAttributeValueBigDecimal("ev_calc_method");

			// Defaults that are only passed to the insert/merge statement
			String categoryDefault = taskObject.getDefaultAttributeValueString("prcategory");
			BigDecimal chargeCodeDefault = taskObject.getDefaultAttributeValueBigDecimal("prChargeCodeID");
			String costTypeDefault = taskObject.getDefaultAttributeValueString("COST_TYPE");
			BigDecimal isFixedDefault = taskObject.getDefaultAttributeValueBigDecimal("prIsFixed");
			String guidelinesDefault = taskObject.getDefaultAttributeValueString("prGuidelines");
			BigDecimal isLockedDefault = taskObject.getDefaultAttributeValueBigDecimal("prislocked");
			String shortNameDefault = taskObject.getDefaultAttributeValueString("prshortname");
			String userText1Default = taskObject.getDefaultAttributeValueString("prUserText1");
			
			// The same importTaskIsCritical value is bound to parameters 1 and 7.
			pTaskSyncSelect.setParam(1, getMspImporter().getImportTaskIsCritical());
			pTaskSyncSelect.setParam(2, getObjectInstanceID());
			pTaskSyncSelect.setParam(3, curDate);
			pTaskSyncSelect.setParam(4, curDate);
			pTaskSyncSelect.setParam(5, curDate);
			pTaskSyncSelect.setParam(6, curDate);
			pTaskSyncSelect.setParam(7, getMspImporter().getImportTaskIsCritical());
			rs = pTaskSyncSelect.executeQuery();
			
			int numRecords;
			int i = 1;
			boolean rsNext = rs.next();
			while(rsNext) {
				NkDate taskStart = new NkDate(rs.getDate("TASK_START"), false);
				NkDate taskFinish = new NkDate(rs.getDate("TASK_FINISH"), false);
				int taskDuration = baseCalendar.diffWorkday(taskStart, taskFinish);
				
				// On Postgres, existing tasks use the update statement, which leaves category, charge code, etc. untouched.
				int isNew = rs.getInt("IS_NEW");
				
				// On Postgres, an IS_NEW value other than 0 goes to pTaskSyncMerge, which holds
				// the taskSyncInsert statement there. Other vendors always use the merge
				// statement.
				if (getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG) && isNew == 0) {
					pTaskSyncUpdate.setParam(1, priorityDefault);
					pTaskSyncUpdate.setParam(2, taskDuration);
					pTaskSyncUpdate.setParam(3, isFixedDefault);
					pTaskSyncUpdate.setParam(4, statusDefault);
					pTaskSyncUpdate.setParam(5, pctCompleteDefault);
					pTaskSyncUpdate.setParam(6, isCriticalDefault);
					pTaskSyncUpdate.setParam(7, isKeyDefault);
					pTaskSyncUpdate.setParam(8, isOpenTEDefault);
					pTaskSyncUpdate.setParam(9, evCalcMethodDefault);
					pTaskSyncUpdate.setParam(10, curDate);
					pTaskSyncUpdate.setParam(11, rs.getInt("PRISCRITICAL"));
					pTaskSyncUpdate.setParam(12, rs.getInt("ID"));
					
					pTaskSyncUpdate.addBatch();
				}
				else {
					pTaskSyncMerge.setParam(1, priorityDefault);
					pTaskSyncMerge.setParam(2, taskDuration);
					pTaskSyncMerge.setParam(3, isFixedDefault);
					pTaskSyncMerge.setParam(4, statusDefault);
					pTaskSyncMerge.setParam(5, pctCompleteDefault);
					pTaskSyncMerge.setParam(6, isCriticalDefault);
					pTaskSyncMerge.setParam(7, isKeyDefault);
					pTaskSyncMerge.setParam(8, isOpenTEDefault);
					pTaskSyncMerge.setParam(9, evCalcMethodDefault);
					pTaskSyncMerge.setParam(10, curDate);
					pTaskSyncMerge.setParam(11, curDate);
					pTaskSyncMerge.setParam(12, rs.getInt("PRISCRITICAL"));
					pTaskSyncMerge.setParam(13, rs.getInt("ID"));
					pTaskSyncMerge.setParam(14, categoryDefault);
					pTaskSyncMerge.setParam(15, chargeCodeDefault);
					pTaskSyncMerge.setParam(16, costTypeDefault);
					pTaskSyncMerge.setParam(17, guidelinesDefault);
					pTaskSyncMerge.setParam(18, isLockedDefault);
					pTaskSyncMerge.setParam(19, shortNameDefault);
					pTaskSyncMerge.setParam(20, userText1Default);
					
					pTaskSyncMerge.addBatch();
				}
				
				rsNext = rs.next();
				if (i % batchSize == 0 || !rsNext) {
					// The merge or insert batch is executed on every vendor, and the update batch
					// only on Postgres. The recorded count is the number of batched statements,
					// not the number of rows changed.
					numRecords = pTaskSyncMerge.executeBatch().length;
					
					if (getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG)) {
						numRecords = numRecords + pTaskSyncUpdate.executeBatch().length;
					}
					
					taskResult.incrementSuccessRecords(numRecords);
				}
				i++;
			}
			
			rs.close();
		}
		catch(Exception e) {
			taskResult.setError(e);
			throw new MSPException("Unable to sync task data", e);
		}
		finally {
			if (rs != null) rs.close();
			if (pTaskSyncSelect != null) pTaskSyncSelect.close();
			if (pTaskSyncMerge != null) pTaskSyncMerge.close();
			if (pTaskSyncUpdate != null) pTaskSyncUpdate.close();
			taskResult.stopTime();
			getMspImporter().log(taskResult, 2);
		}
		
		// Custom task rows are synced after the task rows exist. Postgres uses an update and
		// insert pair, while other vendors use one statement.
		Object[] queryParams = new Object[] {getObjectInstanceID()};
		if (getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG)) {
			getMspImporter().executeUpdate("taskSyncUpdateCustomUpdate", queryParams, "Sync custom task data update", 2, true);
			getMspImporter().executeUpdate("taskSyncUpdateCustomInsert", queryParams, "Sync custom task data insert", 2, true);
		}
		else {
			getMspImporter().executeUpdate("taskSyncUpdateCustom", queryParams, "Sync custom task data", 2, true);
		}
		
		// The task type update runs only when the CA version is at least mspTaskTypeVersion.
		String caVersion = getMspImporter().getCAVersion().getVersionNumber();
		int versionSufficient = Utils.versionCompare(caVersion, mspTaskTypeVersion);
		if (versionSufficient == 0 || versionSufficient == 1) {
			// Only execute the update if the CA version is 15.5.0 or higher.
			boolean vendorSpecific = getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG);
			getMspImporter().executeUpdate("taskMspTaskTypeUpdate", queryParams, "Sync MSP task type. Version: " + caVersion, 2, vendorSpecific);
		}
	}

	/**
	 * Gets the base calendar to be used for task duration calculation
	 * @return The base calendar to be used for task duration calculation
	 * @throws MSPException
	 * @throws SQLException
	 */
	private NkCalendar getBaseCalendar() throws MSPException, SQLException {
		DBPreparedStatement pSQL = null;
		DBResultSet rs = null;
		
		try {
			pSQL = getMspImporter().getQuery("selectBaseCalendar");

			rs = pSQL.executeQuery();
			// Only the first row's calendar is used.
			rs.next();
			
			NkCalendar baseCalendar = rs.getCalendar("CAL_CURVE");
			
			return baseCalendar;
		}
		catch(Exception e) {
			throw new MSPException("Unable to get the system calendar. " + e.getMessage(), e);
		}
		finally {
			if (rs != null) rs.close();
			if (pSQL != null) pSQL.close();
		}
	}

	/**
	 * Syncs assignment data, including the ETC curve
	 * @param batchSize The number of records to process per batch
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void syncAssignmentData(int batchSize) throws MSPException, SQLException {
		Result assignResult = new Result("Sync assignment data");
		DBPreparedStatement pAssignSyncSelect = null;
		DBPreparedStatement pAssignSyncMerge = null;
		DBPreparedStatement pAssignSyncUpdate = null;
		DBPreparedStatement pAssignSyncInsert = null;
		DBResultSet rs = null;
		
		try {
			pAssignSyncSelect = getMspImporter().getQuery("assignSyncSelect", true);
			
			if (getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG)) {
				pAssignSyncUpdate = getMspImporter().getQuery("assignSyncUpdate", true);
				pAssignSyncInsert = getMspImporter().getQuery("assignSyncInsert", true);
			}
			else {
				pAssignSyncMerge = getMspImporter().getQuery("assignSyncMerge", false);
			}
			
			StudioObject assignObject = new StudioObject("assignment", true);
			BigDecimal unplannedDefault = assignObject.getDefaultAttributeValueBigDecimal("prIsUnplanned");
			BigDecimal estMaxDefault = assignObject.getDefaultAttributeValueBigDecimal("prEstMax");
			BigDecimal statusDefault = assignObject.getDefaultAttributeValueBigDecimal("prStatus");
			
			Date curDate = new Date();
			pAssignSyncSelect.setParam(1, getObjectInstanceID());
			pAssignSyncSelect.setParam(2, curDate);
			pAssignSyncSelect.setParam(3, curDate);
			pAssignSyncSelect.setParam(4, curDate);
			pAssignSyncSelect.setParam(5, curDate);
			rs = pAssignSyncSelect.executeQuery();
		
			int numRecords;
			int i = 1;
			boolean rsNext = rs.next();
			while(rsNext) {
				int isNew = rs.getInt("IS_NEW");
				
				// We need to update/insert the ETC curve into the PREXTENSION dictionary.  However, we also need to preserve any other
				// values within the dictionary.  Therefore, we'll get the dictionary from the assignment and then force the ETC curve 
				// into the dictionary.  Then we'll update the assignment.  
				PVDictionary dictionaryCurve = null;
				// A null PREXTENSION gets a fresh dictionary. Otherwise any old ETC curve is
				// removed first, so with a REGO_ETC of 0 the assignment ends up with no ETC curve
				// and a sum of 0 is bound.
				if (rs.getBytes("PREXTENSION") == null) {
					dictionaryCurve = new PVDictionary();
				}
				else {
					dictionaryCurve = rs.getDictionary("PREXTENSION");
					dictionaryCurve.remove(MSPAssignment.etcCurveType);
				}
				double etcCurveSum = 0; 
				
				if (rs.getDouble("REGO_ETC") != 0) {
					NkCurve etcCurve = buildEtcCurve(rs);
					dictionaryCurve.put(MSPAssignment.etcCurveType, etcCurve);
					etcCurveSum = etcCurve.getSum();
				}
				
				// On Postgres, IS_NEW 0 goes to the update statement and IS_NEW 1 goes to the
				// insert statement. Other vendors send every row to the single merge statement.
				if (getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG) && isNew == 0) {
					pAssignSyncUpdate.setParam(1, unplannedDefault);
					pAssignSyncUpdate.setParam(2, estMaxDefault);
					pAssignSyncUpdate.setParam(3, statusDefault);
					pAssignSyncUpdate.setParam(4, etcCurveSum);
					pAssignSyncUpdate.setParam(5, dictionaryCurve);
					pAssignSyncUpdate.setParam(6, curDate);
					pAssignSyncUpdate.setParam(7, curDate);
					pAssignSyncUpdate.setParam(8, rs.getInt("ID"));
					
					pAssignSyncUpdate.addBatch();
				}
				else if (getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG) && isNew == 1) {
					pAssignSyncInsert.setParam(1, unplannedDefault);
					pAssignSyncInsert.setParam(2, estMaxDefault);
					pAssignSyncInsert.setParam(3, statusDefault);
					pAssignSyncInsert.setParam(4, etcCurveSum);
					pAssignSyncInsert.setParam(5, dictionaryCurve);
					pAssignSyncInsert.setParam(6, curDate);
					pAssignSyncInsert.setParam(7, curDate);
					pAssignSyncInsert.setParam(8, rs.getInt("ID"));
					
					pAssignSyncInsert.addBatch();
				}
				else {
					pAssignSyncMerge.setParam(1, unplannedDefault);
					pAssignSyncMerge.setParam(2, estMaxDefault);
					pAssignSyncMerge.setParam(3, statusDefault);
					pAssignSyncMerge.setParam(4, etcCurveSum);
					pAssignSyncMerge.setParam(5, dictionaryCurve);
					pAssignSyncMerge.setParam(6, curDate);
					pAssignSyncMerge.setParam(7, curDate);
					pAssignSyncMerge.setParam(8, rs.getInt("ID"));
					
					pAssignSyncMerge.addBatch();
				}
				
				rsNext = rs.next();
				// The counter i counts every row, whichever statement it went to, so one flush can
				// split up to batchSize rows across the update and insert batches.
				if (i % batchSize == 0 || !rsNext) {
					if (getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG)) {
						numRecords = pAssignSyncUpdate.executeBatch().length;
						numRecords = numRecords + pAssignSyncInsert.executeBatch().length;
						assignResult.incrementSuccessRecords(numRecords);
					}
					else {
						numRecords = pAssignSyncMerge.executeBatch().length;
						assignResult.incrementSuccessRecords(numRecords);
					}
				}
				i++;
			}
		}
		catch(Exception e) {
			assignResult.setError(e);
			throw new MSPException("Unable to sync assignment data", e);
		}
		finally {
			if (rs != null) rs.close();
		
			if (pAssignSyncSelect != null) pAssignSyncSelect.close();
			if (pAssignSyncMerge != null) pAssignSyncMerge.close();
			if (pAssignSyncUpdate != null) pAssignSyncUpdate.close();
			if (pAssignSyncInsert != null) pAssignSyncInsert.close();
			
			assignResult.stopTime();
			getMspImporter().log(assignResult, 2);
		}
		
		Object[] queryParams = new Object[] {getObjectInstanceID()};
		if (getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG)) {
			getMspImporter().executeUpdate("assignSyncUpdateCustomUpdate", queryParams, "Sync custom assignment data update", 2, true);
			getMspImporter().executeUpdate("assignSyncUpdateCustomInsert", queryParams, "Sync custom assignment data insert", 2, true);
		}
		else {
			getMspImporter().executeUpdate("assignSyncUpdateCustom", queryParams, "Sync custom assignment data", 2, true);
		}
	}
	
	/**
	 * Updates the custom boolean attributes with no values to the default based on a Studio object definition.
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void setCustomBoolAttributeDefaults() throws MSPException, SQLException {
		DBPreparedStatement pSQL = null;
		DBResultSet rs = null;
		Result boolResult = new Result("Update custom boolean defaults");
		
		try {
			pSQL = getMspImporter().getQuery("setCustomBoolAttributeDefaults", false);
			rs = pSQL.executeQuery();
			
			while(rs.next()) {
				int numRecords = updateCustomBoolAttributeDefault(rs);
				// Rows that receive a default are counted as warnings, not successes.
				boolResult.incrementWarnRecords(numRecords);
			}
		}
		catch(Exception e) {
			throw new MSPException("Unable to update custom boolean attribute defaults", e);
		}
		finally {
			if (rs != null) rs.close();
			if (pSQL != null) pSQL.close();
			boolResult.stopTime();
			getMspImporter().log(boolResult, 2);
		}
	}
	
	/**
	 * Updates the default custom boolean attribute value (if the attribute value is null for the object in the table).
	 * @param rs The resultset containing columns for the object code, attribute code, table name and column name. 
	 * @return The number of records updated
	 * @throws SQLException
	 * @throws MSPException
	 */
	private int updateCustomBoolAttributeDefault(DBResultSet rs) throws SQLException, MSPException {
		DBPreparedStatement pSQL = null;
		
		try {
			StudioObject studioObject = new StudioObject(rs.getString("OBJECT_CODE"), true);
			boolean defaultValue = studioObject.getDefaultValueValueBoolean(rs.getString("ATTRIBUTE_CODE"));
			// The boolean default is stored as 1 or 0.
			int defaultValueInt = defaultValue ? 1 : 0;
			
			// The table and column names come from the setCustomBoolAttributeDefaults result row
			// and are concatenated into the statement. Only the default value and the file ID are
			// bound.
			StringBuilder sb = new StringBuilder("UPDATE " + rs.getString("TABLE_NAME") + " SET " + rs.getString("COLUMN_NAME") + " = ? WHERE " + rs.getString("COLUMN_NAME") + " IS NULL ");
			
			// For task and assignment rows, the update is limited to records of the project this
			// file belongs to, which the second parameter selects.
			if (rs.getString("OBJECT_CODE").equals("task")) {
				sb.append("AND EXISTS (SELECT 1 FROM ODF_CA_REGO_MSP_FILES F JOIN PRTASK T ON F.ODF_PARENT_ID = T.PRPROJECTID WHERE F.ID = ? AND T.PRID = ODF_CA_TASK.ID)");
			}
			else if (rs.getString("OBJECT_CODE").equals("assignment")) {
				sb.append("AND EXISTS (SELECT F.ODF_PARENT_ID FROM ODF_CA_REGO_MSP_FILES F JOIN PRTASK T ON F.ODF_PARENT_ID = T.PRPROJECTID JOIN PRASSIGNMENT A ON T.PRID = A.PRTASKID WHERE F.ID = ? AND A.PRID = ODF_CA_ASSIGNMENT.ID)");
			}

			pSQL = getMspImporter().getDBConnection().prepareStatement(sb.toString());
			pSQL.setParam(1, defaultValueInt);
			pSQL.setParam(2, getObjectInstanceID());

			int numRecords = pSQL.executeUpdate();
			return numRecords;
		}
		catch(Exception e) {
			throw new MSPException("Update boolean attribute default error. Object Code: " + rs.getString("OBJECT_CODE") + ". Attribute Code: " + rs.getString("ATTRIBUTE_CODE") + ".", e);
		}
		finally {
			if (pSQL != null) pSQL.close();
		}
	}
	
	/**
	 * Builds the ETC curve based on the data (ETC values) that exist in the temporary assignment import record.
	 * @param rs The resultset pointing to the incoming assignment data row. 
	 * @return An ETC curve with actual ETC values (not a multiplier) and segments included (if applicable)
	 * @throws SQLException
	 * @throws MSPException
	 */
	private NkCurve buildEtcCurve(DBResultSet rs) throws SQLException, MSPException {
		NkCalendar calendar = rs.getCalendar("CAL_CURVE");
		// The curve's default is 0, so time outside the added segments carries no ETC.
		NkCurve etcCurve = new NkCurve(2);
		etcCurve.setDefault(0d);
		
		// With no ETC segments, one segment spans PRSTART to PRFINISH with the value REGO_ETC
		// times ETC_MULTIPLIER, for example 10 × 2 = 20. With segments, each SEGMENT_VALUE is used
		// as it is, and REGO_ETC serves only as the non-zero gate in syncAssignmentData.
		if (rs.getInt("ETC_SEGMENT_COUNT") == 0) {
			NkTime assignStart = new NkTime(rs.getTimestamp("PRSTART"));
			NkTime assignFinish = new NkTime(rs.getTimestamp("PRFINISH"));
			
			etcCurve.addSegment(assignStart, assignFinish, (rs.getDouble("REGO_ETC") * rs.getDouble("ETC_MULTIPLIER")), calendar);
		}
		else {
			DBPreparedStatement pEtcSegmentSelect = null;
			DBResultSet etcRs = null;
			
			try {
				pEtcSegmentSelect = getMspImporter().getQuery("etcSegmentSelect");
				pEtcSegmentSelect.setParam(1, getObjectInstanceID());
				// Segments are selected by this file and the assignment's REGO_MSP_UID.
				pEtcSegmentSelect.setParam(2, rs.getInt("REGO_MSP_UID"));
				etcRs = pEtcSegmentSelect.executeQuery();
				
				while(etcRs.next()) {
					etcCurve.addSegment(etcRs.getNkTime("SEGMENT_START"), etcRs.getNkTime("SEGMENT_FINISH"), etcRs.getDouble("SEGMENT_VALUE"), calendar);
				}
			}
			catch(Exception e) {
				throw new MSPException("Unable to build ETC curve segments", e);
			}
			finally {
				if (etcRs != null) etcRs.close();
				if (pEtcSegmentSelect != null) pEtcSegmentSelect.close();
			}
		}

		return etcCurve;
	}
	
	/**
	 * Syncs dependency data, and for a full import deletes the affected dependencies
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void syncDependencyData() throws MSPException, SQLException {
		Date curDate = new Date();
		Object[] queryParams = new Object[] {curDate, getObjectInstanceID()};
		Object[] newDepParams = new Object[] {getObjectInstanceID()};
		
		if (getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG)) {
			// On Postgres, the update and insert both take the date followed by the file ID three
			// times. Other vendors take the date and the file ID once.
			Object[] pgQueryParams = new Object[] {curDate, getObjectInstanceID(), getObjectInstanceID(), getObjectInstanceID()};
			getMspImporter().executeUpdate("dependencySyncUpdate", pgQueryParams, "Sync dependency data update", 2, true);
			getMspImporter().executeUpdate("dependencySyncInsert", pgQueryParams, "Sync dependency data insert", 2, true);

			if (getNewTaskDependencies()) {
				getMspImporter().executeUpdate("newDependencySyncUpdate", newDepParams, "Sync new dependency data update", 2, true);
				getMspImporter().executeUpdate("newDependencySyncInsert", newDepParams, "Sync new dependency data insert", 2, true);
				getMspImporter().executeUpdate("newDependencySyncUpdateCustom", newDepParams, "Sync new dependency data custom update", 2, true);
				getMspImporter().executeUpdate("newDependencySyncInsertCustom", newDepParams, "Sync new dependency data custom insert", 2, true);
			}
		}
		else {
			getMspImporter().executeUpdate("dependencySync", queryParams, "Sync dependency data", 2, true);
			
			if (getNewTaskDependencies()) {
				// On MSSQL, new dependencies are inserted first, and then newDependencySync runs
				// as on other vendors.
				if (getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.MSSQL)) {
					// MSSQL inserts the new dependencies in a separate statement
					getMspImporter().executeUpdate("newDependencyInsertMSSQL", newDepParams, "Insert new dependency data", 2, false);	
				}

				getMspImporter().executeUpdate("newDependencySync", newDepParams, "Sync new dependency data", 2, true);
				getMspImporter().executeUpdate("newDependencySyncCustom", newDepParams, "Sync new dependency data custom", 2, true);
			}
		}

		// Deletions only happen for a full import
		if (!getMspImporter().getPartialImport()) {
			Object[] queryParamsDelete = new Object[] {getObjectInstanceID(), getObjectInstanceID()};
			
			// The new-table rows, custom rows first, are deleted before the matching rows in the
			// older dependency table. The same pattern is used on the successor side.
			if (getNewTaskDependencies()) {
				getMspImporter().executeUpdate("newDependencySyncPredCustomDelete", queryParamsDelete, "Sync new dependencies predecessor custm delete", 2);
				getMspImporter().executeUpdate("newDependencySyncPredDelete", queryParamsDelete, "Sync new dependencies predecessor delete", 2);
			}
			
			getMspImporter().executeUpdate("dependencySyncPredDelete", queryParamsDelete, "Sync dependencies predecessor delete", 2);
			
			if (getNewTaskDependencies()) {
				getMspImporter().executeUpdate("newDependencySyncSuccCustomDelete", queryParamsDelete, "Sync new dependencies successor custm delete", 2);
				getMspImporter().executeUpdate("newDependencySyncSuccDelete", queryParamsDelete, "Sync new dependencies successor delete", 2);
			}
			
			getMspImporter().executeUpdate("dependencySyncSuccDelete", queryParamsDelete, "Sync dependencies successor delete", 2);
		}
	}
	
	/**
	 * Updates existing constraints, inserts new ones, syncs the custom constraint data and, for a full import, 
	 * deletes the affected constraints.
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void syncConstraintData() throws MSPException, SQLException, PersistenceException {
		Object[] constraintCustomParams = new Object[] {getObjectInstanceID()};
		Object[] constraintFileParams = new Object[] {getObjectInstanceID(), getObjectInstanceID()};
		
		// Existing constraints are updated before the new ones are counted and inserted.
		getMspImporter().executeUpdate("constraintUpdate", constraintFileParams, "Update existing constraints", 2, true);
		
		int constraintInsertCount = getConstraintInsertCount();
		// When there is nothing to insert, no IDs are reserved and the insert is skipped.
		if (constraintInsertCount > 0) {
			// This reserves the count plus 10 IDs, so 5 new constraints reserve 15. The first ID
			// is bound to two parameters.
			long nextConstraintID = getMspImporter().getNextID("PRCONSTRAINT", constraintInsertCount + 10);
			Object[] constraintParams = new Object[] {nextConstraintID, nextConstraintID, getObjectInstanceID()};
			getMspImporter().executeUpdate("constraintInsert", constraintParams, "Insert new constraints", 2, true);
		}

		if (getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG)) {
			getMspImporter().executeUpdate("constraintSyncCustomUpdate", constraintCustomParams, "Sync custom constraint data update", 2, true);
			getMspImporter().executeUpdate("constraintSyncCustomInsert", constraintCustomParams, "Sync custom constraint data insert", 2, true);
		}
		else {
			getMspImporter().executeUpdate("constraintSyncCustom", constraintCustomParams, "Sync custom constraint data", 2, true);
		}
		
		// Deletions only happen for a full import
		if (!getMspImporter().getPartialImport()) {
			getMspImporter().executeUpdate("constraintSyncDeleteCustom", constraintFileParams, "Delete custom constraint data", 2);
			getMspImporter().executeUpdate("constraintSyncDelete", constraintFileParams, "Delete constraint data", 2);
		}
	}
	
	/**
	 * Returns the number of new constraints to be inserted from the staging table. This is used to grab the next set of internal IDs.
	 * @return The total number of new constraints to insert
	 * @throws MSPException
	 * @throws SQLException
	 */
	private int getConstraintInsertCount() throws MSPException, SQLException {
		int retValue = 0;
		DBPreparedStatement pSQL = null;
		DBResultSet rs = null;
		
		try {
			pSQL = getMspImporter().getQuery("constraintInsertCount");
			pSQL.setParam(1, getObjectInstanceID());
			rs = pSQL.executeQuery();
			
			// Only the first row's CNT is read.
			rs.next();
			retValue = rs.getInt("CNT");
		}
		catch(Exception e) {
			throw new MSPException("Unable to get the constraint insert count. " + e.getMessage(), e);
		}
		finally {
			if (rs != null) rs.close();
			if (pSQL != null) pSQL.close();
		}
		
		return retValue;
	}
	
	/**
	 * Deletes and re-inserts the task notes from the file data. 
	 * @throws MSPException
	 * @throws SQLException
	 */
	public void syncTaskNoteData() throws MSPException, SQLException {
		int versionSufficient = Utils.versionCompare(getMspImporter().getMSPServerVersion(), taskNoteVersion);
		if (versionSufficient == 0 || versionSufficient == 1) {
			// Only execute the code if the MSP server version is 3.2 or higher.
			Object[] queryParams = new Object[] {getObjectInstanceID()};
			
			// Notes are deleted before insert so they are not duplicated. A full import clears all
			// of them, and a partial import clears only the partial set.
			if (!getMspImporter().getPartialImport()) {
				getMspImporter().executeUpdate("taskNotesDeleteAll", queryParams, "Delete task notes", 2, false);
			}
			else {
				getMspImporter().executeUpdate("taskNotesDeletePartial", queryParams, "Delete task notes", 2, false);
			}
			
			// Insert all task notes from the MSP file
			Date curDate = new Date();
			Object[] insertQueryParams = new Object[] {curDate, curDate, getObjectInstanceID()};
			getMspImporter().executeUpdate("taskNotesInsert", insertQueryParams, "Insert task notes", 2, false);
		}
		else {
			getMspImporter().log("Task Notes not enabled. Version: " + getMspImporter().getMSPServerVersion(), 2);
		}
	}
	
	/**
	 * Moves tasks out of the Deleted Tasks folder when they are found again in the file data.  
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void reorgDeletedTasks() throws MSPException, SQLException {
		boolean vendorSpecific = getMspImporter().getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG);
		Object[] tempRemoveParams = new Object[] {getObjectInstanceID(), getObjectInstanceID()};
		int deletedTasksTempRemove = 0;
		
		// Temporarily remove Deleted Tasks record
		Result removeDeletedTasksResult = getMspImporter().executeUpdate("deletedTasksTempRemove", tempRemoveParams, "Temporarily remove deleted tasks from WBS", 2, vendorSpecific); 
		deletedTasksTempRemove = removeDeletedTasksResult.getSuccessRecords();
		
		// Nothing was removed, so both the expand and the move steps are skipped.
		if (deletedTasksTempRemove == 0) {
			// No tasks to remove from Deleted Tasks
			return;
		}
		
		// The number of records taken out of Deleted Tasks is bound twice to the expand query. For
		// example, 3 removed records pass 3 and 3.
		Object[] expandQueryParams = new Object[] {deletedTasksTempRemove, deletedTasksTempRemove, getObjectInstanceID()};
		getMspImporter().executeUpdate("expandDeletedTasksWBS", expandQueryParams, "Expand Deleted Tasks WBS", 2, vendorSpecific);

		// Move deleted tasks
		Object[] moveParams = new Object[] {new Date(), getObjectInstanceID(), getObjectInstanceID()};
		getMspImporter().executeUpdate("moveDeletedTasks", moveParams, "Move Deleted Tasks", 2);
	}
	
	/**
	 * Syncs the custom attributes of every custom table that has custom attributes. 
	 * @throws MSPException
	 * @throws SQLException
	 */
	private void syncCustomAttributes() throws MSPException, SQLException {
		long startMillis = System.currentTimeMillis();
		getMspImporter().log("------ Sync custom attributes ------", 1);
		int i = 0;

		// The counter i counts synced tables, not objects.
		for(CAObject caObject : getMspImporter().getCAObjectList().values()) {
			if (caObject.hasCustomAttributes()) {
				for(CATable caTable : caObject.getCATableList().values()) {
					if (caTable.hasCustomAttributes()) {
						caTable.syncCustomAttributes(this);
						i++;
					}
				}
			}
		}
		
		if (i == 0) {
			getMspImporter().log("No custom attributes to sync", 2);
		}
		
		getMspImporter().log("--> Sync custom attributes. Elapsed Time: " + (System.currentTimeMillis() - startMillis) + "(ms).", 1);
	}

	/**
	 * Closes milestones of the project for time entry.
	 * @throws SQLException
	 * @throws MSPException
	 */
	private void closeMilestones() throws SQLException, MSPException {
		DBPreparedStatement pSQL = null;
		
		try {
			pSQL = getMspImporter().getQuery("setMilestonesClosedForTE");
			
			pSQL.setParam(1, getObjectInstanceID());
			
			pSQL.executeUpdate();
		}
		catch(Exception e) {
			throw new MSPException("Unable to close milestones for time entry. " + e.getMessage(), e);
		}
		finally {
			if (pSQL != null) pSQL.close();
		}
	}
		
	public MSPImporter getMspImporter() {
		return mspImporter;
	}
	
	public long getObjectInstanceID() {
		return objectInstanceID;
	}

	public long getProcessInstanceID() {
		return processInstanceID;
	}

	public String getFileName() {
		return fileName;
	}

	public String getProjectCode() {
		return projectCode;
	}

	public int getUploadStatusID() {
		return uploadStatusID;
	}

	public String getLockedBy() {
		return lockedBy;
	}

	public Date getLockedSince() {
		return lockedSince;
	}

	/**
	 * This is false until syncProjectData sets it, and only syncProjectData sets it.
	 */
	public boolean getNewTaskDependencies() {
		return newTaskDependencies;
	}

	protected void setMspImporter(MSPImporter mspImporter) {
		this.mspImporter = mspImporter;
	}
	
	protected void setObjectInstanceID(long objectInstanceID) {
		this.objectInstanceID = objectInstanceID;
	}
	
	protected void setProcessInstanceID(long processInstanceID) {
		this.processInstanceID = processInstanceID;
	}

	protected void setFileName(String fileName) {
		this.fileName = fileName;
	}

	protected void setProjectCode(String projectCode) {
		this.projectCode = projectCode;
	}

	protected void setUploadStatusID(int uploadStatusID) {
		this.uploadStatusID = uploadStatusID;
	}

	protected void setLockedBy(String lockedBy) {
		this.lockedBy = lockedBy;
	}

	protected void setLockedSince(Date lockedSince) {
		this.lockedSince = lockedSince;
	}

	private void setNewTaskDependencies(boolean newTaskDependencies) {
		this.newTaskDependencies = newTaskDependencies;
	}
}
