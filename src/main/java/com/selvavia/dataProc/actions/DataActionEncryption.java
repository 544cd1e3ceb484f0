package com.selvavia.dataProc.actions;

import com.niku.union.security.StringEncrypter;
import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.utils.EncryptionException;
import com.selvavia.utils.EncryptionUtilsAES;
import com.selvavia.utils.Utils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/** Processes encryption actions */
public class DataActionEncryption extends DataAction {

  // Private members
  private  int     filePrefixOption;
  private  int     filesToProcessOption;
  private  int     deleteFileOption;
  private  String  privateKeyPass;
  private  String  privateKeyString;
  private  String  publicKeyString;
  private  boolean pgpArmored;
  private  boolean pgpIntegrityCheck;
  private  String  encryptionAction;

                                                                       /*-----------------------*/
                                                                       /*     Constructors      */
                                                                       /*-----------------------*/
  /**
   Constructs the *DataAction* with the file action information stored in the *DBResultSet*.
   @param dataProcessor the *DataProcessor* running the *DataActionEncryption* instance.
   @param rs the *DBResultSet* containing the Encryption action information.
   @exception java.sql.SQLException when a *SQLException* occurs
   @exception com.selvavia.dataProc.DataProcessorException when a *DataProcessorException* occurs
   @exception com.selvavia.utils.EncryptionException when unexpected *Exception* occurs
   @exception com.niku.union.security.StringEncrypter.EncryptionException when unexpected *Exception* occurs
  */
  protected DataActionEncryption(DataProcessor dataProcessor, DBResultSet rs) throws java.sql.SQLException, DataProcessorException, EncryptionException, StringEncrypter.EncryptionException
  {
    super(dataProcessor, rs);

    // Add the File entity attributes
    setFilePath(rs.getString("FILE_PATH"));
    setFileName(rs.getString("FILE_NAME_PREFIX"));
    setFilePrefixOption(rs.getInt("FILE_PREFIX_OPTION"));
    setFileExtension(rs.getString("FILE_EXTENSION"));
    setFileDateStamp(rs.getString("FILE_DATE_STAMP"));
    setFilesToProcessOption(rs.getInt("FILES_TO_PROCESS"));
    setDeleteFileOption(rs.getInt("DELETE_FILE"));
    setNoFileFoundOption(rs.getInt("NO_FILES_FOUND_OPTION"));

    // Add the File Encryption entity attributes
    String privateKeyPass = EncryptionUtilsAES.getSensitiveInfo(rs.getString("ENCRYPTION_PRIVATE_KEY_PASS"), rs.getString("ENCRYPTION_PRIVATE_KEY_PASS_E"));
    setPrivateKeyPass(privateKeyPass);
    String privateKeyString = EncryptionUtilsAES.getSensitiveInfo(rs.getString("ENCRYPTION_PRIVATE_KEY"), rs.getString("ENCRYPTION_PRIVATE_KEY_E"));
    setPrivateKeyString(privateKeyString);
    setPublicKeyString(rs.getString("ENCRYPTION_PUBLIC_KEY"));
    setPgpArmored(rs.getBoolean("PGP_ARMOR"));
    setPgpIntegrityCheck(rs.getBoolean("PGP_INTEGRITY_CHECK"));
    // The direction depends only on whether a private key resolved. Any non-null private key means
    // Decrypt, and otherwise the action encrypts, so a row holding both keys decrypts and its
    // public key is unused.
    encryptionAction = (privateKeyString != null) ? "Decrypt" : "Encrypt";

    // Validate required fields
    validateRequiredFields(rs);
  }

                                                                       /*-----------------------*/
                                                                       /*        Methods        */
                                                                       /*-----------------------*/
  /**
   Executes the encryption action.
   @param dataProcessor the *DataProcessor* that is loading the process.
   @param dataProcess the parent *DataProcess* containing this action.
   @param result the *Result* returned from the DataAction
   @return Result the *Result* returned from the DataAction
   @exception java.sql.SQLException when a *SQLException* occurs
   @exception com.selvavia.dataProc.DataProcessorException when a *DataProcessorException* occurs
   @exception java.lang.ClassNotFoundException when unable to locate the PGP Encryption classes
   @exception java.lang.IllegalArgumentException when IllegalArgumentException occurs
   @exception java.io.IOException when a *IOException* occurs
   @exception com.selvavia.dataProc.actions.NoFilesFoundException when a *NoFilesFoundException* occurs
   @exception com.selvavia.utils.EncryptionException when unable to encrypt file
  */
  protected Result executeAction(DataProcessor dataProcessor, 
                                 DataProcess   dataProcess,
                                 Result        result) throws java.sql.SQLException,
                                                              DataProcessorException,
                                                              java.lang.ClassNotFoundException,
                                                              java.lang.IllegalArgumentException, 
                                                              java.io.IOException, 
                                                              NoFilesFoundException,
                                                              EncryptionException
  {
    return executeAction(dataProcessor, dataProcess, result, null, null);
  }

  /**
   Executes the encryption action.
   @param dataProcessor the *DataProcessor* that is loading the process.
   @param dataProcess the parent *DataProcess* containing this action.
   @param result an *Result* object to keep track of processing details.
   @param recordHash the *HashMap* containing values for the current iterator record.
   @param recordID the ID of the current iterator record being processed.
   @return Result the *Result* returned from the DataAction
   @exception com.selvavia.dataProc.DataProcessorException when a *DataProcessorException* occurs
   @exception java.sql.SQLException when a *SQLException* occurs
   @exception java.lang.ClassNotFoundException when a *ClassNotFoundException* occurs
   @exception java.lang.IllegalArgumentException when IllegalArgumentException occurs
   @exception java.io.IOException when a *IOException* occurs
   @exception com.selvavia.dataProc.actions.NoFilesFoundException when a *NoFilesFoundException* occurs
   @exception com.selvavia.utils.EncryptionException when unable to encrypt file
  */
  protected Result executeAction(DataProcessor      dataProcessor, 
                                 DataProcess        dataProcess,
                                 Result             result,
                                 HashMap<String, String> recordHash,
                                 String             recordID) throws DataProcessorException,
                                                                     java.sql.SQLException,
                                                                     java.lang.ClassNotFoundException,
                                                                     java.lang.IllegalArgumentException, 
                                                                     java.io.IOException, 
                                                                     NoFilesFoundException,
                                                                     EncryptionException
  {   
    // Set the DataProcess' DataAction ID
    dataProcess.setDataActionIDParam(getID());
    // The record ID is set before the execute-if check, so a skipped action still reports the
    // record it belonged to.
    result.setRecordID(recordID);

    // Determine if the action should be executed
    if (!buildExecuteIf(dataProcessor, dataProcess, recordHash))
    {
      return result;
    }

    // Load the PGP classes
    long     classLoadStartMillis = System.currentTimeMillis();
    // The PGP classes load before any files are listed. A missing utility therefore fails the
    // action even when there would be nothing to process.
    Class    pgpClazz = dataProcessor.loadPGPUtility();
    dataProcessor.println("Load PGP Utilities. Elapsed Time: " + Utils.numberFormatInt.format(System.currentTimeMillis() - classLoadStartMillis), 2);

    // Determine file location from request
    String filePath   = buildFilePath(dataProcessor, dataProcess, recordHash);
    // Here the prefix is used only in messages; getFileList builds its own filter with the same
    // call.
    String filePrefix = buildFilePrefix(dataProcessor, dataProcess, recordHash);

    // Get file list
    try
    {
      ArrayList<File> fileList = getFileList(dataProcessor, dataProcess, recordHash, filePath);
      // With no files, options 2 and 3 abort. Any other option logs a warning and goes on, so the
      // action still commits and ends as SUCCESS with zero records.
      if (fileList.size() == 0)
      {
        // Options 2 and 3 treat a missing file as a failure
        if ((getNoFileFoundOption() == 2) || (getNoFileFoundOption() == 3))
        {
          throw new NoFilesFoundException("Import action: " + getName() + ". No files were found to process. File Directory: " + filePath + ". File Prefix: " + filePrefix + ". File Extension: " + getFileExtension());
        }
        else
        {
          dataProcessor.println("WARN", "No files were found to process. File Directory: " + filePath + ". File Prefix: " + filePrefix + ". File Extension: " + getFileExtension(), 2);
        }
      }

      // Sort the file list to process the files in a specific order (option 3 = reverse order)
      if (getFilesToProcessOption() == 3)
      {
        // Option 3 handles files in descending File order, so b.csv comes before a.csv. Every
        // other value uses ascending order.
        fileList.sort(Collections.reverseOrder());
      }
      else
      {
        Collections.sort(fileList);
      }
    
      // Process the file(s)
      for (File file : fileList) 
      {
        boolean fileSuccess = false;

        // Any exception from one file ends the loop, so later files are left untouched and the
        // commit below is skipped.
        try
        {
          // Encrypt or Decrypt the file
          switch (getFileEncryption())
          {
            case 1: // PGP
              if (encryptionAction.equals("Encrypt"))
              {
                encryptFilePGP(dataProcessor, pgpClazz, file);
              }
              else if (encryptionAction.equals("Decrypt"))
              {
                decryptFilePGP(dataProcessor, pgpClazz, file);
              }
              dataProcessor.println(encryptionAction + ". File: " + file.getName(), 2);
              fileSuccess = true;
              result.incrementSuccessRecords(1);
              // A FAILURE already on the result is kept; a later successful file does not
              // overwrite it.
              if (!result.getStatus().equals(Result.ResultStatus.FAILURE))
              {
                result.setStatus(Result.ResultStatus.SUCCESS);
              }
              break;
            case 2: // AES
              // This throws inside the loop, so the first file still reaches deleteFile with
              // fileSuccess false before the action fails.
              throw new DataProcessorException("AES Encrypted files are not supported at this time");
            default:
              throw new DataProcessorException("Invalid Encryption Type: " + getFileEncryption());
          }
        }
        finally
        {
          // Delete the file depending on the delete file option and the processing outcome
          deleteFile(dataProcessor, file, fileSuccess);
        }        
      }

      // Print Action Result
      printActionResult(dataProcessor, result);

      // Commit the transaction
      commit(dataProcessor);
      // The status is set to SUCCESS only after the commit. printActionResult runs before this, so
      // the printed status is the one left by the file loop.
      result.setStatus(Result.ResultStatus.SUCCESS);
    
      // Return result
      return result;
    }
    finally
    {
      // This covers every exit after the file list is requested, including NoFilesFoundException
      // and per-file failures.
      result.stopTime();
    }
  }

  /**
   Encrypt the file using PGP.
   @param dataProcessor the *DataProcessor* that is loading the process.
   @param pgpClazz the *Class* containing the PGP classes.
   @param file the *File* containing the file.
   @exception com.selvavia.utils.EncryptionException when unable to encrypt file
   @exception java.io.IOException when a *IOException* occurs
  */
  public void encryptFilePGP(DataProcessor dataProcessor, Class pgpClazz, File file) throws EncryptionException, java.io.IOException
  {
    // Define variables
    File encryptedTempFile = null;

    try 
    {
      // Define the file(s)
      File finalFile = new File(file.getCanonicalPath() + ".pgp");
      // The temp file sits in the source's own directory, so the final move stays within one
      // directory. Its generated name means a partial output never appears under the final .pgp
      // name.
      encryptedTempFile = File.createTempFile("dpdeE_", null, file.getParentFile()); // Put temp file in the same directory as the source file

      // The PGP class is loaded at run time, so the method is found by reflection. The signature
      // must match exactly (three Object parameters, three booleans, a String), or the
      // NoSuchMethodException branch reports the jar version.
      Method method = pgpClazz.getDeclaredMethod("encryptWithKey", java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, boolean.class, boolean.class, boolean.class, String.class);

      // Encrypt the file
      byte[] publicKeyBytes = getPublicKeyString().getBytes(); 
      // This is a static call, so the receiver is null. The arguments run: output path, input
      // path, public key stream, armor flag, integrity-check flag, a fixed true, and the final
      // file's name.
      method.invoke(null, 
                    encryptedTempFile.getCanonicalPath(), // File output
                    file.getCanonicalPath(), // File input
                    new java.io.ByteArrayInputStream(publicKeyBytes),
                    getPgpArmored(),
                    getPgpIntegrityCheck(),
                    true,
                    finalFile.getName());

      // Rename the temp file to the final file
      java.nio.file.Files.move(encryptedTempFile.toPath(), finalFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    catch(java.lang.NoSuchMethodException e) 
    {
      String exceptionMessage = "";
      String pgpVersion = null;
      try
      {
        pgpVersion = dataProcessor.getPgpJarVersion(pgpClazz);
        exceptionMessage = "encryptWithKey method not found. PGP Jar Version " + pgpVersion + ". " + e.getMessage();
        throw new EncryptionException(exceptionMessage, e);
      }
      catch(Exception me) 
      {
        throw new EncryptionException(me);
      }
    } 
    catch(java.lang.reflect.InvocationTargetException | java.lang.IllegalAccessException e) 
    {
      // An InvocationTargetException that wraps the thrown error often has no message of its own.
      // In that case a hint is logged at level 0 and the full exception text becomes the message.
      if (e.getMessage() == null)
      {
        dataProcessor.println("ERROR", "Unable to encrypt file. Ensure that the environment is running OpenJDK / Clarity 15.6.1 or above.", 0);
        throw new EncryptionException(dataProcessor.exceptionToString(e), e);
      }
      else
      {
        throw new EncryptionException("Unable to encrypt the file. " + e.getMessage(), e);
      }
    }
    finally
    {
      if (encryptedTempFile != null)
      {
        // This also runs after a successful move, when the temp path no longer exists and delete
        // just returns false. On failure it removes the partial output.
        encryptedTempFile.delete();
      }
    }
  }
 
  /**
   Decrypt the file using PGP.
   @param dataProcessor the *DataProcessor* that is loading the process.
   @param pgpClazz the *Class* containing the PGP classes.
   @param file the *File* containing the file.
   @exception com.selvavia.utils.EncryptionException when unable to decrypt file
   @exception java.io.IOException when a *IOException* occurs
   @exception com.selvavia.dataProc.DataProcessorException when a *DataProcessorException* occurs
  */
  public void decryptFilePGP(DataProcessor dataProcessor, Class pgpClazz, File file) throws EncryptionException, java.io.IOException, DataProcessorException
  {
    try 
    {
      // Locate the decrypt method
      Method method = pgpClazz.getDeclaredMethod("decryptWithKey", java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, char[].class);

      // Decrypt the file using the private key and password
      byte[] privateKeyBytes = getPrivateKeyString().getBytes(); 
      char[] privateKeyPassCharArray = getPrivateKeyPass().toCharArray();
      // Unlike encryption, output goes straight to the final path with no temp file. For example,
      // data.csv.pgp decrypts to data.csv.pgp.txt beside the input.
      method.invoke(null, 
                    file.getCanonicalPath() + ".txt", // File output
                    file.getCanonicalPath(), // File input
                    new java.io.ByteArrayInputStream(privateKeyBytes),
                    privateKeyPassCharArray);

    }
    catch(java.lang.NoSuchMethodException e) 
    {
      String exceptionMessage = "";
      String pgpVersion = null;
      try
      {
        pgpVersion = dataProcessor.getPgpJarVersion(pgpClazz);
        exceptionMessage = "decryptWithKey method not found. PGP Jar Version " + pgpVersion + ". " + e.getMessage();
        throw new EncryptionException(exceptionMessage, e);
      }
      catch(Exception me) 
      {
        throw new EncryptionException(me);
      }
    } 
    catch(java.lang.reflect.InvocationTargetException | java.lang.IllegalAccessException | java.lang.IllegalArgumentException e) 
    {
      if (e.getMessage() == null)
      {
        dataProcessor.println("ERROR", "Unable to decrypt file. Ensure that the environment is running OpenJDK / Clarity 15.6.1 or above.", 0);
        throw new EncryptionException(dataProcessor.exceptionToString(e));
      }
      else
      {
        throw new EncryptionException("Unable to decrypt file. " + e.getMessage(), e);
      }
    }
  }

  /**
   Delete the file. File is deleted when
   * the file was successfully processed and the delete file option is 1
   * regardless of success or failure when the delete file option is 2

   @param dataProcessor the *DataProcessor* that is loading the process.
   @param file the *File* containing the file.
   @param fileSuccess the *boolean* true = successfully processed the file.
   @exception java.io.IOException when a *IOException* occurs
  */
  private void deleteFile(DataProcessor dataProcessor, File file, boolean fileSuccess) throws java.io.IOException
  {
    // Option 1 deletes only files processed successfully, option 2 always deletes, and any other
    // value never does. A failed delete only logs a warning.
    if (((getDeleteFileOption() == 1) && fileSuccess) || (getDeleteFileOption() == 2))
    {
      boolean deleteResult = file.delete();
      if (deleteResult == false)
      {
        dataProcessor.println("WARN", "Unable to delete the file: " + file.getCanonicalPath(), 0);
      }
    }
  }

  /**
   Get a list of *File* objects based on the directory and file name information.
   @param dataProcessor the *DataProcessor* that is loading the process.
   @param dataProcess the parent *DataProcess* containing this action.
   @param recordHash the *HashMap* containing values for the current iterator record.
   @param filePath the String containing the file path.
   @exception com.selvavia.dataProc.DataProcessorException when a *DataProcessorException* occurs
   @return ArrayList the *ArrayList* containing the *File* list.
  */
  private ArrayList<File> getFileList(DataProcessor dataProcessor, DataProcess dataProcess, HashMap<String, String> recordHash, String filePath) throws DataProcessorException
  {
    File fileDir = getFileDir(filePath);
    String filePrefixFilter = buildFilePrefix(dataProcessor, dataProcess, recordHash);
    String fileExtensionFilter = getFileExtension();
    // FilenameUtils.getExtension returns the extension without a dot, so the filter drops a
    // leading one: ".csv" becomes "csv".
    fileExtensionFilter = (fileExtensionFilter.startsWith(".")?fileExtensionFilter.substring(1):fileExtensionFilter);
    ArrayList<File> fileList = new ArrayList<File>();
    for (File file : fileDir.listFiles()) 
    {
      String fileExtension = org.apache.commons.io.FilenameUtils.getExtension(file.getName());
      // Option 1 matches a single file name, option 2 matches by prefix
      if ((getFilePrefixOption() == 1) && (file.getName().equalsIgnoreCase(filePrefixFilter + getFileExtension())))
      {
        fileList.add(file);
      } 
      else if ((getFilePrefixOption() == 2) && (filePrefixFilter.equals("*")))
      {
        // With option 2 and prefix "*", every directory entry is taken whatever its extension.
        fileList.add(file);
      } 
      else if ((getFilePrefixOption() == 2) && 
          (file.getName().toUpperCase().startsWith(filePrefixFilter.toUpperCase())) && 
          (fileExtension.equalsIgnoreCase(fileExtensionFilter)))
      {
        fileList.add(file);
      } 
    }

    return fileList;
  }

  /**
   Prints a formatted *DataAction* result string. Typically used at the end of processing.
   @param dataProcessor the *DataProcessor* that is loading the process.
   @param result the *Result* containing the processing information
  */
  protected void printActionResult(DataProcessor dataProcessor, Result result)
  {
    String errorMessage = (result.getDescription() != null)?". Error: " + result.getDescription():"";
    dataProcessor.println(result.getLogLevel(), "Action: " + result.getActionID() + " (" + getActionType() + ")" + ". Encryption action: " + encryptionAction + ". Status: " + result.getStatus().toString() + ". Success Records: " + result.getSuccessRecordsString() + ". Failure Records: " + result.getErrorRecordsString() + errorMessage + ". Elapsed Time: " + result.getElapsedTimeString(), 0);
  }

  /**
   Validates that all required fields are not null.
   @param rs the *DBResultSet* containing the *DataAction* information
   @exception com.selvavia.dataProc.DataProcessorException when a *DataProcessorException* occurs
   @exception java.sql.SQLException when a *SQLException* occurs
  */
  private void validateRequiredFields(DBResultSet rs) throws com.selvavia.dataProc.DataProcessorException, java.sql.SQLException
  {
    // The checks run in order and report only the first missing item.
    if (getFilePath() == null)
    {
      throw new com.selvavia.dataProc.DataProcessorException("A " + getActionType() + " action (" + getName() + ") cannot be instantiated without a file path.");
    }
    else if (getFileEncryption() == 0)
    {
      throw new com.selvavia.dataProc.DataProcessorException("A " + getActionType() + " action (" + getName() + ") cannot be instantiated without a File Encryption method.");
    }
    else if (getEncryptionKeyID() == null)
    {
      throw new com.selvavia.dataProc.DataProcessorException("A " + getActionType() + " action (" + getName() + ") cannot be instantiated without a an Encryption key.");
    }
    else if ((getFilePath() == null) || (getFileName() == null) ||
             (rs.getBigDecimal("FILE_PREFIX_OPTION") == null) || 
             (rs.getBigDecimal("FILES_TO_PROCESS") == null) || 
             (rs.getBigDecimal("NO_FILES_FOUND_OPTION") == null))
    {
      throw new com.selvavia.dataProc.DataProcessorException("A " + getActionType() + " action (" + getName() + ") cannot be instantiated without values in all required File fields.");
    }
  }

  /**
   Calls the superclass to close any open resources
   @param dataProcessor the *DataProcessor* that is loading the process.
   @param dataProcess the parent *DataProcess* containing this action.
   @exception java.sql.SQLException when a *SQLException* occurs
   @exception com.selvavia.dataProc.DataProcessorException when a *DataProcessorException* occurs
   */
  public void close(DataProcessor dataProcessor, DataProcess dataProcess) throws java.sql.SQLException, DataProcessorException
  {
    // Close any resources used in this action
    super.close(dataProcessor, dataProcess);
  }

                                                            /*-----------------------------------*/
                                                            /*     Getters and Setters methods   */
                                                            /*-----------------------------------*/
  private int getFilePrefixOption()
  {
    return filePrefixOption;
  }

  private int getFilesToProcessOption()
  {
    return filesToProcessOption;
  }

  private int getDeleteFileOption()
  {
    return deleteFileOption;
  }

  private String getPrivateKeyPass()
  {
    return privateKeyPass;
  }

  private String getPrivateKeyString()
  {
    return privateKeyString;
  }

  private String getPublicKeyString()
  {
    return publicKeyString;
  }

  private boolean getPgpArmored()
  {
    return pgpArmored;
  }

  private boolean getPgpIntegrityCheck()
  {
    return pgpIntegrityCheck;
  }

  private void setFilePrefixOption(int filePrefixOption)
  {
    this.filePrefixOption = filePrefixOption;
  }

  private void setFilesToProcessOption(int filesToProcessOption)
  {
    this.filesToProcessOption = filesToProcessOption;
  }

  private void setDeleteFileOption(int deleteFileOption)
  {
    this.deleteFileOption = deleteFileOption;
  }

  private void setPrivateKeyPass(String privateKeyPass)
  {
    this.privateKeyPass = privateKeyPass;
  }

  private void setPrivateKeyString(String privateKeyString)
  {
    this.privateKeyString = privateKeyString;
  }

  private void setPublicKeyString(String publicKeyString)
  {
    this.publicKeyString = publicKeyString;
  }

  private void setPgpArmored(boolean pgpArmored)
  {
    this.pgpArmored = pgpArmored;
  }

  private void setPgpIntegrityCheck(boolean pgpIntegrityCheck)
  {
    this.pgpIntegrityCheck = pgpIntegrityCheck;
  }
}
