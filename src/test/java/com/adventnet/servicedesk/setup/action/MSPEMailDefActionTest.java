/*
 * Tests MSPEMailDefAction through a real ActionServlet: saving an account's outgoing server,
 * switching the kind of outgoing server, saving an incoming server, refusing another account's
 * support address, resetting an account, and listing accounts as JSON. run posts to the action as
 * administrator and returns the form left on the request. Each test checks both the response and
 * the tables. Account 6103 starts with an outgoing server mapped, 6102 with a support address, and
 * 6101 with neither.
 */
package com.adventnet.servicedesk.setup.action;

import static com.calvodex.sdpod.v3api.V3APITestUtil.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.common.MSPMailUtilities;
import com.adventnet.servicedesk.setup.form.MSPEMailDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mvc.ActionServlet;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

public class MSPEMailDefActionTest
{
	@BeforeClass
	public static void data() throws Exception
	{
		// servlet is a static field declared below, but static initializers run before any
		// @BeforeClass method, so it already exists here.
		servlet.init(new MockServletConfig(new MockServletContext("src/main/webapp", new FileSystemResourceLoader())));
		sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, SUPPORT_EMAIL) VALUES (6101, 'Mail Acme', NULL), (6102, 'Mail Globex', 'help@globex.test'), (6103, 'Mail Initech', NULL)",
			"INSERT INTO OutgoingMailServer (SERVERID, SERVERNAME, PORTID) VALUES (6101, 'smtp.initech.test', 1)",
			"INSERT INTO OutgoingMailAliases (SERVERID, EMAILADDRESS) VALUES (6101, 'desk@initech.test')",
			"INSERT INTO OutgoingMailAccountMapping (SERVERID, ACCOUNTID) VALUES (6101, 6103)");
	}

	static ActionServlet servlet = new ActionServlet();

	/**
	 * These hold the last run's objects, so tests can inspect forwards, attributes and written
	 * content after run returns.
	 */
	static MockHttpServletRequest request;

	static MockHttpServletResponse response;

	static MSPEMailDefForm run(String... params) throws Exception
	{
		request = new MockHttpServletRequest("POST", "/EMailDef.do");
		request.setServletPath("/EMailDef.do");
		request.setRemoteUser("administrator");
		// Parameters come as name, value pairs; an odd count would read past the end of the array.
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		response = new MockHttpServletResponse();
		servlet.service(request, response);
		// Null when the action stored no emailForm attribute, as for a refused save or the JSON
		// mode.
		return (MSPEMailDefForm) request.getAttribute("emailForm");
	}

	static String[] outgoing(String account, String toEmail, String button)
	{
		// The button argument is sent as a parameter with value Save, so callers choose
		// addEmailSetting or editEmailSetting. Both account ids name the same account.
		return new String[]{"persistentAccountId", account, "accountId", account, "mailType", "outgoing", button, "Save", "serverName", "smtp.acme.test",
			"protocol", "smtp", "port", "2525", "toEmail", toEmail, "senderName", "Acme Desk"};
	}

	@Test
	public void savingAccountOutgoingServerMapsItAndStoresSenderName() throws Exception
	{
		assertEquals(6101L, (long) run(outgoing("6101", "desk@acme.test", "addEmailSetting")).getAccountId());
		assertEquals("/WEB-INF/jsp/EMailSettings.jsp", response.getForwardedUrl());
		assertEquals("success", ((JSONObject) request.getAttribute("alert")).get("type"));
		// Expected: the server enabled and mapped to the account, the sender name stored on the
		// account row, and the port stored in MailPortDetails keyed by account.
		assertEquals("smtp.acme.test", sql("SELECT SERVERNAME FROM OutgoingMailServer s JOIN OutgoingMailAccountMapping m ON s.SERVERID = m.SERVERID WHERE m.ACCOUNTID = 6101 AND s.ISENABLED"));
		assertEquals("Acme Desk", sql("SELECT SENDER_NAME FROM AccountDefinition WHERE ORG_ID = 6101"));
		assertEquals(2525L, sql("SELECT PORT FROM MailPortDetails WHERE ACCOUNTID = 6101 AND EMAILTYPE = 'smtp'"));
		assertEquals("desk@acme.test", MSPMailUtilities.getInstance().getEnabledOutgoingJavaMailServer(6101L).getFirstValue("OutgoingMailAliases", "EMAILADDRESS"));
	}

	@Test
	public void savingAnotherKindDisablesTheAccountsOtherServer() throws Exception
	{
		sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (6105, 'Mail Umbrella')");
		run(outgoing("6105", "desk@umbrella.test", "addEmailSetting"));
		// Copying to 20 elements leaves two slots after the 18 outgoing parameters for the
		// outgoingMailOption pair.
		String[] ews = Arrays.copyOf(outgoing("6105", "ews@umbrella.test", "addEmailSetting"), 20);
		ews[18] = "outgoingMailOption";
		ews[19] = "ews";
		assertEquals("ews", run(ews).getOutgoingMailOption());
		// Saving an EWS server is expected to disable, not delete, the account's earlier javamail
		// server.
		assertEquals(false, sql("SELECT s.ISENABLED FROM OutgoingMailServer s JOIN OutgoingMailAccountMapping m ON s.SERVERID = m.SERVERID WHERE m.ACCOUNTID = 6105"));
		assertEquals("ews", MSPMailUtilities.getInstance().getAccBasedSelectedOutgoingServer(6105L));
		assertEquals("ews@umbrella.test", sql("SELECT EMAILADDRESS FROM OutgoingEWSServer s JOIN OutgoingEWSAccountMapping m ON s.ID = m.EWS_SERVER_ID WHERE m.ACCOUNTID = 6105"));
		MSPEMailDefForm form = new MSPEMailDefForm();
		form.setAccountId(6105L);
		assertEquals(6105L, DataAccessUtil.getInstance().get(new MSPEMailDefAction().getOutgoingEWSQuery(form)).getFirstValue("OutgoingEWSAccountMapping", "ACCOUNTID"));
	}

	@Test
	public void incomingServerIsSavedWithoutAnAddress() throws Exception
	{
		// No account or address is sent, yet the incoming server is saved and enabled.
		run("mailType", "incoming", "addEmailSetting", "Save", "serverName", "imap.acme.test", "protocol", "imap", "port", "143");
		assertEquals(1L, sql("SELECT COUNT(*) FROM IncomingMailServer WHERE SERVERNAME = 'imap.acme.test' AND ISENABLED"));
	}

	@Test
	public void supportAddressOfAnotherAccountIsRefused() throws Exception
	{
		// The address differs in case and has spaces around it, but still matches Mail Globex's
		// support address.
		assertNull(run(outgoing("6101", " HELP@globex.test ", "editEmailSetting")));
		assertEquals("/WEB-INF/jsp/EMailSettings.jsp", response.getForwardedUrl());
		assertEquals("[The address is already the support address of the account Mail Globex.]", request.getAttribute("failureMessages").toString());
		assertEquals("true", request.getAttribute("editEmailForm"));
		assertNull(sql("SELECT SERVERID FROM OutgoingMailAliases WHERE EMAILADDRESS LIKE '%globex%'"));
	}

	@Test
	public void resetRemovesTheAccountMappingSoTheGlobalServerIsUsed() throws Exception
	{
		sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (6104, 'Mail Hooli')",
			"INSERT INTO GraphMailServer (ID, EMAILADDRESS) VALUES (6104, 'desk@hooli.test')",
			"INSERT INTO GraphMailServerAccountMapping (GRAPH_MAIL_SERVER_ID, ACCOUNTID) VALUES (6104, 6104)");
		assertEquals("graph", MSPMailUtilities.getInstance().getAccBasedSelectedOutgoingServer(6104L));
		// A successful reset leaves a form whose account id is 0.
		assertEquals(0L, (long) run("persistentAccountId", "6104", "mode", "resetOutgoingEmailConfig", "accountId", "6104").getAccountId());
		assertNull(sql("SELECT ACCOUNTID FROM GraphMailServerAccountMapping WHERE ACCOUNTID = 6104"));
		assertNull(MSPMailUtilities.getInstance().getEnabledOutgoingGraphMailServer(6104L).getFirstRow("GraphMailServer"));
		// The extra table references the mapping row of account 6103's server, so deleting that
		// mapping fails and the reset has to report an error. The table is dropped before the
		// assertions so a failing assertion cannot leave it behind.
		sql("CREATE TABLE MailMappingUse (SERVERID BIGINT REFERENCES OutgoingMailAccountMapping(SERVERID))", "INSERT INTO MailMappingUse VALUES (6101)");
		run("persistentAccountId", "6103", "mode", "resetOutgoingEmailConfig", "accountId", "6103");
		sql("DROP TABLE MailMappingUse");
		assertNull("a failed reset is no success", request.getAttribute("alert"));
		assertTrue(request.getAttribute("failureMessages").toString().contains("An unexpected error occurred. Refer to the server logs for details."));
	}

	@Test
	public void configuredAndNonConfiguredAccountsAsJson() throws Exception
	{
		// In this mode the action writes JSON to the response itself, with no form and no forward.
		assertNull(run("mode", "getConfigAndNonConfigAccounts"));
		assertNull(response.getForwardedUrl());
		JSONObject json = new JSONObject(response.getContentAsString());
		JSONObject initech = null;
		for (Object account : json.getJSONArray("configured")) {
			initech = ((JSONObject) account).getLong("id") == 6103 ? (JSONObject) account : initech;
		}
		assertEquals("javamail", initech.getString("outgoingMailOption"));
		assertTrue(json.getJSONArray("nonConfigured").toString().contains("\"name\":\"Mail Globex\""));
		assertEquals("application/json;charset=UTF-8", response.getContentType());
	}
}
