/*
 * Checked exception holding a message, a wrapped cause, or both; callers must catch or declare it.
 */
package com.selvavia.dataProc.actions;

public class ProcessConcurrentException extends Exception {
	public ProcessConcurrentException(Exception e) {super(e);}
	public ProcessConcurrentException(String s) {super(s);}
	public ProcessConcurrentException(String s, Throwable t) {super(s, t);}
}
