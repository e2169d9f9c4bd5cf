package com.calvodex.servicedesk.authentication.saml.action;

import static org.junit.Assert.*;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.authentication.saml.util.MSPSamlUtil;
import com.calvodex.servicedesk.mvc.ActionServlet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletException;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

public class MSPSamlActionTest
{
	public static Object sql(String... statements) throws Exception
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
		servlet.init(new MockServletConfig(new MockServletContext("src/main/webapp", new FileSystemResourceLoader())));
		sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (7101, 'Saml Acme'), (7102, 'Saml Globex'), (7103, 'Saml Initech')");
	}

	static ActionServlet servlet = new ActionServlet();

	static MockHttpServletRequest request;

	static MockHttpServletResponse response;

	static JSONObject run(String httpMethod, String... params) throws Exception
	{
		request = new MockHttpServletRequest(httpMethod, "/SamlAction.do");
		request.setServletPath("/SamlAction.do");
		request.setRemoteUser("administrator");
		request.addUserRole("SDAdmin");
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response.getContentAsString().isEmpty() ? null : new JSONObject(response.getContentAsString());
	}

	@Test
	public void onlySDAdminReachesTheSettingsPage() throws Exception
	{
		assertNull(run("GET"));
		assertEquals("/WEB-INF/jsp/SamlSettings.jsp", response.getForwardedUrl());
		assertTrue(request.getAttribute("serviceProviders") instanceof java.util.List);
		request = new MockHttpServletRequest("GET", "/SamlAction.do");
		request.setServletPath("/SamlAction.do");
		request.addParameter("method", "isGlobalSAMLEnabled");
		response = new MockHttpServletResponse();
		servlet.service(request, response);
		assertEquals(403, response.getStatus());
		assertEquals("You are not authorised to view this page.", request.getAttribute("ErrorMsg"));
	}

	@Test
	public void excludedAccountsAreReplacedInOneTransaction() throws Exception
	{
		assertEquals("success", run("POST", "method", "excludeAccounts", "accounts", "[7101, 7102]").get("status"));
		assertEquals(2, run("GET", "method", "excludeAccounts").getJSONArray("accounts").length());
		try {
			run("POST", "method", "excludeAccounts", "accounts", "[7103, \"x\"]");
			fail("account 0 does not exist");
		} catch (Exception e) {
			assertEquals("the delete was rolled back", 2, MSPSamlUtil.getInstance().getExcludedAccounts().size());
		}
		run("POST", "method", "excludeAccounts", "accounts", "[7103]");
		assertEquals("Saml Initech", run("GET", "method", "excludeAccounts").getJSONArray("accounts").getJSONObject(0).get("name"));
		run("POST", "method", "excludeAccounts", "accounts", "[]");
		assertTrue(MSPSamlUtil.getInstance().getExcludedAccounts().isEmpty());
	}

	@Test
	public void serviceProviderIsAddedWithItsAccountsValidatedAndDeleted() throws Exception
	{
		JSONObject added = run("POST", "method", "addSP", "name", "Okta", "entity_id", "urn:okta", "accounts", "[7101]");
		assertEquals("success", added.get("status"));
		long spId = added.getLong("id");
		assertEquals(spId, ((Number) sql("SELECT SPID FROM AccountSPMapping WHERE ACCOUNTID = 7101")).longValue());
		assertTrue(run("GET", "method", "isGlobalSAMLEnabled").getBoolean("SamlStatus"));
		JSONObject defaults = run("GET", "method", "getDefaultAccounts");
		assertFalse(defaults.getJSONArray("accounts").toString().contains("Saml Acme"));

		JSONObject validated = run("POST", "method", "validateAccounts", "accounts", "[7101, 7102, 7999]");
		assertEquals(2, validated.getJSONArray("result").length());
		assertEquals("The account Saml Acme already uses the SAML configuration Okta.", validated.getJSONArray("result").getJSONObject(0).get("message"));
		assertEquals(0, run("POST", "method", "validateAccounts", "id", "" + spId, "accounts", "[7101]").getJSONArray("result").length());

		JSONObject acs = run("POST", "method", "setAcsUrl", "id", "" + spId, "acs_url", "https://desk.test/acs");
		assertEquals("https://desk.test/acs", acs.getJSONObject("samlsp").get("acs_url"));

		assertEquals("success", run("POST", "method", "delete", "id", "" + spId).get("status"));
		assertNull(sql("SELECT SPID FROM AccountSPMapping WHERE ACCOUNTID = 7101"));
		boolean othersEnabled = ((Number) sql("SELECT COUNT(*) FROM SAMLSP WHERE ENABLED")).intValue() > 0;
		assertEquals("SAML stays on only while an enabled configuration is left", othersEnabled, run("GET", "method", "isGlobalSAMLEnabled").getBoolean("SamlStatus"));
	}

	@Test
	public void loginFormIsHiddenWithAWarningWhileSamlIsOff() throws Exception
	{
		sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'SAML'");
		JSONObject hidden = run("POST", "method", "setHideLoginForm", "value", "enable");
		assertEquals("The login form is hidden on the login page.", hidden.get("message"));
		assertTrue(hidden.getJSONObject("infoMessages").has("saml_disabled"));
		assertFalse(run("POST", "method", "setHideLoginForm", "value", "off").has("infoMessages"));
	}

	@Test
	public void errorsAnswerWithAFailureMessage() throws Exception
	{
		assertEquals("Id can not be null", run("POST", "method", "delete").get("message"));
		assertEquals("Internal error.", run("POST", "method", "setAcsUrl", "acs_url", "https://x").get("message"));
		assertEquals("The SAML configuration could not be added. Refer to the server logs for details.", run("POST", "method", "addSP", "name", "Bad", "accounts", "[7999]").get("message"));
		assertEquals("the body catches the failure, so the row stays", 1L, ((Number) sql("SELECT COUNT(*) FROM SAMLSP WHERE NAME = 'Bad'")).longValue());
		sql("DELETE FROM SAMLSP WHERE NAME = 'Bad'");
		try {
			run("POST", "method", "addSP");
			fail();
		} catch (ServletException e) {
			assertEquals("Name should not be null", e.getCause().getMessage());
		}
	}
}
