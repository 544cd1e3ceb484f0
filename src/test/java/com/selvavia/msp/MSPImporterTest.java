/*
 * Each test builds a fresh project with project(), attaches an MS Project plan to it through
 * file(), runs the importer, and reads Clarity's task, assignment, dependency and note tables back
 * as single ordered strings, so one assertEquals checks a whole table. The plan.xml text is read
 * once in resources() with both resource placeholders filled. plan(projectID) then stamps a
 * project's code into it, and changed() and the regex edits in the tests derive later versions
 * from that same text. Tests that import twice compare the second result against the tasks the
 * first import wrote, so the order of the two runs matters.
 */
package com.selvavia.msp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.niku.dms.util.FileUtil;
import com.niku.union.config.properties.types.DbVendorType;
import com.niku.union.gel.ClarityJob;
import com.niku.union.gel.GELContext;
import com.niku.union.security.UserSessionControllerFactory;
import com.selvavia.TestDB;
import com.selvavia.db.DBConnection;
import com.selvavia.xml.XmlFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MS Project plans (src/test/resources/msp/plan.xml, sample1.mpp) imported
 * through the Clarity-job start of the MSP importer, each into a project of
 * its own, checked in Clarity's tables
 * 
 */
public class MSPImporterTest {
	/**
	 * The importer's query file, found on the classpath through MSPImporter's class; most tests
	 * hand it to the job, and one writes an edited copy of it.
	 */
	private static final URL queries = MSPImporter.class.getResource("/MSPImporterQueries.xml");
	/**
	 * These queries fold a project's rows into one comma-separated string ordered by WBS sequence,
	 * here as name:sequence:level, so a missing row or a changed order alters the string; with no
	 * rows STRING_AGG yields NULL, which the failed-import checks expect.
	 */
	private static final String tasks = "SELECT STRING_AGG(PRNAME || ':' || PRWBSSEQUENCE || ':' || PRWBSLEVEL, ',' ORDER BY PRWBSSEQUENCE) FROM PRTASK WHERE PRPROJECTID = ?";
	/**
	 * PRESTSUM is divided by 3600 and rounded, so an estimate of 86400 seconds reads as 24; the
	 * last condition keeps only assignments whose resource matches the team row's resource.
	 */
	private static final String assignments = "SELECT STRING_AGG(T.PRNAME || ' ' || R.UNIQUE_NAME || ' ' || ROUND(A.PRESTSUM / 3600), ',' ORDER BY T.PRWBSSEQUENCE) "
			+ "FROM PRASSIGNMENT A JOIN PRTASK T ON T.PRID = A.PRTASKID JOIN PRTEAM TM ON TM.PRID = A.TEAM_ID JOIN SRM_RESOURCES R ON R.ID = TM.PRRESOURCEID "
			+ "WHERE T.PRPROJECTID = ? AND A.PRRESOURCEID = TM.PRRESOURCEID";
	/**
	 * Lags come out in seconds, so 28800 is an 8-hour lag; joining PRJ_TASK_DEPENDENCY on both ID
	 * and lag requires both tables to hold the same link, and rows are ordered by successor, then
	 * predecessor.
	 */
	private static final String dependencies = "SELECT STRING_AGG(P.PRNAME || '>' || S.PRNAME || ' ' || N.TYPE_CODE || ' ' || CAST(D.PRLAG AS INT), ',' "
			+ "ORDER BY S.PRWBSSEQUENCE, P.PRWBSSEQUENCE) FROM PRDEPENDENCY D JOIN PRJ_TASK_DEPENDENCY N ON N.ID = D.PRID AND N.LAG = D.PRLAG "
			+ "JOIN PRTASK P ON P.PRID = D.PRPREDTASKID JOIN PRTASK S ON S.PRID = D.PRSUCCTASKID WHERE S.PRPROJECTID = ?";
	/**
	 * This one has no ORDER BY, so it is only compared as is where the project holds a single
	 * note.
	 */
	private static final String notes = "SELECT STRING_AGG(T.PRNAME || ': ' || N.PRVALUE, ',') FROM PRNOTE N JOIN PRTASK T ON T.PRID = N.PRRECORDID WHERE T.PRPROJECTID = ?";
	private static String plan;
	/**
	 * Shared by all tests of the class and incremented before use, so codes run MSP1, MSP2 and so
	 * on in creation order, and no two projects share a code.
	 */
	private static int projects = 0;

	@TempDir
	Path tempDir;

	@BeforeAll
	static void resources() throws Exception {
		// Inserted once for the class; invalidLockedAndLoadedFiles relies on msp_cyd not being
		// among them until it adds that resource itself.
		TestDB.execute("INSERT INTO SRM_RESOURCES (ID, UNIQUE_NAME) VALUES (7100001, 'msp_ann'), (7100002, 'msp_bob'); INSERT INTO PRJ_RESOURCES (PRID) VALUES (7100001), (7100002)");
		plan = new String(Files.readAllBytes(Paths.get(MSPImporterTest.class.getResource("/msp/plan.xml").toURI())), StandardCharsets.UTF_8)
				.replace("@R1@", "msp_ann").replace("@R2@", "msp_bob");
	}

	/**
	 * @return the ID of a new project
	 */
	private static long project() throws Exception {
		// Pre-increment, so the first call yields MSP1.
		String code = "MSP" + ++projects;
		long id = TestDB.insert("INV_INVESTMENTS", "CODE", code, "NAME", "Project " + code);
		// The project needs rows under the investment's ID in both INV_PROJECTS and
		// ODF_CA_PROJECT, the latter being where customAttributeMappings adds its msp_num column.
		TestDB.execute("INSERT INTO INV_PROJECTS (PRID) VALUES (" + id + "); INSERT INTO ODF_CA_PROJECT (ID) VALUES (" + id + ")");
		return id;
	}

	private static String code(long projectID) throws Exception {
		// Read from the database rather than rebuilt from the counter, so it works for any project
		// ID.
		return (String) TestDB.value("SELECT CODE FROM INV_INVESTMENTS WHERE ID = ?", projectID);
	}

	/**
	 * @return the plan with the project's code in Text3
	 */
	private static String plan(long projectID) throws Exception {
		// The bracketed number is the length of the text after it: for code MSP1 it is 4 for
		// "PUN=" plus 4 for the code, giving "[8]PUN=MSP1".
		return plan.replace("@PUN@", "[" + (code(projectID).length() + 4) + "]PUN=" + code(projectID));
	}

	/**
	 * @return the plan after changes: Code renamed, Test gone (Go live follows Code), Design's ETC and note changed, task Review added
	 */
	private static String changed(String plan) {
		// The lazy (?s) regex drops task UID 4 together with the whitespace before it; then Code
		// is renamed, links that targeted task 4 are pointed at task 3, Design's etc goes from 24
		// to 16, the note text changes, and a Review task is added before </Tasks> with one 8-hour
		// msp_bob assignment and a 2h link from task 3. Every replace matches literal text, so if
		// plan.xml spells an attribute differently that step changes nothing.
		return plan.replaceAll("(?s)\\s*<Task uid=\"4\".*?</Task>", "").replace("name=\"Code\"", "name=\"Coding\"").replace("targetTaskUID=\"4\"", "targetTaskUID=\"3\"")
				.replace("etc=\"24\"", "etc=\"16\"").replace("scope first", "scope again")
				.replace("</Tasks>", "<Task uid=\"6\" id=\"6\" name=\"Review\" startDate=\"2030-03-18T08:00:00\" finishDate=\"2030-03-18T17:00:00\" outlineLevel=\"1\" critical=\"1\">"
						+ "<Assignments><Assignment uid=\"4\" startDate=\"2030-03-18T08:00:00\" finishDate=\"2030-03-18T17:00:00\" etc=\"8\" resourceUID=\"2\" "
						+ "resourceID=\"2\" ResourceInitials=\"msp_bob\"/></Assignments><Predecessors><Predecessor targetTaskUID=\"3\" type=\"3\" lag=\"2h\"/>"
						+ "</Predecessors></Task></Tasks>");
	}

	/**
	 * @return a new MSP file instance of the project, the file attached in the knowledge store (none if null)
	 */
	private static long file(long projectID, String fileName, byte[] contents) throws Exception {
		// The file row's parent is the project, which ties the import to it; the file name fills
		// CODE, NAME and rego_file_name.
		long fileID = TestDB.insert("ODF_CA_REGO_MSP_FILES", "CODE", fileName, "NAME", fileName, "ODF_PARENT_ID", projectID, "rego_file_name", fileName);
		// With null contents only the file row exists, as the zip test needs when the plan is
		// taken from the project's document.
		if (contents != null) {
			// The folder is bound to the file row through ASSOC_OBJ_TYPE and ASSOC_OBJ_ID, a file
			// and a version are created inside it, and the bytes are stored against that version.
			long folderID = TestDB.insert("CLB_DMS_FOLDERS", "NAME", "msp", "PATH_NAME", "/", "ASSOC_OBJ_TYPE", "rego_msp_files", "ASSOC_OBJ_ID", fileID);
			long versionID = TestDB.insert("CLB_DMS_VERSIONS", "FILE_ID", TestDB.insert("CLB_DMS_FILES", "NAME", fileName, "PARENT_FOLDER_ID", folderID));
			FileUtil.storeFileData(versionID, contents, false);
		}
		return fileID;
	}

	private static long xmlFile(long projectID, String plan) throws Exception {
		return file(projectID, "plan.xml", plan.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return sample1.mpp with the FixedData of one of its tables (TBkndCons, TBkndAssn...) changed, little-endian
	 */
	private static byte[] sample1(String table, Consumer<ByteBuffer> change) throws Exception {
		// The .mpp is read from the classpath on every call, so each caller edits a fresh copy.
		POIFSFileSystem mpp = new POIFSFileSystem(MSPImporterTest.class.getResourceAsStream("/sample1.mpp"));
		// The entry names are used exactly as they stand, including the leading spaces.
		DirectoryNode dir = (DirectoryNode) ((DirectoryNode) mpp.getRoot().getEntry("   114")).getEntry(table);
		// The whole FixedData stream is read into one array.
		byte[] data = dir.createDocumentInputStream("FixedData").readAllBytes();
		// ByteBuffer.wrap shares the array, so the caller's little-endian puts land in data
		// itself, which is then written back as the new FixedData.
		change.accept(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
		dir.createOrUpdateDocument("FixedData", new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole changed file system is serialized to memory and returned as the new file's
		// bytes.
		mpp.writeFilesystem(out);
		return out.toByteArray();
	}

	private static long run(long fileID, boolean partial, boolean archive) throws Exception {
		// Passes false for the fourth flag and an empty variable map; the returned value is what
		// invalidLockedAndLoadedFiles uses as the process instance ID.
		return ClarityJob.runMSPImporter(queries, fileID, partial, archive, false, new HashMap<String, Object>());
	}

	private static Object value(String sql, Object... params) throws Exception {
		Object value = TestDB.value(sql, params);
		// JDBC may hand back integers as Integer, Long or BigDecimal; folding every Number to long
		// lets assertions compare with literals such as 4L, while strings and null pass through
		// unchanged.
		return value instanceof Number ? ((Number) value).longValue() : value;
	}

	private static Object status(long fileID) throws Exception {
		return value("SELECT rego_upload_status FROM ODF_CA_REGO_MSP_FILES WHERE ID = ?", fileID);
	}

	@Test
	void xmlImportIntoNewProjectThenChangedPlan() throws Exception {
		long projectID = project();
		long fileID = xmlFile(projectID, plan(projectID));
		run(fileID, false, false);
		assertEquals(4L, status(fileID));
		// Five tasks, with Design, Code and Test nested at level 2 under Build.
		assertEquals("Build:1:1,Design:2:2,Code:3:2,Test:4:2,Go live:5:1", value(tasks, projectID));
		// The smallest three-letter prefix of the tasks' external IDs must be TAS.
		assertEquals("TAS", value("SELECT MIN(LEFT(PREXTERNALID, 3)) FROM PRTASK WHERE PRPROJECTID = ?", projectID));
		assertEquals("Design msp_ann 24,Code msp_bob 40,Test msp_ann 16", value(assignments, projectID));
		assertEquals("Design>Code FS 0,Code>Test FS 0,Test>Go live FS 28800", value(dependencies, projectID));
		assertEquals("Design: Agree the scope first", value(notes, projectID));
		// Design carries one constraint, read back with its type and time.
		assertEquals("Design 4 2030-03-04 08:00:00", value("SELECT T.PRNAME || ' ' || C.PRTYPE || ' ' || C.PRTIME FROM PRCONSTRAINT C JOIN PRTASK T ON T.PRID = C.PRTASKID WHERE T.PRPROJECTID = ?", projectID));
		assertEquals(0L, value("SELECT IS_OPEN_TE FROM PRTASK WHERE PRPROJECTID = ? AND PRISMILESTONE = 1", projectID));
		// Priority, status and critical flag on Design read 10, 0 and 0.
		assertEquals("10 0 0", value("SELECT PRPRIORITY || ' ' || PRSTATUS || ' ' || PRISCRITICAL FROM PRTASK WHERE PRPROJECTID = ? AND PRNAME = 'Design'", projectID));
		assertEquals("2030-03-04 08:00:00 2030-03-15 17:00:00", value("SELECT SCHEDULE_START || ' ' || SCHEDULE_FINISH FROM INV_INVESTMENTS WHERE ID = ?", projectID));
		// MIN is 4, so no data row of the file ends with a lower status.
		assertEquals(4L, value("SELECT MIN(rego_record_status) FROM ODF_CA_REGO_MSP_FILE_DATA WHERE ODF_PARENT_ID = ?", fileID));

		// A second file on the same project, holding the changed plan, imported in full without
		// archiving.
		run(xmlFile(projectID, changed(plan(projectID))), false, false);
		// Test is removed and the sequence closes up: Go live moves from 5 to 4, and Review is
		// appended as 5.
		assertEquals("Build:1:1,Design:2:2,Coding:3:2,Go live:4:1,Review:5:1", value(tasks, projectID));
		assertEquals("Design msp_ann 16,Coding msp_bob 40,Review msp_bob 8", value(assignments, projectID));
		// Go live now follows Coding with the same 8-hour lag, and Review follows Coding with its
		// 2h lag, 7200 seconds.
		assertEquals("Design>Coding FS 0,Coding>Go live FS 28800,Coding>Review SS 7200", value(dependencies, projectID));
		assertEquals("Design: Agree the scope again", value(notes, projectID));
		// Still two team rows, since Review's msp_bob is already on the team.
		assertEquals(2L, value("SELECT COUNT(*) FROM PRTEAM WHERE PRPROJECTID = ?", projectID));
	}

	@Test
	void partialImportAddsAndUpdates() throws Exception {
		long projectID = project();
		run(xmlFile(projectID, plan(projectID)), false, false);
		// From the changed plan only tasks 3 (Coding) and 6 (Review) remain: tasks 1, 2 and 5 are
		// cut (4 is already gone) and every Predecessors block is dropped.
		String partial = changed(plan(projectID)).replaceAll("(?s)\\s*<Task uid=\"[125]\".*?</Task>", "").replaceAll("(?s)<Predecessors>.*?</Predecessors>", "");
		Map<String, Object> variables = new HashMap<String, Object>();
		// Given as the string "true"; with it set, Review's PRISCRITICAL is expected to be 1.
		variables.put("importTaskIsCritical", "true");
		ClarityJob.runMSPImporter(queries, xmlFile(projectID, partial), true, false, false, variables);
		// Test stays although it is absent from the file, Coding is renamed in place, and Review
		// is appended at 6.
		assertEquals("Build:1:1,Design:2:2,Coding:3:2,Test:4:2,Go live:5:1,Review:6:1", value(tasks, projectID));
		// Design keeps its 24-hour estimate and its note because Design was not in the partial
		// file.
		assertEquals("Design msp_ann 24,Coding msp_bob 40,Test msp_ann 16,Review msp_bob 8", value(assignments, projectID));
		// Links are unchanged, since the partial file had none.
		assertEquals("Design>Coding FS 0,Coding>Test FS 0,Test>Go live FS 28800", value(dependencies, projectID));
		assertEquals("Design: Agree the scope first", value(notes, projectID));
		assertEquals(1L, value("SELECT PRISCRITICAL FROM PRTASK WHERE PRPROJECTID = ? AND PRNAME = 'Review'", projectID));
	}

	@Test
	void partialImportsByConstructorAndOwnQueryFile() throws Exception {
		long projectID = project();
		run(xmlFile(projectID, plan(projectID)), false, false);
		// Of the original plan only task 3 is kept, renamed to Coding on the next line.
		String partial = plan(projectID).replaceAll("(?s)\\s*<Task uid=\"[1245]\".*?</Task>", "").replaceAll("(?s)<Predecessors>.*?</Predecessors>", "");
		long fileID = xmlFile(projectID, partial.replace("name=\"Code\"", "name=\"Coding\""));
		try (DBConnection conn = TestDB.connect()) {
			MSPImporter importer = new MSPImporter(conn, new XmlFile(queries), 1, true);
			importer.enableCustomAttributeSupport();
			// Runs the import of that file directly through the importer instead of through the
			// Clarity job.
			importer.getMSPFile(fileID, 7100098, false).execute();
		}
		assertEquals(4L, status(fileID));
		assertEquals("Build:1:1,Design:2:2,Coding:3:2,Test:4:2,Go live:5:1", value(tasks, projectID));

		// a query file whose taskNotesDeleteAll takes the notes of all the project's tasks: a partial import keeps the others'
		Path own = tempDir.resolve("queries.xml");
		// Group 1 keeps the element's opening through "<![CDATA[", the lazy .*? swallows the old
		// statement up to the first "]]>", and the new DELETE is put back inside the same CDATA
		// section.
		Files.writeString(own, new String(queries.openStream().readAllBytes(), StandardCharsets.UTF_8).replaceFirst("(?s)(\"taskNotesDeleteAll\"><!\\[CDATA\\[).*?\\]\\]>",
				"$1DELETE FROM PRNOTE WHERE PRRECORDID IN (SELECT T.PRID FROM PRTASK T JOIN ODF_CA_REGO_MSP_FILES F ON F.ODF_PARENT_ID = T.PRPROJECTID WHERE F.ID = ?)]]>"));
		// The same partial plan run as a partial import, this time with the edited query file
		// passed by its file URL.
		ClarityJob.runMSPImporter(own.toUri().toURL(), xmlFile(projectID, partial), true, false, false, new HashMap<String, Object>());
		assertEquals("Design: Agree the scope first", value(notes, projectID));
	}

	@Test
	void fullImportArchivesDeletedTasks() throws Exception {
		long projectID = project();
		// The first import adds a "Run it" note right after the Assignments block that ends with
		// resourceName Ann.
		run(xmlFile(projectID, plan(projectID).replace("resourceName=\"Ann\"/></Assignments>", "resourceName=\"Ann\"/></Assignments><Notes><Note>Run it</Note></Notes>")), false, false);
		// The changed plan imported in full with the archive flag set.
		run(xmlFile(projectID, changed(plan(projectID))), false, true);
		// Test is not deleted but kept at sequence 7, level 2, under a new level-1 "Deleted Tasks"
		// task at 6.
		assertEquals("Build:1:1,Design:2:2,Coding:3:2,Go live:4:1,Review:5:1,Deleted Tasks:6:1,Test:7:2", value(tasks, projectID));
		// The notes query is reused as a subquery that lists all the project's notes in value
		// order, so projectID is passed twice: once for the subquery's placeholder and once for
		// the outer WHERE. The archived Test reads IS_OPEN_TE 0 and PRESTSUM 0, and both notes
		// remain.
		assertEquals("0 0 Agree the scope again,Run it", value("SELECT T.IS_OPEN_TE || ' ' || A.PRESTSUM || ' ' || (" + notes.replace("STRING_AGG(T.PRNAME || ': ' || N.PRVALUE, ',')", "STRING_AGG(N.PRVALUE, ',' ORDER BY N.PRVALUE)")
				+ ") FROM PRTASK T JOIN PRASSIGNMENT A ON A.PRTASKID = T.PRID WHERE T.PRNAME = 'Test' AND T.PRPROJECTID = ?", projectID, projectID));
	}

	@Test
	void mppImport() throws Exception {
		long projectID = project();
		// the first link lags 2 h: units at 14 (5 = hours), lag in tenths of minutes at 16
		long fileID = file(projectID, "sample1.mpp", sample1("TBkndCons", data -> data.putShort(14, (short) 5).putInt(16, 1200)));
		run(fileID, false, false);
		assertEquals(4L, status(fileID));
		// Three tasks, all at level 1.
		assertEquals("Task 1:1:1,Task 2:2:1,Task 3:3:1", value(tasks, projectID));
		// 1200 tenths of a minute is 120 minutes, which shows as a 7200-second lag.
		assertEquals("Task 1>Task 2 FS 7200,Task 2>Task 3 FS 0", value(dependencies, projectID));

		// the first assignment on the blank resource (UID 0 at 8), 16 of its 24 h of work remaining (at 78, 60000 an hour)
		long etcID = file(project(), "sample1.mpp", sample1("TBkndAssn", data -> data.putInt(8, 0).putDouble(78, 16 * 60000)));
		run(etcID, false, false);
		// 16 × 60000 stored as remaining work comes back as 16 hours on the data row of object
		// type 4.
		assertEquals(16L, value("SELECT rego_etc FROM ODF_CA_REGO_MSP_FILE_DATA WHERE ODF_PARENT_ID = ? AND rego_object_type = 4", etcID));
	}

	@Test
	void zipFromPRDocumentAndDocumentCopies() throws Exception {
		long projectID = project();
		File zip = tempDir.resolve("plan.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The zip entry is named after the project code plus ".xml".
			out.putNextEntry(new ZipEntry(code(projectID) + ".xml"));
			out.write(plan(projectID).getBytes(StandardCharsets.UTF_8));
		}
		File copy = tempDir.resolve("copy.zip").toFile();
		try (DBConnection conn = TestDB.connect()) {
			MSPImporter importer = new MSPImporter(conn, new XmlFile(queries), 1, false);
			// Merging the same zip a second time also answers 1.
			assertEquals(1, importer.mergeSmuggledDocument(code(projectID), zip));
			assertEquals(1, importer.mergeSmuggledDocument(code(projectID), zip));
			importer.downloadProjectDocument(code(projectID), copy);
			// A code with no project document raises MSPException.
			assertThrows(MSPException.class, () -> importer.downloadProjectDocument("none", copy));
		}
		// The downloaded copy matches the merged zip byte for byte.
		assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(copy.toPath()));

		// The file row has no stored contents, so the plan can only come from the zip merged
		// above.
		long fileID = file(projectID, "plan.zip", null);
		// The last flag is set for this run only; the expected tasks match plan.xml.
		ClarityJob.runMSPImporter(queries, fileID, false, false, true, new HashMap<String, Object>());
		assertEquals(4L, status(fileID));
		assertEquals("Build:1:1,Design:2:2,Code:3:2,Test:4:2,Go live:5:1", value(tasks, projectID));
	}

	@Test
	void customAttributeMappings() throws Exception {
		// Adds three columns and registers them as custom attributes; msp_flag is a boolean number
		// with the default 'true'.
		TestDB.execute("ALTER TABLE ODF_CA_TASK ADD COLUMN msp_text VARCHAR(40), ADD COLUMN msp_flag NUMERIC(1); ALTER TABLE ODF_CA_PROJECT ADD COLUMN msp_num NUMERIC;"
				+ "INSERT INTO ODF_CUSTOM_ATTRIBUTES (OBJECT_NAME, INTERNAL_NAME, NAME, DATA_TYPE, DATA_SIZE, EXTENDED_TYPE, DEFAULT_VALUE, TABLE_NAME, COLUMN_NAME) VALUES "
				+ "('task', 'msp_text', 'MSP Text', 'string', 40, NULL, NULL, 'ODF_CA_TASK', 'msp_text'), "
				+ "('task', 'msp_flag', 'MSP Flag', 'number', 1, 'boolean', 'true', 'ODF_CA_TASK', 'msp_flag'), "
				+ "('project', 'msp_num', 'MSP Number', 'number', 10, NULL, NULL, 'ODF_CA_PROJECT', 'msp_num')");
		// Maps Text5 to the task's msp_text, Number1 to the project's msp_num, and Text1 to the
		// task's prExternalID.
		long[] mappings = { TestDB.insert("ODF_CA_REGO_MSP_FIELD_MAP", "CODE", "m1", "NAME", "m1", "rego_object_code", "task", "rego_ca_attribute", "msp_text", "rego_msp_attribute", "Text5"),
				TestDB.insert("ODF_CA_REGO_MSP_FIELD_MAP", "CODE", "m2", "NAME", "m2", "rego_object_code", "project", "rego_ca_attribute", "msp_num", "rego_msp_attribute", "Number1"),
				TestDB.insert("ODF_CA_REGO_MSP_FIELD_MAP", "CODE", "m3", "NAME", "m3", "rego_object_code", "task", "rego_ca_attribute", "prExternalID", "rego_msp_attribute", "Text1") };
		try {
			long projectID = project();
			// [^3] matches a single character, so each task whose uid is one character other than
			// 3 gets CustomInformation built from its own uid: task 1 gets Text5="Text 1" and
			// Text1="T-1".
			run(xmlFile(projectID, plan(projectID).replace("<Resources>", "<CustomInformation Number1=\"42\"/><Resources>")
					.replaceAll("(<Task uid=\"([^3])\"[^>]*>)", "$1<CustomInformation Text5=\"Text $2\" Text1=\"T-$2\"/>")), false, false);
			// Text1 replaces the external ID, and msp_flag reads 1 from its default although the
			// plan gives no value.
			assertEquals("T-1 Text 1 1,T-2 Text 2 1,T-4 Text 4 1,T-5 Text 5 1", value("SELECT STRING_AGG(T.PREXTERNALID || ' ' || C.msp_text || ' ' || C.msp_flag, ',' "
					+ "ORDER BY T.PRWBSSEQUENCE) FROM PRTASK T JOIN ODF_CA_TASK C ON C.ID = T.PRID WHERE T.PRPROJECTID = ?", projectID));
			// Code, task 3, carried no CustomInformation, so its msp_text stays null.
			assertEquals("none", value("SELECT COALESCE(C.msp_text, 'none') FROM PRTASK T JOIN ODF_CA_TASK C ON C.ID = T.PRID WHERE T.PRPROJECTID = ? AND T.PRNAME = 'Code'", projectID));
			assertEquals(42L, value("SELECT msp_num FROM ODF_CA_PROJECT WHERE ID = ?", projectID));
			// The unedited sample1.mpp must still import while the mappings are active.
			long mppID = file(project(), "sample1.mpp", MSPImporterTest.class.getResourceAsStream("/sample1.mpp").readAllBytes());
			run(mppID, false, false);
			assertEquals(4L, status(mppID));

			// GEL step variables that file any errors under process instance 7100099, which the
			// later count reads.
			Map<String, Object> variables = new HashMap<String, Object>(Map.of("gel_processInstanceId", "7100099", "gel_stepInstanceId", "1", "gel_stepActionId", "1",
					"gel_stepActionResultId", "1"));
			try (DBConnection conn = TestDB.connect()) {
				MSPImporter importer = new MSPImporter();
				// Sets the importer up through initialize with a GEL context instead of through
				// the constructor.
				importer.initialize(new GELContext(conn, DbVendorType.POSTGRES, UserSessionControllerFactory.getInstance().init("admin"), variables), queries, 1, false);
				importer.enableCustomAttributeSupport();
				importer.customAttributeQueryTest(false);
				importer.close();
			}
			// Expects 12 BPM_ERRORS rows whose trace starts with "Object: " and none of type
			// BPM_PMT_ERROR.
			assertEquals("12 0", value("SELECT COUNT(*) FILTER (WHERE EXCEPTION_TRACE2 LIKE 'Object: %') || ' ' || COUNT(*) FILTER (WHERE TYPE_CODE = 'BPM_PMT_ERROR') "
					+ "FROM BPM_ERRORS WHERE PROCESS_INSTANCE_ID = 7100099"));
		} finally {
			// In finally so the three mappings are switched off even when an assertion fails.
			TestDB.execute("UPDATE ODF_CA_REGO_MSP_FIELD_MAP SET rego_is_active = 0 WHERE ID IN (" + mappings[0] + ", " + mappings[1] + ", " + mappings[2] + ")");
		}
	}

	@Test
	void invalidLockedAndLoadedFiles() throws Exception {
		long projectID = project();
		// Swaps msp_bob for msp_cyd, a resource that does not exist yet.
		long fileID = xmlFile(projectID, plan(projectID).replace("msp_bob", "msp_cyd"));
		run(fileID, false, false);
		assertEquals(2L, status(fileID));
		assertEquals("Resource not found: msp_cyd", value("SELECT rego_record_details FROM ODF_CA_REGO_MSP_FILE_DATA WHERE ODF_PARENT_ID = ? AND rego_object_type = 2 AND rego_record_status = 2", fileID));
		// The failed import writes no tasks at all.
		assertEquals(null, value(tasks, projectID));
		TestDB.execute("INSERT INTO SRM_RESOURCES (ID, UNIQUE_NAME) VALUES (7100003, 'msp_cyd'); INSERT INTO PRJ_RESOURCES (PRID) VALUES (7100003)");
		// The same file row succeeds once msp_cyd exists.
		run(fileID, false, false);
		assertEquals(4L, status(fileID));
		assertEquals("Build:1:1,Design:2:2,Code:3:2,Test:4:2,Go live:5:1", value(tasks, projectID));
		// A third run of the same file leaves an "already been processed" error under the process
		// it returns.
		long processID = run(fileID, false, false);
		assertEquals(1L, value("SELECT COUNT(*) FROM BPM_ERRORS WHERE PROCESS_INSTANCE_ID = ? AND EXCEPTION_TRACE2 LIKE '%already been processed%'", processID));

		long lockedID = project();
		// Two PRLOCK rows on the project, one held by a new user 7100010 and one by user 1.
		TestDB.execute("INSERT INTO CMN_SEC_USERS (ID, USER_NAME) VALUES (7100010, 'msp_jo'); INSERT INTO PRLOCK (PRTABLENAME, PRRECORDID, PRUSERID) VALUES ('SRM_PROJECTS', "
				+ lockedID + ", 7100010), ('SRM_PROJECTS', " + lockedID + ", 1)");
		fileID = xmlFile(lockedID, plan(lockedID));
		run(fileID, false, false);
		assertEquals(3L, status(fileID));
		// The run under locks writes no tasks to the project.
		assertEquals(null, value(tasks, lockedID));

		long otherID = project();
		// The plan carries the first project's code but is attached to another project.
		long wrongID = xmlFile(otherID, plan(projectID));
		assertThrows(MSPException.class, () -> run(wrongID, false, false));
		// The file row's status is set to 6 even though the run throws.
		assertEquals(6L, status(wrongID));
	}
}
