/* Stand-in for Clarity PPM's com.niku.union.gel.GELContext: holds the connection, vendor, identity and variables it is given. */
package com.niku.union.gel;

import com.niku.union.config.properties.types.DbVendorType;
import com.niku.union.security.SecurityIdentifier;

import java.sql.Connection;
import java.util.Map;

/**
 * The context of a running Clarity GEL process step
 * 
 */
public class GELContext {

	private final Connection connection;
	private final DbVendorType dbVendorType;
	private final SecurityIdentifier securityIdentifier;
	private final Map<String, Object> variables;

	/**
	 * Creates the context of a process step
	 * 
	 * @param connection
	 *            The JDBC connection of the process
	 * @param dbVendorType
	 *            The vendor of that connection
	 * @param securityIdentifier
	 *            The identity of the process user
	 * @param variables
	 *            The process variables (gel_processInstanceId, ...)
	 */
	public GELContext(Connection connection, DbVendorType dbVendorType, SecurityIdentifier securityIdentifier, Map<String, Object> variables) {
		this.connection = connection;
		this.dbVendorType = dbVendorType;
		this.securityIdentifier = securityIdentifier;
		this.variables = variables;
	}

	public Connection getConnection() {
		return connection;
	}

	public DbVendorType getDbVendorType() {
		return dbVendorType;
	}

	public SecurityIdentifier getSecurityIdentifier() {
		return securityIdentifier;
	}

	public Object getVariable(String name) {
		return variables.get(name);
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	/**
	 * @return the class loader that loaded the process (this class's own)
	 */
	public ClassLoader getClassLoader() {
		return getClass().getClassLoader();
	}
}
