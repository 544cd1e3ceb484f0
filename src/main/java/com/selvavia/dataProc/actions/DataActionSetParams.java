package com.selvavia.dataProc.actions;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBNamedPreparedStatement;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.result.Result.ResultStatus;
import com.selvavia.ws.HttpConn;
import com.selvavia.ws.WSParseException;
import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/*
 * This class is the technology specific implementation of a DataAction.
 * This class implements an action of type Set Params.
 */
public class DataActionSetParams extends DataAction {
	
	
	/*
	 * Default constructor.
	 */
	protected DataActionSetParams(DataProcessor dataProcessor, DBResultSet rs) 
			throws SQLException, DataProcessorException {
		super(dataProcessor, rs);
		if (this.getSQLText() == null) {
			//SQL cannot null
			throw new DataProcessorException("A " + this.getActionType() + " action (" + this.getName() + ") cannot be instantiated with out SQL Text.");			
		}
	}
	
	/*
	 * This method is called when this action is executed.
	 */
	@Override
	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result) 
			throws SQLException, DataProcessorException {
		return this.executeAction(dataProcessor, dataProcess, result, null, null);
	}
	
	/*
	 * This method is called when this action is executed with a parent record hash.
	 */
	@Override
	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, 
			Result result, HashMap<String, String> parentRecordHash, String recordID) 
			throws DataProcessorException, SQLException {
		// Set data action id param
		dataProcess.setDataActionIDParam(this.getID());
		result.setRecordID(recordID);
		//Check if we are to execute this action.
		if (this.buildExecuteIf(dataProcessor, dataProcess, parentRecordHash) == false) {
			//If and-or if are set, skip this action.
			return result;
		}
		try {
	    	//Call the paramater type specfic method. Valid types are SQL, Json (2) or XML (3)
	    	if (this.getParameterType() == 2) {
	    		this.setParametersJson(dataProcessor, dataProcess, result, parentRecordHash);
	    	} else if (this.getParameterType() == 3) {
	    		this.setParametersXml(dataProcessor, dataProcess, result, parentRecordHash);
	    	} else {
	    		this.setParametersDB(dataProcessor, dataProcess, result, parentRecordHash);
	    	}
	    	//Update record result object.
			result.setSuccessRecords(1);
			result.setStatus(ResultStatus.SUCCESS);
			//Print result, if configured to do so.
			this.printActionResult(dataProcessor, result);
			this.commit(dataProcessor);
	    	return result;
    	} catch (Exception e) {
    		result.setStatus(ResultStatus.FAILURE);
    		result.setDescription(e.getMessage());
			throw new DataProcessorException("Unable to execute action: " + this.getName() + ". " + e.getMessage(), e);
    	} finally {
	    	result.stopTime();
		}
	}
	

	/*
	 * This is a specific parameter method, this method is called when 
	 * the parameter mapping is a json object and the parameters are retrieved from a sub-node.
	 * 
	 * This action requires a text that contains the local json parameter mapping.
	 * 
	 * This version of add parameters is exclusively designed to read and use the ${httpResponse} and 
	 * therefore the params will be read from either the parent record hash or the global parameter hash.
	 */
	private void setParametersJson(DataProcessor dataProcessor, 
			DataProcess dataProcess, Result result, HashMap<String, String> parentRecordHash) 
			throws DataProcessorException {
		//If there is no parentRecordHash or the ${httpResponse} is NOT available in the record hash or global params then return with out issues.
		if (  (dataProcess.getDataParamsList().containsKey("${httpResponse}") == false && parentRecordHash == null) ||
		   	  (parentRecordHash != null && parentRecordHash.containsKey("${httpResponse}") == false) ) {
			return;
	    }
		String parameterMappingText = this.getSQLText();
		if (parameterMappingText == null || parameterMappingText.length() == 0) {
			//This macro requires a mapping text, abort.
			return;
		}
    	//Get the ${httpResponse} from the global params or the parentRecord hash.
    	String httpResponseString = (parentRecordHash != null && parentRecordHash.containsKey("${httpResponse}")) ? parentRecordHash.get("${httpResponse}") : dataProcess.getParameter("${httpResponse}");
    	if (httpResponseString == null || httpResponseString.length() == 0) {
			//no response data, abort.
			return;
    	}
    	try {
	    	//Use the HTTP service to get the JSON node from the HTTP Response string.
	    	JsonNode jsonNode = HttpConn.getJsonNodeFromString(httpResponseString);
	    	HashMap<String, String> variableMap = this.propertiesToMap("Parse Json Parameters", parameterMappingText);
	    	//This hash map has the variable name and the json path stored in the file.
	    	for (Map.Entry<String, String> entry : variableMap.entrySet()) {
	    		//Variable name should be in this format: ${myVarName} but we do not require the ${}
	    		String variableName = (entry.getKey().startsWith("${")) ? entry.getKey() : "${" + entry.getKey();
	    		variableName = (variableName.endsWith("}")) ? variableName : variableName + "}";
	    		//The json path should have a leading slash (/) or we will add one.
	    		String variablePath = (entry.getValue().startsWith("/") == false) ? "/" + entry.getValue() : entry.getValue();
	    		//Get the value from the path. What ever is returned for the value will be stored as is.
	    		String variableValue = jsonNode.at(variablePath).asText();
	    		if (this.getParameterScope() == 2 && parentRecordHash != null) {	    			
	    			//Parameter should be set only at the local level.
		    		parentRecordHash.put(variableName, variableValue);
	    		} else {
		    		dataProcess.addParameter(variableName, variableValue);
	    		}
	    	}
    	} catch (WSParseException pe) {
    		//The parse method did not return a JSON node.
    		throw new DataProcessorException("Unable to create a Json Node from the ${httpResponse} variable. Value: " + httpResponseString);
    	}
	}



	/*
	 * This is a specific parameter method, this method is called when 
	 * the parameter mapping is a xml object and the parameters are retrieved from a sub-node.
	 * 
	 * This action requires a text that contains the local xml parameter mapping.
	 * 
	 * This version of add parameters is exclusively designed to read and use the ${httpResponse} and 
	 * therefore the params will be read from either the parent record hash or the global parameter hash.
	 */
	private void setParametersXml(DataProcessor dataProcessor, 
			DataProcess dataProcess, Result result, HashMap<String, String> parentRecordHash) 
			throws DataProcessorException, XmlFileException {
		//If there is no parentRecordHash or the ${httpResponse} is NOT available in the record hash or global params then return with out issues.
		if (  (dataProcess.getDataParamsList().containsKey("${httpResponse}") == false && parentRecordHash == null) ||
			   (parentRecordHash != null && parentRecordHash.containsKey("${httpResponse}") == false) ) {
			return;
	    }
		String parameterMappingText = this.getSQLText();
		if (parameterMappingText == null || parameterMappingText.length() == 0) {
			//This macro requires a mapping text, abort.
			return;
		}
    	//Get the ${httpResponse} from the global params or the parentRecord hash.
    	String httpResponseString =  (parentRecordHash != null && parentRecordHash.containsKey("${httpResponse}")) ? parentRecordHash.get("${httpResponse}") : dataProcess.getParameter("${httpResponse}");
    	if (httpResponseString == null || httpResponseString.length() == 0) {
			//no response data, abort.
			return;
    	}
    	try {
	    	//Use the HTTP service to get the XML File from the HTTP Response string.
	    	XmlFile xmlFile = HttpConn.getXmlFileFromString(httpResponseString);
	    	HashMap<String, String> variableMap = this.propertiesToMap("Parse Xml Parameters", parameterMappingText);
	    	//This hash map has the variable name and the XML path stored in the file.
	    	for (Map.Entry<String, String> entry : variableMap.entrySet()) {
	    		//Variable name should be in this format: ${myVarName} but we do not require the ${}
	    		String variableName = (entry.getKey().startsWith("${")) ? entry.getKey() : "${" + entry.getKey();
	    		variableName = (variableName.endsWith("}")) ? variableName : variableName + "}";
	    		//Get the value from the path. What ever is returned for the value will be stored as is.
	    		String variableValue = xmlFile.getValue(entry.getValue());
	    		//Store new parameters. If recordHash is null then store parameter for entire process and not at a record level.
	    		if (this.getParameterScope() == 2 && parentRecordHash != null) {	    			
		    		parentRecordHash.put(variableName, variableValue);
	    		} else {
		    		dataProcess.addParameter(variableName, variableValue);
	    		}
	    	}
    	} catch (WSParseException pe) {
    		//The parse method did not return an XML file.
    		throw new DataProcessorException("Unable to create an XML File from the ${httpResponse} variable. Value: " + httpResponseString);
    	}
	}

	
	/*
	 * This is a specific parameter method, this method is called when 
	 * the parameter mapping is a sql query.
	 */
	private void setParametersDB(DataProcessor dataProcessor, 
			DataProcess dataProcess, Result result, HashMap<String, String> parentRecordHash) 
			throws DataProcessorException, SQLException {
		DBNamedPreparedStatement pSQL = null;
	    DBResultSet rs = null;
	    try {
			//Prepare the query statement, this allows the query to validate and report any errors.
			pSQL = this.prepareQuery(dataProcessor, dataProcess);
		    //Bind any parameters to the SQL query statement.
		    //Bind method will print any logs required.
		    this.bindSQL(dataProcessor, dataProcess, parentRecordHash, pSQL);
	        //Issue the SQL Query statement connection to the database.
		   	rs = pSQL.executeQuery();
	    	//Add the parameters stored in the sql result set to the global parameters.
	        if (rs.next()) {
		    	//Adds the record hash values to the parameters.
	            HashMap<String, String> recordHash = rs.getRecordHashString();
	            if (this.getParameterScope() == 2 && parentRecordHash != null) {
	    			//Parameters should be set only at the local level.
	            	parentRecordHash.putAll(recordHash);
	            } else {
	            	dataProcess.addParameter(recordHash);
	            }
	        }
	        if (rs.next()) {
	    		//the result set cannot return more than one record
	   			throw new DataProcessorException("The result set cannot return more than one record");        	
	        }
	    } finally {
	        if (rs != null) {
	        	rs.close();
	        }
	    }
	}

	
	
	/*
	 * This function prints the action result date. This method must be called after this action is complete.
	 */
	@Override
	protected void printActionResult(DataProcessor dataProcessor, Result result) {
		//Print result, if configured to do so.
		if (this.getPrintResults()) {
			dataProcessor.println(result.getLogLevel(), "Action: " + this.getName() + " (" + this.getActionType() + "). Records: " + result.getSuccessRecordsString() + 
					". Elapsed Time: " + result.getElapsedTimeString() + ".", 
					0);
		}
	}
		
	/*
	 * This function clears up and closes any resources before the process is complete.
	 */
	@Override
	public void close(DataProcessor dataProcessor, DataProcess dataProcess) 
			throws SQLException, DataProcessorException {
		super.close(dataProcessor, dataProcess);
	}

}
