package com.selvavia.dataProc.actions;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.niku.union.odf.exception.ODFException;
import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.dataProc.fields.DataField;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.ws.HttpConn;
import com.selvavia.ws.HttpRequest;
import com.selvavia.ws.WSException;
import com.selvavia.xml.XmlFileException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * The Class DataActionImportRest.
 */
public class DataActionImportRest extends DataActionImport {
	
	/** The Constant defaultMaxPages. */
	private static final int defaultMaxPages = 250;
	
	/** The Constant maxPagesParamName. */
	private static final String maxPagesParamName = "restImportMaxPages";
	
	/** The Constant defaultDateFormat. */
	private static final String defaultDateFormat = "yyyy-MM-dd'T'HHmmss";
	
	/** Jackson Object Mapper to convert JSON to String. */
	private final ObjectMapper objectMapper = new ObjectMapper();
	
	/** The http connection. */
	private HttpConn httpConn;
	
	/** The rest record path. */
	private String restRecordPath;
	
	/** The rest page field. */
	private String restPageField;
	
	/** The rest page size. */
	private int restPageSize;
	
	/** The rest offset field. */
	private String restOffsetField;
	
	/** The rest offset start. */
	private int restOffsetStart;
	
	/** The rest count source. */
	private int restCountSource;
	
	/** The rest count field. */
	private String restCountField;
	
	/** The rest total number of records. */
	private int restTotalNumRecords = 0;
	
	/** The rest paging type. */
	private int restPagingType;
	
	/** The Next Url. */
	private String nextUrl;

	/**
	 * Instantiates a new rest import action.
	 *
	 * @param dataProcessor
	 *            the data processor
	 * @param rs
	 *            the result set holding the action definition
	 * @param httpConn
	 *            the http connection
	 * @throws SQLException
	 *             the SQL exception
	 * @throws DataProcessorException
	 *             the data processor exception
	 * @throws ODFException
	 *             the ODF exception
	 * @throws XmlFileException
	 *             the xml file exception
	 * @throws IOException
	 */
	protected DataActionImportRest(DataProcessor dataProcessor, DBResultSet rs, HttpConn httpConn) 
		throws SQLException, DataProcessorException, ODFException, XmlFileException, IOException {
		super(dataProcessor, rs);
		
		// Make sure the HttpConn is not null.
		setHttpConn(httpConn);
		// super runs first, so the action type and name are already available for this message.
		if (getHttpConn() == null) {
			throw new DataProcessorException("A " + getActionType() + " action (" + getName() + ") cannot be instantiated without a rest connection.");
		}
		
		setRestRecordPath(rs.getString("REST_RECORD_PATH"));
		setRestPageField(rs.getString("REST_PAGE_FIELD"));
		setRestPageSize(rs.getInt("REST_PAGE_SIZE"));
		setRestOffsetField(rs.getString("REST_OFFSET_FIELD"));
		setRestOffsetStart(rs.getInt("REST_OFFSET_START"));
		setRestCountSource(rs.getInt("REST_COUNT_SOURCE"));
		setRestCountField(rs.getString("REST_COUNT_FIELD"));
		setRestPagingType(rs.getInt("REST_PAGING_TYPE"));
		
		if (getHttpResource() == null || getRestRecordPath() == null) {
			throw new DataProcessorException("A " + getActionType() + " action (" + getName() + ") cannot be instantiated without a Rest Resource and Record Path.");
		}
		
		// The count field is required when totals come from a header (1) or a JSON field (2),
		// unless paging is disabled (type 0).
		if ((getRestCountSource() == 1 || getRestCountSource() == 2) && 
				   ((getRestCountField() == null || getRestCountField().length() == 0) && getRestPagingType() != 0)) {
					throw new DataProcessorException("The Rest Total Count field is required when the Rest Total Count Source is set to Header or Field;");
		}
		
		// Rest Paging Type = Limit-Offset
		if (getRestPagingType() == 1) {
			// Limit-offset paging with a header or field count also needs the page field, page
			// size, offset field and count field. Without such a count source these fields are not
			// enforced here.
			if ((rs.getInt("REST_COUNT_SOURCE") == 1 || rs.getInt("REST_COUNT_SOURCE") == 2)
				&& (getRestPageField() == null || rs.getBigDecimal("REST_PAGE_SIZE") == null ||
					getRestOffsetField() == null || rs.getBigDecimal("REST_COUNT_SOURCE") == null ||
					getRestCountField() == null)) {
						throw new DataProcessorException("A " + getActionType() + " action (" + getName() + ") with " +
														  "Limit-Offset paging cannot be instantiated without values in all Rest paging fields.");
			}			
		}
	}

	/**
	 * Import data.
	 *
	 * @param dataProcessor the data processor
	 * @param dataProcess the data process
	 * @param result the result to be updated
	 * @param recordHash the record hash map
	 * @param recordID the record id
	 * @return the result
	 * @throws DataProcessorException the data processor exception
	 * @throws SQLException the SQL exception
	 * @throws WSException the WS exception
	 * @throws IOException 
	 * @throws ImportErrorException 
	 * @throws URISyntaxException 
	 */
	@Override
	protected Result importData(DataProcessor dataProcessor, DataProcess dataProcess, Result result, 
			HashMap<String, String> recordHash, String recordID) 
					throws DataProcessorException, SQLException, WSException, IOException, ImportErrorException, URISyntaxException {
		// A fresh map is needed because paging values and field values are written into
		// recordHash.
		if (recordHash == null) {
			recordHash = new HashMap<String, String>();
		}

		// These parameters are removed from the process again in close().
		if (getHttpConn() != null) {
			// Add the connection parameters to the process parameters.
			dataProcess.addParameter(getHttpConn().getConnectionParams());
		}
		
		
		// Derive the Resource
		String restResource = replaceVariables(dataProcessor, dataProcess, recordHash, getHttpResource(), "Rest Resource");
		if (restResource == null) {
			throw new DataProcessorException("The Rest Resource is null");
		}
		
		// Derive the maximum pages to be executed
		int maxPages = deriveMaxPages(dataProcess);		

		int pageNum = 0;
		int startIndex = 0;
		int importedRecordCount = 0;
		
		do {
			// The start index depends on the paging type. Type 2 sends a 1-based page number, and
			// the other types send an offset. For example, with page size 100 and offset start 1,
			// pages 0, 1 and 2 give 1, 101 and 201, while type 2 gives 1, 2 and 3.
			startIndex = (getRestPagingType() == 2 ? pageNum + 1 : pageNum * getRestPageSize() + getRestOffsetStart());
			// Call the rest API, parse the JSON response and store the records in the staging table.
			Result pageResult = this.consumeRestData(dataProcessor, dataProcess, this.getHttpConn(), restResource, pageNum, startIndex, recordHash);
			// The page total includes failed records and drives the imported-count exit below.
			importedRecordCount += pageResult.getTotalRecords();
			
			// Increment the Success and Error counts.
			result.incrementSuccessRecords(pageResult.getSuccessRecords());
			result.incrementErrorRecords(pageResult.getErrorRecords());
						
			// If there are pages with failures, then set the status to FAILURE.
			if (pageResult.getErrorRecords() > 0) {
				result.setStatus(Result.ResultStatus.FAILURE);
			}
						
			// If paging is disabled, exit after one loop.
			pageNum++;			
			// pageNum is incremented before the exit tests, so the max-pages and cancellation
			// checks count pages already fetched. Paging type 0 always fetches exactly one page.
			if (getRestPagingType() == 0) {
				dataProcessor.println("WARN", "Paging will end due to paging being disabled.", 2);
				break;
			}
			
			// If the page does not return the number of records specified in the page size, then end.
			// If the page size is 0 then just ignore this test.
			if (getRestPageSize() > 0 && pageResult.getTotalRecords() < getRestPageSize()) {
				// For example, with page size 100, a page returning 37 records ends paging. A page
				// size of 0 disables this test, leaving the total, next URL, max pages or
				// cancellation to end the loop.
				dataProcessor.println("WARN", "Paging will end due to the records returned by the paging ("+pageResult.getTotalRecords()+")" +
						" having fewer records than the Page Size (" + getRestPageSize() + ")" +
						" implying that the result set is exhausted.", 2);
				break;
			}

			// If the number of records retrieved equals or exceeds the total number of rows on the API end,
			// then get out.
			if (getRestPagingType() != 2 && 
				restTotalNumRecords > 0 && importedRecordCount >= restTotalNumRecords) {
				// For offset paging the total is a record count. With a total of 200 and page size
				// 100, the loop stops after page 2 without requesting an empty third page. While
				// restTotalNumRecords is 0, this test and the next two are skipped.
				dataProcessor.println("WARN", "Paging will end due to the number of imported records ("+importedRecordCount+") " +
					"equalling or exceeding the total number of records ("+restTotalNumRecords+").", 2);
				break;
			}
			
			// If the start index exceeds the total number of records, then get out.
			if (getRestPagingType() != 2 && 
				restTotalNumRecords > 0 && startIndex > restTotalNumRecords) {
				// startIndex here is the offset of the page just fetched.
				dataProcessor.println("WARN", "Paging will end due to the Start Index ("+startIndex+") " +
					"exceeding the total number of records ("+restTotalNumRecords+").", 2);
				break;
			}
			
			// If the page Number equals or exceeds the total number of pages.
			if (getRestPagingType() == 2 && 
					restTotalNumRecords > 0 && startIndex >= restTotalNumRecords) {
					// For page-number paging, the total is treated as a page count and compared
					// with the 1-based page number. A total of 3 stops after the page numbered 3.
					dataProcessor.println("WARN", "Paging will end due to the Page Number ("+startIndex+") " +
						"equalling or exceeding the total number of pages ("+restTotalNumRecords+").", 2);
					break;
			}
			
			// If the the Next Url is null.
			if (getRestPagingType() == 3 && 
					(nextUrl == null || nextUrl.length() == 0)) {
					dataProcessor.println("WARN", "Paging will end due to a null value in the Next URL.", 2);
					break;
			}
			
			// Determine if the number of pages exceeds the maximum number of pages to be
			// run in one data import.
			if ((pageNum + 1) > maxPages) {
				// With the default of 250, this trips after the 250th page when no other exit
				// applied (pageNum 250, 251 > 250). It is raised as an import error rather than
				// ending quietly.
				throw new ImportErrorException("Paging will end due to max pages (" + maxPages + ") being exceeded.");
			}
				
					
			// Check for cancellation and rollback if cancelled.
			if ((pageNum + 1) % 25 == 0) {	
				// Cancellation is polled when pageNum + 1 is a multiple of 25, that is, after 24,
				// 49, 74 … pages. A cancel rolls back and returns the result with the counts
				// accumulated so far.
				if (dataProcess.isCancelled(dataProcessor)) {
					dataProcessor.rollback();
					break;
				}
			}
		} while (true);
		return result;
	}
	
	/**
	 * Derive max pages.
	 *
	 * @param dataProcess the process being executed.
	 * @return the max pages.
	 */
	private int deriveMaxPages(DataProcess dataProcess) {
		// Determine if a maximum number of pages is specified as a process parameter.
		String maxPagesParam = dataProcess.getParameter(maxPagesParamName);
		// The restImportMaxPages process parameter overrides the default. Empty, non-numeric, zero
		// or negative values fall back to 250.
		if (maxPagesParam != null && maxPagesParam.length() != 0) {
			try {
				int maxPagesParamInt = Integer.parseInt(maxPagesParam);
				// If the derived max pages is <=0 then assume the default.
				if (maxPagesParamInt <= 0) {
					return defaultMaxPages;					
				} else {
					return maxPagesParamInt;
				}
			} catch (NumberFormatException nfe) {				
				// If the value of process parameter is not a number then ignore it.
			}			
		}
		return defaultMaxPages;		
	}
	
	/**
	 * Consume rest data.
	 *
	 * @param dataProcessor the data processor
	 * @param dataProcess the data process
	 * @param httpConn the http connection
	 * @param httpResource the rest resource.
	 * @param pageNum the current page number.
	 * @param startIndex the start index.
	 * @param recordHash the record hash map.
	 * @return the Result for this execution.
	 * @throws DataProcessorException the data processor exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws SQLException the SQL exception
	 * @throws ImportErrorException 
	 * @throws URISyntaxException 
	 */
	private Result consumeRestData(DataProcessor dataProcessor, DataProcess dataProcess, HttpConn httpConn, String httpResource,
			int pageNum, int startIndex, HashMap<String, String> recordHash) 
					throws DataProcessorException, IOException, SQLException, ImportErrorException, URISyntaxException {
		// Counts here are per page; importData adds them to the overall result.
		Result pageResult = new Result(this.getName() + ". Page: " + (pageNum + 1));

		// First get the rest response.
		JsonNode jsonResponse = executeRest(dataProcessor, dataProcess, httpConn, httpResource, pageNum, startIndex, pageResult, recordHash);
		
		// Make sure that the Record Path consists of an array of records.
		String recordPath = (getRestRecordPath().equals("/") ? null : getRestRecordPath());
		// A lone "/" is mapped to null because, as a JSON Pointer, "/" addresses a member with an
		// empty name, not the root. A null pointer makes at() return the whole response as the
		// records array.
		JsonNode jsonRecords = jsonResponse.at(recordPath);
		// at() reports a missing path as a missing node, which is not an array, so a wrong record
		// path also ends up here. The page then returns zero records, which ends paging through
		// the short-page test when a page size is set.
		if (jsonRecords != null && !jsonRecords.isArray()) {
			pageResult.setDescription("Page: " + (pageNum + 1) + ". The object found at  path: " + getRestRecordPath() + " is not a records array");
			dataProcessor.println("WARN", "Page: " + (pageNum + 1) + ". The object found at  path: " + getRestRecordPath() + " is not a records array", 0);
			return pageResult;
		}
		
		// With count source 3, only an empty first page is reported as having no records. A later
		// empty page falls through, the loop runs no iterations, and the page result is still
		// printed.
		if ((jsonRecords == null || jsonRecords.size() == 0) && 
			(getRestCountSource() != 3 || (getRestCountSource() == 3 && pageNum == 0))) {
			pageResult.setDescription("Page: " + (pageNum + 1) + ". No records found at path: " + getRestRecordPath());
			dataProcessor.println("WARN", "Page: " + (pageNum + 1) + ". No records found at path: " + getRestRecordPath(), 0);
			return pageResult;
		}
		
		// Assume this is an array of records in JSON format. Iterate through
		// each record and store them in the database as a temporary record.
		
		for (int i = 0; i < jsonRecords.size(); i++ ) {
			// file_rnum is set to i, the 0-based position within this page, so it restarts at 0 on
			// every page.
			JsonNode jsonNode = null;
			try {
				// Get the jsonNode from the list.
				jsonNode = jsonRecords.get(i);
				
				// For each field, add the value to the hashMap at the index of the field source position
				// in the staging table.
				for (DataField dataField : this.getStagingStudioObject().getInsertBindDataFields().values()) {
					// The value of jsonField must start with a '/' to be a JSON Point.
					String fieldFilePOS = dataField.getFieldFilePOS();
					String fieldValuePath = fieldFilePOS;
					// For example, a file position "id" becomes the pointer "/id", and a nested
					// value configured as "a/b" becomes "/a/b".
					if (!fieldValuePath.startsWith("/")) {
						fieldValuePath = "/" + fieldValuePath;
					}
					
					// Get the data field value as a text.
					JsonNode fieldNode = jsonNode.at(fieldValuePath);
					String fieldValue = null;
					// Objects and arrays are stored as their JSON text, and an explicit JSON null
					// stays null.
					if (fieldNode.isObject() || fieldNode.isArray()) {
						// If the fieldNode is an Object or an Array, then just convert it to a String.
						fieldValue = objectMapper.writeValueAsString(fieldNode);
					} else if (!fieldNode.isNull()) {
						fieldValue = fieldNode.asText();
					}
					
					// The key is the configured file position without the added "/". recordHash is
					// reused across records and pages, so every field key is rewritten for each
					// record.
					recordHash.put(fieldFilePOS, fieldValue);				
				}
				
				// Add the additional rest fields.
				recordHash.put("file_rnum", String.valueOf(i));
						
				// Insert the record into the staging table.
				insertRecord(dataProcessor, dataProcess, null, recordHash, pageResult);
			} catch (ImportErrorException e) {
				pageResult.setStatus(Result.ResultStatus.FAILURE);
				
				// Import error option 1 aborts the import.
				if (getImportErrorOption() == 1) {
					// Rollback the transaction and throw the error.
					dataProcessor.rollback();
					// Import error option 1 rolls back and aborts. Any other option leaves the
					// page marked as failed and carries on with the next record. This exception is
					// thrown from a catch clause, so the catch (Exception) below does not wrap it.
					throw new ImportErrorException("Data Import Error. Rest Page: " + (pageNum + 1) + ". Error: " + e.getMessage());
				} 
			} catch (Exception e) {
				pageResult.setStatus(Result.ResultStatus.FAILURE);
				// Any other failure on a record aborts the whole import, whatever the import error
				// option.
				throw new DataProcessorException("Data Import exception. Rest Page: " + (pageNum + 1) + ". Error: " + e.getMessage(), e);
			}
		}
		
		// Print the result to the console.
		if (getRestPagingType() != 0) {
			// A per-page result is printed only when paging is enabled.
			this.printActionResult(dataProcessor, pageResult);
		}

		return pageResult;
	}
	
	/**
	 * Execute rest and return the response as a json object.
	 *
	 * @param dataProcessor the data processor
	 * @param dataProcess the data process
	 * @param httpConn the http connection
	 * @param httpResource the rest resource.
	 * @param pageNum the current page number.
	 * @param startIndex the start index.
	 * @param result the Result to which any messages are to be written.
	 * @param recordHash the record hash map in case there are parameters to be replaced.
	 * @return the response from the REST call.
	 * @throws DataProcessorException the data processor exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws URISyntaxException 
	 */
	private JsonNode executeRest(DataProcessor dataProcessor, DataProcess dataProcess, HttpConn httpConn, String httpResource,
			int pageNum, int startIndex, Result result, HashMap<String, String> recordHash) throws DataProcessorException, IOException, URISyntaxException {
		
		CloseableHttpResponse httpResponse = null;
		HttpRequest httpRequest = null;
		
		try {
			HttpRequest.HttpVerb httpVerb = HttpRequest.HttpVerb.GET;
			if (getHttpVerb() != null) {
				httpVerb = this.getHttpVerb(dataProcessor, dataProcess, null);
			}
			
			// Override with the nextUrl if it is available.
			httpResource = (getRestPagingType() == 3 && nextUrl != null && nextUrl.length() > 0 ? nextUrl : httpResource);
			
			// For Next URL paging, each request after a non-empty next URL goes to that URL in
			// place of the resource. nextUrl is instance state carried from one call to the next.
			HttpRequest.HttpRequestBuilder httpRequestBuilder = httpConn.buildRequest(httpVerb, httpResource);
			httpRequestBuilder.withNumRetries(getHttpNumRetries());
			
			// Store the paging values in the record hash and add them to the
			// request parameters according to the paging type.
			String startIndexString = String.valueOf(startIndex);
			// pageIndex is the 1-based page and restIndex the start index. The offset and page
			// field names are also used as keys, so the headers, parameters and payload built
			// below can refer to them.
			recordHash.put("pageIndex", String.valueOf(pageNum + 1));
			recordHash.put("restIndex", startIndexString);
			
			recordHash.put(getRestOffsetField(), startIndexString);				
			recordHash.put(getRestPageField(), String.valueOf(getRestPageSize()));	
			
			// Type 1 sends the offset and page size. Type 2 sends the 1-based page number under
			// the offset field name. Type 3 sends only the page size.
			if (getRestPagingType() == 1) {
				httpRequestBuilder.addParameter(getRestOffsetField(), startIndexString);				
				httpRequestBuilder.addParameter(getRestPageField(), String.valueOf(getRestPageSize()));				
			} else if (getRestPagingType() == 2) {
				httpRequestBuilder.addParameter(getRestOffsetField(), String.valueOf(pageNum + 1));				
				httpRequestBuilder.addParameter(getRestPageField(), String.valueOf(getRestPageSize()));
			} else if (getRestPagingType() == 3) {
				// Make the next URL available as a record variable.
				recordHash.put("nextUrl", nextUrl);
				// Only the REST Page Field is added as a parameter.
				httpRequestBuilder.addParameter(getRestPageField(), String.valueOf(getRestPageSize()));				
			}

			// Build the headers.
			this.buildHttpHeaders(dataProcessor, dataProcess, httpRequestBuilder, recordHash);
			
			// Build the parameters. If the paging type is Get Next then the query parameters will only be added
			// to the first request, since the Next Url should already have that information included.
			if (getRestPagingType() != 3 || (getRestPagingType() == 3 && pageNum == 0)) {
				this.buildHttpParameters(dataProcessor, dataProcess, httpRequestBuilder, recordHash);
			}
			
			// Build the payload if one exists.
			try {
				if (this.getHttpPayload() != null) {
					JsonNode httpPayloadJson = this.getJsonContent(dataProcessor, dataProcess, this.getHttpPayload(), recordHash, result, httpVerb);
					System.out.println("Payload: " + httpPayloadJson);
					httpRequestBuilder.withPayload(httpPayloadJson);
				}

				// Build, store and print the request.
				httpRequest = httpRequestBuilder.build();
				dataProcessor.println("INFO", 
					"Page Index: " + (pageNum + 1) + ". " + 
					"Start Index/OffSet: " + this.getRestOffsetField() + "/" + startIndexString + ". " +
					"Page Field: " + this.getRestPageField() + "/" + this.getRestPageSize() + ". " +
					"Next URL: " + nextUrl + ". " +
					"Json Request: " + (httpRequest != null ? httpRequest.getURI() : httpResource), 2);				
				
				// Make the RESTful call.
				httpResponse = httpConn.executeHttpRequest(httpRequest);
			} finally {
				// Put the result of the request (however far it got had the fatal condition occurred).
				dataProcessor.println("INFO", "Request: " + result.getHttpRequestString(), 3);
			}
			
			// Extract the response and print it.
			JsonNode jsonResponse = HttpConn.getJsonNodeFromHttpResponse(httpResponse);		
			dataProcessor.println("INFO", "Page: " + (pageNum + 1) + 
					". Json Response: " + jsonResponse.toString(), 2);
			
			// The total is read only from the first page's response, and only when a count source
			// is set.
			if (pageNum == 0 && getRestCountSource() > 0) {
				getTotalNumberOfRecords(dataProcessor, httpResponse, jsonResponse);
			}
			
			// Override the nextUrl if necessary.
			if (getRestPagingType() == 3 && getRestOffsetField() != null) {
				try {
					// For Next URL paging, the offset field holds a JSON Pointer to the next URL
					// inside the response, not an offset. asText(null) yields null when nothing
					// usable is at that path, and an invalid pointer throws
					// IllegalArgumentException. Either way nextUrl becomes null, and paging ends
					// after this page.
					nextUrl = jsonResponse.at(getRestOffsetField()).asText(null);
					dataProcessor.println("INFO", "Next URL: " + nextUrl, 2);
				} catch (IllegalArgumentException e) {
					// Assume that the value at this location is not populated
					nextUrl = null;
				}				
			}

			return jsonResponse;
		} catch (Exception e) {
			// Every failure, including a DataProcessorException from the steps above, is rewrapped
			// with the request URI, or with the resource when the request was never built.
			throw new DataProcessorException("Unable to execute Rest call for resource: " + (httpRequest != null ? httpRequest.getURI() : httpResource) + ". "+ e.getMessage(), e);
		// Make sure that any HTTP Response is closed.
		} finally {
			if (httpResponse != null) {
				// The response is closed on success and on failure, after the JSON has been
				// extracted.
				httpResponse.close();
			}
		}		
	}
	
	/**
	 * Gets the total number of records.
	 *
	 * @param dataProcessor the data processor
	 * @param httpResponse the http response
	 * @param jsonResponse the json response
	 * @return the total number of records
	 * @throws WSException the WS exception
	 */
	private int getTotalNumberOfRecords(DataProcessor dataProcessor, CloseableHttpResponse httpResponse, JsonNode jsonResponse) throws WSException {
		// If the Rest Total Count Source = 3, then there
		// is no need to determine the total number of records to page on.
		if (getRestCountSource() == 3) {
			// Count source 3 leaves restTotalNumRecords untouched.
			return 0;
		}
		
		// Check to see if the countField exists as a header or as a field in the Json Response.
		// If it does not exist and paging is enabled then throw an exception.
		// Otherwise get the total number of records for comparison to the current index.
		String restTotalNumRecordsString = null;
		if (getRestCountSource() == 1) {
			// A missing header is fatal only when paging is enabled.
			if (!httpResponse.containsHeader(this.getRestCountField()) && getRestPagingType() != 0) {
				throw new WSException("The http response does not contain a header named " +
									  this.getRestCountField() + " to determine the total number of records or next URL");
			}
			restTotalNumRecordsString = HttpConn.getHeaderValue(httpResponse, this.getRestCountField());
		} else if (getRestCountSource() == 2) {
			// A missing path gives an empty string here, so an absent count field fails whatever
			// the paging type.
			String restTotalRecords = jsonResponse.at(getRestCountField()).asText();
			if (restTotalRecords == null || restTotalRecords.length() == 0) {
				throw new WSException("The http response does not contain a field at " + this.getRestCountField() + 
									  " to determine the total number of records or next URL");
			}
			restTotalNumRecordsString = jsonResponse.at(getRestCountField()).asText();
		}
		dataProcessor.println("INFO", "Total Rest Records: " + restTotalNumRecordsString, 2);
		
		// Attempt to convert the restTotalNumRecords to an integer.
		try {
			// This field, not the return value, is what importData uses for its exit tests.
			this.restTotalNumRecords = Integer.valueOf(restTotalNumRecordsString);
			return restTotalNumRecords;
		} catch (NumberFormatException nfe) {
			if (getRestPagingType() != 0) {
				throw new WSException("Unable to transform the Total Number of Records to an integer. Value: " + restTotalNumRecordsString);
			} else {
				// With paging disabled, an unparseable count is not fatal. restTotalNumRecords
				// keeps its previous value.
				return -1;
			}
		}
	}

	/**
	 * Adds the file_rnum import specific field (row number) to the list of data fields.
	 *
	 * @param dataActionImport the DataActionImport object where the fields are to be loaded.
	 * @param dataFieldList the fieldList.
	 * @param fieldPrefix the field prefix to be used to access the fields in the table.
	 */
	@Override
	public void addImportSpecificFields(DataActionImport dataActionImport, LinkedHashMap<String, DataField> dataFieldList, String fieldPrefix) {
		// Add the File Row Number field to the list of data fields.
		dataFieldList.put(fieldPrefix + "file_rnum", new DataField(fieldPrefix + "file_rnum", fieldPrefix + "file_rnum", 
				"File Row Number", "file_rnum", "number", 20, null, null));
	}	
	
	/**
	 * Close.
	 *
	 * @param dataProcessor the data processor.
	 * @param dataProcess the data process.
	 * @throws SQLException the SQL exception
	 * @throws DataProcessorException the data processor exception
	 */
	@Override
	public void close(DataProcessor dataProcessor, DataProcess dataProcess) throws SQLException, DataProcessorException {
		// The isClosed guard makes this run once. It removes the parameters added in importData
		// before saving the connection parameters and closing the parent.
		if (getHttpConn() != null && !this.isClosed()) {
			// Remove the connection parameters from the process parameters.
			for (String connectionParam : getHttpConn().getConnectionParams().keySet()) {
				dataProcess.removeParameter(connectionParam);
			}
			
			// Save the connection parameters.
			saveConnectionParams(dataProcessor, dataProcess, getHttpConn());
		}	
		super.close(dataProcessor, dataProcess);		
	}
	
	/**
	 * Gets the http connection.
	 *
	 * @return the httpConn
	 */
	public HttpConn getHttpConn() {
		return httpConn;
	}
	
	/**
	 * Gets the rest record path.
	 *
	 * @return the restRecordPath
	 */
	public String getRestRecordPath() {
		return restRecordPath;
	}


	/**
	 * Gets the rest page field.
	 *
	 * @return the restPageField
	 */
	public String getRestPageField() {
		return restPageField;
	}


	/**
	 * Gets the rest page size.
	 *
	 * @return the restPageSize
	 */
	public int getRestPageSize() {
		return restPageSize;
	}


	/**
	 * Gets the rest offset field.
	 *
	 * @return the restOffsetField
	 */
	public String getRestOffsetField() {
		return restOffsetField;
	}


	/**
	 * Gets the rest offset start.
	 *
	 * @return the restOffsetStart
	 */
	public int getRestOffsetStart() {
		return restOffsetStart;
	}


	/**
	 * Gets the rest count source.
	 *
	 * @return the restCountSource
	 */
	public int getRestCountSource() {
		return restCountSource;
	}


	/**
	 * Gets the rest count field.
	 *
	 * @return the restCountField
	 */
	public String getRestCountField() {
		return restCountField;
	}

	/**
	 * Gets the default date format to be used as a template to construct fullDateFormat, shortDateFormat, ...
	 *
	 * @return the default date format to be used to construct fullDateFormat, shortDateFormat, ...
	 */
	@Override
	public String getDefaultDateFormat() {
		return defaultDateFormat;
	}	


	/**
	 * Gets the rest paging type.
	 *
	 * @return the restPagingType
	 */
	private int getRestPagingType() {
		return restPagingType;
	}


	/**
	 * Sets the http connection.
	 *
	 * @param httpConn the httpConn to set
	 */
	private void setHttpConn(HttpConn httpConn) {
		this.httpConn = httpConn;
	}


	/**
	 * Sets the rest record path.
	 *
	 * @param restRecordPath the restRecordPath to set
	 */
	private void setRestRecordPath(String restRecordPath) {
		this.restRecordPath = restRecordPath;
	}


	/**
	 * Sets the rest page field.
	 *
	 * @param restPageField the restPageField to set
	 */
	private void setRestPageField(String restPageField) {
		this.restPageField = restPageField;
	}


	/**
	 * Sets the rest page size.
	 *
	 * @param restPageSize the restPageSize to set
	 */
	private void setRestPageSize(int restPageSize) {
		this.restPageSize = restPageSize;
	}


	/**
	 * Sets the rest offset field.
	 *
	 * @param restOffsetField the restOffsetField to set
	 */
	private void setRestOffsetField(String restOffsetField) {
		this.restOffsetField = restOffsetField;
	}


	/**
	 * Sets the rest offset start.
	 *
	 * @param restOffsetStart the restOffsetStart to set
	 */
	private void setRestOffsetStart(int restOffsetStart) {
		this.restOffsetStart = restOffsetStart;
	}


	/**
	 * Sets the rest count source.
	 *
	 * @param restCountSource the restCountSource to set
	 */
	private void setRestCountSource(int restCountSource) {
		this.restCountSource = restCountSource;
	}


	/**
	 * Sets the rest count field.
	 *
	 * @param restCountField the restCountField to set
	 */
	private void setRestCountField(String restCountField) {
		this.restCountField = restCountField;
	}


	/**
	 * Sets the rest paging type.
	 *
	 * @param restPagingType the restPagingType to set
	 */
	private void setRestPagingType(int restPagingType) {
		this.restPagingType = restPagingType;
	}	

}
