/*
 * Checked exception; when built from a cause alone, its message becomes the cause's toString().
 */
package com.selvavia.dataProc.actions;

public class ZeroExportException extends Exception {
	public ZeroExportException(Exception e) {super(e);}
	public ZeroExportException(String s) {super(s);}
	public ZeroExportException(String s, Throwable t) {super(s, t);}
}
