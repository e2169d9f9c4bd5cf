/*
 * Tests that Azure AD sync and one-time import put a domain's users into the account the domain is
 * mapped to, and that portal-technician input is trimmed to MSP-side values. The class fixture is
 * inserted once and shared by all tests. MSPThreadLocal key "1" holds the current account scope,
 * and the first test checks that this scope is switched during a sync and put back afterwards.
 */
package com.calvodex.servicedesk.azure;

import static com.calvodex.sdpod.v3api.V3APITestUtil.sql;
import static com.calvodex.sdpod.v3api.V3APITestUtil.query;
import static org.junit.Assert.*;

import com.adventnet.servicedesk.utils.MSPThreadLocal;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;

public class MSPAzureADSyncUtilTest
{
	@BeforeClass
	public static void data() throws Exception
	{
		// Domain 7401 maps to account 7401, and domain 7402 has no mapping. Departments 7401 and
		// 7403 are on site 1, while 7402 is on the Acme site 7401. Users 7401 and 7402 are portal
		// technicians and 7403 is not.
		sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (7401, 'Azure Acme')",
			"INSERT INTO AzureDomain VALUES (7401, 'acme.onmicrosoft.com'), (7402, 'free.onmicrosoft.com')",
			"INSERT INTO AzureDomainAccountMapping VALUES (7401, 7401)",
			"INSERT INTO SDOrganization VALUES (7401, 'Acme Site')", "INSERT INTO SiteDefinition (SITEID) VALUES (7401)",
			"INSERT INTO AccountSiteMapping VALUES (7401, 7401)",
			"INSERT INTO DepartmentDefinition VALUES (7401, 'MSP Desk', 1), (7402, 'Acme Desk', 7401), (7403, 'MSP Ops', 1)",
			"INSERT INTO AaaUser VALUES (7401, 'portal tech'), (7402, 'other tech'), (7403, 'requester')",
			"INSERT INTO PortalTechnicians (USERID) VALUES (7401), (7402)",
			"INSERT INTO RequesterAccountMapping VALUES (7401, 1, 7403)");
	}

	/**
	 * The LEFT JOIN gives a login with no RequesterAccountMapping row a null account instead of no
	 * row at all, and the unmapped-domain assertion depends on that null.
	 */
	static Object accountOf(String loginName) throws Exception
	{
		return query("SELECT r.ACCOUNTID FROM AaaLogin l LEFT JOIN RequesterAccountMapping r ON r.USERID = l.USER_ID WHERE l.NAME = ?", loginName);
	}

	@Test
	public void syncRunsInTheDomainsAccountAndCreatesItsUsersThere() throws Exception
	{
		// Map.of is immutable, so it is copied into a HashMap to keep later puts on the
		// thread-local map from throwing. The scope starts at "0".
		MSPThreadLocal.set(new HashMap(Map.of("1", "0")));
		List seen = new ArrayList();
		// This anonymous subclass records the scope each per-user API call runs under, then
		// carries on with the real processing.
		new MSPAzureADSyncUtil() {
			@Override
			protected HashMap<String, String> processUserDataAndInvokeAPI(JSONObject user, HashMap<String, String> fields, String domain, Long id, ArrayList<String> sdpFields) throws Exception
			{
				seen.add(MSPThreadLocal.get().get("1"));
				return super.processUserDataAndInvokeAPI(user, fields, domain, id, sdpFields);
			}
		}.initialize("acme.onmicrosoft.com", 7401L, true);
		// Both processed users saw 7401, so the scope was the domain's account for the whole run.
		// The next line shows it went back to "0" afterwards.
		assertEquals("[7401, 7401]", seen.toString());
		assertEquals("0", MSPThreadLocal.get().get("1"));
		assertEquals(7401L, accountOf("ann@acme.test"));
		new MSPAzureADSyncUtil().initialize("free.onmicrosoft.com", 7402L, true);
		assertNull("an unmapped domain's users get no account", accountOf("fay@free.test"));
	}

	@Test
	public void oneTimeImportTakesTheNamedUsersIntoTheDomainsAccount() throws Exception
	{
		// The user is named in upper case here but looked up below as the lower-case login.
		assertEquals(1, MSPUserSyncUtil.getInstance().azureOneTimeImport(7401L, "BOB@acme.test").getJSONArray("users").length());
		assertEquals(7401L, accountOf("bob@acme.test"));
	}

	@Test
	public void inputOfPortalTechniciansKeepsOnlyMSPDepartmentsAndPortalManagers() throws Exception
	{
		String input = "{department: {id: %d}, reporting_to: {id: %d}}";
		JSONObject kept = new JSONObject(String.format(input, 7401, 7402));
		// Department 7401 is on site 1 and manager 7402 is a portal technician, so user 7401 keeps
		// both. A copy is passed so that any change the method makes cannot alter the expected
		// object.
		assertTrue(MSPUserSyncUtil.getInstance().handleInputDataForMSP(new JSONObject(kept.toString()), 7401L).similar(kept));
		// The Acme-site department 7402 and the non-technician manager 7403 are both removed,
		// which leaves an empty object.
		assertEquals("{}", MSPUserSyncUtil.getInstance().handleInputDataForMSP(new JSONObject(String.format(input, 7402, 7403)), 7401L).toString());
		// For user 7403, who is not a portal technician, both keys survive.
		assertEquals(2, MSPUserSyncUtil.getInstance().handleInputDataForMSP(new JSONObject(String.format(input, 7402, 7403)), 7403L).length());
	}
}
