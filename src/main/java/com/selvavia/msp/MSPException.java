/*
 * Checked exception for this package, built from a cause, a message, or both.
 */
package com.selvavia.msp;

public class MSPException extends Exception
{

	public MSPException(Exception e)
	{
		super(e);
	}

	public MSPException(String message)
	{
		super(message);
	}
	
	public MSPException (String message, Throwable throwable)
	{
		super(message, throwable);
	}

}
