package com.selvavia.logPrinter;

import com.niku.union.bpm.BusinessProcessFactory;
import com.niku.union.bpm.BusinessProcessUtils;
import com.niku.union.gel.GELContext;
import com.niku.union.persistence.connection.ConnectionContext;
import com.niku.union.security.SecurityIdentifier;
import com.selvavia.result.Result;
import com.selvavia.result.ResultList;
import com.selvavia.utils.Utils;

import java.sql.Connection;

/**
 * Writes log lines as BPM process instance messages for one step action, using its own database
 * connection.
 */
public class LogPrinterGEL implements LogPrinter
{
    private GELContext              gelContext;
    private Connection              dbConn;

    private long                    processID;
    private long                    stepID;
    private long                    stepActionID;
    private long                    stepActionResultID;
    private BusinessProcessUtils    bpUtils;
    private SecurityIdentifier      secID;

    /**
     * Uses the GEL context to build the contextVariables and GEL specific
     * logger.
     *
     * @param gelContext
     * @throws LogPrinterException
     */
    protected LogPrinterGEL(GELContext gelContext) throws LogPrinterException
    {
        if (gelContext == null)
        {
            throw new LogPrinterException("Cannot instantiate a LogPrinter without a GEL Context");
        }

        // =============================================================================================================
        // Using the gel context, build the logger and the associated context
        // variables
        // An error at this stage will be thrown back to the calling class.
        // The logger uses its own connection from the "niku" connection context
        // =============================================================================================================

        setGelContext(gelContext);

        // Set the Context variables required by GEL
        setProcessID(getGelContextVariableLong("gel_processInstanceId"));
        // The ids are read once, so every line from this printer is attached to the same process,
        // step and action.
        setStepID(getGelContextVariableLong("gel_stepInstanceId"));
        setStepActionID(getGelContextVariableLong("gel_stepActionId"));
        setStepActionResultID(getGelContextVariableLong("gel_stepActionResultId"));

        try
        {
            setDBConn(ConnectionContext.getContext("niku").getConnection(0));
            // Each message is committed as soon as it is written, without waiting on any other
            // connection's transaction.
            getDBConn().setAutoCommit(true);
        } catch (Exception e)
        {
            // Context variables are read before this point, so their parse errors escape
            // unwrapped.
            throw new LogPrinterException("Unable to get logger connection: " + e.getMessage(), e);
        }

        setBPUtils(BusinessProcessFactory.getBusinessProcessUtils());
        setSecurityIdentifier(gelContext.getSecurityIdentifier());
    }

    public enum LogLevel
    {
        INFO, WARN, ERROR
    }

    /**
     * Prints a message to the log at INFO level.
     *
     * @param message
     */
    public void print(String message)
    {
        println(message);
    }

    /**
     * Prints a message to the log at INFO level.
     *
     * @param message
     */
    public void println(String message)
    {
        println("INFO", message);
    }

    /**
     * Prints a message checking the debug level so that not all
     * printlns end up in the log. Does not print when actionID is greater than
     * the debug level
     *
     * @param debugLevel
     * @param actionID
     * @param message
     */
    public void println(int debugLevel, int actionID, String message)
    {
        // For example, with debugLevel 2, actionIDs 1 and 2 print and 3 is dropped.
        if (actionID <= debugLevel)
        {
            println("INFO", message);
        }
    }

    /**
     * Generic method to print to the log.
     *
     * @param contextLevel such as INFO, ERROR, WARN
     * @param message
     */
    public void println(String contextLevel, String message)
    {
        // contextLevel must not be null (see gelGELLogLevel).
        getBPUtils().setProcessInstanceMessage(getProcessID(), getStepID(), getStepActionResultID(), getStepActionID(), gelGELLogLevel(contextLevel), message, getSecurityIdentifier(), getDBConn());
    }

    /*
     * Print a Result object to the GEl Log
     *
     * @see com.selvavia.logPrinter.LogPrinter#print(com.selvavia.result.Result)
     */
    public void print(Result result)
    {
        String logLevel = "INFO";
        StringBuilder sb = new StringBuilder();

        if (result.getActionID() != null)
        {
            sb.append(result.getActionID() + ". ");
        }

        // The level stays INFO unless the result carries an exception.
        sb.append("Records: " + resultFormatInt.format(result.getSuccessRecords()) + " / " + resultFormatInt.format(result.getElapsedMillis()) + "(ms). ");

        if (result.getException() != null)
        {
            // Any exception raises the whole line to ERROR and appends its full stack trace.
            logLevel = "ERROR";
            sb.append(" Error: " + Utils.stackTraceToString(result.getException()));
        }

        println(logLevel, sb.toString());
    }

    /*
     * Print a ResultList object to the GEl Log
     *
     * @see com.selvavia.logPrinter.LogPrinter#print(com.selvavia.result.ResultList)
     */
    public int print(ResultList resultList)
    {
        int actionID = 1;
        for (Result result : resultList.getResultList())
        {
            // The numbering goes to standard output only; the GEL log line does not carry it.
            System.out.print(actionID + ") ");
            print(result);
            actionID++;
        }

        // Returns one past the last index, so three results return 4.
        return actionID;
    }

    /*
     * Print a ResultList object to the GEl Log
     *
     * @see com.selvavia.logPrinter.LogPrinter#print(com.selvavia.result.ResultList, int)
     */
    public int print(ResultList resultList, int actionAfterID)
    {
        int actionID = 1;
        for (Result result : resultList.getResultList())
        {
            // The bound is inclusive. For example, with five results and actionAfterID 3, results
            // 3 to 5 print and 6 is returned. Passing the previous return value prints only
            // results added since.
            if (actionID >= actionAfterID)
            {
                System.out.print(actionID + ") ");
                print(result);
            }
            actionID++;
        }

        return actionID;
    }

    /**
     * Translate a contextLevel to GEL level equivalent
     *
     * @param contextLevel
     * @return
     */
    public String gelGELLogLevel(String contextLevel)
    {
        // Matching ignores case, and any unrecognised level maps to INFO. A null level throws
        // NullPointerException.
        if (contextLevel.equalsIgnoreCase("WARN"))
        {
            return "BPM_PMT_WARNING";
        } else if (contextLevel.equalsIgnoreCase("ERROR"))
        {
            return "BPM_PMT_ERROR";
        } else
        {
            return "BPM_PMT_INFO";
        }
    }

    /* (non-Javadoc)
     * @see com.selvavia.logPrinter.LogPrinter#close()
     */
    @Override
    public void close()
    {
        // Failures while closing are ignored, so close never throws.
        try
        {
            if (getDBConn() != null)
            {
                getDBConn().close();
            }
        } catch (Exception ignoredException)
        {
        }
    }

    /*
     * Uses the supplied variableName to retrieve from the GEL Context. The
     * resulting GEL Context object is cast to a string before being returned
     */
    private String getGelContextVariable(String variableName)
    {
        // The variable must hold a String, otherwise the cast throws ClassCastException.
        return (String) getGelContext().getVariable(variableName);
    }

    private long getGelContextVariableLong(String variableName)
    {
        // Needs a decimal string such as "10234". A missing or non-numeric variable throws
        // NumberFormatException out of the constructor.
        return Long.valueOf(getGelContextVariable(variableName));
    }

    // ==============================================================================================================================================================
    // Accessors
    // ==============================================================================================================================================================

    public GELContext getGelContext()
    {
        return gelContext;
    }

    /**
     * Get the connection object the printer was initiated with (if any)
     *
     * @return
     */
    public Connection getDBConn()
    {
        return dbConn;
    }

    private long getProcessID()
    {
        return processID;
    }

    private long getStepID()
    {
        return stepID;
    }

    private long getStepActionID()
    {
        return stepActionID;
    }

    private long getStepActionResultID()
    {
        return stepActionResultID;
    }

    private BusinessProcessUtils getBPUtils()
    {
        return bpUtils;
    }

    private SecurityIdentifier getSecurityIdentifier()
    {
        return secID;
    }

    private void setGelContext(GELContext gelContext)
    {
        this.gelContext = gelContext;
    }

    private void setDBConn(Connection dbConn)
    {
        this.dbConn = dbConn;
    }

    private void setProcessID(long processID)
    {
        this.processID = processID;
    }

    private void setStepID(long stepID)
    {
        this.stepID = stepID;
    }

    private void setStepActionID(long stepActionID)
    {
        this.stepActionID = stepActionID;
    }

    private void setStepActionResultID(long stepActionResultID)
    {
        this.stepActionResultID = stepActionResultID;
    }

    private void setBPUtils(BusinessProcessUtils bpUtils)
    {
        this.bpUtils = bpUtils;
    }

    private void setSecurityIdentifier(SecurityIdentifier secID)
    {
        this.secID = secID;
    }
}
