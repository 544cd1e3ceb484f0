package com.selvavia.msp.custom;

import com.niku.union.odf.exception.ODFException;
import com.niku.union.odf.object.Attribute;
import com.selvavia.msp.MSPException;

import org.apache.commons.lang.StringUtils;

public class CAField {
	private String caAttributeCode, mspAttributeCode, stagingAttributeCode;
	private Attribute attribute;
	
	public static enum KeyValueField {CA, MSP, STAGING};
	
	public CAField(CAObject caObject, String caAttribute, String mspAttribute) throws ODFException, MSPException{
		this.setCAAttributeCode(caAttribute.toLowerCase());
		this.setMSPAttributeCode(mspAttribute);
		this.setStagingAttributeCode(caObject);
		this.setAttribute(caObject.getStudioObject().getAttribute(caAttribute, true));
	}
	
	public String getTableName() {
		return getAttribute().getTable().getName();
	}

	/**
	 * Generates the name of the attribute on the table where data is staged: the object abbreviation
	 * followed by the CA attribute code, cut to 20 characters.
	 * i.e. - a_region_lookup.
	 * @param caObject
	 * @throws MSPException
	 */
	private void setStagingAttributeCode(CAObject caObject) throws MSPException {
		String stagingAttributeCode = StringUtils.substring(caObject.getObjectAbreviation() + this.getCAAttributeCode(), 0, 20);
		this.setStagingAttributeCode(stagingAttributeCode.toLowerCase());
	}
	
	/**
	 * Returns the English display name
	 * @return
	 */
	public String getDisplayName() {
		return getAttribute().getDisplayName("en");
	}
	
	/**
	 * Validates the data type and returns the type. Only string, number and date are supported;
	 * any other type is rejected.
	 * @return
	 * @throws ODFException
	 */
	public String getDataType() throws ODFException {
		String dataType = getAttribute().getDataType().toString();
		
		if(dataType.equalsIgnoreCase("string") || dataType.equalsIgnoreCase("number") || dataType.equalsIgnoreCase("date")) {
			return dataType;
		} else {
			throw new ODFException("Illegal data type for mapping field");
		}
	}
	
	public int getDataSize() {
		return getAttribute().getDataSize();
	}
		
	public String getCAAttributeCode() {
		return caAttributeCode;
	}

	public String getMSPAttributeCode() {
		return mspAttributeCode;
	}

	public String getStagingAttributeCode() {
		return stagingAttributeCode;
	}

	public Attribute getAttribute() {
		return attribute;
	}

	private void setCAAttributeCode(String caAttributeCode) {
		this.caAttributeCode = caAttributeCode;
	}

	private void setMSPAttributeCode(String mspAttributeCode) {
		this.mspAttributeCode = mspAttributeCode;
	}

	private void setStagingAttributeCode(String stagingAttributeCode) {
		this.stagingAttributeCode = stagingAttributeCode;
	}

	public void setAttribute(Attribute attribute) {
		this.attribute = attribute;
	}
}
