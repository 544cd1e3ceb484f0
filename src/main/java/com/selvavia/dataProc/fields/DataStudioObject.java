/*
 * Represents one staging object: it reads its identity from a database row, gathers the fields to
 * import into its ODF_CA_ table, builds a vendor-specific INSERT for them, and can create the
 * object and its record-status lookup through XOG. The constructor rejects state -1 and then loads
 * the field list. That list must be in place before buildImportQuery, getInsertBindDataFields or
 * syncFields run. The staging object state is shared: it decides the extra INSERT columns and
 * whether xogObject does anything, and a successful xogObject sets it to 1.
 */
package com.selvavia.dataProc.fields;

import com.niku.union.odf.exception.ODFException;
import com.selvavia.ca.StudioObject;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.dataProc.actions.DataActionImport;
import com.selvavia.db.DBConnection;
import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBResultSet;
import com.selvavia.ws.WSException;
import com.selvavia.ws.soap.XogSession;
import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Represents a Studio Object Class
 */

public class DataStudioObject {

	// Lookups
	private static String recordStatusLookup = "REGO_RECORD_STATUS";
	
	/**
	 * Upper-cased to form the table and sequence names, and lower-cased for the page layout
	 * literal and the XOG object code.
	 */
	private String stagingObjectID;
	private String stagingObjectName;
	/**
	 * -1 is rejected by the constructor. 1 adds a PAGE_LAYOUT column, 2 adds the two parent ID
	 * columns, and any other value makes xogObject create the object, after which the state
	 * becomes 1.
	 */
	private int stagingObjectState;
	/**
	 * Prepended to every base field code, so a prefix "x_" gives keys such as "x_record_status"
	 * and "x_batch_no".
	 */
	private String fieldPrefix;
	
	/**
	 * Stays null until buildImportQuery succeeds; closeInsertStatement checks for null before
	 * closing.
	 */
	private DBPreparedStatement pInsertSQL; // Insert Statement
	/**
	 * Keyed by field code. Iteration order is insertion order, so it sets the order of INSERT
	 * columns and of bind fields.
	 */
	private LinkedHashMap<String, DataField> dataFieldList; // Studio Fields that are associated with an file field
	
	/**
	 * The state is checked before anything else, so out-of-the-box objects fail even if the other
	 * columns are present. NAME and ACTION_TYPE are read only to build the error message.
	 */
	public DataStudioObject(DataProcessor dataProcessor, DataActionImport dataActionImport, DBResultSet rs) throws SQLException, DataProcessorException, ODFException, XmlFileException, IOException {

		setStagingObjectState(rs.getInt("STAGING_OBJECT_STATE"));
		if (getStagingObjectState() == -1) throw new DataProcessorException("Cannot import data to an out-of-the-box object");

		setStagingObjectID(rs.getString("STAGING_OBJECT_ID"));
		setStagingObjectName(rs.getString("STAGING_OBJECT_NAME"));
		setFieldPrefix(rs.getString("STAGING_OBJECT_FIELD_PREFIX"));

		// All three values are needed later (table name, sequence name, field keys), so a null in
		// any of them stops construction here.
		if ((getStagingObjectID() == null) || (getStagingObjectName() == null) || (getFieldPrefix() == null)) {
			String actionName = rs.getString("NAME");
			String actionType = rs.getString("ACTION_TYPE");
			throw new DataProcessorException("A " + actionType + " action (" + actionName + ") cannot be instantiated without the Staging Object fields.");
		}
		
		
		// Must come after setFieldPrefix, because the base field codes are built from the prefix.
		loadDataFieldList(dataProcessor, dataActionImport);
		
	}

	
	/**
	 * Runs the field query, and if it fails, installs the required objects and tries once more.
	 * The dpObjectAttempted flag lives on the shared DataProcessor, so the install is attempted at
	 * most once per processor, for all objects. A failure on the retry, or on any later object,
	 * propagates.
	 */
	private void loadDataFieldList(DataProcessor dataProcessor, DataActionImport dataActionImport) throws SQLException, DataProcessorException, XmlFileException, IOException {
		
		// May need to run required objects script to install REGO_RECORD_STATUS
		
		try {
			executeDataFieldQuery(dataProcessor, dataActionImport);
		} catch(Exception e) {  // Install the required objects once and retry the query
			
			if (!dataProcessor.dpObjectAttempted) {
				
				dataProcessor.println("WARN", "Data Field query failed. Execute object install. Error: "+ e.getMessage(), 0);
				
				// The flag is set before the install starts, so a failure inside
				// objectXogUpgradeDP still counts as the one attempt.
				dataProcessor.dpObjectAttempted = true;
				dataProcessor.objectXogUpgradeDP(false);
				executeDataFieldQuery(dataProcessor, dataActionImport);
				
			} else throw e;
			
		}
		
	}
	
	
	/**
	 * Fills a new map in this order: base fields, then import-specific fields, then one field per
	 * row of dataFieldsSelect. A later put with an existing code replaces the value but keeps its
	 * original position. The map is assigned to the object only after the loop finishes, so a
	 * failure leaves the earlier list (or null) in place.
	 */
	private void executeDataFieldQuery(DataProcessor dataProcessor, DataActionImport dataActionImport) throws SQLException, DataProcessorException, XmlFileException, IOException {
		
		DBResultSet rs = null;
		
		LinkedHashMap<String, DataField> dataFieldList = new LinkedHashMap<String, DataField>();
	
		// Base Fields
		addBaseFields(dataActionImport, dataFieldList, getFieldPrefix());
	
		// Import specific fields
		dataActionImport.addImportSpecificFields(dataActionImport, dataFieldList, getFieldPrefix());
	
		DBPreparedStatement pSQL = null;
		
		try {
			
			pSQL = dataProcessor.getQuery("dataFieldsSelect");
			
			// Add Data fields
			pSQL.setParam(1, dataActionImport.getID());
			rs = pSQL.executeQuery();
			
			while (rs.next()) {
	
				DataField dataField = new DataField(rs);
				
				// A field marked as a data field must have a file position, because it is read
				// from the import file.
				if (dataField.getIsDataField() && dataField.getFieldFilePOS()==null) {
					throw new DataProcessorException("The Data Field requires a Field / File Position. Field: " + dataField.getFieldLabel() + " / " + dataField.getCode() + ".");
				}
				
				// If the field is a loosely typed but is mapped, create a new strongly typed dataField and put in the dataFields map - to aid eval / build SQL functions
				 if (!dataField.getDataType().equalsIgnoreCase("string") && !dataField.getDataType().equalsIgnoreCase("clob") && dataField.getIsDataField()) {
					 DataField looslyTypedDataField = new DataField(dataField);
					 dataFieldList.put(looslyTypedDataField.getCode(), looslyTypedDataField);
				 }
				 // Set the date format (if null) for a date field
	 			 if (dataField.getDataType().equalsIgnoreCase("date") && dataField.getDateFormat() == null) {
					 dataField.setDateFormat(dataActionImport.getDefaultDateFormat());
				 }
				
				 
				 
				dataFieldList.put(dataField.getCode(), dataField);
			   
			}
			
			// Set the datafieldlist property
			setDataFieldList(dataFieldList);

		} catch (Exception e) {
			// Every failure, including the file-position check above, is rethrown with the import
			// name added. The finally block closes the result set and statement in either case.
			throw new DataProcessorException("Unable to load the Field List for import " + dataActionImport.getName() + ". " + e.getMessage(), e);
		} finally {
			if (rs != null) rs.close();
			if (pSQL != null) pSQL.close();
		}
		
		
	}
	
	
	/**
	 * Adds the status and audit columns that every import writes. current_batch is added only when
	 * the import type is 1.
	 */
	private void addBaseFields(DataActionImport dataActionImport, LinkedHashMap<String, DataField> dataFieldList, String fieldPrefix) {
		
		dataFieldList.put(fieldPrefix + "record_status", new DataField(fieldPrefix + "record_status", fieldPrefix + "record_status", "Record Status", "record_status", "lookup", 20, "lookup", recordStatusLookup));
		dataFieldList.put(fieldPrefix + "record_details", new DataField(fieldPrefix + "record_details", fieldPrefix + "record_details", "Record Details", "record_details", "string", 2000, null, null));
		dataFieldList.put(fieldPrefix + "batch_no", new DataField(fieldPrefix + "batch_no", fieldPrefix + "batch_no", "Batch No", "batch_no", "number", 20, null, null));
		dataFieldList.put(fieldPrefix + "import_act_id", new DataField(fieldPrefix + "import_act_id", fieldPrefix + "import_act_id", "Import Action ID", "import_act_id", "number", 20, null, null));
		dataFieldList.put(fieldPrefix + "process_time", new DataField(fieldPrefix + "process_time", fieldPrefix + "process_time", "Processing Time (ms)", "process_time", "number", 20, null, null));
		
		if (dataActionImport.getImportType() == 1) { // Validation Only
			dataFieldList.put(fieldPrefix + "current_batch", new DataField(fieldPrefix + "current_batch", fieldPrefix + "current_batch", "Current Batch", "current_batch", "boolean", 20, "boolean", null));
		}
		
	}
	
	
	/**
	 * Builds the SQL text and prepares it on the processor's connection, so the field list must
	 * already be loaded. If preparing fails, the SQL text is put in the error message.
	 */
	public void buildImportQuery(DataProcessor dataProcessor) throws DataProcessorException {
		
		String sql = buildImportQueryText(dataProcessor);
		
		try {
			setInsertStatement(dataProcessor.getDBConnection().prepareStatement(sql));
		} catch(Exception e) {
			throw new DataProcessorException("Unable to prepare the import query: " + sql + ". Error: " + e.getMessage(), e);
		}

	}
	
	
	/**
	 * Example for Oracle, ID "abc", state 1 and one field F1: INSERT INTO ODF_CA_ABC (ID,
	 * CREATED_DATE, CREATED_BY, LAST_UPDATED_DATE, LAST_UPDATED_BY, PARTITION_CODE, NAME, CODE,
	 * PAGE_LAYOUT, F1) VALUES (ODF_CA_ABC_S1.NEXTVAL, ?, ?, ?, ?, 'NIKU.ROOT', 'Name',
	 * ODF_CA_ABC_S1.NEXTVAL, 'odf.abcFrame', ?). That is ten columns and ten values.
	 */
	public String buildImportQueryText(DataProcessor dataProcessor) throws DataProcessorException {
		
		StringBuilder insertClause = new StringBuilder("INSERT INTO " + getTableName());
		insertClause.append("\n  (ID, CREATED_DATE, CREATED_BY, LAST_UPDATED_DATE, LAST_UPDATED_BY, PARTITION_CODE, NAME, CODE");
		
		// Build the Insert clause
		if (getStagingObjectState() == 1) {  // Page
			insertClause.append(", PAGE_LAYOUT");
		} else if (getStagingObjectState() == 2) { // Generic Object
			insertClause.append(", ODF_PARENT_ID, ODF_CNCRT_PARENT_ID");
		}
		
		// Build the Values clause
		StringBuilder valuesClause = new StringBuilder();
		
		// Only the three listed vendors are handled; any other vendor throws before any field
		// columns are added.
		if (dataProcessor.getDBConnection().getDBVendor().equals(DBConnection.DBVendor.ORA)) {
			buildImportQueryTextORA(valuesClause);
		} else if (dataProcessor.getDBConnection().getDBVendor().equals(DBConnection.DBVendor.MSSQL) || dataProcessor.getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG)) {
			buildImportQueryText(valuesClause);
		} else {
			throw new DataProcessorException("Unsupported database vendor");
		}
		
		
		// Columns and placeholders are appended in pairs, so the column list and the VALUES list
		// stay the same length.
		for (DataField dataField : getInsertQueryDataFields().values()) {
			insertClause.append(", " + dataField.getFieldID().toUpperCase()); // If the data field is not valid in Oracle, you will get a decent Oracle invalid identifier error
			valuesClause.append(", ?");
		}
		
		
		// Combine the Insert and Values Clauses
		insertClause.append(")");
		valuesClause.append(")");
		
		// Assemble the two clauses
		insertClause.append(" " + valuesClause.toString());
		
		// Logged at detail level 3 only.
		dataProcessor.println(insertClause.toString(), 3);
		
		return insertClause.toString();
		
	}
	
	/**
	 * Oracle takes both ID and CODE from the object's sequence. Within a single row, Oracle
	 * returns the same NEXTVAL value for every reference, so ID and CODE get the same number. That
	 * leaves four audit placeholders, plus two parent placeholders when the state is 2.
	 */
	private void buildImportQueryTextORA(StringBuilder valuesClause) {
		
		valuesClause.append("\nVALUES\n  (" + getSequenceName() + ".NEXTVAL, ?, ?, ?, ?, 'NIKU.ROOT', 'Name', ");
		valuesClause.append(getSequenceName() + ".NEXTVAL");
		
		if (getStagingObjectState() == 1) {  // Page
			valuesClause.append(", 'odf." + getStagingObjectID().toLowerCase() + "Frame'");
		} else if (getStagingObjectState() == 2) { // Generic Object
			valuesClause.append(", ? , ?");
		}
		
	}

	/**
	 * The other vendors bind ID and CODE as parameters: six placeholders before the per-field
	 * ones, or eight when the state is 2. The literal ends with ", ", so the page layout or parent
	 * placeholders follow directly.
	 */
	private void buildImportQueryText(StringBuilder valuesClause) {
		
		valuesClause.append("\nVALUES\n  (?, ?, ?, ?, ?, 'NIKU.ROOT', 'Name', ?, ");
		
		if (getStagingObjectState() == 1) {  // Page
			valuesClause.append("'odf." + getStagingObjectID().toLowerCase() + "Frame'");
		} else if (getStagingObjectState() == 2) { // Generic Object
			valuesClause.append("? , ?");
		}
		
	}
	
	
	
	/**
	 * Does nothing if buildImportQuery was never called successfully.
	 */
	public void closeInsertStatement() throws SQLException {
		
		if (this.getInsertStatement() != null) this.getInsertStatement().close();
		
	}
	
	
	/**
	 * For example, ID "abc" gives table ODF_CA_ABC, and getSequenceName then gives ODF_CA_ABC_S1.
	 */
	public String getTableName() {
		return "ODF_CA_" + getStagingObjectID().toUpperCase();
	}
	
	public String getSequenceName() {
		return getTableName() + "_S1";
	}
	
	
	
	/**
	 * Keeps data fields and extra fields, in list order. These become the INSERT columns after the
	 * fixed ones.
	 */
	private LinkedHashMap<String, DataField> getInsertQueryDataFields() {
		
		LinkedHashMap<String, DataField> dataFieldList = new LinkedHashMap<String, DataField>();
		
		for (DataField dataField : getDataFieldList().values()) {
	        
			if (dataField.getIsDataField() || dataField.getIsExtraField()) { 
				dataFieldList.put(dataField.getCode(), dataField);
			}
			
		}
		
		return dataFieldList;
		
	}
	
	
	/**
	 * Same filter as the INSERT column list, except that fields at file positions record_status
	 * and record_details are dropped. Those two columns are in the INSERT text but not in this
	 * map.
	 */
	public LinkedHashMap<String, DataField> getInsertBindDataFields() throws DataProcessorException {
		
		LinkedHashMap<String, DataField> dataFieldList = new LinkedHashMap<String, DataField>();
		
		for (DataField dataField : getDataFieldList().values()) {
	        
			if ((dataField.getIsDataField() || dataField.getIsExtraField()) && !(dataField.getFieldFilePOS().equals("record_status"))
					&& !(dataField.getFieldFilePOS().equals("record_details"))) { 
				
				dataFieldList.put(dataField.getCode(), dataField);
	
			}
			
		}
		
		return dataFieldList;
		
	}
	
	

	/**
	 * Every field in the list, base fields included, is synced against one StudioObject for this
	 * ID. Without a GEL context nothing is synced and no error is raised.
	 */
	public void syncFields(DataProcessor dataProcessor, boolean printResults) throws ODFException, DataProcessorException {
		
		// If the dataprocessor gel context is null, we don't have a session, so don't perform any field syncing, exit the method
		if (dataProcessor.getGELContext() == null) return;

		StudioObject studioObject = new StudioObject(this.getStagingObjectID());
		
		for (DataField dataField : this.getDataFieldList().values()) {
			dataField.syncAttribute(dataProcessor, studioObject, printResults);
		}
		
	}
	
	
	/**
	 * Skips objects already in state 1 or 2. Otherwise it first makes sure the record-status
	 * lookup exists, then writes the object. If the lookup step fails, the session is logged out
	 * and the original exception rethrown unwrapped. After that point, the finally block logs out
	 * whether the object write succeeds or fails.
	 */
	public void xogObject(DataProcessor dataProcessor, boolean printResults) throws WSException, DataProcessorException, IOException, XmlFileException, SQLException, URISyntaxException {
		
		if ((this.getStagingObjectState() == 1) || (this.getStagingObjectState() == 2)) return;

		XogSession xogSession = dataProcessor.getXogSession();
		
		try {
			xogRecordStatusLookup(dataProcessor, xogSession, printResults); 
		} catch (Exception e) {
			xogSession.logout();
			throw e;
		}
		
		long startMillis = System.currentTimeMillis();

		try {
		
			XmlFile xogRequest = buildXogFile(dataProcessor);
			
			dataProcessor.println("INFO", "Xog Request: " + xogRequest.xmlToString(), 2);
			
			XmlFile xogResponse = xogSession.execute(xogRequest);
			
			dataProcessor.println("INFO", "Xog Response: " + xogResponse.xmlToString(), 2);
			
			// The status is compared ignoring case. Anything other than SUCCESS logs the full
			// response at level 0 and fails.
			String xogState = xogResponse.getValue("/XOGOutput/Status/@state");
			
			if (!xogState.equalsIgnoreCase("SUCCESS")) {
				dataProcessor.println("ERROR", "Xog Error: " + xogResponse.xmlToString(), 0);
				throw new DataProcessorException("Studio Xog Error.");
			}
			// Marks the object as created, so later xogObject calls return early and the INSERT
			// gains PAGE_LAYOUT.
			setStagingObjectState(1);
			if (printResults) dataProcessor.println("INFO", "Studio Object Xog: " + this.getStagingObjectName() + "/ " + this.getStagingObjectID() + ". Status: " + xogState + ". Elapsed Time: " + (System.currentTimeMillis() - startMillis) + "(ms).", 0);
		
		} catch(Exception e) {
			throw new DataProcessorException("An error occurred while xog'ing object: " + this.getStagingObjectName() + "/ " + this.getStagingObjectID() + ". " + e.getMessage(), e);
		} finally {
			if (xogSession != null) xogSession.logout();
		}
		
	}
	
	
	/**
	 * Builds a contentPack write request for this object. Code and page instance type are the
	 * lower-cased staging ID, and the display name comes from the staging object name. The period,
	 * entity and layout attribute names are fixed.
	 */
	private XmlFile buildXogFile(DataProcessor dataProcessor) throws XmlFileException, DataProcessorException {
		
		try {
			
			XmlFile xmlFile = new XmlFile("../xsd/nikuxog_contentPack.xsd", "contentPack", dataProcessor.getReleaseNumber(), "write");
			
			Element contentPackNode = xmlFile.addNode(xmlFile.getBaseElement(), "contentPack");
			xmlFile.addAttribute(contentPackNode, "update", "true");

			Element objectsNode = xmlFile.addNode(contentPackNode, "objects");
			
			Element objectNode = xmlFile.addNode(objectsNode, "object");
			xmlFile.addAttribute(objectNode, "code", this.getStagingObjectID().toLowerCase());
			xmlFile.addAttribute(objectNode, "pageInstanceType", this.getStagingObjectID().toLowerCase());
			xmlFile.addAttribute(objectNode, "entityCodeAttribute", "odf_entity_code");
			xmlFile.addAttribute(objectNode, "fiscalPeriodTypeAttribute", "odf_period_type");
			xmlFile.addAttribute(objectNode, "periodStartAttribute", "odf_period_start");
			xmlFile.addAttribute(objectNode, "periodEndAttribute", "odf_period_end");
			xmlFile.addAttribute(objectNode, "pageLayoutAttribute", "page_layout");
			xmlFile.addAttribute(objectNode, "raiseEvents", "false");
			xmlFile.addAttribute(objectNode, "source", "customer");
			xmlFile.addAttribute(objectNode, "update", "true");
			
			
			Element nlsNode = xmlFile.addNode(objectNode, "nls");
			xmlFile.addAttribute(nlsNode, "languageCode", "en");
			xmlFile.addAttribute(nlsNode, "name", this.getStagingObjectName());
			
			return xmlFile;
			
		} catch(Exception e) {
			throw new DataProcessorException("Unable to create the object xog. " + e.getMessage(), e);
		}
		
	}
	
	/**
	 * Returns null for a code that is not in the list.
	 */
	public DataField getDataField(String fieldCode) {
		return this.getDataFieldList().get(fieldCode);
	}

	/**
	 * Writes the lookup only when the database shows it is missing. Logging out of the session is
	 * left to the caller.
	 */
	private void xogRecordStatusLookup(DataProcessor dataProcessor, XogSession xogSession, boolean printResults) throws DataProcessorException, SQLException, XmlFileException {
		
		// Check if the lookup already exists... skip the xog
		boolean lookupExists = recordStatusLookupExists(dataProcessor);
		
		dataProcessor.println("INFO", "Record Status Lookup Exists: " + (lookupExists), 2);
		
		if (lookupExists) return;
		
		long startMillis = System.currentTimeMillis();

		try {
		
			XmlFile xogRequest = getRecordStatusLookupXml(dataProcessor);
			
			dataProcessor.println("INFO", "Record Status Lookup Xog Request: " + xogRequest.xmlToString(), 2);
			
			XmlFile xogResponse = xogSession.execute(xogRequest);
			
			dataProcessor.println("INFO", "Record Status Lookup Xog Response: " + xogResponse.xmlToString(), 2);
			
			String xogState = xogResponse.getValue("/XOGOutput/Status/@state");
			
			if (!xogState.equalsIgnoreCase("SUCCESS")) {
				dataProcessor.println("ERROR", "Xog Error: " + xogResponse.xmlToString(), 0);
				throw new DataProcessorException("Record Status Lookup Xog Error.");
			}
	
			if (printResults) dataProcessor.println("INFO", "Record Status Lookup Xog. Status: " + xogState + ". Elapsed Time: " + (System.currentTimeMillis() - startMillis) + "(ms).", 0);
		
		} catch(Exception e) {
			throw new DataProcessorException("An error occurred while xog'ing the Record Status Lookup." + e.getMessage(), e);
		}
		
	}
	
	
	/**
	 * The query returns 0 or 1 as LOOKUP_EXISTS, which is read as a boolean. LOOKUP_TYPE is
	 * upper-cased before comparing with the constant, so a lookup stored in a different case still
	 * counts as existing. No row also gives false.
	 */
	private boolean recordStatusLookupExists(DataProcessor dataProcessor) throws DataProcessorException, SQLException {
		
		DBPreparedStatement pSQL = null;
		DBResultSet rs = null;
		
		try {
			
			String sql = "SELECT CASE WHEN COUNT(*) = 0 THEN 0 ELSE 1 END LOOKUP_EXISTS\r\n"
					+ "FROM CMN_LOOKUP_TYPES LT\r\n"
					+ "WHERE UPPER(LT.LOOKUP_TYPE) = ?";
			
			pSQL = dataProcessor.getDBConnection().prepareStatement(sql);
			pSQL.setParam(1, recordStatusLookup);

			
			rs = pSQL.executeQuery();
			

			if (rs.next()) {
				return rs.getBoolean("LOOKUP_EXISTS");
			}
				
			return false;

		} catch(Exception e) {
			throw new DataProcessorException("Unable to determine if the record status lookup exists. " + e.getMessage(), e);
		} finally {
			if (rs != null) rs.close();
			if (pSQL != null) pSQL.close();
		}
		
	}
	
	
	/**
	 * Adds seven values to the stub's lookup node, numbered 1 to 7. Each key serves as code, enum
	 * and sortOrder, so the display order follows the key even though the HashMap may return the
	 * entries in any order.
	 */
	private XmlFile getRecordStatusLookupXml(DataProcessor dataProcessor) throws XmlFileException {
		
		XmlFile xmlFile = getRecordStatusLookupXmlStub(dataProcessor);
		// Locates the empty staticLookup element in the stub by its code, so the values are added
		// under that lookup.
		Element lookupNode = (Element) xmlFile.getNode("/NikuDataBus/contentPack/lookups/staticLookup[@code='" + recordStatusLookup + "']");
		
		HashMap<String, String> lookupValues = new HashMap<String, String>();
		
		lookupValues.put("1", "Ready for Processing");
		lookupValues.put("2", "Failed Validation");
		lookupValues.put("3", "No Changes Required");
		lookupValues.put("4", "Processed Successfully");
		lookupValues.put("5", "Processed with Warnings");
		lookupValues.put("6", "Fatal Error");
		lookupValues.put("7", "Exclude from Processing");
		
		for (Map.Entry<String, String> entry : lookupValues.entrySet()) {
			
			Element lookupValueNode = xmlFile.addNode(lookupNode, "lookupValue");
			xmlFile.addAttribute(lookupValueNode, "code", entry.getKey());
			xmlFile.addAttribute(lookupValueNode, "enum", entry.getKey());
			xmlFile.addAttribute(lookupValueNode, "sortOrder", entry.getKey());
			xmlFile.addAttribute(lookupValueNode, "status", "active");
			
			Element nlsNode = xmlFile.addNode(lookupValueNode, "nls");
			xmlFile.addAttribute(nlsNode, "name", entry.getValue());
			xmlFile.addAttribute(nlsNode, "languageCode", "en");
			
		}
		
		// Both suggestion lists use the value "name", for display and for search.
		Element displayedSuggestionAttributesNode = xmlFile.addNode(lookupNode, "displayedSuggestionAttributes");
		Element displayedSuggestionAttributeNode = xmlFile.addNode(displayedSuggestionAttributesNode, "displayedSuggestionAttribute");
		xmlFile.addAttribute(displayedSuggestionAttributeNode, "value", "name");
		
		Element searchedSuggestionAttributesNode = xmlFile.addNode(lookupNode, "searchedSuggestionAttributes");
		Element searchedSuggestionAttributeNode = xmlFile.addNode(searchedSuggestionAttributesNode, "searchedSuggestionAttribute");
		xmlFile.addAttribute(searchedSuggestionAttributeNode, "value", "name");
		
		return xmlFile;
		
	}
	
	
	/**
	 * Builds the request skeleton as text. The header version comes from the processor's release
	 * number, and the staticLookup holds only its English name until values are added.
	 */
	private XmlFile getRecordStatusLookupXmlStub(DataProcessor dataProcessor) throws XmlFileException {
		
		StringBuilder xml = new StringBuilder();
		
		xml.append("<NikuDataBus xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"../xsd/nikuxog_contentPack.xsd\">\r\n")
		   .append("\t<Header action=\"write\" externalSource=\"NIKU\" objectType=\"contentPack\" version=\"").append(dataProcessor.getReleaseNumber()).append("\"/>\r\n")
		   .append("\t<contentPack update=\"true\">\r\n")
		   .append("\t\t<lookups update=\"true\">\r\n")
		   .append("\t\t\t<staticLookup code=\"").append(recordStatusLookup).append("\" hiddenAttributeName=\"lookup_enum\" autoSuggestEnabled=\"true\" autoSuggestMaxSuggestions=\"10\" sortStyle=\"manual\" source=\"niku.com\" status=\"active\" update=\"true\">\r\n")
		   .append("              <nls languageCode=\"en\" name=\"Record Status\"/>")
		   .append("\t\t\t</staticLookup>\r\n")
		   .append("\t\t</lookups>\r\n")
		   .append("\t</contentPack>\r\n")
		   .append("</NikuDataBus>");
		
		return new XmlFile(xml.toString());
		
	}
	
	
	public String getStagingObjectID() {
		return stagingObjectID;
	}

	public String getStagingObjectName() {
		return stagingObjectName;
	}

	public int getStagingObjectState() {
		return stagingObjectState;
	}

	public String getFieldPrefix() {
		return fieldPrefix;
	}

	
	public DBPreparedStatement getInsertStatement() {
		return pInsertSQL;
	}

	
	public LinkedHashMap<String, DataField> getDataFieldList() {
		return dataFieldList;
	}
	
	private void setStagingObjectID(String stagingObjectID) {
		this.stagingObjectID = stagingObjectID;
	}

	private void setStagingObjectName(String stagingObjectName) {
		this.stagingObjectName = stagingObjectName;
	}

	private void setStagingObjectState(int stagingObjectState) {
		this.stagingObjectState = stagingObjectState;
	}

	private void setFieldPrefix(String fieldPrefix) {
		this.fieldPrefix = fieldPrefix;
	}

	
	private void setInsertStatement(DBPreparedStatement insertStatement) {
		this.pInsertSQL = insertStatement;
	}

	
	/**
	 * Replaces the whole map. executeDataFieldQuery calls this only after every row has been read.
	 */
	public void setDataFieldList(LinkedHashMap<String, DataField> dataFieldList) {
		this.dataFieldList = dataFieldList;
	}
	
	
}
