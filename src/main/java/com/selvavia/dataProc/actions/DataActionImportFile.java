package com.selvavia.dataProc.actions;

import com.niku.dms.util.DMSException;
import com.niku.dms.util.FileUtil;
import com.niku.union.odf.exception.ODFException;
import com.niku.union.security.StringEncrypter;
import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.dataProc.fields.DataField;
import com.selvavia.db.DBNamedPreparedStatement;
import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.result.Result.ResultStatus;
import com.selvavia.utils.EncryptionException;
import com.selvavia.utils.EncryptionUtilsAES;
import com.selvavia.utils.Utils;
import com.selvavia.utils.ZipFile;
import com.selvavia.ws.WSException;
import com.selvavia.xml.XmlFileException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.nio.charset.MalformedInputException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchProviderException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Import action that reads delimited rows from files in a directory. Each file can be unzipped,
 * decrypted and checksum-verified, and the source file is archived or deleted afterwards. The
 * class also holds helpers for imports from stored attachments.
 */
public class DataActionImportFile extends DataActionImport {
	/**
	 * Name of the process parameter that holds the trailer row text; it is reset to empty for each
	 * file.
	 */
	static final String trailerRowVariable = "trailer_row_text";
	private static final String defaultDateFormat = "MM/dd/yyyy HH:mm:ss";

	/**
	 * 1 matches one exact file name; 2 matches by prefix, or every file with a prefix of *.
	 */
	private int filePrefixOption;
	private int firstDataRow;
	/**
	 * 0-based last row to read, inclusive; null means read to the end.
	 */
	private Integer lastDataRow;
	/**
	 * 1 and 3 import only the first base file found; 3 also reverses the name sort.
	 */
	private int filesToProcessOption;
	private String archivePath;
	/**
	 * 1 deletes after success, 2 deletes always.
	 */
	private int deleteFileOption;
	private String checkSumAlgorithm; // md5, sha1, sha256 or sha512
	private boolean lastRowIsTrailer;
	private String privateKeyPass;
	private String privateKeyString;
	private SimpleDateFormat archiveDateStamp;
	
	/**
	 * Constructor
	 * 
	 * @param dataProcessor
	 * @param rs
	 * @throws SQLException
	 * @throws DataProcessorException
	 * @throws ODFException
	 * @throws EncryptionException
	 * @throws StringEncrypter.EncryptionException 
	 * @throws XmlFileException 
	 * @throws IOException 
	 */
	protected DataActionImportFile(DataProcessor dataProcessor, DBResultSet rs) throws SQLException,
	DataProcessorException, ODFException, EncryptionException, StringEncrypter.EncryptionException, XmlFileException, IOException {
		super(dataProcessor, rs);

		setFileName(rs.getString("FILE_NAME_PREFIX"));
		setFilePrefixOption(rs.getInt("FILE_PREFIX_OPTION"));
		setFileExtension(rs.getString("FILE_EXTENSION"));
		setFileDateStamp(rs.getString("FILE_DATE_STAMP"));
		setFileDelimiter(rs.getString("FILE_DELIMITER"));
		setFirstDataRow(rs.getInt("FILE_FIRST_ROW"));
		// An empty FILE_LAST_ROW means no last-row limit. It is read as a string first because an
		// int cannot be null.
		setLastDataRow(rs.getString("FILE_LAST_ROW") != null ? rs.getInt("FILE_LAST_ROW") : null);
		setEmbedChar(rs.getString("FILE_DATA_EMBED_CHAR"));
		setIsFileCompressed(rs.getBoolean("COMPRESSED_FILE"));
		setFilesToProcessOption(rs.getInt("FILES_TO_PROCESS"));
		setFileAlreadyProcessedOption(rs.getInt("FILE_PROCESSED"));
		setFileReader(rs.getInt("FILE_READER"));
		setFileEscapeCharacter(rs.getString("FILE_ESCAPE_CHARACTER"));
		setFileEncoding(rs.getString("FILE_ENCODING"));
		setFileAttachCount(rs.getInt("FILE_ATTACH_COUNT"));
		setNoFileFoundOption(rs.getInt("NO_FILES_FOUND_OPTION"));
		setTabNotFoundOption(rs.getInt("TAB_NOT_FOUND_OPTION"));
		
		setArchivePath(rs.getString("FILE_ARCH_DIR"));
		setArchiveDateStamp(rs.getString("ARCHIVE_FILE_DATE_STAMP"));
		
		setCheckSumAlgorithm(rs.getString("CHECKSUM_ALGORITHM"));
		setLastRowIsTrailer(rs.getInt("LAST_ROW_IS_TRAILER"));
		
		setDeleteFileOption(rs.getInt("DELETE_FILE"));
		String privateKeyPass = EncryptionUtilsAES.getSensitiveInfo(rs.getString("ENCRYPTION_PRIVATE_KEY_PASS"), rs.getString("ENCRYPTION_PRIVATE_KEY_PASS_E"));
		setPrivateKeyPass(privateKeyPass);
		String privateKeyString = EncryptionUtilsAES.getSensitiveInfo(rs.getString("ENCRYPTION_PRIVATE_KEY"), rs.getString("ENCRYPTION_PRIVATE_KEY_E"));
		setPrivateKeyString(privateKeyString);
		
		// Validate the DATA ACTION FILE fields
		validateRequiredFields(rs);
	}

	/**
	 * Import data from the files found in the file directory.
	 */
	@Override
	protected Result importData(DataProcessor dataProcessor, DataProcess dataProcess,
	                            Result result, HashMap<String, String> recordHash, String recordID)
	throws DataProcessorException, SQLException, WSException, IOException,
	EncryptionException, NoFilesFoundException,
	FileProcessedException, ImportErrorException, DMSException,
	ClassNotFoundException, NoSuchProviderException, ZeroImportException, TabNotFoundException {
		File baseFile = null; // base file containing list of files inside zip file, or just the file itself
		String filePath = buildFilePath(dataProcessor, dataProcess, recordHash);
		String filePrefix = buildFilePrefix(dataProcessor, dataProcess, recordHash);
		LinkedHashMap<File, ArrayList<File>> baseFileList = addFilesToList(dataProcessor,
				dataProcess, filePath, filePrefix);
				
		// This either throws or only warns. When it warns, the loop below runs zero times and the
		// untouched result is returned.
		checkFilesExist(dataProcessor, dataProcess, baseFileList, filePath, filePrefix);
		
		try {
			for(Map.Entry<File, ArrayList<File>> entry : baseFileList.entrySet() ) {
				baseFile = entry.getKey();
				// Collects the status of every file inside one base file. The archive and delete
				// decisions read it.
				Result baseFileResult = new Result(); // Result for the base file
				
				try {
					for(File file : entry.getValue() ) {
						doCheckSum(dataProcessor, dataProcess, file, baseFileResult);
						consumeFile(dataProcessor, dataProcess, file, baseFileResult, result);
					}
				} finally {
					// Runs even when a sub-file throws. doCheckSum and consumeFile mark the base
					// result FAILURE before rethrowing, so a failed base file is not archived and
					// is deleted only under delete option 2.
					archiveFile(dataProcessor, dataProcess, baseFile, baseFileResult);
					deleteFile(dataProcessor, baseFile, baseFileResult);
				}
				
				// Options 1 and 3 import only the first base file in sort order. Under option 3
				// the list is sorted in reverse name order, so that file has the highest name.
				if(getFilesToProcessOption() == 1 || getFilesToProcessOption() == 3) {
					break;
				}
			}			
		} finally {
			// Extracted zip contents are removed whatever the outcome, including when an import
			// throws.
			deleteUncompressedFileList(baseFileList);
		}
		
		return result;
	}
	
	/**
	 * Do a checksum comparison between the checksum file and the data file
	 * 
	 * @param dataProcessor
	 * @param dataProcess
	 * @param file
	 * @param baseFileResult
	 * @throws DataProcessorException
	 * @throws IOException
	 */
	private void doCheckSum(DataProcessor dataProcessor, DataProcess dataProcess, File file, Result baseFileResult) throws DataProcessorException, IOException {
		// No algorithm configured means no checksum check at all.
		if(getCheckSumAlgorithm() == null) {
			return;
		}
		
		// The checksum file sits next to the data file with the algorithm as an extra extension:
		// data.csv with sha256 looks for data.csv.sha256. For a zip, each extracted file is
		// checked on its own.
		File checksumFile = new File(file.getAbsolutePath() + "." + getCheckSumAlgorithm());
		
		// If there is no checksum file, we can't do a check
		if(!checksumFile.exists()) {
			throw new DataProcessorException("Unable to perform checksum.  The checksum file does not exists: " + checksumFile.getAbsolutePath());
		}
		
		byte[] checksumBytes = Files.readAllBytes(checksumFile.toPath());
		
		// Set by the switch below to the hex length of the chosen digest.
		int checkLength = 0;
		String fileDataHash = null;
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(file);
			
			switch (getCheckSumAlgorithm()) {
		        case "md5": 
					fileDataHash = DigestUtils.md5Hex(fis);
					checkLength = 32;
		            break;
		        case "sha1":     
					fileDataHash = DigestUtils.sha1Hex(fis);
					checkLength = 40;
		            break;
		        case "sha256":     
					fileDataHash = DigestUtils.sha256Hex(fis);
					checkLength = 64;
		            break;
		        case "sha512":     
					fileDataHash = DigestUtils.sha512Hex(fis);
					checkLength = 128;
		            break;
		        default:
					throw new DataProcessorException("Invalid Checksum Algorithm: " + getCheckSumAlgorithm());
		    }
			
			// The checksum file could hold the checksum only, or the checksum AND the file name.  So first substring the value we seek.
			String checksumFileHash = StringUtils.substring(new String(checksumBytes), 0, checkLength);
			
			// Do the comparison
			if(checksumFileHash == null || fileDataHash == null || !checksumFileHash.equalsIgnoreCase(fileDataHash)) {
				throw new DataProcessorException("The file checksum does not match. File Data Hash: " + fileDataHash);
			}
		} catch (Exception e) {
			baseFileResult.setStatus(ResultStatus.FAILURE);
			throw e;
		} finally {
			if(fis != null) {
				fis.close();
			}
		}
	}
	
	/**
	 * Consumes the file data
	 * 
	 * @param dataProcessor
	 * @param dataProcess
	 * @throws IOException 
	 * @throws DataProcessorException 
	 * @throws SQLException 
	 * @throws EncryptionException 
	 * @throws FileProcessedException 
	 * @throws ImportErrorException 
	 * @throws DMSException 
	 * @throws ClassNotFoundException 
	 * @throws NoSuchProviderException 
	 * @throws ZeroImportException 
	 * @throws TabNotFoundException 
	 */
	protected void consumeFile(DataProcessor dataProcessor, DataProcess dataProcess, File file,
	                           Result baseFileResult, Result dataImportResult) throws IOException, DataProcessorException,
	SQLException, EncryptionException, FileProcessedException,
	ImportErrorException, DMSException, ClassNotFoundException,
	NoSuchProviderException, ZeroImportException, TabNotFoundException {		
		// A file that is ignored as already processed returns before a file result exists, so it
		// adds nothing to the counts.
		boolean shouldProcessFile = shouldProcessFile(dataProcessor, file.getName());

		if(!shouldProcessFile) {
			return;
		}

		Result fileResult = new Result(getName() + ". File: " + file.getName());
		
		try {
			consumeFileData(dataProcessor, dataProcess, file, fileResult);
		} catch(Exception e) {
			baseFileResult.setStatus(ResultStatus.FAILURE);
			throw e;
		} finally {
			// Counts are merged in finally, so rows imported before an exception are still
			// reported.
			baseFileResult.incrementSuccessRecords(fileResult.getSuccessRecords());
			baseFileResult.incrementErrorRecords(fileResult.getErrorRecords());

			dataImportResult.incrementSuccessRecords(fileResult.getSuccessRecords());
			dataImportResult.incrementErrorRecords(fileResult.getErrorRecords());
			// Any rejected row marks the whole import as failed, even when the file itself
			// finished.
			if(fileResult.getErrorRecords() > 0) {
				dataImportResult.setStatus(ResultStatus.FAILURE);
			}			

			dataImportResult.setIsError(fileResult.getIsError());
			if(fileResult.getIsError()) {
				dataImportResult.setError(fileResult.getException());
			}

			printActionResult(dataProcessor, fileResult); // print the summary result for the file
		}
	}

	protected void consumeFileData(DataProcessor dataProcessor, DataProcess dataProcess, File file, Result fileResult) 
	throws FileNotFoundException, ClassNotFoundException, DMSException,
	IOException, SQLException, EncryptionException, DataProcessorException,
	ImportErrorException, NoSuchProviderException, ZeroImportException, TabNotFoundException {

		BufferedReader br = null;
		InputStream fileIS = null;

		try {
			// Get the file contents
			if(getFileEncryption() != 0) {
				fileIS = Files.newInputStream(file.toPath());
				br = getEncryptedBufferedReader(dataProcessor, fileIS);
			} else {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(file), getCharSet())); 
			}

			consumeFileRows(dataProcessor, dataProcess, file.getName(), br, fileResult);
		} finally {
			if(br != null) {
				br.close();
			}
			if(fileIS != null) {
				fileIS.close();
			}
		}
	}

	/**
	 * The returned Buffered Reader depends upon the File Encryption setting
	 * 
	 * @param dataProcessor
	 * @param fileIS
	 * @return
	 * @throws FileNotFoundException
	 * @throws ClassNotFoundException 
	 * @throws DMSException 
	 * @throws IOException 
	 * @throws SQLException 
	 * @throws EncryptionException 
	 * @throws DataProcessorException 
	 * @throws NoSuchProviderException 
	 */
	protected BufferedReader getEncryptedBufferedReader(DataProcessor dataProcessor, InputStream fileIS) throws FileNotFoundException, ClassNotFoundException, DMSException, IOException, SQLException, EncryptionException, DataProcessorException, NoSuchProviderException {
		switch (getFileEncryption()) {
	        case 1: // PGP
	        	return getPGPEncryptedBufferedReader(dataProcessor, fileIS);
	        case 2: // AES
	        	return getAesEncryptedBuffereedReader(dataProcessor, fileIS, getFileEncryption());
	        default:
	            throw new DataProcessorException("Invalid Encryption Type: " + getFileEncryption());
		}
	}
	
	/**
	 * Create a buffered reader using AES encryption.
	 * 
	 * @param dataProcessor
	 * @param fileIS
	 * @param fileEncryption
	 * @return
	 * @throws EncryptionException
	 * @throws DataProcessorException 
	 */
	protected BufferedReader getAesEncryptedBuffereedReader(DataProcessor dataProcessor, InputStream fileIS, int fileEncryption) throws EncryptionException, DataProcessorException {		
		validateEncryptionFields(dataProcessor);
		
		String aesEncryptionAlgorithm = null;
		
		switch (fileEncryption) {
	        case 2: // AES/CBC/PKCS5Padding
	        	aesEncryptionAlgorithm = "AES/CBC/PKCS5Padding";
	    		try {
	    			// new AES cipher using the private key and private key phrase
	    			Cipher cipher = EncryptionUtilsAES.getAesCipher(EncryptionUtilsAES.CipherMode.DECRYPT, aesEncryptionAlgorithm, getPrivateKeyPass(), getPrivateKeyString(), null);
	    			
	    			// Decryption happens as rows are read, so a wrong key or damaged data can
	    			// surface during row reading rather than here.
	    			return new BufferedReader(new InputStreamReader(new CipherInputStream(fileIS, cipher), getCharSet()));  		
	    		} catch (Exception e) {
	    			if(e.getMessage() == null) {
	    				throw new EncryptionException("Unable to return an AES encrypted buffered reader.");
	    			} else {
	    				throw new EncryptionException("Unable to return an AES encrypted buffered reader. " + e.getMessage(), e);
	    			}
	    		}
	        default:
	            throw new DataProcessorException("AES Encryption Algorithm undefined for File Encryption Type: " + getFileEncryption());
		}
	}
	
	/**
	 * This method decrypts the file contents, and returns a buffered reader.  The PrivateKey contains the private key block (ASCII).
	 * 
	 * @param dataProcessor
	 * @param fileIS
	 * @return
	 * @throws EncryptionException 
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 * @throws DataProcessorException 
	 * @throws ClassNotFoundException 
	 * @throws NoSuchProviderException 
	 * @throws MalformedURLException 
	 * @throws IllegalArgumentException 
	 */
	protected BufferedReader getPGPEncryptedBufferedReader(DataProcessor dataProcessor, InputStream fileIS) throws EncryptionException, FileNotFoundException, IOException, DataProcessorException, ClassNotFoundException, NoSuchProviderException, IllegalArgumentException, MalformedURLException {
		validateEncryptionFields(dataProcessor);
		
		// Load the utility
		long classLoadStartMillis = System.currentTimeMillis();
		Class clazz = dataProcessor.loadPGPUtility();
		dataProcessor.println("Load PGP Utilities. Elapsed Time: " + Utils.numberFormatInt.format(System.currentTimeMillis() - classLoadStartMillis), 2);
		
		dataProcessor.println("PGP Encrypted Buffered Reader", 2);

		
		ByteArrayOutputStream baos = null;
		
		try {						
			// The PGP utility class is loaded at run time, so the method is reached by reflection.
			// It must be static (it is invoked on null) and take the output stream, encrypted
			// input, key input and passphrase in that order.
			Method method = clazz.getDeclaredMethod("decryptWithKey", Object.class, Object.class, Object.class, char[].class);
			
			byte[] privateKeyBytes = getPrivateKeyString().getBytes();
			char[] privateKeyPassCharArray = getPrivateKeyPass().toCharArray();
			
			baos = new ByteArrayOutputStream();
			
			method.invoke(null, baos, fileIS, new ByteArrayInputStream(privateKeyBytes), privateKeyPassCharArray);
			// The whole decrypted file is held in memory before any row is read.
			return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()), getCharSet()));			
		} catch (NoSuchMethodException e) {
			try {
				String pgpVersion = dataProcessor.getPgpJarVersion(clazz);
				throw new EncryptionException("decryptWithKey method not found. PGP Jar Version " + pgpVersion + ". " + e.getMessage(), e);
			} catch (Exception me) {
				throw new EncryptionException(me);
			}
		} catch (InvocationTargetException | IllegalAccessException e) {
			// InvocationTargetException carries its message on the cause rather than on itself.
			// When the message is null, the full exception text is used instead.
			if(e.getMessage() == null) {
				dataProcessor.println("ERROR", "Unable to decrypt file. Ensure that the environment is running OpenJDK / Clarity 15.6.1 or above.", 0);
				throw new EncryptionException(dataProcessor.exceptionToString(e));
			} else {
				throw new EncryptionException("Unable to return a PGP encrypted buffered reader. " + e.getMessage(), e);
			}
		} finally {
			// Closing a ByteArrayOutputStream has no effect; its bytes were already copied by
			// toByteArray.
			if(baos != null) {
				baos.close();
			}
		}
	}

	protected void validateEncryptionFields(DataProcessor dataProcessor) throws EncryptionException { 
		// Only the key ID and the password are checked here, not the private key text itself.
		if (getEncryptionKeyID() == null || getEncryptionKeyID().length() == 0) {
			throw new EncryptionException("An Encryption Key must be specified to process an encrypted file");
		}
		if (getPrivateKeyPass() == null || getPrivateKeyPass().length() == 0) {
			throw new EncryptionException("A Private Key Password is required to process an encrypted file");
		}
	}
	
	protected void consumeFileRows(DataProcessor dataProcessor, DataProcess dataProcess, 
								   String fileName, BufferedReader br, Result fileResult) 
								   throws SQLException, DataProcessorException, IOException, ImportErrorException {
		// A reader setting of 2 selects OpenCSV; any other value uses the line-splitting reader.
		if(getFileReader() == 2) { // CSV
			boolean openCSVPresent = isOpenCSVPresent();

			if(!openCSVPresent) {
				throw new DataProcessorException("OpenCSV package was not found.  Consider changing the File Reader to a Buffered Reader");
			}
			
			consumeFileRowsCSV(dataProcessor, dataProcess, fileName, br, fileResult);
		} else { // Buffered Reader is the default
			consumeFileRowsBR(dataProcessor, dataProcess, fileName, br, fileResult);
		}		
	}
	
	/**
	 * Consume the rows using the OpenCSV CSV Reader
	 * 
	 * @param dataProcessor
	 * @param dataProcess
	 * @param fileName
	 * @param br
	 * @param fileResult
	 * @throws SQLException
	 * @throws DataProcessorException
	 * @throws IOException
	 * @throws ImportErrorException
	 */
	private void consumeFileRowsCSV(DataProcessor dataProcessor, DataProcess dataProcess, 
			   String fileName, BufferedReader br, Result fileResult) 
	throws SQLException, DataProcessorException, IOException, ImportErrorException {		
		DataActionImportFileCSV csvReader = null;
		
		int rowNum = 0;
		try {
			// Quoting is handled by the CSV parser through the quote character, so embedding
			// removal is never applied on this path.
			boolean embedded = false;
			// A configured value of the two characters backslash and t means a tab. Otherwise only
			// the first character of the delimiter is used, and an empty delimiter makes charAt
			// throw.
			char fileDelimiter = getFileDelimiter().equals("\\t") ?  '\t' : getFileDelimiter().charAt(0);
			// '\0' stands for no escape character.
			char fileEscapeCharacter = getFileEscapeCharacter() == null || getFileEscapeCharacter().length() == 0 ? '\0' : getFileEscapeCharacter().charAt(0);
			
			
			// Reset per file so a trailer captured from an earlier file is never visible while
			// this file is imported.
			dataProcess.addParameter(trailerRowVariable, "");
			
			// Convert BufferedReader to CSV Reader
			if(getEmbedChar() != null && getEmbedChar().length() > 0) { // use the embed char as the quote character
				csvReader = new DataActionImportFileCSV(br, fileDelimiter, fileEscapeCharacter, getEmbedChar().charAt(0));
			} else { // no embed char present
				csvReader = new DataActionImportFileCSV(br, fileDelimiter, fileEscapeCharacter);
			}
			
			HashMap<String, String> headerMap = null;
			// Reads one row ahead so the loop knows when the current row is the final one. That
			// look-ahead is what lets the last row be taken as the trailer.
			String[] lineArray = csvReader.readNext();
			String[] nextLineArray = csvReader.readNext();
			
			while (lineArray != null) {				
				// Row 0 is read as the header only when data starts later. With a first data row
				// of 0, the header map stays null and row 0 is imported as data.
				if(rowNum == 0 && getFirstDataRow() > 0) { // First row of the file; capture the headers
					headerMap = getHeaderMap(lineArray, embedded);
				}
				
				// Rows before the first data row, header included, are never imported and never
				// taken as a trailer.
				if( rowNum >= getFirstDataRow() ) {
					if(getLastRowIsTrailer() && nextLineArray == null) {
						// The CSV trailer is rebuilt by joining the parsed values with the
						// delimiter, so quoting in the original line is not kept. The
						// buffered-reader path stores the raw line.
						dataProcess.addParameter(trailerRowVariable, String.join(String.valueOf(fileDelimiter), lineArray));
					} else {
						insertLine(dataProcessor, dataProcess, headerMap, fileResult, fileName, lineArray, embedded, rowNum);
					}
				}
					
				lineArray = nextLineArray;
				nextLineArray = csvReader.readNext();
				
				// The limit is tested after the current row was handled, and rowNum is 0-based, so
				// rows 0 through lastDataRow are read. A last row of 5 reads six physical rows,
				// header included. A trailer past that limit is never reached.
				if(getLastDataRow() != null && rowNum >= getLastDataRow() ) {
					break;
				}
				
				rowNum++;
			}
			
			// Nothing was read through the CSV reader; fall back to the buffered reader when running in a GEL context.
			if(rowNum == 0 && lineArray == null && dataProcessor.getGELContext() != null) {
				consumeFileRowsBR(dataProcessor, dataProcess, fileName, br, fileResult);
			}
		} catch (MalformedInputException e) {
			throw new DataProcessorException("Unable to read file line: " + rowNum + ". " + e.getMessage(), e);
		} finally {
			if(csvReader != null) {
				csvReader.close();
			}
		}
	}
	
	/**
	 * Consume the rows using the Buffered Reader, splitting each line on the file delimiter.
	 * 
	 * @param dataProcessor
	 * @param dataProcess
	 * @param fileName
	 * @param br
	 * @param fileResult
	 * @throws SQLException
	 * @throws DataProcessorException
	 * @throws IOException
	 * @throws ImportErrorException
	 */
	private void consumeFileRowsBR(DataProcessor dataProcessor, DataProcess dataProcess, 
								   String fileName, BufferedReader br, Result fileResult) 
	throws SQLException, DataProcessorException, IOException, ImportErrorException {
		int rowNum = 0;
		
		try {
			boolean embedded = getEmbedChar() != null;
			String fileDelimiter = buildFileDelimiter(embedded);
			
			dataProcess.addParameter(trailerRowVariable, "");
			
			HashMap<String, String> headerMap = null;
			String line = br.readLine();
			String nextLine = br.readLine();
			
			while (line != null) {
				String[] lineArray = null;
				
				// Blank lines are skipped but still advance rowNum. A blank first line therefore
				// means no header is captured, and file_rnum keeps matching the physical line
				// number.
				if(line.length() > 0) {
					// The -1 limit keeps trailing empty fields: a,b, gives three values, the last
					// one empty, so column positions stay aligned with the header.
					lineArray = line.split(fileDelimiter, -1);
					
					if(rowNum == 0 && getFirstDataRow() > 0) { // First row of the file; capture the headers
						headerMap = getHeaderMap(lineArray, embedded);
					}
					
					if( rowNum >= getFirstDataRow() && lineArray != null) {
						// nextLine is null only on the physical last line. A file ending in a
						// blank line stores no trailer, and the line before it is imported as
						// data.
						if(getLastRowIsTrailer() && nextLine == null) {
							dataProcess.addParameter(trailerRowVariable, line);
						} else {
							insertLine(dataProcessor, dataProcess, headerMap, fileResult, fileName, lineArray, embedded, rowNum);
						}
					}
				}
					
				line = nextLine;
				nextLine = br.readLine();
				
				// Same 0-based, inclusive limit as the CSV path: a last row of 5 stops after the
				// sixth physical line. Skipped blank lines still count toward it.
				if(getLastDataRow() != null && rowNum >= getLastDataRow() ) {
					break;
				}
				
				rowNum++;
			}
		} catch (MalformedInputException e) {
			throw new DataProcessorException("Unable to read file data with selected file encoding. " + e.getMessage(), e);
		}		
	}
	
	private void insertLine(DataProcessor dataProcessor, DataProcess dataProcess, HashMap<String, String> headerMap,
							Result fileResult, String fileName, String[] lineArray, boolean embedded, int rowNum) throws ImportErrorException, DataProcessorException, SQLException {
		try {
			if(embedded) {
				removeEmbedding(lineArray);
			}
			
			HashMap<String, String> recordHash = new HashMap<String, String>();
			recordHash.put("file_name", fileName);
			// file_rnum is 1-based (rowNum + 1), while rowNum, getFirstDataRow and getLastDataRow
			// are 0-based.
			recordHash.put("file_rnum", String.valueOf(rowNum+1));
			
			for (int i = 0; i < lineArray.length; i++) {
				// Values are keyed by column position as strings ("0", "1", ...). headerMap maps
				// header names to the same position strings, so fields can be found by name.
				recordHash.put(String.valueOf(i), lineArray[i]);
			}
			
			insertRecord(dataProcessor, dataProcess, headerMap, recordHash, fileResult);
		} catch (ImportErrorException e) {
			fileResult.setStatus(ResultStatus.FAILURE);
			// Under the abort option the transaction is rolled back and the import stops.
			// Otherwise the file is marked failed, the row is skipped and the next row is
			// processed.
			if (getImportErrorOption() == 1) { // Abort
				dataProcessor.rollback();
				throw new ImportErrorException("Data Import Error. File: " + fileName + ". Row Number: " + (rowNum+1) + ". Error: " + e.getMessage());
			}
		} catch (Exception e) {
			fileResult.setStatus(ResultStatus.FAILURE);
			throw new DataProcessorException("Data Import exception. File: " + fileName + ". Row Number: " + (rowNum+1) + ". Error: " + e.getMessage(), e);
		}
	}

	/**
	 * Return a Header Map with the Key as the header name, and the value as the Array index
	 * 
	 * @param lineArray
	 * @param embedded
	 * @return
	 */
	private HashMap<String, String> getHeaderMap(String[] lineArray,
			boolean embedded) {
		// First line isn't set to skip; must be headers
		if(embedded) {
			removeEmbedding(lineArray);
		}
		
		HashMap<String, String> headerMap = new HashMap<String, String>();
		
		for (int i = 0; i < lineArray.length; i++) {
			// Header names are stored upper-cased. If two columns share a name, the later column's
			// index wins.
			headerMap.put(lineArray[i].toUpperCase(), String.valueOf(i));
		}
		return headerMap;
	}

	/**
	 * Is OpenCSV present so we can perform a CSV read?
	 * 
	 * @return
	 */
	private boolean isOpenCSVPresent() {
		// The classes are looked up by name so OpenCSV stays optional at run time. All three must
		// load.
		try {
			Class.forName("com.opencsv.CSVReader");
			Class.forName("com.opencsv.CSVParser");
			Class.forName("com.opencsv.CSVParserBuilder");
			
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Should we process this file?  This is to prevent re-importing a file already imported
	 * 
	 * @param dataProcessor
	 * @param fileName
	 * @return
	 * @throws DataProcessorException
	 * @throws SQLException
	 * @throws FileProcessedException
	 */
	protected boolean shouldProcessFile(DataProcessor dataProcessor, String fileName) throws DataProcessorException, SQLException, FileProcessedException {
		boolean fileProcessed = fileAlreadyProcessed(dataProcessor, fileName);

		if(!fileProcessed) {
			return true;
		} else { // The file was already processed!
			// Option 1 skips the file with a warning, and options 3 and 4 throw. Any other value
			// imports the file again.
			if(getFileAlreadyProcessedOption() == 1) { // Ignore the files already processed
				dataProcessor.println("WARN", "The file has already been processed. File: " + fileName + ". The data will not being imported again according to the 'File Already Processed' option.", 0);
				return false;
			} else if (getFileAlreadyProcessedOption() == 3 || getFileAlreadyProcessedOption() == 4) {
				throw new FileProcessedException("Import action: " + getName() + ". The file has already been processed. File: " + fileName);
			}
		}

		return true;
	}

	private void removeEmbedding(String[] lineArray) {
		// The first and last values must be at least as long as the embed string, or substring
		// throws. Only the two outer ends are stripped; the inner quoting is consumed by the split
		// pattern.
		String lineStartChars = lineArray[0].substring(0, getEmbedChar().length());
		if(lineStartChars.equals(getEmbedChar())) {
			lineArray[0] = lineArray[0].substring(getEmbedChar().length());
		}
		String lastValue = lineArray[lineArray.length-1];
		String lineEndChars = lastValue.substring(lastValue.length()-getEmbedChar().length());
		if(lineEndChars.equals(getEmbedChar())) {
			lineArray[lineArray.length-1] = lastValue.substring(0, lastValue.length() - getEmbedChar().length());
		}
	}

	/**
	 * Build the file delimiter.  The pipe delimiter is a special case in regex, and needs to be escaped.
	 * 
	 * @param embedded
	 * @return
	 */
	protected String buildFileDelimiter(boolean embedded) {		
		// split treats the delimiter as a regular expression. Only the pipe gets escaped here;
		// every other delimiter is passed to split as given.
		String fileDelimiter = getFileDelimiter().equals("|") ? "\\|" : getFileDelimiter();
		
		if(embedded) {
			// With an embed string, the separator includes it on both sides. Embed " and delimiter
			// , give the pattern ",", so "a","b" splits into "a and b". removeEmbedding then
			// strips the outer characters of the first and last values.
			fileDelimiter = getEmbedChar() + fileDelimiter + getEmbedChar();
		}
		
		return fileDelimiter;
	}

	/**
	 * Check to make sure there are files to process
	 *  
	 * @param dataProcessor
	 * @param dataProcess
	 * @param baseFileList
	 * @param filePath
	 * @param filePrefix
	 * @throws NoFilesFoundException
	 * @throws DataProcessorException
	 */
	protected void checkFilesExist(DataProcessor dataProcessor, DataProcess dataProcess, 
								   LinkedHashMap<File, ArrayList<File>> baseFileList, String filePath, 
								   String filePrefix) throws NoFilesFoundException, DataProcessorException {
		if(baseFileList.size() == 0) {
			if(getNoFileFoundOption() == 2 || getNoFileFoundOption() == 3) { // throw alarm
				throw new NoFilesFoundException("Import action: " + getName() + ". No files were found to process. File Directory: " + filePath + ". File Prefix: " + filePrefix + ". File Extension: " + getFileExtension() + ". ");
			} else { // Show warning
				dataProcessor.println("WARN", "No files were found to process. File Directory: " + filePath + ". File Prefix: " + filePrefix + ". File Extension: " + getFileExtension() + ". ", 0);
			}
		}
	}

	/**
	 * Go through the file directory and add the qualified files to the fileList.  Store the base file (if it is zipped) to the map Key, and the sub-files
	 * (which reside inside of zip file) to the List value.
	 * 
	 * @param dataProcessor
	 * @param dataProcess
	 * @param filePath
	 * @param filePrefix
	 * @return
	 * @throws DataProcessorException
	 * @throws IOException 
	 */
	protected LinkedHashMap<File, ArrayList<File>> addFilesToList(DataProcessor dataProcessor, DataProcess dataProcess,
																  String filePath, String filePrefix) 
	throws DataProcessorException, IOException {
		String fileExtensionFilter = getFileExtension();		
		// FilenameUtils.getExtension returns the extension without its dot, so a leading dot is
		// removed before comparing: .csv becomes csv.
		fileExtensionFilter = fileExtensionFilter.startsWith(".") ? fileExtensionFilter.substring(1) : fileExtensionFilter;
		
		File[] directoryFiles = getFileDir(filePath).listFiles();
		
		// If files are to be imported in reverse order, then let's reverse the namesort.
		if(getFilesToProcessOption() == 3) {
			// Files sort by path name. The reversed order puts the highest name first, which
			// option 3 then imports alone.
			Arrays.sort(directoryFiles, Collections.reverseOrder());
		} else {
			Arrays.sort(directoryFiles);
		}
			
		LinkedHashMap<File, ArrayList<File>> fileList = new LinkedHashMap<File, ArrayList<File>>();
		
		try {
			// Retrieve the list of files from the directory
			for (File file : directoryFiles) {	
				String fileExtension = FilenameUtils.getExtension(file.getName());
				
				// Option 1 wants one exact name: the prefix plus the extension as configured,
				// compared ignoring case. Prefix data with extension .csv matches data.csv.
				if(getFilePrefixOption() == 1 && 
						file.getName().equalsIgnoreCase(filePrefix + getFileExtension())) { // We are looking for a single file, and it was found
					addSubFilesToList(fileList, file);
				} else if(getFilePrefixOption() == 2 && filePrefix.equals("*") && fileExtension.equalsIgnoreCase(fileExtensionFilter) ) { // grab all the files
					addSubFilesToList(fileList, file);
				} else if(getFilePrefixOption() == 2 && file.getName().toUpperCase().startsWith(filePrefix.toUpperCase()) && fileExtension.equalsIgnoreCase(fileExtensionFilter)) {
					addSubFilesToList(fileList, file);
				}
			}
			
			return fileList;
		} catch(DataProcessorException e) {
			deleteUncompressedFileList(fileList);		
			throw e;
		}
	}
	
	/**
	 * If the file is compressed, unzip it and add its sub-files to the list.  Otherwise add the file to the fileList itself.
	 * 
	 * @param fileList
	 * @param file
	 * @throws DataProcessorException
	 * @throws IOException
	 */
	private void addSubFilesToList(LinkedHashMap<File, ArrayList<File>> fileList, File file) throws DataProcessorException, IOException {
		ArrayList<File> subFileList = null;
		
		// If the file is zipped, unzip it, and add the uncompressed files to the fileList
		if(!getIsFileCompressed()) { // No need to unzip the files to access the underlying contents; just add the base file to the base list
			subFileList = new ArrayList<File>();
			subFileList.add(file);			
		} else { // Unzip the sub-files
			ZipFile zipFile = new ZipFile(file);
			subFileList = zipFile.unzipFile(false);
		}
		
		// The key is the file found in the directory, which is what gets archived and deleted. The
		// value holds the files actually read, which is the key itself when the file is not
		// compressed.
		fileList.put(file, subFileList);
	}
	
	/**
	 * Add the File-specific fields to effect an Import record entry to the system.
	 * 
	 * @param dataActionImport
	 * @param dataFieldList
	 * @param fieldPrefix
	 */
	@Override
	public void addImportSpecificFields(DataActionImport dataActionImport, LinkedHashMap<String, DataField> dataFieldList, String fieldPrefix) {
		// Define the file row number field
		dataFieldList.put(fieldPrefix + "file_rnum", new DataField(
				fieldPrefix+"file_rnum", 
				fieldPrefix+"file_rnum", 
				"File Row Number", 
				"file_rnum", 
				"number", 
				20, 
				null, 
				null));
		
		// Define the file name field
		dataFieldList.put(fieldPrefix + "file_name", new DataField(
				fieldPrefix+"file_name", 
				fieldPrefix+"file_name", 
				"File Name", 
				"file_name", 
				"string", 
				255, 
				null, 
				null));
	}
	
	/**
	 * Has the file already been processed?
	 * 
	 * @param dataProcessor
	 * @param fileName
	 * @return
	 * @throws DataProcessorException
	 */
	private boolean fileAlreadyProcessed(DataProcessor dataProcessor, String fileName) throws DataProcessorException, SQLException {
		DBPreparedStatement pSQL	= buildFileCheckQuery(dataProcessor);
		DBResultSet rs 		= null;
		
		try {			
			pSQL.setParam(1, fileName);
			
			rs = pSQL.executeQuery();
			
			if (rs.next()) {
				// The query returns one row with 1 or 0. The final return false is reached only if
				// no row comes back.
				return rs.getBoolean("FILE_COUNT");
			}
		} catch (Exception e) {
			throw new DataProcessorException("Unable to determine if the file has already been processed. " + e.getMessage(), e);
		} finally {			
			if(rs != null) {
				rs.close();
			}
			
			if(pSQL != null) {
				pSQL.close();
			}
		}
		
		return false;
	}
	
	private DBPreparedStatement buildFileCheckQuery(DataProcessor dataProcessor) throws DataProcessorException {
		String sql = buildFileCheckQueryText();
		DBPreparedStatement pSQL = null;
		
		try {
			pSQL = dataProcessor.getDBConnection().prepareStatement(sql);
		} catch (Exception e) {
			throw new DataProcessorException("Unable to prepare the file check query: " + sql + ". Error: " + e.getMessage(), e);
		}
		
		return pSQL;		
	}
	
	private String buildFileCheckQueryText() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("SELECT CASE WHEN COUNT(*) > 0 THEN 1 ELSE 0 END FILE_COUNT ");
		sb.append("FROM " + getStagingStudioObject().getTableName() + " ");
		// The duplicate check looks for the file name in the staging table's file name column and
		// ignores case. That column corresponds to the file_name field defined in
		// addImportSpecificFields.
		sb.append("WHERE UPPER(" + getStagingStudioObject().getFieldPrefix().toUpperCase() + "FILE_NAME) = UPPER(?)");
		
		return sb.toString();
	}

	private void archiveFile(DataProcessor dataProcessor, DataProcess dataProcess, File file, Result fileResult) throws DataProcessorException {
		// Only fully successful base files are archived; otherwise the original stays in place.
		if(getArchivePath() == null || !fileResult.getStatus().equals(ResultStatus.SUCCESS)) {
			//If there is no archive directory, or the file result was not successful, don't touch it.
			return;
		}
		
		File archiveFile = buildArchiveFile(dataProcessor, dataProcess, file.getName());
		
		try {    		
			// Archive the file by moving it to the archive file
			Files.move(file.toPath(), archiveFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			throw new DataProcessorException("Unable to archive the file " + file + ". " + e.getMessage(), e);
		}
	}
	
	protected void archiveFile(DataProcessor dataProcessor, DataProcess dataProcess, byte[] fileBytes, String fileName, Result fileResult) throws DataProcessorException {
		if(getArchivePath() == null || !fileResult.getStatus().equals(ResultStatus.SUCCESS)) {
			//If there is no archive directory, or the file result was not successful, don't touch it.
			return;
		}
		
		File archiveFile = buildArchiveFile(dataProcessor, dataProcess, fileName);
		
		try {    		
			// Archive the file by writing its bytes to the archive file
			FileUtils.writeByteArrayToFile(archiveFile, fileBytes);
		} catch (Exception e) {
			throw new DataProcessorException("Unable to write archive file " + archiveFile + ". " + e.getMessage(), e);
		}
	}

	/**
	 * Build the archive file for the file in question.  The archive variable may be a directory path or a file path.  
	 * 
	 * @param dataProcessor
	 * @param dataProcess
	 * @param fileName
	 * @return
	 * @throws DataProcessorException 
	 */
	private File buildArchiveFile(DataProcessor dataProcessor,
			DataProcess dataProcess, String fileName) throws DataProcessorException {
		
		String archivePath = replaceVariables(dataProcessor, dataProcess, null, getArchivePath(), "Archive File Path");
		
		// Ensure that archivePath isn't null
		if(archivePath == null || archivePath.length() == 0) {
			throw new DataProcessorException("The Archive Path resolved to a null value");
		}
		
		// Ensure that all variables were replaced
		if(archivePath.contains("${")) {
			throw new DataProcessorException("Not all variables were replaced in the Archive Path: " + archivePath);
		}
		
		File archivePathObj = new File(archivePath);
		
		// Archive Path is a directory
		if(archivePathObj.exists() && archivePathObj.isDirectory()) {			
			// When the archive path is a directory, the archive name is the base name, the date
			// stamp, a dot and the extension. data.csv with stamp pattern _HHmm at 14:05 gives
			// data_1405.csv.
			String filePrefix = FilenameUtils.removeExtension(fileName);
			String fileExtension = FilenameUtils.getExtension(fileName);
		
			if(getArchiveDateStamp() != null) {
				try {
					filePrefix = filePrefix.concat(getArchiveDateStamp().format(new Date()));
				} catch (IllegalArgumentException e) {
					throw new DataProcessorException("Illegal archive date stamp format specified : " + getArchiveDateStamp());
				}
			}
			
			String archiveFilePath = archivePath + System.getProperty("file.separator") + filePrefix + "." + fileExtension;
			
			dataProcessor.println("Archive File: " + archiveFilePath, 2);
			return new File(archiveFilePath);
		} else { // Archive path is a file path (or a directory that does not exist)
			dataProcessor.println("Archive File: " + archivePath, 2);
			
			File archiveFile = new File(archivePath);
			
			// If the path has a base name, its parent directory must exist; otherwise the path itself must exist
			if(FilenameUtils.getBaseName(archivePath) != null && FilenameUtils.getBaseName(archivePath).length() != 0) {
				if(!archiveFile.getParentFile().exists()) {
					throw new DataProcessorException("This archive File Parent path does not exist: " + archiveFile.getAbsolutePath());
				}
			} else { // there is no base name, make sure the path specified exists
				if(!archiveFile.exists()) {
					throw new DataProcessorException("This Archive File Path does not exist: " + archiveFile.getAbsolutePath());
				}
			}
			
			return archiveFile;
		}
	}

	private void deleteFile(DataProcessor dataProcessor, File file, Result fileResult) {
		// Option 1 deletes only after success, and option 2 always deletes. Failures are only
		// logged, so the remaining base files still run.
		if( (getDeleteFileOption() == 1 && fileResult.getStatus().equals(ResultStatus.SUCCESS))
				|| getDeleteFileOption() == 2 ) {
			try {
				Files.deleteIfExists(file.toPath());
			} catch (Exception e) {
				dataProcessor.println("WARN", "Unable to delete the file: " + e.getMessage(), 0);
				dataProcessor.println("WARN", Utils.stackTraceToString(e), 2);
			}
		}
	}
	
	/**
	 * Delete the uncompressed file list.
	 * 
	 * @param fileList
	 */
	protected void deleteUncompressedFileList(LinkedHashMap<File, ArrayList<File>> fileList) { // must delete the uncompressed files
		// Only extracted files are deleted. When the file is not compressed, the list holds the
		// original file, which must survive for archiving and the delete option.
		if(getIsFileCompressed()) { // if it is a compressed file, need to delete the uncompressed contents
			for(Map.Entry<File, ArrayList<File>> entry : fileList.entrySet() ) {
				for(File file : entry.getValue() ) {
					file.delete();
				}
			}
		}
	}
	
	protected void validateRequiredFields(DBResultSet rs) throws DataProcessorException, SQLException {
		if (getFilePath() == null) {
			throw new DataProcessorException("A " + getActionType() + " action (" +
					getName() + ") cannot be instantiated without a file path.");	
		}
		
		// Numeric columns are checked via getBigDecimal because the int values read in the
		// constructor cannot tell an empty column from 0.
		if (getFilePath() == null || getFileName() == null
				|| rs.getBigDecimal("FILE_PREFIX_OPTION") == null
				|| rs.getBigDecimal("FILES_TO_PROCESS") == null
				|| rs.getBigDecimal("FILE_PROCESSED") == null
				|| getFileEncoding() == null
				|| getFileDelimiter() == null
				|| rs.getBigDecimal("FILE_FIRST_ROW") == null
				|| rs.getBigDecimal("IMPORT_ERRORS") == null
				|| rs.getBigDecimal("NO_FILES_FOUND_OPTION") == null) {
			throw new DataProcessorException("A " + getActionType() + " action (" +
					getName() + ") cannot be instantiated without values in all required File fields.");	
		}
	}
	
	protected LinkedHashMap<Long, String> getFileAttachInfo(DataProcessor dataProcessor, DataProcess dataProcess) throws DataProcessorException, SQLException {
		LinkedHashMap<Long, String> fileInfo = new LinkedHashMap<Long, String>();
		
		// With no attachment count and no optional query, nothing is looked up.
		if(getFileAttachCount() == 0 && getSQLQueryOptional() == null) {
			return new LinkedHashMap<Long, String>();
		}
		
		DBNamedPreparedStatement pSQL = null;
		DBResultSet rs = null;
		
		try {
			// A nonzero attachment count reads this action's own attachments. Otherwise the
			// optional query supplies them and must return FILE_VERSION_ID and FILE_NAME columns.
			if(getFileAttachCount() != 0) {
				pSQL = dataProcessor.getNamedQuery("attachmentSelect");
				pSQL.setInt(1, getID());
			} else {
				pSQL = dataProcessor.getDBConnection().prepareNamedStatement(getSQLQueryOptional());
				bindSQL(dataProcessor, dataProcess, null, pSQL);
			}
			
			rs = pSQL.executeQuery();
			
			// Make sure the result set must have columns for FILE_VERSION_ID and FILE_NAME
			if(rs.hasColumnIgnoreCase("FILE_VERSION_ID") && rs.hasColumnIgnoreCase("FILE_NAME")) {
				while (rs.next()) {
					// Entries are keyed by version ID in query order; a repeated ID keeps the last
					// name.
					fileInfo.put(rs.getLong("FILE_VERSION_ID"), rs.getString("FILE_NAME"));
				}
			} else {
				throw new DataProcessorException("The query must have columns for FILE_VERSION_ID and FILE_NAME");
			}
		} catch (Exception e) {
			throw new DataProcessorException("Unable to retrieve the file attachment information from the database. " + e.getMessage(), e);
		} finally {			
			if(rs != null) {
				rs.close();
			}
			
			if(pSQL != null) {
				pSQL.close();
			}
		}
		
		return fileInfo;
	}
	
	protected void checkFilesExist(DataProcessor dataProcessor, HashMap<Long, String> fileInfoHash) throws NoFilesFoundException {
		if(fileInfoHash.size() == 0) {
			if(getNoFileFoundOption() == 2 || getNoFileFoundOption() == 3) { // throw alarm
				throw new NoFilesFoundException("Import action: " + getName() + ". No file attachments were found to process.");
			} else { // Show info
				dataProcessor.println("INFO", "No file attachments were found to process", 0 );
			}
		}
	}
	
	protected byte[] getFileBytes(long fileVersionID) throws DataProcessorException {
		try {
			// Get the file contents as bytes
			return FileUtil.retrieveFileData(fileVersionID);
		} catch (Exception e) {
			throw new DataProcessorException("Unable to get the file contents from the file store. " + e.getMessage(), e);
		}		
	}
	
	protected void deleteFile(DataProcessor dataProcessor, long fileVersionID, Result fileResult) throws DataProcessorException, SQLException {
		if( (getDeleteFileOption() == 1 && fileResult.getStatus().equals(ResultStatus.SUCCESS))
				|| getDeleteFileOption() == 2 ) {
			// Both database rows are removed before the stored content. If removing the content
			// fails, the exception is thrown before the commit.
			deleteFile(dataProcessor, fileVersionID);
			deleteFileVersion(dataProcessor, fileVersionID);
			
			try {
				FileUtil.removeFileData(fileVersionID);
			} catch (Exception e) {
				throw new DataProcessorException("Unable to remove the file contents from the file store. " + e.getMessage(), e);
			}
			
			// Commits only after the rows and the stored content have all been removed.
			dataProcessor.commit();
		}
	}
	
	private int deleteFile(DataProcessor dataProcessor, long fileVersionID) throws SQLException, DataProcessorException {
		DBPreparedStatement pSQL = null;
		
		try {
			pSQL = dataProcessor.getQuery("attachmentFileDelete");
			pSQL.setParam(1, fileVersionID);		
			
			return pSQL.executeUpdate();
		} catch (Exception e) {
			throw new DataProcessorException("Unable to delete the file from the database. " + e.getMessage(), e);
		} finally {			
			if(pSQL != null) {
				pSQL.close();
			}
		}
	}
	
	private int deleteFileVersion(DataProcessor dataProcessor, long fileVersionID) throws SQLException, DataProcessorException {
		DBPreparedStatement pSQL = null;
		
		try {
			pSQL = dataProcessor.getQuery("attachmentFileVersionDelete");
			pSQL.setParam(1, fileVersionID);
			
			return pSQL.executeUpdate();
		} catch (Exception e) {
			throw new DataProcessorException("Unable to delete the file version from the database. " + e.getMessage(), e);
		} finally {			
			if(pSQL != null) {
				pSQL.close();
			}
		}
	}

	public int getFilePrefixOption() {
		return filePrefixOption;
	}

	public int getFirstDataRow() {
		return firstDataRow;
	}
	
	public Integer getLastDataRow() {
		return lastDataRow;
	}

	public int getFilesToProcessOption() {
		return filesToProcessOption;
	}
	
	public String getArchivePath() {
		return archivePath;
	}
	
	public SimpleDateFormat getArchiveDateStamp() {
		return archiveDateStamp;
	}
	
	public int getDeleteFileOption() {
		return deleteFileOption;
	}
	
	public String getCheckSumAlgorithm() {
		return checkSumAlgorithm;
	}
	
	public boolean getLastRowIsTrailer() {
		return lastRowIsTrailer;
	}	

	@Override
	public String getDefaultDateFormat() {
		return defaultDateFormat;
	}
	
	public String getPrivateKeyPass() {
		return privateKeyPass;
	}

	public String getPrivateKeyString() {
		return privateKeyString;
	}
	
	private void setFilePrefixOption(int filePrefixOption) {
		this.filePrefixOption = filePrefixOption;
	}

	protected void setFirstDataRow(int firstDataRow) {
		// A negative first row is treated as 0.
		this.firstDataRow = firstDataRow < 0 ? 0 : firstDataRow;
	}
	
	protected void setLastDataRow(Integer lastDataRow) {
		this.lastDataRow = lastDataRow;
	}

	protected void setFilesToProcessOption(int filesToProcessOption) {
		this.filesToProcessOption = filesToProcessOption;
	}
	
	protected void setArchivePath(String archivePath) {
		this.archivePath = archivePath;
	}
	
	protected void setArchiveDateStamp(SimpleDateFormat archiveDateStamp) {
		this.archiveDateStamp = archiveDateStamp;
	}
	
	protected void setArchiveDateStamp(String archiveDateStamp) {
		if(archiveDateStamp != null) {
			// SimpleDateFormat rejects a bad pattern here, so a bad archive stamp fails when the
			// action is built.
			SimpleDateFormat sdf = new SimpleDateFormat(archiveDateStamp);
			setArchiveDateStamp(sdf);
		}
	}
	
	protected void setDeleteFileOption(int deleteFileOption) {
		this.deleteFileOption = deleteFileOption;
	}
	
	protected void setCheckSumAlgorithm(String checkSumAlgorithm) {
		this.checkSumAlgorithm = checkSumAlgorithm;
	}

	protected void setLastRowIsTrailer(boolean lastRowIsTrailer) {
		this.lastRowIsTrailer = lastRowIsTrailer;
	}
	
	protected void setLastRowIsTrailer(int lastRowIsTrailer) {
		// Only the value 1 turns trailer handling on.
		this.lastRowIsTrailer = lastRowIsTrailer==1;
	}
	
	protected void setPrivateKeyPass(String privateKeyPass) {
		this.privateKeyPass = privateKeyPass;
	}

	protected void setPrivateKeyString(String privateKeyString) {
		this.privateKeyString = privateKeyString;
	}
}
