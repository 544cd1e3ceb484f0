/* Stand-in for Clarity PPM's schema form of an object definition (return type of ODFObject.getSchemaObject()). */
package com.niku.union.odf.object.schema;

/**
 * Schema (persisted) form of an object definition
 * 
 */
public class SchemaObject {

	private final int id;
	private final Attributes attributes;

	public SchemaObject(int id, Attributes attributes) {
		this.id = id;
		this.attributes = attributes;
	}

	public int getId() {
		return id;
	}

	public Attributes getAttributes() {
		return attributes;
	}
}
