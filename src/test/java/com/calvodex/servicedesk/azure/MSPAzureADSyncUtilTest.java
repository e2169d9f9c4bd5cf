package com.calvodex.servicedesk.azure;

import static org.junit.Assert.*;

import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.authentication.saml.action.MSPSamlActionTest;
import com.calvodex.servicedesk.azure.graph.AzureGraphClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class MSPAzureADSyncUtilTest
{
	@BeforeClass
	public static void data() throws Exception
	{
		MSPSamlActionTest.sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (7401, 'Azure Acme')",
			"INSERT INTO AzureDomain (DOMAINID, DOMAINNAME) VALUES (7401, 'acme.onmicrosoft.com'), (7402, 'free.onmicrosoft.com')",
			"INSERT INTO AzureDomainAccountMapping (DOMAINID, ACCOUNTID) VALUES (7401, 7401)",
			"INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (7401, 'Acme Site')", "INSERT INTO SiteDefinition (SITEID) VALUES (7401)",
			"INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (7401, 7401)",
			"INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (7401, 'MSP Desk', 1), (7402, 'Acme Desk', 7401), (7403, 'MSP Ops', 1)",
			"INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (7401, 'portal tech'), (7402, 'other tech'), (7403, 'requester')",
			"INSERT INTO PortalTechnicians (USERID) VALUES (7401), (7402)",
			"INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID, DEPTID) VALUES (7401, 1, 7403)");
		AzureGraphClient.addUser(7401L, new JSONObject("{displayName: 'Ann Azure', mail: 'ann@acme.test', userPrincipalName: 'ann@acme.test'}"));
		AzureGraphClient.addUser(7401L, new JSONObject("{displayName: 'Bob Azure', userPrincipalName: 'bob@acme.test'}"));
		AzureGraphClient.addUser(7402L, new JSONObject("{displayName: 'Fay Free', userPrincipalName: 'fay@free.test'}"));
	}

	static Object accountOf(String loginName) throws Exception
	{
		return MSPSamlActionTest.sql("SELECT r.ACCOUNTID FROM AaaLogin l LEFT JOIN RequesterAccountMapping r ON r.USERID = l.USER_ID WHERE l.NAME = '" + loginName + "'");
	}

	@Test
	public void syncRunsInTheDomainsAccountAndCreatesItsUsersThere() throws Exception
	{
		HashMap scope = new HashMap();
		scope.put("1", "0");
		MSPThreadLocal.set(scope);
		ArrayList seen = new ArrayList();
		new MSPAzureADSyncUtil() {
			@Override
			protected HashMap<String, String> processUserDataAndInvokeAPI(JSONObject user, HashMap<String, String> fields, String domain, Long id, ArrayList<String> sdpFields) throws Exception
			{
				seen.add(MSPThreadLocal.get().get("1"));
				return super.processUserDataAndInvokeAPI(user, fields, domain, id, sdpFields);
			}
		}.initialize("acme.onmicrosoft.com", 7401L, true);
		assertEquals("[7401, 7401]", seen.toString());
		assertEquals("0", MSPThreadLocal.get().get("1"));
		assertEquals(7401L, ((Number) accountOf("ann@acme.test")).longValue());
		assertEquals("ann@acme.test", MSPSamlActionTest.sql("SELECT c.EMAILID FROM AaaLogin l JOIN AaaUserContactInfo u ON u.USER_ID = l.USER_ID JOIN AaaContactInfo c ON c.CONTACTINFO_ID = u.CONTACTINFO_ID WHERE l.NAME = 'ann@acme.test'"));
		new MSPAzureADSyncUtil().initialize("free.onmicrosoft.com", 7402L, true);
		assertNull("an unmapped domain's users get no account", accountOf("fay@free.test"));
	}

	@Test
	public void oneTimeImportTakesTheNamedUsersIntoTheDomainsAccount() throws Exception
	{
		MSPThreadLocal.set(new HashMap());
		JSONObject result = MSPUserSyncUtil.getInstance().azureOneTimeImport(7401L, "BOB@acme.test");
		assertEquals(1, result.getJSONArray("users").length());
		assertEquals("Bob Azure", result.getJSONArray("users").getJSONObject(0).get("name"));
		assertEquals(7401L, ((Number) accountOf("bob@acme.test")).longValue());
		assertNull(MSPThreadLocal.get().get("1"));
	}

	@Test
	public void inputOfPortalTechniciansKeepsOnlyMSPDepartmentsAndPortalManagers() throws Exception
	{
		String input = "{department: {id: %d}, reporting_to: {id: %d}}";
		JSONObject kept = MSPUserSyncUtil.getInstance().handleInputDataForMSP(new JSONObject(String.format(input, 7401, 7402)), 7401L);
		assertTrue(kept.similar(new JSONObject(String.format(input, 7401, 7402))));
		JSONObject cleaned = MSPUserSyncUtil.getInstance().handleInputDataForMSP(new JSONObject(String.format(input, 7402, 7403)), 7401L);
		assertEquals("{}", cleaned.toString());
		assertEquals("the current department is dropped too", "{}", MSPUserSyncUtil.getInstance().handleInputDataForMSP(new JSONObject("{department: {id: 7403}}"), 7401L).toString());
		assertEquals(2, MSPUserSyncUtil.getInstance().handleInputDataForMSP(new JSONObject(String.format(input, 7402, 7403)), 7403L).length());
	}
}
