/* Stand-in for Clarity PPM's com.niku.union.odf.object.ODFObject: a Studio object definition (code, flags, tables, attributes, parent). */
package com.niku.union.odf.object;

import com.niku.union.odf.Table;
import com.niku.union.odf.object.schema.Attributes;
import com.niku.union.odf.object.schema.SchemaAttribute;
import com.niku.union.odf.object.schema.SchemaObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Studio object definition. Component "odf", internal name and API alias equal
 * to the code, id attribute "id"; source "customer", events, process, copy,
 * export and API enabled, data warehouse disabled until set otherwise.
 * 
 */
public class ODFObject {

	private final String code;
	private final String displayName;
	private final Table primaryTable;
	private final Table caTable;
	private final SchemaObject schemaObject;
	private final Map<String, Attribute> attributes = new LinkedHashMap<>();
	private String displayDescription;
	private String source = "customer";
	private String partitionModelCode;
	private ODFObject parent;
	private boolean raiseEvents = true;
	private boolean processEnabled = true;
	private boolean copyEnabled = true;
	private boolean exportEnabled = true;
	private boolean dwEnabled = false;
	private boolean apiEnabled = true;

	/**
	 * @param id
	 *            The object id
	 * @param code
	 *            The object code
	 * @param displayName
	 * @param primaryTable
	 *            e.g. PRTEAM
	 * @param caTable
	 *            The custom attribute table, e.g. ODF_CA_TEAM (may be null)
	 */
	public ODFObject(int id, String code, String displayName, Table primaryTable, Table caTable) {
		this.code = code;
		this.displayName = displayName;
		this.primaryTable = primaryTable;
		this.caTable = caTable;
		this.schemaObject = new SchemaObject(id, new Attributes());
	}

	/**
	 * Adds an attribute to the definition and its schema
	 * 
	 * @param id
	 *            The attribute id
	 * @param attribute
	 */
	public void addAttribute(long id, Attribute attribute) {
		attributes.put(attribute.getInternalName().toLowerCase(), attribute);
		schemaObject.getAttributes().addAttribute(new SchemaAttribute(id, attribute.getInternalName()));
	}

	public void setDisplayDescription(String displayDescription) {
		this.displayDescription = displayDescription;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setPartitionModelCode(String partitionModelCode) {
		this.partitionModelCode = partitionModelCode;
	}

	public void setParent(ODFObject parent) {
		this.parent = parent;
	}

	public void setFlags(boolean raiseEvents, boolean processEnabled, boolean copyEnabled, boolean exportEnabled, boolean dwEnabled, boolean apiEnabled) {
		this.raiseEvents = raiseEvents;
		this.processEnabled = processEnabled;
		this.copyEnabled = copyEnabled;
		this.exportEnabled = exportEnabled;
		this.dwEnabled = dwEnabled;
		this.apiEnabled = apiEnabled;
	}

	public String getCode() {
		return code;
	}

	public String getInternalName() {
		return code;
	}

	public String getApiAlias() {
		return code;
	}

	public String getComponent() {
		return "odf";
	}

	public String getIdAttributeName() {
		return "id";
	}

	public String getDisplayName(String languageCode) {
		return displayName;
	}

	public String getDisplayDescription(String languageCode) {
		return displayDescription;
	}

	public String getSource() {
		return source;
	}

	public String getPartitionModelCode() {
		return partitionModelCode;
	}

	public ODFObject getParent() {
		return parent;
	}

	public boolean isSubObject() {
		return parent != null;
	}

	public boolean getRaiseEvents() {
		return raiseEvents;
	}

	public boolean isProcessEnabled() {
		return processEnabled;
	}

	public boolean isCopyEnabled() {
		return copyEnabled;
	}

	public boolean isExportEnabled() {
		return exportEnabled;
	}

	public boolean isDwEnabled() {
		return dwEnabled;
	}

	public boolean isApiEnabled() {
		return apiEnabled;
	}

	public SchemaObject getSchemaObject() {
		return schemaObject;
	}

	public Table getPrimaryTable() {
		return primaryTable;
	}

	public Table getCATable() {
		return caTable;
	}

	public Collection<Table> getTables() {
		List<Table> tables = new ArrayList<>();
		tables.add(primaryTable);
		if (caTable != null) tables.add(caTable);
		return tables;
	}

	/**
	 * @param attributeCode
	 *            Any case
	 * @return the attribute, or null when the object has none with this code
	 */
	public Attribute getAttribute(String attributeCode) {
		return attributes.get(attributeCode.toLowerCase());
	}

	public Collection<Attribute> getAllAttributes() {
		return attributes.values();
	}

	/**
	 * @return the attributes with an API alias
	 */
	public Collection<Attribute> getApiEnabledAttributes() {
		List<Attribute> apiAttributes = new ArrayList<>();
		for (Attribute attribute : attributes.values()) {
			if (attribute.getApiAlias() != null) apiAttributes.add(attribute);
		}
		return apiAttributes;
	}

	/**
	 * @return true when an attribute lives in the custom attribute table
	 */
	public boolean hasCustomAttributes() {
		for (Attribute attribute : attributes.values()) {
			if (caTable != null && attribute.getTable() == caTable) return true;
		}
		return false;
	}
}
