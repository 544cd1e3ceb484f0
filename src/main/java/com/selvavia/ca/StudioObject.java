/*
 * Wraps one studio object definition, known by its lower-cased object code, and turns its settings
 * into XML requests for XBL scripts. Each constructor looks the code up through
 * ObjectControllerFactory in syncOdfObjectData. A match copies the stored name, flags, partition
 * model, source and parent into the fields; a miss leaves the defaults that the string
 * constructors set. The get...Xml builders read those fields, and update, delete and the attribute
 * methods send the XML through executeXBL over the GELContext's connection, then wrap the
 * response. Update and delete refuse to run unless the lookup found the object, and the delegating
 * helpers read the loaded ODFObject, so they need a found object too.
 */
package com.selvavia.ca;

import com.niku.odf.object.xbl.XBLExecutor;
import com.niku.union.gel.GELContext;
import com.niku.union.odf.ObjectController;
import com.niku.union.odf.ObjectControllerFactory;
import com.niku.union.odf.Table;
import com.niku.union.odf.exception.ODFException;
import com.niku.union.odf.object.Attribute;
import com.niku.union.odf.object.ODFObject;
import com.niku.union.odf.object.schema.Attributes;
import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import java.math.BigDecimal;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StudioObject {
	
	/**
	 * Loaded definition; it stays null when the lookup finds nothing, and every helper that
	 * delegates to it needs it set.
	 */
	private ODFObject odfObject;
	/**
	 * True only after syncOdfObjectData finds the code; update and delete check it before sending
	 * anything.
	 */
	private boolean odfObjectExists;
	
	
	/**
	 * Only the passed object's code is used: it is lower-cased and looked up again, and with
	 * mustExist true the constructor throws if that lookup misses.
	 */
	public StudioObject(ODFObject odfObject) throws ODFException {
		
		//When there is an object, the external id will be the same as the object code
		setObjectCode(odfObject.getCode().toLowerCase());
		
		syncOdfObjectData(true);
		
	}
	
	
	/**
	 * Same as the three-argument constructor with mustExist false: a missing object is allowed and
	 * keeps the defaults, so getCreateXml can describe a new object.
	 */
	public StudioObject(String objectCode) throws ODFException {
		
		setObjectCode(objectCode.toLowerCase());

		//Default values
		setODFObjectExists(false);	
		setSourceCode("customer");
		setRaiseEvents(true);
		setIsProcessEnabled(true);
		setIsCopyEnabled(true);
		setIsExportEnabled(true);

		// Runs after the defaults so that a found object overwrites them; on a miss they stay and
		// odfObjectExists remains false.
		syncOdfObjectData(false);
		
	}
	
	
	/**
	 * mustExist true throws ODFException when no object has the lower-cased code. isDWHEnabled
	 * gets no default here, so it stays false unless the lookup sets it.
	 */
	public StudioObject(String objectCode, boolean mustExist) throws ODFException {
		
		setObjectCode(objectCode.toLowerCase());

		//Default values
		setODFObjectExists(false);	
		setSourceCode("customer");
		setRaiseEvents(true);
		setIsProcessEnabled(true);
		setIsCopyEnabled(true);
		setIsExportEnabled(true);

		syncOdfObjectData(mustExist);
		
	}
	
	
	/**
	 * Builds a data request in which each setting is a child element with a value attribute.
	 * Booleans are written as 1 or 0, and view-all is always 1. The object code fills object,
	 * apiAlias and view alike.
	 */
	public XmlFile getCreateXml() throws XmlFileException {
		
		XmlFile xmlFile = new XmlFile();
		Element dataNode = xmlFile.setBaseElement("data");
		
		addNodeToXml(xmlFile, dataNode, "object",					getObjectCode());
		addNodeToXml(xmlFile, dataNode, "object_name",				getObjectName());
		addNodeToXml(xmlFile, dataNode, "object_desc",				getObjectDesc());
		addNodeToXml(xmlFile, dataNode, "parent_code",				getParentObjectCode());
		// A parent code makes a sub-object: with parentObjectCode "proj" the type is "sub", and
		// with null it is "master".
		addNodeToXml(xmlFile, dataNode, "type",						(getParentObjectCode() != null ? "sub" : "master"));
		addNodeToXml(xmlFile, dataNode, "partition_model_code",		getPartitionModel());
		addNodeToXml(xmlFile, dataNode, "source",					getSourceCode());
		addNodeToXml(xmlFile, dataNode, "apiAlias",					getObjectCode());
		addNodeToXml(xmlFile, dataNode, "raise_events",				String.valueOf(getRaiseEvents() ? 1 : 0));
		addNodeToXml(xmlFile, dataNode, "is_process_enabled",		String.valueOf(getIsProcessEnabled() ? 1 : 0));
		addNodeToXml(xmlFile, dataNode, "is_copy_enabled",			String.valueOf(getIsCopyEnabled() ? 1 : 0));
		addNodeToXml(xmlFile, dataNode, "is_export_enabled",		String.valueOf(getIsExportEnabled() ? 1 : 0));
		addNodeToXml(xmlFile, dataNode, "dwEnabled",				String.valueOf(getIsDWHEnabled() ? 1 : 0));
		addNodeToXml(xmlFile, dataNode, "is_view_all_enabled",		"1");
		addNodeToXml(xmlFile, dataNode, "view",						getObjectCode());
		
		Element viewNode = xmlFile.addNode(dataNode, "view");
		xmlFile.addAttribute(viewNode, "code", getObjectCode());

		
		return xmlFile;
		
	}
	
	
	/**
	 * Sends getUpdateXml to updateObject.xbl for the odf component and returns the wrapped
	 * response; it throws before any call when the constructor's lookup missed.
	 */
	public XmlFile update(GELContext gelContext) throws ODFException, XmlFileException {
		
		if (!odfObjectExists) {
			throw new ODFException("An object with this external id does not exist and cannot be updated: " + getObjectCode());
		}
		
		return executeXBL("object/updateObject.xbl", "odf", gelContext, getUpdateXml());
		
	}
	
	
	/**
	 * Like the create request, but it starts with object_id and leaves out the parent, type,
	 * view-all and view entries. object_id comes from the lookup.
	 */
	public XmlFile getUpdateXml() throws XmlFileException {
		
		XmlFile xmlFile = new XmlFile();
		
		Element dataNode = xmlFile.setBaseElement("data");
		
		addNodeToXml(xmlFile, dataNode, "object_id",				String.valueOf(getObjectID()));
		addNodeToXml(xmlFile, dataNode, "object",					getObjectCode());
		addNodeToXml(xmlFile, dataNode, "object_name",				getObjectName());
		addNodeToXml(xmlFile, dataNode, "object_desc",				getObjectDesc());
		addNodeToXml(xmlFile, dataNode, "partition_model_code",		getPartitionModel());
		addNodeToXml(xmlFile, dataNode, "source",					getSourceCode());
		addNodeToXml(xmlFile, dataNode, "apiAlias",					getObjectCode());
		addNodeToXml(xmlFile, dataNode, "raise_events",				String.valueOf(getRaiseEvents() ? 1 : 0));
		addNodeToXml(xmlFile, dataNode, "is_process_enabled",		String.valueOf(getIsProcessEnabled() ? 1 : 0));
		addNodeToXml(xmlFile, dataNode, "is_copy_enabled",			String.valueOf(getIsCopyEnabled() ? 1 : 0));
		addNodeToXml(xmlFile, dataNode, "is_export_enabled",		String.valueOf(getIsExportEnabled() ? 1 : 0));
		addNodeToXml(xmlFile, dataNode, "dwEnabled",				String.valueOf(getIsDWHEnabled() ? 1 : 0));
		
		return xmlFile;
		
	}
	
	
	/**
	 * Sends getDeleteXml to deleteObject.xbl; like update, it throws first when the object was not
	 * found.
	 */
	public XmlFile delete(GELContext gelContext) throws ODFException, XmlFileException {
		
		if (!odfObjectExists) {
			throw new ODFException("An object with this external id does not exist and cannot be deleted: " + getObjectCode());
		}
		
		return executeXBL("object/deleteObject.xbl", "odf", gelContext, getDeleteXml());
		
	}
	
	
	/**
	 * Puts id, code and component as attributes of one deleteObject element. The component is read
	 * from the loaded ODFObject, so this needs a found object.
	 */
	public XmlFile getDeleteXml() throws XmlFileException {
		
		XmlFile xmlFile = new XmlFile();

		Element dataNode = xmlFile.setBaseElement("data");
		Element deleteObjectNode = xmlFile.addNode(dataNode, "deleteObject");
		
		xmlFile.addAttribute(deleteObjectNode, "id",		getObjectID());
		xmlFile.addAttribute(deleteObjectNode, "code",		getObjectCode());
		xmlFile.addAttribute(deleteObjectNode, "component",	getComponent());

		return xmlFile;
		
	}
	
	
	/**
	 * Writes an element named nodeName with a value attribute under dataNode; every field of the
	 * create and update requests goes through here.
	 */
	private void addNodeToXml(XmlFile xmlFile, Element dataNode, String nodeName, String nodeValue) {
		
		Element node = xmlFile.addNode(dataNode, nodeName);
		xmlFile.addAttribute(node, "value", nodeValue);
		
	}
	
	
	/**
	 * Creates an attribute wrapper only; nothing is sent until addModifyAttribute or
	 * deleteAttribute is called with it.
	 */
	public StudioAttribute studioAttributeInstance(String attributeCode, String attributeName) throws ODFException {
		
		return new StudioAttribute(attributeCode, attributeName);
		
	}
	
	
	public StudioAttribute studioAttributeInstance(Attribute attribute) throws ODFException {
		
		return new StudioAttribute(attribute);
		
	}
	
	
	/**
	 * Sends the attribute's add-or-modify XML, built against this object, and then judges the
	 * returned document by its content.
	 */
	public XmlFile addModifyAttribute(GELContext gelContext, StudioAttribute studioAttribute) throws XmlFileException, ODFException {
		
		XmlFile xmlFile = executeXBL("object/modifyObjectDefinitionAttribute.xbl", "odf", gelContext, studioAttribute.getAddModifyXml(this));
		
		String code = xmlFile.getValue("/data/attribute/@code");
		String status = xmlFile.getValue("/data/header/messages/message/@type");
		String message = xmlFile.getValue("/data/header/messages/message/@id");

		// Any one of these fails the call: no returned attribute code, a message of type error in
		// any case, or any message id at all. So a response with code "cost" and message id "W1"
		// still throws, with the whole XML in the text.
		if (code == null || code.length() == 0 || (status != null && status.equalsIgnoreCase("error")) || (message != null && message.length() > 0)) {
			throw new ODFException("An error occurred while adding or modifying an attribute. Object: " + this.getObjectCode() + ". Attribute: " + studioAttribute.getAttributeCode() + ". Error: " + message + ". Xml Response: " + xmlFile.xmlToString());
		}
		
		return xmlFile;
		
	}
	
	
	/**
	 * Builds the wrapper from code and name, then runs the same send and checks.
	 */
	public XmlFile addModifyAttribute(GELContext gelContext, String attributeCode, String attributeName) throws XmlFileException, ODFException {
		
		StudioAttribute studioAttribute = new StudioAttribute(attributeCode, attributeName);
		
		return addModifyAttribute(gelContext, studioAttribute);
		
	}
	
	
	/**
	 * Unlike addModifyAttribute, this returns the response without inspecting it.
	 */
	public XmlFile deleteAttribute(GELContext gelContext, StudioAttribute studioAttribute) throws ODFException, XmlFileException {
		
		return executeXBL("object/deleteAttribute.xbl", "odf", gelContext, studioAttribute.getDeleteXml(this));
		
	}
	
	
	/**
	 * Rebuilds the wrapper from the attribute's internal name and English display name before
	 * deleting.
	 */
	public XmlFile deleteAttribute(GELContext gelContext, Attribute attribute) throws ODFException, XmlFileException {
		
		StudioAttribute studioAttribute = new StudioAttribute(attribute.getInternalName(), attribute.getDisplayName("en"));
		return deleteAttribute(gelContext, studioAttribute);
		
	}
	
	
	public XmlFile deleteAttribute(GELContext gelContext, String attributeCode) throws ODFException, XmlFileException {
		
		StudioAttribute studioAttribute = new StudioAttribute(attributeCode, "name");
		return deleteAttribute(gelContext, studioAttribute);
		
	}
	
	
	/**
	 * Fetches the definition by the current lower-cased code from the shared controller; null
	 * means no such object.
	 */
	private ODFObject getODFObjectFromApp() throws ODFException {
		
		ObjectController oc = ObjectControllerFactory.instance();
		ODFObject odfObject = oc.getODFObject(getObjectCode());
		
		return odfObject;
		
	}
	
	
	/**
	 * Runs the named XBL script for the component on the GELContext's connection, with the
	 * request's DOM document, and wraps the response document in a new XmlFile.
	 */
	private XmlFile executeXBL(String xblFile, String component, GELContext gelContext, XmlFile xmlFile) {
		
		XBLExecutor xblExecutor = new XBLExecutor(xblFile, component, gelContext.getConnection(), xmlFile.getDocument());
		Document responseDoc = xblExecutor.executeXBL();
		
		return new XmlFile(responseDoc);
		
	}
	
	
	/**
	 * Each constructor calls this once, after objectCode is set.
	 */
	private void syncOdfObjectData(boolean mustExist) throws ODFException {

		ODFObject odfObject = getODFObjectFromApp();
	
		if (odfObject == null) {
	
			if (mustExist) {
				throw new ODFException("Object does not exist in CA PPM with object code: " + getObjectCode());
			} else {
				setODFObjectExists(false);
			}
			
		} else {
			
			//Update the valid ODF object
			setODFObject(odfObject);
			setODFObjectExists(true);
			// objectID is set only here, so it stays 0 when the object is missing.
			setObjectID(odfObject.getSchemaObject().getId());

			setSourceCode(odfObject.getSource());
			
			//objectCode is used to populate the internalName
			setObjectName(odfObject.getDisplayName("en"));
			setObjectDesc(odfObject.getDisplayDescription("en"));
			setPartitionModel(odfObject.getPartitionModelCode());
			setAPIAlias(odfObject.getApiAlias());
			setRaiseEvents(odfObject.getRaiseEvents());
			setIsProcessEnabled(odfObject.isProcessEnabled());
			setIsCopyEnabled(odfObject.isCopyEnabled());
			setIsExportEnabled(odfObject.isExportEnabled());
			setIsDWHEnabled(odfObject.isDwEnabled());
			
			// Without a parent the field keeps its earlier value, which is null after
			// construction, so getCreateXml would write master.
			if (odfObject.getParent() != null) {
				setParentObjectCode(odfObject.getParent().getCode());
			}
		
		}
		
	}
	
	
	//odfObject helper functions
	public Collection<Attribute> getAllAttributes() {
		// These helpers delegate to the loaded ODFObject and so need a constructor whose lookup
		// succeeded.
		return getODFObject().getAllAttributes();
	}
	
	
	public Collection<Attribute> getApiEnabledAttributes() {
		return getODFObject().getApiEnabledAttributes();
	}
	
	
	
	public Object getDefaultAttributeValueObject(String attributeCode) {
		
		// An unknown code gives null here, and this method then returns null rather than asking
		// for a default.
		Attribute attribute = getAttribute(attributeCode);
		
		if (attribute == null) {
			return null;
		}
		
		return getAttribute(attributeCode).getDefault();
	}
	
	
	public String getDefaultAttributeValueString(String attributeCode) {
		
		// Turns the default into text with toString; an unknown attribute passes through as null.
		Object defaultValueObject = getDefaultAttributeValueObject(attributeCode);
		
		if (defaultValueObject == null) {
			return null;
		}

		return defaultValueObject.toString();
	}
	
	
	/**
	 * Parses the default text: "12.50" gives 12.50, while "abc" makes the BigDecimal constructor
	 * throw, and that is rethrown as ODFException with the cause. An unknown attribute gives null.
	 */
	public BigDecimal getDefaultAttributeValueBigDecimal(String attributeCode) throws ODFException {
		
		String defaultValueString = getDefaultAttributeValueString(attributeCode);
		
		if (defaultValueString == null) {
			return null;
		}
		
		try {
			return new BigDecimal(defaultValueString);
		} catch (Exception e) {
			throw new ODFException("Unable to convert the default value of attribute " + attributeCode + " to a number. Value: " + defaultValueString + ". " + e.getMessage(), e);
		}
	}

	
	//Returns false when the attribute isn't found
	public boolean getDefaultValueValueBoolean(String attributeCode) throws ODFException {
		
		// Boolean.valueOf yields true only for "true" in any case, so defaults such as "1" or
		// "yes" come back false.
		String defaultValueString = getDefaultAttributeValueString(attributeCode);
		
		if (defaultValueString == null) {
			return false;
		}
		
		try {
			return Boolean.valueOf(defaultValueString).booleanValue();
		} catch (Exception e) {
			throw new ODFException("Unable to convert the default value of attribute " + attributeCode + " to a boolean. Value: " + defaultValueString + ". " + e.getMessage(), e);
		}
	}

	
	public Attribute getAttribute(String attributeCode) {
		return getODFObject().getAttribute(attributeCode);
	}
	
	
	/**
	 * With mustExist false this acts like getAttribute(String) and may return null.
	 */
	public Attribute getAttribute(String attributeCode, boolean mustExist) throws ODFException {
		
		Attribute attribute = getODFObject().getAttribute(attributeCode);

		if (mustExist && attribute == null) {
			throw new ODFException("The attriiubte " + attributeCode + " does not exists on object " + getObjectCode());
		}
			
		return attribute;
	}
	
	
	/**
	 * Scans the schema attributes in order, matching the code regardless of case, and returns the
	 * first match's id. For example, "Cost" finds "cost", and an unknown code returns 0.
	 */
	public long getAttributeID(String attributeCode) {
		
		Attributes attributes = getODFObject().getSchemaObject().getAttributes();
		int attributeCount = attributes.getAttributeCount();
		
		for (int i=0; i < attributeCount; i++) {
			if (attributeCode.equalsIgnoreCase(attributes.getAttribute(i).getCode())) {
				return attributes.getAttribute(i).getId();
			}
		}
		
		return 0;
		
	}
	
	
	public boolean hasAttribute(String attributeCode) {
		
		// True exactly when the loaded object returns a non-null attribute for this code.
		if (getAttribute(attributeCode) != null) {
			return true;
		} else {
			return false;
		}
	
	}
	
	
	public boolean hasCustomAttributes() {
		return getODFObject().hasCustomAttributes();
	}	
	
	//Helper functions
	
	
	public String getComponent() {
		return getODFObject().getComponent();
	}


	public String getSource() {
		return getODFObject().getSource();
	}

	
	public String getInternalName() {
		return getODFObject().getInternalName();
	}
	
	
	public String getDisplayName(String languageCode) {
		return getODFObject().getDisplayName(languageCode);
	}
	
	
	public String getDisplayDescription(String languageCode) {
		return getODFObject().getDisplayDescription(languageCode);
	}
	
	
	public String getPartitionModelCode(String languageCode) {
		return getODFObject().getPartitionModelCode();
	}
	
	
	public String getPartitionModelCode() {
		return getODFObject().getPartitionModelCode();
	}
	
	
	public boolean isApiEnabled() {
		return getODFObject().isApiEnabled();
	}
	
	
	public boolean isDwEnabled() {
		return getODFObject().isDwEnabled();
	}
	
	
	public Collection<Table> getTables() {
		return getODFObject().getTables();
	}
	
	
	public Table getPrimaryTable() {
		return getODFObject().getPrimaryTable();
	}

	
	public Table getCATable() {
		return getODFObject().getCATable();
	}

	
	public String getIdAttributeName() {
		return getODFObject().getIdAttributeName();
	}
	
	
	public ODFObject getParent() throws ODFException {
		return getODFObject().getParent();
	}


	public boolean isSubObject() {
		return getODFObject().isSubObject();
	}

	
	
	
	
	//Getters and setters
	public ODFObject getODFObject() {
		return odfObject;
	}

	
	public boolean getODFObjectExists() {
		return odfObjectExists;
	}

	
	/**
	 * 0 until syncOdfObjectData finds the object.
	 */
	public int getObjectID() {
		return objectID;
	}


	public String getObjectCode() {
		return objectCode;
	}


	public String getObjectName() {
		return objectName;
	}


	

	public String getObjectDesc() {
		return objectDesc;
	}

	
	public String getParentObjectCode() {
		return parentObjectCode;
	}


	
	public String getPartitionModel() {
		return partitionModel;
	}


	public String getAPIAlias() {
		return apiAlias;
	}


	
	public String getSourceCode() {
		return sourceCode;
	}


	public boolean getRaiseEvents() {
		return raiseEvents;
	}


	public boolean getIsProcessEnabled() {
		return isProcessEnabled;
	}


	public boolean getIsCopyEnabled() {
		return isCopyEnabled;
	}


	public boolean getIsExportEnabled() {
		return isExportEnabled;
	}


	public boolean getIsDWHEnabled() {
		return isDWHEnabled;
	}

	
	
	private void setODFObject(ODFObject odfObject) {
		this.odfObject = odfObject;
	}


	private void setODFObjectExists(boolean odfObjectExists) {
		this.odfObjectExists = odfObjectExists;
	}

	
	private void setObjectID(int objectID) {
		this.objectID = objectID;
	}


	/**
	 * Private: the code is fixed at construction, and every constructor lower-cases it first.
	 */
	private void setObjectCode(String objectCode) {
		this.objectCode = objectCode;
	}


	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	
	public void setObjectDesc(String objectDesc) {
		this.objectDesc = objectDesc;
	}

	
	public void setParentObjectCode(String parentObjectCode) {
		this.parentObjectCode = parentObjectCode;
	}

	
	/**
	 * These private setters change values only through the constructors' defaults and the lookup.
	 */
	private void setPartitionModel(String partitionModel) {
		this.partitionModel = partitionModel;
	}


	private void setAPIAlias(String apiAlias) {
		this.apiAlias = apiAlias;
	}


	private void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
	}


	/**
	 * The public flag setters let a caller adjust settings before building create or update XML;
	 * they change only these fields.
	 */
	public void setRaiseEvents(boolean raiseEvents) {
		this.raiseEvents = raiseEvents;
	}


	public void setIsProcessEnabled(boolean isProcessEnabled) {
		this.isProcessEnabled = isProcessEnabled;
	}


	public void setIsCopyEnabled(boolean isCopyEnabled) {
		this.isCopyEnabled = isCopyEnabled;
	}


	public void setIsExportEnabled(boolean isExportEnabled) {
		this.isExportEnabled = isExportEnabled;
	}


	public void setIsDWHEnabled(boolean isDWHEnabled) {
		this.isDWHEnabled = isDWHEnabled;
	}


	/**
	 * The fields mirror the request entries; for a missing object they hold the constructor
	 * defaults or the Java defaults 0, null and false.
	 */
	private int objectID;
	private String objectCode;
	private String objectName;
	private String objectDesc;
	private String parentObjectCode;
	private String partitionModel;
	/**
	 * Filled from the lookup, but both requests write the object code as apiAlias.
	 */
	private String apiAlias;
	private String sourceCode;
	private boolean raiseEvents;
	private boolean isProcessEnabled;
	private boolean isCopyEnabled;
	private boolean isExportEnabled;
	private boolean isDWHEnabled;
	
}
