package com.selvavia.dataProc.fields;

import com.niku.union.odf.object.Attribute;
import com.selvavia.ca.StudioAttribute;
import com.selvavia.ca.StudioObject;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBResultSet;

import java.sql.SQLException;
import java.text.SimpleDateFormat;

public class DataField {
	
	private static String looslyTypedIndicator = "_s";
	private static String defaultDateFormat = "MM/dd/yyyy";
	
	private int id;
	private String code;
	private String fieldID;
	private String fieldLabel;
	private String fieldFilePOS;
	private String dataType;
	private int dataSize;
	private Integer dataScale;
	private String extendedDataType;
	private String lookupType;
	private SimpleDateFormat dateFormat;
	private boolean requiredInSourceData;
	private boolean isDataField;
	private boolean isStronglyTyped;
	private boolean isExtraField;
	
	//Create an object from Data Action Field Def table
	public DataField(DBResultSet rs) throws SQLException, DataProcessorException {
		setID(rs.getInt("ID"));
		setCode(rs.getString("CODE"));
		setFieldID(rs.getString("FIELD_ID"));
		setFieldLabel(rs.getString("FIELD_LABEL"));
		setFieldFilePOS(rs.getString("FIELD_FILE_POS"));
		setDataType(rs.getString("DATA_TYPE"));
		setDataSize(rs.getInt("DATA_SIZE"));
		
		//A data scale of -1 means the field has no scale
		int dataScale = rs.getInt("DATA_SCALE");
		if (dataScale != -1)
			setDataScale(dataScale);
		
		setRequiredInSourceData(rs.getBoolean("REQUIRED_IN_SOURCE_DATA"));
		setIsDataField(rs.getBoolean("IS_DATA_FIELD"));
		setIsStronglyTyped(true);
		setIsExtraField(false);
		
		//Do some error handing for required columns
		String dataActionName = rs.getString("DATA_ACTION_NAME");
		if (getFieldID() == null || getFieldLabel() == null || getDataType() == null)
			throw new DataProcessorException("A field cannot be instantiated without all required values. Action: " + dataActionName
					+ ". Field: " + getFieldLabel());
		if (getIsDataField() && getFieldFilePOS() == null)
			throw new DataProcessorException("A Data Field cannot be instantiated without a Field / File Position . Action: " + dataActionName
					+ ". Field: " + getFieldLabel());
		
		//Set the date format
		setDateFormat(rs.getString("DATE_FORMAT"));
	}
	
	//Create a duplicate string attribute from an existing Data Action Field Def object
	public DataField(DataField dataField) {
		setCode(dataField.getCode() + looslyTypedIndicator);
		setFieldID(dataField.getFieldID() + looslyTypedIndicator);
		setFieldLabel(dataField.getFieldLabel() + " (String)");
		setFieldFilePOS(dataField.getFieldFilePOS());
		setDataType("string");
		setDataSize(20);
		setRequiredInSourceData(dataField.getRequiredInSourceData());
		setIsDataField(dataField.getIsDataField());
		setIsStronglyTyped(false);
		setIsExtraField(false);
	}
		
	
	//Create a DataField object for an extra field that is not a Data Field
	public DataField(String fieldCode, String fieldID, String fieldName,
		String fieldFilePOS, String dataType, int dataSize, String extendedType, String lookupType) {
		
		setCode(fieldCode);
		setFieldID(fieldID);
		setFieldLabel(fieldName);
		setFieldFilePOS(fieldFilePOS);
		setDataType(dataType);
		setDataSize(dataSize);
		setExtendedDataType(extendedType);
		setLookupType(lookupType);
		setRequiredInSourceData(false);
		setIsDataField(false);
		setIsStronglyTyped(true);
		setIsExtraField(true);
	}
	
	
	//Method to sync the field with a data action staging object
	public void syncAttribute(DataProcessor dataProcessor, StudioObject obj, boolean printResults)
		throws DataProcessorException {
		
		try {
			
			//If the field exists on the object with a bigger string size, keep that size
			if (getDataType().equalsIgnoreCase("string") && obj.hasAttribute(getFieldID())) {
				Integer existingDataSize = obj.getAttribute(getFieldID()).getDataSize();
				if (existingDataSize != null && existingDataSize > getDataSize())
					setDataSize(existingDataSize);
			}
			//Likewise keep a bigger existing number scale
			if (getDataType().equalsIgnoreCase("number") && obj.hasAttribute(getFieldID())) {
				Integer existingDataScale = obj.getAttribute(getFieldID()).getScale();
				if (existingDataScale != null && getDataScale() != null && existingDataScale > getDataScale())
					setDataScale(existingDataScale);
			}
			
			int fieldSyncRequired = this.fieldSyncRequired(dataProcessor, obj);
			
			//Existing lookup fields that differ from the field definition are left unchanged
			if (fieldSyncRequired == 1 && getLookupType() != null)
				fieldSyncRequired = 0;
			
			if (fieldSyncRequired == -1 || fieldSyncRequired == 1) {
				
				//Construct Attribute
				StudioAttribute attr = new StudioAttribute(this.getFieldID(), this.getFieldLabel());
				attr.setDataType(getDataType());
				if (getDataType().equalsIgnoreCase("string") && getDataSize() != 0)
					attr.setDataSize(getDataSize());
				if (getDataType().equalsIgnoreCase("number") && getDataScale() != null)
					attr.setScale(getDataScale());
				if (getExtendedDataType() != null)
					attr.setExtendedType(getExtendedDataType());
				if (getLookupType() != null)
					attr.setLookupType(getLookupType());
				
				//Add Attribute
				obj.addModifyAttribute(dataProcessor.getGELContext(), attr);
				dataProcessor.commit();
				
				//Print if required
				if (printResults) {
					String createOrModify = fieldSyncRequired == -1 ? "Create" : "Modify";
					dataProcessor.println("Staging Object Field: " + this.getFieldLabel() + " / " + this.getFieldID()
						+ ". Create/Modify: " + createOrModify + ". ", 0);
				}
			}
		}
		catch (Exception e) {
			throw new DataProcessorException("Unable to sync attribute to object. Attribute: " + this.getFieldLabel() + " / "
				+ this.getFieldID() + ". " + e.getMessage(), e);
		}
	}
	

	// Check if field syncing is required
	// Return -1 if the attribute doesn't exist on the staging object
	// Return 1 if field exists on object, but attribute entry is different to the data field entry
	// Return 0 if no update required
	// Throw exception if the data type has been changed for the field
	private int fieldSyncRequired(DataProcessor dataProcessor, StudioObject obj) throws DataProcessorException {
		
		//Indicate that field is not on staging object
		if (!obj.hasAttribute(this.getFieldID()))
			return -1;
		
		//Get the attribute
		Attribute studioAttr = obj.getAttribute(this.getFieldID());
		
		//Get attribute On object
		String objFieldlabel = studioAttr.getDisplayName("en");
		String objDataType = studioAttr.getDataType().toString();
		
		int objDataSize = studioAttr.getDataSize() == null ? -1 : studioAttr.getDataSize();
		int objScale = studioAttr.getScale() == null ? 0 : studioAttr.getScale();
		String objExtendedType = studioAttr.getExtendedType() == null ? "-1" : studioAttr.getExtendedType().toString();
		
		//Get lookup name if the attribute is a lookup
		if (studioAttr.getLookupType() != null)
			this.setLookupType(studioAttr.getLookupType());
		
		//Get attribute from Field Def
		String dataFieldLabel = this.getFieldLabel();
		String dataFieldDataType = null;
		String dataFieldExtendedType = objExtendedType; //default to the object's extended type
		
		//Boolean and lookup fields are stored as numbers with an extended type, the rest keep their data type
		if (this.getDataType().equals("boolean")) {
			dataFieldDataType = "number";
			dataFieldExtendedType = "boolean";
		}
		else if (this.getDataType().equals("lookup")) {
			dataFieldDataType = "number";
			dataFieldExtendedType = "lookup";
		}
		else {
			dataFieldDataType = this.getDataType();
		}
		int dataFieldScale = this.getDataScale() == null ? 0 : this.getDataScale();

		//If the data type has changed, then throw an error - can't change the data type
		if (objDataType != null && !objDataType.equalsIgnoreCase(dataFieldDataType))
			throw new DataProcessorException("Cannot change the data type of an existing attribute. Existing type: "
				+ objDataType + ". Target Type: " + dataFieldDataType);
		
		//Return 0 if the objects counterpart is equal to the field - otherwise return 1
		//Print the field comparison to comparison loglevel
		dataProcessor.println(objFieldlabel + "-" + dataFieldLabel
			+ ". " + objDataType + "-" + dataFieldDataType
			+ ". " + objDataSize + "-" + this.getDataSize()
			+ ". " + objScale + "-" + dataFieldScale
			+ ". " + objExtendedType + "-" + dataFieldExtendedType, 3);
		if (objFieldlabel.equals(dataFieldLabel)
			&& objDataType.equals(dataFieldDataType)
			&& objDataSize == this.getDataSize()
			&& objScale == dataFieldScale
			&& objExtendedType.equals(dataFieldExtendedType))
			return 0;
		else
			return 1;
	}
	
	
	public int getID() {return id;	}
	public String getCode() {return code;}
	public String getFieldID() {return fieldID;}
	public String getFieldLabel() {return fieldLabel;}
	public String getFieldFilePOS() {return fieldFilePOS;}
	public int getFieldPOSInt() throws DataProcessorException {
		try {
			return Integer.valueOf(fieldFilePOS);
		}
		catch (NumberFormatException e) {
			throw new DataProcessorException("Unable to convert the field position to a numerical value for field " + this.getFieldLabel()
				+ ". Value: " + this.getFieldFilePOS(), e);
		}
	}
	public String getDataType() {return dataType;}
	public int getDataSize() {return dataSize;}
	public Integer getDataScale() {return dataScale;}
	public String getExtendedDataType() {return extendedDataType;}
	public String getLookupType() {return lookupType;}
	public SimpleDateFormat getDateFormat() {return dateFormat;}
	public boolean getRequiredInSourceData() {return requiredInSourceData;}
	public boolean getIsDataField() {return isDataField;}
	public boolean getIsStronglyTyped() {return isStronglyTyped;}
	public boolean getIsExtraField() {return isExtraField;}
	
	private void	setID(int i) {id = i;}
	private void	setCode(String s) {code = s;}
	private void	setFieldID(String s) {fieldID = s;}
	private void 	setFieldLabel(String s) {fieldLabel = s;}
	private void	setFieldFilePOS(String s) {fieldFilePOS = s;}
	private void	setDataType(String s) {dataType = s;}
	private void	setDataSize(int i) {dataSize = i;}
	private void	setDataScale(Integer i) {dataScale = i;}
	private void	setExtendedDataType(String s) {extendedDataType = s;}
	private void	setLookupType(String s) {lookupType = s;}
	public void	setDateFormat(String s) throws DataProcessorException {
		if (this.getDataType().equalsIgnoreCase("date")) {
			if (s == null)
				return;
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(s);
				setDateFormat(sdf);
			}
			catch (IllegalArgumentException e) {
				throw new DataProcessorException("Illegal date format for field: " + getFieldLabel() + " (" + getFieldID()+ "). "
					+ e.getMessage(), e);
			}
		}
	}
	private void	setDateFormat(SimpleDateFormat d) {dateFormat = d;}
	private void	setRequiredInSourceData(boolean b) {requiredInSourceData = b;}
	public void	setIsDataField(boolean b) {isDataField = b;}
	private void	setIsStronglyTyped(boolean b) {isStronglyTyped = b;}
	private void	setIsExtraField(boolean b) {isExtraField = b;}
}
