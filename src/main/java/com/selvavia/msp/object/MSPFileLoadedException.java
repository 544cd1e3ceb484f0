package com.selvavia.msp.object;

public class MSPFileLoadedException extends Exception
{
	// Constructor of the Class
	public MSPFileLoadedException(String message){
		super(message);
	}
}
