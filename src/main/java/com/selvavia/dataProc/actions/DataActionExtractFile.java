/*
 * Writes the rows of a configured query to delimited text files and can split them into numbered
 * batches, PGP-encrypt them, write checksum side files, zip them and store the results in a
 * Knowledge Store folder. The constructor reads every setting from one configuration row and
 * rejects rows that lack the required file fields. executeAction opens the query and moves one
 * shared result-set cursor through a loop in which writeFile fills a temp file for each batch.
 * Each temp file is then moved or encrypted into its final name and checksummed. compressFiles
 * must run before attachFilesToKS, because zipping deletes the individual files and the upload
 * then uses only the zip.
 */
package com.selvavia.dataProc.actions;

import com.niku.dms.util.FileUtil;
import com.niku.union.exceptions.DMSException;
import com.niku.union.odf.exception.ODFException;
import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBConnection;
import com.selvavia.db.DBNamedPreparedStatement;
import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.utils.EncryptionException;
import com.selvavia.utils.Utils;
import com.selvavia.utils.ZipFile;
import com.selvavia.ws.WSException;
import com.selvavia.xml.XmlFileException;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

/**
 * Extract action configured entirely from one database row; each run writes one or more files into
 * the configured directory and reports the written row count through the Result.
 */
public class DataActionExtractFile extends DataAction {
    /**
     * Text that replaces every occurrence of the embed character inside a value, so that an
     * embedded value never contains its own quoting character.
     */
    private static final String replaceChar = "''";
    /**
     * Number of rows written between explicit flushes of the writer; each 10000th row forces a
     * flush.
     */
    private static final int bufferFlushSize = 10000;
    private static final String fileMimeType = "text/plain";
    private static final String zipFileMimeType = "application/x-gzip";

    /**
     * Configuration flags read once in the constructor; batchSize 0 means all rows go into a
     * single file, ksFolderID 0 disables the Knowledge Store upload, and a null checkSumAlgorithm
     * disables the checksum file.
     */
    private boolean includeHeaders;
    private int batchSize;
    private boolean produceEmptyFiles;
    private long ksFolderID;
    private boolean addTabToWB;
    private String publicKeyString;
    private boolean pgpArmored;
    private boolean pgpIntegrityCheck;
    private String checkSumAlgorithm;

    /**
     * Each numeric column read here with getInt or getLong yields 0 when NULL, so
     * validateRequiredFields re-reads the mandatory numeric columns as objects to detect missing
     * values.
     */
    protected DataActionExtractFile(DataProcessor dataProcessor, DBResultSet rs) throws SQLException, DataProcessorException {
        super(dataProcessor, rs);

        setFilePath(rs.getString("FILE_PATH"));
        setFileName(rs.getString("FILE_NAME_PREFIX"));
        setFileExtension(rs.getString("FILE_EXTENSION"));
        setFileDateStamp(rs.getString("FILE_DATE_STAMP"));
        setFileDelimiter(rs.getString("FILE_DELIMITER"));
        setFileLineSeparator(rs.getInt("FILE_LINE_SEPARATOR"));
        setFileEncoding(rs.getString("FILE_ENCODING"));
        setIncludeHeaders(rs.getBoolean("FILE_INCLUDE_HEADERS"));
        setEmbedChar(rs.getString("FILE_DATA_EMBED_CHAR"));
        setBatchSize(rs.getInt("FILE_BATCH_SIZE"));
        setIsFileCompressed(rs.getBoolean("COMPRESSED_FILE"));
        setProduceEmptyFiles(rs.getBoolean("PRODUCE_EMPTY_FILES"));
        setFileExistsOption(rs.getInt("EXTRACT_FILE_EXISTS"));
        setZeroExtractsOption(rs.getInt("ZERO_EXTRACTS"));
        setKSFolderID(rs.getLong("KS_FOLDER_ID"));
        setAddTabToWB(rs.getBoolean("ADD_TAB_TO_WB"));
        setPublicKeyString(rs.getString("ENCRYPTION_PUBLIC_KEY"));
        setPgpArmored(rs.getBoolean("PGP_ARMOR"));
        setPgpIntegrityCheck(rs.getBoolean("PGP_INTEGRITY_CHECK"));
        setCheckSumAlgorithm(rs.getString("CHECKSUM_ALGORITHM"));

        // Runs last so the check sees the values already stored by the setters above.
        validateRequiredFields(rs);
    }

    @Override
    protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result)
            throws DataProcessorException, SQLException, WSException, IOException, ODFException, XmlFileException,
            ZeroImportException, NoFilesFoundException, FileProcessedException, ImportErrorException,
            ZeroExportException, FileExistsException {
        // Runs without a driving record, so the record hash and record ID are both null.
        return executeAction(dataProcessor, dataProcess, result, null, null);
    }

    @Override
	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result,
			HashMap<String, String> recordHash, String recordID)
            throws DataProcessorException, SQLException, WSException, IOException, ODFException, XmlFileException,
            ZeroExportException, FileExistsException {

    	// Runs one extract: it builds the target directory and name, executes the query, writes
    	// the batch files, then compresses, uploads and commits, and marks the Result as SUCCESS
    	// or FAILURE.
    	dataProcess.setDataActionIDParam(getID());
        result.setRecordID(recordID);

        // When the execute-if condition fails, the Result is returned unchanged and no query runs.
        if(!buildExecuteIf(dataProcessor, dataProcess, recordHash)) {
            return result;
        }

        String filePath = buildFilePath(dataProcessor, dataProcess, recordHash);

        DBNamedPreparedStatement pSQL = null;
        DBResultSet rs = null;
        ArrayList<File> tempFilesList = new ArrayList<File>();

        try {
            File fileDir = getFileDir(filePath);
            char[] fileSeparatorChars = getFileLineSeparatorString();
            String baseFileName = buildFilePrefix(dataProcessor, dataProcess, recordHash);
            result.setDescription(baseFileName);

            pSQL = prepareQuery(dataProcessor, dataProcess, recordHash);
            rs = executeQuery(pSQL);

            boolean produceEmptyFiles = getProduceEmptyFiles();
            // The cursor is advanced once here so that an empty result can be detected before any
            // file is created; the writers receive this already-positioned row through rsNext.
            boolean rsNext = rs.next();
            int colCount = rs.getMetaData().getColumnCount();

            // Runs before any file exists, so a configured zero-rows failure leaves nothing on
            // disk.
            checkZeroExtracts(rsNext);

            // The zip name is checked up front so that an existing zip can stop the run before any
            // batch file is written.
            if(getIsFileCompressed()) {
                File futureZipFile = new File(fileDir + System.getProperty("file.separator") + baseFileName + ".zip");
                checkFileExists(futureZipFile);
            }

            int numRecords = 0;
            ArrayList<File> fileList = new ArrayList<File>();
            // produceEmptyFiles forces exactly one pass when the query returned no rows and is
            // cleared right away, so at most one empty file is made; it then holds only the header
            // row, if headers are enabled.
            while(rsNext || produceEmptyFiles) {
                produceEmptyFiles = false;
                // numRecords is the running total over earlier batches, so it selects the next
                // batch number; for example, a batch size of 1000 after 1000 rows gives the suffix
                // -2.
                String fileName = getFileNameWithBatchNumber(baseFileName, numRecords);
                File file = new File(fileDir + System.getProperty("file.separator") + fileName);

                checkFileExists(file);

                // Rows go to a temp file in the same directory first, so the final name appears
                // only after a complete write, whether by move or by encryption.
                File tempFile = File.createTempFile("dpde_", null, fileDir);
                tempFilesList.add(tempFile);
                // writeFile stops after a full batch without advancing the cursor, so the cursor
                // still rests on the last written row when control returns here.
                numRecords += writeFile(fileDir, file, tempFile, fileSeparatorChars, rs, rsNext, colCount);
                fileList.add(file);

                // Encryption reads the plain temp file and writes the final file; the plain temp
                // file is then removed by deleteTempFiles in the finally block.
                if(getFileEncryption() != 0) {
                    encryptFile(dataProcessor, file, tempFile);
                } else {
                    // REPLACE_EXISTING lets the move overwrite a file that checkFileExists left in
                    // place.
                    Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }

                // The checksum is taken over the final file, which means the encrypted bytes when
                // encryption is on.
                doCheckSum(dataProcessor, dataProcess, file);

                // Steps past the last row of the finished batch; once rsNext is false it is not
                // called again.
                rsNext = rsNext ? rs.next() : rsNext;
            }

            // Returns null when compression is off or no files were written, and attachFilesToKS
            // then uploads the individual files instead.
            File zipFile = compressFiles(fileDir, baseFileName, fileList);
            attachFilesToKS(dataProcessor, dataProcess, fileList, zipFile);

            result.setSuccessRecords(numRecords);
            result.setStatus(Result.ResultStatus.SUCCESS);
            printActionResult(dataProcessor, result);
            // Commits only after the files are written and the Knowledge Store rows are inserted,
            // so any failure before this point skips the commit.
            commit(dataProcessor);

        } catch(ZeroExportException e) {
            result.setStatus(Result.ResultStatus.FAILURE);
            result.setDescription(e.getMessage());
            throw e;

        } catch(FileExistsException e) {
            result.setStatus(Result.ResultStatus.FAILURE);
            result.setDescription(e.getMessage());
            throw e;

        } catch (Exception e) {
            result.setStatus(Result.ResultStatus.FAILURE);
            result.setDescription(e.getMessage());
            throw new DataProcessorException("Unable to execute extract action: " + getName() + ". " + e.getMessage(), e);

        } finally {
            // Temp files already moved into place no longer exist and are skipped; only leftovers
            // from a failed step are removed.
            deleteTempFiles(tempFilesList);
            result.stopTime();

            if(rs != null) {
                rs.close();
            }

            if(pSQL != null) {
                pSQL.close();
            }
        }

        return result;
    }

    /**
     * Writes the optional header and then rows from the current cursor position into tempFile, and
     * returns how many data rows it wrote, which is at most batchSize when batching is on.
     */
    protected int writeFile(File fileDir, File file, File tempFile, char[] fileSeparatorChars, DBResultSet rs, boolean rsNext,
            int colCount) throws IOException, DataProcessorException, SQLException, EncryptedDocumentException, InvalidFormatException {

        BufferedWriter bw = null;
        int numRecords = 0;

        try {
            bw = Files.newBufferedWriter(tempFile.toPath(), getCharSet());

            // A literal tab or the escaped "\t" both mean a tab delimiter
            char[] fileDelimiter = (!getFileDelimiter().equals("\t") && !getFileDelimiter().equals("\\t")) ? getFileDelimiter().toCharArray()
                    : Character.toChars(9);

             // Header and row values use the same embedded or plain formatting, chosen by whether
             // an embed character is configured.
             writeFileHeader(bw, fileSeparatorChars, rs, colCount, fileDelimiter);

            if(getEmbedChar() != null) {
                numRecords += writeFileDataEmbedded(bw, fileSeparatorChars, rs, rsNext, colCount, fileDelimiter);

            } else {
                numRecords += writeFileDataNonEmbedded(bw, fileSeparatorChars, rs, rsNext, colCount, fileDelimiter);
            }

            return numRecords;

        } finally {
            if(bw != null) {
                bw.flush();
                bw.close();
            }
        }
    }

    /**
     * Writes a side file named after the data file plus the algorithm, such as extract.csv.sha256,
     * that holds the lowercase hex digest; the algorithm name is matched case-sensitively, so MD5
     * in capitals fails.
     */
    private void doCheckSum(DataProcessor dataProcessor, DataProcess dataProcess, File file)
            throws IOException, DataProcessorException {

        if(getCheckSumAlgorithm() == null) {
            return;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            String fileDataHash = null;

            switch(getCheckSumAlgorithm()) {
                case "md5":
                    fileDataHash = DigestUtils.md5Hex(fis);
                    break;

                case "sha1":
                    fileDataHash = DigestUtils.sha1Hex(fis);
                    break;

                case "sha256":
                    fileDataHash = DigestUtils.sha256Hex(fis);
                    break;

                case "sha512":
                    fileDataHash = DigestUtils.sha512Hex(fis);
                    break;

                default:
                    throw new DataProcessorException("Invalid Checksum Algorithm: " + getCheckSumAlgorithm());
            }

            Path checksumFilePath = Paths.get(file.getAbsolutePath() + "." + getCheckSumAlgorithm());
            // The digest is written with no trailing line separator, using the platform default
            // charset.
            Files.write(checksumFilePath, fileDataHash.getBytes());

        } finally {
            if(fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Dispatches on the encryption type from the configuration; only type 1 produces output, type
     * 0 returns without touching either file, and types 2 and above fail.
     */
    public void encryptFile(DataProcessor dataProcessor, File file, File tempFile)
            throws DataProcessorException, ClassNotFoundException, IllegalArgumentException, EncryptionException, IOException {

        switch(getFileEncryption()) {
            case 0: // No Encryption
                return;

            case 1: // PGP Encryption
                encryptFilePGP(dataProcessor, file, tempFile);
                break;

            case 2: // AES Encryption
                throw new DataProcessorException("AES Encrypted export files are not supported at this time");

            default:
                throw new DataProcessorException("Invalid Encryption Type: " + getFileEncryption());
        }
    }

    /**
     * Encrypts tempFile into a second temp file through a PGP utility class loaded at run time,
     * then moves the result onto the final file name.
     */
    public void encryptFilePGP(DataProcessor dataProcessor, File file, File tempFile)
            throws EncryptionException, ClassNotFoundException, IllegalArgumentException, IOException {

        if(getEncryptionKeyID() == null || getEncryptionKeyID().length() == 0) {
            throw new EncryptionException("An Encryption Key must be specified to PGP encrypt a file");
        }
        if(getPublicKeyString() == null || getPublicKeyString().length() == 0) {
            throw new EncryptionException("A Public Key is required to PGP encrypt a file");
        }

        long classLoadStartMillis = System.currentTimeMillis();
        // The class is loaded dynamically and its static encryptWithKey method is found by
        // reflection, so the parameter types listed in getDeclaredMethod must match its signature
        // exactly.
        Class clazz = dataProcessor.loadPGPUtility();
        dataProcessor.println("Load PGP Utilities. Elapsed Time: " + Utils.numberFormatInt.format((System.currentTimeMillis()-classLoadStartMillis)), 2);

        long encryptStartMillis = System.currentTimeMillis();
        File encryptedTempFile = null;

        try {
            encryptedTempFile = File.createTempFile("dpdeE_", null, tempFile.getParentFile());
            Method method = clazz.getDeclaredMethod("encryptWithKey", Object.class,Object.class,Object.class,boolean.class,boolean.class,boolean.class,String.class);

            byte[] publicKeyBytes = getPublicKeyString().getBytes();

            // The receiver is null because the method is static; the arguments are output path,
            // input path, public key stream, armor flag, integrity flag, a fixed true, and the
            // final file name.
            method.invoke(null,encryptedTempFile.getCanonicalPath(), tempFile.getCanonicalPath(), new ByteArrayInputStream(publicKeyBytes), getPgpArmored(),
                    getPgpIntegrityCheck(),true, file.getName());

            Files.move(encryptedTempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);

        } catch (NoSuchMethodException e) {
            // Tries to report the utility's version with the error; if reading the version itself
            // fails, that failure is wrapped instead.
            try{
                String pgpVersion = dataProcessor.getPgpJarVersion(clazz);
                throw new EncryptionException("encryptWithKey method not found. PGP Jar Version " + pgpVersion + ". " + e.getMessage(),e);
            }catch (Exception me){
                throw new EncryptionException(me);
            }
        } catch (InvocationTargetException | IllegalAccessException e) {
            // Reflection exceptions often carry no message of their own, so in that case the full
            // exception text is logged and thrown instead.
            if ((e.getMessage()) == null) {
                dataProcessor.println("ERROR","Unable to encrypt file. Ensure that the environment is running OpenJDK / Clarity 15.6.1 or above.", 0);
                throw new EncryptionException(dataProcessor.exceptionToString(e));

            } else {
                throw new EncryptionException("Unable to encrypt the file. " + e.getMessage(), e);
            }
        } finally {
            // After a successful move this file is gone and the delete has no effect; it matters
            // only when encryption failed part way.
            if(encryptedTempFile != null) {
                encryptedTempFile.delete();
            }
        }
        dataProcessor.println("File Encryption (PGP Encryption). Elapsed Time: " + Utils.numberFormatInt.format((System.currentTimeMillis()-encryptStartMillis)) + "(ms)", 2);
    }

    /**
     * Writes each value wrapped in the embed character and separated by the delimiter, with the
     * line separator after the last column; for example, three columns produce "a","b","c" then a
     * newline.
     */
    private int writeFileDataEmbedded(BufferedWriter bw, char[] fileSeparatorChars, DBResultSet rs, boolean rsNext, int colCount,
            char[] fileDelimiter) throws IOException, SQLException {

        int numRecords = 0;
        while(rsNext) {
            for(int i=1; i<colCount; i++) {
                writeFileDataEmbedded(bw, rs.getString(i));
                bw.write(fileDelimiter);
            }
            writeFileDataEmbedded(bw, rs.getString(colCount));
            bw.write(fileSeparatorChars);

            numRecords++;
            if(numRecords % bufferFlushSize == 0) {
                bw.flush();
            }
            // Stops after a full batch without calling rs.next(), so the caller's loop advances
            // the cursor and starts the next numbered file.
            if(getBatchSize() != 0 && (numRecords % getBatchSize() == 0)) {
                bw.flush();
                break;
            }

            rsNext = rs.next();
        }

        return numRecords;
    }

    /**
     * Same row and batch loop as the embedded variant, but values are written unquoted and a null
     * column is written as an empty field.
     */
    private int writeFileDataNonEmbedded(BufferedWriter bw, char[] fileSeparatorChars, DBResultSet rs, boolean rsNext, int colCount,
            char[] fileDelimiter) throws IOException, SQLException {

        int numRecords = 0;
        while(rsNext) {
            for(int i=1; i<colCount; i++) {
                writeFileDataNonEmbedded(bw, rs.getString(i));
                bw.write(fileDelimiter);
            }
            writeFileDataNonEmbedded(bw, rs.getString(colCount));
            bw.write(fileSeparatorChars);

            numRecords++;
            if(numRecords % bufferFlushSize == 0) {
                bw.flush();
            }
            if(getBatchSize() != 0 && (numRecords % getBatchSize() == 0)) {
                bw.flush();
                break;
            }

            rsNext = rs.next();
        }

        return numRecords;
    }

    /**
     * Writes column labels, not column names, so query aliases become the header text; there is no
     * delimiter after the last column.
     */
    private void writeFileHeader(BufferedWriter bw, char[] fileSeparatorChars, DBResultSet rs, int colCount, char[] fileDelimiter)
            throws SQLException, IOException {

        if(getIncludeHeaders()) {
            for(int i=1; i<=colCount; i++) {
                String value = rs.getMetaData().getColumnLabel(i);
                if(getEmbedChar() != null) {
                    writeFileDataEmbedded(bw, value);

                } else {
                    writeFileDataNonEmbedded(bw, value);
                }

                if(i<colCount) {
                    bw.write(fileDelimiter);
                }
            }
            bw.write(fileSeparatorChars);
            bw.flush();
        }
    }

    /**
     * Wraps one value in the embed character; for example, with a double quote as the embed
     * character, ab"c is written as "ab''c", and null is written as two embed characters.
     */
    private void writeFileDataEmbedded(BufferedWriter bw, String value) throws IOException {
        bw.write(getEmbedChar());
        if (value != null) {
            bw.write(value.replace(getEmbedChar(), replaceChar));
        }
        bw.write(getEmbedChar());
    }

    private void writeFileDataNonEmbedded(BufferedWriter bw, String value) throws IOException {
        if(value != null) {
            bw.write(value);
        }
    }

    /**
     * Zips the written files into a temp archive, moves it to the base name plus .zip, and deletes
     * the individual files in every case, even when zipping fails.
     */
    private File compressFiles(File fileDir, String baseFileName, ArrayList<File> fileList)
            throws IOException, DataProcessorException {

        if(getIsFileCompressed() && fileList.size() != 0) {
            ZipFile tempZipFile = null;

            try {
                tempZipFile = new ZipFile(fileDir, "dpdez");

                tempZipFile.addFiles(true, fileList);

                File finalZipFile = new File(fileDir + System.getProperty("file.separator") + baseFileName + ".zip");

                // The zip name was already checked at the start of the run, so an existing archive
                // is replaced only when the file-exists option let it stay.
                Files.move(tempZipFile.getFile().toPath(), finalZipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return finalZipFile;

            } catch(Exception e) {
                throw new DataProcessorException("Unable to zip the file(s). " + e.getMessage(), e);

            } finally {
                if(tempZipFile != null && tempZipFile.getFile() != null && tempZipFile.getFile().exists()) {
                    tempZipFile.delete();
                }

                deleteTempFiles(fileList);
            }
        }

        return null;
    }

    /**
     * For each target file it removes any earlier entry of the same name in the folder, inserts
     * the file, version and permission rows, then stores the bytes under the new version ID.
     */
    private void attachFilesToKS(DataProcessor dataProcessor, DataProcess dataProcess, ArrayList<File> fileList, File zipFile)
            throws DataProcessorException, SQLException {

        if(getKSFolderID() == 0) {
            return;
        }

        long fileID;
        long fileVersionID;

        // When a zip exists it is the only upload, because compressFiles has already deleted the
        // individual files.
        if(zipFile != null) {
            cleanupKSFile(dataProcessor, zipFile);
            fileID = createKSFile(dataProcessor, zipFile, getZipFileMimeType());
            fileVersionID = createKSFileVersion(dataProcessor, fileID, zipFile);
            createKSFilePerms(dataProcessor, fileID, zipFile);
            try {
                FileUtil.storeFileData(fileVersionID, Files.readAllBytes(zipFile.toPath()), false);
            } catch (DMSException | IOException e) {
                throw new DataProcessorException("Unable to create file contents in Knowledge Store: " + zipFile.getName() + ". " + e.getMessage(), e);
            }

        } else {
            // The first file that fails stops the loop, so files uploaded before it stay in the
            // Knowledge Store.
            for(File file : fileList) {
                try {
                    cleanupKSFile(dataProcessor, file);
                    fileID = createKSFile(dataProcessor, file, getFileMimeType());
                    fileVersionID = createKSFileVersion(dataProcessor, fileID, file);
                    createKSFilePerms(dataProcessor, fileID, file);
                    FileUtil.storeFileData(fileVersionID, Files.readAllBytes(file.toPath()), false);
                } catch (DMSException | IOException e) {
                    throw new DataProcessorException("Unable to create file contents in Knowledge Store: " + file.getName() + ". " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Runs four delete queries in fixed order, each bound to the folder ID and the file name; the
     * first one that fails aborts those that follow.
     */
    private void cleanupKSFile(DataProcessor dataProcessor, File file) throws SQLException, DataProcessorException {
        String[] cleanupQueryIDs = {"ksFilePermissionsDelete", "ksFileStoreDelete", "ksFileVersionDelete", "ksFileDelete"};
        for(String queryID : cleanupQueryIDs) {
            DBPreparedStatement pSQL = null;
            try {
                pSQL = dataProcessor.getQuery(queryID);
                pSQL.setParam(1, getKSFolderID());
                pSQL.setParam(2, file.getName());
                pSQL.executeUpdate();
            } catch (Exception e) {
                throw new DataProcessorException("Unable to execute the Knowledge Store cleanup query: " + queryID + ". " + e.getMessage(), e);

            } finally {
                if(pSQL != null) {
                    pSQL.close();
                }
            }
        }
    }

    /**
     * Inserts the file row under a new ID and returns that ID; the current time is bound to
     * parameters 2, 3 and 7, and parameter 8 holds the process instance ID.
     */
    private long createKSFile(DataProcessor dataProcessor, File file, String mimeType) throws DataProcessorException, SQLException {
        DBPreparedStatement pSQL = null;

        try {
            pSQL = dataProcessor.getQuery("ksFileInsert");
            long fileID = dataProcessor.getNextID("ORE_COMMON_ID", 1);

            Date curDate = new Date();
            pSQL.setParam(1, fileID);
            pSQL.setParam(2, curDate);
            pSQL.setParam(3, curDate);
            pSQL.setParam(4, file.getName());
            pSQL.setParam(5, mimeType);
            pSQL.setParam(6, getKSFolderID());
            pSQL.setParam(7, curDate);
            pSQL.setParam(8, dataProcessor.getProcessInstanceID());

            int numRecords = pSQL.executeUpdate();

            // The exception thrown here is caught by the catch below and wrapped again, so its
            // message ends up behind the Unable to create prefix.
            if(numRecords != 1) {
                throw new DataProcessorException("File was not inserted into the Knowledge Store: " + file.getName());
            }

            return fileID;

        } catch (Exception e) {
            throw new DataProcessorException("Unable to create Knowledge Store File: " + file.getName() + ". " + e.getMessage(), e);

        } finally {
            if(pSQL != null) {
                pSQL.close();
            }
        }
    }

    /**
     * Inserts one version row that records the file's current size on disk, and returns the new
     * version ID for use by storeFileData.
     */
    private long createKSFileVersion(DataProcessor dataProcessor, long fileID, File file) throws DataProcessorException, SQLException {
        DBPreparedStatement pSQL = null;

        try {
            pSQL = dataProcessor.getQuery("ksFileVersionInsert");
            long fileVersionID = dataProcessor.getNextID("ORE_COMMON_ID", 1);

            pSQL.setParam(1, fileVersionID);
            pSQL.setParam(2, file.length());
            pSQL.setParam(3, fileID);

            int numRecords = pSQL.executeUpdate();

            if(numRecords != 1) {
                throw new DataProcessorException("File Version was not inserted into the Knowledge Store: " + file.getName());
            }

            return fileVersionID;

        } catch (Exception e) {
            throw new DataProcessorException("Unable to create Knowledge Store File Version: " + file.getName() + ". " + e.getMessage(), e);

        } finally {
            if(pSQL != null) {
                pSQL.close();
            }
        }
    }

    /**
     * Copies the folder's permissions onto the new file and returns the number of rows inserted;
     * on MSSQL this step is skipped and 0 is returned.
     */
    private int createKSFilePerms(DataProcessor dataProcessor, long fileID, File file) throws DataProcessorException, SQLException {
        if(dataProcessor.getDBConnection().getDBVendor().equals(DBConnection.DBVendor.MSSQL)) {
            return 0;
        }

        DBPreparedStatement pSQL = null;

        try {
            pSQL = dataProcessor.getQuery("ksFilePermissionsInsert", true);

            pSQL.setParam(1, getKSFolderID());
            pSQL.setParam(2, fileID);

            int numRecords = pSQL.executeUpdate();

            return numRecords;

        } catch (Exception e) {
            throw new DataProcessorException("Unable to cascade the Knowledge Store File Folder Permissions: " + file.getName() + ". " + e.getMessage(), e);

        } finally {
            if(pSQL != null) {
                pSQL.close();
            }
        }
    }

    private DBNamedPreparedStatement prepareQuery(DataProcessor dataProcessor, DataProcess dataProcess,
            HashMap<String, String> recordHash) throws DataProcessorException {

        try {
            DBNamedPreparedStatement pSQL = prepareAndBindSQL(dataProcessor, dataProcess, recordHash);
            return pSQL;
        } catch(Exception e) {
            throw new DataProcessorException("Unable to prepare query. " + e.getMessage(), e);
        }
    }

    private DBResultSet executeQuery(DBNamedPreparedStatement pSQL) throws DataProcessorException {
        try {
            DBResultSet rs = pSQL.executeQuery();
            return rs;
        } catch(Exception e) {
            throw new DataProcessorException("Unable to execute query. " + e.getMessage(), e);
        }
    }

    /**
     * With batchSize 0 the name is the base plus the extension; otherwise the batch number is 1
     * plus the rows already written divided by batchSize, giving names such as base-1 and base-2.
     */
    private String getFileNameWithBatchNumber(String baseFileName, int numRecords) {
        if(getBatchSize() == 0) {
            return baseFileName + getFileExtension();
        } else {
            int batchNum = (numRecords / getBatchSize()) + 1;
            return baseFileName + "-" + batchNum + getFileExtension();
        }
    }

    private void checkZeroExtracts(boolean rsNext) throws ZeroExportException {
        // Only options 2 and 3 treat an empty result as a failure; any other option lets the run
        // continue with no rows.
        if(!rsNext && (getZeroExtractsOption() == 2 || getZeroExtractsOption() == 3)) {
            throw new ZeroExportException("The extract produced zero records.");
        }
    }

    /**
     * Options 2, 3 and 4 fail on an existing file; otherwise addTabToWB leaves it in place, option
     * 1 deletes it, and any other value leaves it to be overwritten by the later move.
     */
    private void checkFileExists(File file) throws FileExistsException, IOException {
        if(!file.exists()) {
            return;
        }

        if(getFileExistsOption() == 2 || getFileExistsOption() == 3
                || getFileExistsOption() == 4) {
            throw new FileExistsException("The file already exists: " + file.getCanonicalPath());

        } else if(getAddTabToWB()) {
           return;

        } else if(getFileExistsOption() == 1) {
            file.delete();
        }
    }

    private void deleteTempFiles(ArrayList<File> tempFilesList) {
        for(File file : tempFilesList) {
            if(file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * The numeric columns are read with getBigDecimal because it returns null for SQL NULL,
     * whereas the int values stored earlier would already have turned NULL into 0.
     */
    protected void validateRequiredFields(DBResultSet rs) throws DataProcessorException, SQLException {
        if(getFilePath() == null) {
            throw new DataProcessorException("A " + getActionType() + " action (" + getName() + ") cannot be instantiated without a file path.");
        }
        if(getFilePath() == null || getFileName() == null || getFileDelimiter() == null || rs.getBigDecimal("FILE_LINE_SEPARATOR") == null ||
                getFileEncoding() == null || rs.getBigDecimal("EXTRACT_FILE_EXISTS") == null || rs.getBigDecimal("ZERO_EXTRACTS") == null) {
            throw new DataProcessorException("A " + getActionType() + " action (" + getName() +
                    ") cannot be instantiated without values in all required File fields.");
        }
    }

    // Extract File
    @Override
    protected void printActionResult(DataProcessor dataProcessor, Result result) throws WSException, IllegalArgumentException {
        // Logs the file name that executeAction stored in the Result's description, along with the
        // row count and elapsed time.
        if(getPrintResults()) {
            dataProcessor.println(	result.getLogLevel(), "Action: " + getName() + " (" + getActionType() + "). File: " + result.getDescription() +
                ". Records: " + result.getSuccessRecordsString() + ". Elapsed Time: " + result.getElapsedTimeString() + ".", 0);
        }
    }

    @Override
    public void close(DataProcessor dataProcessor, DataProcess dataProcess) throws SQLException, DataProcessorException {
        super.close(dataProcessor, dataProcess);
    }

    public boolean getIncludeHeaders() {
        return this.includeHeaders;
    }

    public int getBatchSize() {
        return this.batchSize;
    }

    public boolean getProduceEmptyFiles() {
        return this.produceEmptyFiles;
    }

    private long getKSFolderID() {
        return this.ksFolderID;
    }

    public boolean getAddTabToWB() {
        return this.addTabToWB;
    }

    public String getPublicKeyString() {
        return this.publicKeyString;
    }

    public boolean getPgpArmored() {
        return this.pgpArmored;
    }

    public boolean getPgpIntegrityCheck() {
        return this.pgpIntegrityCheck;
    }

    public String getCheckSumAlgorithm() {
        return this.checkSumAlgorithm;
    }

    protected String getFileMimeType() {
        return fileMimeType;
    }

    private String getZipFileMimeType() {
        return zipFileMimeType;
    }

    private void setIncludeHeaders(boolean includeHeaders) {
        this.includeHeaders = includeHeaders;
    }

    private void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    private void setProduceEmptyFiles(boolean produceEmptyFiles) {
        this.produceEmptyFiles = produceEmptyFiles;
    }

    private void setKSFolderID(long ksFolderID) {
        this.ksFolderID = ksFolderID;
    }

    protected void setAddTabToWB(boolean addTabToWB) {
        this.addTabToWB = addTabToWB;
    }

    private void setPublicKeyString(String publicKeyString) {
        this.publicKeyString = publicKeyString;
    }

    private void setPgpArmored(boolean pgpArmored) {
        this.pgpArmored = pgpArmored;
    }

    private void setPgpIntegrityCheck(boolean pgpIntegrityCheck) {
        this.pgpIntegrityCheck = pgpIntegrityCheck;
    }

    private void setCheckSumAlgorithm(String checkSumAlgorithm) {
        this.checkSumAlgorithm = checkSumAlgorithm;
    }
}
