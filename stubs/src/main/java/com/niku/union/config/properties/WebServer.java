/* Stand-in for Clarity PPM's com.niku.union.config.properties.WebServer: the <webServer> section of properties.xml. */
package com.niku.union.config.properties;

/**
 * properties.xml webServer section
 * 
 */
public class WebServer {

	private final String schedulerUrl;
	private final WebServerInstance[] webServerInstance;

	public WebServer(String schedulerUrl, WebServerInstance[] webServerInstance) {
		this.schedulerUrl = schedulerUrl;
		this.webServerInstance = webServerInstance;
	}

	public String getSchedulerUrl() {
		return schedulerUrl;
	}

	public WebServerInstance[] getWebServerInstance() {
		return webServerInstance;
	}
}
