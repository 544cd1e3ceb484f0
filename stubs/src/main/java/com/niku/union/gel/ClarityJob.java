/* Stand-in for Clarity PPM running the GEL script of a process that calls the Data Processor: it does Clarity's part of the
 * Clarity-job start and no more (a process instance initiated by a user, the GEL context with the variables Clarity sets),
 * then makes the script's calls. Usage: ClarityJob [xog-invoke-payload.xml]; the database comes from the clarity.db.* settings. */
package com.niku.union.gel;

import com.niku.union.config.properties.types.DbVendorType;
import com.niku.union.persistence.connection.ConnectionContext;
import com.niku.union.persistence.utils.IdGenerator;
import com.niku.union.security.SecurityIdentifier;
import com.niku.union.security.UserSessionControllerFactory;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.xml.XmlFile;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

public class ClarityJob {

	public static void main(String[] args) throws Exception {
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
