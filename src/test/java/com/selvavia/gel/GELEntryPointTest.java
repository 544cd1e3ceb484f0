/*
 * Tests the services GELEntryPoint gives a GEL script through a DataProcessor that gel()
 * initializes the way a script does, in a new process instance initiated by user 1, with an admin
 * session and the test folder. Knowledge-store files are made by ksFile() in a file store kept in
 * a temporary directory. Several tests set clarity.* system properties (files in the database,
 * install dir, scheduler and entry URL, version) and clear them in finally. One test builds a
 * command-line DataProcessor to check that it continues the same ID and auto-number sequences.
 */
package com.selvavia.gel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.niku.dms.util.DMSException;
import com.niku.dms.util.FileUtil;
import com.niku.union.config.properties.types.DbVendorType;
import com.niku.union.gel.GELContext;
import com.niku.union.persistence.connection.ConnectionContext;
import com.niku.union.security.UserSessionController;
import com.niku.union.security.UserSessionControllerFactory;
import com.niku.xog.XogServer;
import com.selvavia.TestDB;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.logPrinter.LogPrinterFactory;
import com.selvavia.utils.ClassLoadUtilsTest;
import com.selvavia.ws.WSException;
import com.selvavia.ws.soap.XogSession;
import com.selvavia.xml.XmlFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GELEntryPoint's services as a GEL script calls them on its DataProcessor: knowledge-store files, files kept in the
 * database, classes from jars, next IDs and auto-numbers, sessions, XOG sessions, the environment URL and the release
 * 
 */
public class GELEntryPointTest {

	/**
	 * Static, so one file store serves all tests; it is set as clarity.filestore.dir before any
	 * file is stored.
	 */
	@TempDir
	static Path fileStore;
	/**
	 * A fresh directory for each test, used as the install dir and for jar files on disk.
	 */
	@TempDir
	Path dir;
	private static long folderID;

	@BeforeAll
	public static void knowledgeStore() throws SQLException {
		System.setProperty("clarity.filestore.dir", fileStore.toString());
		// Every test stores its files under this folder, named "Entry Docs" with path
		// /Root/DMS/KS.
		folderID = TestDB.insert("CLB_DMS_FOLDERS", "NAME", "Entry Docs", "PATH_NAME", "/Root/DMS/KS");
	}

	@AfterAll
	public static void defaultFileStore() {
		System.clearProperty("clarity.filestore.dir");
	}

	/** @return a DataProcessor initialized as a GEL script does, in a new process instance initiated by admin */
	private static DataProcessor gel() throws Exception {
		Map<String, Object> variables = new HashMap<String, Object>();
		// The process instance ID and the step IDs go in as strings, as a GEL script provides
		// them.
		variables.put("gel_processInstanceId", String.valueOf(TestDB.insert("BPM_RUN_PROCESSES", "INITIATED_BY", 1)));
		variables.put("gel_stepInstanceId", "1");
		variables.put("gel_stepActionId", "1");
		variables.put("gel_stepActionResultId", "1");
		DataProcessor dataProcessor = new DataProcessor();
		// The DataProcessor runs on connection 0 of the "niku" context, with the PostgreSQL vendor
		// and an admin session.
		dataProcessor.initialize(new GELContext(ConnectionContext.getContext("niku").getConnection(0), DbVendorType.POSTGRES,
				UserSessionControllerFactory.getInstance().init("admin"), variables), folderID);
		return dataProcessor;
	}

	/** @return the version ID of a new knowledge-store file of the folder, its bytes in the file store (unless null) */
	private static long ksFile(long folderID, String name, byte[] data) throws Exception {
		// A file row and its version row are inserted; with null data the version has nothing in
		// the file store.
		long versionID = TestDB.insert("CLB_DMS_VERSIONS", "FILE_ID", TestDB.insert("CLB_DMS_FILES", "NAME", name, "PARENT_FOLDER_ID", folderID));
		// The final false is passed to FileUtil.storeFileData as given.
		if (data != null) FileUtil.storeFileData(versionID, data, false);
		return versionID;
	}

	private static String text(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	@Test
	public void knowledgeStoreFiles() throws Exception {
		// An older version of entry.txt with IS_LATEST 0; the lookups below must return the latest
		// one, "latest".
		TestDB.insert("CLB_DMS_VERSIONS", "FILE_ID", TestDB.insert("CLB_DMS_FILES", "NAME", "entry.txt", "PARENT_FOLDER_ID", folderID), "IS_LATEST", 0);
		long versionID = ksFile(folderID, "entry.txt", "latest".getBytes());
		// The deep file sits in folder "Sub", whose path /Root/DMS/KS/entry ends in "entry".
		ksFile(TestDB.insert("CLB_DMS_FOLDERS", "NAME", "Sub", "PATH_NAME", "/Root/DMS/KS/entry"), "deep.txt", "deep".getBytes());
		DataProcessor gel = gel();

		// The lookup by folder ID returns the version's path in the file store.
		assertEquals(FileUtil.getCompleteFilePath(versionID), gel.getKnowldgeStoreFile(folderID, "entry.txt").getPath());
		assertEquals("latest", text(gel.getKnowledgeStoreFile("Entry Docs", "entry.txt")));
		// The three-argument form finds the file in folder Sub under "entry".
		assertEquals("deep", text(gel.getKnowledgeStoreFile("entry", "Sub", "deep.txt")));
		assertEquals("latest", text(gel.getFileStoreFile(versionID)));
		gel.close();
	}

	@Test
	public void fileStoreFileKeptInDatabase() throws Exception {
		long versionID = ksFile(folderID, "entrydb.txt", null);
		// The content lives only in CLB_DMS_FILE_STORE, keyed by the version ID.
		TestDB.execute("INSERT INTO CLB_DMS_FILE_STORE VALUES (" + versionID + ", convert_to('in the database', 'UTF8'))");
		System.setProperty("clarity.filesInDatabase", "true");
		System.setProperty("clarity.install.dir", dir.toString());
		try {
			File file = gel().getFileStoreFile(versionID);
			// With files in the database, the content is written to a file named by the version ID
			// in the install dir.
			assertEquals(dir.resolve(String.valueOf(versionID)).toFile().getCanonicalPath(), file.getPath());
			assertEquals("in the database", text(file));
		} finally {
			System.clearProperty("clarity.filesInDatabase");
			System.clearProperty("clarity.install.dir");
		}
	}

	@Test
	public void classesFromJars() throws Exception {
		// The jar holds sample.Version, whose version getPgpJarVersion reads as 1.2.3.
		byte[] jar = ClassLoadUtilsTest.jar(dir);
		ksFile(folderID, "sample.jar", jar);
		DataProcessor gel = gel();

		Class<?> fromDisk = gel.loadClassFromJar(Files.write(dir.resolve("sample.jar"), jar).toFile(), "sample.Version");
		assertEquals("1.2.3", gel.getPgpJarVersion(fromDisk));
		assertEquals("1.2.3", gel.getPgpJarVersion(gel.loadClassFromKnowledgeStore(folderID, "sample.jar", "sample.Version")));
		// The jar is found by the folder's path and name instead of its ID.
		assertEquals("1.2.3", gel.getPgpJarVersion(gel.loadClassFromKnowledgeStore("/Root/DMS/KS", "Entry Docs", "sample.jar", "sample.Version")));
		gel.close();
	}

	@Test
	public void nextIDsAndAutoNumbers() throws Exception {
		DataProcessor gel = gel();
		long id = gel.getNextID("ENTRY_ROWS");
		// A block of 10 returns its first ID, id + 1, and takes id + 1 to id + 10.
		assertEquals(id + 1, gel.getNextID("ENTRY_ROWS", 10));
		// So the next single ID is id + 11.
		assertEquals(id + 11, gel.getNextID("ENTRY_ROWS"));
		// An empty third argument counts like none, giving 00001 then 00002; "entry.part" keeps
		// its own sequence and starts again at 00001.
		assertEquals("ENT-00001 ENT-00002 ENT-00001", gel.getNextAutoNum("entryobj", "code") + " " + gel.getNextAutoNum("entryobj", "code", "")
				+ " " + gel.getNextAutoNum("entryobj", "code", "entry.part"));
		gel.close();

		// From the command line the same come from the database procedures
		DataProcessor commandLine = new DataProcessor(TestDB.connect(), new XmlFile(DataProcessor.class.getResourceAsStream("/DataProcessorConfig.xml")),
				LogPrinterFactory.getPrinter());
		// The command-line processor continues the same counters: id + 12 and ENT-00003.
		assertEquals(id + 12, commandLine.getNextID("ENTRY_ROWS"));
		assertEquals("ENT-00003", commandLine.getNextAutoNum("entryobj", "code"));
		commandLine.close();
	}

	@Test
	public void sessionsAndEnvironment() throws Exception {
		// Port 0 gives a free port, read back through getPort.
		XogServer xog = XogServer.start(0);
		String url = "http://127.0.0.1:" + xog.getPort();
		System.setProperty("clarity.schedulerUrl", url);
		System.setProperty("clarity.version", "15.9.1");
		try {
			DataProcessor gel = gel();
			// The sessions for admin and for the XOG session are both known to
			// UserSessionController.
			assertNotNull(UserSessionController.getSession(gel.getSessionID("admin")));
			assertNotNull(UserSessionController.getSession(gel.getXogSession().getSessionID()));
			assertEquals(url, gel.getEnvronmentURL());
			assertEquals(url + "/niku/xog", gel.getXogEndpoint());
			XogSession xogSession = gel.getXogSession("admin", "secret");
			assertNotNull(UserSessionController.getSession(xogSession.getSessionID()));
			xogSession.logout();
			// The release keeps only the first two parts of 15.9.1.
			assertEquals("15.9", gel.getReleaseNumber());
			gel.close();

			// Without a scheduler URL the environment is the application entry URL
			System.setProperty("clarity.schedulerUrl", "");
			// The trailing slash of the entry URL does not double in the endpoint.
			System.setProperty("clarity.entryUrl", url + "/");
			assertEquals(url + "/niku/xog", gel().getXogEndpoint());
		} finally {
			System.clearProperty("clarity.schedulerUrl");
			System.clearProperty("clarity.entryUrl");
			System.clearProperty("clarity.version");
			xog.stop();
		}
	}

	@Test
	public void refusesWhatIsNotThere() throws Exception {
		DataProcessor gel = gel();
		// This jar has no stored data, so loading from it fails like a missing jar.
		ksFile(folderID, "entryempty.jar", null);
		// This jar exists but lacks sample.Missing.
		ksFile(folderID, "entryother.jar", ClassLoadUtilsTest.jar(dir));

		assertThrows(SQLException.class, () -> gel.getKnowldgeStoreFile(folderID, "entrynone.txt"));
		assertThrows(SQLException.class, () -> gel.getKnowledgeStoreFile("entry", "None", "entry.txt"));
		assertThrows(ClassNotFoundException.class, () -> gel.loadClassFromKnowledgeStore(folderID, "entrynone.jar", "sample.Version"));
		assertThrows(ClassNotFoundException.class, () -> gel.loadClassFromKnowledgeStore(folderID, "entryother.jar", "sample.Missing"));
		assertThrows(ClassNotFoundException.class, () -> gel.loadClassFromKnowledgeStore(folderID, "entryempty.jar", "sample.Version"));
		// A jar file that does not exist on disk throws IllegalArgumentException, not
		// ClassNotFoundException.
		assertThrows(IllegalArgumentException.class, () -> gel.loadClassFromJar(dir.resolve("none.jar").toFile(), "sample.Version"));
		// An unknown user name gets no session.
		assertThrows(WSException.class, () -> gel.getSessionID("entrynobody"));
		System.setProperty("clarity.filesInDatabase", "true");
		try {
			// With files in the database, a version that has no CLB_DMS_FILE_STORE row throws
			// DMSException.
			assertThrows(DMSException.class, () -> gel.getFileStoreFile(ksFile(folderID, "entrynodb.txt", null)));
		} finally {
			System.clearProperty("clarity.filesInDatabase");
		}
		gel.close();
	}
}
