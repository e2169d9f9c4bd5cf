/*
 * Runs each account convenience operation on its own rows: reads, updates, DC mapping lookups,
 * merging, switching the MSP account and archiving. Calls through the servlet use call, with the
 * WEB header pair for web-only operations; the rest build an APIRequest with request, invoke the
 * singleton and read the reply through run. The inactive and active toggle and the archive of
 * 19100 touch the account the read test checks, so results can depend on the order the tests run.
 */
package com.calvodex.sdpod.v3api.utils.account;

import static com.calvodex.sdpod.v3api.V3APITestUtil.call;
import static com.calvodex.sdpod.v3api.V3APITestUtil.ids;
import static com.calvodex.sdpod.v3api.V3APITestUtil.sql;
import static com.calvodex.sdpod.v3api.utils.account.AccountConvenienceRulesTest.WEB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each account operation on its own data: accounts 19100 "ACO Main", 19200 "ACO Target" and 19300 "ACO Merged" with their sites,
 * technicians, a requester, a request and an asset (of 19300), a contract, a sold product, a solution and a notification
 * rule. Operations behind the licence check are called on AccountConvenienceOpUtil directly.
 */
public class AccountConvenienceOpTest {
	/**
	 * Shared singleton for direct calls, which skip the servlet's checks.
	 */
	static final AccountConvenienceOpUtil UTIL = AccountConvenienceOpUtil.getInstance();

	/**
	 * Account 19300 holds a site, a second technician 19003, requester 19002, an asset and a
	 * request, so merging it into 19200 has every kind of mapping to move. Technician 19001 is on
	 * all three accounts and must appear only once after the merge. The contract and sold product
	 * belong to 19100, while the solution and the notification rule start unassigned.
	 */
	@BeforeClass
	public static void data() throws Exception {
		sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (19101, 'ACO Main Site'), (19201, 'ACO Target Site'), (19301, 'ACO Merged Site')", "INSERT INTO SiteDefinition (SITEID) VALUES (19101), (19201), (19301)",
				"INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (19100, 'ACO Main'), (19200, 'ACO Target'), (19300, 'ACO Merged')",
				"INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (19101, 19100), (19201, 19200), (19301, 19300)",
				"INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (19001, 'ACO Tech'), (19002, 'ACO Requester'), (19003, 'ACO Second Tech')",
				"INSERT INTO TechnicianAccountMapping (USERID, ACCOUNTID) VALUES (19001, 19100), (19001, 19200), (19001, 19300), (19003, 19300)",
				"INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (19002, 19300)",
				"INSERT INTO AccountContract (CONTRACTID, CONTRACTNAME, ACCOUNTID) VALUES (19401, 'ACO Support', 19100)",
				"INSERT INTO SoldProduct (PRODUCTID, PRODUCTNAME, ACCOUNTID) VALUES (19402, 'ACO Router', 19100)",
				"INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (19701, 'ACO PC')", "INSERT INTO ResourceAccountMapping (RESOURCEID, ACCOUNTID) VALUES (19701, 19300)",
				"INSERT INTO WorkOrder (WORKORDERID, ACCOUNTID) VALUES (19702, 19300)", "INSERT INTO Solution (SOLUTIONID, TITLE) VALUES (19501, 'ACO VPN fix')", "INSERT INTO NotificationRule (NOTIFICATIONID, NAME) VALUES (19601, 'ACO New request')");
	}

	/**
	 * Renders any operation's result as the JSON a GET would answer with, so direct calls can be
	 * read like API replies.
	 */
	static JSONObject run(APIResult result) {
		return result.er.getResultJSON(EntityOperation.GET);
	}

	/**
	 * Builds a request for the given account as user 2, passing the account to InputData as well;
	 * a null account serves operations that act on no single account.
	 */
	static APIRequest request(Long accountId, String input) {
		APIRequest apiRequest = new APIRequest();
		apiRequest.entityId = accountId;
		apiRequest.userId = 2L;
		apiRequest.inputData = new InputData(new JSONObject(input), null, accountId);
		return apiRequest;
	}

	@Test
	public void readOperations() throws Exception {
		assertEquals("[19001]", ids(call("administrator", "GET", "/accounts/19100/get_technicians", null).getJSONArray("technicians")));
		assertEquals("[19401]", ids(call("administrator", "GET", "/accounts/19100/accountcontracts", null).getJSONArray("contracts")));
		assertEquals("[19101]", ids(call("administrator", "GET", "/accounts/19100/get_sites", null).getJSONArray("sites")));
		for (String operation : new String[]{"info", "get_conffields"}) {
			JSONObject account = call("administrator", "GET", "/accounts/19100/" + operation, null).getJSONObject("account");
			assertEquals("ACO Main", account.getString("org_name"));
			assertTrue(account.getBoolean("isactive"));
		}
		// get_all_accounts and get_account_config_for_ui answer only web clients, so they are sent
		// with the WEB header.
		assertTrue(ids(call("administrator", "GET", "/accounts/get_all_accounts", null, WEB).getJSONArray("accounts")).contains("19100"));
		JSONObject config = call("administrator", "GET", "/accounts/get_account_config_for_ui", null, WEB).getJSONObject("account_config");
		// With no account selected, the config names organisation 1 and reports selected_account
		// as 0.
		assertEquals(1, config.getJSONObject("msp_organization").getLong("id"));
		assertTrue(ids(config.getJSONArray("accounts")).contains("19100"));
		assertEquals(0, config.getLong("selected_account"));
		assertEquals("[19402]", ids(run(UTIL.getAllSoldProductsForAccount(request(19100L, "{}"))).getJSONArray("sold_products")));
	}

	@Test
	public void updateOperations() throws Exception {
		JSONObject account = call("administrator", "PUT", "/accounts/19100/update_login_web_url", "{\"account\":{\"login_web_url\":\"https://aco.example.com\"}}").getJSONObject("account");
		assertEquals("https://aco.example.com", account.getString("login_web_url"));
		// Assigning returns the assigned list, so the reply must hold exactly the id sent.
		assertEquals("[19501]", ids(call("administrator", "PUT", "/accounts/19100/_assign_solutions_to_account", "{\"ids\":[19501]}", WEB).getJSONArray("solutions")));
		assertEquals("[19601]", ids(run(UTIL.assignNotificationsToAccount(request(19100L, "{\"ids\":[19601]}"))).getJSONArray("notifications")));
		// Inactive is set before active, so 19100 ends active, as the read test expects.
		assertFalse(run(UTIL.markAccountAsInActiveOperation(request(19100L, "{}"))).getJSONObject("account").getBoolean("isactive"));
		assertTrue(run(UTIL.markAccountAsActiveOperation(request(19100L, "{}"))).getJSONObject("account").getBoolean("isactive"));
	}

	@Test
	public void dcArchiveMergeAndMSPAccount() throws Exception {
		// DC customer 503 is mapped to 19100 only while both unmapped lists are read; the row is
		// removed before any assertion, so a failing check cannot leave it behind.
		sql("INSERT INTO DCAssociation (CUSTOMERID, ACCOUNTID) VALUES (503, 19100)");
		String unmappedAccounts = ids(run(UTIL.getAllDCUnmappedAccounts(request(null, "{}"))).getJSONArray("accounts"));
		String unmappedCustomers = ids(run(UTIL.getAllDCUnmappedCustomers(request(null, "{}"))).getJSONArray("customers"));
		sql("DELETE FROM DCAssociation WHERE CUSTOMERID = 503");
		assertFalse(unmappedAccounts.contains("19100"));
		assertTrue(unmappedAccounts.contains("19300"));
		assertFalse(unmappedCustomers.contains("503"));
		// Once the mapping is gone 503 must be unmapped again, so the list reflects the current
		// rows.
		assertTrue(ids(run(UTIL.getAllDCUnmappedCustomers(request(null, "{}"))).getJSONArray("customers")).contains("503"));

		// Merging 19300 into 19200 keeps the target's name and moves technicians, sites, the
		// requester, the request and the asset to 19200; 19300 has no name afterwards.
		JSONObject merged = call("administrator", "PUT", "/accounts/19200/_merge", "{\"ids\":[19300]}");
		assertEquals("ACO Target", merged.getJSONObject("account").getString("org_name"));
		assertEquals("[19003, 19001]", ids(call("administrator", "GET", "/accounts/19200/get_technicians", null).getJSONArray("technicians")));
		assertEquals("[19301, 19201]", ids(call("administrator", "GET", "/accounts/19200/get_sites", null).getJSONArray("sites")));
		assertEquals(19200L, (long) AccountUtil.getInstance().getRequesterAccount(19002L));
		assertEquals(null, AccountUtil.getInstance().getAccountName(19300L));
		assertEquals(19200L, sql("SELECT ACCOUNTID FROM WorkOrder WHERE WORKORDERID = 19702"));
		assertEquals(19200L, sql("SELECT ACCOUNTID FROM ResourceAccountMapping WHERE RESOURCEID = 19701"));

		// The MSP account is always set back to 1 in finally, because leaving 19100 as the MSP
		// organisation would change what other tests see, such as organisation 1 in the config
		// read.
		try {
			assertTrue(run(UTIL.changeMSPAccount(request(19100L, "{}"))).getJSONObject("account").getBoolean("ismsporg"));
			assertEquals(19100L, (long) AccountUtil.getInstance().getMSPOrganization());
		} finally {
			UTIL.changeMSPAccount(request(1L, "{}"));
		}
		// Archiving 19100 lists it in archived_accounts and deactivates its site 19101;
		// getResultObject returns a Boolean here, unlike the string form of getOneValue.
		assertTrue(ids(run(UTIL.archiveAccounts(request(null, "{\"ids\":[19100]}"))).getJSONArray("archived_accounts")).contains("19100"));
		assertEquals(Boolean.FALSE, DBUtilities.getInstance().getResultObject("SiteDefinition",
				new Criteria(Column.getColumn("SiteDefinition", "SITEID"), 19101L, QueryConstants.EQUAL), "ISACTIVE"));
	}
}
