/*
 * Writes log messages as rows in the BPM_ERRORS table, tagged with process instance, step, step
 * action, action result and user IDs read once from the GEL context at construction. Every print
 * and println overload funnels into println(String, String), which maps the level name to a type
 * code, inserts one row and commits. A Result becomes one line of record count and elapsed time,
 * raised to ERROR with a stack trace when it carries an exception. The connection is held for the
 * object's life and released by close().
 */
package com.selvavia.logPrinter;

import com.niku.union.gel.GELContext;
import com.selvavia.db.DBConnection;
import com.selvavia.db.DBPreparedStatement;
import com.selvavia.result.Result;
import com.selvavia.result.ResultList;
import com.selvavia.utils.Utils;

import java.sql.Connection;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class LogPrinterGELConn implements LogPrinter
{
	/**
	 * Their toString names are what println(String, String) receives and what gelGELLogLevel
	 * matches case-insensitively.
	 */
	public static enum LogLevel { INFO, WARN, ERROR };
	
	private final GELContext gelContext;
    private final DBConnection dbConn;
	private final long processInstanceID;
	private final long stepID;
	private final long stepActionID;
	private final long stepActionResultID;
	private final long userID;

	protected LogPrinterGELConn(GELContext gelContext, DBConnection dbConn)
	{
		this.gelContext = gelContext;
		this.dbConn = dbConn;
		
		// Each variable must exist and print as a parseable long, or construction fails with a
		// NullPointerException or NumberFormatException.
		this.processInstanceID = getGelContextVariableLong("gel_processInstanceId");
		this.stepID = getGelContextVariableLong("gel_stepInstanceId");
		this.stepActionID = getGelContextVariableLong("gel_stepActionId");
		this.stepActionResultID = getGelContextVariableLong("gel_stepActionResultId");
		this.userID = gelContext.getSecurityIdentifier().getUserId();	
	}
	
	public void print(String message)
	{
		this.println(message);
	}
	  
	public void println(String message)
	{
		this.println(LogLevel.INFO.toString(), message);
	}
	  
	/**
	 * Logs the message only when messageLevel does not exceed debugLevel.
	 * @param debugLevel
	 * @param messageLevel
	 * @param message
	 */
	public void println(int debugLevel, int messageLevel, String message)
	{
		// A lower messageLevel is more important: with debugLevel 2, levels 0 to 2 are logged and
		// 3 is dropped; logged lines are always INFO.
		if (messageLevel <= debugLevel)
		{
			this.println(LogLevel.INFO.toString(), message);
		}
	}
	  
	/**
	 * Each call inserts and commits its own row, so one message never waits on another.
	 */
	public void println(String logLevel, String message)
	{
	    DBPreparedStatement pSQL = null;
		try
		{				
			String sql = "INSERT INTO BPM_ERRORS\r\n" + 
							  "  (ID, PROCESS_VERSION_ID, STEP_ID, STEP_ACTION_ID, STEP_ACTION_RESULT_ID, STEP_CONDITION_ID, \r\n" + 
							  "   PROCESS_INSTANCE_ID, STEP_INSTANCE_ID, TYPE_CODE, MESSAGE_CODE, EXCEPTION_TRACE2,\r\n" + 
							  "   CREATED_DATE, CREATED_BY, LAST_UPDATED_DATE, LAST_UPDATED_BY)\r\n" + 
							  "VALUES\r\n" + 
							  "  (?, ?, ?, ?, ?, ?, \r\n" + 
							  "   ?, ?, ?, ?, ?,\r\n" + 
							  "   ?, ?, ?, ?)";
			
			pSQL = dbConn.prepareStatement(sql);
						
			// The row ID is drawn from dbConn for BPM_ERRORS on every call.
			long nextID = dbConn.getNextID("BPM_ERRORS");
			Date createdDate = new Date();

			int i = 1;
			pSQL.setParam(i++, nextID);
			// Binding order must follow the column list: -1 goes into PROCESS_VERSION_ID, STEP_ID
			// and STEP_CONDITION_ID, while the stepID field lands in STEP_INSTANCE_ID.
			pSQL.setParam(i++, -1);
			pSQL.setParam(i++, -1);
			pSQL.setParam(i++, stepActionID);
			pSQL.setParam(i++, stepActionResultID);
			pSQL.setParam(i++, -1);
			pSQL.setParam(i++, processInstanceID);
			pSQL.setParam(i++, stepID);
			pSQL.setParam(i++, gelGELLogLevel(logLevel));
			pSQL.setParam(i++, "bpm.raw.message");
			// Keeps at most the first 1800 characters; a null message binds as null.
			pSQL.setParam(i++, StringUtils.substring(message, 0, 1800));
			// The same timestamp and user fill both the created and last-updated columns.
			pSQL.setParam(i++, createdDate);
			pSQL.setParam(i++, userID);
			pSQL.setParam(i++, createdDate);
			pSQL.setParam(i++, userID);
			
			pSQL.executeUpdate();
			dbConn.commit();
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			try { if (pSQL != null) pSQL.close(); } catch (Exception e) {}
		}
	}
	
	public void print(Result result)
	{
		String logLevel = LogLevel.INFO.toString();
		StringBuilder sb = new StringBuilder();

		if (result.getActionID() != null)
		{
			sb.append(result.getActionID() + ". ");
		}
		
		sb.append("Records: " + resultFormatInt.format(result.getSuccessRecords()) 
				+ " / " + resultFormatInt.format(result.getElapsedMillis()) + "(ms). ");
		
		// An exception switches the row to BPM_PMT_ERROR; the appended stack trace counts toward
		// the 1800-character cut.
		if (result.getException() != null)
		{
			logLevel = LogLevel.ERROR.toString();
			sb.append(" Error: " + Utils.stackTraceToString(result.getException()));
		}
		
		this.println(logLevel, sb.toString());
	}
	
	public int print(ResultList resultList)
	{
		// Numbering starts at 1, so the return is one past the last number: three results return
		// 4.
		int i = 1;
		for (Result result : resultList.getResultList())
		{
			System.out.print(i + ") ");
			print(result);
			i++;
		}
		return i;
	}
	
	public int print(ResultList resultList, int startIndex)
	{
		int i = 1;
		for (Result result : resultList.getResultList())
		{
			// startIndex uses the same 1-based numbering; skipped results are still counted, so
			// the return matches print(resultList).
			if (i >= startIndex)
			{
				System.out.print(i + ") ");
				print(result);
			}
			i++;
		}
		return i;
	}
	
	/**
	 * Any name other than WARN or ERROR maps to the info code; a null name throws
	 * NullPointerException.
	 */
	public String gelGELLogLevel(String logLevel)
	{
		if (logLevel.equalsIgnoreCase(LogLevel.WARN.toString()))
		{
			return "BPM_PMT_WARNING";
		}

		if (logLevel.equalsIgnoreCase(LogLevel.ERROR.toString()))
		{
			return "BPM_PMT_ERROR";
		}
		
		return "BPM_PMT_INFO";
	}
	
	public void close()
	{
		// After this, println can no longer write, since every insert goes through this
		// connection.
		try { if (this.dbConn != null) this.dbConn.close(); } catch (Exception e) {}
	}
	
	private String getGelContextVariable(String variableName)
	{
		return gelContext.getVariable(variableName).toString();
	}
	
	private long getGelContextVariableLong(String variableName)
	{
		return Long.valueOf(getGelContextVariable(variableName));
	}

	@Override
	public Connection getDBConn() {
		return dbConn;
	}
	
}
