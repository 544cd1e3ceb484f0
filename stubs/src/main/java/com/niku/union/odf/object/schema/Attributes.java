/* Stand-in for Clarity PPM's com.niku.union.odf.object.schema.Attributes: the indexed schema attributes of an object. */
package com.niku.union.odf.object.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * Indexed collection of schema attributes
 * 
 */
public class Attributes {

	private final List<SchemaAttribute> attributes = new ArrayList<>();

	public void addAttribute(SchemaAttribute attribute) {
		attributes.add(attribute);
	}

	/**
	 * @param index
	 *            0-based
	 * @return the schema attribute
	 */
	public SchemaAttribute getAttribute(int index) {
		return attributes.get(index);
	}

	public int getAttributeCount() {
		return attributes.size();
	}
}
