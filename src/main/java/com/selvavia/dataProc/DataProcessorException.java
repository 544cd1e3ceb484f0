package com.selvavia.dataProc;

/*
 * An exception specific to data action records that is thrown during processing
 */
public class DataProcessorException extends Exception {

	public DataProcessorException(Exception e) {
		super(e);
	}
	
	
	public DataProcessorException(String message) {
		super(message);
	}
	
	
	public DataProcessorException(String message, Throwable t) {
		super(message, t);
	}
	
}
