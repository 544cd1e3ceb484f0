/*
 * Checked exception that callers must declare or catch.
 */
package com.selvavia.logPrinter;

public class LogPrinterException extends Exception
{
    public LogPrinterException(String message)
    {
        super(message);
    }
    
    /**
     * Keeps the underlying failure attached as the cause.
     */
    public LogPrinterException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
