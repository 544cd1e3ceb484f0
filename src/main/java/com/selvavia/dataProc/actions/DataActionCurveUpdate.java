/*
 * Reads a stored curve value from one record, rebuilds it and writes it back through a configured
 * update statement. The constructor takes its settings from one configuration row and prepares the
 * update statement, plus an optional single-row curve select and an optional segment select. Each
 * run merges the select row into the shared record hash and decodes the curve from hex: a plain
 * curve, a fiscal curve, or one entry of a value dictionary. It then applies a default, lays
 * segment rows over the curve, and binds and executes the update. The type calResetDayToBase
 * instead resets calendar shifts between two dates and writes the calendar back in three
 * encodings.
 */
package com.selvavia.dataProc.actions;

import com.niku.xmlserver.blob.FiscalCurve;
import com.niku.xmlserver.blob.NkCalendar;
import com.niku.xmlserver.blob.NkCurve;
import com.niku.xmlserver.blob.PVDictionary;
import com.niku.xmlserver.core.NkDate;
import com.niku.xmlserver.core.NkString;
import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBNamedPreparedStatement;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.utils.CurveUtils;
import com.selvavia.utils.Utils;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DataActionCurveUpdate extends DataAction  {
   
   /**
    * Accepted fiscal period types. A period type read for a new fiscal curve is upper-cased and
    * must match one of these six exactly.
    */
   private static String[] fiscalPeriodTypes = {"13_PERIODS_PER_YEAR","ANNUALLY","MONTHLY","QUARTERLY",
                                                 "SEMI_MONTHLY","WEEKLY"};
   /**
    * Hours in one full-time day. Used only when allocation metric 3 turns segment values into
    * allocation rates.
    */
   private static final double fteHoursPerDay = 8.0;
   
   /**
    * Derived in setCurveType and never read from the configuration row. When true, the stored
    * field holds a dictionary keyed by curve type, and this action rewrites only the entry for its
    * own type.
    */
   private boolean isDictionaryCurve;
   /**
    * Derived in setCurveType. When true, a calendar must be decoded from the record, and segments
    * are laid out against that calendar.
    */
   private boolean requiresCalendar;
   private String curveType;
   private String curveField;
   private String curveDefault;
   private int allocationMetric;
   private String availCurveField;
   private String calCurveField;
   private String segmentStartField;
   private String segmentFinishField;
   private String segmentValueField;
   private boolean segmentIsComplete;
   private String fiscalCurveEntity;
   private String fiscalCurvePeriodType;

   /**
    * Prepared once in the constructor and reused for every record. Their parameters are rebound on
    * each run, and close() releases them.
    */
   private DBNamedPreparedStatement pCurveSelectSQL;
   private DBNamedPreparedStatement pCurveUpdateSQL;
   private DBNamedPreparedStatement pSegmentSelectSQL;
   
   /**
    * Reads the action's settings from one row of the action configuration query. Statement
    * preparation failures are rethrown as DataProcessorException with the action name.
    */
   protected DataActionCurveUpdate(DataProcessor dataProcessor, DBResultSet rs) throws SQLException, DataProcessorException{
      
      super(dataProcessor, rs);
      
      // The metric must be set before the curve type, because setCurveType reads it to decide
      // whether a calendar is required.
      setAllocationMetric(rs.getInt("ALLOC_METRIC"));
      setCurveType(rs.getString("CURVE_TYPE"));
      setCurveField(rs.getString("CURVE_FIELD"));
      setCurveDefault(rs.getString("CURVE_DEFAULT"));
      setAvailabilityCurveField(rs.getString("AVAIL_CURVE_FLD"));
      setCalendarCurveField(rs.getString("CAL_CURVE_FLD"));
      setSegmentStartField(rs.getString("SEGMENT_START_FIELD"));
      setSegmentFinishField(rs.getString("SEGMENT_FINISH_FIELD"));
      setSegmentValueField(rs.getString("SEGMENT_VALUE_FIELD"));
      setSegmentIsComplete(rs.getBoolean("SEGMENT_IS_COMPLETE"));
      setFiscalCurveEntity(rs.getString("FISCAL_CURVE_ENTITY"));
      setFiscalCurvePeriodType(rs.getString("FISCAL_CURVE_PERIOD"));
      
      // Validation runs before any statement is prepared, so a missing curve type or update SQL
      // fails without opening database resources.
      validateRequiredFields(rs);
      
      // The curve select is optional. When it is absent, this action can only run nested under a
      // provider that supplies the record hash.
      if (getSQLQueryOptional() != null){  
         try{
            setCurveSelectSQL(dataProcessor.getDBConnection().prepareNamedStatement(getSQLQueryOptional()));
         }catch(Exception e){
            throw new DataProcessorException("Unable to prepare the curve select query: " + getName() + ". " + e.getMessage(), e);
         }
      }
      
      try{
         setCurveUpdateSQL(dataProcessor.getDBConnection().prepareNamedStatement(rs.getString("CURVE_UPDATE_SQL")));
      }catch(Exception e){
         // Closes whatever statements are already prepared before the constructor fails.
         close(dataProcessor, null);
         throw new DataProcessorException("Unable to prepare the curve update query: " + getName() + ". " + e.getMessage(), e);
      }

      if (rs.getString("CURVE_SEGMENT_SELECT_SQL") != null){   
         try{
            setSegmentSelectSQL(dataProcessor.getDBConnection().prepareNamedStatement(rs.getString("CURVE_SEGMENT_SELECT_SQL")));
         }catch(Exception e){
            close(dataProcessor, null);
            throw new DataProcessorException("Unable to prepare the segment select query: " + getName() + ". " + e.getMessage(), e);
         }
      }
   }
   
   /**
    * Standalone entry point. It works only when a curve select query is configured. That query
    * then fills an empty record hash, and the action runs with no record ID.
    */
   protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result) throws SQLException, DataProcessorException {
      
      if (getCurveSelectSQL() != null)
         return executeAction(dataProcessor, dataProcess, result, new HashMap<String,String>(), null);
      
      throw new DataProcessorException("A curve update must be nested under a Data Provider action or provide a SQL Query");
   }
   
   /**
    * Handles one record. The curve select row is merged into the hash first, and the required
    * fields are checked in three casings. The availability and calendar curves are decoded next.
    * Then either the curve or the calendar branch binds and runs the update. Any failure inside
    * the try marks the result FAILURE and is rethrown wrapped.
    */
   protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result, HashMap<String,String> parentRecordHash, String recordID) throws DataProcessorException, SQLException{

      dataProcess.setDataActionIDParam(getID());
      result.setRecordID(recordID);
      NkCurve curve = null;
      NkCurve availCurve = null;
      NkCalendar calCurve = null;
      PVDictionary dictionary = null;
      
      // When the execute-if condition is false, the action returns at once and the result is left
      // unchanged.
      if (!buildExecuteIf(dataProcessor, dataProcess, parentRecordHash)) return result;
      
      // This must run before the field checks below. It either copies the row into the hash or
      // adds the query's columns with null values, so a record with no row can still pass the
      // checks.
      executeCurveSelectQuery(dataProcessor, dataProcess, parentRecordHash, recordID, result);
      
      //curve update?
      if (!getCurveType().equals("calResetDayToBase")){
         // Only the presence of the key is checked, not its value. A null value passes here and
         // makes getCurve build a new empty curve.
         if (!parentRecordHash.containsKey(getCurveField()) && !parentRecordHash.containsKey(getCurveField().toUpperCase()) && !parentRecordHash.containsKey(getCurveField().toLowerCase()))
            throw new DataProcessorException("The Curve Field is not found in the result set: " + getCurveField());
      } else {
         //update a calendar
         if (!parentRecordHash.containsKey(getCalendarCurveField()) && !parentRecordHash.containsKey(getCalendarCurveField().toUpperCase()) && !parentRecordHash.containsKey(getCalendarCurveField().toLowerCase()))
            throw new DataProcessorException("The Calendar Curve Field is not found in the result set: " + getCalendarCurveField());
      }
      
      // Each of these returns null when this curve type and metric do not need it. Otherwise it
      // throws if the field is missing or the hex cannot be decoded.
      availCurve = getAvailCurve(parentRecordHash);
      calCurve = getCalCurve(parentRecordHash);
      
      // Metric 2 divides each segment by availability times calendar work time, so both curves
      // must be present.
      if (getCurveType().equals("alloc") && getAllocationMetric()==2 && (availCurve == null || calCurve == null))
         throw new DataProcessorException("An availability curve and a calendar curve are required to load allocation hours");
      
      if (getCurveType().equals("alloc") && getAllocationMetric()==3 && (availCurve == null || calCurve == null))
         throw new DataProcessorException("An availability curve  is required to load FTEs");
      
      // Covers every calendar-based type other than alloc. getCalCurve already throws when the
      // field is absent, so this catches a null calendar.
      if (getRequiresCalendar() && calCurve == null)
         throw new DataProcessorException("A calendar is required to load a curve with type: " + getCurveType());
      
      try {
         if (!getCurveType().equals("calResetDayToBase")){
            // The dictionary must be decoded before getCurve, which pulls this type's curve out of
            // it when the field is not empty.
            dictionary = getDictionary(parentRecordHash);
            curve = getCurve(dataProcessor, dataProcess, dictionary, parentRecordHash);
            setCurveDefault(dataProcessor, dataProcess, parentRecordHash, curve);
            buildCurveSegments(dataProcessor, dataProcess, parentRecordHash, curve, availCurve, calCurve);
         
            //set record hash with the curve sum
            parentRecordHash.put(getCurveField() + "_SUM", String.valueOf(curve.getSum()));
            
            // The curve sum is put into the hash before binding, so the update SQL can refer to a
            // parameter named with the curve field plus _SUM.
            bindSQL(dataProcessor, dataProcess, parentRecordHash, getCurveUpdateSQL()); 
            
            // For dictionary types, the updated curve replaces the entry for this curve type, and
            // the whole dictionary is encoded back. Entries for other types are carried over as
            // decoded.
            if (getIsDictionaryCurve()){
               //put the curve into the dictionary under the curve type
               dictionary.put(new NkString(getCurveType()), curve);
               
               //set record hash with hex string
               parentRecordHash.put(getCurveField(), CurveUtils.pvDictionaryToHexString(dictionary));
            
               //replace variable in update query if one exists
               if (getCurveUpdateSQL().hasParameter(getCurveField()))
                  getCurveUpdateSQL().setPVDictionary(getCurveField(), dictionary);

            } else {
               //set record hash with hex string
               parentRecordHash.put(getCurveField(), CurveUtils.byteArrayToHexString(curve.toBytes()));
               
               //replace variable in update query if one exists
               if (getCurveUpdateSQL().hasParameter(getCurveField()))
                  getCurveUpdateSQL().setNkCurve(getCurveField(), curve);
            }
         } else {
            // The shifts are reset first, so that all three encodings below are built from the
            // changed calendar.
            resetCalendarDays(dataProcessor, dataProcess, calCurve, parentRecordHash);
            bindSQL(dataProcessor, dataProcess, parentRecordHash, getCurveUpdateSQL());
            
            //set calendar hex in record hash.  Replace variable in update query if it exists
            parentRecordHash.put(getCalendarCurveField(), CurveUtils.calendarToHexString(calCurve));
            // The calendar field holds the calendar itself. Suffix _ODF holds its conversion to a
            // curve, and suffix _SQL holds that curve's SQL form. Each is put into the hash and
            // bound only if the update query names it.
            if (getCurveUpdateSQL().hasParameter(getCalendarCurveField()))
               getCurveUpdateSQL().setNkCalendar(getCalendarCurveField(), calCurve);

            //set odf calendar hex in record hash.  Replace variable in update query if it exists
            NkCurve odfCalCurve = CurveUtils.calendarToOdfCalendar(calCurve);
            parentRecordHash.put(getCalendarCurveField() + "_ODF", CurveUtils.curveToHexString(odfCalCurve));
            if (getCurveUpdateSQL().hasParameter(getCalendarCurveField() + "_ODF"))
               getCurveUpdateSQL().setNkCurve(getCalendarCurveField() + "_ODF", odfCalCurve);

            //set odf calendar SQL hex in record hash.  Replace variable in update query if it exists
            String sqlCalCurve = CurveUtils.odfCalendarToSqlCurve(odfCalCurve);
            parentRecordHash.put(getCalendarCurveField() + "_SQL", sqlCalCurve);
            if (getCurveUpdateSQL().hasParameter(getCalendarCurveField() + "_SQL"))
               getCurveUpdateSQL().setString(getCalendarCurveField() + "_SQL", sqlCalCurve);
         }
         
         //update the curve
         int numRecords = getCurveUpdateSQL().executeUpdate();
         
         // Zero updated rows counts as one warning record rather than a failure. Processing still
         // continues to the commit.
         if (numRecords == 0){
            result.setStatus(Result.ResultStatus.WARNING);
            result.setWarnRecords(1);
            result.setDescription("The curve update query did not update any records.");
         } else {
            result.setStatus(Result.ResultStatus.SUCCESS);
            result.setSuccessRecords(numRecords);
         }
         
         // The commit happens per record, and only when the action is configured to commit.
         if (getCommit())
            commit(dataProcessor);
         
         printActionResult(dataProcessor, result);
         
         return result;
      
      } catch(Exception e){
         // The failure status and message are set on the result before rethrowing, so callers that
         // catch the exception can still report them.
         result.setStatus(Result.ResultStatus.FAILURE);
         result.setDescription(e.getMessage());
         throw new DataProcessorException("Unable to execute Curve update action: " + getName() + ". " + e.getMessage(), e);
      } finally { 
         // Runs on every path, so the elapsed time is recorded for success, warning and failure.
         result.stopTime();
      }
   }
   
   //Resets calendar days between two date values.
   private void resetCalendarDays(DataProcessor dataProcessor, DataProcess dataProcess, NkCalendar calCurve, HashMap<String,String> parentRecordHash) throws DataProcessorException{
      
     // Both date fields are read from the record hash with the case ignored. Their values must
     // parse as XML-style date-times, and calCurve.resetShifts then restores the calendar between
     // the two dates.
     if (getSegmentStartField() != null && getSegmentFinishField() != null){
        
        NkDate resetStartDate = null;
        NkDate resetFinishDate = null;
        
        String resetStartDateString = getParameterIgnoreCase(getSegmentStartField(), parentRecordHash);
        String resetFinishDateString = getParameterIgnoreCase(getSegmentFinishField(), parentRecordHash);
        
        if (resetStartDateString == null || resetFinishDateString == null)
           throw new DataProcessorException("Values were not set for the Segment Start Field and/or the Segment Finish Fields. Segment Start Value: " + resetStartDateString + ". Segment Finish Value: " + resetFinishDateString);
        
        try {
           resetStartDate = new NkDate(Utils.dateFromXmlDate(resetStartDateString), false);
        } catch (Exception e){
           throw new DataProcessorException("Unable to convert the Segment Start Field value to a date using format 'YYYY-MM-DDTHH24:MI:SS': " + resetStartDateString + ". " + e.getMessage(), e);
        }
        
        try {
           resetFinishDate = new NkDate(Utils.dateFromXmlDate(resetFinishDateString), false);
        } catch (Exception e){
           throw new DataProcessorException("Unable to convert the Segment Finish Field value to a date using format 'YYYY-MM-DDTHH24:MI:SS': " + resetFinishDateString + ". " + e.getMessage(), e);
        }
        
        dataProcessor.println("Reset Calendar Date. Start Date: " + resetStartDate + ". Finish Date: " + resetFinishDate + ".", 2);
        //Reset the calendar shifts between the two dates
        calCurve.resetShifts(resetStartDate, resetFinishDate);
     } else {
        throw new DataProcessorException("A Segment Start Field and Segment Finish Field are required to update a calendar");
     }
   }
   
   /**
    * Runs the optional curve select for one record and merges its single row into the hash. More
    * than one row is rejected. The result set is closed in every case.
    */
   private void executeCurveSelectQuery(DataProcessor dataProcessor, DataProcess dataProcess, HashMap<String,String> parentRecordHash, String recordID, Result result) throws DataProcessorException, SQLException {
      
      // This local variable shadows the field of the same name. It is filled from the getter
      // below.
      DBNamedPreparedStatement pCurveSelectSQL;
      DBResultSet rs = null;
      
      // With no curve select configured, the hash is used exactly as the parent supplied it.
      if (getSQLQueryOptional() == null) return;

      pCurveSelectSQL = getCurveSelectSQL();

      try{
         bindSQL(dataProcessor, dataProcess, parentRecordHash, pCurveSelectSQL);
         
         rs = pCurveSelectSQL.executeQuery();
         
         // Values from the select row overwrite parent values with the same key. For example, a
         // parent value A=1 and a row value A=2 leave A=2.
         if (rs.next()){
            
            //copy result set into parentRecordHash
            //Note: Will replace any record hash values with those of the child result set
            for (Map.Entry<String, String> entry : rs.getRecordHashString().entrySet())
               parentRecordHash.put(entry.getKey(), entry.getValue());
            
         } else {
            //If no records returned, get column list and put in parent record hash map
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++){
               // The column label is added with a null value only when the hash lacks that key.
               // Existing parent values are never overwritten with null.
               String columnName = rs.getMetaData().getColumnLabel(i);
               if (!parentRecordHash.containsKey(columnName))
                  parentRecordHash.put(columnName, null);                  
            }
         }
               
         // A second call to next detects a second row. The row already merged stays in the hash,
         // but the action fails.
         if (rs.next())
            throw new DataProcessorException("The Curve Select query cannot return more than one record");

      } catch(Exception e){
         result.setStatus(Result.ResultStatus.FAILURE);
         result.setDescription(e.getMessage());
         throw new DataProcessorException("Unable to execute Curve Select query: " + getName() + ". " + e.getMessage(), e);
      } finally {
         result.stopTime();
         // Closing here covers both normal completion and exceptions.
         if (rs != null) rs.close();
      }
   }
   
   /**
    * Optional step. With no segment select configured, the curve keeps the segments decoded from
    * its hex and any default that was set.
    */
   private void buildCurveSegments(DataProcessor dataProcessor, DataProcess dataProcess, HashMap<String,String> recordHash, NkCurve curve, NkCurve availCurve, NkCalendar calCurve) throws DataProcessorException, SQLException{
      
      DBResultSet rs = null;
    
      if (getSegmentSelectSQL() == null) return;
      
      try{
         
         // All three field names are required because each segment row needs a start, a finish and
         // a value.
         if (getSegmentStartField() == null || getSegmentFinishField() == null || getSegmentValueField() == null)
            throw new DataProcessorException("Unable to set curve segments without a Segment Start Field, Segment Finish Field, and a Segment Value field");

         bindSQL(dataProcessor, dataProcess, recordHash, getSegmentSelectSQL());

         // The segment query is bound from the same record hash, so it can filter by fields of the
         // current record.
         rs = executeCurveSegmentSelectQuery(getSegmentSelectSQL());
         
         // The column names and SQL types are checked before any row is read. A misconfigured
         // query therefore fails before the curve is changed.
         validateCurveSegmentResultSetFields(dataProcessor, rs);
         addCurveSegments(curve, rs, availCurve, calCurve);
           
      }finally{
         if (rs != null) rs.close();
      }
   }
   
   /**
    * Adds one segment per result row and then calls optimize on the curve. Any error is wrapped
    * with a segment-specific message.
    */
   private void addCurveSegments(NkCurve curve, DBResultSet rs, NkCurve availCurve, NkCalendar calCurve) throws SQLException, DataProcessorException{
      
      try{
         // When segments are marked complete, existing segments are cleared, so the query rows
         // replace the curve. Otherwise the rows are laid over the segments already there.
         if (getSegmentIsComplete())
            curve.getSegments().clear();
         
         while(rs.next()){
            double segmentValue = rs.getDouble(getSegmentValueField());
            
            // Metric 2 turns hours into a rate. For example, 40 segment hours with an availability
            // default of 1.0 and a diffWorktime of 80 over the span gives 40 / 80 = 0.5.
            if (getCurveType().equals("alloc") && getAllocationMetric()==2){
               // Only the availability curve's default is used, not its values over the segment's
               // dates.
               double segmentAvail = availCurve.getDefault()*calCurve.diffWorktime(rs.getNkTime(getSegmentStartField()), rs.getNkTime(getSegmentFinishField()));
               segmentValue /= segmentAvail;
            } else if (getCurveType().equals("alloc") && getAllocationMetric()==3)
               segmentValue /= (availCurve.getDefault()*calCurve.getHoursPerDay())/fteHoursPerDay;

            // Calendar-based types pass the calendar so the segment is placed against it. Other
            // types pass null.
            if (getRequiresCalendar())
               curve.setSegment(rs.getNkTime(getSegmentStartField()), rs.getNkTime(getSegmentFinishField()), segmentValue, calCurve);
            else
               curve.setSegment(rs.getNkTime(getSegmentStartField()), rs.getNkTime(getSegmentFinishField()), segmentValue, null);
         }

         //optimize segments
         curve.optimize();

      } catch (Exception e){
         throw new DataProcessorException("Unable to add segments to the curve. " + e.getMessage(), e);
      }
   }
   
   /**
    * Each column is looked up by name, and a result of 0 means the column is missing. Start and
    * finish must be DATE or TIMESTAMP, and the value must be NUMERIC, DECIMAL or BIGINT.
    */
   private void validateCurveSegmentResultSetFields(DataProcessor dataProcessor, DBResultSet rs) throws DataProcessorException, SQLException{

      int startColIndex;
      int finishColIndex;
      int valueColIndex;
      
      //validate required columns
      
      //segment start field
      startColIndex = rs.findColumnNoException(getSegmentStartField());
      if (startColIndex == 0)
         throw new DataProcessorException("The segment select query does not contain the segment start field: " + getSegmentStartField());
      if (rs.getMetaData().getColumnType(startColIndex) != Types.DATE && rs.getMetaData().getColumnType(startColIndex) != Types.TIMESTAMP)
         throw new DataProcessorException("The segment start field is not a date: " + rs.getMetaData().getColumnTypeName(startColIndex));
      
      //segment finish field
      finishColIndex = rs.findColumnNoException(getSegmentFinishField());
      if (finishColIndex == 0)
         throw new DataProcessorException("The segment select query does not contain the segment finish field: " + getSegmentFinishField());
      if (rs.getMetaData().getColumnType(finishColIndex) != Types.DATE && rs.getMetaData().getColumnType(finishColIndex) != Types.TIMESTAMP)
         throw new DataProcessorException("The segment finish field is not a date: " + rs.getMetaData().getColumnTypeName(finishColIndex));
      
      //segment value field 
      valueColIndex = rs.findColumnNoException(getSegmentValueField());
      if (valueColIndex == 0)
         throw new DataProcessorException("The segment select query does not contain the segment value field: " + getSegmentValueField());
      // Any other numeric SQL type, such as INTEGER or DOUBLE, is rejected here.
      if (rs.getMetaData().getColumnType(valueColIndex) != Types.NUMERIC && rs.getMetaData().getColumnType(valueColIndex) != Types.DECIMAL && rs.getMetaData().getColumnType(valueColIndex) != Types.BIGINT)
         throw new DataProcessorException("The segment value field is not numeric: " + rs.getMetaData().getColumnTypeName(valueColIndex));
      
   }
   
   /**
    * Wraps any failure from the segment query in a DataProcessorException. On success, the caller
    * must close the returned result set.
    */
   private DBResultSet executeCurveSegmentSelectQuery(DBNamedPreparedStatement pSegmentSelectSQL) throws DataProcessorException{
      
      try{   
         return pSegmentSelectSQL.executeQuery();
         
      } catch (Exception e){
         throw new DataProcessorException("Unable to execute the curve segment query. " + e.getMessage(), e);
      }
   }
   
   /**
    * Sets the curve's default rate, which applies to alloc curves only. The configured default may
    * contain variables, which are filled from the record.
    */
   private void setCurveDefault(DataProcessor dataProcessor, DataProcess dataProcess, HashMap<String,String> recordHash, NkCurve curve) throws DataProcessorException{
      
      if (!getCurveType().equals("alloc") || getCurveDefault() == null) return;
      
      String curveDefaultString = replaceVariables(dataProcessor, dataProcess, recordHash, getCurveDefault(), "Curve Default");
      double curveDefault;
      
      // When the default is empty after substitution, the curve's existing default is kept.
      if (curveDefaultString == null || curveDefaultString.length() == 0) return;
      
      try{
         curveDefault = Double.parseDouble(curveDefaultString);
         curve.setDefault(curveDefault);
      } catch (Exception e){
         throw new DataProcessorException("Unable to cast curve default to a double: " + curveDefaultString + ". " + e.getMessage(), e);
      }
   }
   
   /**
    * Returns the curve to update. An empty field creates a new curve for the type. A dictionary
    * type takes its entry from the decoded dictionary. Otherwise the hex is decoded, as a
    * FiscalCurve for the fiscal type.
    */
   private NkCurve getCurve(DataProcessor dataProcessor, DataProcess dataProcess, PVDictionary dictionary, HashMap<String,String> recordHash) throws DataProcessorException{
      
      NkCurve curve;
      String curveString = getParameterIgnoreCase(getCurveField(), recordHash);
      
      if (curveString == null || curveString.length() == 0){
         // Alloc curves are created with NkCurve(1), and other non-fiscal types with NkCurve(2).
         if (getCurveType().equals("alloc"))
            return new NkCurve(1);
         else if (getCurveType().equals("fiscal")){
            //create a new fiscal curve from the entity and period type
            FiscalCurve fiscalCurve = new FiscalCurve();
            String entityCode;
            String periodType;

            entityCode = replaceVariables(dataProcessor, dataProcess, recordHash, getFiscalCurveEntity(), "Fiscal Curve Entity");
            if (entityCode == null || entityCode.length() == 0)
               throw new DataProcessorException("An Entity Code is required to create a new Fiscal Curve");
            
            periodType = replaceVariables(dataProcessor, dataProcess, recordHash, getFiscalCurvePeriodType(), "Fiscal Curve Period Type");
            if (periodType == null || periodType.length() == 0)
               throw new DataProcessorException("A Period Type is required to create a new Fiscal Curve");
            
            // The period type is matched without regard to case. For example, monthly becomes
            // MONTHLY, which is accepted.
            periodType = periodType.toUpperCase();
            if (!Arrays.asList(fiscalPeriodTypes).contains(periodType))
               throw new DataProcessorException("Illegal Fiscal Period Type: " + periodType + ". A Period Type must be either 13_PERIODS_PER_YEAR, ANNUALLY, MONTHLY, QUARTERLY, SEMI_MONTHLY, WEEKLY.");

            fiscalCurve.setEntityCode(entityCode);
            fiscalCurve.setFiscalPeriodType(periodType);

            return fiscalCurve;

         }else
            return new NkCurve(2);
      }
      
      // For dictionary types, curveString only shows that the field is present. The curve comes
      // from the dictionary that getDictionary already decoded.
      if (getIsDictionaryCurve()){
         
         NkString curveIndex = new NkString(getCurveType());
         
         // When the dictionary has no entry for this type, a new NkCurve(2) is created. It is
         // stored back under this type after the update.
         if (dictionary.containsKey(curveIndex))
            curve = (NkCurve)dictionary.get(new NkString(curveIndex));
         else
            curve = new NkCurve(2);
 
      } else {

         // Fiscal curves must be decoded with their own decoder, so their entity code and period
         // type survive.
         if (getCurveType().equals("fiscal")){
            
            try{
               curve = CurveUtils.hexStringToFiscalCurve(curveString);
            } catch (Exception e){
               throw new DataProcessorException("Unable to build fiscal curve from hex string. " + e.getMessage(), e);
            }

         } else {
         
            try{
               curve = CurveUtils.hexStringToNkCurve(curveString);
            } catch (Exception e){
               throw new DataProcessorException("Unable to build curve from hex string. " + e.getMessage(), e);
            }
         }
      }
      
      return curve;
   }
   
   /**
    * Returns null for types that are not dictionary types. For dictionary types, it returns a
    * decoded dictionary, or a new empty one when the field is empty.
    */
   private PVDictionary getDictionary(HashMap<String,String> recordHash) throws DataProcessorException{
      
      if (!getIsDictionaryCurve()) return null;
      
      PVDictionary dictionary;
      String dictionaryCurveString = getParameterIgnoreCase(getCurveField(), recordHash);
      
      if (dictionaryCurveString == null || dictionaryCurveString.length() == 0)
         return new PVDictionary();
      
      try{  
         dictionary = CurveUtils.hexStringToPvDictionary(dictionaryCurveString);
      } catch (Exception e){
         throw new DataProcessorException("Unable to build dictionary curve using field: " + getCurveField() + ". " + e.getMessage(), e);
      }
      
      return dictionary;
   }
   
   /**
    * Decoded only for alloc curves with metric 2 or 3. Here the availability field is required,
    * and a missing or null value in the record is an error.
    */
   public NkCurve getAvailCurve(HashMap<String,String> recordHash) throws DataProcessorException{

      if (!getCurveType().equals("alloc") || (getAllocationMetric() != 2 && getAllocationMetric() != 3)) return null;
      
      NkCurve availCurve = null;
      
      if (getAvailabilityCurveField() == null)
         throw new DataProcessorException("The Availability Curve Field is required to update an allocation curve based on hours");
      
      String availCurveString = getParameterIgnoreCase(getAvailabilityCurveField(), recordHash);

      // A null value throws here. For the curve field, a null value instead means a new curve.
      if (availCurveString == null)
         throw new DataProcessorException("The Availability Curve Field is not found in the result set: " + getAvailabilityCurveField());
 
      try{
         availCurve = CurveUtils.hexStringToNkCurve(availCurveString);
      } catch (Exception e){
         throw new DataProcessorException("Unable to build availability curve using field: " + getAvailabilityCurveField() + ". " + e.getMessage(), e);
      }
      
      return availCurve;
   }
   
   /**
    * Returns null when no calendar is required. Otherwise the field must be configured and have a
    * non-null value in the record.
    */
   public NkCalendar getCalCurve(HashMap<String,String> recordHash) throws DataProcessorException{
      
      if (!getRequiresCalendar()) return null;
      
      NkCalendar calCurve = null;
      
      if (getCalendarCurveField() == null)
         throw new DataProcessorException("The Calendar Curve Field is required");

      String calCurveString = getParameterIgnoreCase(getCalendarCurveField(), recordHash);
      
      if (calCurveString == null)
         throw new DataProcessorException("The Calendar Curve Field is not found in the result set: " + getCalendarCurveField());
      
      try{
         calCurve = CurveUtils.hexStringToNkCalendar(calCurveString);
      } catch (Exception e){
         throw new DataProcessorException("Unable to build calendar curve using field: " + getCalendarCurveField() + ". " + e.getMessage(), e);
      }
      
      return calCurve;
   }
   
   /**
    * Logs only when printing of results is enabled. The description is included only when one is
    * set, as in a warning or a failure.
    */
   protected void printActionResult(DataProcessor dataProcessor, Result result)
   {
      if (getPrintResults()){
         
         if (result.getDescription() != null)
            dataProcessor.println(result.getLogLevel(), "Action: " + getName() + " (" + getActionType() + "). Records: " + 
                                  result.getSuccessRecordsString() + ". Error: " + result.getDescription() + 
                                  ". Elapsed Time: " + result.getElapsedTimeString() + ".", 0);
         else 
            dataProcessor.println(result.getLogLevel(), "Action: " + getName() + " (" + getActionType() + "). Records: " + 
                                  result.getSuccessRecordsString() + ". Elapsed Time: " + result.getElapsedTimeString() + ".", 0);
      }
   }
   
   //overrides superclass method to close queries
   public void close(DataProcessor dataProcessor, DataProcess dataProcess) throws SQLException, DataProcessorException
   {
      // The superclass is closed first. Then each prepared statement is closed if it exists.
      super.close(dataProcessor, dataProcess);
      
      //close queries
      if (getCurveSelectSQL() != null)
         getCurveSelectSQL().close();
      if (getCurveUpdateSQL() != null)
         getCurveUpdateSQL().close();
      if (getSegmentSelectSQL() != null)
         getSegmentSelectSQL().close();
   }
   
   /**
    * Called from the constructor after all settings are read. The curve type and update SQL are
    * always required. The curve field is required for every type except calResetDayToBase, which
    * requires a calendar field instead.
    */
   protected void validateRequiredFields(DBResultSet rs) throws DataProcessorException, SQLException{
      
      if (getCurveType()== null || (rs.getString("CURVE_UPDATE_SQL") == null))
         throw new DataProcessorException("A " + getActionType() + " action (" + getName() + ") cannot be instantiated without values in all required File fields.");
      
      if ( (!getCurveType().equals("calResetDayToBase")) && (getCurveField() == null))
         throw new DataProcessorException("A " + getActionType() + " action (" + getName() + ") requires a Curve Field.");
      
      if ( (getCurveType().equals("calResetDayToBase")) && (getCalendarCurveField() == null))
         throw new DataProcessorException("A " + getActionType() + " action (" + getName() + ") requires a Calendar Curve Field to update a calendar.");
   }
   
   /**
    * Read-only view of the flag derived in setCurveType.
    */
   private boolean getIsDictionaryCurve(){ return isDictionaryCurve; }

   private boolean getRequiresCalendar(){ return requiresCalendar; }
   
   private String getCurveType(){ return curveType; }
   
   private String getCurveField(){ return curveField; }
   
   private String getCurveDefault(){ return curveDefault; }
   
   private int getAllocationMetric(){ return allocationMetric; }
   
   private String getAvailabilityCurveField(){ return availCurveField; }
   
   private String getCalendarCurveField(){ return calCurveField; }
   
   private String getSegmentStartField(){ return segmentStartField; }
   
   private String getSegmentFinishField(){ return segmentFinishField; }
   
   private String getSegmentValueField(){ return segmentValueField; }
   
   private boolean getSegmentIsComplete(){ return segmentIsComplete; }
   
   private String getFiscalCurveEntity() { return fiscalCurveEntity; }
   
   private String getFiscalCurvePeriodType() { return fiscalCurvePeriodType; }

   private DBNamedPreparedStatement getCurveSelectSQL(){ return pCurveSelectSQL; }
   
   private DBNamedPreparedStatement getCurveUpdateSQL(){ return pCurveUpdateSQL; }
   
   private DBNamedPreparedStatement getSegmentSelectSQL(){ return pSegmentSelectSQL; }
   
   private void setIsDictionaryCurve(boolean isDictionaryCurve){ this.isDictionaryCurve = isDictionaryCurve; }
   
   private void setRequiresCalendar(boolean requiresCalendar){ this.requiresCalendar = requiresCalendar; }
   
   /**
    * Sets the type and derives the dictionary and calendar flags from it. It reads
    * allocationMetric, so the metric must already be set. A null type leaves both flags unchanged.
    */
   private void setCurveType(String curveType){ 
      
      this.curveType = curveType;
      if (curveType == null)
         return;
      
      // These five types are stored inside a dictionary. Every other type is stored as a single
      // curve.
      if (curveType.equals("prEstCurve") || curveType.equals("prActCurve") || curveType.equals("prBaseCurve") || 
          curveType.equals("usage") || curveType.equals("cost"))
         setIsDictionaryCurve(true);
      else
         setIsDictionaryCurve(false);
      
      // For example, alloc with metric 1, fiscal and general need no calendar. Alloc with metric 2
      // or 3 and every other type need one.
      if ((curveType.equals("alloc") &&(getAllocationMetric() == 1)) ||
          curveType.equals("fiscal") || 
          ( (curveType.equals("general"))) )
         setRequiresCalendar(false);
      else
         setRequiresCalendar(true);
      // The else branch above already sets this flag for calResetDayToBase. This line states that
      // rule on its own.
      if (curveType.equals("calResetDayToBase"))
         setRequiresCalendar(true);
   }
   
   private void setCurveField(String curveField){ this.curveField = curveField; }
   
   private void setCurveDefault(String curveDefault){ this.curveDefault = curveDefault; }
   
   private void setAllocationMetric(int allocationMetric){ this.allocationMetric = allocationMetric; }
   
   private void setAvailabilityCurveField(String availabilityCurveField){ this.availCurveField = availabilityCurveField; }
   
   private void setCalendarCurveField(String calendarCurveField){ this.calCurveField = calendarCurveField; }
   
   private void setSegmentStartField(String segmentStartField){ this.segmentStartField = segmentStartField; }
   
   private void setSegmentFinishField(String segmentFinishField){ this.segmentFinishField = segmentFinishField; }
   
   private void setSegmentValueField(String segmentValueField){ this.segmentValueField = segmentValueField; }
   
   private void setSegmentIsComplete(boolean segmentIsComplete){ this.segmentIsComplete = segmentIsComplete; }
   
   private void setFiscalCurveEntity(String fiscalCurveEntity){ this.fiscalCurveEntity = fiscalCurveEntity; }
   
   private void setFiscalCurvePeriodType(String fiscalCurvePeriodType){ this.fiscalCurvePeriodType = fiscalCurvePeriodType; }
   
   private void setCurveSelectSQL(DBNamedPreparedStatement pCurveSelectSQL){ this.pCurveSelectSQL = pCurveSelectSQL; }
   
   private void setCurveUpdateSQL(DBNamedPreparedStatement pCurveUpdateSQL){ this.pCurveUpdateSQL = pCurveUpdateSQL; }
   
   private void setSegmentSelectSQL(DBNamedPreparedStatement pSegmentSelectSQL){ this.pSegmentSelectSQL = pSegmentSelectSQL; }
   
}
