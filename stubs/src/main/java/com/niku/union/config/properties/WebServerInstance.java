/* Stand-in for Clarity PPM's com.niku.union.config.properties.WebServerInstance: one <webServerInstance> of properties.xml. */
package com.niku.union.config.properties;

/**
 * properties.xml webServerInstance
 * 
 */
public class WebServerInstance {

	private final String id;
	private final String entryUrl;
	private final int port;
	private final boolean enableSSLPort;
	private final String sslEntryUrl;
	private final int sslPort;

	public WebServerInstance(String id, String entryUrl, int port, boolean enableSSLPort, String sslEntryUrl, int sslPort) {
		this.id = id;
		this.entryUrl = entryUrl;
		this.port = port;
		this.enableSSLPort = enableSSLPort;
		this.sslEntryUrl = sslEntryUrl;
		this.sslPort = sslPort;
	}

	public String getId() {
		return id;
	}

	public String getEntryUrl() {
		return entryUrl;
	}

	public int getPort() {
		return port;
	}

	public boolean getEnableSSLPort() {
		return enableSSLPort;
	}

	public String getSslEntryUrl() {
		return sslEntryUrl;
	}

	public int getSslPort() {
		return sslPort;
	}
}
