package com.selvavia.dataProc.actions;

import com.niku.dms.util.DMSException;
import com.niku.union.odf.exception.ODFException;
import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.dataProc.fields.DataField;
import com.selvavia.dataProc.fields.DataStudioObject;
import com.selvavia.db.DBConnection;
import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.result.Result.ResultStatus;
import com.selvavia.utils.EncryptionException;
import com.selvavia.ws.WSException;
import com.selvavia.xml.XmlFileException;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.security.NoSuchProviderException;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The parent class for the various types of data import actions. Includes several methods for
 * common functionality shared across import actions.
 *
 */
abstract public class DataActionImport extends DataAction {

    // *****************************
    //          Constants
    // *****************************

    private static int recordStatusFailValidation = 2;


    // *****************************
    //          Member Fields
    // *****************************

    private int importType;
    private String nullPlaceholder;
    private DataStudioObject stagingStudioObject;



    // *****************************
    //          Constructors
    // *****************************

    /** Used to construct a DataActionImport instance.
     *
     * @param dataProcessor     the DataProcessor instance
     * @param rs                the ResultSet containing data from the import action database records
     * @throws SQLException
     * @throws DataProcessorException
     * @throws IOException
     * @throws XmlFileException
     * @throws ODFException
     */
    protected DataActionImport(DataProcessor dataProcessor, DBResultSet rs) throws SQLException, DataProcessorException, ODFException, XmlFileException, IOException {
        super(dataProcessor, rs);


        // --- Validate that all required fields for the import action are set
        if (rs.getBigDecimal("IMPORT_TYPE") == null || rs.getBigDecimal("IMPORT_ERRORS") == null) {
            throw new DataProcessorException("A " + this.getActionType() + " action (" + this.getName() + ") cannot be instantiated without an Import Type and Import Errors Option.");
        }

        setImportType(rs.getInt("IMPORT_TYPE"));

        // --- Null Placeholder String Conversion.
        String nullPlaceholder = rs.getString("NULL_PLACEHOLDER");
        // Any configured placeholder ending in "null" is stored as just "null". Source values are
        // later compared against that exact string.
        if (nullPlaceholder != null && nullPlaceholder.endsWith("null"))
        {
            setNullPlaceholder("null");
        }
        else
        {
            setNullPlaceholder(nullPlaceholder);
        }

        setImportErrorOption(rs.getInt("IMPORT_ERRORS"));

        // Same presence check for the zero-imports option before it is read as an int.
        if (rs.getBigDecimal("ZERO_IMPORTS_OPTION") == null) {
            throw new DataProcessorException("A " + this.getActionType() + " action (" + this.getName() + ") cannot be instantiated without a value for No Files Found.");
        }

        setZeroImportOption(rs.getInt("ZERO_IMPORTS_OPTION"));

        // --- Create and configure the DataStudioObject.
        setStagingStudioObject( new DataStudioObject(dataProcessor, this, rs) );
    }


    // *****************************
    //          Methods
    // *****************************

    /** This abstract method is called to add action or sub-class specific fields to
     * the action's field store.
     *
     * @param dataActionImport  the parent DataActionImport instance
     * @param dataFieldList     the field store, linking field IDs to the fields' DataField instances
     * @param fieldPrefix       the prefix of the staging object's field IDs
     */
    abstract public void addImportSpecificFields(DataActionImport dataActionImport, LinkedHashMap<String, DataField> dataFieldList, String fieldPrefix);

    /** This abstract method is called to obtain the default date format
     *  that the action or sub-class is using.
     *
     *  @return the default date format
     */
    abstract public String getDefaultDateFormat();


    /**
     * Executes an import action.
     *
     * @param dataProcessor     the DataProcessor instance
     * @param dataProcess       the data process being ran
     * @param result            the result object to update post execution
     * @return                  the result object post execution
     * @throws DataProcessorException
     * @throws SQLException
     * @throws WSException
     * @throws IOException
     * @throws ODFException
     * @throws XmlFileException
     * @throws ZeroImportException
     * @throws TabNotFoundException
     * @throws NoFilesFoundException
     * @throws FileProcessedException
     * @throws ImportErrorException
     */
    @Override
    protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result) throws DataProcessorException, SQLException, WSException, IOException, ODFException, XmlFileException, ZeroImportException, TabNotFoundException, NoFilesFoundException, FileProcessedException, ImportErrorException {

        // With no record hash or record ID, the subclass gets its data from its own source.
        return executeAction(dataProcessor, dataProcess, result, null, null);

    }


    /**
     * Executes an import action using the provided record hash and record ID.
     *
     * @param dataProcessor     the DataProcessor instance
     * @param dataProcess       the data process being ran
     * @param result            the result object to update post execution
     * @param recordHash        the record data passed on to the import
     * @param recordID          the ID of the record
     * @return                  the result object post execution
     * @throws DataProcessorException
     * @throws SQLException
     * @throws WSException
     * @throws IOException
     * @throws ODFException
     * @throws XmlFileException
     * @throws ZeroImportException
     * @throws TabNotFoundException
     * @throws NoFilesFoundException
     * @throws FileProcessedException
     * @throws ImportErrorException
     */
    @Override
    protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result, HashMap<String, String> recordHash, String recordID) throws DataProcessorException, SQLException, WSException, IOException, ODFException, XmlFileException, ZeroImportException, TabNotFoundException, NoFilesFoundException, FileProcessedException, ImportErrorException {

        Result dataImportResult = null;

        try {

            // --- Set the data action ID for the data process
            dataProcess.setDataActionIDParam( this.getID() );

            // --- Evaluate the Execute If conditions to determine if the action should execute
            if ( !buildExecuteIf(dataProcessor, dataProcess, null) ) {
                // --- Execute If conditions were not met. Return without executing the action.
                return result;
            }


            // --- Sync the staging objects with regards to its attributes and fields.
            DataStudioObject stagingStudioObject = getStagingStudioObject();
            // Sync the object, then its fields, before building the insert query, so the query
            // reflects the synced definition.
            stagingStudioObject.xogObject( dataProcessor, getPrintResults() );
            stagingStudioObject.syncFields( dataProcessor, getPrintResults() );

            try {
                getStagingStudioObject().buildImportQuery( dataProcessor );

                dataImportResult = importData(dataProcessor, dataProcess, result, recordHash, recordID);

                // Results are printed before the error option checks, so a failing import is still
                // reported.
                printActionResult(dataProcessor, dataImportResult);
            }

            finally {
                stagingStudioObject.closeInsertStatement();
            }


            // --- With import error option 2 or 3, stop processing when errors were encountered.
            if ((getImportErrorOption() == 2 || getImportErrorOption() == 3) && (dataImportResult.getErrorRecords() > 0 || dataImportResult.getIsError() == true)) {

                // --- Record commit on reaching the staging area.
                commit(dataProcessor);

                // --- There were invalid records imported. Throw exception to stop processing.
                if ( dataImportResult.getErrorRecords() > 0 ) {
                    throw new ImportErrorException("Import action: " + this.getName() + ". Invalid records were encountered");
                }

                // --- There were errors while importing the record(s). Throw an exception to stop processing.
                throw new ImportErrorException("Import action: " + this.getName() + ". " + dataImportResult.getException());
            }

            // --- Record commit on reaching the staging area.
            commit(dataProcessor);

        } catch (ImportErrorException importError) {
            throw importError;
        } catch (NoFilesFoundException nofilesError) {
            throw nofilesError;
        } catch ( FileProcessedException fileProcessed ) {
            throw fileProcessed;
        } catch (ZeroImportException zeroimporterror) {
            throw zeroimporterror;
        } catch (TabNotFoundException tabnotfounderror) {
            throw tabnotfounderror;
        } catch ( Exception e ) {
            throw new DataProcessorException("Unable to execute import action: " + this.getName() + ". " + e.getMessage(), e);
        }

        finally {
            result.stopTime();
        }

        // --- With zero import option 2 or 3, stop processing when no records were imported.
        if ( (getZeroImportOption() == 2 || getZeroImportOption() == 3) && (dataImportResult.getSuccessRecords() + dataImportResult.getErrorRecords() == 0)) {
            throw new ZeroImportException("Import action: " + this.getName() + ". No records were imported.");
        }


        return dataImportResult;

    }


    /**
     * The Import action subclasses each implement their own version of the importData
     * method. Importing data is dependent on the type of import and how the data is
     * retrieved.
     *
     * @param dataProcessor     the DataProcessor instance
     * @param dataProcess       the data process being ran
     * @param result            result object to update post execution
     * @param recordHash        the record data passed on to the import
     * @param recordID          the ID of the record
     * @return                  result object
     * @throws DataProcessorException
     * @throws SQLException
     * @throws WSException
     * @throws IOException
     * @throws EncryptionException
     * @throws NoFilesFoundException
     * @throws FileProcessedException
     * @throws ImportErrorException
     * @throws DMSException
     * @throws ClassNotFoundException
     * @throws NoSuchProviderException
     * @throws URISyntaxException
     * @throws ZeroImportException
     * @throws TabNotFoundException
     */
    abstract protected Result importData(DataProcessor dataProcessor, DataProcess dataProcess, Result result, HashMap<String, String> recordHash, String recordID) throws DataProcessorException, SQLException, WSException, IOException, EncryptionException, NoFilesFoundException, FileProcessedException, ImportErrorException, DMSException, ClassNotFoundException, NoSuchProviderException, URISyntaxException, ZeroImportException, TabNotFoundException;


    /**
     * Any action specific resources are closed.
     *
     * @param dataProcessor     the DataProcessor instance
     * @param dataProcess       the data process being ran
     * @throws SQLException
     * @throws DataProcessorException
     */
    @Override
    public void close(DataProcessor dataProcessor, DataProcess dataProcess) throws SQLException, DataProcessorException {
        super.close(dataProcessor, dataProcess);
    }



    /**
     * Inserts a record into the staging area using the provided field/file position value pairs
     *
     * <p><strong>Note:</strong> The headerMap parameter is used to look up the key of a field's value in the
     * record hash when the field/file position is not itself a key of the record hash.</p>
     *
     * @param dataProcessor     the DataProcessor instance
     * @param dataProcess       the data process being ran
     * @param headerMap         the file header map, used when the record hash has no entry for the field/file position
     *                          of the data field. May be null. The map relates the field header name to its key
     *                          in the record hash.
     * @param recordHash        the key value pairs containing the data and relating that data to its field/file positions
     * @param result            the result object to update post execution
     * @throws DataProcessorException
     * @throws SQLException
     * @throws ImportErrorException
     */
    protected void insertRecord(DataProcessor dataProcessor, DataProcess dataProcess, HashMap<String, String> headerMap, HashMap<String, String> recordHash, Result result) throws DataProcessorException, SQLException, ImportErrorException {

        // Bookkeeping keys are written into the caller's map and overwrite any source entries with
        // the same names.
        recordHash.put("batch_no", String.valueOf( dataProcessor.getProcessInstanceID() ));
        recordHash.put("current_batch", "1");
        recordHash.put("import_act_id", String.valueOf( this.getID() ));
        recordHash.put("process_time", null);


        // --- Print out the record hash if at debug level three
        if (dataProcessor.getDebugLevel() == 3 ) {
            printRecordHash(dataProcessor, recordHash);
        }


        // --- Determine if this is a sub object, ODF parent ID required, and create it appropriately.
        int odf_parent_id = -1;

        String odfParentIDString = null;

        // -- Try to look up two versions of the ODF variable name.
        if (dataProcess.getDataParamsList().containsKey("${odf_parent_id}")) {
            odfParentIDString = dataProcess.getDataParamsList().get("${odf_parent_id}");
        } else {
            odfParentIDString = dataProcess.getDataParamsList().get("${ODF_PARENT_ID}");
        }

        // A level 2 staging object needs odf_parent_id, under either spelling. The value must
        // parse as an int, and the parse happens before any error counting.
        if ( getStagingStudioObject().getStagingObjectState() == 2 && odfParentIDString == null ) {
            throw new DataProcessorException("Inserting into a sub-object requires a variable named 'odf_parent_id' be set");
        } else if ( getStagingStudioObject().getStagingObjectState() == 2 && odfParentIDString != null ) {
            odf_parent_id = Integer.valueOf( odfParentIDString );
        }


        // ---------- Track the INSERT statement index positions.

        DBPreparedStatement pInsertSQL = getStagingStudioObject().getInsertStatement();
        // Only staging states 1 and 2 assign these indices; any other state leaves both at 0.
        int recordStatusIndex = 0;
        int parameterIndex = 0;

        // --- Default fields.
        Date createdDate = new Date();
        // The data params must hold a numeric ${initiatorID}, otherwise the insert fails before
        // any counting.
        int createdBy = Integer.valueOf(dataProcess.getDataParamsList().get("${initiatorID}"));


        try {
            // ---------- Bind the default values entries for both Oracle and SQL Server based on the PreparedStatements created previously.
            if (dataProcessor.getDBConnection().getDBVendor().equals(DBConnection.DBVendor.ORA))
            {
                pInsertSQL.setParam(1, createdDate);
                pInsertSQL.setParam(2, createdBy);
                pInsertSQL.setParam(3, createdDate);
                pInsertSQL.setParam(4, createdBy);

                // Placeholder layout (Oracle). Params 1-4 are created date, created by, date,
                // created by. Level 1: status at 5, details at 6, data fields from 7. Level 2:
                // parent ID at 5 and 6, status at 7, details at 8, fields from 9. These must match
                // the statement built by buildImportQuery.
                if ( getStagingStudioObject().getStagingObjectState() == 1) {
                    // 1st Level Staging Area with an Oracle database.
                    recordStatusIndex = 5;
                    parameterIndex = 7;
                }
                else if ( getStagingStudioObject().getStagingObjectState() == 2 ) {
                    // 2nd Level Staging Area with an Oracle database.
                    pInsertSQL.setParam(5, odf_parent_id);
                    pInsertSQL.setParam(6, odf_parent_id);
                    recordStatusIndex = 7;
                    parameterIndex = 9;
                }
            }
            else if ( dataProcessor.getDBConnection().getDBVendor().equals(DBConnection.DBVendor.MSSQL) || dataProcessor.getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG) ) {

                // -- retrieve the next ID.
                long nextID = dataProcessor.getNextID( getStagingStudioObject().getTableName() );

                // Placeholder layout (SQL Server/PostgreSQL). The same nextID goes to 1 and 6,
                // with dates and users at 2-5. Level 1: status 7, details 8, fields from 9. Level
                // 2: parent ID at 7 and 8, status 9, details 10, fields from 11.
                pInsertSQL.setParam(1, nextID);
                pInsertSQL.setParam(2, createdDate);
                pInsertSQL.setParam(3, createdBy);
                pInsertSQL.setParam(4, createdDate);
                pInsertSQL.setParam(5, createdBy);
                pInsertSQL.setParam(6, nextID);


                if ( getStagingStudioObject().getStagingObjectState() == 1 ) {
                    // 1st Level Staging Area with a SQL Server or PostgreSQL database.
                    recordStatusIndex = 7;
                    parameterIndex = 9;
                }
                else if ( getStagingStudioObject().getStagingObjectState() == 2 ) {
                    // 2nd Level Staging Area with a SQL Server or PostgreSQL database.
                    pInsertSQL.setParam(7, odf_parent_id);
                    pInsertSQL.setParam(8, odf_parent_id);
                    recordStatusIndex = 9;
                    parameterIndex = 11;
                }
            } else {
                throw new DataProcessorException( "Unsupported database vendor" );
            }
        }

        catch (Exception e) {
            // Any failure while binding the default columns counts this record as one error before
            // rethrowing. The try only throws DataProcessorException or SQLException, so the
            // rethrow compiles against the declared exceptions.
            result.incrementErrorRecords(1);
            result.setStatus(ResultStatus.FAILURE);
            throw e;
        }


        // ---------- Bind each of the data field values to PreparedStatement

        StringBuilder recordDetails = new StringBuilder();
        Integer recordStatus = null;
        boolean recordError = false;

        dataProcessor.println("------ Data Field Values ------", 3);
        for ( DataField dataField : getStagingStudioObject().getInsertBindDataFields().values() ) {

            boolean missingField = false;
            String stringFieldValue = null;

            try {

                // Lookup order: exact key, then upper case, then lower case. After that the same
                // three forms are tried through headerMap. The first branch also matches a null
                // position. A key present with a null value yields null.
                if ( recordHash.containsKey( dataField.getFieldFilePOS() ) ) {
                    stringFieldValue = recordHash.get( dataField.getFieldFilePOS() );
                }
                else if ( dataField.getFieldFilePOS() != null && recordHash.containsKey( dataField.getFieldFilePOS().toUpperCase() ) ) {
                    stringFieldValue = recordHash.get( dataField.getFieldFilePOS().toUpperCase() );
                }
                else if ( dataField.getFieldFilePOS() != null && recordHash.containsKey( dataField.getFieldFilePOS().toLowerCase() ) ) {
                    stringFieldValue = recordHash.get( dataField.getFieldFilePOS().toLowerCase() );
                }
                // --- Try to see if we have a mapping of the field header to a position.
                else if ( headerMap != null &&  headerMap.containsKey( dataField.getFieldFilePOS() ) ) {
                    stringFieldValue = recordHash.get( headerMap.get(dataField.getFieldFilePOS() ) );
                }
                else if ( headerMap != null && dataField.getFieldFilePOS() != null && headerMap.containsKey(dataField.getFieldFilePOS().toUpperCase()) ) {
                    stringFieldValue = recordHash.get( headerMap.get(dataField.getFieldFilePOS().toUpperCase()) );
                }
                else if ( headerMap != null && dataField.getFieldFilePOS() != null && headerMap.containsKey(dataField.getFieldFilePOS().toLowerCase()) ) {
                    stringFieldValue = recordHash.get( headerMap.get(dataField.getFieldFilePOS().toLowerCase()) );
                }
                // --- The field has no value in the source data; flag it if it is required and strongly typed.
                else if ( dataField.getRequiredInSourceData() == true && dataField.getIsStronglyTyped() == true ) {
                    missingField = true;
                }

                // Exact, case-sensitive match against the placeholder. A match becomes null, which
                // bindDataField turns into SQL NULL.
                if (getNullPlaceholder() != null && stringFieldValue != null && stringFieldValue.equals(getNullPlaceholder()))
                {
                    stringFieldValue = null;
                }

                // Pass the field/file position and bind the value.
                bindDataField(dataProcessor, pInsertSQL, parameterIndex, dataField, stringFieldValue);

                // --- A required, strongly typed field must exist in the record hash. If it doesn't,
                //     throw an exception.
                if ( missingField ) {
                    throw new DataProcessorException("The Data Field does not exist in the source data.");
                }
            }

            catch ( DataProcessorException | IllegalArgumentException e ) {
                result.setStatus(ResultStatus.FAILURE);

                recordStatus = recordStatusFailValidation;
                recordDetails.append("Data Field: " + dataField.getFieldLabel() + ". Data Key: " + dataField.getFieldFilePOS() + ". " + e.getMessage() + "; ");

                recordError = true;
            }

            dataProcessor.println(dataField.getFieldID() + ". Parameter Index: " + parameterIndex + ". Field/File Position: " + dataField.getFieldFilePOS() + ". Value: " + stringFieldValue, 3);
            // Advance even after a failed field so the remaining data fields stay aligned with
            // their placeholders.
            parameterIndex++;
        }

        // ---------- Execute the INSERT statement.

        try {

            // recordStatus is null for a valid record and 2 when any field failed. Details go in
            // the very next placeholder.
            pInsertSQL.setParam(recordStatusIndex, recordStatus);

            int recordDetailsLength = recordDetails.length();
            // Details are capped at 2000 characters. For example, 2500 characters of accumulated
            // messages are stored as the first 2000.
            if ( recordDetailsLength > 2000 ) {
                recordDetailsLength = 2000;
            }

            pInsertSQL.setParam(recordStatusIndex+1, recordDetails.substring(0, recordDetailsLength ));

            int numRecords = pInsertSQL.executeUpdate();


            // An invalid record is still inserted, but it counts as one error, not as numRecords
            // successes.
            if (!recordError) {
                result.incrementSuccessRecords(numRecords);
            } else {
                result.setStatus(ResultStatus.FAILURE);
                result.incrementErrorRecords(1);
            }


        } catch (SQLException e) {
            result.incrementErrorRecords(1);
            result.setStatus(ResultStatus.FAILURE);
            throw e;
        }


        // --- If there were errors in validating the import data, throw a ImportErrorException.
        if ( recordError ) {
            // Thrown only after the row is written, so the caller sees the failure while the row
            // stays in staging with status 2.
            throw new ImportErrorException(recordDetails.toString());
        }

    }


    /** Attempts to bind the data field containing the value to the specified parameterIndex or position in the PreparedStatement object.
     *
     * @param dataProcessor     the DataProcessor instance
     * @param pSQL              the PreparedStatement object that the field will be bound to
     * @param parameterIndex    the index position in the PreparedStatement that the field will be bound to
     * @param dataField         the DataField instance that contains the field characteristics
     * @param stringFieldValue  the value that will be bound to the database statement
     * @throws IllegalArgumentException
     * @throws SQLException
     */
    private void bindDataField(DataProcessor dataProcessor, DBPreparedStatement pSQL, int parameterIndex, DataField dataField, String stringFieldValue) throws IllegalArgumentException, SQLException {

        switch ( dataField.getDataType().toLowerCase() ) {

            case "string":

                if (stringFieldValue == null || stringFieldValue.length() == 0)
                {
                    pSQL.setNull(parameterIndex, Types.VARCHAR);
                }
                else
                {
                    pSQL.setParam(parameterIndex, stringFieldValue);
                }

                break;

            case "number":

                if (stringFieldValue == null || stringFieldValue.length() == 0)
                {
                    pSQL.setNull(parameterIndex, Types.NUMERIC);
                }
                else
                {
                    BigDecimal value = null;

                    try {
                        value = getNumberFromString(stringFieldValue);
                    } catch(Exception e) {
                        throw e;
                    } finally {
                        // The finally binds even when conversion throws, so the slot holds null
                        // instead of the previous record's value. The IllegalArgumentException
                        // then reaches insertRecord, which marks the record as failing validation.
                        pSQL.setParam(parameterIndex, value);
                    }
                }

                break;

            case "boolean":

                if (stringFieldValue == null || stringFieldValue.length() == 0)
                {
                    // A boolean is stored as a number, so an empty value binds NUMERIC NULL.
                    pSQL.setNull(parameterIndex, Types.NUMERIC);
                }
                else
                {
                    int value = 0;

                    try {
                        value = getBooleanFromString(stringFieldValue);
                    } catch(Exception e) {
                        throw e;
                    } finally {
                        // On a failed conversion this binds 0, not NULL, before the exception
                        // propagates. The row is still flagged through recordStatus.
                        pSQL.setParam(parameterIndex, value);
                    }
                }

                break;

            case "date":

                if (stringFieldValue == null || stringFieldValue.length() == 0)
                {
                    pSQL.setNull(parameterIndex, Types.DATE);
                }
                else
                {
                    Date value = null;

                    try {
                        value = getDateFromString(stringFieldValue, dataField.getDateFormat());
                    } catch(Exception e) {
                        throw e;
                    } finally {
                        // Same pattern as number: a failed parse binds null, then rethrows.
                        pSQL.setParam(parameterIndex, value);
                    }
                }

                break;

            case "clob":

                if (stringFieldValue == null || stringFieldValue.length() == 0)
                {
                    pSQL.setNull(parameterIndex, Types.CLOB);
                }
                else
                {
                    pSQL.setParam(parameterIndex, stringFieldValue);
                }

                break;

            default:
                // An unknown data type throws without binding this placeholder.
                throw new IllegalArgumentException("Invalid Data Type: " + dataField.getDataType());
        }
    }



    /**
     * Obtains the BigDecimal representation of the number from a string
     * @param fieldValue the string representation of the number
     * @throws IllegalArgumentException
     */
    protected BigDecimal getNumberFromString(String fieldValue) throws IllegalArgumentException
    {
        BigDecimal value;

        try {
            // The value is trimmed first, so " 12.50 " gives 12.50, while "1,000" or "abc" is
            // rejected. A null value is also reported as IllegalArgumentException.
            value = new BigDecimal(fieldValue.trim());
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot transform value to a number. Value: " + fieldValue);
        }

        return value;
    }


    /**
     * Obtains the Date representation of the date from a string
     * @param fieldValue the string representation of the date
     * @param dateFormat the date format that will be used to parse the fieldValue
     * @throws IllegalArgumentException
     */
    protected Date getDateFromString(String fieldValue, SimpleDateFormat dateFormat) throws IllegalArgumentException
    {
        Date dateValue;

        try {
            // parse reads from the start of the trimmed text and ignores characters after a full
            // match of the pattern.
            dateValue = dateFormat.parse(fieldValue.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Cannot transform value to a date using date mask. " + dateFormat.toPattern() + ". Value: " + fieldValue);
        }

        return dateValue;
    }


    /**
     * Obtains the Boolean representation of the boolean from a string
     * @param fieldValue the string representation of the boolean
     * @throws IllegalArgumentException
     */
    protected int getBooleanFromString(String fieldValue) throws IllegalArgumentException
    {
        int value = 0;

        // Accepted after trim: "1", "1.0" and "true" give 1; "0", "0.0" and "false" give 0,
        // case-insensitively. "yes" or "1.00" throw.
        if (fieldValue.trim().equalsIgnoreCase("1") || fieldValue.trim().equalsIgnoreCase("1.0") || fieldValue.trim().equalsIgnoreCase("true"))
        {
            value = 1;
        }
        else if (fieldValue.trim().equalsIgnoreCase("0") || fieldValue.trim().equalsIgnoreCase("0.0") || fieldValue.trim().equalsIgnoreCase("false"))
        {
            value = 0;
        }
        else
        {
            throw new IllegalArgumentException("Cannot transform value to boolean. Value: " + fieldValue);
        }

        return value;
    }


    /**
     * Prints out the recordHash provided in the parameter
     * @param recordHash the record hash to print to the console
     */
    private void printRecordHash(DataProcessor dataProcessor, HashMap<String, String> recordHash) {

        // The header is printed at level 0; each entry uses the default println.
        dataProcessor.println("------ Record Hash ------", 0);
        for ( Map.Entry<String, String> entry : recordHash.entrySet() ) {
            dataProcessor.println(entry.getKey() + " - " + entry.getValue());
        }
    }


    @Override
    protected void printActionResult(DataProcessor dataProcessor, Result result) {
        // Printed only when the action is set to print results.
        if (getPrintResults())
        {
            dataProcessor.println(result.getLogLevel(), "Action: " + result.getActionID() + " (" + getActionType() + "). Success Records: " + result.getSuccessRecordsString() + ". Failed Records: " + result.getErrorRecords() + ". Elapsed Time: " + result.getElapsedTimeString() + ".", 0);
        }
    }


    public int getImportType() {
        return importType;
    }

    public String getNullPlaceholder()
    {
        return nullPlaceholder;
    }

    public DataStudioObject getStagingStudioObject()
    {
        return stagingStudioObject;
    }



    public void setImportType(int importType) {
        this.importType = importType;
    }

    protected void setNullPlaceholder(String nullPlaceholder)
    {
        this.nullPlaceholder = nullPlaceholder;
    }

    private void setStagingStudioObject(DataStudioObject stagingStudioObject) { this.stagingStudioObject = stagingStudioObject; }

}
