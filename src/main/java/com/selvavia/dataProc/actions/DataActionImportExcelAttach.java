/*
 * Imports Excel workbooks stored as file attachments. importData gets a map of file version IDs to
 * file names and reads each file's bytes into a POI workbook. It passes the workbook and a
 * per-file Result to the inherited consumeFileData, then adds that file's counts to the caller's
 * Result. Each workbook reached in the loop is archived and deleted in a finally block, whether or
 * not its import succeeded. The constructor runs validateRequiredFields after the superclass
 * constructor, so construction fails when any of the three file settings is null.
 */
package com.selvavia.dataProc.actions;

import com.niku.union.odf.exception.ODFException;
import com.niku.union.security.StringEncrypter;
import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.result.Result.ResultStatus;
import com.selvavia.utils.EncryptionException;
import com.selvavia.ws.WSException;
import com.selvavia.xml.XmlFileException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.Version;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class DataActionImportExcelAttach extends DataActionImportExcel {

  protected DataActionImportExcelAttach(DataProcessor dataProcessor, DBResultSet rs) throws SQLException, DataProcessorException, ODFException,
                                        EncryptionException, StringEncrypter.EncryptionException, XmlFileException,
                                        IOException {
    super(dataProcessor, rs);

    this.validateRequiredFields(rs);

  }

  @Override
  protected Result importData(DataProcessor dataProcessor, DataProcess dataProcess, Result result, HashMap<String,String> recordHash, String recordID)
                              throws DataProcessorException, SQLException, WSException, IOException, NoFilesFoundException, ImportErrorException,
                              ZeroImportException, TabNotFoundException {

    LinkedHashMap<Long,String> fileInfoHash = this.getFileAttachInfo(dataProcessor, dataProcess);

    // The guard applies only when attachments exist; with an empty map the code still goes on to
    // checkFilesExist.
    if (fileInfoHash.size() > 0 && dataProcessor.getGELContext() == null) {
      // without a GEL context, log a warning and do nothing
      dataProcessor.println("WARN", "Cannot process an attachment without a GEL context", 0);
      return result;
    }

    this.checkFilesExist(dataProcessor, fileInfoHash);

    for (Map.Entry<Long,String> entry : fileInfoHash.entrySet()) {

      // Holds only this file's counts and failure status, and is what archiveFile and deleteFile
      // receive, kept apart from the running result.
      Result baseFileResult = new Result();
      Workbook wb = null;

      long fileVersionID = entry.getKey();
      String fileName = entry.getValue();
      byte[] fileBytes = this.getFileBytes(fileVersionID);

      try {
        dataProcessor.println("Apache POI Version: " + Version.getVersion(), 3);
        wb = WorkbookFactory.create(new ByteArrayInputStream(fileBytes));

        Result fileResult = new Result(this.getName() + ". File: " + fileName);

        try {
          this.consumeFileData(dataProcessor, dataProcess, fileName, wb, fileResult);
        } catch (Exception e) {
          // Marking FAILURE before rethrowing lets the outer finally archive and delete the file
          // as failed; the exception still propagates, so later files in the map are not
          // processed.
          baseFileResult.setStatus(ResultStatus.FAILURE);
          throw e;
        } finally {
          // Runs on failure too, so partial counts reach both baseFileResult and result before the
          // file's result is printed.
          baseFileResult.incrementSuccessRecords(fileResult.getSuccessRecords());
          baseFileResult.incrementErrorRecords(fileResult.getErrorRecords());

          result.incrementSuccessRecords(fileResult.getSuccessRecords());
          result.incrementErrorRecords(fileResult.getErrorRecords());

          if (fileResult.getErrorRecords() > 0)
            result.setStatus(ResultStatus.FAILURE);

          // The flag is assigned, not combined, so a later file without an error sets it back to
          // false; a FAILURE status set from error records stays.
          result.setIsError(fileResult.getIsError());

          if (fileResult.getIsError())
            result.setError(fileResult.getException());

          this.printActionResult(dataProcessor, fileResult);
        }
      } catch (InvalidFormatException | EncryptedDocumentException e) {
        throw new DataProcessorException("Unable to read excel workbook. " + e.getMessage(), e);
      } finally {

        // wb stays null when WorkbookFactory.create throws, so close is skipped but the bytes are
        // still archived.
        if (wb != null)
          wb.close();

        this.archiveFile(dataProcessor, dataProcess, fileBytes, fileName, baseFileResult);
        this.deleteFile(dataProcessor, fileVersionID, baseFileResult);
      }

      // With option 1 only the first entry is handled, in the LinkedHashMap's insertion order.
      if (this.getFilesToProcessOption() == 1)
        break;

    }

    return result;
  }

  @Override
  protected void validateRequiredFields(DBResultSet rs) throws DataProcessorException, SQLException {

    // getBigDecimal returns null for an SQL NULL column, so any unset file field stops
    // construction.
    if (rs.getBigDecimal("FILE_PROCESSED") == null || rs.getBigDecimal("FILE_FIRST_ROW") == null || rs.getBigDecimal("IMPORT_ERRORS") == null) {
      throw new DataProcessorException(
                                       "A " + this.getActionType() + " action (" + this.getName() + ") cannot be instantiated without values in all File fields.");
    }

  }

}
