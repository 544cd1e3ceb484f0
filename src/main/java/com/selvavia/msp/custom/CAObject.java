package com.selvavia.msp.custom;

import com.selvavia.ca.StudioObject;
import com.selvavia.msp.MSPException;

import java.util.ArrayList;
import java.util.HashMap;

public class CAObject {
	private String objectCode;
	private HashMap<String, CATable> caTableList;
	private StudioObject studioObject;

	public CAObject(String objectCode) throws MSPException {
		this.setObjectCode(objectCode.toLowerCase());
		this.setCATableList(new HashMap<String, CATable>());
		
		try {
			StudioObject studioObject = new StudioObject(objectCode.toLowerCase(), true);
			this.setStudioObject(studioObject);
		} catch(Exception e) {
			throw new MSPException("Object does not exist in CA PPM with object code: " + objectCode.toLowerCase());
		}
	}
	
	public void addCAField(CAField caField) {
		CATable caTable = this.addOrGetTable(caField.getTableName());
		caTable.addField(caField);
	}
	
	public CATable addOrGetTable(String tableName) {
		if(getCATableList().containsKey(tableName.toLowerCase())) {
			return getCATableList().get(tableName.toLowerCase());
		} else {
			CATable caTable = new CATable(tableName.toLowerCase());
			getCATableList().put(tableName.toLowerCase(), caTable);
			return caTable;
		}
	}
	
	/**
	 * Returns the English display name for the object
	 * @return
	 */
	public String getDisplayName() {
		return getStudioObject().getDisplayName("en");
	}
	
	/**
	 * Builds the SQL fragments for the custom fields to be inserted. The first entry holds the staging field names,
	 * the second the matching number of bind variables (question marks).
	 * @return
	 * @throws MSPException
	 */
	public String[] getCustomAttributeSQL() throws MSPException {
		String customFieldSQL = "", customBindSQL = "";
		
		for(CAField caField : this.getObjectFieldList()) {
			customFieldSQL += ", " + caField.getStagingAttributeCode();
			customBindSQL += ", ?";
		}
		
		String[] retValue = {customFieldSQL, customBindSQL};
		
		return retValue;
	}
	
	/**
	 * Returns an object-level array list of CA fields
	 * @return
	 */
	public ArrayList<CAField> getObjectFieldList() {
		ArrayList<CAField> objectFieldList = new ArrayList<CAField>();
		
		for(CATable caTable : getCATableList().values()) {
			objectFieldList.addAll(caTable.getCAFieldList());
		}
		
		return objectFieldList;
	}
	
	/**
	 * Determines if object has custom attributes
	 * @return
	 */

	public boolean hasCustomAttributes() {
		if(this.getCATableList() == null) {
			return false;
		} else if(this.getCATableList().size() == 0) {
			return false;
		}
		
		for(CATable caTable : this.getCATableList().values()) {
			if(caTable.hasCustomAttributes()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Object code abbreviation to be used as a prefix while naming attributes on the staging table.
	 * @return
	 * @throws MSPException
	 */
	public String getObjectAbreviation() throws MSPException {
		switch(this.getObjectCode()) {
			case "project":
				return "p_";
			case "task":
				return "t_";
			case "assignment":
				return "a_";
			case "team":
				return "tm_";
			default:
				throw new MSPException("Invalid object type: " + this.getObjectCode());
		}
	}

	public String getObjectCode() {
		return objectCode;
	}

	public HashMap<String, CATable> getCATableList() {
		return caTableList;
	}
	
	public StudioObject getStudioObject() {
		return studioObject;
	}

	private void setObjectCode(String objectCode) {
		this.objectCode = objectCode;
	}

	private void setCATableList(HashMap<String, CATable> caTableList) {
		this.caTableList = caTableList;
	}
	
	public void setStudioObject(StudioObject studioObject) {
		this.studioObject = studioObject;
	}
}
