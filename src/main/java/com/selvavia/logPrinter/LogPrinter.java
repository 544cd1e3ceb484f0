package com.selvavia.logPrinter;

import com.selvavia.result.Result;
import com.selvavia.result.ResultList;
import com.selvavia.utils.Utils;

import java.sql.Connection;
import java.text.DecimalFormat;

public interface LogPrinter
{
    static DecimalFormat    resultFormatInt = new DecimalFormat("##,##,##,##,##,##,###");

    void print(String message);
    
    void println(String message);
    
    /**
     * Generic method to print to the log.
     * @param contextLevel such as INFO, ERROR, WARN
     * @param message
     */
    void println(String contextLevel, String message);
    
    /**
     * Prints a message checking the debug level
     * so that not all println's end up in the log.
     * The message is printed at INFO level.
     * @param debugLevel
     * @param actionID
     * @param message
     */
    void println(int debugLevel, int actionID, String message);
    
    /**
     * Prints the stack trace of an exception at ERROR level
     * @param exception
     */
    default void println(Exception exception)
    {
        println("ERROR", Utils.stackTraceToString(exception));
    }
    
    void print(Result result);
    
    /**
     * @param resultList
     * @return the index following the last result
     */
    int print(ResultList resultList);
    
    /**
     * @param resultList
     * @param actionAfterID
     * @return the index following the last result
     */
    int print(ResultList resultList, int actionAfterID);
    
    /**
     * Releases any resources used
     */
    void close();

    /**
     * Get the connection object the printer was initiated with (if any)
     * 
     * @return
     */
    Connection getDBConn();
    
    static String formatNumber(long number)
    {
        return resultFormatInt.format(number);
    }
    
    static String formatMillis(long millis)
    {
        return resultFormatInt.format(millis)+"(ms).";
    }
    
    static String formatSeconds(long millis)
    {
        return resultFormatInt.format(millis)+"(s).";
    }

}
