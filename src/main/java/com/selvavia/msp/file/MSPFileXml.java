/*
 * Loads a project-plan XML document into the database through an MSPImporter. setContent parses
 * the stream into an XmlFile, and it must run before consumeFileData. consumeFileData counts the
 * records with XPath and reserves that many insert IDs. It then binds the project, the resources
 * and the tasks, with each task's assignments, estimate segments, predecessors and notes, into
 * batches held in one shared DBQueryCache. There is a single commit at the end, and a rollback on
 * any failure. updateMSPFileInstance separately records the file name against the process and
 * object instance IDs and commits on the connection.
 */
package com.selvavia.msp.file;

import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBQueryCache;
import com.selvavia.msp.MSPException;
import com.selvavia.msp.MSPImporter;
import com.selvavia.msp.object.MSPAssignment;
import com.selvavia.msp.object.MSPDependency;
import com.selvavia.msp.object.MSPEtcSegment;
import com.selvavia.msp.object.MSPProject;
import com.selvavia.msp.object.MSPTask;
import com.selvavia.msp.object.MSPTaskNote;
import com.selvavia.msp.object.MSPTeam;
import com.selvavia.result.Result;
import com.selvavia.xml.XmlFile;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MSPFileXml extends MSPFile {

	/**
	 * Query ID passed to getMspImporter().getQuery when updateMSPFileInstance writes the
	 * file-instance row.
	 */
	private static String updateMSPFileInstanceQueryID = "mspInstanceUpdate";

	/**
	 * Parsed document, null until setContent succeeds; every load step and the XPath counts read
	 * it.
	 */
	private XmlFile xmlFile;

	/**
	 * A resource batch is executed after every teamBatchSize bindings and after the last resource;
	 * tasks and their child batches use taskBatchSize.
	 */
	protected static final int teamBatchSize = 5000;
	protected static final int taskBatchSize = 1000;

	protected MSPFileXml(MSPImporter mspImporter, long objectInstanceID, long processInstanceID) {
		super(mspImporter, objectInstanceID, processInstanceID);
	}

	/**
	 * The steps run in a fixed order: reserve IDs, build queries, load project, resources and
	 * tasks, then commit once. No stage commits on its own, so the rollback in the catch undoes
	 * every stage.
	 */
	@Override
	protected void consumeFileData() throws MSPException, SQLException {
		DBQueryCache dbQueryCache = null;
		try {
			// Reserve insert IDs for every record in the file
			int projectCount = 1;
			// Each count uses the same element path that the load methods walk. For example, 1
			// project, 10 resources, 40 tasks, 60 assignments, 0 segments, 30 predecessors and 5
			// notes reserve 146 IDs.
			int teamCount = Integer.valueOf(getXmlFile().getValue("count(/Project/Resources/Resource)"));
			int taskCount = Integer.valueOf(getXmlFile().getValue("count(/Project/Tasks/Task)"));
			int assignCount = Integer.valueOf(getXmlFile().getValue("count(/Project/Tasks/Task/Assignments/Assignment)"));
			int etcSegmentCount = Integer.valueOf(getXmlFile().getValue("count(/Project/Tasks/Task/Assignments/Assignment/EstimateCurve/segmentList/segments)"));
			int depCount = Integer.valueOf(getXmlFile().getValue("count(/Project/Tasks/Task/Predecessors/Predecessor)"));
			int noteCount = Integer.valueOf(getXmlFile().getValue("count(/Project/Tasks/Task/Notes/Note)"));
			int totalInserts = projectCount + teamCount + taskCount + assignCount + etcSegmentCount + depCount + noteCount;
			// IDs are reserved before any binding, so the total must cover every row the load
			// methods will bind.
			getMspImporter().establishNextInsertID(totalInserts);

			// Start the consumption of the file
			Date insertDate = new Date();
			dbQueryCache = buildConsumeQueries();
			loadProjectData(getMspImporter(), dbQueryCache, insertDate);
			loadTeamData(getMspImporter(), dbQueryCache, insertDate);
			loadTaskData(getMspImporter(), dbQueryCache, insertDate);
			getMspImporter().commit();
		} catch (Exception e) {
			// Any failure, including one from counting or query building, rolls back and is
			// rethrown wrapped with the cause.
			getMspImporter().rollback();
			throw new MSPException("Unable to load XML File data", e);
		} finally {
			// dbQueryCache is still null if an exception came before buildConsumeQueries returned,
			// so it is closed only when it was built.
			if (dbQueryCache != null) {
				dbQueryCache.close();
			}
		}
	}

	/**
	 * Builds one MSPProject from the root element and the project code, then binds and executes it
	 * at once. The Result is timed and logged at level 2 in finally, whether the load succeeds or
	 * fails.
	 */
	private void loadProjectData(MSPImporter mspImporter, DBQueryCache dbQueryCache, Date insertDate) throws MSPException {
		Result result = new Result("Load XML Project Data");
		try {
			Node projectNode = getXmlFile().getNode("/Project");
			MSPProject mspProject = new MSPProject(mspImporter, getProjectCode(), projectNode);
			mspProject.bindToBatch(mspImporter, this, dbQueryCache, insertDate);
			int numRecords = mspProject.executeBatch(mspImporter, dbQueryCache);
			result.incrementSuccessRecords(numRecords);
		} catch (Exception e) {
			result.setError(e);
			throw new MSPException("Unable to process XML Project Data", e);
		} finally {
			result.stopTime();
			mspImporter.log(result, 2);
		}
	}

	private void loadTeamData(MSPImporter mspImporter, DBQueryCache dbQueryCache, Date insertDate) throws MSPException {
		Result result = new Result("Load XML Team Data");
		try {
			NodeList nodeList = getXmlFile().getNodeList("/Project/Resources/Resource");
			// With an empty resource list the loop never runs, so no batch is executed and the
			// logged count stays zero.
			for (int i = 0; i < nodeList.getLength(); i++) {
				MSPTeam mspResource = new MSPTeam(mspImporter, nodeList.item(i));
				mspResource.bindToBatch(mspImporter, this, dbQueryCache, insertDate);
				// With 12000 resources, executeBatch runs at i = 4999, 9999 and 11999, and each
				// returned row count is added to the Result.
				if ((i+1) % teamBatchSize == 0 || i == nodeList.getLength()-1) {
					int numRecords = mspResource.executeBatch(mspImporter, dbQueryCache);
					result.incrementSuccessRecords(numRecords);
				}
			}
		} catch (Exception e) {
			result.setError(e);
			throw new MSPException("Unable to process XML Team Data", e);
		} finally {
			result.stopTime();
			mspImporter.log(result, 2);
		}
	}

	/**
	 * Walks every task, binds the task, then dispatches its child elements to the child loaders.
	 * The task batch and the four child batches are flushed together, so child rows reach the
	 * database at the same points as their tasks.
	 */
	private void loadTaskData(MSPImporter mspImporter, DBQueryCache dbQueryCache, Date insertDate) throws MSPException {
		Result taskResult = new Result("Load XML Task Data");
		int assignInserts = 0;
		int etcSegmentInserts = 0;
		int dependencyInserts = 0;
		int taskNoteInserts = 0;

		try {
			NodeList nodeList = getXmlFile().getNodeList("/Project/Tasks/Task");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				MSPTask mspTask = new MSPTask(mspImporter, node);
				mspTask.bindToBatch(mspImporter, this, dbQueryCache, insertDate);

				NodeList childNodes = node.getChildNodes();
				for (int c = 0; c < childNodes.getLength(); c++) {
					Node childNode = childNodes.item(c);
					String childNodeName = childNode.getNodeName();
					// Child names here match case-insensitively. Any other child, such as text
					// nodes or task fields, is skipped.
					if (childNodeName.equalsIgnoreCase("Assignments")) {
						loadAssignmentData(mspImporter, mspTask, childNode, dbQueryCache, insertDate);
					} else if (childNodeName.equalsIgnoreCase("Predecessors")) {
						loadDependencyData(mspImporter, mspTask, childNode, dbQueryCache, insertDate);
					} else if (childNodeName.equalsIgnoreCase("Notes")) {
						loadTaskNoteData(mspImporter, mspTask, childNode, dbQueryCache, insertDate);
					}
				}

				// The task batch runs before the child batches at each flush point. For example,
				// 2500 tasks flush at i = 999, 1999 and 2499.
				if ((i+1) % taskBatchSize == 0 || i == nodeList.getLength()-1) {
					int numRecords = mspTask.executeBatch(mspImporter, dbQueryCache);
					taskResult.incrementSuccessRecords(numRecords);

					// Each child count is the length of the array that executeBatch returns. A
					// failure is rethrown naming the query ID, and the outer catch then wraps it
					// again.
					int insertsTemp = 0;
					try {
						insertsTemp = dbQueryCache.getQuery("assignmentDataInsert").executeBatch().length;
						assignInserts += insertsTemp;
					} catch (Exception e) {
						throw new MSPException("An error occured uploading assignment data. Query: assignmentDataInsert. " + e.getMessage(), e);
					}

					try {
						insertsTemp = dbQueryCache.getQuery("etcSegmentDataInsert").executeBatch().length;
						etcSegmentInserts += insertsTemp;
					} catch (Exception e) {
						throw new MSPException("An error occured uploading etc segment data. Query: etcSegmentDataInsert. " + e.getMessage(), e);
					}

					try {
						insertsTemp = dbQueryCache.getQuery("dependencyDataInsert").executeBatch().length;
						dependencyInserts += insertsTemp;
					} catch (Exception e) {
						throw new MSPException("An error occured uploading dependency data. Query: dependencyDataInsert. " + e.getMessage(), e);
					}

					try {
						insertsTemp = dbQueryCache.getQuery("taskNoteDataInsert").executeBatch().length;
						taskNoteInserts += insertsTemp;
					} catch (Exception e) {
						throw new MSPException("An error occured uploading task note data. Query: taskNoteDataInsert. " + e.getMessage(), e);
					}
				}
			}
		} catch (Exception e) {
			taskResult.setError(e);
			throw new MSPException("Unable to process XML Task Data", e);
		} finally {
			taskResult.stopTime();
			mspImporter.log(taskResult, 2);

			try {
				mspImporter.log("Load XML Assignment Data. Records: " + assignInserts + " / 0(ms).", 2);
				mspImporter.log("Load XML ETC Segment Data. Records: " + etcSegmentInserts + ".", 2);
			} catch (Exception e) {
				throw new MSPException("An error occured uploading assignment data. Query: assignmentDataInsert. " + e.getMessage(), e);
			}

			try {
				mspImporter.log("Load XML Dependency Data. Records: " + dependencyInserts + " / 0(ms).", 2);
			} catch (Exception e) {
				throw new MSPException("An error occured uploading dependency data. Query: dependencyDataInsert. " + e.getMessage(), e);
			}

			try {
				mspImporter.log("Load XML Task Note Data. Records: " + taskNoteInserts + " / 0(ms).", 2);
			} catch (Exception e) {
				throw new MSPException("An error occured uploading task note data. Query: taskNoteDataInsert. " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Only children named exactly "Assignment" are bound, unlike the case-insensitive match on the
	 * parent. Each assignment's estimate segments are bound right after it, and a null segment
	 * list binds none.
	 */
	private void loadAssignmentData(MSPImporter mspImporter, MSPTask mspTask, Node assignNode, DBQueryCache dbQueryCache, Date insertDate) throws MSPException {
		NodeList nodeList = assignNode.getChildNodes();
		MSPAssignment mspAssignment = null;
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals("Assignment")) {
				mspAssignment = new MSPAssignment(mspImporter, node, mspTask);
				mspAssignment.bindToBatch(mspImporter, this, dbQueryCache, insertDate);
				ArrayList<MSPEtcSegment> etcSegmentList = mspAssignment.getEtcSegmentList();
				if (etcSegmentList != null) {
					for (MSPEtcSegment etcSegment : etcSegmentList) {
						etcSegment.bindToBatch(mspImporter, this, dbQueryCache, insertDate);
					}
				}
			}
		}
	}

	/**
	 * Binds one MSPDependency for each child named exactly "Predecessor", tied to the owning task.
	 */
	private void loadDependencyData(MSPImporter mspImporter, MSPTask mspTask, Node dependencyNode, DBQueryCache dbQueryCache, Date insertDate) throws MSPException {
		NodeList nodeList = dependencyNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals("Predecessor")) {
				MSPDependency dependency = new MSPDependency(node, mspTask);
				dependency.bindToBatch(mspImporter, this, dbQueryCache, insertDate);
			}
		}
	}

	/**
	 * Notes are numbered from 1 within each task in document order. Only "Note" elements advance
	 * the number, so text nodes between them leave no gaps.
	 */
	private void loadTaskNoteData(MSPImporter mspImporter, MSPTask mspTask, Node taskNotesNode, DBQueryCache dbQueryCache, Date insertDate) throws MSPException {
		NodeList nodeList = taskNotesNode.getChildNodes();
		int noteNumber = 1;
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals("Note")) {
				MSPTaskNote note = new MSPTaskNote(node, mspTask, noteNumber);
				note.bindToBatch(mspImporter, this, dbQueryCache, insertDate);
				noteNumber++;
			}
		}
	}

	/**
	 * Sets the parameters in the order file name, process instance ID, object instance ID. It
	 * commits on the raw connection rather than through the importer, and the statement is closed
	 * in finally even on failure.
	 */
	protected void updateMSPFileInstance() throws MSPException, SQLException {
		DBPreparedStatement pSQL = null;
		try {
			pSQL = getMspImporter().getQuery(updateMSPFileInstanceQueryID, true);
			pSQL.setParam(1, getFileName());
			pSQL.setParam(2, getProcessInstanceID());
			pSQL.setParam(3, getObjectInstanceID());
			pSQL.executeUpdate();

			getMspImporter().getDBConnection().commit();
		} catch (Exception e) {
			throw new MSPException("Unable to update MSP File Instance: " + e.getMessage(), e);
		} finally {
			if (pSQL != null) {
				pSQL.close();
			}
		}
	}

	@Override
	protected void setContent(InputStream inputStream) throws MSPException, IOException {
		try {
			setXmlFile(new XmlFile(inputStream));
		} catch (Exception e) {
			throw new MSPException("Unable to load xml content. " + e.getMessage(), e);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	public XmlFile getXmlFile() {
		return this.xmlFile;
	}
	private void setXmlFile(XmlFile xmlFile) {
		this.xmlFile = xmlFile;
	}
}
