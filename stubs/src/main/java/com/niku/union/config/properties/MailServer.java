/* Stand-in for Clarity PPM's com.niku.union.config.properties.MailServer: the <mailServer> section of properties.xml. */
package com.niku.union.config.properties;

/**
 * properties.xml mailServer section
 * 
 */
public class MailServer {

	private final String host;
	private final int port;
	private final boolean useAuthentication;
	private final String defaultSenderAddress;

	public MailServer(String host, int port, boolean useAuthentication, String defaultSenderAddress) {
		this.host = host;
		this.port = port;
		this.useAuthentication = useAuthentication;
		this.defaultSenderAddress = defaultSenderAddress;
	}

	public String getHost() {
		return host;
	}

	/**
	 * Read by reflection (EmailSession)
	 * 
	 * @return the SMTP port
	 */
	public int getPort() {
		return port;
	}

	public boolean getUseAuthentication() {
		return useAuthentication;
	}

	public String getDefaultSenderAddress() {
		return defaultSenderAddress;
	}
}
