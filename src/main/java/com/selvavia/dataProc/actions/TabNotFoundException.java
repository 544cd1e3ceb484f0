/*
 * Checked exception with three constructors: cause only, message only, or message plus cause.
 */
package com.selvavia.dataProc.actions;

public class TabNotFoundException extends Exception {
	public TabNotFoundException(Exception e) {super(e);}
	public TabNotFoundException(String s) {super(s);}
	public TabNotFoundException(String s, Throwable t) {super(s, t);}
}
