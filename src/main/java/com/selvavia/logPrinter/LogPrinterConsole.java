package com.selvavia.logPrinter;

import com.selvavia.db.DBConnection;
import com.selvavia.result.Result;
import com.selvavia.result.ResultList;
import com.selvavia.utils.Utils;

import java.sql.Connection;
import java.sql.SQLException;

public class LogPrinterConsole implements LogPrinter
{
    
    private DBConnection dbConn;
    
    protected LogPrinterConsole()
    {
    }
    
    protected LogPrinterConsole(DBConnection dbConn) throws SQLException
    {
        this.dbConn = dbConn;
        this.dbConn.setAutoCommit(true);
    }
    
    public void print(String message)
    {
        System.out.print(message);
    }
    
    @Override
    public void println(String message)
    {
        System.out.println(message);
    }
    
    /**
     * Generic method to print to the log.
     * @param contextLevel such as INFO, ERROR, WARN
     * @param message
     */
    public void println(String contextLevel, String message)
    {
        System.out.println("["+contextLevel+"] "+message);
    }

    /**
     * Prints a console message checking the debug level
     * so that not all printlns end up in the log.
     * @param logLevel
     * @param actionID
     * @param message
     */
    public void println(int logLevel, int actionID, String message)
    {
        if (actionID <= logLevel)
        {
            println("INFO", message);
        }
    }
    
    /**
     * Does nothing.
     * @param logLevel
     * @param message
     */
    public void println(int logLevel, String message)
    {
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


    
    /* (non-Javadoc)
     * @see com.selvavia.logPrinter.LogPrinter#close()
     */
    @Override
    public void close()
    {
        
    }
    
    @Override
    public void print(Result result)
    {
        if (result.getActionID() != null)
        {
            System.out.print(result.getActionID()+". ");
        }
        
        System.out.print("Records: "+resultFormatInt.format(result.getSuccessRecords())+" / "+resultFormatInt.format(result.getElapsedMillis())+"(ms). ");

        if (result.getException() != null)
        {
            System.out.print("Error: "+Utils.stackTraceToString(result.getException()));
        }
        
        System.out.println();
    }

    @Override
    public int print(ResultList resultList)
    {
        int actionID = 1;
        for (Result result : resultList.getResultList())
        {
            System.out.print(actionID+") ");
            print(result);
            actionID++;
        }
        return actionID;
    }

    @Override
    public int print(ResultList resultList, int actionAfterID)
    {
        int actionID = 1;
        for (Result result : resultList.getResultList())
        {
            if (actionID >= actionAfterID)
            {
                System.out.print(actionID+") ");
                print(result);
            }
            actionID++;
        }
        return actionID;
    }



}
