/* Stand-in for Clarity PPM running the GEL script of a process that calls the Data Processor: it does Clarity's part of the
 * Clarity-job start and no more (a process instance initiated by a user, the GEL context with the variables Clarity sets),
 * then makes the script's calls and ends the instance; it also runs the processes the XOG service starts. Usage: ClarityJob [xog-invoke-payload.xml] (Data Processor) or
 * ClarityJob msp <MSP file instance ID> [partial [archiveDeletedTasks [prDocumentStorage]]] (MS Project importer, true/false);
 * the database comes from the clarity.db.* settings. */
package com.niku.union.gel;

import com.niku.union.config.properties.types.DbVendorType;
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
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClarityJob {

	/**
	 * The GEL script of a process: what it does in its process instance
	 */
	private interface Script {
		void run(GELContext gelContext) throws Exception;
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 1 && args[0].equals("msp")) {
			runMSPImporter(ClarityJob.class.getResource("/MSPImporterQueries.xml"), Long.parseLong(args[1]), args.length > 2 && Boolean.parseBoolean(args[2]),
					args.length > 3 && Boolean.parseBoolean(args[3]), args.length > 4 && Boolean.parseBoolean(args[4]), new HashMap<String, Object>());
			return;
		}
		runDataProcessor(args.length > 0 ? new XmlFile(new File(args[0])).getDocument() : null, new HashMap<String, Object>());
	}

	/**
	 * Runs the Data Processor as its GEL script does, in a new instance of the
	 * Data Processor's process initiated by admin
	 * 
	 * @param payload
	 *            the XOG-invoke payload, or null when started by the job
	 * @param variables
	 *            further GEL variables (jobParamKill, jschClassName, ...)
	 * @return the process instance ID
	 */
	public static long runDataProcessor(Document payload, Map<String, Object> variables) throws Exception {
		SecurityIdentifier admin = UserSessionControllerFactory.getInstance().init("admin");
		return runProcess(startProcessInstance("rego_data_processor", payload, admin), admin, variables, dataProcessorScript(payload));
	}

	/**
	 * Starts an instance of the process with this code for the user, with the
	 * request, and runs its GEL script in a thread of its own, as Clarity's
	 * process engine does; only the Data Processor's process has a script here,
	 * the others end at once
	 * 
	 * @return the process instance ID
	 * @throws IllegalArgumentException
	 *             when no process has this code
	 */
	public static long invokeProcess(String processCode, Document request, SecurityIdentifier user) throws Exception {
		long processInstanceId = startProcessInstance(processCode, request, user);
		Script script = processCode.equals("rego_data_processor") ? dataProcessorScript(request) : gelContext -> {
		};
		new Thread(() -> {
			try {
				runProcess(processInstanceId, user, new HashMap<String, Object>(), script);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		return processInstanceId;
	}

	/**
	 * Runs the MS Project importer as its GEL script does, in a new instance of
	 * the importer's process initiated by admin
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
		SecurityIdentifier admin = UserSessionControllerFactory.getInstance().init("admin");
		return runProcess(startProcessInstance("rego_msp_importer", null, admin), admin, variables, gelContext -> {
			MSPImporter mspImporter = new MSPImporter();
			mspImporter.initialize(gelContext, queryFile, 1, partialImport, archiveDeletedTasks);
			try {
				mspImporter.enableCustomAttributeSupport();
				mspImporter.getMSPFile(objectInstanceID, Long.parseLong((String) variables.get("gel_processInstanceId")), prDocumentStorage).execute();
			} finally {
				mspImporter.close();
			}
		});
	}

	/**
	 * The GEL script of the Data Processor's process: a query-runner request
	 * (&lt;queries breakOnError autoCommit&gt;&lt;query queryText/&gt;...) has its
	 * queries run on the script's connection, any other the Data Processor
	 */
	private static Script dataProcessorScript(Document request) {
		return gelContext -> {
			Element queries = request == null ? null : (Element) request.getElementsByTagName("queries").item(0);
			if (queries == null) {
				DataProcessor dataProcessor = new DataProcessor();
				dataProcessor.initialize(gelContext, 0);
				dataProcessor.executeProcesses(request);
				dataProcessor.close();
				return;
			}
			Connection conn = gelContext.getConnection();
			conn.setAutoCommit(Boolean.parseBoolean(queries.getAttribute("autoCommit")));
			NodeList queryList = queries.getElementsByTagName("query");
			for (int i = 0; i < queryList.getLength(); i++) {
				try (Statement statement = conn.createStatement()) {
					statement.execute(((Element) queryList.item(i)).getAttribute("queryText"));
				} catch (SQLException e) {
					if (Boolean.parseBoolean(queries.getAttribute("breakOnError"))) throw e;
				}
			}
			if (!conn.getAutoCommit()) conn.commit();
		};
	}

	/**
	 * Adds a running instance (BPM_RUN_PROCESSES) of the process definition
	 * (BPM_DEF_PROCESSES) with this code, with the request it was given
	 * 
	 * @return the process instance ID
	 * @throws IllegalArgumentException
	 *             when no process has this code
	 */
	private static long startProcessInstance(String processCode, Document request, SecurityIdentifier user) throws Exception {
		long processInstanceId = IdGenerator.getCommonIdNextValue("BPM_RUN_PROCESSES", null, user, 1);
		if (execute("INSERT INTO BPM_RUN_PROCESSES (ID, PROCESS_VERSION_ID, INITIATED_BY, REQUEST) SELECT ?, ID, ?, ? FROM BPM_DEF_PROCESSES WHERE PROCESS_CODE = ?",
				processInstanceId, user.getUserId(), request == null ? null : new XmlFile(request).xmlToString(), processCode) == 0) {
			throw new IllegalArgumentException("The process does not exist: " + processCode);
		}
		return processInstanceId;
	}

	/**
	 * Runs a GEL script in a process instance, with the variables Clarity sets,
	 * then ends the instance as Clarity does: BPM_PIS_DONE, or BPM_PIS_ERROR
	 * when the script threw
	 * 
	 * @return the process instance ID
	 */
	private static long runProcess(long processInstanceId, SecurityIdentifier user, Map<String, Object> variables, Script script) throws Exception {
		variables.put("gel_processInstanceId", String.valueOf(processInstanceId));
		variables.putIfAbsent("gel_stepInstanceId", "1");
		variables.putIfAbsent("gel_stepActionId", "1");
		variables.putIfAbsent("gel_stepActionResultId", "1");
		String status = "BPM_PIS_ERROR";
		try (Connection conn = ConnectionContext.getContext("niku").getConnection(0)) {
			script.run(new GELContext(conn, DbVendorType.POSTGRES, user, variables));
			status = "BPM_PIS_DONE";
		} finally {
			execute("UPDATE BPM_RUN_PROCESSES SET STATUS_CODE = ?, END_DATE = NOW() WHERE ID = ?", status, processInstanceId);
		}
		return processInstanceId;
	}

	/**
	 * @return the number of rows the statement changed
	 */
	private static int execute(String sql, Object... params) throws SQLException {
		try (Connection conn = ConnectionContext.getContext("niku").getConnection(0); PreparedStatement pSQL = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				pSQL.setObject(i + 1, params[i]);
			}
			return pSQL.executeUpdate();
		}
	}
}
