package com.selvavia.msp.custom;

import com.selvavia.db.DBConnection;
import com.selvavia.db.DBPreparedStatement;
import com.selvavia.msp.MSPException;
import com.selvavia.msp.MSPImporter;
import com.selvavia.msp.file.MSPFile;
import com.selvavia.result.Result;

import java.sql.SQLException;
import java.util.ArrayList;

public class CATable {		
	private static final String customQueryPrefix = "custom_";
	private static final String stageDataFieldText = "##STAGE_DATA_FIELDS##";
	private static final String whereDataFieldText = "##WHERE_FIELDS##";
	private static final String setFieldText = "##SET_FIELDS##";
	private static final String customTableAlias = "FD.";
	private static final String noChangeString = "'-br5zth2D2X'"; // A random string to compare against when actual value is null. 
	private static final String noChangeNumber = "-334977"; // A random number to compare against when actual value is null. 
	private String tableName;

	private ArrayList<CAField> caFieldList;
	
	public CATable(String tableName) {
		this.setTableName(tableName.toLowerCase());
		this.setCAFieldList(new ArrayList<CAField>());
	}
	
	/**
	 * Adds a CA field to the Object-Table object
	 * @param caField
	 */
	public void addField(CAField caField) {
		this.getCAFieldList().add(caField);
	}
	
	/**
	 * Updates custom attributes on the destination table for the object instance of the MSP file
	 * and logs the number of updated records.
	 * @param mspFile
	 * @throws MSPException
	 * @throws SQLException
	 */
	public void syncCustomAttributes(MSPFile mspFile) throws MSPException, SQLException {
		String queryText = this.getQueryText(mspFile.getMspImporter());
		Result result = new Result("Table: " + this.getTableName());
		DBPreparedStatement pSQL = null;
		
		try {
			pSQL = mspFile.getMspImporter().getDBConnection().prepareStatement(queryText);

			pSQL.setParam(1, mspFile.getObjectInstanceID()); 	
			
			int numRecords = pSQL.executeUpdate();
			
			result.incrementSuccessRecords(numRecords);
		} catch(Exception e) {
			result.setError(e);
			throw new MSPException("Unable to update custom attributes on " + this.getTableName() + ". Query ID: " + this.getQueryID() + ". " + e.getMessage() + ". Query: " + queryText, e);
		} finally {
			if(pSQL != null) {
				pSQL.close();
			}
			
			result.stopTime();
			mspFile.getMspImporter().log(result, 2);
		}
	}
	
	/**
	 * Retrieves the custom attribute sync query for this table and fills in the field placeholders.
	 * @return
	 */
	public String getQueryText(MSPImporter mspImporter) throws MSPException {
		String queryText = null;
		
		try {
			DBConnection.DBVendor dbVendor = mspImporter.getDBConnection().getDBVendor();
			boolean vendorSpecific = dbVendor.equals(DBConnection.DBVendor.PG);
			
			queryText = mspImporter.getQueryText(this.getQueryID(), vendorSpecific);
			
			if(queryText == null || queryText.length() == 0) {
				throw new MSPException("Unable to locate custom attribute sync query for table: " + this.getTableName() + ". Query ID: " + this.getQueryID());
			} else {
				StringBuilder stageDataFields = new StringBuilder();
				StringBuilder whereDataFields = new StringBuilder();
				StringBuilder updateDataFields = new StringBuilder();
				
				int i = 0;
				boolean firstField = true;
				
				for(CAField caField : this.getCAFieldList()) {
					String caAttributeField = caField.getCAAttributeCode();
					String stagingAttributeCode = caField.getStagingAttributeCode();
					
					stageDataFields.append(", " + customTableAlias + stagingAttributeCode);
											
					if(dbVendor.equals(DBConnection.DBVendor.PG)) {
						updateDataFields.append(", " + caAttributeField + " = " + customTableAlias + stagingAttributeCode);
					} else {
						//Other vendors update the target through alias U
						updateDataFields.append(", U." + caAttributeField + " = " + customTableAlias + stagingAttributeCode);
					}
					
					//Value substituted for null so that null and non-null values compare as different
					String coalesceText = null;
					
					switch(caField.getDataType().toLowerCase()) {
						case "string":
							coalesceText = noChangeString;
							break;	
						case "number":
							coalesceText = noChangeNumber; 
							break;
						case "date":
							coalesceText = mspImporter.getDBConnection().getCurrentDateFunction();
							break;	
						default:
							coalesceText = noChangeString;
							break;
					}
					
					//The first field opens the condition group; later fields are joined with OR
					if(firstField) {
						whereDataFields.append(" AND (");
					} else {
						whereDataFields.append(" OR ");
					}
					
					firstField = false;

					whereDataFields.append("(COALESCE(TT." + caAttributeField + ", " + coalesceText + ") != COALESCE(" + customTableAlias + stagingAttributeCode + ", " + coalesceText + "))");

					i++;
				}
				
				if(i > 0) {
					whereDataFields.append(")");
				} else {
					//Short circuit so the query doesn't update unneeded records
					whereDataFields.append("AND 1=2");
				}
				
				queryText = queryText.replace(stageDataFieldText, stageDataFields.toString());
				queryText = queryText.replace(whereDataFieldText, whereDataFields.toString());
				queryText = queryText.replace(setFieldText, updateDataFields.toString());
				
				if(dbVendor.equals(DBConnection.DBVendor.MSSQL)) {
					queryText += ";";
				}
				
				return queryText;
			}
		} catch(Exception e) {
			throw new MSPException("Unable to build query for table: " + this.getTableName() +
								   ". Query ID: " + this.getQueryID() +
								   ". " + e.getMessage() + ". SQL: " + queryText, e);
		}
	}
	
	/**
	 * Validates the table contains custom attributes
	 * @return
	 */
	public boolean hasCustomAttributes() {
		if(this.getCAFieldList() == null) {
			return false;
		} else if(this.getCAFieldList().size() == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	public String getQueryID() {
		return customQueryPrefix + this.getTableName();
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public ArrayList<CAField> getCAFieldList() {
		return caFieldList;
	}

	private void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	private void setCAFieldList(ArrayList<CAField> caFieldList) {
		this.caFieldList = caFieldList;
	}

}
