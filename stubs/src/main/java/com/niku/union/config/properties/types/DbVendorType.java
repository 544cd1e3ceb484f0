/* Stand-in for Clarity PPM's com.niku.union.config.properties.types.DbVendorType: the Clarity database vendor. */
package com.niku.union.config.properties.types;

/**
 * Database vendor of the Clarity database
 * 
 */
public enum DbVendorType {

	ORACLE("oracle"), MSSQL("mssql"), POSTGRES("postgres");

	private final String code;

	private DbVendorType(String code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return code;
	}
}
