package com.selvavia.ws.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.niku.union.security.UserSessionController;
import com.niku.union.security.UserSessionControllerFactory;
import com.niku.xog.XogServer;
import com.selvavia.TestDB;
import com.selvavia.ws.WSException;
import com.selvavia.ws.WSResultException;
import com.selvavia.xml.XmlFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XogSession and XogQueryRunner as GEL scripts call them, against the XOG
 * stand-in (XogServer on a free port, the scheduler URL pointing at it)
 * 
 */
public class XogSessionTest {

	static final String WRITE = "<NikuDataBus><Header action=\"write\" externalSource=\"NIKU\" objectType=\"customObjectInstance\" version=\"16.1\"/>"
			+ "<customObjectInstances objectCode=\"%s\"><instance instanceCode=\"g1\" objectCode=\"%1$s\"/></customObjectInstances></NikuDataBus>";
	XogServer xog;

	@BeforeEach
	void startXog() throws Exception {
		TestDB.execute("CREATE TABLE IF NOT EXISTS odf_ca_xs_inst (ID NUMERIC PRIMARY KEY, CODE VARCHAR(60), NAME VARCHAR(240))");
		xog = XogServer.start(0);
		System.setProperty("clarity.schedulerUrl", "http://127.0.0.1:" + xog.getPort() + "/");
	}

	@AfterEach
	void stopXog() {
		xog.stop();
		System.clearProperty("clarity.schedulerUrl");
	}

	@Test
	public void scriptRunsXogFilesAndNsqlQueries(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("a_write.xml"), String.format(WRITE, "xs_inst"));
		Files.writeString(dir.resolve("b_read.xml"), "<NikuDataBus><Header action=\"read\" externalSource=\"NIKU\" objectType=\"customObjectInstance\" version=\"16.1\"/>"
				+ "<CustomObjectInstanceQuery><Filter name=\"objectCode\" criteria=\"EQUALS\">xs_inst</Filter>"
				+ "<Filter name=\"instanceCode\" criteria=\"OR\">g1</Filter></CustomObjectInstanceQuery></NikuDataBus>");
		XogSession xogSession = new XogSession("admin");

		Files.createDirectory(dir.resolve("sub"));
		xogSession.execute(dir.toString());
		xogSession.execute(dir.toString());
		xogSession.loadNsqlQuery("xs_users", "Users", "SELECT @SELECT:DIM:USER_DEF:IMPLIED:U:u.user_name:user_name@, "
				+ "@SELECT:DIM:USER_DEF:IMPLIED:U:u.last_name:last_name@ FROM cmn_sec_users u WHERE u.id = 1 AND @FILTER@");
		xogSession.executeNsqlQuery("xs_users", dir.resolve("users.csv").toFile(), ",");
		try {
			xogSession.executeNsqlQuery("xs_users", new File("xs_users_bare.csv"), ",");
			assertEquals(Files.readString(dir.resolve("users.csv")), Files.readString(Path.of("xs_users_bare.csv")));
		} finally {
			Files.deleteIfExists(Path.of("xs_users_bare.csv"));
		}

		assertEquals("SUCCESS", new XmlFile(dir.resolve("a_write_result.xml").toFile()).getValue("/XOGOutput/Status/@state"));
		assertEquals("g1", new XmlFile(dir.resolve("b_read_result.xml").toFile()).getValue("/NikuDataBus/customObjectInstances/instance/@instanceCode"));
		assertTrue(Files.notExists(dir.resolve("a_write_result_result.xml")));
		assertEquals(List.of(Map.of("user_name", "admin", "last_name", "Administrator")), xogSession.executeNsqlQueryToHashMap("xs_users"));
		assertEquals(Set.of("admin"), xogSession.executeNsqlQueryToHashSet("xs_users"));
		assertEquals("user_name,last_name\nadmin,Administrator\n", Files.readString(dir.resolve("users.csv")));
		xogSession.logout();
	}

	@Test
	public void scriptInvokesProcessesAndFlushesCaches() throws Exception {
		long processID = TestDB.insert("odf_ca_rego_data_processor", "CODE", "xs_hello", "NAME", "Hello");
		TestDB.insert("odf_ca_rego_data_action", "CODE", "xs_hello_a", "NAME", "Insert", "ODF_PARENT_ID", processID, "rego_action_type", 2, "rego_sort_order", 1,
				"rego_is_commit", 1, "rego_sql_text", "INSERT INTO odf_ca_xs_inst (ID, CODE) VALUES (1, 'hello')");
		XogSession xogSession = new XogSession("admin");
		XogQueryRunner queryRunner = new XogQueryRunner(xogSession, "rego_data_processor");
		queryRunner.addQuery("q1", "INSERT INTO odf_ca_xs_inst (ID, CODE) VALUES (2, 'q1')");

		XmlFile invoked = xogSession.invokeDataProcess("xs_hello");
		XmlFile queried = queryRunner.execute();
		assertThrows(WSResultException.class, () -> xogSession.invokeProcess("xs_none"));
		String flushed = xogSession.flushAllCaches().getValue("//inv:FlushAllCachesResult/inv:Status/@state");
		String sessionID = xogSession.getSessionID();
		queryRunner.logout();

		assertTrue(xog.getRequests().get(1).contains("<queries autoCommit=\"false\" breakOnError=\"true\" isDebug=\"false\"><query queryID=\"q1\" queryText="));
		for (XmlFile result : List.of(invoked, queried)) {
			long processInstanceId = Long.parseLong(result.getValue("/soapenv:Envelope/soapenv:Body/inv:ProcessResult/inv:ProcessInstanceId"));
			String instance = "SELECT P.STATUS_CODE || ' ' || P.INITIATED_BY || ' ' || D.PROCESS_CODE FROM BPM_RUN_PROCESSES P JOIN BPM_DEF_PROCESSES D "
					+ "ON D.ID = P.PROCESS_VERSION_ID WHERE P.ID = ?";
			for (int i = 0; i < 300 && ((String) TestDB.value(instance, processInstanceId)).startsWith("BPM_PIS_RUNNING"); i++) {
				Thread.sleep(100);
			}
			assertEquals("BPM_PIS_DONE 1 rego_data_processor", TestDB.value(instance, processInstanceId));
		}
		assertEquals("hello,q1", TestDB.value("SELECT STRING_AGG(CODE, ',' ORDER BY ID) FROM odf_ca_xs_inst WHERE ID < 3"));
		assertEquals("SUCCESS", flushed);
		assertNull(UserSessionController.getSession(sessionID));
	}

	@Test
	public void failedLoginErrorRecordAndExpiredSession() throws Exception {
		String endpoint = "http://127.0.0.1:" + xog.getPort() + "/niku/xog";
		WSException loginError = assertThrows(WSException.class, () -> new XogSession(endpoint, "nobody", "secret"));
		XogSession external = new XogSession(endpoint, "admin", "secret");
		WSResultException recordError = assertThrows(WSResultException.class, () -> external.execute(new XmlFile(String.format(WRITE, "xs_missing"))));
		XogSession local = new XogSession("admin");
		String expired = local.getSessionID();
		UserSessionControllerFactory.getInstance().delete(UserSessionController.getSession(expired));
		XmlFile written = local.execute(new XmlFile(String.format(WRITE, "xs_inst")));

		assertTrue(loginError.getMessage().startsWith("Invalid user name or password: nobody"));
		assertTrue(recordError.getMessage().endsWith("Xog Record Errors: Object xs_missing does not exist"), recordError.getMessage());
		assertEquals("1", written.getValue("/XOGOutput/Statistics/@totalNumberOfRecords"));
		assertNotEquals(expired, local.getSessionID());
		external.close();
		local.close();
	}
}
