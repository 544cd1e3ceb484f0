/*
 * Tests EmailSession against a GreenMail SMTP server started once on a free local port. The
 * clarity.mail.* system properties give each new EmailSession its host, port, sender and login, so
 * tests that change them set them before creating the session and clear them in finally. The
 * mailboxes are purged before each test, and to() checks that a subject went out once to each
 * recipient before returning the recipients.
 */
package com.selvavia.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.selvavia.TestDB;
import com.selvavia.db.DBConnection;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class EmailSessionTest {

	private static GreenMail greenMail;
	private static String port;

	@BeforeAll
	public static void startMailServer() throws Exception {
		// Opening and closing a ServerSocket on port 0 finds a free port, which GreenMail then
		// binds.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = String.valueOf(socket.getLocalPort());
		}
		System.setProperty("clarity.mail.host", "127.0.0.1");
		System.setProperty("clarity.mail.port", port);
		greenMail = new GreenMail(new ServerSetup(Integer.parseInt(port), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
	}

	@AfterAll
	public static void stopMailServer() {
		greenMail.stop();
	}

	@BeforeEach
	public void purge() throws Exception {
		// Without the purge, to() and the index-based lookups would also see mails from earlier
		// tests.
		greenMail.purgeEmailFromAllMailboxes();
	}

	/** @return the recipients of the received mails with this subject, after checking that one copy went to each */
	private static Set<String> to(String subject) throws Exception {
		// The TreeSet gives a sorted set whose equality with Set.of does not depend on order.
		Set<String> to = new TreeSet<String>();
		int copies = 0;
		for (MimeMessage mail : greenMail.getReceivedMessages()) {
			if (subject.equals(mail.getSubject())) {
				// The set holds only the recipients of the last matching message.
				to.clear();
				for (Address address : mail.getAllRecipients()) {
					to.add(address.toString());
				}
				copies++;
			}
		}
		// GreenMail keeps one copy per recipient, so a mail to 3 distinct addresses must give 3
		// copies; an address sent twice would make copies exceed the set size, and a subject never
		// received gives 0 = 0.
		assertEquals(to.size(), copies, subject);
		return to;
	}

	@Test
	public void sendEmailFormsAGelScriptCalls() throws Exception {
		TestDB.insert("cmn_sec_users", "USER_NAME", "des_q1", "EMAIL_ADDRESS", "q1@test.example");
		TestDB.insert("cmn_sec_users", "USER_NAME", "des_q2", "EMAIL_ADDRESS", "q2@test.example");
		// This address is q2's with spaces around it, so the query result must be trimmed and
		// deduplicated.
		TestDB.insert("cmn_sec_users", "USER_NAME", "des_q3", "EMAIL_ADDRESS", " q2@test.example ");
		EmailSession emailSession = new EmailSession();
		assertEquals("127.0.0.1", emailSession.getMailServerHost());
		assertEquals(port, emailSession.getMailServerPort());

		// Semicolons and commas both separate, with or without spaces, and the repeated s1 must go
		// out once.
		emailSession.sendEmail("s1@test.example; s2@test.example,s3@test.example;s1@test.example", "By string", "<b>string</b>", null);
		emailSession.sendEmail(new HashSet<String>(Arrays.asList("h1@test.example", "h2@test.example")), "By set", "set", null);
		try (DBConnection dbConn = TestDB.connect()) {
			// The second argument names the result column that holds the addresses.
			emailSession.sendEmail(dbConn.prepareStatement("SELECT EMAIL_ADDRESS FROM cmn_sec_users WHERE USER_NAME LIKE 'des_q%'"), "EMAIL_ADDRESS", "By query", "query", null);
		}
		new EmailSession("gel@test.example").sendEmail(InternetAddress.parse("i1@test.example"), "By addresses", "addresses", null);

		assertEquals(Set.of("s1@test.example", "s2@test.example", "s3@test.example"), to("By string"));
		assertEquals(Set.of("h1@test.example", "h2@test.example"), to("By set"));
		assertEquals(Set.of("q1@test.example", "q2@test.example"), to("By query"));
		assertEquals(Set.of("i1@test.example"), to("By addresses"));
		// The first mail received is "By string": with no clarity.mail.from set, the sender is
		// clarity@localhost, and the HTML body is the first part of the multipart as given.
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("clarity@localhost", mail.getFrom()[0].toString());
		assertEquals("<b>string</b>", ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent());
		// The session built with a sender address sent the last mail.
		assertEquals("gel@test.example", greenMail.getReceivedMessages()[greenMail.getReceivedMessages().length - 1].getFrom()[0].toString());
	}

	@Test
	public void rules() throws Exception {
		EmailSession emailSession = new EmailSession();

		// No recipients: the message comes back unsent; a missing attachment file is left out
		assertEquals(null, emailSession.sendEmail(new InternetAddress[0], "None", "none", null).getSubject());
		emailSession.sendEmail("m1@test.example", "No file", "body", new File("/nonexistent/dan.txt"));
		// The multipart holds only the body part, because the missing file added none.
		assertEquals(1, ((MimeMultipart) greenMail.getReceivedMessages()[0].getContent()).getCount());

		// Errors: a bad address, a query without the column, no default sender, a server that refuses the login
		assertThrows(EmailException.class, () -> emailSession.sendEmail("not an address@", "Bad", "bad", null));
		try (DBConnection dbConn = TestDB.connect()) {
			// Naming a column the query does not return fails with a message naming that column.
			assertTrue(assertThrows(EmailException.class, () -> emailSession.sendEmail(dbConn.prepareStatement("SELECT 1 AS X"), "EMAIL", "Col", "col", null))
					.getMessage().contains("does not have a column named EMAIL"));
		}
		// An empty sender property makes the constructor itself throw.
		System.setProperty("clarity.mail.from", "");
		try {
			assertThrows(EmailException.class, () -> new EmailSession());
		} finally {
			System.clearProperty("clarity.mail.from");
		}

		// Authentication: the credentials come from the settings
		greenMail.setUser("smtp@test.example", "smtpuser", "secret");
		// These are read when each EmailSession is made, so the sessions below are created only
		// after the properties are set.
		System.setProperty("clarity.mail.auth", "true");
		System.setProperty("clarity.mail.user", "smtpuser");
		try {
			System.setProperty("clarity.mail.password", "wrong");
			// With the wrong password the failure surfaces at sending.
			assertThrows(EmailException.class, () -> new EmailSession().sendEmail("a1@test.example", "Refused", "auth", null));
			System.setProperty("clarity.mail.password", "secret");
			new EmailSession().sendEmail("a1@test.example", "Authenticated", "auth", null);
		} finally {
			System.clearProperty("clarity.mail.auth");
			System.clearProperty("clarity.mail.user");
			System.clearProperty("clarity.mail.password");
		}
		// Only the authenticated mail arrived; "Refused" gives an empty set with 0 copies.
		assertEquals(Set.of("a1@test.example"), to("Authenticated"));
		assertEquals(Set.of(), to("Refused"));
	}

	@Test
	public void queryRowsWithoutAnAddressAreLeftOut() throws Exception {
		TestDB.insert("cmn_sec_users", "USER_NAME", "noaddr_n1", "EMAIL_ADDRESS", "n1@test.example");
		// This user gets no EMAIL_ADDRESS, so its row yields a null address.
		TestDB.insert("cmn_sec_users", "USER_NAME", "noaddr_n2");
		try (DBConnection dbConn = TestDB.connect()) {
			new EmailSession().sendEmail(dbConn.prepareStatement("SELECT EMAIL_ADDRESS FROM cmn_sec_users WHERE USER_NAME LIKE 'noaddr_n%'"), "EMAIL_ADDRESS", "Null address", "body", null);
		}
		assertEquals(Set.of("n1@test.example"), to("Null address"));
		// an initiator without an address, as the notifications add it
		new EmailSession().sendEmail(new HashSet<String>(Arrays.asList("n1@test.example", null)), "Null initiator", "body", null);
		assertEquals(Set.of("n1@test.example"), to("Null initiator"));
	}
}
