/* Stand-in for Clarity PPM's com.niku.union.bpm.BusinessProcessFactory: hands out the process utilities. */
package com.niku.union.bpm;

/**
 * Factory of the BPM utilities
 * 
 */
public class BusinessProcessFactory {

	private static final BusinessProcessUtils BUSINESS_PROCESS_UTILS = new BusinessProcessUtils();

	public static BusinessProcessUtils getBusinessProcessUtils() {
		return BUSINESS_PROCESS_UTILS;
	}
}
