/* Stand-in for Clarity PPM's com.niku.union.bpm.BusinessProcessUtils: writes process instance messages to BPM_ERRORS. */
package com.niku.union.bpm;

import com.niku.union.security.SecurityIdentifier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.lang.StringUtils;

/**
 * Writes messages to the process instance message log (BPM_ERRORS)
 * 
 */
public class BusinessProcessUtils {

	/**
	 * Inserts a message of a process step into BPM_ERRORS on the given
	 * connection. An SQL error is printed to stderr.
	 * 
	 * @param processInstanceId
	 * @param stepInstanceId
	 * @param stepActionResultId
	 * @param stepActionId
	 * @param level
	 *            BPM_PMT_INFO | BPM_PMT_WARNING | BPM_PMT_ERROR
	 * @param message
	 *            Cut to 1800 characters
	 * @param securityIdentifier
	 *            The user written as creator
	 * @param connection
	 */
	public void setProcessInstanceMessage(long processInstanceId, long stepInstanceId, long stepActionResultId, long stepActionId, String level, String message,
			SecurityIdentifier securityIdentifier, Connection connection) {
		String sql = "INSERT INTO BPM_ERRORS (ID, PROCESS_VERSION_ID, STEP_ID, STEP_ACTION_ID, STEP_ACTION_RESULT_ID, STEP_CONDITION_ID, "
				+ "PROCESS_INSTANCE_ID, STEP_INSTANCE_ID, TYPE_CODE, MESSAGE_CODE, EXCEPTION_TRACE2, CREATED_DATE, CREATED_BY, LAST_UPDATED_DATE, LAST_UPDATED_BY) "
				+ "VALUES (?, -1, -1, ?, ?, -1, ?, ?, ?, 'bpm.raw.message', ?, ?, ?, ?, ?)";
		try (PreparedStatement idSQL = connection.prepareStatement("CALL CMN_ID_SP(?, ?, ?)"); PreparedStatement pSQL = connection.prepareStatement(sql)) {
			idSQL.setString(1, "BPM_ERRORS");
			idSQL.setInt(2, -99);
			idSQL.setInt(3, 1);
			ResultSet rs = idSQL.executeQuery();
			rs.next();

			Timestamp now = new Timestamp(System.currentTimeMillis());
			int i = 1;
			pSQL.setLong(i++, rs.getLong(1));
			pSQL.setLong(i++, stepActionId);
			pSQL.setLong(i++, stepActionResultId);
			pSQL.setLong(i++, processInstanceId);
			pSQL.setLong(i++, stepInstanceId);
			pSQL.setString(i++, level);
			pSQL.setString(i++, StringUtils.substring(message, 0, 1800));
			pSQL.setTimestamp(i++, now);
			pSQL.setLong(i++, securityIdentifier.getUserId());
			pSQL.setTimestamp(i++, now);
			pSQL.setLong(i++, securityIdentifier.getUserId());
			pSQL.executeUpdate();
		} catch (SQLException e) {
			System.err.println("Unable to write the process message to BPM_ERRORS: " + e.getMessage());
		}
	}
}
