/*
 * Tests MSPServiceCatalogUtil's per-account approval workflows, and how catalog templates,
 * categories and user groups follow accounts and account groups. The class fixture is loaded once.
 * Every test instance sets user 2 with scope "0" in MSPThreadLocal, and @After removes it.
 * Approval stages are given as "Stage<n>Approval" keys. Each maps to an array of approver ids,
 * where a "_orgRoleId" suffix marks an org role instead of a user.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.ListInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class MSPServiceCatalogUtilTest
{
	/**
	 * Set in the constructor, which JUnit runs again for every test.
	 */
	MSPServiceCatalogUtil util;

	@BeforeClass
	public static void data() throws Exception
	{
		// accounts Acme and Globex; requesters Alice (Acme), Bob (Globex), Mia (MSP organisation)
		com.adventnet.servicedesk.workorder.util.BillingTimerUtilTest.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (12101, 'Acme HQ'), (12102, 'Globex HQ')",
			"INSERT INTO SiteDefinition (SITEID) VALUES (12101), (12102)",
			"INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (12101, 'Acme Ltd'), (12102, 'Globex Corp')",
			"INSERT INTO AccountSiteMapping VALUES (12101, 12101), (12102, 12102)",
			"INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (12100, 'MSP Desk', 1), (12101, 'Acme Sales', 12101)",
			"INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (12101, 'Alice'), (12102, 'Bob'), (12103, 'Mia')",
			"INSERT INTO SDUser (USERID) VALUES (12101), (12102), (12103)",
			"INSERT INTO RequesterAccountMapping VALUES (12101, 12101, 12101), (12102, 12102, NULL), (12103, 1, 12100)",
			"INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (12101, 'alice@acme.example')",
			"INSERT INTO AaaUserContactInfo VALUES (12101, 12101)",
			"INSERT INTO OrgRoles (ORGROLEID, ORGROLENAME) VALUES (12101, 'Account Managers'), (12102, 'Department Head')",
			"INSERT INTO ServiceDefinition (SERVICEID, NAME, SORTORDER) VALUES (12101, 'Hardware', 1), (12102, 'Software', 2)",
			// Licence is for Globex's account group only, Laptop and Mouse for every account
			"INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME, PARENT_SERVICE, ISCATALOG) VALUES (12101, 'Laptop', 12101, TRUE), (12102, 'Licence', 12102, TRUE), (12103, 'Mouse', 12101, FALSE)",
			"INSERT INTO AccountGroup (ACCOUNTGROUPID, NAME) VALUES (12101, 'Globex group')",
			"INSERT INTO AccountGroupMapping VALUES (12101, 12102)",
			"INSERT INTO RequestTemplateAccGroupMapping VALUES (12102, 12101)",
			"INSERT INTO UserGroups (ID, NAME) VALUES (12101, 'Acme staff'), (12102, 'Acme managers'), (12103, 'Globex staff')",
			"INSERT INTO UserGroupsAccMapping (USERGROUPID, ACCOUNTID) VALUES (12101, 12101), (12102, 12101), (12103, 12102)",
			"INSERT INTO ServiceUserGroupMapping VALUES (12101, 12102)");
	}

	/**
	 * JUnit builds a new instance per test, so each test starts with user 2 and scope "0".
	 */
	public MSPServiceCatalogUtilTest() throws Exception
	{
		util = MSPServiceCatalogUtil.getInstance();
		HashMap map = new HashMap();
		map.put("userId", 2L);
		map.put("1", "0");
		MSPThreadLocal.set(map);
	}

	@After
	public void clear()
	{
		MSPThreadLocal.remove();
	}

	/**
	 * The arguments are stage, approvers pairs. For example, stages(1, a, 2, b) gives
	 * {Stage1Approval=a, Stage2Approval=b}. An odd count throws on the missing approver.
	 */
	static HashMap stages(Object... stageAndApprovers)
	{
		HashMap map = new HashMap();
		for (int i = 0; i < stageAndApprovers.length; i += 2) {
			map.put("Stage" + stageAndApprovers[i] + "Approval", stageAndApprovers[i + 1]);
		}
		return map;
	}

	@Test
	public void approvalWorkflowOfAnAccountIsSavedReadAndDeleted() throws Exception
	{
		HashMap<Integer, String> names = new HashMap<Integer, String>();
		names.put(1, "Managers");
		names.put(2, "Level 2");
		// Saves account 12101's workflow for template 12101 in two stages: user 12101 and org role
		// 12102 in stage 1, and user 12103 in stage 2.
		util.updateConfigForServiceTemplate("12101", "12101", null, true, false, true, true, stages(1, new String[] {"12101", "12102_orgRoleId"}, 2, new String[] {"12103"}), names, false);
		assertTrue(util.getApprovalConfigurations(12101L, 12101L).similar(new JSONObject("{approval_notification_on_create:true,all_should_approve:false,any_one_can_approve:true,assign_tech_after_approve:true}")));
		JSONArray levels = util.getSelectedApproversForServiceTemplate(12101L, 12101L);
		// display_name comes from the names map, while internal_name is built from the stage
		// number. Approvers are resolved to name, email and org role name.
		assertTrue(levels.getJSONObject(0).similar(new JSONObject("{level:1,display_name:Managers,internal_name:'Level 1',approvers:{users:[{id:12101,name:Alice,email_id:'alice@acme.example'}],org_roles:[{id:12102,name:'Department Head'}]}}")));
		assertEquals(2, levels.length());
		// The String overload returns a map from Long level to a list of raw approver ids.
		assertEquals(Arrays.asList("12103"), util.getSelectedApproversForServiceTemplate("12101", "12101").get(2L));
		assertTrue(util.autoSendApprovalNotification(12101L, null, 12101L));
		util.updateConfigForServiceTemplate("12101", "12101", null, true, false, true, true, stages(1, new String[] {"12101", "12102_orgRoleId"}, 2, new String[] {"12103"}), names, false);
		// The second identical save leaves stage 1 with two ids, not four.
		assertEquals("saved again: no approver twice", Arrays.asList("12101", "12102_orgRoleId"), util.getSelectedApproversForServiceTemplate("12101", "12101").get(1L));

		// stage 2 left out: it goes; stage 1 gets its new user in place of the user and the org role
		util.updateConfigForServiceTemplate("12101", "12101", null, true, false, true, true, stages(1, new String[] {"12103"}), names, false);
		assertEquals(Arrays.asList("12103"), util.getSelectedApproversForServiceTemplate("12101", "12101").get(1L));
		assertNull(util.getSelectedApproversForServiceTemplate("12101", "12101").get(2L));

		// the default workflow serves accounts without their own; saving it may drop the accounts' ones
		util.updateConfigForServiceTemplate("0", "12101", null, false, true, false, false, stages(1, new String[] {"12102"}), names, false);
		assertTrue(util.getTemplatesWithDefaultWorkflow().contains(12101L));
		assertNull(util.getServiceTemplateDO(12101L, 12102L).getFirstValue("ServiceTempAccMapping", "ACCOUNTID"));
		// With the last flag true, the default save also removes account 12101's own workflow, so
		// its own settings and approvers are gone.
		util.updateConfigForServiceTemplate("0", "12101", null, false, true, false, false, stages(1, new String[] {"12102"}), names, true);
		assertFalse(util.getApprovalConfigurations(12101L, 12101L).getBoolean("approval_notification_on_create"));
		assertTrue(util.getSelectedApproversForServiceTemplate("12101", "12101").isEmpty());

		// Account 12101's approvers include user 12103 of account 1. Globex's Bob (12102) and org
		// role 12101 (Account Managers) are not among them.
		Map approvers = util.getApproversForAccount(12101L);
		assertTrue(approvers.keySet().containsAll(Arrays.asList("12102_orgRoleId", "12101", "12103")));
		assertFalse(approvers.containsKey("12101_orgRoleId") || approvers.containsKey("12102"));
	}

	@Test
	public void templatesAndCategoriesFollowTheAccountGroups() throws Exception
	{
		// Licence is mapped only to Globex's account group, so only Globex is returned.
		assertEquals(Arrays.asList(12102L), Arrays.asList(util.getAccountsForServiceTemplate("12102").keySet().toArray()));
		// Only one of the two categories is visible to account 12101.
		assertEquals(1, DataAccessUtil.getInstance().get("ServiceDefinition", util.getCriteriaForAccountBasedServiceCategories(12101L, 2L)).size("ServiceDefinition"));
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("persistentAccountId", "12101");
		// Key "15" carries the request whose persistentAccountId names the account, here 12101.
		MSPThreadLocal.get().put("15", request);
		// Hardware has Laptop, which is open to every account. Software only has Licence, which is
		// for Globex alone, so Acme sees Hardware only.
		assertEquals("{12101=Hardware}", util.getActiveServiceMap().toString());
		ListInfo globex = new ListInfo(new JSONObject("{search_criteria:[{field:associated_account,value:'12102'}]}"));
		assertEquals("Licence", util.getTemplatesForCategory(12102L, true, true, null, true, globex).getJSONObject(0).getString("name"));
		assertTrue(util.getTemplatesForCategory(12102L, true, true, null, true, new ListInfo(new JSONObject("{search_criteria:[{field:associated_account,value:'12101'}]}"))).isEmpty());
		// The per-account lookups above do not leave a changed scope behind.
		assertEquals("0", MSPThreadLocal.get().get("1"));
		// user groups: Acme's for the template, all of Globex's (it has none for the template)
		assertEquals(Arrays.asList(12102L, 12103L), util.getAccountsUserGroupsIds(12101L, new java.util.ArrayList(Arrays.asList(12101L, 12102L))));
		JSONArray groups = util.getAccountsUserGroups((Object) 12102L, new JSONObject());
		assertEquals(1, groups.length());
		// text repeats the group name.
		assertTrue(groups.getJSONObject(0).similar(new JSONObject("{id:12103,name:'Globex staff',text:'Globex staff'}")));
	}
}
