package com.selvavia.dataProc.actions;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.ws.HttpConn;
import com.selvavia.ws.HttpRequest;
import com.selvavia.ws.RestConnCrh;
import com.selvavia.ws.WSException;
import com.selvavia.ws.WSParseException;
import com.selvavia.ws.WSResultException;
import com.selvavia.xml.XmlFileException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.HashMap;

public class DataActionWSCrh extends DataActionWS {

	private RestConnCrh sso;
	
	protected DataActionWSCrh(DataProcessor dataProcessor, RestConnCrh sso, DBResultSet rs) throws SQLException, DataProcessorException, WSException, URISyntaxException, XmlFileException {
		// No HttpConn is passed up; the connection is taken from the RestConnCrh below.
		super(dataProcessor, rs);
		
		//A GEL Context is required
		if (dataProcessor.getGELContext() == null) {
			throw new DataProcessorException("A " + this.getActionType() + " action (" + this.getName() + ") cannot be instantiated without a GEL Context.");
		}
				
		//Assign the SSO
		this.setRestConnSSO(sso);
		
		//Assign the HTTP Connection
		this.setHttpConn(sso.getWSConn());
	}

	@Override
	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result) throws SQLException, DataProcessorException, XmlFileException, WSException, IOException {
		// Null recordHash and recordID mark a process-level run rather than a per-record one.
		return this.executeAction(dataProcessor, dataProcess, result, null, null);
	}

	@Override
	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result, HashMap<String, String> recordHash, String recordID) throws SQLException, XmlFileException, WSException, IOException, DataProcessorException {
		
		//Set the Record DataActionID Parameter
		dataProcess.setDataActionIDParam(this.getID());
		
		//Set the Record ID in the result
		result.setRecordID(recordID);
		
		//Process the ExecuteIf
		if (this.buildExecuteIf(dataProcessor, dataProcess, recordHash) == false) {
			// Returns before the try block, so an action skipped by ExecuteIf is never timed,
			// printed, persisted or committed.
			return result;
		}

		//Add all of the Connection parameters to the list of DataProcess parameters
		if (this.getHttpConn() != null) {
			// Added before the resource, headers and parameters are built, so they can reference
			// connection parameters.
			dataProcess.addParameter(this.getHttpConn().getConnectionParams());
		}

		
		try {
			//Get the HttpVerb
			HttpRequest.HttpVerb httpVerb = this.getHttpVerb(dataProcessor, dataProcess, recordHash);
			 	
			//Set the HttpVerb
			result.setHttpVerb(httpVerb);

			//Build the Http Resource
			String httpResource = this.replaceVariables(dataProcessor, dataProcess, recordHash, this.getHttpResource(),  "Http Resource");
			
			//Check for a null resource
			if (httpResource == null) {
				throw new IllegalArgumentException("The Http Resource is null");
			}
			
			//Build the request
			HttpRequest.HttpRequestBuilder httpRequestBuilder = this.getHttpConn().buildRequest(httpVerb, httpResource);
			
			//Add the number of retries
			httpRequestBuilder.withNumRetries(this.getHttpNumRetries());
			
			//Build the Http Headers
			this.buildHttpHeaders(dataProcessor, dataProcess, httpRequestBuilder, recordHash);
			
			//Build the Http Parameters
			this.buildHttpParameters(dataProcessor, dataProcess, httpRequestBuilder, recordHash);

			///Set the payload
			JsonNode httpPayloadJson = null;
			// Only these verbs carry a body; for the rest httpPayloadJson stays null.
			if ((httpVerb.equals(HttpRequest.HttpVerb.PATCH)) ||(httpVerb.equals(HttpRequest.HttpVerb.POST)) || (httpVerb.equals(HttpRequest.HttpVerb.PUT))) {
				//Replace any system parameters in the payload
				try {
					httpPayloadJson = this.getJsonContent(dataProcessor, dataProcess, this.getHttpPayload(), recordHash, result, httpVerb);
				}
				finally {
					//Print the request
					dataProcessor.println("INFO", "CRH Request: " + result.getHttpRequestString(), 3);
				}
			}
							
			//Execute the request
			JsonNode jsonResponse;
			try {
				//Execute the request built with its headers and parameters
				jsonResponse = this.getRestConnSSO().executeJson(httpRequestBuilder.build(), httpPayloadJson);
				
				//Save the response
				String responseString = HttpConn.getStringFromJsonNode(jsonResponse);
				result.setHttpResponseString(responseString);
				
				//Set the record response hash
				if (recordHash == null) {
					// With no record hash, the response becomes a process parameter for later
					// actions.
					dataProcess.addParameter("httpResponse", responseString);
				} 
				else {
					// Per record, the process-level httpResponse is removed and the value is kept
					// in the record hash.
					dataProcess.removeParameter("${httpResponse}");
					recordHash.put("${httpResponse}", responseString);
				}

			}
			catch (WSResultException e) {
				//Save the response
				String responseString = e.getResponseString();
				result.setHttpResponseString(responseString);
				
				//Set the record response hash
				if (recordHash == null) {
					dataProcess.addParameter("httpResponse", responseString);
				} 
				else {
					recordHash.put("${httpResponse}", responseString);			
				}
				
				//Increment the error records
				result.incrementErrorRecords(1);
				result.setStatus(Result.ResultStatus.FAILURE);
				result.setDescription(e.getMessage());
				
				// An HTTP error response is counted as a failed record but does not throw. The
				// finally block still persists and commits.
				return result; //exit normally
			}
			catch (WSParseException e) {
				//Save the payload
				result.setHttpRequestString(e.getMessageString());
				//Increment the number of error records
				result.setErrorRecords(1);
				result.setStatus(Result.ResultStatus.FAILURE);
				result.setDescription("Unable to parse the Http payload as json");
				
				// The outer catch swallows this, so a parse failure of the payload or response
				// ends normally with FAILURE already set.
				throw e;
			}
			finally {
				//Print the response
				dataProcessor.println("INFO", "CRH Response: " + result.getHttpResponseString(), 3);
			}
			
			//Increment the success records
			result.incrementSuccessRecords(1);
			
			//Set the status
			result.setStatus(Result.ResultStatus.SUCCESS);
						
		} catch (WSParseException e) {
			//Exit normally with the current result
		} catch (IllegalArgumentException e) {
			//Increment the error records
			result.incrementErrorRecords(1);
			result.setStatus(Result.ResultStatus.FAILURE);
			result.setDescription(e.getMessage());
			
			return result; //exit normally
		} catch (Exception e) {
			// Any other failure is wrapped. The finally block still persists and commits before it
			// propagates.
			throw new DataProcessorException("Unable to execute Rest action: " + this.getName() + ". " + e.getMessage(), e);
		} finally {
			//Print the result
			if (dataProcessor.getDebugLevel() >= 2) {
				// Debug level 2 or higher prints every result. Otherwise only process-level runs
				// (recordHash null) print, and only when PrintResults is set or the action failed.
				this.printActionResult(dataProcessor, result);
			}
			else {
				if ((this.getPrintResults() == true) && (recordHash == null)) {
					this.printActionResult(dataProcessor, result);
				}
				else if ((result.getStatus().equals(Result.ResultStatus.FAILURE)) && (recordHash == null)) {
					this.printActionResult(dataProcessor, result);
				}
			}
			
			//Calculate the elapsed time
			result.stopTime();
			
			//Save the result
			this.persistResult(dataProcessor, dataProcess, recordHash, result);

			//Commit the processing
			this.commit(dataProcessor);
		}
		
		return result;
	}

	@Override
	protected void printActionResult(DataProcessor dataProcessor, Result result) {
		// Empty strings drop the record and response segments from the message when they are null.
		String recordID = (result.getRecordID()!=null)?". Record: " + result.getRecordID():"";
		String restMessage = result.getDescription()!=null?". Rest Response: " + result.getDescription():"";
		dataProcessor.println(result.getLogLevel(), 
				"Action: " + result.getActionID() + " (" + this.getActionType() + ") " + recordID + ". Status: " + result.getStatus().toString() + ". Success Records: " + result.getSuccessRecordsString() + ". Failure Records: " + result.getErrorRecordsString() + restMessage + ". Elapsed Time: " + result.getElapsedTimeString()
				, 0);
	}
	
	private RestConnCrh getRestConnSSO() {
		return sso;
	}

	private void setRestConnSSO(RestConnCrh sso) {
		this.sso = sso;
	}
}
