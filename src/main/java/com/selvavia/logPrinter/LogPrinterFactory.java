package com.selvavia.logPrinter;

import com.niku.union.gel.GELContext;
import com.selvavia.db.DBConnection;

import java.sql.SQLException;

/**
 * 
 * Produces a Log Printer depending on the parameters used
 *
 */
public class LogPrinterFactory
{
    /**
     * Used for a Console Logger
     */
    public static  LogPrinterConsole getPrinter()
    {
        return new LogPrinterConsole();
    }
    
    /**
     * Used for a Console Logger with a database connection
     */
    public static  LogPrinterConsole getPrinter(DBConnection dbConn) throws SQLException
    {
        return new LogPrinterConsole(dbConn);
    }
    
    /**
     * Uses the GEL context to build the contextVariables and GEL specific logger
     *
     * @param gelContext
     * @return Log Printer object
     * @throws LogPrinterException
     */
    public static LogPrinterGEL getPrinter(GELContext gelContext) throws LogPrinterException
    {
        return new LogPrinterGEL(gelContext);
    }

    /**
     * Uses the GEL context to build the contextVariables and GEL specific logger
     * Adds the database connection handling
     *
     * @param gelContext
     * @param dbConn
     * @return Log Printer object
     * @throws LogPrinterException
     */
    public static LogPrinterGELConn getPrinter(GELContext gelContext, DBConnection dbConn) throws LogPrinterException
    {
        return new LogPrinterGELConn(gelContext, dbConn);
    }
}
