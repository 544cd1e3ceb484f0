/* Stand-in for Clarity PPM's com.niku.union.config.ConfigurationManager: answers from the clarity.* settings (system properties, then environment variables). */
package com.niku.union.config;

import com.niku.union.config.properties.Directories;
import com.niku.union.config.properties.MailServer;
import com.niku.union.config.properties.Properties;
import com.niku.union.config.properties.SearchServer;
import com.niku.union.config.properties.WebServer;
import com.niku.union.config.properties.WebServerInstance;

import java.io.File;

/**
 * View of Clarity's properties.xml. The stand-in builds it from the settings
 * each time it is asked, so changed settings are seen at once.
 * 
 */
public class ConfigurationManager {

	private static final ConfigurationManager INSTANCE = new ConfigurationManager();

	public static ConfigurationManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Reads a stand-in setting: the system property, else the environment
	 * variable (clarity.db.url gives CLARITY_DB_URL, clarity.schedulerUrl gives
	 * CLARITY_SCHEDULER_URL), else the default
	 * 
	 * @param name
	 *            The system property name
	 * @param defaultValue
	 * @return the setting
	 */
	public static String getSetting(String name, String defaultValue) {
		String value = System.getProperty(name);
		if (value == null) {
			value = System.getenv(name.replaceAll("([a-z])([A-Z])", "$1_$2").replace('.', '_').toUpperCase());
		}
		return value == null ? defaultValue : value;
	}

	/**
	 * @return the Clarity version, e.g. 16.1.0
	 */
	public static String getVersionNumber() {
		return getSetting("clarity.version", "16.1.0");
	}

	public String getApplicationEntryUrl() {
		return getSetting("clarity.entryUrl", "http://127.0.0.1:8090");
	}

	/**
	 * @return the properties: the web server with the scheduler URL and one
	 *         instance "app" (port 80, no SSL) on the entry URL, the search
	 *         server and the install directory
	 */
	public Properties getProperties() {
		String entryUrl = getApplicationEntryUrl();
		WebServerInstance app = new WebServerInstance("app", entryUrl, 80, false, entryUrl, 443);
		WebServer webServer = new WebServer(getSetting("clarity.schedulerUrl", "http://127.0.0.1:8090/"), new WebServerInstance[] { app });
		SearchServer searchServer = new SearchServer(Boolean.parseBoolean(getSetting("clarity.filesInDatabase", "false")));
		Directories directories = new Directories(getSetting("clarity.install.dir", new File(System.getProperty("java.io.tmpdir"), "clarity").getPath()));
		return new Properties(webServer, searchServer, directories);
	}

	public MailServer getMailServer() {
		return new MailServer(getSetting("clarity.mail.host", "127.0.0.1"), Integer.parseInt(getSetting("clarity.mail.port", "3025")),
				Boolean.parseBoolean(getSetting("clarity.mail.auth", "false")), getSetting("clarity.mail.from", "clarity@localhost"));
	}
}
