/* Stand-in for Clarity PPM running the GEL script of a process that calls the Data Processor: it does Clarity's part of the
 * Clarity-job start and no more (a process instance initiated by a user, the GEL context with the variables Clarity sets),
 * then makes the script's calls. Usage: ClarityJob [xog-invoke-payload.xml] (Data Processor) or
 * ClarityJob msp <MSP file instance ID> [partial [archiveDeletedTasks [prDocumentStorage]]] (MS Project importer, true/false);
 * the database comes from the clarity.db.* settings. */
package com.niku.union.gel;

import com.niku.union.config.properties.types.DbVendorType;
import com.niku.union.odf.ObjectController;
import com.niku.union.odf.ObjectControllerFactory;
import com.niku.union.odf.Table;
import com.niku.union.odf.object.Attribute;
import com.niku.union.odf.object.ODFObject;
import com.niku.union.persistence.connection.ConnectionContext;
import com.niku.union.persistence.utils.IdGenerator;
import com.niku.union.security.SecurityIdentifier;
import com.niku.union.security.UserSessionControllerFactory;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.msp.MSPImporter;
import com.selvavia.xml.XmlFile;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

public class ClarityJob {

	public static void main(String[] args) throws Exception {
		if (args.length > 1 && args[0].equals("msp")) {
			runMSPImporter(ClarityJob.class.getResource("/MSPImporterQueries.xml"), Long.parseLong(args[1]), args.length > 2 && Boolean.parseBoolean(args[2]),
					args.length > 3 && Boolean.parseBoolean(args[3]), args.length > 4 && Boolean.parseBoolean(args[4]), new HashMap<String, Object>());
			return;
		}
		runDataProcessor(args.length > 0 ? new XmlFile(new File(args[0])).getDocument() : null, new HashMap<String, Object>());
	}

	/**
	 * Runs the Data Processor as its GEL script does, in a new process instance
	 * initiated by admin
	 * 
	 * @param payload
	 *            the XOG-invoke payload, or null when started by the job
	 * @param variables
	 *            further GEL variables (jobParamKill, jschClassName, ...)
	 * @return the process instance ID
	 */
	public static long runDataProcessor(Document payload, Map<String, Object> variables) throws Exception {
		try (Connection conn = ConnectionContext.getContext("niku").getConnection(0)) {
			GELContext gelContext = startProcessInstance(conn, "admin", variables);
			DataProcessor dataProcessor = new DataProcessor();
			dataProcessor.initialize(gelContext, 0);
			dataProcessor.executeProcesses(payload);
			dataProcessor.close();
			return Long.parseLong((String) variables.get("gel_processInstanceId"));
		}
	}

	/**
	 * Runs the MS Project importer as its GEL script does, in a new process
	 * instance initiated by admin, on the object definitions Clarity has (the
	 * stock ones when none are registered)
	 * 
	 * @param queryFile
	 *            the importer's query file
	 * @param objectInstanceID
	 *            the MSP file instance (ODF_CA_REGO_MSP_FILES.ID)
	 * @param partialImport
	 * @param archiveDeletedTasks
	 * @param prDocumentStorage
	 *            true for the plan in PRDOCUMENT, false for the file attached
	 *            to the instance
	 * @param variables
	 *            further GEL variables (importTaskIsCritical)
	 * @return the process instance ID
	 */
	public static long runMSPImporter(URL queryFile, long objectInstanceID, boolean partialImport, boolean archiveDeletedTasks, boolean prDocumentStorage,
			Map<String, Object> variables) throws Exception {
		try (Connection conn = ConnectionContext.getContext("niku").getConnection(0)) {
			GELContext gelContext = startProcessInstance(conn, "admin", variables);
			long processInstanceId = Long.parseLong((String) variables.get("gel_processInstanceId"));
			defineObjects();
			MSPImporter mspImporter = new MSPImporter();
			mspImporter.initialize(gelContext, queryFile, 1, partialImport, archiveDeletedTasks);
			try {
				mspImporter.enableCustomAttributeSupport();
				mspImporter.getMSPFile(objectInstanceID, processInstanceId, prDocumentStorage).execute();
			} finally {
				mspImporter.close();
			}
			return processInstanceId;
		}
	}

	/**
	 * Registers Clarity's project, team (with its default allocation),
	 * task, assignment and dependency objects and the MSP staging object,
	 * those not registered yet
	 */
	private static void defineObjects() {
		ObjectController controller = ObjectControllerFactory.instance();
		String[][] objects = { { "project", "INV_INVESTMENTS", "ODF_CA_PROJECT" }, { "team", "PRTEAM", "ODF_CA_TEAM" }, { "task", "PRTASK", "ODF_CA_TASK" },
				{ "assignment", "PRASSIGNMENT", "ODF_CA_ASSIGNMENT" }, { "dependency", "PRJ_TASK_DEPENDENCY", "ODF_CA_DEPENDENCY" },
				{ MSPImporter.stagingObjectCode, "ODF_CA_REGO_MSP_FILE_DATA", "ODF_CA_REGO_MSP_FILE_DATA" } };
		for (int i = 0; i < objects.length; i++) {
			if (controller.getODFObject(objects[i][0]) == null) {
				ODFObject odfObject = new ODFObject(i + 1, objects[i][0], objects[i][0], new Table(objects[i][1]), new Table(objects[i][2]));
				if (i == 1) odfObject.addAttribute(1, new Attribute("prallocdefault", "Default Allocation", "number", null, odfObject.getPrimaryTable()));
				controller.register(odfObject);
			}
		}
	}

	private static GELContext startProcessInstance(Connection conn, String userName, Map<String, Object> variables) throws Exception {
		SecurityIdentifier securityIdentifier = UserSessionControllerFactory.getInstance().init(userName);
		long processInstanceId = IdGenerator.getCommonIdNextValue("BPM_RUN_PROCESSES", null, securityIdentifier, 1);
		try (PreparedStatement pSQL = conn.prepareStatement("INSERT INTO BPM_RUN_PROCESSES (ID, INITIATED_BY) VALUES (?, ?)")) {
			pSQL.setLong(1, processInstanceId);
			pSQL.setLong(2, securityIdentifier.getUserId());
			pSQL.executeUpdate();
		}
		variables.put("gel_processInstanceId", String.valueOf(processInstanceId));
		variables.putIfAbsent("gel_stepInstanceId", "1");
		variables.putIfAbsent("gel_stepActionId", "1");
		variables.putIfAbsent("gel_stepActionResultId", "1");
		return new GELContext(conn, DbVendorType.POSTGRES, securityIdentifier, variables);
	}
}
