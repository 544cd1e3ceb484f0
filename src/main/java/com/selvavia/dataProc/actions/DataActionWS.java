/*
 * Runs one configured HTTP web-service call as a data action, either once for the whole process or
 * once per record. The constructors load or check the verb, resource, content type and payload
 * settings and build the persist query. executeAction checks the ExecuteIf gate, merges the
 * connection parameters into the DataProcess, builds and sends the request, and stores the status
 * and response in the Result and under ${httpResponse}. Once request building starts, a finally
 * block always prints, times, persists and commits the result. close removes the connection
 * parameters from the DataProcess and saves them before the base close runs.
 */
package com.selvavia.dataProc.actions;

import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.ws.HttpConn;
import com.selvavia.ws.HttpRequest;
import com.selvavia.ws.WSException;
import com.selvavia.ws.WSParseException;
import com.selvavia.ws.WSResultException;
import com.selvavia.xml.XmlFileException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;

public class DataActionWS extends DataAction {
	/**
	 * Builds and executes each request and supplies the connection parameters, which are merged
	 * into the DataProcess on every execution and removed again in close.
	 */
	private HttpConn httpConn;
	
	/**
	 * Takes the connection from the caller and does not read the HTTP columns from rs itself, so
	 * the verb, resource and content type must already be set once the super call returns.
	 */
	protected DataActionWS(DataProcessor dataProcessor, HttpConn httpConn, DBResultSet rs) throws SQLException, DataProcessorException {
		super(dataProcessor, rs);
		
		if (this.getConnectionID() == null) {
			throw new DataProcessorException("A " + this.getActionType() + " action (" + this.getName() + ") cannot be instantiated with out a Data Connection.");
		}
		this.setHttpConn(httpConn);
		
		// A content type of 0 counts as missing; executeAction treats 2 as XML, 3 as form data and
		// any other value as JSON.
		if ((this.getHttpVerb() == null) || (this.getHttpResource() == null) || (this.getHttpContentType() == 0)) {
			throw new DataProcessorException("A " + this.getActionType() + " action (" + this.getName() + ") cannot be instantiated with out a Http Verb, Resource, and Content Type.");
		}

		//Build the internal queries
		this.buildPersistQuery(dataProcessor);
		
	}

	/**
	 * Reads the HTTP settings from the row's columns but leaves httpConn unset, so getHttpConn
	 * returns null until setHttpConn is called; unlike the other constructor, it does not check
	 * that verb, resource and content type are present.
	 */
	protected DataActionWS(DataProcessor dataProcessor, DBResultSet rs) throws SQLException, DataProcessorException {
		super(dataProcessor, rs);
		
		if (this.getConnectionID() == null) {
			throw new DataProcessorException("A " + this.getActionType() + " action (" + this.getName() + ") cannot be instantiated with out a Data Connection.");
		}
		
		//Load the Http settings
		this.setHttpVerb(rs.getString("HTTP_VERB"));
		this.setHttpResource(rs.getString("HTTP_RESOURCE"));
		this.setHttpHeaders(rs.getString("HTTP_HEADERS"));
		this.setHttpParameters(rs.getString("HTTP_PARAMETERS"));
		this.setHttpPayload(rs.getString("HTTP_PAYLOAD"));
		this.setHttpContentType(rs.getInt("HTTP_CONTENT_TYPE"));
		this.setApplyXslt(rs.getBoolean("APPLY_XSLT"));
		this.setXsltTemplate(rs.getString("XSLT"));
		
		//Build the internal queries
		this.buildPersistQuery(dataProcessor);
	}
	
	@Override
	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result) throws SQLException, DataProcessorException, XmlFileException, IOException, WSException {
		// A null recordHash makes the response be stored as a process-level ${httpResponse}
		// parameter rather than in a record map.
		return this.executeAction(dataProcessor, dataProcess, result, null, null);
	
	}
	
	@Override
	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result, HashMap<String, String> recordHash, String recordID) throws SQLException, WSException, XmlFileException, IOException, DataProcessorException {
		
		//Set the record DataActionID Parameter
		dataProcess.setDataActionIDParam(this.getID());
		
		//Set the Record ID in the result
		result.setRecordID(recordID);
		
		//Process the ExecuteIf
		if (this.buildExecuteIf(dataProcessor, dataProcess, recordHash) == false) {
			// Returning here comes before the try, so a skipped action is not printed, persisted
			// or committed.
			return result;
		}
		
		//Add all of the Connection parameters to the DataProcess
		if (this.getHttpConn() != null) {
			// The connection parameters are added before any request building, so they are in the
			// DataProcess while the resource, headers and payload are resolved.
			dataProcess.addParameter(this.getHttpConn().getConnectionParams());
		}

			
		try {
			//Get the Http Verb
			HttpRequest.HttpVerb httpVerb = this.getHttpVerb(dataProcessor, dataProcess, recordHash);
			 	
			//Set the HttpVerb
			result.setHttpVerb(httpVerb);

			//Build the Http Resource
			String httpResource = this.replaceVariables(dataProcessor, dataProcess, recordHash, this.getHttpResource(), "Http Resource");
			
			//Check for a null resource
			if (httpResource == null) {
				// The catch below turns this into a failed record with this message instead of
				// aborting the run.
				throw new IllegalArgumentException("The Http Resource is null");
			}
			
			//Build the request
			HttpRequest.HttpRequestBuilder httpRequestBuilder = this.httpConn.buildRequest(httpVerb, httpResource);
			
			//Add the number of retries
			httpRequestBuilder.withNumRetries(this.getHttpNumRetries());
			
			//Build the Http Headers
			this.buildHttpHeaders(dataProcessor, dataProcess, httpRequestBuilder, recordHash);
			
			//Build the Http Parameters
			this.buildHttpParameters(dataProcessor, dataProcess, httpRequestBuilder, recordHash);
			
			//Add the content payload to the request
			if (this.getHttpPayload() != null) {
				try {
					// For example, a content type of 2 sends an XML payload and 3 sends the
					// payload as separate form fields, while 1 or any other value falls through to
					// JSON.
					if (this.getHttpContentType() == 2) {
						httpRequestBuilder.withPayload(this.getXmlContent(dataProcessor, dataProcess, this.getHttpPayload(), recordHash, result, httpVerb));
					}
					else if (this.getHttpContentType() == 3) {
						HashMap<String, String> httpPayloadFormData = this.getFormUrlContent(dataProcessor, dataProcess, this.getHttpPayload(), recordHash, result, httpVerb);
						// Each map entry becomes its own form field on the request.
						for (Map.Entry<String, String> formEntry : httpPayloadFormData.entrySet()) {
							httpRequestBuilder.addFormData(formEntry.getKey(), formEntry.getValue());
						}
					}
					else {
						httpRequestBuilder.withPayload(this.getJsonContent(dataProcessor, dataProcess, this.getHttpPayload(), recordHash, result, httpVerb));
					}
				}
				finally {
					//Print the request
					dataProcessor.println("INFO", "Request: " + result.getHttpRequestString(), 3);
				}
			}
			
			//Execute the request
			CloseableHttpResponse httpResponse = null;
			// The request is built outside the inner try so that the WSResultException handler can
			// still read its URI.
			HttpRequest httpRequest = httpRequestBuilder.build();
			try {
				//Set the resource
				result.setHttpResource(httpRequest.getURI().toString());
				
				// A WSResultException thrown here is recorded as a failed record, with its status
				// code and response string, and is not rethrown.
				httpResponse = this.getHttpConn().executeHttpRequest(httpRequest);

				//Save the status code
				result.setHttpStatusCode(httpResponse.getStatusLine().getStatusCode());
				
				//Save the response
				String responseString = HttpConn.getStringFromHttpResponse(httpResponse);
				result.setHttpResponseString(responseString);
				
				//Set the record response hash
				if (recordHash == null) {
					// With no record map, the response is kept as a process parameter that later
					// steps can read.
					dataProcess.addParameter("${httpResponse}", responseString);
				} else {
					// In per-record mode, the process-level entry is removed so that only the
					// record map carries this call's response.
					dataProcess.removeParameter("${httpResponse}");
					recordHash.put("${httpResponse}", responseString);			
				}
			}
			catch (WSResultException e) {
				//Set the resource
				result.setHttpResource(httpRequest.getURI().toString());
				
				//Save the status code
				result.setHttpStatusCode(e.getStatusCode());
				
				//Save the response
				String responseString = e.getResponseString();
				result.setHttpResponseString(responseString);
				
				//Set the record response hash
				if (recordHash == null) {
					dataProcess.addParameter("${httpResponse}", responseString);
				} else {
					recordHash.put("${httpResponse}", responseString);			
				}
				
				//Increment the error records
				result.incrementErrorRecords(1);
				result.setStatus(Result.ResultStatus.FAILURE);
				result.setDescription(e.getMessage());
				
				// Returning here still runs the inner finally, which logs and closes the response,
				// and then the outer finally, which persists and commits.
				return result; //exit normally
			}
			finally {
				//Print the response
				dataProcessor.println("INFO", "Response: " + result.getHttpResponseString(), 3);
				//Close the response
				if (httpResponse != null) {
					// Releasing the response in finally covers both success and failure.
					httpResponse.close();
				}
			}
			
			//Increment the success records
			result.incrementSuccessRecords(1);
			
			//Set the status
			result.setStatus(Result.ResultStatus.SUCCESS);
						
		} catch (WSParseException | XmlFileException e) {
			//Exit normally with the current result
		} catch (IllegalArgumentException e) {
			//Increment the error records
			result.incrementErrorRecords(1);
			result.setStatus(Result.ResultStatus.FAILURE);
			result.setDescription(e.getMessage());
			
			return result; //exit normally
		} catch (Exception e) {
			// Any other failure is wrapped with the action name; parse and XML file errors caught
			// above return the result with its status left as it was.
			throw new DataProcessorException("Unable to execute HTTP action: " + this.getName() + ". " + e.getMessage(), e);
		} finally {
			//Print the result
			if (this.getPrintResults() == true) {
				// Printing is optional, but stopping the timer, persisting and committing happen
				// on every path that reaches this block.
				this.printActionResult(dataProcessor, result);
			}			
			
			//Calculate the elapsed time
			result.stopTime();
			
			//Save the result
			this.persistResult(dataProcessor, dataProcess, recordHash, result);

			//Commit the processing
			this.commit(dataProcessor);
		}
		
		// Reached after a successful call, or after a swallowed parse or XML file error.
		return result;
	}
		
	
	
	
	
	@Override
	protected void printActionResult(DataProcessor dataProcessor, Result result) {
		// For example, record ID 42 adds ". Record: 42"; a null ID or description adds nothing.
		String recordID = (result.getRecordID() != null) ? ". Record: " + result.getRecordID() : "";
		String responseMessage = (result.getDescription() != null) ? ". Response: " + result.getDescription() : "";
		dataProcessor.println(result.getLogLevel(), 
				"Action: " + result.getActionID() + " (" + this.getActionType() + ")" + recordID + ". Status: " + result.getStatus().toString() + ". Success Records: " + result.getSuccessRecordsString() + ". Failure Records: " + result.getErrorRecordsString() + responseMessage + ". Elapsed Time: " + result.getElapsedTimeString()
				, 0);
	}
	
	@Override
	public void close(DataProcessor dataProcessor, DataProcess dataProcess) throws SQLException, DataProcessorException  {
		//Save the connection parameters
		if ((this.getHttpConn() != null) && (this.isClosed() == false)) {
			//Remove all of the connection parameters
			for (String connectionParam : this.getHttpConn().getConnectionParams().keySet()) {
				// Removes each key that the connection contributed, so none of those parameters
				// stays in the DataProcess after the action closes.
				dataProcess.removeParameter(connectionParam);
			}
				
			//Save the connection parameters
			this.saveConnectionParams(dataProcessor, dataProcess, this.getHttpConn());
		}
		
		//Close the action
		super.close(dataProcessor, dataProcess);
	}
	
	protected HttpConn getHttpConn() {
		return httpConn;
	}

	protected void setHttpConn(HttpConn httpConn) {
		// Without a connection, getHttpConn returns null, so executeAction skips the parameter
		// merge and close skips saving.
		this.httpConn = httpConn;
	}
}
