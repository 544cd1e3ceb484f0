/*
 * Runs one configured SFTP transfer step whose settings come from a database row. The constructor
 * copies the direction, matching mode, file count, destination and delete policy into fields and
 * then validates them. At execution time the connection's source and target directories are
 * changed first. Source files are then listed, sorted and filtered, and each one is passed to get
 * or put, with success and error counts kept on the shared Result. Files may be deleted after each
 * transfer. Because cd and lcd set the working directories on the shared connection beforehand,
 * the transfers and deletions use bare file names.
 */
package com.selvavia.dataProc.actions;

import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.result.Result.ResultStatus;
import com.selvavia.ws.WSException;
import com.selvavia.ws.sftp.JSchConnReflect;
import com.selvavia.ws.sftp.SFTPException;
import com.selvavia.xml.XmlFileException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The file path, file name, extension, date stamp and no-files option are stored by DataAction
 * through its setters and getters; this class adds only the SFTP-specific settings.
 */
public class DataActionSFTP extends DataAction{
	
	/**
	 * Every directory change, listing, transfer and remote delete goes through this connection, so
	 * its current remote and local directories are shared state for the whole execution.
	 */
	private JSchConnReflect jschConn;
	// 1 = GET (remote to local), 2 = PUT (local to remote)
	private int sftpAction;
	/**
	 * Value 1 matches one exact file name (prefix plus extension), and value 2 matches by prefix
	 * or takes all files when the prefix is "*". Any other value matches nothing.
	 */
	private int filePrefixOption;
	/**
	 * Value 1 takes the first name in ascending order and value 3 takes the last one; any other
	 * value processes every matched file.
	 */
	private int filesToProcessOption;
	/**
	 * For GET this is a local directory and for PUT a remote one; variables in it are replaced at
	 * execution time.
	 */
	private String sftpDestination;
	/**
	 * Value 1 deletes the source file only after a successful transfer, value 2 deletes it after
	 * any attempt, and other values delete nothing.
	 */
	private int deleteFileOption;
	
	protected DataActionSFTP(DataProcessor dataProcessor, JSchConnReflect jschConn, DBResultSet rs) throws SQLException,
																										   DataProcessorException,
																										   XmlFileException,
																										   WSException,
																										   IOException {
		super(dataProcessor, rs);
		
		setJschConn(jschConn);	
		setSftpAction(rs.getInt("SFTP_ACTION"));
		setFileName(rs.getString("FILE_NAME_PREFIX"));
		setFilePrefixOption(rs.getInt("FILE_PREFIX_OPTION"));
		setFileExtension(rs.getString("FILE_EXTENSION"));
		setFileDateStamp(rs.getString("FILE_DATE_STAMP"));
		setFilesToProcessOption(rs.getInt("FILES_TO_PROCESS"));
		setSftpDestination(rs.getString("SFTP_DESTINATION"));
		setNoFileFoundOption(rs.getInt("NO_FILES_FOUND_OPTION"));
		setDeleteFileOption(rs.getInt("DELETE_FILE"));

		// Runs after all setters because it reads the values back through the getters.
		validateRequiredFields(rs);
	}

	@Override
	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result) throws SQLException,
																											  DataProcessorException,
																											  XmlFileException,
																											  WSException,
																											  IOException,
																											  NoFilesFoundException {
		// With no record data, the hash and record ID are null; a null hash also allows results to
		// be printed below.
		return executeAction(dataProcessor, dataProcess, result, null, null);
	}
	
	@Override
	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result, HashMap<String, String> recordHash, String recordID) throws DataProcessorException, SQLException, IOException, NoFilesFoundException {
		dataProcess.setDataActionIDParam(getID());
		result.setRecordID(recordID);
		
		// This return comes before the try block, so a skipped action neither stops the timer nor
		// commits.
		if (!buildExecuteIf(dataProcessor, dataProcess, recordHash)) {
			return result;
		}
		
		String filePath = buildFilePath(dataProcessor, dataProcess, recordHash);
		// For GET the remote path loses one trailing separator before cd and ls, so "/in/" becomes
		// "/in".
		if (getSftpAction() == 1 
		    && filePath != null 
		    && (filePath.endsWith("/") || filePath.endsWith("\\"))) {
			filePath = StringUtils.substring(filePath, 0, (filePath.length() - 1));
		}
		
		// The finally block stops the timer and commits whether the transfers finish or throw.
		try {
			// If either directory change fails, the Result is marked FAILURE and a
			// DataProcessorException escapes, but the commit in finally still runs.
			changeSourceDirectory(result, filePath);			
			changeTargetDirectory(dataProcessor, dataProcess, result);
			
			// Get the list of files in the directory as a list
			ArrayList<String> sourceDirectoryFileList = getSourceDirectoryFileList(filePath);
			// The sort decides which file options 1 and 3 pick. For "a_01.csv" and "a_02.csv",
			// option 3 reverses the order, so the loop starts at "a_02.csv".
			if (getFilesToProcessOption() == 3) {
				// Get last event file to execute
				sourceDirectoryFileList.sort(Collections.reverseOrder());
			} else {
				// Get the first event file to execute
				Collections.sort(sourceDirectoryFileList);
			}
			
			// Filter the file list according to file prefix:
			// Specific or All (*) or By Prefix
			ArrayList<String> fileList = filterFileList(dataProcessor, dataProcess, sourceDirectoryFileList, recordHash);
			
			// No-files options 2 and 3 abort with NoFilesFoundException. Any other value logs a
			// warning and carries on with an empty loop, leaving the status unchanged.
			if (fileList.size() == 0) {
				String filePrefix = buildFilePrefix(dataProcessor, dataProcess, recordHash);
				
				if (getNoFileFoundOption() == 2
					|| getNoFileFoundOption() == 3) {
						
						throw new NoFilesFoundException("Import action: " + getName() + ". No files were found to process." +
									" File Directory: " + filePath +
									". File Prefix: " + filePrefix +
									". File Extension: " + getFileExtension());
				}
				
				dataProcessor.println("WARN", "No files were found to process." +
											 " File Directory: " + filePath +
											 ". File Prefix: " + filePrefix +
											 ". File Extension: " + getFileExtension(), 
										2);
			}
			
			for (String fileName : fileList) {
				String sftpAction = getSftpAction() == 1 ? "Get" : "Put";
				boolean fileSuccess = false;
				try {
					if (getSftpAction() == 1) {
						// The same bare name serves as source and target because cd and lcd have
						// already set both directories.
						getJschConn().get(fileName, fileName);
					} else if (getSftpAction() == 2) {
						getJschConn().put(fileName, fileName);
					} else {
						throw new DataProcessorException("Illegal SFTP Action: " + getSftpAction());
					}
					
					dataProcessor.println("SFTP " + sftpAction + ". File: " + fileName, 2);
					
					// Mark the file as successful
					fileSuccess = true;
					
					// Increment counter and set result status
					result.incrementSuccessRecords(1);
					// Once any file has failed, later successes cannot turn the status back to
					// SUCCESS.
					if (!result.getStatus().equals(ResultStatus.FAILURE)) {
						result.setStatus(ResultStatus.SUCCESS);
					}
				}
				
				catch (SFTPException e) {
					// An SFTPException fails only this file and the loop continues; the
					// description keeps the message of the most recent failure.
					result.incrementErrorRecords(1);
					result.setStatus(ResultStatus.FAILURE);
					result.setDescription(e.getMessage());
					dataProcessor.println("ERROR", "An error occured during the SFTP " + sftpAction +
								 " of file: " + fileName +
								 ". " + e.getMessage(), 0);				
				}
				
				// After either a successful or failed call, try to delete the file
				finally {
					// The delete runs in finally, so with delete option 2 even a file that failed
					// to transfer is removed. A DataProcessorException thrown by the remote delete
					// ends the loop.
					deleteFile(dataProcessor, filePath, fileName, fileSuccess);
				}
				
				// Options 1 and 3 process a single file only
				if (getFilesToProcessOption() == 1 
					|| getFilesToProcessOption() == 3) {
					
					// The loop stops after the first file in sort order, whether that transfer
					// succeeded or failed.
					break;
				}			
			}
			
			// Per-file errors become one exception only after all selected files are tried, so the
			// counters already hold every outcome.
			if (result.getStatus().equals(ResultStatus.FAILURE)) {
				throw new DataProcessorException("Unable to execute SFTP action: " + getName());
			}
			
			result.stopTime();
			
			// Record-level calls, where recordHash is non-null, print only at debug level 2 or
			// higher.
			if (dataProcessor.getDebugLevel() >= 2 ||
				((getPrintResults() && recordHash == null) ||
				(result.getStatus().equals(ResultStatus.FAILURE) && recordHash == null))) {
					printActionResult(dataProcessor, result);
			}
			
			return result;
		}
		
		finally {
			result.stopTime();
			commit(dataProcessor);
		}
	}

	/**
	 * Deletion always targets the source side: the remote file after a GET, the local file after a
	 * PUT.
	 */
	private void deleteFile(DataProcessor dataProcessor, String filePath, String fileName, boolean fileSuccess) throws DataProcessorException, IOException {
		// Option 1 deletes only successfully transferred files, option 2 deletes every processed file
		if ((getDeleteFileOption() == 1 && fileSuccess) ||
			  getDeleteFileOption() == 2) {
				
			if (getSftpAction() == 1) {
				deleteRemoteFile(fileName);
			} else if (getSftpAction() == 2) {
				deleteLocalFile(dataProcessor, filePath, fileName);
			} else {
				throw new DataProcessorException("Illegal SFTP Action: " + getSftpAction());
			}				
		}
	}

	private void deleteLocalFile(DataProcessor dataProcessor, String filePath,
								 String fileName) throws IOException {
		
		// For PUT, filePath is the local source directory, joined to the name with the platform
		// separator.
		File file = new File(filePath + System.getProperty("file.separator") + fileName);						
		// A failed local delete is only logged as a warning and does not throw, unlike a failed
		// remote rm.
		boolean deleteResult = file.delete();
		if (!deleteResult) {
			dataProcessor.println("WARN", "Unable to delete the file: " + file.getCanonicalPath(), 0);
		}
	}

	private void deleteRemoteFile(String fileName) throws DataProcessorException {
		try {
			getJschConn().rm(fileName);
		} catch (SFTPException e) {
			// Only the file name is reported; the SFTPException is not attached as the cause.
			throw new DataProcessorException("Unable to delete remote file: " + fileName);
		}						
	}

	private ArrayList<String> filterFileList(DataProcessor dataProcessor, DataProcess dataProcess, ArrayList<String> sourceDirectoryFileList,
											 HashMap<String, String> recordHash) throws DataProcessorException {
		
		// The prefix is built with the record hash, so it can differ from one record to the next.
		String filePrefixFilter = buildFilePrefix(dataProcessor, dataProcess, recordHash);										
		String fileExtensionFilter = getFileExtension();
		// FilenameUtils.getExtension returns the text after the last dot without the dot, so
		// ".csv" becomes "csv" for the comparison in option 2.
		fileExtensionFilter = fileExtensionFilter.startsWith(".") ? fileExtensionFilter.substring(1) : fileExtensionFilter;
		ArrayList<String> fileList = new ArrayList<String>();
		// Under option 1, prefix "report" with extension ".csv" matches "REPORT.csv" regardless of
		// case, because the raw extension setting is appended to the prefix.
		for (String fileName : sourceDirectoryFileList) {
			
			// Compare the portion of the file name after the '.' to the extension filter
			String fileExtension = FilenameUtils.getExtension(fileName);
			
			// Check the different options for filtering files.
			// Either process the specified file name, or all the files in the directory,
			// or a file prefix
			if (getFilePrefixOption() == 1 
					&& fileName.equalsIgnoreCase(filePrefixFilter + getFileExtension())) {
				
				// Do not apply file extension or date stamp filtering if a specific file is specified
				fileList.add(fileName);
				
			} else if (getFilePrefixOption() == 2
					&& filePrefixFilter.equals("*")) {
				
				// Process all with no filtering
				fileList.add(fileName);
					
			} else if (getFilePrefixOption() == 2
					&& fileName.toUpperCase().startsWith(filePrefixFilter.toUpperCase()) 
					&& fileExtension.equalsIgnoreCase(fileExtensionFilter)) {
				
				// Process by Prefix and check that the file name begins with the specified prefix
				// and extension
				
				fileList.add(fileName);
			}
		}
		
		return fileList;
	}

	private ArrayList<String> getSourceDirectoryFileList(String filePath) throws DataProcessorException {
		// If this action performs a SFTP GET then the files to process are on the remote server
		// If this action performs a SFTP PUT then the files to process are local
		if (getSftpAction() == 1) {
			return getRemoteFileList(filePath);
		} else if (getSftpAction() == 2) {
			return getLocalFileList(filePath);
		} else {
			throw new DataProcessorException("Illegal SFTP Action: " + getSftpAction());
		}
	}

	private ArrayList<String> getLocalFileList(String filePath) {
		ArrayList<String> fileList = new ArrayList<String>();
		File localFileDir = new File(filePath);
		// Only regular files are kept, so subdirectories of the local source directory are never
		// transferred.
		for (File localFile : localFileDir.listFiles()) {
			if (localFile.isFile()) {
				fileList.add(localFile.getName());
			}
		}
		
		return fileList;
	}

	private ArrayList<String> getRemoteFileList(String filePath) throws DataProcessorException {
		try {
			// Any exception from the listing is wrapped with its cause and reported as a failure
			// to list.
			return getJschConn().ls(filePath);
		} catch (Exception e) {
			throw new DataProcessorException("Unable to get the remote file list. " + e.getMessage(), e);
		}
	}
	
	/**
	 * Every exception in the try block, including the illegal-action one thrown inside it, is
	 * reported as a missing source directory.
	 */
	private void changeSourceDirectory(Result result, String filePath) throws DataProcessorException {
		try {
			if (getSftpAction() == 1) {
				getJschConn().cd(filePath);
			} else if (getSftpAction() == 2) {
				getJschConn().lcd(filePath);
			} else {
				throw new DataProcessorException("Illegal SFTP Action: " + getSftpAction());
			}
		} catch (Exception e) {
			result.setStatus(ResultStatus.FAILURE);
			result.setDescription("The source SFTP directory does not exist: " + filePath + ". ");
			throw new DataProcessorException("The source SFTP directory does not exist: " + 
											 filePath +
											 ". " + e.getMessage(), e);
		}
	}
	
	private void changeTargetDirectory(DataProcessor dataProcessor, DataProcess dataProcess, Result result) throws DataProcessorException {
		// The destination is resolved with a null record hash, so unlike the file path and prefix
		// it cannot take values from record fields.
		String sftpDestination = replaceVariables(dataProcessor, dataProcess, null, getSftpDestination(), "SFTP Destination Path");
		try {
			if (getSftpAction() == 1) {
				getJschConn().lcd(sftpDestination);
			} else if (getSftpAction() == 2) {
				getJschConn().cd(sftpDestination);
			} else {
				throw new DataProcessorException("Illegal SFTP Action: " + getSftpAction());
			}
		} catch (Exception e) {
			result.setStatus(ResultStatus.FAILURE);
			result.setDescription("The target SFTP directory does not exist: " + sftpDestination + ". ");
			throw new DataProcessorException("The target SFTP directory does not exist: " + 
											 sftpDestination +
											 ". " + e.getMessage(), e);
		}
	}
	
	@Override
	protected void printActionResult(DataProcessor dataProcessor, Result result) {
		// Any non-null description is appended as error text.
		String errorMessage = result.getDescription() != null ? ". Error: " + result.getDescription() : "";
		dataProcessor.println(result.getLogLevel(), "Action: " + result.getActionID() + " (" + getActionType() + ")" +
													". Status: " + result.getStatus().toString() +
													". Success Records: " + result.getSuccessRecordsString() +
													". Failure Records: " + result.getErrorRecordsString() +
													errorMessage +
													". Elapsed Time: " + result.getElapsedTimeString(), 0);
	}
	
	/**
	 * File path and connection are checked first, each with its own message. The numeric columns
	 * are rechecked as BigDecimal because the int fields cannot hold null. DELETE_FILE,
	 * FILE_EXTENSION and FILE_DATE_STAMP are not required.
	 */
	private void validateRequiredFields(DBResultSet rs) throws DataProcessorException, SQLException {
		if (getFilePath() == null) {
			throw new DataProcessorException("A " + getActionType() + " action (" + getName() +
											 ") cannot be instantiated without a file path.");
		}
		
		if (getJschConn() == null) {
			throw new DataProcessorException("A " + getActionType() + " action (" + getName() +
					 						 ") cannot be instantiated without a JSch Session.");
		}
		
		if (!(rs.getBigDecimal("SFTP_ACTION") != null && 
			  getFilePath() != null && 
			  getFileName() != null &&
			  rs.getBigDecimal("FILE_PREFIX_OPTION") != null && 
			  rs.getBigDecimal("FILES_TO_PROCESS") != null && 
			  getSftpDestination() != null &&
			  rs.getBigDecimal("NO_FILES_FOUND_OPTION") != null)) {		
			
			throw new DataProcessorException("A " + getActionType() + " action (" + getName() +
											 ") cannot be instantiated without values in all required File fields."); 		
		}
	}
	
	private JSchConnReflect getJschConn() {
		return jschConn;
	}
	
	private int getSftpAction() {
		return sftpAction;
	}

	private int getFilePrefixOption() {
		return filePrefixOption;
	}
	
	private int getFilesToProcessOption() {
		return filesToProcessOption;
	}

	private String getSftpDestination() {
		return sftpDestination;
	}

	private int getDeleteFileOption() {
		return deleteFileOption;
	}
	
	private void setJschConn(JSchConnReflect jschConn) {
		this.jschConn = jschConn;
	}

	private void setSftpAction(int sftpAction) {
		this.sftpAction = sftpAction;
	}
	
	private void setFilePrefixOption(int filePrefixOption) {
		this.filePrefixOption = filePrefixOption;
	}
	
	private void setFilesToProcessOption(int filesToProcessOption) {
		this.filesToProcessOption = filesToProcessOption;
	}

	private void setSftpDestination(String sftpDestination) {
		this.sftpDestination = sftpDestination;
	}

	private void setDeleteFileOption(int deleteFileOption) {
		this.deleteFileOption = deleteFileOption;
	}
}
