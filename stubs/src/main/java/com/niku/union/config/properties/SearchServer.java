/* Stand-in for Clarity PPM's com.niku.union.config.properties.SearchServer: the <searchServer> section of properties.xml. */
package com.niku.union.config.properties;

/**
 * properties.xml searchServer section
 * 
 */
public class SearchServer {

	private final boolean storeFilesInDatabase;

	public SearchServer(boolean storeFilesInDatabase) {
		this.storeFilesInDatabase = storeFilesInDatabase;
	}

	public boolean getStoreFilesInDatabase() {
		return storeFilesInDatabase;
	}
}
