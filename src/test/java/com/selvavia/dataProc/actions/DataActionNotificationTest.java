/*
 * Tests the mails sent by notification actions and by process and action notices, using an
 * in-memory GreenMail SMTP server and the job entry run with an XML payload naming the processes.
 * Processes, actions, users, groups and picked lookup values are inserted as rows before each run;
 * to() and body() then find the received mails by subject. The server starts once on a free port
 * whose host and port go into system properties, and every mailbox is emptied before each test so
 * counts see only that test's mails.
 */
package com.selvavia.dataProc.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.niku.union.gel.ClarityJob;
import com.selvavia.TestDB;
import com.selvavia.xml.XmlFile;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DataActionNotificationTest {

	/**
	 * Shared by all tests; started in startMailServer and stopped in stopMailServer.
	 */
	private static GreenMail greenMail;

	/**
	 * A fresh temporary directory from JUnit, holding attachment files.
	 */
	@TempDir
	File dir;

	@BeforeAll
	public static void startMailServer() throws Exception {
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed again so GreenMail can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Set before any process runs, so the host and port are in place when the code under test
		// sends mail.
		System.setProperty("clarity.mail.host", "127.0.0.1");
		System.setProperty("clarity.mail.port", String.valueOf(port));
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
	}

	@AfterAll
	public static void stopMailServer() {
		greenMail.stop();
	}

	@BeforeEach
	public void purge() throws Exception {
		// Without this, to() would count copies left from earlier tests that used the same
		// subject.
		greenMail.purgeEmailFromAllMailboxes();
	}

	/** Runs the processes through the Clarity-job start with an XOG-invoke payload naming them */
	private static void run(String... processCodes) throws Exception {
		// For codes a and b the payload is <request><processes><process processID="a"/><process
		// processID="b"/></processes></request>; codes are appended unescaped, so they must hold
		// no quotes or angle brackets.
		StringBuilder payload = new StringBuilder("<request><processes>");
		for (String code : processCodes) {
			payload.append("<process processID=\"").append(code).append("\"/>");
		}
		ClarityJob.runDataProcessor(new XmlFile(payload.append("</processes></request>").toString()).getDocument(), new HashMap<String, Object>());
	}

	private static long user(String name) throws Exception {
		// Each user's address is its name at test.example, which the expected recipient sets rely
		// on.
		return TestDB.insert("cmn_sec_users", "USER_NAME", name, "EMAIL_ADDRESS", name + "@test.example");
	}

	/** Picks a user or group on a record's rego_notification_to / rego_notification_gp attribute */
	private static void pick(String object, long recordID, String attribute, long value) throws Exception {
		// The picked id is stored as text in the VALUE column.
		TestDB.insert("odf_multi_valued_lookups", "OBJECT", object, "PK_ID", recordID, "ATTRIBUTE", attribute, "VALUE", String.valueOf(value));
	}

	private static long process(String code, Object... more) throws Exception {
		// Fixed columns come first and the extra pairs follow, so more must hold alternating
		// column names and values.
		Object[] row = { "CODE", code, "NAME", code };
		Object[] all = Arrays.copyOf(row, row.length + more.length);
		System.arraycopy(more, 0, all, row.length, more.length);
		return TestDB.insert("odf_ca_rego_data_processor", all);
	}

	private static long action(long processID, String code, int type, int sort, Object... more) throws Exception {
		// The same layout as process(): fixed columns first, then the caller's alternating
		// column/value pairs.
		Object[] row = { "CODE", code, "NAME", code, "ODF_PARENT_ID", processID, "rego_action_type", type, "rego_sort_order", sort };
		Object[] all = Arrays.copyOf(row, row.length + more.length);
		System.arraycopy(more, 0, all, row.length, more.length);
		return TestDB.insert("odf_ca_rego_data_action", all);
	}

	/** @return the recipients of the mail with this subject, after checking that one copy went to each */
	private static Set<String> to(String subject) throws Exception {
		// A TreeSet keeps the addresses sorted and drops repeats.
		Set<String> to = new TreeSet<String>();
		int copies = 0;
		for (MimeMessage mail : greenMail.getReceivedMessages()) {
			if (mail.getSubject().equals(subject)) {
				// Cleared on each match, so the set returned holds the recipients of the last
				// matching copy only.
				to.clear();
				for (Address address : mail.getAllRecipients()) {
					to.add(address.toString());
				}
				copies++;
			}
		}
		// Passes when the copy count equals the recipient count, e.g. 2 copies each listing 2
		// recipients, since GreenMail stores one copy per recipient mailbox.
		assertEquals(to.size(), copies, subject);
		return to;
	}

	private static String body(String subject) throws Exception {
		for (MimeMessage mail : greenMail.getReceivedMessages()) {
			if (mail.getSubject().equals(subject)) {
				// Reads the first body part as text; the cast expects a multipart mail.
				return (String) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent();
			}
		}
		// null when no mail had this subject.
		return null;
	}

	@Test
	public void notificationActionMailsRecordUsersGroupsInitiatorAndAdditional() throws Exception {
		File attachment = new File(dir, "report.csv");
		// Written to the temporary directory so the action can attach it; its name and bytes are
		// checked on the second body part.
		Files.writeString(attachment.toPath(), "report line");
		long p = process("dan_job");
		TestDB.insert("odf_ca_rego_data_params", "CODE", "dan_job_who", "NAME", "who", "rego_parameter_name", "who", "rego_parameter_value", "World", "rego_data_process", p);
		// ${who} comes from the process parameter World and ${initiatorUserName} from the running
		// user, admin in the expected body; the additional recipients mix ";" and "," separators
		// with spaces.
		long a = action(p, "dan_job_a", 13, 1, "rego_email_subject", "Hello ${who}", "rego_email_body", "<p>Dear ${who}, see ${initiatorUserName}'s report.</p>",
				"rego_email_initiator", 1, "rego_additional_recipients", "x1@test.example; x2@test.example,x3@test.example", "rego_file_path", attachment.getPath());
		long group = TestDB.insert("cmn_sec_groups", "GROUP_CODE", "dan_job_group");
		TestDB.execute("INSERT INTO cmn_sec_user_groups VALUES (" + user("dan_job_g1") + ", " + group + "), (" + user("dan_job_g2") + ", " + group + ")");
		pick("rego_data_action", a, "rego_notification_to", user("dan_job_u1"));
		pick("rego_data_action", a, "rego_notification_gp", group);
		// Neither picked nor in the group, so its absence from the recipients shows only the
		// chosen users are mailed.
		user("dan_job_other");

		run("dan_job");

		// Seven recipients: the initiator admin@localhost, both group members, the picked user and
		// the three additional addresses.
		assertEquals(new TreeSet<String>(Arrays.asList("admin@localhost", "dan_job_g1@test.example", "dan_job_g2@test.example", "dan_job_u1@test.example",
				"x1@test.example", "x2@test.example", "x3@test.example")), to("Hello World"));
		// Only this mail is sent in the test, so the first stored copy is one of its copies.
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("clarity@localhost", mail.getFrom()[0].toString());
		MimeMultipart parts = (MimeMultipart) mail.getContent();
		assertEquals("<p>Dear World, see admin's report.</p>", parts.getBodyPart(0).getContent());
		assertEquals("report.csv", parts.getBodyPart(1).getFileName());
		assertEquals("report line", new String(parts.getBodyPart(1).getInputStream().readAllBytes()));
	}

	@Test
	public void processAndActionNotificationsCarryTheResultsSummary() throws Exception {
		// The process notice goes to the initiator and the picked user; the action below mails
		// only its additional address.
		long p = process("dan_sum", "rego_send_notice", 1, "rego_notify_when", 1, "rego_email_initiator", 1);
		pick("rego_data_processor", p, "rego_notification_to", user("dan_sum_u1"));
		action(p, "dan_sum_ok", 2, 1, "rego_is_commit", 1, "rego_sql_text", "UPDATE cmn_sec_users SET first_name = 'x' WHERE user_name = 'dan_sum_u1'",
				"rego_send_notice", 1, "rego_notify_when", 0, "rego_additional_recipients", "ops@test.example");
		// Its allowed failure lets the run go on but makes the process result Error in the
		// summary.
		action(p, "dan_sum_bad", 2, 2, "rego_allow_exception", 1, "rego_sql_text", "UPDATE dan_sum_missing SET x = 1");

		run("dan_sum");

		// Three copies in all: one to ops for the action, two for the process notice's recipients.
		assertEquals(3, greenMail.getReceivedMessages().length);
		assertEquals(Set.of("ops@test.example"), to("Data Process: dan_sum Action: dan_sum_ok"));
		// The expected fragments include CRLF line breaks and spacing exactly as produced, so any
		// change to the mail layout fails these checks.
		assertTrue(body("Data Process: dan_sum Action: dan_sum_ok").contains("<b>Action:</b> dan_sum_ok\r\n          <br>"));
		assertTrue(body("Data Process: dan_sum Action: dan_sum_ok").contains("<b>Result:</b> Success\r\n"));
		assertEquals(Set.of("admin@localhost", "dan_sum_u1@test.example"), to("Data Process: dan_sum"));
		String summary = body("Data Process: dan_sum");
		assertTrue(summary.contains("<b>Result:</b> Error\r\n"));
		// One summary row per action: code, status, then three counts; the successful update of
		// one user row shows 1 in the first count.
		assertTrue(summary.contains("<td>dan_sum_ok</td>\r\n<td>SUCCESS</td>\r\n<td>1</td>\r\n<td>0</td>\r\n<td>0</td>\r\n"));
		assertTrue(summary.contains("<td>dan_sum_bad</td>\r\n<td>FAILURE</td>\r\n<td>0</td>\r\n<td>0</td>\r\n<td>0</td>\r\n"));
		assertTrue(summary.contains("relation \"dan_sum_missing\" does not exist"));
	}

	@Test
	public void eachNotifyWhenValueSendsOnItsOutcomes() throws Exception {
		// NOTIFY_WHEN 0..5: outcomes whose process mail is sent, outcomes whose action mail is sent
		String[][] sent = { { "ok allow fail", "ok allow fail" }, { "ok allow fail", "ok allow fail" }, { "allow", "" }, { "fail", "allow fail" },
				{ "allow fail", "allow fail" }, { "", "" } };
		Set<String> expected = new TreeSet<String>();
		List<String> codes = new ArrayList<String>();
		for (int when = 0; when < sent.length; when++) {
			for (String outcome : new String[] { "ok", "allow", "fail" }) {
				// One process per value and outcome, e.g. dan_nw3_fail, 18 in all, each with a
				// single action.
				String code = "dan_nw" + when + "_" + outcome;
				long p = process(code, "rego_send_notice", 1, "rego_notify_when", when, "rego_email_initiator", 1);
				// The ok case updates no row (ID = -1) and succeeds; allow and fail both hit a
				// missing table and differ only in Allow Exception.
				action(p, code + "_a", 2, 1, "rego_allow_exception", outcome.equals("allow") ? 1 : 0, "rego_send_notice", 1, "rego_notify_when", when,
						"rego_email_initiator", 1, "rego_sql_text", outcome.equals("ok") ? "UPDATE cmn_sec_users SET ID = ID WHERE ID = -1" : "UPDATE dan_nw_missing SET x = 1");
				codes.add(code);
				// "ok", "allow" and "fail" are none of them substrings of another, so contains on
				// the space-separated list is an exact membership check.
				if (sent[when][0].contains(outcome)) {
					expected.add("Data Process: " + code);
				}
				if (sent[when][1].contains(outcome)) {
					expected.add("Data Process: " + code + " Action: " + code + "_a");
				}
			}
		}

		// All 18 processes run in one job, so a mail sent where none is expected shows up as an
		// extra subject in the comparison.
		run(codes.toArray(new String[0]));

		Set<String> subjects = new TreeSet<String>();
		for (MimeMessage mail : greenMail.getReceivedMessages()) {
			subjects.add(mail.getSubject());
		}
		assertEquals(expected, subjects);
	}

	@Test
	public void recipientsAreDedupedAndAMissingAttachmentFailsTheAction() throws Exception {
		long p = process("dan_dup");
		// admin@localhost is also the initiator, and dan_dup_u is listed twice here besides being
		// picked directly and through the group, which also holds user id 1.
		long a = action(p, "dan_dup_a", 13, 1, "rego_email_subject", "Once each", "rego_email_body", "Hi", "rego_email_initiator", 1,
				"rego_additional_recipients", "admin@localhost, dan_dup_u@test.example;dan_dup_u@test.example");
		long u = user("dan_dup_u");
		long group = TestDB.insert("cmn_sec_groups", "GROUP_CODE", "dan_dup_group");
		TestDB.execute("INSERT INTO cmn_sec_user_groups VALUES (1, " + group + "), (" + u + ", " + group + ")");
		pick("rego_data_action", a, "rego_notification_to", u);
		pick("rego_data_action", a, "rego_notification_gp", group);
		String missing = new File(dir, "missing.txt").getPath();
		// Points at a file never written, so this action fails instead of sending.
		long b = action(p, "dan_dup_b", 13, 2, "rego_email_subject", "Not sent", "rego_email_initiator", 1, "rego_file_path", missing);

		run("dan_dup");

		// Despite all the repeats, each address gets exactly one copy, as to() checks.
		assertEquals(Set.of("admin@localhost", "dan_dup_u@test.example"), to("Once each"));
		// Two copies in all, both of "Once each"; the failed action sent none.
		assertEquals(2, greenMail.getReceivedMessages().length);
		assertEquals(1, ((Number) TestDB.value("SELECT rego_is_error FROM odf_ca_rego_data_action WHERE ID = ?", b)).intValue());
		assertTrue(TestDB.value("SELECT rego_result_desc FROM odf_ca_rego_data_action WHERE ID = ?", b).toString().contains("The email attachment does not exist: " + missing));
	}
}
