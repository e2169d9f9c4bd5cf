/*
 * Covers request notifications, recipient choices, task accounts and request validation through
 * /api/v3 and AccountUtil. Class setup adds its own accounts, users, request, project and assets
 * with direct SQL. It also starts an in-process SMTP server whose port is registered as the
 * outgoing server of account 10100. The account manager role is created only if missing, and the
 * teardown removes it only in that case. The other seeded rows stay after the class.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.V3APITestUtil.call;
import static com.calvodex.sdpod.v3api.V3APITestUtil.query;
import static com.calvodex.sdpod.v3api.V3APITestUtil.sql;
import static com.calvodex.sdpod.v3api.V3APITestUtil.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.ArrayList;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Notifications (mailed through the SMTP server of account 10100), tasks and requests through /api/v3. Accounts 10100 (site 10101) and 10200 (site 10201);
 * requester 10011 of 10100, its asset 10500; account manager 10012 of 10100; request 10300 of 10100; project
 * 10400 of 10200 with milestone 10401.
 */
public class MSPRequestAPITest {
	/**
	 * True when this class inserted the role, so teardown does not delete a role that existed
	 * before.
	 */
	private static boolean roleAdded;
	/**
	 * Bound to a free port so parallel runs do not clash; the real port is read after start.
	 */
	private static GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

	@BeforeClass
	public static void data() throws Exception {
		// getOneValue returning null means no such role exists yet.
		roleAdded = DBUtilities.getInstance().getOneValue("SELECT ROLE_ID FROM AaaRole WHERE NAME = 'SDAccountManager'") == null;
		if (roleAdded) {
			sql("INSERT INTO AaaRole (NAME) VALUES ('SDAccountManager')");
		}
		smtp.start();
		sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (10101, 'Tmpl A Site'), (10201, 'Tmpl B Site')", "INSERT INTO SiteDefinition (SITEID) VALUES (10101), (10201)",
				"INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, DEFAULTSITEID) VALUES (10100, 'Tmpl A', 10101), (10200, 'Tmpl B', 10201)",
				"INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (10101, 10100), (10201, 10200)",
				"INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (10011, 'tmplreq'), (10012, 'tmplmgr')",
				"INSERT INTO SDUser (USERID, ISTECHNICIAN) VALUES (10011, FALSE), (10012, TRUE)",
				"INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (10011, 10100)", "INSERT INTO TechnicianAccountMapping (USERID, ACCOUNTID) VALUES (10012, 10100)",
				"INSERT INTO AaaUserRole (USER_ID, ROLE_ID) SELECT 10012, ROLE_ID FROM AaaRole WHERE NAME = 'SDAccountManager'",
				"INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (10012, 'mgr@tmpl.test')", "INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (10012, 10012)",
				"INSERT INTO WorkOrder (WORKORDERID, SITEID, ACCOUNTID, REQUESTERID) VALUES (10300, 10101, 10100, 10011)", "INSERT INTO BlockedEmailAddress (EMAILID) VALUES ('blocked@tmpl.test')",
				"INSERT INTO ProjectDetails (PROJECTID, TITLE) VALUES (10400, 'P')", "INSERT INTO ProjectAccMapping (PROJECTID, ACCOUNTID) VALUES (10400, 10200)",
				"INSERT INTO ProjectMilestone (MILESTONEID, PROJECTID, TITLE) VALUES (10401, 10400, 'M')",
				"INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (10500, 'own'), (10501, 'other'), (10502, 'shared')",
				"INSERT INTO ResourceOwner (RESOURCEID, USERID) VALUES (10500, 10011)", "INSERT INTO ResourceSharedAccountMapping (RESOURCEID, ACCOUNTID) VALUES (10502, 10100)");
		// Goes through query because the port is bound as a parameter; this port row belongs to
		// account 10100.
		query("INSERT INTO MailPortDetails (PORTID, PORT, EMAILTYPE, AUTHTYPEID, ACCOUNTID) VALUES (10600, ?, 'smtp', 1, 10100)", smtp.getSmtp().getPort());
		// Server 10600 uses that port, sends from the alias, and is mapped to account 10100, so
		// the request's mail goes through it.
		sql("INSERT INTO OutgoingMailServer (SERVERID, SERVERNAME, PORTID) VALUES (10600, 'localhost', 10600)",
				"INSERT INTO OutgoingMailAliases (SERVERID, EMAILADDRESS) VALUES (10600, 'desk@tmpl.test')", "INSERT INTO OutgoingMailAccountMapping (SERVERID, ACCOUNTID) VALUES (10600, 10100)");
	}

	@AfterClass
	public static void removeRole() throws Exception {
		// Stops the mail server; the seeded data rows are not removed.
		smtp.stop();
		if (roleAdded) {
			sql("DELETE FROM AaaRole WHERE NAME = 'SDAccountManager'");
		}
	}

	@Test
	public void notificationsDropBlockedAddresses() throws Exception {
		String blockedTo = "{\"notification\": {\"subject\": \"s\", \"to\": [{\"email_id\": \"blocked@tmpl.test\"}]}}";
		// When every recipient is blocked, the notification is refused with 4001.
		assertEquals(4001, status(call("administrator", "POST", "/requests/10300/notifications", blockedTo)));
		// The cc list repeats the blocked address in upper case.
		String input = "{\"notification\": {\"subject\": \"s\", \"to\": [{\"email_id\": \"a@tmpl.test\"}, {\"email_id\": \"blocked@tmpl.test\"}], \"cc\": [{\"email_id\": \"BLOCKED@tmpl.test\"}, {\"email_id\": \"c@tmpl.test\"}]}}";
		JSONObject notification = call("administrator", "POST", "/requests/10300/notifications", input).getJSONObject("notification");
		// The blocked address is dropped from both lists regardless of case, and the remaining
		// order is kept.
		assertEquals("[{\"email_id\":\"a@tmpl.test\"}]", notification.getJSONArray("to").toString());
		assertEquals("[{\"email_id\":\"c@tmpl.test\"}]", notification.getJSONArray("cc").toString());
		assertEquals(10300, notification.getJSONObject("request").getLong("id"));
		// Reads the first message the SMTP server received.
		MimeMessage mail = smtp.getReceivedMessages()[0];
		// The mail goes to the to and cc addresses that are left, from the account's alias.
		assertEquals("[a@tmpl.test, c@tmpl.test]", Arrays.toString(mail.getAllRecipients()));
		assertEquals("desk@tmpl.test", mail.getFrom()[0].toString());
	}

	@Test
	public void recipientsAndAccountManagers() throws Exception {
		// The field to list is sent as input_data on a GET.
		JSONObject answer = call("administrator", "GET", "/requests/10300/notifications/_allowed_values", "{\"field\": \"recipient\"}");
		assertTrue(answer.getJSONArray("recipient").toString().contains("tmplmgr"));
		// The managers of account 10100 come as a map keyed by user id. Element 2 of the manager's
		// list is compared with the seeded email.
		assertEquals("mgr@tmpl.test", ((ArrayList) AccountUtil.getInstance().getAccManagersForAccount(10100L).get(10012L)).get(2));
		// Account 10200 has no manager, so its map is empty.
		assertTrue(AccountUtil.getInstance().getAccManagersForAccount(10200L).isEmpty());
	}

	@Test
	public void taskAccountFollowsItsRecordAndClearingItDeletesTheMapping() throws Exception {
		// A request task takes the request's account, 10100.
		JSONObject task = call("administrator", "POST", "/tasks", "{\"task\": {\"title\": \"t\", \"associated_entity\": \"request\", \"request\": {\"id\": 10300}}}").getJSONObject("task");
		assertEquals(10100, task.getJSONObject("account").getLong("id"));
		// A milestone task takes the account of the milestone's project, 10200.
		task = call("administrator", "POST", "/tasks", "{\"task\": {\"title\": \"t\", \"associated_entity\": \"milestone\", \"milestone\": {\"id\": 10401}}}").getJSONObject("task");
		assertEquals(10200, task.getJSONObject("account").getLong("id"));
		long id = call("administrator", "POST", "/tasks", "{\"task\": {\"title\": \"g\", \"associated_entity\": \"general\", \"account\": {\"id\": 10100}}}").getJSONObject("task").getLong("id");
		// Setting the account to null on update deletes the task's mapping row instead of keeping
		// an empty one.
		assertEquals(2000, status(call("administrator", "PUT", "/tasks/" + id, "{\"task\": {\"account\": null}}")));
		assertNull(query("SELECT ACCOUNTID FROM TaskAccountMapping WHERE TASKID = ?", id));
	}

	@Test
	public void generalTaskAccountMandatoryAndRestrictedTechnicians() throws Exception {
		// While this setting exists, a general task without an account is refused with 4012. The
		// finally block removes it even when the assertion fails.
		sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Task', 'GeneralTaskAccountMandatory', 'true')");
		try {
			assertEquals(4012, status(call("administrator", "POST", "/tasks", "{\"task\": {\"title\": \"g\", \"associated_entity\": \"general\"}}")));
		} finally {
			sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'Task'");
		}
		// Manager 10012 is mapped only to 10100, so it counts as restricted for 10200 and not for
		// 10100.
		assertTrue(AccountUtil.getInstance().isTechRestrictedForAccount(10200L, 10012L));
		assertFalse(AccountUtil.getInstance().isTechRestrictedForAccount(10100L, 10012L));
	}

	@Test
	public void parentRequestRefusedAndAssetsLimitedToTheRequesters() throws Exception {
		// A parent request is refused, and the first message names the field.
		JSONObject answer = call("administrator", "POST", "/requests", "{\"request\": {\"parent_request\": {\"id\": 10300}}}");
		assertEquals("parent_request", answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
		// Asset 10501 is neither owned by requester 10011 nor shared to its account, so the asset
		// field is refused.
		answer = call("administrator", "POST", "/requests", "{\"request\": {\"requester\": {\"id\": 10011}, \"asset\": [{\"id\": 10501}]}}");
		assertEquals("asset", answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
		// Owned asset 10500 and asset 10502, shared to 10100, are accepted. The request takes
		// account 10100, the one requester 10011 is mapped to.
		JSONObject request = call("administrator", "POST", "/requests", "{\"request\": {\"requester\": {\"id\": 10011}, \"asset\": [{\"id\": 10500}, {\"id\": 10502}]}}").getJSONObject("request");
		assertEquals(10100, request.getJSONObject("account").getLong("id"));
	}
}
