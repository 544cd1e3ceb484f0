/*
 * Builds XmlFile documents that create, modify or delete an attribute on a studio object. An
 * instance is filled either from an ODF Attribute (code plus metadata from setMetadata) or from a
 * code and name with string/20 defaults, and public setters then adjust single fields.
 * getAddModifyXml reads these fields together with the StudioObject to choose between a new and an
 * existing attribute; wrapper-typed fields left null are omitted from the output. Setting a lookup
 * type or multi-valued flag also forces the extended type to "lookup".
 */
package com.selvavia.ca;

import com.niku.union.odf.exception.ODFException;
import com.niku.union.odf.object.Attribute;
import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import org.w3c.dom.Element;

/**
 * Creates XML files required for creating, modifying and removing attributes.
 */
public class StudioAttribute {
   
    // <-------- class fields ---------->
  
    private String attributeCode;
    /**
     * Required whenever getAddModifyXml finds no existing attribute, and written as the nls name.
     */
    private String attributeName;
    private String attributeDescription;
    private String dataType;
    /**
     * Primitive, so it is always written to the XML; a value of 0 is sent as is.
     */
    private int dataSize;
    /**
     * Holds only "lookup" or "boolean" in any letter case, as enforced by setExtendedType.
     */
    private String extendedType;
    private String lookupType;
    /**
     * Null in this and the other wrapper-typed option fields means "not set", which leaves the
     * matching XML attribute out.
     */
    private Boolean multiValued;
    private Integer scale;
    private Boolean required;
    private Boolean presenceRequired;
    private Boolean editable;
    private Boolean enterOnce;
    private String apiAlias;
    private Boolean dwEnabled;
    /**
     * Bounds and default are kept as strings and passed through unparsed.
     */
    private String minValue;
    private String maxValue;
    private String defaultValue;
    /**
     * Both constructors default the partition code to "NIKU.ROOT" and the mode to
     * "PARTITION_AND_ANSTRS_DESDNTS".
     */
    private String partitionCode;
    private String partitionMode;
    
    
    // <-------- constructors ---------->
  
    public StudioAttribute(Attribute odfAttribute) throws ODFException {
       // The internal name is used without lowercasing, unlike the code/name constructor.
       // setMetadata can throw if the ODF data type is not one of the six that setDataType
       // accepts.
       setAttributeCode(odfAttribute.getInternalName());
       setMetadata(odfAttribute);
       setPartitionCode("NIKU.ROOT");
       setPartitionMode("PARTITION_AND_ANSTRS_DESDNTS");
    }
    
    /**
     * The code is lowercased, so "MyAttr" is stored as "myattr", and the type and size default to
     * string and 20.
     */
    public StudioAttribute(String attributeCode, String attributeName) throws ODFException {
        setAttributeCode(attributeCode.toLowerCase());
        setAttributeName(attributeName);
        setDataType("string");
        setDataSize(20);
        setPartitionCode("NIKU.ROOT");
        setPartitionMode("PARTITION_AND_ANSTRS_DESDNTS");
    }
    
    
    // <-------- class methods ---------->

    public XmlFile getDeleteXml(StudioObject studioObject) throws XmlFileException {
        // Produces a data root holding an object node (code, component) and a deleteAttribute node
        // carrying this attribute's code.
        XmlFile deleteXml = new XmlFile();
        Element rootNode = deleteXml.setBaseElement("data");
        
        Element objectNode = deleteXml.addNode(rootNode, "object");
        deleteXml.addAttribute(objectNode, "code", studioObject.getObjectCode());
        deleteXml.addAttribute(objectNode, "component", studioObject.getComponent());

        Element deleteAttribute = deleteXml.addNode(rootNode, "deleteAttribute");
        deleteXml.addAttribute(deleteAttribute, "code", this.getAttributeCode());
        
        return deleteXml;
    }
    
    /**
     * Creates an XML file for creating or modifying an attribute. Optional attribute values that are
     * not explicitly set are left out of the XML. If the attribute doesn't exist on the object yet,
     * an attribute name must be set.
     * 
     * @param studioObject
     * @return XmlFile
     * @throws XmlFileException
     * @throws ODFException
     */
    public XmlFile getAddModifyXml(StudioObject studioObject) throws XmlFileException, ODFException {
        // Steps run in a fixed order: object node, attribute node with identity and type fields,
        // options, nls and default children, then view and displayPartition siblings under the
        // root.
        XmlFile attributeXml = new XmlFile();
        Element rootNode = attributeXml.setBaseElement("data");
        
        // Identifies which object this attribute is to be applied to.
        Element objectNode = attributeXml.addNode(rootNode, "object");
        attributeXml.addAttribute(objectNode, "code", studioObject.getObjectCode());
        attributeXml.addAttribute(objectNode, "component", studioObject.getComponent());

        // Set the requirements for attribute.
        Element attributeNode = attributeXml.addNode(rootNode, "attribute");
        
        // Look up the existing attribute, if any; an ID of 0 means it is new.
        Attribute currentAttribute = studioObject.getAttribute(getAttributeCode());
        // An ID of 0 selects the "new" branch below.
        long attributeID = studioObject.getAttributeID(getAttributeCode());
        
        // For an existing attribute the real ID is sent with new="false".
        if (attributeID != 0) {
            attributeXml.addAttribute(attributeNode, "id", attributeID);
            attributeXml.addAttribute(attributeNode, "new", "false");
        }
        else {
            // If an attribute is new, an attribute name is REQUIRED.
            if (this.getAttributeName() == null) throw new ODFException ("An attribute name is required to create a new attribute");
            
            // A new attribute is sent with the literal ID "0" and new="true".
            attributeXml.addAttribute(attributeNode, "id", "0");
            attributeXml.addAttribute(attributeNode, "new", "true");
        }
        
        // Identifies the attribute being created or modified.
        attributeXml.addAttribute(attributeNode, "code", this.getAttributeCode());
        // The column is always named after the attribute code.
        attributeXml.addAttribute(attributeNode, "column", this.getAttributeCode());
        attributeXml.addAttribute(attributeNode, "component", studioObject.getComponent());
        
        // Setting attribute requirements (required to create an attribute)
        attributeXml.addAttribute(attributeNode, "dataType", this.getDataType());
        // Written even when it was never set explicitly, so a zero size reaches the output.
        attributeXml.addAttribute(attributeNode, "dataSize", this.getDataSize());
        
        if (this.getExtendedType() != null) {
            attributeXml.addAttribute(attributeNode, "extendedType", this.getExtendedType());
        }
        
        // A lookup type also writes extendedType as "lookup".
        if (this.getLookupType() != null) {
            attributeXml.addAttribute(attributeNode, "lookupType", this.getLookupType());
            attributeXml.addAttribute(attributeNode, "extendedType", "lookup");
        }
        
        if (this.getMultivalued() != null) {
            // A multi-valued flag without a lookup type throws here, after part of the document is
            // built, so no XmlFile is returned.
            if (this.getLookupType() == null) throw new ODFException("Multi-valued lookup requires a lookup type");
            
            attributeXml.addAttribute(attributeNode, "multiValued", this.getMultivalued());
            attributeXml.addAttribute(attributeNode, "extendedType", "lookup");
        }
        
        // Optional attributes
        if (this.getScale() != null) {
            attributeXml.addAttribute(attributeNode, "scale", this.getScale());
        }

        if (this.getRequired() != null) {
            attributeXml.addAttribute(attributeNode, "required", this.getRequired());
        }

        if (this.getPresenceRequired() != null) {
            attributeXml.addAttribute(attributeNode, "presenceRequired", this.getPresenceRequired());
        }

        if (this.getEditable() != null) {
            attributeXml.addAttribute(attributeNode, "editable", this.getEditable());
        }

        if (this.getEnterOnce() != null) {
            attributeXml.addAttribute(attributeNode, "enter_once", this.getEnterOnce());
        }

        // Alias precedence: an explicit value wins; otherwise the existing attribute's alias is
        // kept; if both are null the alias is omitted.
        if (this.getAPIAlias() != null) {
           attributeXml.addAttribute(attributeNode, "apiAlias", this.getAPIAlias());
        }
        else if ( (currentAttribute != null) && (currentAttribute.getApiAlias() != null)) {
           attributeXml.addAttribute(attributeNode, "apiAlias", currentAttribute.getApiAlias());
        }

        if (this.getDWHEnabled() != null) {
           attributeXml.addAttribute(attributeNode, "dwEnabled", this.getDWHEnabled());
        }

        if (this.getMinValue() != null) {
            attributeXml.addAttribute(attributeNode, "minValue", this.getMinValue());
         }

        if (this.getMaxValue() != null) {
           attributeXml.addAttribute(attributeNode, "maxValue", this.getMaxValue());
        }
        
        // Partition code and mode are written on every call, taken from the fields.
        attributeXml.addAttribute(attributeNode, "partitionCode", this.getPartitionCode());
        attributeXml.addAttribute(attributeNode, "partitionMode", this.getPartitionMode());

        // Attribute display metadata
        Element nlsNode = attributeXml.addNode(attributeNode, "nls");
        // nls is a child of the attribute node, not of the root.
        attributeXml.addAttribute(nlsNode, "name", this.getAttributeName());
        if (this.getAttributeDescription() != null) {
            attributeXml.addAttribute(nlsNode, "description", this.getAttributeDescription());
        }
        
        if (this.getDefaultValue() != null) {
            // The default value goes in its own child element rather than as an attribute.
            Element defaultNode = attributeXml.addNode(attributeNode, "default");
            attributeXml.addAttribute(defaultNode, "value", this.getDefaultValue());
        }
        
        // The view node reuses the attribute code.
        Element viewNode = attributeXml.addNode(rootNode, "view");
        attributeXml.addAttribute(viewNode, "code", this.getAttributeCode());
        
        Element partitionNode = attributeXml.addNode(rootNode, "displayPartition");
        // The display partition is fixed to "NIKU.ROOT" and does not follow the partitionCode
        // field.
        attributeXml.addAttribute(partitionNode, "code", "NIKU.ROOT");
        
        return attributeXml;
    }
    
    /**
     * Copies English display text, type, size and alias from the ODF attribute.
     */
    public void setMetadata(Attribute odfAttribute) throws ODFException {
        this.setAttributeName(odfAttribute.getDisplayName("en"));
        this.setAttributeDescription(odfAttribute.getDisplayDescription("en"));
        this.setDataType(odfAttribute.getDataType().toString());
        this.setDataSize(odfAttribute.getDataSize());
        // Scale is left null when the ODF attribute has none, so it is omitted from the XML.
        if (odfAttribute.hasScale()) this.setScale(odfAttribute.getScale());
        // A null alias here lets getAddModifyXml fall back to the existing attribute's alias.
        this.setAPIAlias(odfAttribute.getApiAlias());
    }
    
    // <-------- class accessor methods ---------->

    public String getAttributeCode() {
        return this.attributeCode;
    }
    
    /**
     * Name and description are read only inside this class.
     */
    private String getAttributeName() {
        return this.attributeName;
    }
    
    private String getAttributeDescription() {
        return this.attributeDescription;
    }
    
    public String getDataType() {
        return this.dataType;
    }
    
    public int getDataSize() {
        return this.dataSize;
    }
    
    public String getExtendedType() {
        return this.extendedType;
    }
    
    public String getLookupType() {
        return this.lookupType;
    }
    
    public Boolean getMultivalued() {
        return this.multiValued;
    }
    
    public Integer getScale() {
        return this.scale;
    }
   
    public Boolean getRequired() {
        return this.required;
    }
    
    public Boolean getPresenceRequired() {
        return this.presenceRequired;
    }
    
    public Boolean getEditable() {
        return this.editable;
    }
    
    public Boolean getEnterOnce() {
        return this.enterOnce;
    }
    
    public String getAPIAlias() {
        return this.apiAlias;
    }
    
    public Boolean getDWHEnabled() {
        return this.dwEnabled;
    }
    
    public String getMinValue() {
        return this.minValue;
    }
    
    public String getMaxValue() {
        return this.maxValue;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }
    
    public String getPartitionCode() {
        return this.partitionCode;
    }
    
    public String getPartitionMode() {
        return this.partitionMode;
    }
    
    /**
     * Private because the code is fixed at construction and used as both the code and the column
     * in the XML.
     */
    private void setAttributeCode(String attributeCode) {
        this.attributeCode = attributeCode;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }
    
    public void setAttributeDescription(String attributeDescription) {
        this.attributeDescription = attributeDescription;
    }
    
    /**
     * Checks the value against six type names ignoring case and stores it lowercased, so "Number"
     * becomes "number". Any other name throws ODFException and leaves the previous type in place.
     */
    public void setDataType(String dataType) throws IllegalArgumentException, ODFException {
        if ( dataType.equalsIgnoreCase("string") || dataType.equalsIgnoreCase("number") || dataType.equalsIgnoreCase("date") || 
                dataType.equalsIgnoreCase("boolean") || dataType.equalsIgnoreCase("clob") || dataType.equalsIgnoreCase("lookup")) {
            this.dataType = dataType.toLowerCase();
        }
        else {
            throw new ODFException("Unsupported data type. Only supported data types are String, Number, Date, Boolean, Clob, and Lookup.");
        }
    }
    
    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }
    
    public void setExtendedType(String extendedType) throws ODFException {
        // The check ignores case, but the value is stored exactly as given.
        if ( extendedType.equalsIgnoreCase("lookup") || extendedType.equalsIgnoreCase("boolean")) {
            this.extendedType = extendedType;
        }
        else {
            throw new ODFException("Unsupported extended data type. Only supported extended data types are Lookup and Boolean.");
        }
    }
    
    public void setLookupType(String lookupType) throws ODFException {
        this.lookupType = lookupType;
        // Forces the extended type to "lookup", which matches the extendedType="lookup" that
        // getAddModifyXml writes whenever a lookup type is present.
        this.setExtendedType("lookup");
    }
    
    public void setMultivalued(Boolean multiValued) throws ODFException {
        this.multiValued = multiValued;
        // Also forces the extended type to "lookup"; getAddModifyXml still requires a lookup type
        // once this flag is non-null.
        this.setExtendedType("lookup");
    }
    
    public void setScale(Integer scale) {
        // Null omits the scale from the XML.
        this.scale = scale;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }
    
    public void setPresenceRequired(Boolean presenceRequired) {
        this.presenceRequired = presenceRequired;
    }
    
    public void setEditable(Boolean editable) {
        this.editable = editable;
    }
    
    public void setEnterOnce(Boolean enterOnce) {
        this.enterOnce = enterOnce;
    }
    
    public void setAPIAlias(String apiAlias) {
        this.apiAlias = apiAlias;
    }
    
    public void setDWHEnabled(Boolean dwEnabled) {
        this.dwEnabled = dwEnabled;
    }
    
    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }
    
    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public void setDefaultValue(String defaultValue) {
        // Emitted as a separate default element rather than an attribute value.
        this.defaultValue = defaultValue;
    }
    
    public void setPartitionCode(String partitionCode) {
        // Overrides the constructor default; it affects only the attribute's partitionCode and not
        // the displayPartition node.
        this.partitionCode = partitionCode;
    }
    
    public void setPartitionMode(String partitionMode) {
        this.partitionMode = partitionMode;
    }
   
}
