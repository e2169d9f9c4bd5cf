package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.common.MSPMailUtilities;
import com.adventnet.servicedesk.setup.form.MSPEMailDefForm;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class MSPEMailDefActionTest
{
	static Object sql(String... statements) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			for (String s : statements) {
				if (st.execute(s)) {
					ResultSet rs = st.getResultSet();
					return rs.next() ? rs.getObject(1) : null;
				}
			}
		}
		return null;
	}

	@BeforeClass
	public static void data() throws Exception
	{
		sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, SUPPORT_EMAIL) VALUES (6101, 'Mail Acme', NULL), (6102, 'Mail Globex', 'help@globex.test'), (6103, 'Mail Initech', NULL)",
			"INSERT INTO OutgoingMailServer (SERVERID, SERVERNAME, PORTID) VALUES (6101, 'smtp.initech.test', 1)",
			"INSERT INTO OutgoingMailAliases (SERVERID, EMAILADDRESS) VALUES (6101, 'desk@initech.test')",
			"INSERT INTO OutgoingMailAccountMapping (SERVERID, ACCOUNTID) VALUES (6101, 6103)");
	}

	static MockHttpServletRequest request;

	static MockHttpServletResponse response;

	static ActionForward run(String account, MSPEMailDefForm form, String... params) throws Exception
	{
		request = new MockHttpServletRequest();
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		HashMap scope = new HashMap();
		scope.put("1", account);
		MSPThreadLocal.set(scope);
		HashMap forwards = new HashMap();
		forwards.put("emailPage", new ActionForward("emailPage", "/WEB-INF/jsp/EMailSettings.jsp"));
		response = new MockHttpServletResponse();
		ActionForward forward = new MSPEMailDefAction().execute(new ActionMapping("/EMailDef", MSPEMailDefAction.class.getName(), MSPEMailDefForm.class.getName(), forwards), form, request, response);
		MSPThreadLocal.remove();
		return forward;
	}

	static MSPEMailDefForm outgoing(long account, String toEmail)
	{
		MSPEMailDefForm form = new MSPEMailDefForm();
		form.setMailType("outgoing");
		form.setAccountId(account);
		form.setAddEmailSetting("Save");
		form.setServerName("smtp.acme.test");
		form.setProtocol("smtp");
		form.setPort(2525L);
		form.setToEmail(toEmail);
		form.setSenderName("Acme Desk");
		return form;
	}

	@Test
	public void savingAccountOutgoingServerMapsItAndStoresSenderName() throws Exception
	{
		assertEquals("emailPage", run("6101", outgoing(6101, "desk@acme.test"), "accountId", "6101", "mailType", "outgoing").getName());
		assertEquals("smtp.acme.test", sql("SELECT SERVERNAME FROM OutgoingMailServer s JOIN OutgoingMailAccountMapping m ON s.SERVERID = m.SERVERID WHERE m.ACCOUNTID = 6101 AND s.ISENABLED"));
		assertEquals("Acme Desk", sql("SELECT SENDER_NAME FROM AccountDefinition WHERE ORG_ID = 6101"));
		assertEquals(2525L, sql("SELECT PORT FROM MailPortDetails WHERE ACCOUNTID = 6101 AND EMAILTYPE = 'smtp'"));
		assertEquals("desk@acme.test", MSPMailUtilities.getInstance().getEnabledOutgoingJavaMailServer(6101L).getFirstValue("OutgoingMailAliases", "EMAILADDRESS"));
	}

	@Test
	public void supportAddressOfAnotherAccountIsRefused() throws Exception
	{
		MSPEMailDefForm form = outgoing(6101, " HELP@globex.test ");
		form.setAddEmailSetting(null);
		form.setEditEmailSetting("Save");
		assertEquals("emailPage", run("6101", form, "accountId", "6101", "mailType", "outgoing").getName());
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
		MSPEMailDefForm form = new MSPEMailDefForm();
		assertEquals("emailPage", run("6104", form, "mode", "resetOutgoingEmailConfig", "accountId", "6104").getName());
		assertEquals(0L, (long) form.getAccountId());
		assertNull(sql("SELECT ACCOUNTID FROM GraphMailServerAccountMapping WHERE ACCOUNTID = 6104"));
		assertNull(MSPMailUtilities.getInstance().getEnabledOutgoingGraphMailServer(6104L).getFirstRow("GraphMailServer"));
	}

	@Test
	public void configuredAndNonConfiguredAccountsAsJson() throws Exception
	{
		assertNull(run("0", new MSPEMailDefForm(), "mode", "getConfigAndNonConfigAccounts"));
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
