/*
 * Holds one named query parameter: its name, fixed at construction, an optional data type, and a
 * value whose assignment marks it bound until cleared.
 */
package com.selvavia.db;

/**
 * A utility class for managing and using named parameters in a database
 * 
 */

public class DBNamedParam {
	private String paramName;
	private String dataType;
	private Object value;
	private boolean isBound = false;

	public DBNamedParam(String parameterName) {
		this.setParamName(parameterName);
	}

	public DBNamedParam(String parameterName, String dataType) {
		this.setParamName(parameterName);
		this.setDataType(dataType);
	}

	public void clearParameter() {
		// setValue marks the parameter bound, so unbinding must follow it; reversing the steps
		// would leave a cleared parameter reported as bound.
		this.setValue(null);
		this.setIsBound(false);
	}

	public String getParamName() {
		return paramName;
	}

	public String getDataType() {
		return dataType;
	}

	public Object getValue() {
		return value;
	}

	public boolean getIsBound() {
		return isBound;
	}

	private void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * Assigning null still counts as bound; only clearParameter unbinds.
	 */
	public void setValue(Object value) {
		this.value = value;
		this.setIsBound(true);
	}

	private void setIsBound(boolean isBound) {
		this.isBound = isBound;
	}
}
