/* Stand-in for Clarity PPM's com.niku.union.odf.object.Attribute: a Studio attribute definition. */
package com.niku.union.odf.object;

import com.niku.union.odf.Table;

/**
 * Studio attribute definition
 * 
 */
public class Attribute {

	private final String internalName;
	private final String displayName;
	private final String dataType;
	private final Integer dataSize;
	private final Table table;
	private String displayDescription;
	private Integer scale;
	private Object defaultValue;
	private String extendedType;
	private String lookupType;
	private String apiAlias;

	/**
	 * @param internalName
	 *            The attribute code
	 * @param displayName
	 * @param dataType
	 *            string | number | date | boolean | ...
	 * @param dataSize
	 *            May be null
	 * @param table
	 *            The table holding the attribute's column
	 */
	public Attribute(String internalName, String displayName, String dataType, Integer dataSize, Table table) {
		this.internalName = internalName;
		this.displayName = displayName;
		this.dataType = dataType;
		this.dataSize = dataSize;
		this.table = table;
	}

	public String getInternalName() {
		return internalName;
	}

	public String getDisplayName(String languageCode) {
		return displayName;
	}

	public String getDisplayDescription(String languageCode) {
		return displayDescription;
	}

	public Object getDataType() {
		return dataType;
	}

	public Integer getDataSize() {
		return dataSize;
	}

	public Table getTable() {
		return table;
	}

	public Integer getScale() {
		return scale;
	}

	public boolean hasScale() {
		return scale != null;
	}

	public Object getDefault() {
		return defaultValue;
	}

	public Object getExtendedType() {
		return extendedType;
	}

	public String getLookupType() {
		return lookupType;
	}

	public String getApiAlias() {
		return apiAlias;
	}

	public void setDisplayDescription(String displayDescription) {
		this.displayDescription = displayDescription;
	}

	public void setScale(Integer scale) {
		this.scale = scale;
	}

	public void setDefault(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * @param extendedType
	 *            lookup | boolean | ... (may be null)
	 * @param lookupType
	 *            The lookup code (may be null)
	 */
	public void setExtendedType(String extendedType, String lookupType) {
		this.extendedType = extendedType;
		this.lookupType = lookupType;
	}

	public void setApiAlias(String apiAlias) {
		this.apiAlias = apiAlias;
	}
}
