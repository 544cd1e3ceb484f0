package com.selvavia.dataProc.actions;

import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

/** Processes Excel import actions */
public class DataActionExcelManager extends DataActionImportFile {
  /**
   Constructs the *DataAction* with the import action information stored in the *DBResultSet*.
   @param dataProcessor the *DataProcessor* running the *DataActionExcelManager* instance.
   @param rs the *DBResultSet* containing the import action information.
   @exception java.sql.SQLException when a *SQLException* occurs
   @exception com.selvavia.dataProc.DataProcessorException when a *DataProcessorException* occurs
   @exception com.niku.union.odf.exception.ODFException when a *ODFException* occurs
   @exception com.selvavia.utils.EncryptionException when a *EncryptionException* occurs
   @exception com.niku.union.security.StringEncrypter.EncryptionException when a *StringEncrypter.EncryptionException* occurs
   @exception com.selvavia.xml.XmlFileException when a *XmlFileException* occurs
   @exception java.io.IOException when a *IOException* occurs
  */
  protected DataActionExcelManager(DataProcessor dataProcessor, DBResultSet rs) throws java.sql.SQLException, DataProcessorException, com.niku.union.odf.exception.ODFException, com.selvavia.utils.EncryptionException, com.niku.union.security.StringEncrypter.EncryptionException, com.selvavia.xml.XmlFileException, java.io.IOException
  {
    super(dataProcessor, rs);
  }

  /**
   Executes the excel import action.
   @param dataProcessor the *DataProcessor* that is loading the process.
   @param dataProcess the parent *DataProcess* containing this action.
   @param result an *Result* object to keep track of processing details.
   @param recordHash the *HashMap* containing values for the current iterator record.
   @param recordID the ID of the current iterator record being processed.
   @return Result the *Result* returned from the DataAction
   @exception com.selvavia.dataProc.DataProcessorException when a *DataProcessorException* occurs
   @exception java.sql.SQLException when a *SQLException* occurs
   @exception com.selvavia.ws.WSException when a *WSException* occurs
   @exception java.io.IOException when a *IOException* occurs
   @exception com.selvavia.utils.EncryptionException when a *EncryptionException* occurs
   @exception com.selvavia.dataProc.actions.NoFilesFoundException when a *NoFilesFoundException* occurs
   @exception com.selvavia.dataProc.actions.FileProcessedException when a *FileProcessedException* occurs
   @exception com.selvavia.dataProc.actions.ImportErrorException when a *ImportErrorException* occurs
   @exception com.niku.dms.util.DMSException when a *DMSException* occurs
   @exception java.lang.ClassNotFoundException when a *ClassNotFoundException* occurs
  */
  protected Result importData(DataProcessor dataProcessor, 
                              DataProcess   dataProcess,
                              Result        result,
                              HashMap<String, String> recordHash,
                              String recordID) throws DataProcessorException,
                                                      java.sql.SQLException,
                                                      com.selvavia.ws.WSException,
                                                      java.io.IOException,
                                                      com.selvavia.utils.EncryptionException,
                                                      NoFilesFoundException,
                                                      FileProcessedException,
                                                      ImportErrorException, 
                                                      com.niku.dms.util.DMSException,
                                                      java.lang.ClassNotFoundException
  {
    BufferedReader br = null;
    DBPreparedStatement pSQL = null;
    DBResultSet rs = null;

    try {
      pSQL = dataProcessor.getQuery("excelDMFileContentsSelect");
      br = getFileContents(dataProcessor, dataProcess, pSQL, rs);
      Result fileResult = new Result("File: Excel Import");

      // Get the records
      try
      {
        // Rows are tallied in a separate fileResult, so this file's totals can be merged and
        // printed on their own.
        consumeFileRows(dataProcessor, dataProcess, "Excel Import", br, fileResult);
      }
      catch(Exception e) 
      {
        result.setStatus(Result.ResultStatus.FAILURE);
        // The failure status is set before rethrowing so callers see FAILURE even though the
        // exception escapes.
        throw e; 
      }
      finally
      {
        // Counts are merged in finally, so rows consumed before an exception are still reported on
        // the action's result.
        result.incrementSuccessRecords(fileResult.getSuccessRecords());
        result.incrementErrorRecords(fileResult.getErrorRecords());
        // Any row error marks the whole action FAILURE, while its successful rows are still
        // counted.
        if (fileResult.getErrorRecords() > 0)
        {
          result.setStatus(Result.ResultStatus.FAILURE);
        }
        // The action's error flag takes this file's value, whether true or false.
        result.setIsError(fileResult.getIsError());
        if (fileResult.getIsError())
        {
          result.setError(fileResult.getException());
        }
        printActionResult(dataProcessor, fileResult);
      }

      return result;
    } finally {
      if(rs != null)
        rs.close();
      if(pSQL != null)
        pSQL.close();
      if(br != null)
        br.close();
    }
  }

  /**
   Get the file contents from the Excel Data Manager instance.
   @param dataProcessor the *DataProcessor* that is loading the process.
   @param dataProcess the parent *DataProcess* containing this action.
   @param pSQL the *DBPreparedStatement* containing the SQL to retrieve the file contents
   @param rs the *rs* containing the results of the SQL
   @exception com.selvavia.dataProc.DataProcessorException when a *DataProcessorException* occurs
   @return BufferedReader the *BufferedReader* created from the Excel Data Manager object
   @exception java.sql.SQLException when a *SQLException* occurs
  */
  private BufferedReader getFileContents(DataProcessor dataProcessor, DataProcess dataProcess, DBPreparedStatement pSQL, DBResultSet rs) throws DataProcessorException, java.sql.SQLException
  {
    BufferedReader br = null;

    try
    {
      String objectInstanceID = dataProcess.getExcelInstanceCode();

      pSQL.setParam(1, objectInstanceID);
      rs = pSQL.executeQuery();
      // A missing row fails the action and names the instance code that was looked up.
      if (!rs.next())
      {
        throw new com.selvavia.dataProc.DataProcessorException("Unable to locate the Excel Data Manager instance with ID: " + objectInstanceID);
      }

      // Create a reader based on the Base64 encoded file contents
      br = new BufferedReader(new InputStreamReader(new org.apache.commons.codec.binary.Base64InputStream(rs.getAsciiStream("FILE_CONTENTS")), getCharSet()));
    }
    catch(Exception e)
    {
      // Every failure here, SQL errors included, is rethrown as DataProcessorException with the
      // original as its cause.
      throw new com.selvavia.dataProc.DataProcessorException("Unable to get the file contents from the Excel Data Manager instance. " + e.getMessage(), e);
    }

    return br;
  }

  /**
   Validates that all required fields are not null.
   @param rs the *DBResultSet* containing the *DataAction* information
   @exception com.selvavia.dataProc.DataProcessorException when a *DataProcessorException* occurs
   @exception java.sql.SQLException when a *SQLException* occurs
  */
  protected void validateRequiredFields(DBResultSet rs) throws com.selvavia.dataProc.DataProcessorException, java.sql.SQLException
  {
    // Validate the Excel specific fields
    if ((getFileEncoding() == null) ||
        (getFileDelimiter() == null) ||
        (rs.getBigDecimal("FILE_FIRST_ROW") == null) || 
        (rs.getBigDecimal("IMPORT_ERRORS") == null) ||
        (rs.getBigDecimal("NO_FILES_FOUND_OPTION") == null))
    {
      throw new com.selvavia.dataProc.DataProcessorException("A " + getActionType() + " action (" + getName() + ") cannot be instantiated without values in all required File fields.");
    }
  }
}
