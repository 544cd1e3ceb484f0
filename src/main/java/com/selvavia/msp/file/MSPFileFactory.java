/*
 * Loads one stored schedule file record for an object instance and turns it into an MSPFile.
 * getMSPFile hands straight to initialize, which runs the selectObjectInstance query through the
 * importer. When the record already has data or upload status 4, initialize builds a plain MSPFile
 * carrying only the record's metadata. Otherwise it reads the file bytes from the document table
 * or through FileUtil, and getMSPFileFromStream picks the subclass from the file name's extension,
 * unpacking a zip to its project-code xml entry first. Each step's timing and outcome are logged
 * through Result objects, and failures are rethrown as MSPException.
 */
package com.selvavia.msp.file;

import com.niku.dms.util.FileUtil;
import com.selvavia.db.DBConnection;
import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBResultSet;
import com.selvavia.msp.MSPException;
import com.selvavia.msp.MSPImporter;
import com.selvavia.result.Result;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Factory class for generating MSP Files from CA PPM utilizing the content
 * lifecycle defined in CA PPM.
 * 
 */
public class MSPFileFactory {

	/**
	 * Key the importer uses to look up the prepared statement; initialize binds six positional
	 * parameters to it.
	 */
	private static String selectObjectInstanceQueryID	= "selectObjectInstance";

	/**
	 * Create an MSPFile from PPM
	 * 
	 * @param mspImporter
	 * @param objectInstanceID
	 * @param processInstanceID
	 * @param prDocumentStorage
	 * @throws MSPException
	 * @throws SQLException
	 * @throws IOException
	 */
	public static MSPFile getMSPFile(MSPImporter mspImporter, long objectInstanceID, long processInstanceID, boolean prDocumentStorage)
			throws MSPException, SQLException, IOException {
		return initialize(mspImporter, objectInstanceID,processInstanceID, prDocumentStorage);
	}

	/**
	 * Create an MSPFile and set its content
	 * 
	 * @param mspImporter
	 * @param objectInstanceID
	 * @param processInstanceID
	 * @param prDocumentStorage
	 * @throws MSPException
	 * @throws SQLException
	 * @throws IOException
	 */
	private static MSPFile initialize(MSPImporter mspImporter, long objectInstanceID, long processInstanceID, boolean prDocumentStorage)
			throws MSPException, SQLException, IOException {

		MSPFile mspFile = null;

		mspImporter.log("------ Consume file data ------", 1);

		DBPreparedStatement pSQL = null;
		DBResultSet rs = null;
		Blob fileBlob = null;

		try {
			// The parameter order must match the query text: the storage flag goes in positions 1,
			// 3 and 4, the object instance ID in 2 and 6, and the process instance ID in 5.
			pSQL = mspImporter.getQuery(selectObjectInstanceQueryID);
			pSQL.setParam(1, prDocumentStorage);
			pSQL.setParam(2, objectInstanceID);
			pSQL.setParam(3, prDocumentStorage);
			pSQL.setParam(4, prDocumentStorage);
			pSQL.setParam(5, processInstanceID);
			pSQL.setParam(6, objectInstanceID);
			rs = pSQL.executeQuery();
			
			// Only the first row is read. An empty result stops here, and the outer catch wraps
			// this exception again, so the message gains the 'Unable to instantiate' prefix.
			if (!rs.next()) {
				throw new MSPException("Unable to locate file for object instance id: " + objectInstanceID);
			}
			
			String projectCode = rs.getString("PROJECT_CODE");
			String fileName = rs.getString("FILE_NAME");
			
			// With existing data or status 4 no file bytes are fetched, and the returned base
			// MSPFile has no parsed content, only the record's name, code, status and lock
			// details.
			if (rs.getInt("DATA_COUNT") > 0 || rs.getInt("UPLOAD_STATUS_ID") == 4) {
				
				//This is not the first pass of MSP File
				mspFile = new MSPFile(mspImporter, objectInstanceID,processInstanceID);
				mspFile.setFileName(fileName);
				mspFile.setProjectCode(rs.getString("PROJECT_CODE"));
				mspFile.setUploadStatusID(rs.getInt("UPLOAD_STATUS_ID"));
				mspFile.setLockedBy((rs.getString("LOCKED_BY")));
				mspFile.setLockedSince(rs.getDate("LOCKED_SINCE"));
								
			} else {
				//This is the first pass of the MSP File
				
				byte[] fileBytes = null;
				Result result = new Result("Get File Contents");
				try {
					if (prDocumentStorage) {
						
						// PostgreSQL returns the column as bytes directly. Any other vendor is
						// read as a Blob, whose JDBC positions start at 1, so getBytes(1, length)
						// takes the whole content.
						if (mspImporter.getDBConnection().getDBVendor().equals(DBConnection.DBVendor.PG)){
							fileBytes = rs.getBytes("PRFILE");
						} else {
							//assume oracle
							fileBlob = rs.getBlob("PRFILE");
							fileBytes = fileBlob.getBytes(1, (int) fileBlob.length());
						}
						
						// A missing or empty document-table column is treated as an error, so no
						// empty stream reaches the parser.
						if (fileBytes == null || fileBytes.length == 0) {
							throw new SQLException("Unable to find the file contents from the PRDOCUMENT table");
						}
						
					} else {
						// Without document storage the bytes are fetched by the record's file
						// version ID instead of from the query row.
						fileBytes = FileUtil.retrieveFileData(rs.getLong("FILE_VERSION_ID"));
					}
					result.incrementSuccessRecords(1);
				} catch (Exception e) {
					result.setError(e);
					// The finally block still stops the timer and logs the result before this
					// exception leaves.
					throw new MSPException("Unable to download file contents from CA PPM. " + e.getMessage(), e);
				} finally {
					result.stopTime();
					mspImporter.log(result, 2);
				}
				
				mspFile = getMSPFileFromStream(mspImporter, objectInstanceID, processInstanceID, projectCode, fileName, fileBytes);
				// The subclass built from the bytes gets the same metadata as the other branch,
				// except the file name, which getMSPFileFromStream sets itself (for a zip, the
				// matching entry's name).
				mspFile.setProjectCode(rs.getString("PROJECT_CODE"));
				mspFile.setUploadStatusID(rs.getInt("UPLOAD_STATUS_ID"));
				mspFile.setLockedBy((rs.getString("LOCKED_BY")));
				mspFile.setLockedSince(rs.getDate("LOCKED_SINCE"));
			}

		} catch (Exception e) {
			throw new MSPException("Unable to instantiate an MSPFile from CA PPM. " + e.getMessage(), e);
		} finally {
			if (rs != null)
				rs.close();
			if (pSQL != null)
				pSQL.close();
			// The Blob is only set on the non-PostgreSQL path; freeing it releases the driver's
			// resources after the result set and statement are closed.
			if (fileBlob != null)
				fileBlob.free();
		}

		return mspFile;
	}

	/**
	 * Generate a file of the right type and return it to the caller
	 * 
	 * @param fileName
	 * @param fileBytes
	 * @throws MSPException
	 * @throws IOException
	 */
	private static MSPFile getMSPFileFromStream(MSPImporter mspImporter, long objectInstanceID, long processInstanceID, String projectCode, String fileName, byte[] fileBytes) throws MSPException, IOException {

		MSPFile mspFile = null;

		// A null extension is rejected before the switch. This covers a name with no dot, or a
		// name whose only dot is its first character, such as '.xml'.
		String fileExtension = getFileExtension(fileName);
		if (fileExtension == null)
			throw new MSPException("Unable to determine file extension.  Only files with xml, mpp, and zip files are supported");

		switch (fileExtension) {
		case ("xml"):
			mspFile = new MSPFileXml(mspImporter, objectInstanceID, processInstanceID);
			mspFile.setFileName(fileName);
			mspFile.setContent(new ByteArrayInputStream(fileBytes));
			break;
		case ("mpp"):
			mspFile = new MSPFileMpp(mspImporter, objectInstanceID, processInstanceID);
			mspFile.setFileName(fileName);
			mspFile.setContent(new ByteArrayInputStream(fileBytes));
			break;
		case ("zip"):

			ZipInputStream zis = null;
			Result result = new Result("Unzip file");
			
			try {

				zis = new ZipInputStream(new ByteArrayInputStream(fileBytes));
				ZipEntry zipEntry;

				// Entries are scanned in order, and the first whose name equals the project code
				// plus '.xml', ignoring case, is used. For code 'P100' an entry 'p100.XML'
				// matches, while 'dir/P100.xml' does not.
				while ((zipEntry = zis.getNextEntry()) != null) {
					String name = zipEntry.getName();
					if (name.equalsIgnoreCase(projectCode+".xml")) {
						result.incrementSuccessRecords(1);
						// IOUtils reads only the current entry's bytes. The recursive call sees
						// the entry name's xml extension and returns an MSPFileXml, while the
						// finally block still logs and closes the stream.
						return getMSPFileFromStream(mspImporter, objectInstanceID, processInstanceID, projectCode, name, IOUtils.toByteArray(zis));
					}
				}

				// This throw is caught just below and rewrapped with the 'Unable to unzip file'
				// prefix.
				throw new MSPException("Unable to locate the project file in the zip file: " + projectCode+".xml");
				
			} catch (Exception e) {
				result.setError(e);
				throw new MSPException("Unable to unzip file. " + e.getMessage(), e);
			} finally {
				result.stopTime();
				mspImporter.log(result, 2);
				if (zis != null)
					zis.close();
			}
		default:
			throw new MSPException("Invalid file type: " + fileExtension + ". Only xml, mpp, and zip files are supported");
		}

		return mspFile;
	}

	/**
	 * Extract the file extension
	 * 
	 * @param fileName
	 * @return file extension
	 */
	private static String getFileExtension(String fileName) {

		String fileExtension = null;
		// The text after the final dot is taken and lowercased, so 'plan.v2.MPP' gives 'mpp'. A
		// null file name throws NullPointerException here.
		int typeIndex = fileName.lastIndexOf(".");
		if ((typeIndex > 0) && ((typeIndex < fileName.length()))) {
			fileExtension = fileName.substring(typeIndex + 1).toLowerCase();
		}

		return fileExtension;
	}

}
