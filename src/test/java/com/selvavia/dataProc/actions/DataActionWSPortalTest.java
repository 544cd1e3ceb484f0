/*
 * Runs Portal actions of type 8 against an OdpUserService started on a free port, then reads users
 * back through PortalConn to check what each Add, Modify and Remove sent. Actions use a type-4
 * connection holding the service URL, user, password and tenant, and some persist their status and
 * details into rows of odf_ca_xog_res through DataActionWSXogTest.persist. Each test starts its
 * own service and stops it at the end.
 */
package com.selvavia.dataProc.actions;

import static com.selvavia.dataProc.actions.TestEndpoint.action;
import static com.selvavia.dataProc.actions.TestEndpoint.connection;
import static com.selvavia.dataProc.actions.DataActionWSXogTest.persist;
import static com.selvavia.dataProc.actions.TestEndpoint.process;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.ondemand.odp.service.http.OdpUserService;
import com.selvavia.TestDB;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.ws.WSResultException;
import com.selvavia.ws.soap.PortalConn;
import com.selvavia.xml.XmlFile;

import org.junit.jupiter.api.Test;

/**
 * Portal actions against the Portal user service stand-in on a free port
 * 
 */
public class DataActionWSPortalTest {

	@Test
	public void portalActionAddsModifiesAndRemovesUsers() throws Exception {
		// IF NOT EXISTS lets this run after another test has already created the same table.
		TestDB.execute("CREATE TABLE IF NOT EXISTS odf_ca_xog_res (id NUMERIC, status NUMERIC, details TEXT, req TEXT, resp TEXT, note TEXT)");
		// Port 0 makes the service bind a free port, read back through getPort.
		OdpUserService portal = OdpUserService.start(0);
		String url = "http://127.0.0.1:" + portal.getPort() + OdpUserService.PATH;
		long[] rows = { TestDB.insert("odf_ca_xog_res"), TestDB.insert("odf_ca_xog_res"), TestDB.insert("odf_ca_xog_res"), TestDB.insert("odf_ca_xog_res") };
		// The process parameter mail supplies ${mail} to the actions below.
		long processID = process("pt_users", "mail", "ann@example.com");
		long connectionID = connection("pt_c", 4, "rego_host", url, "rego_user", "u", "rego_password", "p", "rego_portal_tenant", "T1");
		// Add with every field set; the apps list "app1, app2" is read back later as app1,app2.
		action(processID, "pt_a1", 8, 1, persist(rows[0], "rego_connection", connectionID, "rego_portal_action", "Add", "rego_portal_user_name", "${mail}",
				"rego_portal_last_name", "Lee", "rego_portal_first_name", "Ann", "rego_portal_status", "active", "rego_portal_apps_list", "app1, app2",
				"rego_portal_default_pw", "Welcome1", "rego_portal_force_pw_reset", "1", "rego_portal_timezone", "Europe/Rome"));
		// Bob is added without persisting, only so pt_a4 can remove him.
		action(processID, "pt_a2", 8, 2, "rego_connection", connectionID, "rego_portal_action", "Add", "rego_portal_user_name", "bob@example.com",
				"rego_portal_last_name", "Bo", "rego_portal_first_name", "Bob");
		// Modify with status "no" makes active false, adds app3 to Ann's existing apps instead of
		// replacing them, and sets lockout.
		action(processID, "pt_a3", 8, 3, persist(rows[1], "rego_connection", connectionID, "rego_portal_action", "Modify", "rego_portal_user_name", "${mail}",
				"rego_portal_last_name", "Lee", "rego_portal_first_name", "Ann", "rego_portal_status", "no", "rego_portal_apps_list", "app3",
				"rego_portal_lockout", "true"));
		action(processID, "pt_a4", 8, 4, persist(rows[2], "rego_connection", connectionID, "rego_portal_action", "Remove", "rego_portal_user_name", "bob@example.com"));
		// Removing a user who does not exist fails; its row gets status 6 and the service's
		// message.
		action(processID, "pt_a5", 8, 5, persist(rows[3], "rego_connection", connectionID, "rego_portal_action", "Remove", "rego_portal_user_name", "eve@example.com"));

		DataProcessor.main(TestDB.commandLine("pt_users"));

		PortalConn portalConn = new PortalConn(url, "u", "p", "T1");
		XmlFile ann = portalConn.portalUserGet("ann@example.com");
		// Expected fields in order: tenant, last name, first name, active, apps, lockout, default
		// password, force reset and timezone.
		assertEquals("T1 Lee Ann false app1,app2,app3 true Welcome1 false Europe/Rome", String.join(" ", ann.getValue("//urn:tenantName"), ann.getValue("//urn:lastName"),
				ann.getValue("//urn:firstName"), ann.getValue("//urn:active"), ann.getValue("//urn:appInstances"), ann.getValue("//urn:lockout"),
				ann.getValue("//urn:defaultPassword"), ann.getValue("//urn:forcePasswordReset"), ann.getValue("//urn:timezone")));
		// Bob was removed, so reading him throws.
		assertThrows(WSResultException.class, () -> portalConn.portalUserGet("bob@example.com"));
		// The three successful actions persist status 4, against status 6 for the failed removal
		// checked next.
		for (int i = 0; i < 3; i++) {
			assertEquals(4, ((Number) TestDB.value("SELECT status FROM odf_ca_xog_res WHERE id = ?", rows[i])).intValue());
		}
		assertEquals(6, ((Number) TestDB.value("SELECT status FROM odf_ca_xog_res WHERE id = ?", rows[3])).intValue());
		assertTrue(((String) TestDB.value("SELECT details FROM odf_ca_xog_res WHERE id = ?", rows[3])).contains("The user does not exist: eve@example.com"));
		portal.stop();
	}

	@Test
	public void portalRowsSendTheirOwnFlagsAndValuesAsTyped() throws Exception {
		OdpUserService portal = OdpUserService.start(0);
		String url = "http://127.0.0.1:" + portal.getPort() + OdpUserService.PATH;
		// The last name holds an ampersand, which must come back unchanged from the service.
		long processID = process("pt_flags", "last", "Tres & Co");
		long connectionID = connection("pt_fc", 4, "rego_host", url, "rego_user", "u", "rego_password", "p", "rego_portal_tenant", "T1");
		// Action 1 adds Cy with additive false, welcome false, force reset 1 and lockout true;
		// action 2 modifies with true, TRUE, 0 and false, so the values read back come from the
		// second row: apps app1,app2 since additive is true, welcome email true from TRUE, force
		// reset false from 0, lockout false.
		for (int i = 1; i <= 2; i++) {
			action(processID, "pt_f" + i, 8, i, "rego_connection", connectionID, "rego_portal_action", i == 1 ? "Add" : "Modify", "rego_portal_user_name",
					"cy@example.com", "rego_portal_last_name", "${last}", "rego_portal_first_name", "Cy", "rego_portal_apps_list", "app" + i,
					"rego_portal_additive_apps", i == 1 ? "false" : "true", "rego_portal_welcome_email", i == 1 ? "false" : "TRUE", "rego_portal_force_pw_reset",
					i == 1 ? "1" : "0", "rego_portal_lockout", i == 1 ? "true" : "false");
		}

		DataProcessor.main(TestDB.commandLine("pt_flags"));

		XmlFile cy = new PortalConn(url, "u", "p", "T1").portalUserGet("cy@example.com");
		assertEquals("Tres & Co app1,app2 true false false", String.join(" ", cy.getValue("//urn:lastName"), cy.getValue("//urn:appInstances"),
				cy.getValue("//urn:sendWelcomeEmail"), cy.getValue("//urn:forcePasswordReset"), cy.getValue("//urn:lockout")));
		portal.stop();
	}
}
