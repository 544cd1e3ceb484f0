/* Stand-in for Clarity PPM's com.niku.union.odf.Table: the database table of an object or attribute. */
package com.niku.union.odf;

/**
 * Database table of a Studio object or attribute
 * 
 */
public class Table {

	private final String name;

	public Table(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
