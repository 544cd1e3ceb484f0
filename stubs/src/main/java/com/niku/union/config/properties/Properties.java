/* Stand-in for Clarity PPM's com.niku.union.config.properties.Properties: the root of properties.xml. */
package com.niku.union.config.properties;

/**
 * properties.xml root
 * 
 */
public class Properties {

	private final WebServer webServer;
	private final SearchServer searchServer;
	private final Directories directories;

	public Properties(WebServer webServer, SearchServer searchServer, Directories directories) {
		this.webServer = webServer;
		this.searchServer = searchServer;
		this.directories = directories;
	}

	public WebServer getWebServer() {
		return webServer;
	}

	public SearchServer getSearchServer() {
		return searchServer;
	}

	public Directories getDirectories() {
		return directories;
	}
}
