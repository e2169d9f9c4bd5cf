/*
 * Sends requests to SamlAction.do through a real ActionServlet with mock requests to check SAML
 * settings: access by role, the excluded accounts, adding, validating and deleting service
 * providers, hiding the login form and error replies. run builds a request for a role and HTTP
 * method with name and value pairs, services it and keeps the request and response in static
 * fields, so tests can read forwards, status and attributes afterwards. post and get fix the role
 * to SDAdmin; the servlet is initialised once against src/main/webapp and the three accounts are
 * shared.
 */
package com.calvodex.servicedesk.authentication.saml.action;

import static com.calvodex.sdpod.v3api.V3APITestUtil.sql;
import static org.junit.Assert.*;

import com.calvodex.servicedesk.authentication.saml.util.MSPSamlUtil;
import com.calvodex.servicedesk.mvc.ActionServlet;
import org.json.JSONObject;
import org.junit.*;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.*;

public class MSPSamlActionTest
{
	/**
	 * One servlet instance serves every call in the class; init must run before service, which the
	 * class setup does.
	 */
	static ActionServlet servlet = new ActionServlet();

	/**
	 * Reassigned by every run, so it always describes the latest call.
	 */
	static MockHttpServletRequest request;

	static MockHttpServletResponse response;

	@BeforeClass
	public static void data() throws Exception
	{
		servlet.init(new MockServletConfig(new MockServletContext("src/main/webapp", new FileSystemResourceLoader())));
		sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (7101, 'Saml Acme'), (7102, 'Saml Globex'), (7103, 'Saml Initech')");
	}

	static JSONObject run(String role, String httpMethod, String... params) throws Exception
	{
		request = new MockHttpServletRequest(httpMethod, "/SamlAction.do");
		request.setServletPath("/SamlAction.do");
		request.setRemoteUser("administrator");
		request.addUserRole(role);
		// params is read as name and value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		response = new MockHttpServletResponse();
		servlet.service(request, response);
		// An empty body, as with a forward or a refusal, yields null instead of a parse error.
		return response.getContentAsString().isEmpty() ? null : new JSONObject(response.getContentAsString());
	}

	static JSONObject post(String... params) throws Exception
	{
		return run("SDAdmin", "POST", params);
	}

	static JSONObject get(String method) throws Exception
	{
		return run("SDAdmin", "GET", "method", method);
	}

	@Test
	public void onlySDAdminReachesTheSettingsPage() throws Exception
	{
		// Without a method parameter an SDAdmin GET writes no body and forwards to the settings
		// JSP.
		assertNull(run("SDAdmin", "GET"));
		assertEquals("/WEB-INF/jsp/SamlSettings.jsp", response.getForwardedUrl());
		// Any other role gets 403 and an error message attribute.
		assertNull(run("CreateRequests", "GET", "method", "isGlobalSAMLEnabled"));
		assertEquals(403, response.getStatus());
		assertEquals("You are not authorised to view this page.", request.getAttribute("ErrorMsg"));
	}

	@Test
	public void excludedAccountsAreReplacedInOneTransaction() throws Exception
	{
		assertEquals("success", post("method", "excludeAccounts", "accounts", "[7101, 7102]").get("status"));
		// The entry "x" makes the replacement fail, and the earlier list 7101 and 7102 must still
		// be in place afterwards, so the whole list is swapped in one transaction.
		assertEquals("no account 0", "failure", post("method", "excludeAccounts", "accounts", "[7103, \"x\"]").get("status"));
		assertEquals("rolled back", "[{\"name\":\"Saml Acme\",\"id\":7101},{\"name\":\"Saml Globex\",\"id\":7102}]", get("excludeAccounts").getJSONArray("accounts").toString());
		// An empty list clears the exclusions and leaves no excluded accounts for other tests.
		post("method", "excludeAccounts", "accounts", "[]");
		assertTrue(MSPSamlUtil.getInstance().getExcludedAccounts().isEmpty());
	}

	@Test
	public void serviceProviderIsAddedWithItsAccountsValidatedAndDeleted() throws Exception
	{
		// The new provider's id is kept as a string, both to compare with the mapping row and to
		// pass as a parameter.
		String spId = "" + post("method", "addSP", "name", "Okta", "entity_id", "urn:okta", "accounts", "[7101]").getLong("id");
		assertEquals(spId, "" + sql("SELECT SPID FROM AccountSPMapping WHERE ACCOUNTID = 7101"));
		assertTrue(get("isGlobalSAMLEnabled").getBoolean("SamlStatus"));
		// An account mapped to a provider is no longer among the default accounts.
		assertFalse(get("getDefaultAccounts").toString().contains("Saml Acme"));
		assertEquals("https://desk.test/acs", post("method", "setAcsUrl", "id", spId, "acs_url", "https://desk.test/acs").getJSONObject("samlsp").get("acs_url"));
		// 7101 already uses this provider, so validating without an id reports it first; passing
		// the provider's own id makes the same account valid.
		JSONObject invalid = post("method", "validateAccounts", "accounts", "[7101, 7102, 7999]").getJSONArray("result").getJSONObject(0);
		assertEquals("The account Saml Acme already uses the SAML configuration Okta.", invalid.get("message"));
		assertEquals(0, post("method", "validateAccounts", "id", spId, "accounts", "[7101]").getJSONArray("result").length());
		assertEquals("success", post("method", "delete", "id", spId).get("status"));
		assertNull(sql("SELECT SPID FROM AccountSPMapping WHERE ACCOUNTID = 7101"));
		// After deletion the global flag must match whether any enabled provider remains, computed
		// directly from SAMLSP.
		assertEquals("SAML stays on only while an enabled configuration is left", sql("SELECT COUNT(*) > 0 FROM SAMLSP WHERE ENABLED"), get("isGlobalSAMLEnabled").getBoolean("SamlStatus"));
	}

	@Test
	public void loginFormIsHiddenWithAWarningWhileSamlIsOff() throws Exception
	{
		// Deleting the SAML settings leaves SAML off, so hiding the form adds a saml_disabled info
		// message; turning it off adds none.
		sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'SAML'");
		JSONObject hidden = post("method", "setHideLoginForm", "value", "enable");
		assertEquals("The login form is hidden on the login page.", hidden.get("message"));
		assertTrue(hidden.getJSONObject("infoMessages").has("saml_disabled"));
		assertFalse(post("method", "setHideLoginForm", "value", "off").has("infoMessages"));
	}

	@Test
	public void errorsAnswerWithAFailureMessage() throws Exception
	{
		// A missing id, a missing provider for the ACS URL and an unknown account each get a
		// failure message, and the failed add leaves no SAMLSP row.
		assertEquals("Id can not be null", post("method", "delete").get("message"));
		assertEquals("Internal error.", post("method", "setAcsUrl", "acs_url", "https://x").get("message"));
		assertEquals("The SAML configuration could not be added. Refer to the server logs for details.", post("method", "addSP", "name", "Bad", "accounts", "[7999]").get("message"));
		assertEquals("rolled back", 0L, sql("SELECT COUNT(*) FROM SAMLSP WHERE NAME = 'Bad'"));
		// A missing name is not caught by the action and reaches the caller as a ServletException
		// whose cause holds the message.
		assertEquals("Name should not be null", assertThrows(javax.servlet.ServletException.class, () -> post("method", "addSP")).getCause().getMessage());
	}
}
