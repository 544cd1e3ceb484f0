package com.selvavia.result;

import com.selvavia.ws.HttpRequest;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * This class is a generic result class that can be associated with and used in 
 * different activities. This class contains format methods and number of record 
 * success, warning and error records.
 */

public class Result 
{
	/**
	 * getRecordStatusID maps these values to 4, 5 and 6, and getLogLevel maps them to INFO, WARN
	 * and ERROR.
	 */
	public enum ResultStatus {
		SUCCESS,
		WARNING,
		FAILURE 
	}
	
	private String actionID;
	/**
	 * Boxed so that null can mean "not started" or "still running".
	 */
	private Long startMillis;
	private Long finishMillis;
	/**
	 * Kept apart from the start and finish times. It changes only through setElapsedTime and
	 * incrementResult, and getElapsedMillis never reads it.
	 */
	private long elapsedTime;
	private String recordID;     
	private ResultStatus status;
	private String httpVerb;
	private String httpResource;
	private String httpRequestString;
	private int httpStatusCode;
	private String httpResponseString;
	private String description;
	private int successRecords  = 0;
	private int warnRecords     = 0;
	private int errorRecords    = 0;
	private boolean isError     = false;
	private Exception exception;
	
	// Formatters
	public final static DecimalFormat numberFormatInt = new DecimalFormat("##,##,##,##,##,##,###"); 

	//===========================================================================
	/**
	 * Instantiate a result object. The elapsed timer is started at object
	 * initialization.
	 */ 
	public Result()
	{
		// The timer runs from construction, so elapsed time includes any work done before the
		// caller starts counting records.
		startTime();
		setIsError(false);
		setStatus(ResultStatus.SUCCESS);
	}
	
	//===========================================================================
	/**
	 * Instantiate a result object. The elapsed timer is started at object
	 * initialization.
	 * @param newActionID      new action ID
	 */ 
	public Result(String newActionID)
	{
		setActionID(newActionID);
		startTime();
		setIsError(false);
		setStatus(ResultStatus.SUCCESS);
	}
	
	//================================================================
	/**
	 * Get the number of success records as a formatted string
	 * @return successRecords
	 */
	public String getSuccessRecordsString()
	{
		// DecimalFormat applies only the last grouping interval, so this pattern groups by threes.
		// For example, 1234567 becomes "1,234,567" with the default locale's separators.
		return (numberFormatInt.format(getSuccessRecords()));
	}

	//================================================================
	/**
	 * Get the number of warning records as a formatted string
	 * @return warnRecords
	 */
	public String getWarnRecordsString()
	{
		return (numberFormatInt.format(getWarnRecords()));
	}

	//================================================================
	/**
	 * Get the number of error records as a formatted string
	 * @return errorRecords
	 */
	public String getErrorRecordsString()
	{
		return (numberFormatInt.format(getErrorRecords()));
	}
	
	//================================================================
	/**
	 * Get the elapsed time (MS)
	 * @return elapsed time
	 */
	public String getElapsedTimeString()
	{
		return (numberFormatInt.format(getElapsedMillis()) + "(ms)");
	}

	//================================================================
	/**
	 * Get the elapsed time (S)
	 * @return elapsed seconds
	 */
	public String getElapsedSecondsString()
	{
		// Integer division truncates, so 1999 ms shows as "0(s)".
		return (numberFormatInt.format(getElapsedMillis()/1000) + "(s)");
	}

	//================================================================
	/**
	 * Get the result as a string. This provides a standard format for output.
	 * ActionId: record count/elapsed time.
	 * 
	 * @return result string
	 */
	@Override 
	public String toString()	
	{
		if (getActionID() != null)
			return (getActionID() + ":" + getSuccessRecordsString() + "/" + getElapsedTimeString());
		else
		    return ("Records:" + getSuccessRecordsString() + "/" + getElapsedTimeString());
	}
		  
	//================================================================
	/**
	 * Get the result as a string in elapsed seconds. This provides a standard format for output.
	 * ActionId: record count/elapsed time.
	 * 
	 * @return result string
	 */
	public String toStringSeconds()	
	{
		if (getActionID() != null)
			return (getActionID() + ":" + getSuccessRecordsString() + "/" + getElapsedSecondsString());
		else
		    return ("Records:" + getSuccessRecordsString() + "/" + getElapsedSecondsString());
	}
	
	//================================================================
	/**
	 * Get the result as a string but using the abbreviated ActionID. This provides a standard format for output.
	 * ActionId: record count/elapsed time.
	 * 
	 * @return result string
	 */
	public String toStringAbbr()	
	{
		// This differs from toString only when there is no action ID: the "Records:" prefix is
		// dropped.
		if (getActionID() != null)
			return (getActionID() + ":" + getSuccessRecordsString() + "/" + getElapsedTimeString());
		else
		    return (getSuccessRecordsString() + "/" + getElapsedTimeString());
	}
 
	//================================================================
	/**
	 * Get the result as a string but using the abbreviated ActionID.Show time is in seconds. This provides a standard format for output.
	 * ActionId: record count/elapsed time.
	 * 
	 * @return result string
	 */
	public String toStringAbbrSeconds()	
	{
		if (getActionID() != null)
			return (getActionID() + ":" + getSuccessRecordsString() + "/" + getElapsedSecondsString());
		else
		    return (getSuccessRecordsString() + "/" + getElapsedSecondsString());
	}		

	//================================================================
	/**
	 * Return elapsed time in milliseconds.
	 * 
	 * @return elapsed time
	 */
	public Long getElapsedMillis()
	{	
		// Returns zero when no start time is recorded.
		if (getStartMillis() == null)
			return 0L;

		// While the timer is running, each call returns a larger value measured against the
		// current clock.
		if (getFinishMillis() == null)
			return System.currentTimeMillis() - startMillis;

		return finishMillis - startMillis;
	}

	//================================================================
	/**
	 * Return elapsed seconds.
	 * 
	 * @return elapsed seconds.
	 */
	public Long getElapsedSeconds()
	{
		return getElapsedMillis() / 1000;     
	}

	//================================================================
	/**
	 * Start the timer
	 * 
	 */
	public void startTime()
	{
		// Clearing the finish time lets stopTime record a new stop after a restart.
		setStartMillis(System.currentTimeMillis());
		setFinishMillis(null);
	}

	//================================================================
	/**
	 * Stop elapsed time.
	 */
	public void stopTime()
	{
		// Only the first stop counts. A later stopTime or setError keeps the original finish time.
		if (getFinishMillis() == null)
		    setFinishMillis(System.currentTimeMillis());
	}

	//================================================================
	/**
	 * Increment success records and return the current value.
	 * 
	 * @return successRecords
	 */
	public int incrementSuccessRecords(int numRecords)
	{
		setSuccessRecords(getSuccessRecords() + numRecords);
		return getSuccessRecords();
	}
	
	//================================================================
	/**
	 * Increment warning records and return the current value.
	 * 
	 * @return warning records
	 */
	public int incrementWarnRecords(int numRecords)
	{
		setWarnRecords(getWarnRecords() + numRecords);
		return getWarnRecords();
	}

	//================================================================
	/**
	 * Increment error records and return the current value.
	 * 
	 * @return errorRecords
	 */
	public int incrementErrorRecords(int numErrorRecords)
	{
		setErrorRecords(getErrorRecords() + numErrorRecords);
		return getErrorRecords();
	}
	
	//================================================================
	/**
	 * Increment success, warning and error records by those of another result.
	 */
	public void incrementRecords(Result result)
	{
		incrementSuccessRecords(result.getSuccessRecords());
		incrementWarnRecords(result.getWarnRecords());
		incrementErrorRecords(result.getErrorRecords());
	}	
	
	//================================================================
	/**
	 * Increment success records using SQL batch update counts and return the current value.
	 * @return successRecords
	 */
	public int incrementSuccessRecords(int[] sqlBatch)
	{
		// Non-positive update counts are skipped, so JDBC's SUCCESS_NO_INFO (-2) and
		// EXECUTE_FAILED (-3) add nothing. For example, {1, -2, 3} adds 4.
		int num = 0;
		
		// Compute execute update batch number of records
		for (int i : sqlBatch)          
		{    
			if (i > 0)
				num += i;
		}
		
        setSuccessRecords(getSuccessRecords() + num);
		return getSuccessRecords();
	}

	//================================================================
	/**
	 * Increment result
	 */
	public void incrementResult(Result result)
	{
		// Adds the other result's elapsed milliseconds, which are still growing if it is running.
		// Only success records are added; warning and error counts are left as they are, unlike
		// incrementRecords.
		setElapsedTime(getElapsedTime() + result.getElapsedMillis());
		setSuccessRecords(getSuccessRecords() + result.getSuccessRecords());
	}
	
	//================================================================
	/**
	 * Set the error status.
	 */
	public void setError(Exception e)
	{
    	// Marks the failure and freezes the timer in one call. If the timer was already stopped,
    	// the earlier finish time stays.
    	setIsError(true);
    	setException(e);
    	setStatus(ResultStatus.FAILURE);
    	stopTime();
	}

	//================================================================
	/**
	 * Get the record status ID
	 * 
	 * @return record status ID
	 */
	public BigDecimal getRecordStatusID()
	{		
		// A null status throws NullPointerException. The final null is returned only for a status
		// not listed here.
		if (getStatus().equals(ResultStatus.SUCCESS))
			return new BigDecimal(4);
		else if (getStatus().equals(ResultStatus.WARNING))
			return new BigDecimal(5);
		else if (getStatus().equals(ResultStatus.FAILURE))
			return new BigDecimal(6);
		else
			return null;
	}

	//=====================================================================
	/**
	 * Get the log level
	 * @return WARN, INFO or ERROR
	 */
	public String getLogLevel()
	{
		// Any status other than SUCCESS or WARNING is logged as ERROR, including one added to the
		// enum later.
		if (getStatus().equals(ResultStatus.SUCCESS))
			return "INFO";
		else if (getStatus().equals(ResultStatus.WARNING))
			return "WARN";
		else
			return "ERROR";    
	}
	
	//=====================================================================
	/**
	 * Append the description. First check if the existing description is null. If
	 * so, just take the description string. Otherwise, concatenate and append
	 * to the existing description. Append a semicolon and space if the
	 * existing detail is not blank.
	 * 
	 * @param newDescription
	 *            New description
	 */
	public void appendDescription(String newDescription)
	{	
		// Null or empty text is ignored. Entries are joined with "; ", so "a" then "b" gives "a;
		// b". An existing empty description (not null) yields "; b".
		if ((newDescription == null) || (newDescription.length() == 0))
			return;

		// Are we replacing the existing description?
		if (getDescription() == null)
		{
			setDescription(newDescription);
		}
		else      
		{
			// Concatenate to the existing description
			setDescription(getDescription() + "; " + newDescription);
		}
	}

	//=====================================================================
	/**
	 * Get the total number of records: success + warnings + errors
	 * @return total records
	 */
	public int getTotalRecords()
	{
		// The int sum can overflow if the counts are very large.
		return (getSuccessRecords() + getWarnRecords() + getErrorRecords());
	}
	
	//=====================================================================
	/**
	 * Set all the record counts
	 * @param newSuccessRecords
	 * @param newWarnRecords
	 * @param newErrorRecords
	 */
	public void setRecordCounts(int newSuccessRecords, int newWarnRecords, int newErrorRecords)
	{
		setSuccessRecords(newSuccessRecords);
		setWarnRecords(newWarnRecords);
		setErrorRecords(newErrorRecords);
	}

	//==========================================================================
	//
	// General getters
	//
	//==========================================================================

	public String getActionID()
	{
		return actionID;
	}

	public Long getStartMillis()
	{
		return startMillis;
	}

	public Long getFinishMillis()
	{
		return finishMillis;
	}

	public long getElapsedTime()
	{
		return elapsedTime;
	}

	public ResultStatus getStatus()
	{
		return status;
	}

	public String getRecordID()
	{
		return recordID;
	}

	public String getHttpVerb()
	{
		return httpVerb;
	}

	public String getHttpResource()
	{
		return httpResource;
	}

	public String getHttpRequestString()
	{
		return httpRequestString;
	}

	public int getHttpStatusCode()
	{
		return httpStatusCode;
	}

	public String getHttpResponseString()
	{
		return httpResponseString;
	}

	public String getDescription()
	{
		return description;
	}

	public int getSuccessRecords()
	{
		return successRecords;
	}

	public int getWarnRecords()
	{
		return warnRecords;
	}

	public int getErrorRecords()
	{
		return errorRecords;
	}

	public boolean getIsError()
	{
		return isError;
	}

	public Exception getException()
	{
		return exception;
	}
	
	//==========================================================================
	//
	// General setters
	//
	//==========================================================================	
	
	public void setActionID(String newActionID)
	{
		actionID = newActionID;
	}

	/**
	 * Private: only the constructors, startTime and the timer methods move the start time.
	 */
	private void setStartMillis(Long newStartMillis)
	{
		startMillis = newStartMillis;
	}

	private void setFinishMillis(Long newFinishMillis)
	{
		finishMillis = newFinishMillis;
	}

	public void setElapsedTime(long newElapsedTime)
	{
		elapsedTime = newElapsedTime;
	}

	public void setStatus(ResultStatus newStatus)
	{
		status = newStatus;
	}

	public void setRecordID(String newRecordID)
	{
		recordID = newRecordID;
	}

	public void setHttpVerb(HttpRequest.HttpVerb newHttpVerb)
	{
		// Stores the verb's toString text. A null verb throws NullPointerException.
		httpVerb = newHttpVerb.toString();
	}
	
	public void setHttpVerb(String newHttpVerb)
	{
		httpVerb = newHttpVerb;
	}

	public void setHttpResource(String newHttpResource)
	{
		httpResource = newHttpResource;
	}

	public void setHttpRequestString(String newHttpRequestString)
	{
		httpRequestString = newHttpRequestString;
	}

	public void setHttpStatusCode(int newHttpStatusCode)
	{
		httpStatusCode = newHttpStatusCode;
	}

	public void setHttpResponseString(String newHttpResponseString)
	{
		httpResponseString = newHttpResponseString;
	}

	public void setDescription(String newDescription)
	{
		description = newDescription;
	}

	public void setSuccessRecords(int newSuccessRecords)
	{
		successRecords = newSuccessRecords;
	}

	public void setWarnRecords(int newWarnRecords)
	{
		warnRecords = newWarnRecords;
	}

	public void setErrorRecords(int newErrorRecords)
	{
		errorRecords = newErrorRecords;
	}

	public void setIsError(boolean newIsError)
	{
		isError = newIsError;
	}

	/**
	 * Private: only setError records the exception.
	 */
	private void setException(Exception newException)
	{
		exception = newException;
	}
}
