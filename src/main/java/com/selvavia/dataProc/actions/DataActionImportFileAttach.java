package com.selvavia.dataProc.actions;

import com.niku.dms.util.DMSException;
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

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchProviderException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each file version listed by getFileAttachInfo, keyed by ID in insertion order, is read as bytes
 * and fed as text lines to consumeFileRows. Whatever happens during consumption, the file is then
 * archived and deleted. Per-file counts are folded into a per-file base result and into the shared
 * action result. A GEL context is needed whenever there are attachments, and without one nothing
 * is imported.
 */
public class DataActionImportFileAttach extends DataActionImportFile {

  protected DataActionImportFileAttach(DataProcessor dataProcessor, DBResultSet rs) throws SQLException, DataProcessorException, ODFException,
                                       EncryptionException, StringEncrypter.EncryptionException, XmlFileException,
                                       IOException {
    super(dataProcessor, rs);

    this.validateRequiredFields(rs);

  }

  @Override
  protected Result importData(DataProcessor dataProcessor, DataProcess dataProcess, Result result, HashMap<String,String> recordHash, String recordID)
                              throws DataProcessorException, SQLException, WSException, IOException, EncryptionException, NoFilesFoundException,
                              ImportErrorException, ClassNotFoundException, DMSException, FileProcessedException, NoSuchProviderException {

    LinkedHashMap<Long,String> fileInfoHash = this.getFileAttachInfo(dataProcessor, dataProcess);

    // With no attachments this check passes, and the loop below simply has nothing to do.
    if (fileInfoHash.size() > 0 && dataProcessor.getGELContext() == null) {
      // without a GEL context, log a warning and do nothing
      dataProcessor.println("WARN", "Cannot process an attachment without a GEL context", 0);
      return result;
    }

    this.checkFilesExist(dataProcessor, fileInfoHash);

    for (Map.Entry<Long,String> entry : fileInfoHash.entrySet()) {

      // baseFileResult tracks one file's outcome for archiveFile and deleteFile, separately from
      // the shared result.
      Result baseFileResult = new Result();

      long fileVersionID = entry.getKey();
      String fileName = entry.getValue();
      byte[] fileBytes = null;

      // Archiving and deletion run even when reading or consuming throws; the exception still
      // propagates afterwards, so later files are not processed.
      try {
        fileBytes = this.getFileBytes(fileVersionID);
        this.consumeFile(dataProcessor, dataProcess, fileName, fileBytes, result, baseFileResult);
      } finally {
        this.archiveFile(dataProcessor, dataProcess, fileBytes, fileName, baseFileResult);
        this.deleteFile(dataProcessor, fileVersionID, baseFileResult);
      }

      // Files-to-process option 1 stops after the first entry in the map's insertion order.
      if (this.getFilesToProcessOption() == 1)
        break;

    }

    return result;
  }

  protected void consumeFile(DataProcessor dataProcessor, DataProcess dataProcess, String fileName, byte[] fileBytes, Result result, Result baseFileResult)
                             throws IOException, DataProcessorException, SQLException, EncryptionException, FileProcessedException,
                             ImportErrorException, DMSException, ClassNotFoundException, NoSuchProviderException {

    // A skipped file leaves both results untouched, but importData still archives and deletes it.
    boolean shouldProcessFile = this.shouldProcessFile(dataProcessor, fileName);

    if (!shouldProcessFile)
      return;

    BufferedReader br = null;
    Result fileResult = new Result("File: " + fileName);

    try {

      // Any non-zero encryption setting reads the bytes through a decrypting reader; otherwise
      // they are decoded with the configured charset.
      if (this.getFileEncryption() != 0)
        br = this.getEncryptedBufferedReader(dataProcessor, new ByteArrayInputStream(fileBytes));
      else
        br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(fileBytes), this.getCharSet()));

      this.consumeFileRows(dataProcessor, dataProcess, fileName, br, fileResult);

    } catch (Exception e) {
      // The base result is marked failed before rethrowing so that the archive and delete steps in
      // importData see the failure.
      baseFileResult.setStatus(ResultStatus.FAILURE);
      throw e;
    } finally {

      if (br != null)
        br.close();

      // Because this runs in finally, rows counted before a failure are still added to both
      // results.
      baseFileResult.incrementSuccessRecords(fileResult.getSuccessRecords());
      baseFileResult.incrementErrorRecords(fileResult.getErrorRecords());

      result.incrementSuccessRecords(fileResult.getSuccessRecords());
      result.incrementErrorRecords(fileResult.getErrorRecords());

      if (fileResult.getErrorRecords() > 0)
        result.setStatus(ResultStatus.FAILURE);

      // The shared error flag takes this file's value, and the exception is copied only when the
      // file reported an error.
      result.setIsError(fileResult.getIsError());

      if (fileResult.getIsError())
        result.setError(fileResult.getException());

      this.printActionResult(dataProcessor, fileResult);
    }

  }

  @Override
  protected void validateRequiredFields(DBResultSet rs) throws DataProcessorException, SQLException {

    // Unlike the Excel action, no file path or name is required here; encoding and delimiter must
    // be present.
    if (rs.getBigDecimal("FILE_PROCESSED") == null || this.getFileEncoding() == null || this.getFileDelimiter() == null
        || rs.getBigDecimal("FILE_FIRST_ROW") == null || rs.getBigDecimal("IMPORT_ERRORS") == null) {
      throw new DataProcessorException(
                                       "A " + this.getActionType() + " action (" + this.getName() + ") cannot be instantiated without values in all File fields.");
    }

  }

}
