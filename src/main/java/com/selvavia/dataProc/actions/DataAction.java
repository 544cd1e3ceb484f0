/*
 * Base class for configured data-process actions: the constructor copies one action configuration
 * row into fields, and subclasses implement executeAction and printActionResult on top of the
 * shared helpers here. Most helpers first call replaceVariables, which fills placeholders in a
 * configured string from the process's runtime parameters and then from the current record's
 * values. The strings it fills include SQL, file paths, HTTP verbs, headers, parameters and
 * payloads, and conditions. SQL helpers prepare and bind named statements on the processor's
 * connection and cache them in fields that close() releases. buildPersistQuery must run before
 * persistResult, because it prepares the UPDATE and sets the presence flags that persistResult
 * uses to number its bind parameters. Actions also form a tree of children keyed by code, which is
 * searched and printed recursively, and each action can email notifications and save its own run
 * results.
 */
package com.selvavia.dataProc.actions;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.niku.union.odf.exception.ODFException;
import com.niku.union.security.StringEncrypter;
import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBNamedParam;
import com.selvavia.db.DBNamedPreparedStatement;
import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.utils.EncryptionException;
import com.selvavia.ws.HttpConn;
import com.selvavia.ws.HttpConnOAuth;
import com.selvavia.ws.HttpRequest;
import com.selvavia.ws.WSException;
import com.selvavia.ws.WSParseException;
import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Contains the properties and methods that all actions types share. The actions types extend this class.
 * <br>
 */
public abstract class DataAction
{
  /**
   * Object code and attribute codes handed to getNotificationEmails in sendNotification to look up
   * the recipients configured on this action's record.
   */
  protected static String objectName = "rego_data_action";
  protected static String notificationToAttribute = "rego_notification_to";
  protected static String notificationGroupAttribute = "rego_notification_gp";
  /**
   * Literal token in the SQL text that getSQLTextWithTableTokenReplace swaps for a runtime value;
   * getTableNameParameterValue also compares each parameter's built placeholder against it,
   * ignoring case.
   */
  protected static final String tableReplaceToken = "${###TABLE_NAME###}";
  /**
   * A regex for String.split, hence the escaped pipe: headers, form data and multi-part parameters
   * are written as name=value pieces separated by |.
   */
  private static final String httpHeaderSeparator = "\\|";
  /**
   * Always used with a split limit of 2, so only the first = separates name from value and any
   * later = stays in the value.
   */
  private static final String httpHeaderKeyValueSeparator = "=";
  
  private int id;
  private String code;
  private String name;
  private String description;
  private int actionTypeID;
  private String actionType;
  private int sortOrder;
  /**
   * When true, commit() commits the processor's transaction after this action's work, including
   * each persisted result.
   */
  private boolean commit;
  private boolean breakAfter;
  private boolean allowException;
  private String jumpToActionCode;
  private String sqlText;
  private int parameterScope;
  private int parameterType;
  private String sqlQueryOptional;
  private boolean printResults;
  private int actionLevel;
  private String connectionID;
  private boolean stopOnStatusError;
  /**
   * Condition text that buildExecuteIf evaluates after variable replacement; empty or null means
   * run.
   */
  private String executeIf;
  private boolean sendNotification;
  private String numRecords;
  /**
   * Numeric code interpreted by sendNotification against the result's error flag and whether an
   * exception occurred.
   */
  private int notifyWhen;
  private String additionalRecipients;
  private boolean includeInitiatorInEmail;
  
  private String filePath;
  private String fileName;
  /**
   * Pattern appended to the file prefix by buildFilePrefix; null means no stamp is added.
   */
  private SimpleDateFormat fileDateStamp;
  private String fileExtension;
  private String fileDelimiter;
  private String embedChar;
  private boolean isFileCompressed;
  /**
   * 1, 2 and 3 select LF, CR and CRLF in getFileLineSeparatorString; any other value yields an
   * empty separator.
   */
  private int fileLineSeparator;
  private int fileReader;
  private String fileEscapeCharacter;
  /**
   * Must be one of the exact names matched in getCharSet, otherwise that method throws.
   */
  private String fileEncoding;
  
  private int fileAttachCount;
  private int fileAlreadyProcessedOption;
  private int zeroImportOption;
  private int noFileFoundOption;
  private int tabNotFoundOption;
  private int importErrorOption;
  private int fileExistsOption;
  private int zeroExtractsOption;
  private String variableName;
  private int fileEncryption;
  private String encryptionKeyID;
  
  private String persistObject;
  private String persistObjectIDField;
  private String persistObjectIDFieldType;
  private String persistObjectID;
  private String queryObjectExternalIDField;
  private String persistRecordStatusField;
  /**
   * Each *Present flag is set by buildPersistQueryText when it writes that column, and
   * persistResult reads the flags to bind parameters in the same order the columns appear in the
   * SQL.
   */
  private boolean recordStatusFieldPresent;
  private String persistRecordDetailsField;
  private boolean recordDetailsFieldPresent;
  private String persistProcessingTimeField;
  private boolean ProcessingTimeFieldPresent;
  private String persistRequestField;
  private boolean requestFieldPresent;
  private String persistResponseField;
  private boolean responseFieldPresent;
  private String persistHttpVerbField;
  private boolean httpVerbFieldPresent;
  private String persistHttpResourceField;
  private boolean httpResourceFieldPresent;
  private String persistHttpResponseCodeField;
  private boolean httpResponseCodeFieldPresent;
  /**
   * Set only by buildPersistQuery; while false, persistResult returns 0 without touching the
   * database.
   */
  private boolean readyToPersist;
  /**
   * Condition text that may hold variables; buildBreakOnConditionValue turns it into
   * breakOnConditionBool.
   */
  private String breakOnCondition;
  /**
   * Holds the outcome of the most recent buildBreakOnConditionValue call.
   */
  private boolean breakOnConditionBool = false;
  private String httpResource;
  private String httpHeaders;
  private String httpParameters;
  private String httpVerb;
  private String httpPayload;
  private int httpContentType;
  private int httpNumRetries;
  private String xogTemplate;
  /**
   * The XSLT is applied by buildXmlRequest only when this flag is true and xsltTemplate is
   * non-null.
   */
  private boolean applyXslt;
  private String xsltTemplate;
  
  /**
   * Named statement cached by prepareQuery so the SQL is prepared only once per action; close()
   * closes it.
   */
  private DBNamedPreparedStatement pSQL;
  /**
   * UPDATE statement prepared by buildPersistQuery and reused on every persistResult call; close()
   * closes it.
   */
  private DBPreparedStatement pPersistSQL;
  /**
   * Child actions stored under their code; created on first access by getDataActionList.
   */
  private DataActionList dataActionList;
  
  /**
   * Set by close() and read through isClosed().
   */
  boolean isClosed = false;
  
  /**
   * <b>DataAction()</b> Constructor for action.
   * <br><b>expects:</b> DBResultSet (a record from the action result set).
   * <br><b>throws:</b> SQLException
   * @param <b>DBResultSet</b>
   * @throws SQLException
   */
 
  protected DataAction(DataProcessor dataProcessor, DBResultSet rs) throws SQLException
  {   
    // Copies one configuration row by column name, so each column named here must exist in the
    // query that produced rs. Fields not read here, such as the file name, delimiter, encoding and
    // the file option codes, keep their defaults until set through their setters.
    setID(rs.getInt("ID"));
    setCode(rs.getString("CODE"));
    setName(rs.getString("NAME"));
    setDescription(rs.getString("DESCRIPTION"));
    setActionTypeID(rs.getInt("ACTION_TYPE_ID"));
    setActionType(rs.getString("ACTION_TYPE"));
    setSortOrder(rs.getInt("SORT_ORDER"));
    setCommit(rs.getBoolean("IS_COMMIT"));
    setBreakAfter(rs.getBoolean("BREAK_AFTER"));
    setAllowException(rs.getBoolean("ALLOW_EXCEPTION"));
    setJumpToActionCode(rs.getString("JUMP_TO_ACTION_CODE"));
    setSQLText(rs.getString("SQL_TEXT"));
    setParameterScope(rs.getInt("PARAMETER_SCOPE"));
    setParameterType(rs.getInt("PARAMETER_TYPE"));
    setSQLQueryOptional(rs.getString("SQL_QUERY_OPTIONAL"));
    setPrintResults(rs.getBoolean("PRINT_RESULTS"));
    setConnectionID(rs.getString("CONNECTION_ID"));
    setStopOnStatusError(rs.getBoolean("STOP_ON_STATUS_ERROR"));
    setExecuteIf(rs.getString("EXECUTE_IF"));
    setSendNotification(rs.getBoolean("SEND_NOTICE"));
    setNumRecords(rs.getString("NUMBER_OF_RECORDS"));
    setNotifyWhen(rs.getInt("NOTIFY_WHEN"));
    setAdditionalRecipients(rs.getString("ADDITIONAL_RECIPIENTS"));
    setIncludeInitiatorInEmail(rs.getBoolean("EMAIL_INITIATOR"));
    setVariableName(rs.getString("VARIABLE_NAME"));
    setFileEncryption(rs.getInt("FILE_ENCRYPTION"));
    setEncryptionKeyID(rs.getString("ENCRYPTION_KEY_ID"));
    setBreakOnCondition(rs.getString("BREAK_ON_CONDITION"));
    // setFilePath appends the platform separator unless the path already ends with / or \, so
    // /data/in is stored as /data/in/ on a Unix-like system.
    setFilePath(rs.getString("FILE_PATH"));
    setHttpVerb(rs.getString("HTTP_VERB"));
    setHttpResource(rs.getString("HTTP_RESOURCE"));
    setHttpHeaders(rs.getString("HTTP_HEADERS"));
    setHttpParameters(rs.getString("HTTP_PARAMETERS"));
    setHttpPayload(rs.getString("HTTP_PAYLOAD"));
    setHttpContentType(rs.getInt("HTTP_CONTENT_TYPE"));
    setHttpNumRetries(rs.getInt("HTTP_NUM_RETRIES"));   
    setApplyXslt(rs.getBoolean("APPLY_XSLT"));
    setXsltTemplate(rs.getString("XSLT")); 
    setPersistObject(rs.getString("PERSIST_OBJECT"));
    setPersistObjectIDField(rs.getString("PERSIST_OBJECT_ID_FIELD"));
    setPersistObjectIDFieldType(rs.getString("PERSIST_OBJECT_ID_FIELD_TYPE"));
    setPersistObjectID(rs.getString("PERSIST_OBJECT_ID"));
    setQueryObjectExternalIDField(rs.getString("QUERY_EXTERNAL_ID_FIELD"));
    setPersistRecordStatusField(rs.getString("PERSIST_RECORD_STATUS_FIELD"));
    setPersistRecordDetailsField(rs.getString("PERSIST_RECORD_DETAILS_FIELD"));
    setPersistProcessingTimeField(rs.getString("PERSIST_PROCESS_TIME_FIELD"));
    setPersistRequestField(rs.getString("PERSIST_REQUEST_FIELD"));
    setPersistResponseField(rs.getString("PERSIST_RESPONSE_FIELD"));
    setPersistHttpVerbField(rs.getString("PERSIST_VERB_FIELD"));
    setPersistHttpResourceField(rs.getString("PERSIST_RESOURCE_FIELD"));  
    setPersistHttpResponseCodeField(rs.getString("PERSIST_RESPONSE_CODE_FIELD"));  
  }  

  /**
   * <b>executeAction()</b> Returns the results of an action
   * <br><b>expects:</b> DataProcessor, and HashMap (available in all actions), and String
   * <br><b>throws:</b> DataProcessorException, SQLException, WSException, IOException, ODFException, XmlFileException, ZeroImportException, TabNotFoundException, NoFilesFoundException, FileProcessedException, ImportErrorException, ZeroExportException, FileExistsException, ClassNotFoundException, IllegalArgumentException
   * @param <b>DataProcessor</b>
   * @param <b>HashMap</b>
   * @param <b>String</b>
   * @return <b>Result</b>
   * @throws DataProcessorException, SQLException, WSException, IOException, ODFException, XmlFileException, ZeroImportException, TabNotFoundException, NoFilesFoundException, FileProcessedException, ImportErrorException, ZeroExportException, FileExistsException, ClassNotFoundException, IllegalArgumentException
   */
  protected abstract Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result) throws DataProcessorException, SQLException, WSException, IOException, ODFException, XmlFileException, ZeroImportException, TabNotFoundException, NoFilesFoundException, FileProcessedException, ImportErrorException, ZeroExportException, FileExistsException, ClassNotFoundException, IllegalArgumentException, EncryptionException;
  /**
   * Overload that also takes one record's field values and its record number, for running the
   * action once per record.
   */
  protected abstract Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result, HashMap<String, String> recordHash, String recordNumber) throws DataProcessorException, SQLException, WSException, IOException, ODFException, XmlFileException, ZeroExportException, FileExistsException, NoFilesFoundException, ClassNotFoundException, IllegalArgumentException, EncryptionException, ZeroImportException, TabNotFoundException, FileProcessedException, ImportErrorException;
  
  /**
   * <b>printActionResult()</b> Prints the result of the action
   * <br><b>expects:</b> DataProcessor, and Result
   * <br><b>throws:</b> WSException, IllegalArgumentException
   * @param <b>DataProcessor</b>
   * @param <b>Result</b>
   * @throws WSException, IllegalArgumentException
   */
  protected abstract void printActionResult(DataProcessor dataProcessor, Result result) throws WSException, IllegalArgumentException;
  
  /**
   * <b>close()</b> Closes any action specific objects
   * <br><b>expects:</b> DataProcessor
   * <br><b>throws:</b> SQLException, DataProcessorException
   * @param <b>DataProcessor</b>
   * @throws SQLException, DataProcessorException
   */
  public void close(DataProcessor dataProcessor, DataProcess dataProcess) throws SQLException, DataProcessorException
  {
    // Closes the cached query statement and the persist statement when each was prepared, then
    // marks the action closed; neither field is reset to null.
    if (getPreparedStatement() != null)
      getPreparedStatement().close();
    if (getPersistSQL() != null)
      getPersistSQL().close();

    isClosed = true;
  }

	/**
	 * <b>prepareAndBindSQL()</b> Prepares the sql statement and binds the named parameters
	 * 
	 * @param dataProcessor
	 * @param dataProcess
	 * @param recordHash
	 * @return DBNamedPreparedStatement
	 * @throws DataProcessorException
	 */
  protected DBNamedPreparedStatement prepareAndBindSQL(DataProcessor dataProcessor, DataProcess dataProcess, HashMap<String, String> recordHash) throws DataProcessorException
  {
	  // Binds against the action's own configured SQL text.
	  return prepareAndBindSQL(dataProcessor, dataProcess, recordHash, getSQLText());
  }
  
  /**
   * Prepares a new statement on every call, unlike prepareQuery, and does not store it on the
   * action, so close() will not release it; the caller holds the only reference.
   */
  protected DBNamedPreparedStatement prepareAndBindSQL(DataProcessor dataProcessor, DataProcess dataProcess, HashMap<String, String> recordHash, String sqlText) throws DataProcessorException
  {
    // Checked before preparation so a missing SQL configuration is reported with the action name
    // instead of a driver error.
    if (sqlText == null)
      throw new DataProcessorException("SQL text is required for action: " + getName() + ". ");

    DBNamedPreparedStatement pSQL = null;
    
    try 
    {
      // Any preparation failure, checked or unchecked, is wrapped in DataProcessorException
      // carrying the action name and the cause.
      pSQL = dataProcessor.getDBConnection().prepareNamedStatement(sqlText);
    } 
    catch (Exception e) 
    {
      throw new DataProcessorException("Unable to prepare sql statement for Action: " + getName() + ". " + e.getMessage(), e);
    }
    
    //bind the sql parameters
    bindSQL(dataProcessor, dataProcess, recordHash, pSQL);
    
    return pSQL;
  }
  
	/**
	 * Binds in two passes, record fields first and runtime parameters second. Because the second
	 * pass calls setParam again for a name already bound, a runtime parameter overrides a record
	 * field that maps to the same placeholder. Entries whose placeholder the statement does not
	 * declare are skipped, and declared parameters that no entry matches stay unbound.
	 */
	protected void bindSQL(DataProcessor dataProcessor, DataProcess dataProcess, HashMap<String, String> recordHash, DBNamedPreparedStatement pSQL) throws DataProcessorException
  {   
    try 
    {
      //1st: add the record hash
      
      if (recordHash != null)
      {
    	// Each key is converted by buildReplaceValue before the lookup, so the statement's
    	// parameter names must be written in that same placeholder form.
    	for (Map.Entry<String, String> entry : recordHash.entrySet())
	    {
          //don't need to create single braces here
    	  String paramName = dataProcess.buildReplaceValue(entry.getKey());
      	  
          if(pSQL.hasParameter(paramName))
          {
            String paramValue = entry.getValue();
            
            // The value is bound as the String held in the map; a null value is passed through as
            // null.
            pSQL.setParam(paramName, paramValue);

          }
	    }
      }
    
      //2nd: add the runtime variables 
      for (Map.Entry<String, String> entry : dataProcess.getDataParamsList().entrySet())
      {
        //don't need to create single braces here
   	  String paramName = dataProcess.buildReplaceValue(entry.getKey());
   	  
        if(pSQL.hasParameter(paramName))
        {
          String paramValue = entry.getValue();
          
          pSQL.setParam(paramName, paramValue);
        
        }
      }
      
      //print the bind parameters if we are at that debug level
      if (dataProcess.getDebugLevel() >= 3)
      {
    	// At debug level 3 or above, lists every declared parameter with its bound flag, its
    	// declared data type or else the class of its value, and the value itself.
    	dataProcessor.println("Bind Parameters:");
        // Position counter used only to number the printed lines, starting at 1.
        int i = 1;
        
        for (DBNamedParam dbNamedParam : pSQL.getParamList())
        {
          StringBuilder sb = new StringBuilder(i + ": Param Name: " + dbNamedParam.getParamName() + ". Is Bound: " + dbNamedParam.getIsBound() + ". ");
          
          if (dbNamedParam.getDataType() != null)
            sb.append("Data Type: " + dbNamedParam.getDataType() + ". ");
          else if (dbNamedParam.getValue() != null)
        	sb.append("Data Type Class: " + dbNamedParam.getValue().getClass().getSimpleName()  + ". ");
          else
        	sb.append("Data type: null. ");
          
          if (dbNamedParam.getValue() == null)
            sb.append("Value: null.");
          else
            sb.append("Value: " + dbNamedParam.getValue());
        
          i++;
          dataProcessor.println("--- " + sb.toString());
        }
      }
    }
    catch (Exception e) 
    {
      // Wraps every failure, including any raised while printing, so callers handle a single
      // exception type that names the action.
      throw new DataProcessorException("Unable to bind sql statement for Action: " + getName() + ". " + e.getMessage(), e);
    }
  }
  
  
  /**
   * <b>replaceVariables()</b> Builds plugin parameter values by replacing variables with load or calculated values
   * <br><b>expects:</b> DataProcessor, HashMap<String, String> (available in all actions), String (replacement value), String (plugin parameter label)
   * @param <b>DataProcessor</b>
   * @param <b>HashMap<String, String></b>
   * @param <b>String</b>
   * @param <b>String</b>
   * @return <b>String</b>
   */
  protected String replaceVariables(DataProcessor dataProcessor, DataProcess dataProcess, HashMap<String, String> recordHash, String messageContent, String description)
  {
    // Plain-text form: values are not XML-escaped, though a JSON Payload description still
    // triggers JSON escaping.
    return replaceVariables(dataProcessor, dataProcess, recordHash, messageContent, description, false);
  }
  
  /**
   * Replaces variables in a string with their values.
   * 
   * @param dataProcessor
   * @param dataProcess
   * @param recordHash
   * @param messageContent
   * @param description
   * @param xmlEncode - if the value should be xml encoded
   * @return String
   */
  protected String replaceVariables(DataProcessor dataProcessor, DataProcess dataProcess, HashMap<String, String> recordHash, String messageContent, String description, boolean xmlEncode)
  {
    // Returns the input unchanged when there is nothing to substitute or nothing to substitute
    // into; a null messageContent stays null. An empty but non-null recordHash still proceeds.
    if ((recordHash == null && dataProcess.getDataParamsList().size() == 0) || messageContent == null)
      return messageContent;
    
    String hashKey;
    String returnContent = messageContent;
    String hashValue;
    
    //1st: add the runtime variables
    for (Map.Entry<String, String> entry : dataProcess.getDataParamsList().entrySet())
    {
      // Runtime parameters are applied before record values, so a placeholder found in both is
      // filled from the runtime parameter and the record pass then finds nothing left to replace.
      hashKey = dataProcess.buildReplaceValue(entry.getKey());
      // A null value would make String.replace throw, so it is treated as empty and the
      // placeholder is simply removed.
      hashValue = entry.getValue() == null ? "" : entry.getValue();
      
      // The caller chooses escaping: xmlEncode gives XML entity escaping, for example a<b becomes
      // a&lt;b, while the exact description JSON Payload, used by getJsonContent, triggers JSON
      // string escaping. The description therefore acts as a switch as well as a label.
      if (xmlEncode)
        hashValue = StringEscapeUtils.escapeXml(hashValue);
      else if (description != null && description.equalsIgnoreCase("JSON Payload"))
        hashValue = HttpConn.escapeJsonString(hashValue);
         
      // Each placeholder is tried as built, upper-cased and lower-cased; if the built form were
      // {Foo}, the content could use {Foo}, {FOO} or {foo}, but {fOO} would be left untouched.
      returnContent = returnContent.replace(hashKey, hashValue);
      returnContent = returnContent.replace(hashKey.toUpperCase(), hashValue);
      returnContent = returnContent.replace(hashKey.toLowerCase(), hashValue);
    }
    
    //2nd: add the rego module specific variables
    if (recordHash != null)
    {
      for (Map.Entry<String, String> entry : recordHash.entrySet())
      {
        // Entries with a null key are skipped, since buildReplaceValue and replace would have
        // nothing to match.
        if (entry.getKey() != null) 
        {
          //don't need to create single braces here
          hashKey = dataProcess.buildReplaceValue(entry.getKey());
          hashValue = entry.getValue() == null ? "" : entry.getValue();
        
          //if this has an _XML suffix then don't stringescape it: the caller wants an xml node instead of the xml string
          if (xmlEncode && !hashKey.toUpperCase().endsWith("_XML}"))
            hashValue = StringEscapeUtils.escapeXml(hashValue);
          else if (description != null && description.equalsIgnoreCase("JSON Payload") && !hashKey.toUpperCase().endsWith("_JSON}"))
        	hashValue = HttpConn.escapeJsonString(hashValue);
        
          returnContent = returnContent.replace(hashKey, hashValue);
          returnContent = returnContent.replace(hashKey.toUpperCase(), hashValue);
          returnContent = returnContent.replace(hashKey.toLowerCase(), hashValue);
        }
      }
    }

    // Echoes the substituted text, labelled with description, only when the processor's debug
    // level is exactly 3.
    if (dataProcessor.getDebugLevel() == 3)
      dataProcessor.println(description + ": " + returnContent);

    return returnContent;
  }
  
  /**
   * <b>getParameterIgnoreCase()</b> Checks for parameter match irrelevant of the case of the parameter name
   * <br><b>expects:</b> String (parameter name), HashMap(<String, String) (recordHash).
   * @param <b>String</b>
   * @param <b>HashMap(<String, String)</b>
   * @return <b>String</b>
   */
  protected String getParameterIgnoreCase(String parameterName, HashMap<String, String> recordHash)
  {
    // Tries the name as given, then all lower case, then all upper case; a key stored as Foo is
    // not found when asked for fOO. recordHash must be non-null, and a key mapped to null returns
    // null just like a missing one.
    if (recordHash.containsKey(parameterName))
      return recordHash.get(parameterName); 
    else if (recordHash.containsKey(parameterName.toLowerCase()))
      return recordHash.get(parameterName.toLowerCase()); 
    else if (recordHash.containsKey(parameterName.toUpperCase()))
      return recordHash.get(parameterName.toUpperCase()); 
    else 
      return null;
  }
  
  /**
   * <b>propertiesToMap()</b> Parses a set of properties delimited by a token: name/value properties&lt;delimiter&gt;newline 
   * <br><b>expects:</b> String description, String properties.
   * @param <b>String</b>
   * @param <b>String</b>
   * @return <b>HashMap<String,String></b>
   */
  protected HashMap<String, String> propertiesToMap(String propertyDescription, String propertiesString) 
  {
    // Always returns a map, empty for null or empty input.
    HashMap<String, String> propertyHashMap = new HashMap<String, String>();
    
    if (propertiesString == null || propertiesString.length() == 0)
      return propertyHashMap;

    //split the properties in to individual rows
    String[] propertyLines = propertiesString.split("~\\|~");
    
    // Pairs are separated by ~|~ and name from value by ~=~; for example a~=~1~|~b~=~2 gives a
    // mapped to 1 and b mapped to 2, and a duplicate name keeps its last value.
    for (String propertyLine : propertyLines) 
    {
      // There is no split limit, so a value containing ~=~ gives three parts and is rejected.
      // Because split drops trailing empty strings, a~=~ with no value yields one part and is also
      // rejected.
      String[] propertyKeyValuePair = propertyLine.split("~=~");
      
      if (propertyKeyValuePair.length != 2)
        throw new IllegalArgumentException("Unable to parse the properties (" + propertyDescription + "). The value must contain a separator: " + propertyLine);

      propertyHashMap.put(propertyKeyValuePair[0].trim(), propertyKeyValuePair[1].trim());    
    }
      
    return propertyHashMap;
  }
  
  /**
   * <b>prepareQuery()</b> Returns prepared statement
   * <br><b>expects:</b> DataProcessor.
   * @param <b>DataProcessor</b>
   * @return <b>DBNamedPreparedStatement</b>
   */
  protected DBNamedPreparedStatement prepareQuery(DataProcessor dataProcessor, DataProcess dataProcess) throws DataProcessorException
  {
	//only prepate the sql once at runtime  
    if (this.getPreparedStatement() != null)
      return getPreparedStatement();
    
    // The table token is replaced only on the first call; later calls return the cached statement
    // even if the table parameter has since changed.
    String sql = getSQLTextWithTableTokenReplace(dataProcessor, dataProcess); 
    
    try
    {
      // Logs the final SQL, after token replacement, at debug level 2.
      dataProcessor.println("SQL: " + sql, 2);
	  DBNamedPreparedStatement pSQL = dataProcessor.getDBConnection().prepareNamedStatement(sql);
	  // Caching the statement here is what lets later calls reuse it and close() release it.
	  setPreparedStatement(pSQL);
	  
	  return pSQL;
	}
	catch (Exception e)
	{
	  // The message ends with the SQL after token replacement, which shows the table name actually
	  // used.
	  throw new DataProcessorException("Unable to prepare the query: " + getName() + ". " + e.getMessage() + " --" + sql, e);
	}
  }
  
  /**
   * <b>getSQLTextWithTableTokenReplace()</b> Replaces the table name token (if present) with the tablename value.
   */
  protected String getSQLTextWithTableTokenReplace(DataProcessor dataProcessor, DataProcess dataProcess) 
  {
	  // The SQL text must be non-null here, since contains is called on it directly.
	  String sql = getSQLText();
	  
	  if (sql.contains(tableReplaceToken))
	  {
  		String tableNameValue = getTableNameParameterValue(dataProcessor, dataProcess);
  		
  		// With no matching runtime parameter the token is left in the SQL as is.
  		if (tableNameValue != null)
  			sql = sql.replace(tableReplaceToken, tableNameValue);
  	  }
	  
	  return sql;
  }
  
  /**
   * <b>getTableNameParameterValue()</b> Gets the tablename parameter (if any) for replacement.
   */
  protected String getTableNameParameterValue(DataProcessor dataProcessor, DataProcess dataProcess) 
  {
    // Returns the value of the first runtime parameter whose built placeholder equals the token
    // ignoring case, or null when none matches.
    for (Map.Entry<String, String> entry : dataProcess.getDataParamsList().entrySet())
    {  
        
      String hashKey = dataProcess.buildReplaceValue(entry.getKey());
  		
      if (hashKey.equalsIgnoreCase(tableReplaceToken))
  	     return entry.getValue();
    }
  	
    return null;
  }
  
  /**
   * <b>buildBreakOnConditionValue()</b> run time validation for break on condition attribute 
   * <br><b>expects:</b> DataProcessor, DataProcess, HashMap<String, String> (available in all actions)
   * @param <b>DataProcessor</b>
   * @param <b>DataProcess</b>
   * @param <b>HashMap<String, String></b>
   * @return <b>boolean</b>
   */
  protected boolean buildBreakOnConditionValue(DataProcessor dataProcessor, DataProcess dataProcess, HashMap<String, String> recordHash)
  {
    // Sets breakOnConditionBool and returns the same value. Only true or 1, in any case, give
    // true, so null, other text or a placeholder left unreplaced all mean the action does not
    // break.
    String breakOnCondition = replaceVariables(dataProcessor, dataProcess, recordHash, getBreakOnCondition(), "Break On Condition");
    
    if (breakOnCondition == null)
    {
      setBreakOnConditionBool(false);
      return false;    
    }
    else if (breakOnCondition.equalsIgnoreCase("true") || breakOnCondition.equalsIgnoreCase("1"))
    {
      setBreakOnConditionBool(true);
      return true;
    }
    else
    {
      setBreakOnConditionBool(false);
      return false;
    }
  }
  
  /**
   * <b>buildFilePath()</b> run time process for building the file path
   * <br><b>expects:</b> DataProcessor, DataProcess, HashMap<String, String> (available in all actions)
   * @param <b>DataProcessor</b>
   * @param <b>DataProcess</b>
   * @param <b>HashMap<String, String></b>
   * @return <b>String</b>
   */
  protected String buildFilePath(DataProcessor dataProcessor, DataProcess dataProcess, HashMap<String, String> recordHash) throws DataProcessorException
  {
    // The configured path already ends with a separator because of setFilePath; variables are
    // replaced in it, and a null path stays null.
    String filePath = replaceVariables(dataProcessor, dataProcess, recordHash, getFilePath(), "Build File Path");
    
    return filePath;
  }
  
  /**
   * <b>getFileDir()</b> Method
   * <br><b>expects:</b> String
   * @param <b>String</b>
   * @return <b>File</b>
   */
  protected File getFileDir(String filePath) throws DataProcessorException
  {
    // Only checks that the path exists; it may name a file as well as a directory.
    File fileDir = new File(filePath);
    
    if (!fileDir.exists())
      throw new DataProcessorException("This file path does not exist: " + filePath);
    
    return fileDir;
  }
  
  /**
   * <b>buildFilePrefix()</b> run time process for building the file prefix
   * <br><b>expects:</b> String (replacement value), HashMap<String, String> (available in all actions)
   * @param <b>String</b>
   * @param <b>HashMap<String, String></b>
   * @return <b>String</b>
   */
  protected String buildFilePrefix(DataProcessor dataProcessor, DataProcess dataProcess, HashMap<String, String> recordHash) throws DataProcessorException
  {
    // Variables are replaced in the configured file name first, then the date stamp is appended;
    // for example a name out_ with pattern HHmm at 09:05 gives out_0905.
    String filePrefix = replaceVariables(dataProcessor, dataProcess, recordHash, this.getFileName(), "Build File Prefix");  
    
    // The stamp is taken from the current clock at the moment of each call, so two calls can
    // produce different prefixes.
    if (getFileDateStamp() != null)
    {
      try
      {
        filePrefix = filePrefix.concat(getFileDateStamp().format(new Date()));
      }
      catch (IllegalArgumentException e)
      {
        throw new DataProcessorException("Illegal file date stamp format specified : " + getFileDateStamp());
      }
    }
    
    return filePrefix;
  }
  
  /**
   * <b>buildExecuteIf()</b> run time validation to only run the action if the execute if will evaluate to true
   * <br><b>expects:</b> DataProcessor, DataProcess, HashMap<String, String> (available in all actions)
   * @param <b>DataProcessor</b>
   * @param <b>DataProcess</b>
   * @param <b>HashMap<String, String></b>
   * @return <b>boolean</b>
   */
  protected boolean buildExecuteIf(DataProcessor dataProcessor, DataProcess dataProcess, HashMap<String, String> recordHash)
  {
    // Defaults to running: only a substituted value of false or 0, in any case, skips the action,
    // while empty, other text or an unreplaced placeholder all run it. This is the reverse of
    // buildBreakOnConditionValue, which needs an explicit true.
    if (getExecuteIf() != null && getExecuteIf().length() > 0)
    {
      String executeIf = replaceVariables(dataProcessor, dataProcess, recordHash, this.getExecuteIf(), "Execute If");
    
      if (executeIf != null && (executeIf.equalsIgnoreCase("false") || executeIf.equalsIgnoreCase("0")))
        return false;
      else
        return true;
    }
    //set the execute if value to true even if it is empty. it doesn't hurt and will keep things simple
    else
      return true;
  }
  
  /**
   * <b>getHttpVerb()</b> Returns the HttpVerb enum from the http verb value
   * <br><b>expects:</b> String httpVerb
   * <br><b>throws:</b> WSException, IllegalArgumentException
   * @param <b>String</b>
   * @throws WSException
   */
  protected HttpRequest.HttpVerb getHttpVerb(DataProcessor dataProcessor, DataProcess dataProcess, HashMap<String, String> recordHash) throws WSException
  {
    // The verb may itself be a variable; after substitution it must match one of
    // HttpRequest.httpVerbs ignoring case, so post passes because it is upper-cased for the check.
    String httpVerbString = replaceVariables(dataProcessor, dataProcess, recordHash, this.getHttpVerb(), "Http Verb");

    // Throws IllegalArgumentException for a null, empty or unknown verb instead of the declared
    // WSException.
    if (httpVerbString == null || httpVerbString.length() == 0 || !Arrays.asList(HttpRequest.httpVerbs).contains(httpVerbString.toUpperCase()))
      throw new IllegalArgumentException("The Http Verb contains an illegal value: " + httpVerbString + ".");

    return HttpConn.getHttpVerbFromString(httpVerbString);
  }
  
  /**
   * <b>getJsonContent()</b> Sets the json request content based on the http payload of the action
   * <br><b>expects:</b> String
   * <br><b>throws:</b> WSParseException
   * @param <b>String</b>
   * @throws WSParseException
   */
  protected JsonNode getJsonContent(DataProcessor dataProcessor, DataProcess dataProcess, String jsonString, HashMap<String, String> recordHash, Result result, HttpRequest.HttpVerb httpVerb) throws WSParseException, DataProcessorException, SQLException
  {
    // The JSON Payload label makes replaceVariables JSON-escape inserted values, so a value
    // containing a quote stays inside its string; record keys ending in _JSON are inserted raw.
    String httpPayloadString = replaceVariables(dataProcessor, dataProcess, recordHash, jsonString, "JSON Payload");
    
    // An empty or null payload means no body: null is returned and result is left untouched.
    if (httpPayloadString == null || httpPayloadString.length() == 0)
      return null;

    ObjectNode jsonRequest = null;
    
    try
    {
      jsonRequest = HttpConn.getObjectNodeFromString(httpPayloadString);

      //replace the null values in the json request
      HttpConn.replaceNullValues(jsonRequest);

      // The request string is recorded after null values are replaced, so it matches the node
      // returned to the caller.
      result.setHttpRequestString(HttpConn.getStringFromJsonNode(jsonRequest));
     
      return jsonRequest;
    }
    catch (WSParseException e)
    {
      // On a parse failure the result is marked as a failure with one error record before
      // rethrowing, so a caller that catches the exception still finds the failure recorded on
      // result.
      result.setHttpRequestString(e.getMessageString());  
      result.setErrorRecords(1);
      result.setStatus(Result.ResultStatus.FAILURE);
      result.setDescription("Unable to parse the HTTP payload as json");
      throw e; 
    }
  }
  
  /**
   * <b>getXmlContent()</b> Sets the xml request content based on the http payload of the action
   * <br><b>expects:</b> String
   * <br><b>throws:</b> XmlFileException
   * @param <b>String</b>
   * @throws WSParseException, XmlFileException
   */
  protected XmlFile getXmlContent(DataProcessor dataProcessor, DataProcess dataProcess, String xmlString, HashMap<String, String> recordHash, Result result, HttpRequest.HttpVerb httpVerb) throws WSParseException, XmlFileException
  {
    // Uses buildXmlRequest, which XML-escapes inserted values and applies the optional XSLT; an
    // empty or null template yields null.
    XmlFile xmlRequest = buildXmlRequest(dataProcessor, dataProcess, xmlString, recordHash, "XML Payload");
    
    if (xmlRequest == null)
      return null;
    
    try
    {
      if (xmlRequest != null)
      {
        // The request text is recorded before the root check so that even a document with no root
        // element leaves a trace on result.
        result.setHttpRequestString(xmlRequest.xmlToString());
        
        // A document without a root element is reported as a parse failure.
        if (xmlRequest.getDocumentElement() == null)
          throw new WSParseException("The HTTP request is null", null, "The HTTP request is null");
      }

      return xmlRequest;
    }
    catch (WSParseException e)
    {
      // Both failure kinds mark result as a failure with one error record and rethrow the original
      // exception; only a parse failure replaces the stored request string.
      result.setHttpRequestString(e.getMessageString());  
      result.setErrorRecords(1);
      result.setStatus(Result.ResultStatus.FAILURE);
      result.setDescription("Unable to parse the Http payload as xml");
      throw e; 
    }
    catch (XmlFileException e)
    {
      result.setErrorRecords(1);
      result.setStatus(Result.ResultStatus.FAILURE);
      result.setDescription(dataProcessor.cleanExceptionMessage(e));
      throw e;
    }
  }
  
  /**
   * <b>buildXmlRequest()</b> Returns the xml request, transformed with the xslt when enabled
   * <br><b>expects:</b> DataProcessor, DataProcess, String, HashMap<String, String>, String
   * <br><b>throws:</b> WSParseException, XmlFileException
   * @param <b>DataProcessor</b>
   * @param <b>DataProcess</b>
   * @param <b>String</b>
   * @param <b>HashMap<String, String></b>
   * @param <b>String</b>
   * @throws WSParseException, XmlFileException
   */
  protected XmlFile buildXmlRequest(DataProcessor dataProcessor, DataProcess dataProcess, String xmlTemplate, HashMap<String, String> recordHash, String varReplacementMessage) throws WSParseException, XmlFileException
  {
	if (xmlTemplate == null || xmlTemplate.length() == 0)
      return null;
	
    // The template is filled with XML-escaped values, except record keys ending in _XML, and the
    // caller's label is used in the debug echo.
    String xogTemplateString = replaceVariables(dataProcessor, dataProcess, recordHash, xmlTemplate, varReplacementMessage, true);
    // Parsing happens after substitution, so a value that breaks the XML surfaces here as an
    // exception.
    XmlFile xogRequest = HttpConn.getXmlFileFromString(xogTemplateString);
    
    //transform with xslt dependent on action setting
    if (getApplyXslt())
      if (getXsltTemplate() != null)
        xogRequest.applyXslt(buildXslt(dataProcessor, dataProcess, recordHash));
    
    // The document reflects the XSLT only when applyXslt is on and an XSLT template exists;
    // otherwise it is the substituted template alone.
    return xogRequest;
  }
  
  /**
   * <b>buildXslt()</b> Returns the XSLT template
   * <br><b>expects:</b> DataProcessor, DataProcess, HashMap<String, String>
   * <br><b>throws:</b> XmlFileException
   * @param <b>DataProcessor</b>
   * @param <b>DataProcess</b>
   * @param <b>HashMap<String, String></b>
   * @throws XmlFileException
   */
  protected String buildXslt(DataProcessor dataProcessor, DataProcess dataProcess, HashMap<String, String> recordHash) throws XmlFileException
  {
    try
    {
      // The stylesheet may contain variables too; they are XML-escaped because the stylesheet is
      // XML, and any failure is rethrown as XmlFileException.
      String xsltTemplate = replaceVariables(dataProcessor, dataProcess, recordHash, this.getXsltTemplate(), "XSLT Template", true);
      
      return xsltTemplate;
    }
    catch (Exception e)
    {
      throw new XmlFileException("Unable to transform xslt into an xml file. " + e.getMessage(), e);
    }
  }
  
  /**
   * <b>getFormUrlContent()</b> Builds the form data values from the form data string
   * <br><b>expects:</b> String
   * <br><b>throws:</b> IllegalArgumentException
   * @param <b>String</b>
   * @throws IllegalArgumentException
   */
  protected HashMap<String, String> getFormUrlContent(DataProcessor dataProcessor, DataProcess dataProcess, String formDataString, HashMap<String, String> recordHash, Result result, HttpRequest.HttpVerb httpVerb)
  {
    // Always returns a map, empty when the substituted form data is null.
    HashMap<String, String> formDataHash = new HashMap<String, String>();
    
    String httpFormData = replaceVariables(dataProcessor, dataProcess, recordHash, formDataString, "Http Form Data");
    // The substituted text is recorded as the request string before parsing, so it is kept even
    // when parsing then fails.
    result.setHttpRequestString(httpFormData); 
    
    if (httpFormData == null)
      return formDataHash;

    //strip the cr and lf characters. this allows for easier testing in DB management studio
    httpFormData = httpFormData.replace("\r", "").replace("\n", "");
    
    //split the form data into individual rows
    String[] httpHeaderLines = httpFormData.split(httpHeaderSeparator);
    
    // Format is name=value pieces separated by |, split only at the first =; for example a=1|b=x=y
    // gives a mapped to 1 and b mapped to x=y, and a repeated name keeps its last value.
    for (String httpHeaderLine : httpHeaderLines) 
    {
      String[] httpHeader = httpHeaderLine.split(httpHeaderKeyValueSeparator, 2);
      
      // An empty string yields one piece with no = and so throws; a trailing | is harmless because
      // split drops trailing empty strings.
      if (httpHeader.length != 2)
        throw new IllegalArgumentException("Unable to parse the Http For Data. The value must contain a separator: " + httpHeaderLine);

      formDataHash.put(httpHeader[0].trim(), httpHeader[1].trim());    
    }
    
    return formDataHash;
  }
  
  /**
   * <b>getFileLineSeparatorString()</b> Method
   * <br><b>expects:</b> None
   * @param <b>None</b>
   * @return <b>char[]</b>
   */
  protected char[] getFileLineSeparatorString()
  {
    // Any code other than 1, 2 or 3 leaves the builder empty and returns an empty array.
    StringBuilder sb = new StringBuilder();
    
    //1: LF, 2: CR, 3: CRLF
    switch (getFileLineSeparator())
    {
      case 1:  
        sb.append('\n');
        break;
      case 2:
        sb.append('\r');
        break;
      case 3:
        sb.append('\r');
        sb.append('\n');
        break;
    }
    
    return sb.toString().toCharArray();
  }
  
  /**
   * <b>getCharSet()</b> Method
   * <br><b>expects:</b> None
   * @param <b>None</b>
   * @return <b>Charset</b>
   * @throws DataProcessorException
   */
  protected Charset getCharSet() throws DataProcessorException
  {
    // The name must match exactly, upper case with underscores such as UTF_8; UTF-8 or utf_8 fall
    // through to the exception. A null encoding makes the string switch throw NullPointerException
    // instead.
    switch (getFileEncoding())
    {
      case "US_ASCII":
        return StandardCharsets.US_ASCII;
      case "UTF_8":
        return StandardCharsets.UTF_8;
      case "UTF_16":
        return StandardCharsets.UTF_16;
      case "UTF_16BE":
        return StandardCharsets.UTF_16BE;
      case "UTF_16LE":
        return StandardCharsets.UTF_16LE;
      case "ISO_8859_1":
        return StandardCharsets.ISO_8859_1;
    }
    
    throw new DataProcessorException("Illegal File Encoding: " + getFileEncoding());
  }
  
  /**
   * <b>buildHttpHeaders()</b> Sets the HttpHeader content based on the HttpHeaders property in the action
   * <br><b>expects:</b> String
   * <br><b>throws:</b> IllegalArgumentException
   * @param <b>String</b>
   * @throws IllegalArgumentException
   */
  protected void buildHttpHeaders(DataProcessor dataProcessor, DataProcess dataProcess, HttpRequest.HttpRequestBuilder httpRequestBuilder, HashMap<String, String> recordHash)
  {
    // Fails fast when there is no builder to receive headers.
    if (httpRequestBuilder == null)
      throw new IllegalArgumentException("Unable to add the HTTP headers. The HTTP Connection is null");

    // Header values may contain variables, for example a token held in a runtime parameter.
    String httpHeaders = replaceVariables(dataProcessor, dataProcess, recordHash, getHttpHeaders(), "Http Headers");
    
    // Only null means no headers; an empty string is not skipped and fails the separator check
    // below.
    if (httpHeaders == null)
      return;

    //strip the cr and lf characters. this allows for easier testing in DB management studio
    httpHeaders = httpHeaders.replace("\r", "").replace("\n", "");
    
    //split the headers into individual rows
    String[] httpHeaderLines = httpHeaders.split(httpHeaderSeparator);
    
    // Pieces are name=value separated by |, split only at the first =, so a value such as Basic
    // abc= keeps its trailing = characters.
    for (String httpHeaderLine : httpHeaderLines) 
    {
      String[] httpHeader = httpHeaderLine.split(httpHeaderKeyValueSeparator, 2);
      
      if (httpHeader.length != 2)
        throw new IllegalArgumentException("Unable to parse the Http Headers. The value must contain a separator: " + httpHeaderLine);

      // Name and value are trimmed, so spaces around | or = are ignored.
      httpRequestBuilder.addHeader(httpHeader[0].trim(), httpHeader[1].trim());    
    }
  }

  /**
   * <b>buildHttpParameters()</b> Sets the HttpParameter content based on the HttpParameters property in the action
   * <br><b>expects:</b> String
   * <br><b>throws:</b> IllegalArgumentException
   * @param <b>String</b>
   * @throws IllegalArgumentException
   */
  protected void buildHttpParameters(DataProcessor dataProcessor, DataProcess dataProcess, HttpRequest.HttpRequestBuilder httpRequestBuilder, HashMap<String, String> recordHash)
  {
    if (httpRequestBuilder == null)
      throw new IllegalArgumentException("Unable to add the HTTP parameters. The HTTP Request Builder is null");
    
    String httpParameters = replaceVariables(dataProcessor, dataProcess, recordHash, getHttpParameters(), "Http Parameters");
    
    // Unlike buildHttpHeaders, both null and an empty string mean no parameters.
    if (httpParameters == null || httpParameters.length() <= 0)
      return;

    //strip the cr and lf characters. this allows for easier testing in DB management studio
    httpParameters = httpParameters.replace("\r", "").replace("\n", "");
    // The split decides the form: with no | the whole text goes to addParameters as one string,
    // such as a=1&b=2. A trailing | still leaves one piece, so a=1| takes the single-string path
    // with the | included.
    String[] parameterArray = httpParameters.split(httpHeaderSeparator);
    
    //support either a quote string or multiple parameters
    if (parameterArray.length == 1)
    {
      try
      {
        httpRequestBuilder.addParameters(httpParameters);
      }
      catch (Exception e)
      {
        throw new IllegalArgumentException("Unable to add the HTTP parameters. " + e.getMessage(), e);
      }
    }
    else
    {
      for (String parameter : parameterArray) 
      {
        String[] param = parameter.split(httpHeaderKeyValueSeparator, 2);

        if (param.length != 2)
          throw new IllegalArgumentException("Unable to parse the Http Parameters. The value must contain a separator: " + parameter);

        try
        {
          // Each pair is trimmed and added separately; builder failures are rethrown as
          // IllegalArgumentException carrying the cause.
          httpRequestBuilder.addParameter(param[0].trim(), param[1].trim());  
        }
        catch (Exception e)
        {
          throw new IllegalArgumentException("Unable to add the HTTP parameters. " + e.getMessage(), e);
        }
      }
    }
  }
  
  /**
   * <b>saveConnectionParams()</b> Saves updated connection parameters. This is currently only applicable to <b>oauth</b> connection parameters
   * <br><b>expects:</b> DataProcessor, DataProcess, HttpConn
   * <br><b>throws:</b> DataProcessorException, SQLException
   * @param <b>DataProcessor</b>
   * @param <b>HttpConn</b>
   * @throws DataProcessorException, SQLException
   */
  void saveConnectionParams(DataProcessor dataProcessor, DataProcess dataProcess, HttpConn httpConn) throws DataProcessorException, SQLException
  {
	// Uses the log printer's connection; when it has none, nothing is saved.
	Connection dbConn = dataProcessor.getLogPrinter().getDBConn();
	if (dbConn == null)
      return;
    
    //only save for outh connections
    if (httpConn == null || !(httpConn instanceof HttpConnOAuth))
      return;
    
    PreparedStatement pSQL = null;
    
    try
    {
      // Both tokens are encrypted with the default string encrypter instance before they are
      // stored.
      StringEncrypter ootbStringEncrypter = StringEncrypter.getDefaultInstance();
      String tokenE = ootbStringEncrypter.encrypt(httpConn.getToken());
      String refreshTokenE = ootbStringEncrypter.encrypt(httpConn.getRefreshToken());
      // The masked placeholder fills parameters 1 and 3 next to the encrypted tokens in 2 and 4;
      // the meaning of each position is fixed by the updateConnectionParameters query text, so a
      // change there must keep this order.
      String placeholder = "***************";

      pSQL = dbConn.prepareStatement(dataProcessor.getQueryText("updateConnectionParameters"));
      pSQL.setString(1, placeholder);
      pSQL.setString(2, tokenE);
      pSQL.setString(3, placeholder);
      pSQL.setString(4, refreshTokenE);
      // Parameters 5 to 7 carry the current date, the processor's user ID and the connection's ID.
      pSQL.setDate(5, new java.sql.Date(new java.util.Date().getTime()));
      pSQL.setLong(6, dataProcessor.getClarityUserID());
      pSQL.setString(7, httpConn.getConnectionID());
      pSQL.executeUpdate();  
    }
    catch (StringEncrypter.EncryptionException ee)
    {
      throw new DataProcessorException("Unable to encrypt the connection parameters to save back to the Connection Manager: " + ee.getMessage(), ee);
    }
    catch (SQLException se)
    {
      throw new DataProcessorException("Unable to write the connection parameters to save back to the Connection Manager: " + se.getMessage(), se);
    }
    finally 
    {
      // The statement is closed on both success and failure; the connection itself stays open.
      if (pSQL != null)
        pSQL.close();
    }
  }

  /**
   * <b>sendNotification()</b> Sends a notification email
   * <br><b>expects:</b> DataProcessor, Result, Boolean (if this is an exception)
   * <br><b>throws:</b> DataProcessorException
   * @param <b>DataProcessor</b>
   * @param <b>Result</b>
   * @param <b>Boolean</b>
   * @throws DataProcessorException
   */
  public void sendNotification(DataProcessor dataProcessor, DataProcess dataProcess, Result result, boolean isException) throws DataProcessorException
  {
    try
    {
      // Nothing is sent unless notifications are switched on for this action.
      if (!getSendNotification())
        return;

      //0 and 1: always, 2: on error, 3: on exception, 4: on error or exception, anything else: never
      if (getNotifyWhen() == 0 || getNotifyWhen() == 1)
        //do nothing
      ;
      else if (getNotifyWhen() == 2)
      {
        //not an error
        if (!result.getIsError())
          return;
      }
      else if (getNotifyWhen() == 3)
      {
        //not an exception
        if (!isException)
          return;
      }
      else if (getNotifyWhen() == 4)
      {
        //not an exception and not an error
        if (!result.getIsError() && !isException)
          return;
      }
      else
        return;
      
      // Additional addresses may contain runtime variables; no record values are available here,
      // so recordHash is null.
      String additionalEmailAddresses = replaceVariables(dataProcessor, dataProcess, null, getAdditionalRecipients(), "Additional Email Addresses");
      // Recipients configured on this action's record are merged with the additional addresses;
      // being a set, the list holds each address once, including the initiator if already present.
      HashSet<String> emailList = dataProcessor.getNotificationEmails(objectName, getID(), notificationToAttribute, notificationGroupAttribute, additionalEmailAddresses);
      
      if (getIncludeInitiatorInEmail())
        emailList.add(dataProcessor.getClarityUserEmail());

      //don't bother sending an email if their are no recipients
      if (emailList.size() == 0)
        return;
      
      // The subject names both the process and the action, so the same template serves every
      // action.
      String emailSubject = "Data Process: " + dataProcess.getName() + " Action: " + getName();
      String actionResult = null;
      
      // An exception takes precedence over the status; a status outside the three checked leaves
      // actionResult null, and the body then shows null as the result.
      if (isException)
        actionResult = "Critcal process failure";
      else if (result.getStatus().equals(Result.ResultStatus.SUCCESS))
        actionResult = "Success";
      else if (result.getStatus().equals(Result.ResultStatus.WARNING))
        actionResult = "Warning";
      else if (result.getStatus().equals(Result.ResultStatus.FAILURE))
        actionResult = "Error";
      
	  dataProcessor.sendEmail(emailList, emailSubject, getEmailBody(dataProcessor, dataProcess, actionResult, result.getDescription(), result.getElapsedMillis()), null);
    }
    catch (Exception e)
    {
      // Any failure, whether gathering recipients, building the body or sending, is wrapped as
      // DataProcessorException with the cause.
      throw new DataProcessorException("Unable to send notification email. " + e.getMessage(), e);
    }
  }
  
  /**
   * <b>saveResults()</b> Persists the action results
   * <br><b>expects:</b> DataProcessor, Result object
   * @param <b>DataProcessor</b>
   * @param <b>Result object</b>
   * @throws SQLException
   */
  public void saveResults(DataProcessor dataProcessor, Result result) throws SQLException
  {  
    PreparedStatement pSQL = null;
       
    try 
    {
      // Only FAILURE is saved as an error; WARNING and SUCCESS both save 0.
      boolean isError = result.getStatus().equals(Result.ResultStatus.FAILURE);
      int IsErrorInt = isError ? 1 : 0;
 
      // The statement is supplied by the processor, which keeps ownership, so it is not closed
      // here.
      pSQL = dataProcessor.getActionResultUpdate();
      // Bind order must match the processor's action-result update: process instance ID, current
      // timestamp, elapsed milliseconds, error flag, description, then this action's ID.
      pSQL.setLong(1, dataProcessor.getProcessInstanceID());
      pSQL.setTimestamp(2, new Timestamp(new java.util.Date().getTime())); 
      pSQL.setLong(3, result.getElapsedMillis());
      pSQL.setInt(4, IsErrorInt);
      pSQL.setString(5, result.getDescription());  
      pSQL.setLong(6, this.getID());  
      pSQL.executeUpdate();  
    }
    catch (SQLException e) 
    {
      // Rethrown as SQLException with added context, keeping the original as the cause.
      throw new SQLException("Unable to save the action results. " + e.getMessage(), e);
    }
  }
  
  /**
   * <b>commit()</b> Commits data process. The commit attribute causes a data action to commit even if this is a isolated transaction
   * <br><b>expects:</b> DataProcessor
   * @param <b>DataProcessor</b>
   * @throws SQLException
   */
  protected void commit(DataProcessor dataProcessor) throws SQLException
  {
    // Commits through the processor only when this action's commit flag is set; otherwise the work
    // stays in the open transaction.
    if (getCommit()) 
      dataProcessor.commit();
  } 
  
  /**
   * <b>getDataActionCount()</b> Gets the number of child actions.
   * <br><b>expects:</b> None.
   * @return <b>int</b>
   */
  public int getDataActionCount() 
  {
    // Counts direct children only, creating the empty list on first access.
    return getDataActionList().size();
  }
  
  /**
   * <b>addDataAction()</b> Adds a data action to the data action list
   * <br><b>expects:</b> DataAction.
   * @param <b>DataAction</b>
   */
  public void addDataAction(DataAction dataAction) 
  {
    // Children are stored under their code, which is the key getDataAction looks up.
    getDataActionList().put(dataAction.getCode(), dataAction);
  }

  /**
   * <b>getDataAction()</b> Gets the dataAction for the specified code. If recurse is enabled, it will check children and grandchildren to find the match.
   * <br><b>expects:</b> String dataActionCode, then Boolean recurse.
   * @param <b>String</b>
   * @param <b>Boolean</b>
   * @return DataAction.
   */
  public DataAction getDataAction(String dataActionCode, boolean recurse)
  {
    // With recurse, searches this action and its whole subtree depth-first; without it, checks
    // this action and then its direct children only.
    if (recurse)
      return getDataActionRecursively(this, dataActionCode);
    else
    {
      if (this.getCode().equals(dataActionCode))
        return this;
      else
        return getDataActionList().get(dataActionCode);
    }
  }
  
  /**
   * <b>getDataActionRecursively()</b> Recursively gets the dataAction for the specified code.
   * <br><b>expects:</b> DataAction dataAction (the current dataAction), String dataActionCode (the code we are looking for).
   * @param <b>DataAction</b>
   * @param <b>String</b>
   * @return DataAction.
   */
  private DataAction getDataActionRecursively(DataAction dataAction, String dataActionCode)
  {
     // Depth-first search that returns the first match found while walking children in the list's
     // iteration order, or null when nothing in the subtree matches.
     if (dataAction.getCode().equals(dataActionCode))
       return dataAction;
     else
     {
       //loop through the child dataAction sections
       for (DataAction childDataAction : dataAction.getDataActionList().values())
       {
         DataAction prospect = getDataActionRecursively(childDataAction, dataActionCode); 
          
         if (prospect != null && prospect.getCode().equals(dataActionCode))
           return prospect;
         else
           getDataActionRecursively(childDataAction, dataActionCode);
       }
    } 
     
    return null;
  }
  
  /**
   * <b>printActionList()</b> Prints the list of actions in the order they processed. 
   * <br><b>expects:</b> DataProcessor.
   * @param <b>DataProcessor</b>
   */
  public void printActionList(DataProcessor dataProcessor)
  {
    // Prints this action's own line, then every descendant through printActionsRecursively.
    dataProcessor.println("Action: " + this.getName() + " (" + this.getCode() + "). Type: " + this.getActionType() + ". Level: " + this.getActionLevel() + ". Child Count: " + getDataActionCount());
    printActionsRecursively(dataProcessor, this);
  } 

  /**
   * <b>printActionsRecursively()</b> Loops through the action list recursively printing the actions
   * <br><b>expects:</b> DataProcessor, DataAction dataAction (the current dataAction).
   * @param <b>DataProcessor</b>
   * @param <b>DataAction</b>
   */
  private void printActionsRecursively(DataProcessor dataProcessor, DataAction parentDataAction)
  {
	// Stops the recursion when an action has no child list.
	if (parentDataAction.getDataActionList() == null)
	  return;
     
	//loop through the child dataAction sections
	for (DataAction childDataAction : parentDataAction.getDataActionList().values())
	{
	  //indent by the action level
	  String indentPrefix = StringUtils.repeat("--", childDataAction.getActionLevel() - 1);
	  // Each child is indented by two dashes per level above 1, so a level 3 child prints as ---->
	  // Action; level 1 or below gets no dashes because repeat returns an empty string for counts
	  // of zero or less.
	  dataProcessor.println(indentPrefix + "> Action: " + childDataAction.getName() + " (" + childDataAction.getCode() + "). Type: " + childDataAction.getActionType() + ". Level: " + childDataAction.getActionLevel() + ". Child Count: " + childDataAction.getDataActionCount());
	  printActionsRecursively(dataProcessor, childDataAction);
	}
  }
  
  /**
   * <b>getEmailBody()</b> Builds the email body for notification emails
   * <br><b>expects:</b> String actionResult, String errorMessage, long elapsedTime
   * @param <b>String</b>
   * @param <b>String</b>
   * @param <b>long</b>
   * @return <b>String</b> mail report (email body)
   * @throws XmlFileException
   */
  private String getEmailBody(DataProcessor dataProcessor, DataProcess dataProcess, String actionResult, String errorMessage, long elapsedTime) throws XmlFileException
  {
	// The error line is added only when a message exists; otherwise nothing appears between the
	// elapsed time and the instance ID.
	String finalErrorMessage = errorMessage == null ? "" : "<br><b>Error Message:</b> " + errorMessage + "</br>"; 
    
	// The HTML is built by plain concatenation with no escaping, so names, URL and message appear
	// verbatim; the ${subject} and ${entryUrl} placeholders are not filled in this method.
	String emailBody =
			  "<html xmlns=\"http://www.w3.org/1999/xhtml\">\r\n"
			+ "  <head>\r\n"
			+ "    <title>${subject}</title>\r\n"
			+ "  </head>\r\n"
			+ "  <body>\r\n"
			+ "    <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"height:100%;width:100%; top: 5; bottom: 0; left: 0; right: 0; border: 15px; font-family: Calibri; font-size: 15px;\">\r\n"
			+ "      <tr bgcolor=\"#3f6fcc\" style=\"height: 8px; background: #3f6fcc;\">\r\n"
			+ "        <td style=\"font-size: 1px; line-height: 1px;\"></td>\r\n"
			+ "        <td style=\"font-size: 1px; line-height: 1px;\"></td>\r\n"
			+ "        <td style=\"font-size: 1px; line-height: 1px;\"></td>\r\n"
			+ "      </tr>\r\n"
			+ "      <tr bgcolor=\"#3f6fcc\" style=\"height: 45px; background: #3f6fcc;\">\r\n"
			+ "        <td style=\"width: 10%;\"></td>\r\n"
			+ "        <td style=\"width: 600px;\">\r\n"
			+ "          <img alt=\"ca_logo\" src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAKAAAAAfCAYAAABgU8aNAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyhpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMTQ1IDc5LjE2MzQ5OSwgMjAxOC8wOC8xMy0xNjo0MDoyMiAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIDIwMTkgKE1hY2ludG9zaCkiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6RTZCRTRBRkRENTU0MTFFOEJDRkVFNkQxRDkyNDc4RkEiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6RTZCRTRBRkVENTU0MTFFOEJDRkVFNkQxRDkyNDc4RkEiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDpFNkJFNEFGQkQ1NTQxMUU4QkNGRUU2RDFEOTI0NzhGQSIgc3RSZWY6ZG9jdW1lbnRJRD0ieG1wLmRpZDpFNkJFNEFGQ0Q1NTQxMUU4QkNGRUU2RDFEOTI0NzhGQSIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/Pjc4tusAAAp1SURBVHja7FwJbFZFEH5tf6BQqQWLFFGwVdHSA8QDBdSCKEIUL6JRouKNB4pEgybeF6hRjIqiBlE8oqKA9UJRTtEKAgLVcgmIrRwVqZRSS2l/Z/VbMw6z771subY7SRO+kzTjO0kzvpM04ztJM76TNOM7STO+kzTjO0kzvpM04ztJM76TNOM7STO+kzTjO0kzvpM04ztJM76TNOM7STO+kzTjO0kzvpM04ztJM76TNOM7STO+kzTjO0kzvpM04ztJM76TNOM7STO+kzTjO0kzvpM04ztJM76TNOM7STO+kzTjO0kzvpM04ztJM76TNOM7STO+kzTjO0kzvpM04ztJM76TNOM7STO+kzTjO0kzvpM04ztJM76TNOM7STO+kzTjO0kzvpM04ztJM76TNOM7STO+kzTjO0kzvpM04ztJM76TNOM7STO+kzTjO0kzvpM04ztJM76TNOM7STO+kzTjO0kzvpM04ztJM76TNOM7STO+kzTjO0kzvpM04ztJM76TNOM7STO+kzTjO0kzvpM04ztJM76TNOM7STO+kzTjO0kzvpM04ztJM76TNOM7STO+kzTjO0kzvpM04ztJM76TNOM7STO+kzTjO0kzvpM04ztJM76TNOM7STO+kzTjO0kzvpM04ztJM76TNOM7STO+kzTjO0kzvpM04ztJM76TNOM7STO+k7ShO9kZtwnewEd/JTyhZXsJJjWFMxBvnK64hyBUTLsfYZDExIuTbyBKHIDR+hCaGI5ZKBa1shTrTChSuIzjLEBY7WyZpJh1LmEr4XPDnEcY45PGVGE9TQirCd8J5QGCGJ4bXkjuAUXJC9j/X8KH7bKOplgx2Ql/NfBrzzCf4R2Girb+BhP4W298nltGczdLXkmgVyCYsERFNdzH/Ge5egzUZ4HKGWsL4CEMALlevYW0XmuxfIMm8i3E1YT5hPmJkG8/Mo55EG9tRAGVPUkQmYTHiO8DMhmfAjYYn4/RLpviKsJbzHvmGOLr6ccA/hVMK1lPurSXkZxkcFQOCX0e5BQlc2OpGQoO71hF2EfoQVhN8JPxLWIL/R3u8R1qtMGiLGHxFeTBiv+f0gYRajfUYYSRgnvfcJPPghwmOEVMI2gpihztc8dFVLD0+EVYTORJo36bzJtvEkwimEnmp9hzHe9ULavoRqgkH5UjB/GXDzCUQS1hMeoF0e6/IMNNsVwjvCjcSNMqZGLyZvc7qugKcpAecUutMYy4iRag0lzSTXGZRZTluGs4QLwBNi90PImk6oT1iK9BpCN2IDjGEZVTDzCXHDJIQrAf8VnuUfgnwJCK1J6EUi+gt68Rh4a5sE3uj5/MAUs2kE0m4CovT4Bz9i5YwwJANtlRBG1kxyXUK5t9WJeDch3UZCfcJCARs7mFARseEQ+H5zCWUyyHM7/rmE2DCalWkjjYdVm7RjCJUJcYQbju/WQAH23HCEeYbjGcIQQoJIK8BT1mrwpVGuEsIcwoWEe1mezciStYRN2HSF8upWQWRIB5GFfoTzCV8hrw1lIQm9CdfimU0IP4bSZtWzrAio3ful7aQTyn6zCH0UaIabX5vW5ANhLsYaEOA8FS8qo1wpYRxhH9nktbhpGYRf+RZAsBDAd8aJtCHsJfoQvhblOxCeJLQkfEroI+4vNajs5JA2y3ZuY7wLCdtDkEcq6wvxHAY8M1xhniCM02sIfck+W4CrM8brHwAK+khlKggP4OkUpR1/UMY0nvfAywch16rcnxADDnVYxdgFsxi75f0yGKoTYsCejyNzGjCt1HuVfIgVhNiQ6M+Ac11IeR9J3FjahX8wYfgwgazLQb3zhVbwgTKe8bSPd0yQLbMSvy8W+Z4SAiIXbXcm+L0h2K8GLNURBt0aG35wUxsBdeANeJHjHUrHNvYeDeErp8t2KIjkxO+LRb6nhIDIRdufCX5vCPargBF0jnaJzX3YzHWsRZ7fypxa0AIasxE8W3sWfKXk9Q3IW0G/LeADafbUe/AtMyVg8Y4w6MjYSYE8vHV58ckpH0WWOAQvi/yNCf4E8I9ztD0O6Vcpvt0wdyrzYt/lUJfxWDvPhdSDC5zEeClm+BcX6c23uEkPvsW0vTh8mECNZqWeYIgE+EEE4hUglHGklsbunWN4Hz1/FbiSKxbYYX8kbFtsaS2WHSVGJMaFdPcyBvWZ8ThbuLwFbKnCCJpI2dNJvhcJ9qsBF7UC3IAVbN0eWEOevoKA3g/3b2ZOI2gBjdkMnq3NJPyopI8Pk6ciyQwAehEwRsVeio8aDH8h7QmU/KN0I98/yplCaI1QnI3j5xb9FA+mYSAt/hKUvpUwQ8nTHMwfwm7KGDsSDlGUQFKSeC/EcRpEKcru8RMiO6iWgp9LqbuX+C8SNmE1iP6jAg28thiTsLhGM8KjDV4yQHBDTGDvxpM5FTcpcwNn4XqWK0d3eRCgD9ZYN3VcwtKPFG148Nup9Le08nsINvok+E0Ptuoc7X8yKV8kU7pYpnSxTOhimdOlMqdLZU6XyrwulXldKvO6VOZ1qczrUpnXpTKvS2Vel8q8LpV5XSrzulTmdanM61KZ16UyrztFM74jMfkHeJK7QL2lRP8ZIaI9SdF/RojolCj9QYCpANS1cVD/6gc4AAAAAElFTkSuQmCC\" width=\"15%\" height=\"15%\"/>\r\n"
			+ "        </td>\r\n"
			+ "<td style=\"width: 10%;\"></td>\r\n"
			+ "      </tr>\r\n"
			+ "      <tr bgcolor=\"#3f6fcc\" style=\"height: 8px; background: #3f6fcc;\">\r\n"
			+ "        <td></td>\r\n"
			+ "        <td></td>\r\n"
			+ "        <td></td>\r\n"
			+ "      </tr>\r\n"
			+ "      <tr style=\"height: 30px;\">\r\n"
			+ "        <td></td>\r\n"
			+ "        <td></td>\r\n"
			+ "        <td></td>\r\n"
			+ "      </tr>\r\n"
			+ "      <tr style=\"height: 100%;\">\r\n"
			+ "        <td style=\"width: 2%;\"></td>\r\n"
			+ "        <td style=\"width: 600px; vertical-align: top;\">\r\n"
			+ "          <b>Data Process:</b> " + dataProcess.getName() + "\r\n"
			+ "          <br>\r\n"
			+ "          <b>Action:</b> " + this.getName() + "\r\n"
			+ "          <br>\r\n"
			+ "          <b>Environment URL:</b> " + dataProcessor.getEnvronmentURL() + "\r\n"
			+ "          <br>\r\n"
			+ "          <b>Result:</b> " + actionResult + "\r\n"
			+ "          <br>\r\n"
			+ "          <b>Elapsed Time:</b> " + elapsedTime + "(ms)\r\n"
			+             finalErrorMessage + "          Process Instance ID: " + dataProcessor.getProcessInstanceID() +
			"\r\n"
			+ "          <br/>\r\n"
			+ "          <br/>\r\n"
			+ "          <div>\r\n"
			+ "            <![CDATA[<span style=\"height:100%;width:100%; top: 5; bottom: 0; left: 0; right: 0; border: 15px; font-family: Calibri; font-size: 15px;\">Please do not respond to this email as this is an automatically generated message.<br/>\r\n"
			+ "<br/>\r\n"
			+ "Thank you,<br/>\r\n"
			+ "Clarity Administration<br/>\r\n"
			+ "CA Clarity Application at ${entryUrl}</span>]]>\r\n"
			+ "          </div>\r\n"
			+ "        </td>\r\n"
			+ "        <td style=\"width: 2%;\"></td>\r\n"
			+ "      </tr>\r\n"
			+ "    </table>\r\n"
			+ "  </body>\r\n"
			+ "</html>";

   return emailBody;
  }
  
  /**
	 * persistResult
	 * @param DataProcessor dp, DataProcess dataProcess, HashMap<String,String> recordHash, Result dataActionResult
	 * @return int the number of updated records
	 * @throws SQLException DataProcessorException
	 */
  protected int persistResult(DataProcessor dataProcessor, DataProcess dataProcess, HashMap<String, String> recordHash, Result result) throws SQLException, DataProcessorException
  {
	// Returns 0 without touching the database unless buildPersistQuery prepared the statement.
	if (!readyToPersist)
	  return 0;  

	// The target record ID may reference record variables, so it is substituted on every call.
	String persistObjectID = replaceVariables(dataProcessor, dataProcess, recordHash, getPersistObjectID(), "Persist Object ID");  

	// A null ID raises SQLException before anything is bound; because it is thrown outside the try
	// block it is not wrapped.
	if (persistObjectID == null)
      throw new SQLException("The Persist Object ID is null. Unable to persist result without a record id.");
    
    try
    {
      DBPreparedStatement pSQL = getPersistSQL();
      
      //set the parameters
      int paramIndex = 1;
      
      // Parameters follow the column order written by buildPersistQueryText, guided by the
      // presence flags. Status is bound twice because its CASE uses two placeholders, the
      // comparison with 4 and the ELSE value.
      if (recordStatusFieldPresent)
      {
        pSQL.setParam(paramIndex++, result.getRecordStatusID());
        pSQL.setParam(paramIndex++,result.getRecordStatusID());
      }  
      
      if (recordDetailsFieldPresent)
      {
    	// Details also use two placeholders: the IS NULL test and the text appended to the column.
    	pSQL.setParam(paramIndex++, result.getDescription());
    	pSQL.setParam(paramIndex++, result.getDescription());
      }
      
      if (ProcessingTimeFieldPresent)
    	pSQL.setParam(paramIndex++, result.getElapsedMillis());
      
      if (requestFieldPresent)
    	pSQL.setParam(paramIndex++, result.getHttpRequestString());

      if (responseFieldPresent)
    	pSQL.setParam(paramIndex++, result.getHttpResponseString());
      
      if (httpVerbFieldPresent)
       	pSQL.setParam(paramIndex++, result.getHttpVerb());
        
      if (httpResourceFieldPresent)
      	pSQL.setParam(paramIndex++, result.getHttpResource());

      if (httpResponseCodeFieldPresent)
        pSQL.setParam(paramIndex++, result.getHttpStatusCode());

      //set the persist object id  
      int persistIndex = paramIndex++;
      
      // The ID placeholder comes last; with only status and time columns, status takes 1 and 2,
      // time 3 and the ID 4. A type of number, in any case, binds the ID as a Long, so 42 binds as
      // 42 while abc raises NumberFormatException, caught below.
      if (getPersistObjectIDFieldType().equalsIgnoreCase("number"))
        pSQL.setParam(persistIndex, Long.valueOf(persistObjectID));
      else
        pSQL.setParam(persistIndex, persistObjectID);
          
      // The action's own commit flag decides whether the update is committed straight away.
      int numRecords = pSQL.executeUpdate();
      commit(dataProcessor);
      
      return numRecords;
    }
    catch (NumberFormatException e)
    {
      // A non-numeric ID for a number column is reported with the offending value.
      throw new DataProcessorException("Unable to persist results. Cannot transform object id to an integer. Value: " + persistObjectID + ". " + e.getMessage(), e);
    }
    catch (Exception e)
    {
      throw new DataProcessorException("Unable to persist results. Persist Object ID: " + persistObjectID + ". " + e.getMessage(), e);
    }
  }
  
  /**
	 * buildPersistQuery
	 * @param dataProcessor
	 * @return void
	 * @throws DataProcessorException
	 */
  protected void buildPersistQuery(DataProcessor dataProcessor) throws DataProcessorException
  {
	// Persistence needs the object, the ID column, its type and the ID expression; if any is
	// missing, persisting is switched off without error.
	if (getPersistObject() == null || getPersistObjectIDField() == null || getPersistObjectIDFieldType() == null || getPersistObjectID() == null)
	{
	  readyToPersist = false;
	  return;
	}
	
	// At least one target column is also needed, otherwise the SET list would be empty.
	if (getPersistRecordStatusField() == null && getPersistRecordDetailsField() == null && getPersistProcessingTimeField() == null && getPersistRequestField() == null && getPersistResponseField() == null && getPersistHttpVerbField() == null && getPersistHttpResourceField() == null && getPersistHttpResponseCodeField() == null)
	{
	  readyToPersist = false;
	  return;
	}
	
	// Building the text also sets the presence flags that persistResult relies on to number its
	// bind parameters.
	String sql = buildPersistQueryText(dataProcessor); 
    
    try
    {
      // Prepared once here and reused for every record; close() releases it.
      DBPreparedStatement pSQL = dataProcessor.getDBConnection().prepareStatement(sql);
      setPersistSQL(pSQL);
      readyToPersist = true;
    }
	catch (Exception e)
	{
	  readyToPersist = false;
	  // readyToPersist is cleared before throwing so that persistResult stays a no-op.
	  throw new DataProcessorException("Unable to prepare the persist query. SQL: " + sql);
	}   
  }
  
  /**
	 * buildPersistQueryText
	 * @param dataProcessor
	 * @return String the update statement
	 */
  private String buildPersistQueryText(DataProcessor dataProcessor)
  {
    // The table name is the persist object code upper-cased behind a fixed prefix; column names
    // are also upper-cased and inserted directly into the SQL text, so they must be valid
    // identifiers.
    StringBuilder sb = new StringBuilder("UPDATE ODF_CA_" + getPersistObject().toUpperCase() + " SET ");
    
    if (getPersistRecordStatusField() != null)
    {
       //keep the current status when it is 6, or when it is 5 and the new status is 4
       sb.append(getPersistRecordStatusField().toUpperCase() + " = CASE ");
       sb.append("WHEN " + getPersistRecordStatusField().toUpperCase() + " = 6 THEN 6 ");
       // The first placeholder is the new status, compared with 4; the second is the value written
       // otherwise. For example current 5 and new 4 keeps 5, current 5 and new 3 writes 3, and
       // current 6 always stays 6.
       sb.append("WHEN " + getPersistRecordStatusField().toUpperCase() + " = 5 AND ? = 4 THEN 5 ");
       sb.append("ELSE ? END ");
       recordStatusFieldPresent = true;
        
       // Each column adds a comma only when some later column follows, so the SET list never ends
       // with a comma.
       if (getPersistRecordDetailsField() != null || getPersistProcessingTimeField() != null || getPersistRequestField() != null || getPersistResponseField() != null || getPersistHttpVerbField() != null || getPersistHttpResourceField() != null || getPersistHttpResponseCodeField() != null)
         sb.append(", ");
    }
    
    if (getPersistRecordDetailsField() != null)
    {
      // Details are appended rather than overwritten: a null new value keeps the column, otherwise
      // existing text, if any, is followed by the connection's line break and then the new text.
      // Old A and new B give A, a line break, B; old null gives B alone.
      sb.append(getPersistRecordDetailsField().toUpperCase() + " = CASE WHEN ? IS NULL THEN " + getPersistRecordDetailsField().toUpperCase());
      sb.append(" ELSE CASE WHEN " + getPersistRecordDetailsField().toUpperCase() + " IS NOT NULL THEN " + getPersistRecordDetailsField().toUpperCase() + " ");
      sb.append(dataProcessor.getDBConnection().getConcatOperator() + " " + dataProcessor.getDBConnection().getCarriageReturn() + " ELSE '' END ");
      sb.append(dataProcessor.getDBConnection().getConcatOperator() + " ? END");
      recordDetailsFieldPresent = true;
       
      if (getPersistProcessingTimeField() != null || getPersistRequestField() != null || getPersistResponseField() != null || getPersistHttpVerbField() != null || getPersistHttpResourceField() != null || getPersistHttpResponseCodeField() != null)
        sb.append(", ");
    }
    
    if (getPersistProcessingTimeField() != null)
    {
      sb.append(getPersistProcessingTimeField().toUpperCase() + " = ?");
      ProcessingTimeFieldPresent = true;
       
      if (getPersistRequestField() != null || getPersistResponseField() != null || getPersistHttpVerbField() != null || getPersistHttpResourceField() != null || getPersistHttpResponseCodeField() != null)
        sb.append(", ");
    }
    
    if (getPersistRequestField() != null)
    {
      sb.append(getPersistRequestField().toUpperCase() + " = ?");
      requestFieldPresent = true;
       
      if (getPersistResponseField() != null || getPersistHttpVerbField() != null || getPersistHttpResourceField() != null || getPersistHttpResponseCodeField() != null)
        sb.append(", ");
    }
    
    if (getPersistResponseField() != null)
    {
      sb.append(getPersistResponseField().toUpperCase() + " = ?");
      responseFieldPresent = true;
      
      if (getPersistHttpVerbField() != null || getPersistHttpResourceField() != null || getPersistHttpResponseCodeField() != null)
        sb.append(", ");
    }
    
    if (getPersistHttpVerbField() != null)
    {
      sb.append(getPersistHttpVerbField().toUpperCase() + " = ?");
      httpVerbFieldPresent = true;
      
      if (getPersistHttpResourceField() != null || getPersistHttpResponseCodeField() != null)
        sb.append(", ");
    }
    
    if (getPersistHttpResourceField() != null)
    {
      sb.append(getPersistHttpResourceField().toUpperCase() + " = ?");
      httpResourceFieldPresent = true;
    
      if (getPersistHttpResponseCodeField() != null)
        sb.append(", ");
    }
    
    if (getPersistHttpResponseCodeField() != null)
    {
      sb.append(getPersistHttpResponseCodeField().toUpperCase() + " = ?");
      httpResponseCodeFieldPresent = true;
    }
    
    // The ID column closes the statement with the last placeholder, which persistResult binds at
    // persistIndex.
    sb.append(" WHERE " + getPersistObjectIDField().toUpperCase() + " = ?");
    // The finished UPDATE is logged at debug level 3.
    dataProcessor.println("Action: " + getName() + ". Persist Query: " + sb.toString(), 3);
    
    return sb.toString();
  }
  
  /************************************************************************************************
   *
   * Properties section
   * 
   *************************************************************************************************/
  
  public int getID()
  {
    return id;
  }
  
  public String getCode()
  {
    return code;
  }
  
  public String getName()
  {
    return name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public int getActionTypeID()
  {
    return actionTypeID;
  }
  
  public String getActionType()
  {
    return actionType;
  }
  
  public int getSortOrder()
  {
    return sortOrder;
  }
  
  public boolean getCommit()
  {
    return commit;
  }
  
  protected boolean getBreakAfter()
  {
    return breakAfter;
  }
  
  public boolean getAllowException()
  {
    return allowException;
  }
  
  public String getJumpToActionCode()
  {
    return jumpToActionCode;
  }
  
  public String getSQLText()
  {
    return sqlText;
  }
  
  protected int getParameterScope()
  {
    return parameterScope;
  }
  
  protected int getParameterType()
  {
    return parameterType;
  }
  
  public String getSQLQueryOptional()
  {
    return sqlQueryOptional;
  }
 
  protected boolean getPrintResults()
  {
    return printResults;
  }
  
  /**
   * Drives the indentation in printActionsRecursively; the constructor does not set it.
   */
  protected int getActionLevel()
  {
    return actionLevel;
  }
  
  protected String getConnectionID()
  {
    return connectionID;
  }
  
  protected boolean getStopOnStatusError()
  {
    return stopOnStatusError;
  }
  
  protected String getExecuteIf()
  {
    return this.executeIf;
  }
  
  protected String getNumRecords()
  {
    return numRecords;
  }
  
  protected boolean getSendNotification()
  {
    return sendNotification;
  }
  
  protected int getNotifyWhen()
  {
    return notifyWhen;
  }
  
  protected String getAdditionalRecipients()
  {
    return additionalRecipients;
  }
  
  protected boolean getIncludeInitiatorInEmail()
  {
    return includeInitiatorInEmail;
  }
  
  public String getFilePath()
  {
    return filePath;
  }
  
  public String getFileName()
  {
    return fileName;
  }
  
  public SimpleDateFormat getFileDateStamp()
  {
    return fileDateStamp;
  }
  
  public String getFileExtension()
  {
    return fileExtension;
  }
  
  public String getFileDelimiter()
  {
    return fileDelimiter;
  }
  
  public String getEmbedChar()
  {
	return embedChar;
  }

  public boolean getIsFileCompressed()
  {
    return isFileCompressed;
  }
  
  public int getFileLineSeparator()
  {
    return fileLineSeparator;
  }
  
  protected int getFileReader()
  {
    return fileReader;
  }
  
  protected String getFileEscapeCharacter()
  {
    return fileEscapeCharacter;
  }
  
  protected String getFileEncoding()
  {
    return fileEncoding;
  }
  
  protected int getFileAttachCount()
  {
    return fileAttachCount;
  }
  
  protected int getFileAlreadyProcessedOption()
  {
    return fileAlreadyProcessedOption;
  }
  
  protected int getZeroImportOption()
  {
    return zeroImportOption;
  }
  
  protected int getNoFileFoundOption()
  {
    return noFileFoundOption;
  }
  
  protected int getTabNotFoundOption()
  {
    return tabNotFoundOption;
  }
  
  public int getImportErrorOption()
  {
    return importErrorOption;
  }
  
  public int getFileExistsOption()
  {
    return fileExistsOption;
  }
  
  public int getZeroExtractsOption()
  {
    return zeroExtractsOption;
  }
  
  public String getVariableName()
  {
    return variableName;
  }
  
  public int getFileEncryption()
  {
    return fileEncryption;
  }
  
  protected String getEncryptionKeyID()
  {
    return encryptionKeyID;
  }
  
  protected String getPersistObject()
  {
    return persistObject;
  }
  
  protected String getPersistObjectIDField()
  {
    return persistObjectIDField;
  }
  
  protected String getPersistObjectIDFieldType()
  {
    return persistObjectIDFieldType;
  }
  
  protected String getPersistObjectID()
  {
    return persistObjectID;
  }
  
  protected String getQueryObjectExternalIDField()
  {
    return queryObjectExternalIDField;
  }
  
  protected String getPersistRecordStatusField()
  {
    return persistRecordStatusField;
  }
  
  protected String getPersistRecordDetailsField()
  {
    return persistRecordDetailsField;
  }
  
  protected String getPersistProcessingTimeField()
  {
    return persistProcessingTimeField;
  }
  
  protected String getPersistRequestField()
  {
    return persistRequestField;
  }
  
  protected String getPersistResponseField()
  {
    return persistResponseField;
  }
  
  protected String getPersistHttpVerbField()
  {
    return persistHttpVerbField;
  }
  
  protected String getPersistHttpResourceField()
  {
    return persistHttpResourceField;
  }
  
  protected String getPersistHttpResponseCodeField()
  {
    return persistHttpResponseCodeField;
  }
  
  /**
   * Null until prepareQuery has run.
   */
  protected DBNamedPreparedStatement getPreparedStatement() 
  {
    return pSQL;
  }

  protected DBPreparedStatement getPersistSQL()
  {
    return pPersistSQL;
  }
  
  protected String getBreakOnCondition()
  {
    return breakOnCondition;
  }
  
  /**
   * Reflects the most recent buildBreakOnConditionValue call, and is false before the first one.
   */
  public boolean getBreakOnConditionBool()
  {
    return breakOnConditionBool;
  }
  
  protected String getHttpVerb()
  {
    return httpVerb;
  }
  
  protected String getHttpResource()
  {
    return httpResource;
  }
  
  protected String getHttpHeaders()
  {
    return httpHeaders;
  }
  
  protected String getHttpParameters()
  {
    return httpParameters;
  }

  protected String getHttpPayload()
  {
    return httpPayload;
  }
  
  protected int getHttpContentType()
  {
	return httpContentType;
  }

  protected int getHttpNumRetries()
  {
    return httpNumRetries;
  }
  
  protected String getXogTemplate()
  {
    return xogTemplate;
  }
  
  protected boolean getApplyXslt()
  {
    return applyXslt;
  }
  
  protected String getXsltTemplate()
  {
    return xsltTemplate;
  }

  public boolean isClosed()
  {
    return isClosed;
  }
  
  protected DataActionList getDataActionList() 
  {
	// Creates the child list on first access, so callers never see null through this getter.
	if (dataActionList == null)
	  setDataActionList(new DataActionList());
    
    return dataActionList;
  }
  
  /************************************************************************************************
  *
  * Properties Methods
  * 
  *************************************************************************************************/
  protected void setID(int id)
  {
    this.id = id;
  }
  
  protected void setCode(String code)
  {
    this.code = code;
  }
  
  protected void setName(String name)
  {
    this.name = name;
  }
  
  protected void setDescription(String description)
  {
    this.description = description;
  }
  
  protected void setActionTypeID(int actionTypeID)
  {
    this.actionTypeID = actionTypeID;
  }
  
  protected void setActionType(String actionType)
  {
    this.actionType = actionType;
  }
  
  protected void setSortOrder(int sortOrder)
  {
    this.sortOrder = sortOrder;
  }
  
  protected void setCommit(boolean commit)
  {
    this.commit = commit;
  }
  
  protected void setBreakAfter(boolean breakAfter)
  {
    this.breakAfter = breakAfter;
  }
  
  protected void setAllowException(boolean allowException)
  {
    this.allowException = allowException;
  }
  
  protected void setJumpToActionCode(String jumpToActionCode)
  {
    this.jumpToActionCode = jumpToActionCode;
  }  
  
  protected void setSQLText(String sqlText)
  {
    this.sqlText = sqlText;
  }
  
  protected void setParameterScope(int parameterScope)
  {
    this.parameterScope = parameterScope;
  }
  
  protected void setParameterType(int parameterType)
  {
    this.parameterType = parameterType;
  }
  
  protected void setSQLQueryOptional(String sqlQueryOptional)
  {
    this.sqlQueryOptional = sqlQueryOptional;
  }
  
  protected void setPrintResults(boolean printResults)
  {
    this.printResults = printResults;
  }
  
  protected void setActionLevel(int actionLevel)
  {
    this.actionLevel = actionLevel;
  }
  
  protected void setConnectionID(String connectionID)
  {
    this.connectionID = connectionID;
  }
  
  protected void setStopOnStatusError(boolean stopOnStatusError)
  {
    this.stopOnStatusError = stopOnStatusError;
  }
  
  protected void setExecuteIf(String executeIf)
  {
    this.executeIf = executeIf;
  }
  
  private void setNumRecords(String numRecords)
  {
    this.numRecords = numRecords;
  }
  
  private void setSendNotification(boolean sendNotification)
  {
    this.sendNotification = sendNotification;
  }
  
  private void setNotifyWhen(int notifyWhen)
  {
    this.notifyWhen = notifyWhen;
  }
  
  private void setAdditionalRecipients(String additionalRecipients)
  {
    this.additionalRecipients = additionalRecipients;
  }
  
  protected void setIncludeInitiatorInEmail(boolean includeInitiatorInEmail)
  {
    this.includeInitiatorInEmail = includeInitiatorInEmail;
  }
  
  protected void setFilePath(String filePath)
  {
    // Both / and \ count as a trailing separator and leave the path as is; otherwise the system's
    // file.separator property is appended.
    if (filePath != null && (!filePath.endsWith("/") && !filePath.endsWith("\\")))
      filePath = filePath + System.getProperty("file.separator");
    
    this.filePath = filePath;
  }
  
  protected void setFileName(String fileName)
  {
    this.fileName = fileName;
  }
  
  protected void setFileDateStamp(SimpleDateFormat fileDateStamp)
  {
    this.fileDateStamp = fileDateStamp;
  }
  
  protected void setFileDateStamp(String fileDateStamp)
  {
    // A null pattern leaves any existing stamp in place; an invalid pattern makes the
    // SimpleDateFormat constructor throw IllegalArgumentException.
    if (fileDateStamp != null)
    {
      SimpleDateFormat sdf = new SimpleDateFormat(fileDateStamp);
      setFileDateStamp(sdf);
    }
  }
  
  protected void setFileExtension(String fileExtension)
  {
    // Normalizes to a leading dot, so csv and .csv both become .csv; null becomes an empty string
    // so the extension can always be concatenated.
    if (fileExtension == null)
      this.fileExtension = "";
    else if (fileExtension.startsWith("."))
      this.fileExtension = fileExtension;
    else
      this.fileExtension = "." + fileExtension;
  } 
  
  protected void setFileDelimiter(String fileDelimiter)
  {
    this.fileDelimiter = fileDelimiter;
  }
  
  protected void setEmbedChar(String embedChar)
  {
	this.embedChar = embedChar;
  }

  
  protected void setIsFileCompressed(boolean isFileCompressed)
  {
    this.isFileCompressed = isFileCompressed;
  }
  
  protected void setFileLineSeparator(int fileLineSeparator)
  {
    this.fileLineSeparator = fileLineSeparator;
  }
  
  protected void setFileEscapeCharacter(String fileEscapeCharacter)
  {
    this.fileEscapeCharacter = fileEscapeCharacter;
  }
  
  protected void setFileReader(int fileReader)
  {
    this.fileReader = fileReader;
  }
  
  protected void setFileEncoding(String fileEncoding)
  {
    this.fileEncoding = fileEncoding;
  }
  
  protected void setFileAttachCount(int fileAttachCount)
  {
    this.fileAttachCount = fileAttachCount;
  }
  
  protected void setFileAlreadyProcessedOption(int fileAlreadyProcessedOption)
  {
    this.fileAlreadyProcessedOption = fileAlreadyProcessedOption;
  }
  
  protected void setZeroImportOption(int zeroImportOption)
  {
    this.zeroImportOption = zeroImportOption;
  }
  
  protected void setNoFileFoundOption(int noFileFoundOption)
  {
    this.noFileFoundOption = noFileFoundOption;
  }
  
  protected void setTabNotFoundOption(int tabNotFoundOption)
  {
    this.tabNotFoundOption = tabNotFoundOption;
  }
  
  protected void setImportErrorOption(int importErrorOption)
  {
    this.importErrorOption = importErrorOption;
  }
  
  protected void setFileExistsOption(int fileExistsOption)
  {
    this.fileExistsOption = fileExistsOption;
  }
  
  protected void setZeroExtractsOption(int zeroExtractsOption)
  {
    this.zeroExtractsOption = zeroExtractsOption;
  }
  
  protected void setVariableName(String variableName)
  {
    this.variableName = variableName;
  }
  
  protected void setFileEncryption(int fileEncryption)
  {
    this.fileEncryption = fileEncryption;
  }
  
  protected void setEncryptionKeyID(String encryptionKeyID)
  {
    this.encryptionKeyID = encryptionKeyID;
  }
  
  protected void setPersistObject(String persistObject)
  {
    this.persistObject = persistObject;
  }
  
  protected void setPersistObjectIDField(String persistObjectIDField)
  {
    this.persistObjectIDField = persistObjectIDField;
  }
  
  protected void setPersistObjectIDFieldType(String persistObjectIDFieldType)
  {
    this.persistObjectIDFieldType = persistObjectIDFieldType;
  }
  
  protected void setPersistObjectID(String persistObjectID)
  {
    this.persistObjectID = persistObjectID;
  }
  
  protected void setQueryObjectExternalIDField(String queryObjectExternalIDField)
  {
    this.queryObjectExternalIDField = queryObjectExternalIDField;
  }
  
  protected void setPersistRecordStatusField(String persistRecordStatusField)
  {
    this.persistRecordStatusField = persistRecordStatusField;
  }
  
  protected void setPersistRecordDetailsField(String persistRecordDetailsField)
  {
    this.persistRecordDetailsField = persistRecordDetailsField;
  }
  
  protected void setPersistProcessingTimeField(String persistProcessingTimeField)
  {
    this.persistProcessingTimeField = persistProcessingTimeField;
  }
  
  protected void setPersistRequestField(String persistRequestField)
  {
    this.persistRequestField = persistRequestField;
  }
  
  protected void setPersistResponseField(String persistResponseField)
  {
    this.persistResponseField = persistResponseField;
  }
  
  protected void setPersistHttpVerbField(String persistHttpVerbField)
  {
    this.persistHttpVerbField = persistHttpVerbField;
  }
  
  protected void setPersistHttpResourceField(String persistHttpResourceField)
  {
    this.persistHttpResourceField = persistHttpResourceField;
  }
  
  protected void setPersistHttpResponseCodeField(String persistHttpResponseCodeField)
  {
    this.persistHttpResponseCodeField = persistHttpResponseCodeField;
  }
  
  
  protected void setPreparedStatement(DBNamedPreparedStatement pSQL) 
  {
    this.pSQL = pSQL;
  }
  
  protected void setPersistSQL(DBPreparedStatement pPersistSQL)
  {
    this.pPersistSQL = pPersistSQL;
  }
  
  protected void setBreakOnCondition(String breakOnCondition)
  {
    this.breakOnCondition = breakOnCondition; 
  }
  
  protected void setBreakOnConditionBool(boolean breakOnConditionBool)
  {
    this.breakOnConditionBool = breakOnConditionBool; 
  }
  
  protected void setHttpVerb(String httpVerb)
  {
    this.httpVerb = httpVerb;
  }
  
  protected void setHttpResource(String httpResource)
  {
    this.httpResource = httpResource;
  }
  
  protected void setHttpHeaders(String httpHeaders)
  {
    this.httpHeaders = httpHeaders;
  }
  
  protected void setHttpParameters(String httpParameters)
  {
    this.httpParameters = httpParameters;
  }
  
  protected void setHttpPayload(String httpPayload)
  {
    this.httpPayload = httpPayload;
  }
  
  protected void setHttpContentType(int httpContentType)
  {
	this.httpContentType = httpContentType;
  }

  protected void setHttpNumRetries(int httpNumRetries)
  {
	this.httpNumRetries = httpNumRetries;
  }
  
  protected void setXogTemplate(String xogTemplate)
  {
	this.xogTemplate = xogTemplate;
  }
  
  protected void setApplyXslt(boolean applyXslt)
  {
    this.applyXslt = applyXslt;
  }
  
  protected void setXsltTemplate(String xsltTemplate)
  {
    this.xsltTemplate = xsltTemplate; 
  }
  
  protected void setDataActionList(DataActionList dataActionList) 
  {
    this.dataActionList = dataActionList;
  }
}
