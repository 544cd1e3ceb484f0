/* Stand-in for Clarity PPM's com.niku.dms.util.FileUtil: the file store, one file <clarity.filestore.dir>/<file version id> per version
 * (kept in CLB_DMS_FILE_STORE when clarity.filesInDatabase is true). */
package com.niku.dms.util;

import com.niku.union.config.ConfigurationManager;
import com.niku.union.exceptions.DMSException;
import com.niku.union.persistence.connection.ConnectionContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Access to the Knowledge Store / file store by file version id
 * (CLB_DMS_VERSIONS.ID)
 * 
 */
public class FileUtil {

	/**
	 * @param fileVersionId
	 * @return the absolute path of the stored file
	 * @throws DMSException
	 */
	public static String getCompleteFilePath(long fileVersionId) throws DMSException {
		return new File(ConfigurationManager.getSetting("clarity.filestore.dir", new File(System.getProperty("java.io.tmpdir"), "clarity/filestore").getPath()),
				String.valueOf(fileVersionId)).getAbsolutePath();
	}

	/**
	 * @param fileVersionId
	 * @return the stored contents (CLB_DMS_FILE_STORE.FILE_CONTENTS when files
	 *         are kept in the database)
	 * @throws DMSException
	 *             when no contents are stored for the version
	 * @throws IOException
	 */
	public static byte[] retrieveFileData(long fileVersionId) throws DMSException, IOException {
		if (ConfigurationManager.getInstance().getProperties().getSearchServer().getStoreFilesInDatabase()) {
			try (Connection connection = ConnectionContext.getContext("niku").getConnection(0);
					PreparedStatement pSQL = connection.prepareStatement("SELECT FILE_CONTENTS FROM CLB_DMS_FILE_STORE WHERE FILE_VERSION_ID = ?")) {
				pSQL.setLong(1, fileVersionId);
				ResultSet rs = pSQL.executeQuery();
				if (rs.next()) return rs.getBytes(1);
				throw new DMSException("No file is stored in the database for file version id " + fileVersionId);
			} catch (SQLException e) {
				throw new DMSException("Unable to read file version id " + fileVersionId + " from the database: " + e.getMessage());
			}
		}
		File file = new File(getCompleteFilePath(fileVersionId));
		if (!file.exists()) {
			throw new DMSException("No file is stored for file version id " + fileVersionId + ": " + file);
		}
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Stores the contents of a file version (in CLB_DMS_FILE_STORE when files
	 * are kept in the database)
	 * 
	 * @param fileVersionId
	 * @param data
	 * @param flag
	 *            Clarity's third argument (the callers pass false; ignored)
	 * @throws DMSException
	 * @throws IOException
	 */
	public static void storeFileData(long fileVersionId, byte[] data, boolean flag) throws DMSException, IOException {
		if (ConfigurationManager.getInstance().getProperties().getSearchServer().getStoreFilesInDatabase()) {
			try (Connection connection = ConnectionContext.getContext("niku").getConnection(0);
					PreparedStatement pSQL = connection.prepareStatement("INSERT INTO CLB_DMS_FILE_STORE (FILE_VERSION_ID, FILE_CONTENTS) VALUES (?, ?)")) {
				pSQL.setLong(1, fileVersionId);
				pSQL.setBytes(2, data);
				pSQL.executeUpdate();
				return;
			} catch (SQLException e) {
				throw new DMSException("Unable to store file version id " + fileVersionId + " in the database: " + e.getMessage());
			}
		}
		File file = new File(getCompleteFilePath(fileVersionId));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	/**
	 * Deletes the stored contents of a file version
	 * 
	 * @param fileVersionId
	 * @throws DMSException
	 * @throws IOException
	 */
	public static void removeFileData(long fileVersionId) throws DMSException, IOException {
		Files.deleteIfExists(new File(getCompleteFilePath(fileVersionId)).toPath());
	}

	/**
	 * Writes bytes to directory + fileName
	 * 
	 * @param directory
	 *            Ends with a file separator
	 * @param fileName
	 * @param data
	 * @param overwrite
	 * @throws IOException
	 */
	public static void writeBinaryFile(String directory, String fileName, byte[] data, boolean overwrite) throws IOException {
		File file = new File(directory + fileName);
		if (overwrite || !file.exists()) {
			Files.write(file.toPath(), data);
		}
	}
}
