/*
 * Checked exception extending Exception directly; a catch must name it, Exception or Throwable.
 */
package com.selvavia.dataProc.actions;

public class ZeroImportException extends Exception {
	public ZeroImportException(Exception e) {super(e);}
	public ZeroImportException(String s) {super(s);}
	public ZeroImportException(String s, Throwable t) {super(s, t);}
}
