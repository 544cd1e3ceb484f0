/*
 * Parses an MPP schedule with MPXJ and writes its project, resources, tasks, dependencies and
 * assignments into database tables through batched statements. setContent must run first: it reads
 * the stream into the ProjectFile that every other method reads. consumeFileData counts all rows
 * to insert and reserves that many IDs from the importer. It then loads the project, resources,
 * tasks with their predecessors, and assignments in that order, committing once at the end or
 * rolling back on any failure. Each load step binds one object per source item and flushes in
 * batches, logging a Result per step.
 */
package com.selvavia.msp.file;

import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBQueryCache;
import com.selvavia.msp.MSPException;
import com.selvavia.msp.MSPImporter;
import com.selvavia.msp.object.MSPAssignment;
import com.selvavia.msp.object.MSPDependency;
import com.selvavia.msp.object.MSPProject;
import com.selvavia.msp.object.MSPTask;
import com.selvavia.msp.object.MSPTeam;
import com.selvavia.result.Result;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;

import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.Relation;
import net.sf.mpxj.ResourceAssignment;
import net.sf.mpxj.Task;
import net.sf.mpxj.mpp.MPPReader;
import net.sf.mpxj.reader.ProjectReader;

/**
 * File Object for MPP files.  This will delegate all of the parsing to MPXJ and insert the resulting data into the xogentation
 * 
 */
public class MSPFileMpp extends MSPFile {

	private static final String updateMSPFileInstanceQueryID = "mspInstanceUpdate";
	/**
	 * A loader runs executeBatch when its counter plus one is a multiple of its batch size, or
	 * when it reaches the last item.
	 */
	protected static final int teamBatchSize = 5000;
	protected static final int taskBatchSize = 5000;
	protected static final int assignBatchSize = 5000;
	
	/**
	 * Set by setContent and null until then, so the load methods need content to be set first.
	 */
	ProjectFile projectFile;

	protected MSPFileMpp(MSPImporter mspImporter, long objectInstanceID, long processInstanceID) {
		super(mspImporter, objectInstanceID, processInstanceID);
	}

	@Override
	protected void consumeFileData() throws MSPException, SQLException {
		
		DBQueryCache dbQueryCache = null;
		
		try {
									
			// Step 1 - Establish PK's
			int projectCount = 1;
			// The counts must cover every row inserted below. For 1 project, 10 resources, 20
			// tasks, 30 assignments and 15 predecessor links, 76 IDs are reserved.
			int teamCount = getProjectFile().getResources().size();
			int taskCount = getProjectFile().getTasks().size();
			int assignCount = getProjectFile().getResourceAssignments().size();
			int depCount = 0;
			Task task;
			Iterator<Task> taskIter = getProjectFile().getTasks().iterator();
			// Dependencies have no list of their own, so they are counted by summing each task's
			// predecessors.
			while (taskIter.hasNext()) {
				task = taskIter.next();
				depCount += task.getPredecessors().size();
			}
						
			int totalInserts = projectCount + teamCount + taskCount + assignCount + depCount;				
			getMspImporter().establishNextInsertID(totalInserts);
			Date insertDate = new Date();
			
			// Step 2 - Bind local variables to batchable queries
			dbQueryCache = buildConsumeQueries();
			
			// Step 3 - load project,teams,tasks,deps, and assignments
			loadProjectData(getMspImporter(), dbQueryCache, insertDate);
			loadTeamData(getMspImporter(), dbQueryCache, insertDate);
			loadTaskData(getMspImporter(), dbQueryCache, insertDate);	
			loadAssignmentData(getMspImporter(), dbQueryCache, insertDate);
			//Step 4 - Commit the data to the xogen schema
			getMspImporter().commit();

		} catch (Exception e) {
			// Any failure in counting, binding or executing undoes all rows of this file, since
			// nothing is committed before the final step.
			getMspImporter().rollback();
			throw new MSPException("Unable to load MSP File data", e);
		} finally {
			// The cache is closed on success and failure alike.
			if (dbQueryCache != null) dbQueryCache.close();
		}
	}

	private void loadProjectData(MSPImporter mspImporter, DBQueryCache dbQueryCache, Date insertDate) throws MSPException {

		Result result = new Result("Load MSP Project Data");
		
		try {
			
			MSPProject mspProject = new MSPProject(mspImporter, getProjectCode(), getProjectFile());			
			mspProject.bindToBatch(mspImporter, this, dbQueryCache, insertDate);
			// The project is a single row, so it is bound and executed at once.
			int numRecords = mspProject.executeBatch(mspImporter, dbQueryCache);			
			result.incrementSuccessRecords(numRecords);
			
		} catch (Exception e) {			
			result.setError(e);
			throw new MSPException("Unable to process MSP Project Data",e);
		} finally {
			result.stopTime();
			mspImporter.log(result, 2);
		}
	}

	private void loadTeamData(MSPImporter mspImporter, DBQueryCache dbQueryCache, Date insertDate) throws MSPException {

		Result result = new Result("Load MSP Team Data");

		try {
			
			// The loop starts at index 1, so the resource at index 0 is not bound, and the last
			// flush happens at index size - 1. With 12000 resources it flushes at 4999, 9999 and
			// 11999.
			for (int i = 1; i < getProjectFile().getResources().size(); i++) {
				MSPTeam mspResource = new MSPTeam(projectFile.getResources().get(i));
				mspResource.bindToBatch(mspImporter, this, dbQueryCache, insertDate);
				
				if ((((i+1) % teamBatchSize) == 0)
						|| i == (getProjectFile().getResources().size() -1)) {										
					int numRecords = mspResource.executeBatch(mspImporter, dbQueryCache);
					result.incrementSuccessRecords(numRecords);
				}
			}
		} catch (Exception e) {
			result.setError(e);
			throw new MSPException("Unable to process MSP Team data", e);
		} finally {
			result.stopTime();
			mspImporter.log(result, 2);
		}
	}

	private void loadTaskData(MSPImporter mspImporter, DBQueryCache dbQueryCache, Date insertDate) throws MSPException {

		int dependencyInserts = 0;

		Result result = new Result("Load MSP Task Data");

		try {
			
			// The counter starts at 1 and counts tasks seen, so the test against size flushes
			// after the last task. With 12000 tasks, flushes happen at 4999, 9999 and 12000.
			int i = 1;
			Iterator<Task> taskIter = getProjectFile().getTasks().iterator();
			while (taskIter.hasNext()) {
				Task task = taskIter.next();
				MSPTask mspTask = new MSPTask(task);
				mspTask.bindToBatch(mspImporter, this, dbQueryCache, insertDate);			
				// Each task's predecessors are bound to their own batch right after the task, and
				// that batch is flushed at the same points as the task batch.
				loadDependencyData(mspImporter, task, dbQueryCache, insertDate);
				
				if ((((i+1) % taskBatchSize) == 0)
						|| i == getProjectFile().getTasks().size()) {
					int numRecords = mspTask.executeBatch(mspImporter, dbQueryCache);
					result.incrementSuccessRecords(numRecords);
					// The dependency batch is run directly from the cache by its query key, and
					// the lengths of the returned count arrays are summed for the log line below.
					dependencyInserts += dbQueryCache.getQuery("dependencyDataInsert").executeBatch().length;

				}
				i++;
			}	
		} catch(Exception e) {
			result.setError(e);
			throw new MSPException("Unable to process MSP Task data", e);
		} finally {
			result.stopTime();
			mspImporter.log(result, 2);
			// Logged in finally, so after a failure it reports only the dependency rows flushed
			// before it.
			mspImporter.log("Load XML Dependency Data. Records: " + dependencyInserts + " / 0(ms).", 2);
		}	
	}

	private void loadAssignmentData(MSPImporter mspImporter, DBQueryCache dbQueryCache, Date insertDate) throws MSPException {

		Result result = new Result("Load MSP Assignment Data");

		try {
			
			int i = 1;
			Iterator<ResourceAssignment> assignmentIter = getProjectFile().getResourceAssignments().iterator();
			while (assignmentIter.hasNext()) {
				MSPAssignment mspAssignment = new MSPAssignment(assignmentIter.next());
				mspAssignment.bindToBatch(mspImporter, this, dbQueryCache, insertDate);
				
				// Same batching as tasks: with 5000 assignments the batch runs at item 4999 and
				// again at 5000 for the single remaining one.
				if ((((i+1) % assignBatchSize) == 0)
						|| i == getProjectFile().getResourceAssignments().size()) {
					int numRecords = mspAssignment.executeBatch(mspImporter, dbQueryCache);
					result.incrementSuccessRecords(numRecords);
				}
				i++;
			}
			
		} catch (Exception e) {
			result.setError(e);
			throw new MSPException("Unable to process MSP Assignment data",e);
		} finally {
			result.stopTime();
			mspImporter.log(result, 2);
		}
	}

	/**
	 * Only binds rows; loadTaskData flushes them along with the task batch.
	 */
	private void loadDependencyData(MSPImporter mspImporter, Task task, DBQueryCache dbQueryCache, Date insertDate) throws MSPException {

		Iterator<Relation> taskPredecessors = task.getPredecessors().iterator();
		while (taskPredecessors.hasNext()) {
			MSPDependency dependency = new MSPDependency(taskPredecessors.next());
			dependency.bindToBatch(mspImporter, this, dbQueryCache, insertDate);
		}	
	}
	
	/**
	 * Records the file name against the process and object instance, then commits straight away on
	 * the importer's connection.
	 */
	protected void updateMSPFileInstance() throws MSPException, SQLException {

		DBPreparedStatement pSQL = null;
		try {
			pSQL = getMspImporter().getQuery(updateMSPFileInstanceQueryID, true);
			// Parameter order must match the query: file name, then process instance ID, then
			// object instance ID.
			pSQL.setParam(1,getFileName());
			pSQL.setParam(2, getProcessInstanceID());
			pSQL.setParam(3, getObjectInstanceID());
			pSQL.executeUpdate();
			getMspImporter().getDBConnection().commit();
		} catch (Exception e) {
			throw new MSPException("Unable to update MSP File Instance: " + e.getMessage(), e);
		} finally {
			if (pSQL != null) pSQL.close();
		}
	}

	@Override
	protected void setContent(InputStream inputStream) throws MSPException, IOException {
		
		try {
			
			ProjectReader reader = new MPPReader();
			// MPPReader parses the whole stream into one ProjectFile. The stream is closed in
			// finally whether parsing succeeds or not.
			setProjectFile(reader.read(inputStream));
			
		} catch (Exception e) {
			throw new MSPException("Unable to load msp content. " + e.getMessage(),e);
		} finally {
			if (inputStream != null) inputStream.close();
		}
	}

	public ProjectFile getProjectFile() {
		return projectFile;
	}

	private void setProjectFile(ProjectFile projectFile) {
		this.projectFile = projectFile;
	}

}
