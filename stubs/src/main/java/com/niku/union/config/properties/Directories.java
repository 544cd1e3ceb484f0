/* Stand-in for Clarity PPM's com.niku.union.config.properties.Directories: the <directories> section of properties.xml. */
package com.niku.union.config.properties;

/**
 * properties.xml directories section
 * 
 */
public class Directories {

	private final String installDir;

	public Directories(String installDir) {
		this.installDir = installDir;
	}

	public String getInstallDir() {
		return installDir;
	}
}
