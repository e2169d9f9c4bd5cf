/*
 * Checks how request automation is scoped to accounts: which trigger rules apply to a site, which
 * custom menus are listed and for which account, and what the rule edit form offers. The shared
 * singleton caches trigger rules, so one test compares object identity to show a cache hit and
 * then adds a mapping to show the next lookup sees it. Data are inserted once: two accounts with a
 * site each, rules for one account, for all accounts and for another module, two extra roles, and
 * three menus.
 */
package com.calvodex.servicedesk.actionplugin.workorder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

public class MSPRequestActionExecutionUtilTest
{
	/**
	 * Shared singleton whose rule cache lives longer than any single test.
	 */
	private static MSPRequestActionExecutionUtil util = MSPRequestActionExecutionUtil.getInstance();

	@BeforeClass
	public static void makeData() throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.execute("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (9601, 'Auto A'), (9602, 'Auto B')");
			st.execute("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (9611, 'North'), (9612, 'South')");
			st.execute("INSERT INTO SiteDefinition (SITEID) VALUES (9611), (9612)");
			st.execute("INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (9611, 9601), (9612, 9602)");
			// 9621 and 9623 are limited to one account each through Rule_ActionsAccountMapping,
			// while 9622 and 9624 apply to all accounts; 9624 belongs to the Change module, so
			// Request lookups must skip it. 9621 also gets a criteria row for the edit-form test.
			st.execute("INSERT INTO RuleDefinition (RULEID, RULENAME, MODULE, ALL_ACCOUNTS) VALUES (9621, 'Own A', 'Request', FALSE), (9622, 'All', 'Request', TRUE), (9623, 'Own B', 'Request', FALSE), (9624, 'Change', 'Change', TRUE)");
			st.execute("INSERT INTO Rule_ActionsAccountMapping (RULE_ID, ACCOUNTID) VALUES (9621, 9601), (9623, 9602)");
			st.execute("INSERT INTO RuleCriteria (RULEID, CRITERIAID, CRITERIAVALUE) VALUES (9621, 201, '2,3')");
			// These two roles must stay out of the role list in the edit form.
			st.execute("INSERT INTO AaaRole (NAME) VALUES ('SDAccountManager'), ('SDGuest')");
			// 9631 and 9632 share service 9641 and only 9631 is tied to an account; 9633 has no
			// service and action type DC and must be missing from the menu details.
			st.execute("INSERT INTO MenuAction (MENUID, MENUNAME, MODULE, SERVICEID, ACTIONTYPE) VALUES (9631, 'A menu', 'Request', 9641, 'CustomFunction'), (9632, 'Free', 'Request', 9641, 'CustomFunction'), (9633, 'Remote', 'Request', NULL, 'DC')");
			st.execute("INSERT INTO MenuActionAccountMapping (MENUID, ACCOUNTID) VALUES (9631, 9601)");
		}
	}

	/**
	 * Collects RULEID values from the RuleDefinition rows in row order, as raw objects that the
	 * tests compare with Long values.
	 */
	private static List ruleIds(DataObject rules)
	{
		List ids = new ArrayList();
		for (Iterator it = rules.getRows("RuleDefinition"); it.hasNext();) {
			ids.add(((Row) it.next()).get("RULEID"));
		}
		return ids;
	}

	@Test
	public void triggersOfTheSiteAccountAreItsOwnAndAllAccountRulesCachedUntilTheyChange() throws Exception
	{
		// Site 9611 belongs to 9601, so its triggers are 9601's own rule plus the all-accounts
		// rule, never 9623 of 9602.
		DataObject rules = util.getActionTriggerDO("Request", 9611L);
		assertTrue(ruleIds(rules).containsAll(List.of(9621L, 9622L)));
		assertFalse(ruleIds(rules).contains(9623L));
		// Even with no site, an all-accounts rule of another module stays out.
		assertFalse(ruleIds(util.getActionTriggerDO("Request", null)).contains(9624L));
		// The second lookup returns the very same DataObject, which shows a cache hit.
		assertSame(rules, util.getActionTriggerDO("Request", 9611L));
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Mapping 9623 to 9601 as well must make the next lookup include it, so the test
			// expects the cached result to be replaced after the change.
			st.execute("INSERT INTO Rule_ActionsAccountMapping (RULE_ID, ACCOUNTID) VALUES (9623, 9601)");
		}
		assertTrue(ruleIds(util.getActionTriggerDO("Request", 9611L)).contains(9623L));
	}

	@Test
	public void menusCarryTheirAccountAndAServiceMenuIsOnlyForItsAccount() throws Exception
	{
		HashMap scope = new HashMap();
		scope.put("1", "9602");
		// Scope 9602 is set to show that listing all menus returns menus of every account and
		// leaves the scope as it was; it is removed before the later checks.
		MSPThreadLocal.set(scope);
		JSONObject menus = util.getAllMenuDetails();
		assertEquals("9602", MSPThreadLocal.get().get("1"));
		MSPThreadLocal.remove();
		assertEquals(9601L, menus.getJSONObject("9631").getLong("accountid"));
		assertFalse(menus.getJSONObject("9632").has("accountid"));
		assertFalse(menus.has("9633"));
		// For 9602, service 9641 offers only the unmapped menu 9632; for 9601 it also offers 9631.
		assertEquals(1, util.getMenusOfService(9641L, 9602L).length());
		assertEquals(2, util.getMenusOfService(9641L, 9601L).length());
	}

	@Test
	public void editObjectListsAccountsRolesSitesAndApprovalStatusValues() throws Exception
	{
		MockHttpServletRequest request = new MockHttpServletRequest();
		// action_id selects rule 9621, so the form lists only its account 9601 with its name.
		request.addParameter("action_id", "9621");
		JSONObject editObj = util.getAutoActionEditObj(request);
		assertTrue(new JSONArray("[{\"id\":9601,\"name\":\"Auto A\"}]").similar(editObj.getJSONArray("accounts")));
		String roles = editObj.getJSONArray("roles").toString();
		assertTrue(roles.contains("SDAdmin"));
		assertFalse(roles.contains("SDAccountManager") || roles.contains("SDGuest"));
		// Sites are labelled with the site name followed by the account name in brackets.
		assertTrue(editObj.getJSONArray("sites").toList().contains("North [ Auto A ]"));
		// The first criterion of 9621 must offer exactly Approved and Denied as display values.
		assertEquals(new JSONArray(List.of("Approved", "Denied")).toString(), editObj.getJSONArray("criteria").getJSONObject(0).getJSONArray("display_values").toString());
	}
}
