/* Stand-in for Clarity PPM's com.niku.tools.VersionNumber: the installed Clarity version (setting clarity.version). */
package com.niku.tools;

import com.niku.union.config.ConfigurationManager;

/**
 * Version of the installed Clarity
 * 
 */
public class VersionNumber {

	/**
	 * @return the full version, e.g. 16.1.0
	 */
	public String getVersionNumber() {
		return ConfigurationManager.getVersionNumber();
	}

	/**
	 * @return the first two parts of the version, e.g. 16.1
	 */
	public String getReleaseNumber() {
		String[] parts = getVersionNumber().split("\\.");
		return parts.length < 2 ? parts[0] : parts[0] + "." + parts[1];
	}
}
