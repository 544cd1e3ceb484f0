/* Stand-in for Clarity PPM's schema form of an attribute (element of schema.Attributes). */
package com.niku.union.odf.object.schema;

/**
 * Schema form of an attribute: id and code
 * 
 */
public class SchemaAttribute {

	private final long id;
	private final String code;

	public SchemaAttribute(long id, String code) {
		this.id = id;
		this.code = code;
	}

	public long getId() {
		return id;
	}

	public String getCode() {
		return code;
	}
}
