/* Stand-in for Clarity PPM's com.niku.union.persistence.connection.ConnectionContext: opens new JDBC connections to the Clarity database. */
package com.niku.union.persistence.connection;

import com.niku.union.config.ConfigurationManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Clarity connection-pool registry. Every context name gives the Clarity
 * database set by clarity.db.url / clarity.db.user / clarity.db.password.
 * 
 */
public class ConnectionContext {

	public static ConnectionContext getContext(String name) {
		return new ConnectionContext();
	}

	/**
	 * @param type
	 *            Clarity's connection type (ignored)
	 * @return a new connection, to be closed by the caller
	 * @throws SQLException
	 */
	public Connection getConnection(int type) throws SQLException {
		return DriverManager.getConnection(ConfigurationManager.getSetting("clarity.db.url", "jdbc:postgresql://127.0.0.1:5432/clarity"),
				ConfigurationManager.getSetting("clarity.db.user", "postgres"), ConfigurationManager.getSetting("clarity.db.password", ""));
	}
}
