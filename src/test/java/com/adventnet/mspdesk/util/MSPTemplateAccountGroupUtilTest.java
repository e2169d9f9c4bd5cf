/*
 * Checks how request templates are tied to account groups, and how resaving a template strips
 * settings its accounts no longer allow. data seeds two accounts, each with its own site, desk,
 * user group and account group, plus a third group 12203 holding both accounts. Templates 12201
 * and 12202 are mapped to group 12202. The first test drives mapEntityToAccountGroup on add and on
 * update, then deleteAccountGroupMapping. The second runs invokeUpdateAPI on the seeded templates
 * and reads the cleared columns back.
 */
package com.adventnet.mspdesk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.workorder.util.BillingTimerUtilTest;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class MSPTemplateAccountGroupUtilTest
{
	@BeforeClass
	public static void data() throws Exception
	{
		// Printer and Phone are for Umbrella's account group only
		BillingTimerUtilTest.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (12201, 'I'), (12202, 'U')",
			"INSERT INTO SiteDefinition (SITEID) VALUES (12201), (12202)",
			"INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (12201, 'Initech'), (12202, 'Umbrella')",
			"INSERT INTO AccountSiteMapping VALUES (12201, 12201), (12202, 12202)",
			"INSERT INTO AccountGroup (ACCOUNTGROUPID, NAME) VALUES (12201, 'Initech group'), (12202, 'Umbrella group'), (12203, 'Both')",
			"INSERT INTO AccountGroupMapping VALUES (12201, 12201), (12202, 12202), (12203, 12201), (12203, 12202)",
			"INSERT INTO UserGroups (ID, NAME) VALUES (12201, 'Initech staff'), (12202, 'Umbrella staff')",
			"INSERT INTO UserGroupsAccMapping (USERGROUPID, ACCOUNTID) VALUES (12201, 12201), (12202, 12202)",
			"INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME, ACCOUNTID) VALUES (12201, 'Initech only', 12201), (12202, 'Everyone', NULL)",
			"INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, SITEID) VALUES (12201, 'Initech desk', 12201), (12202, 'Umbrella desk', 12202)",
			"INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME, CATEGORYID, SITEID, GROUPID, TECHNICIANID) VALUES (12201, 'Printer', 12201, 12202, 12202, 2)",
			"INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME, CATEGORYID, GROUPID, TECHNICIANID) VALUES (12202, 'Phone', 12202, 12201, 2)",
			"INSERT INTO RequestTemplateAccGroupMapping VALUES (12201, 12202), (12202, 12202)",
			"INSERT INTO ServiceUserGroupMapping VALUES (12201, 12201), (12201, 12202)");
	}

	/**
	 * Returns the ids of the account groups the utility reports for a template as a set, so order
	 * and repeats don't affect the comparison.
	 */
	static HashSet groupsOf(Object templateId) throws Exception
	{
		return new HashSet(MSPAGMappingUtil.getInstance("request_template").getAccountGroupsForEntity((Long) templateId).keySet());
	}

	@Test
	public void mapsATemplateToAccountGroupsOnAddAndUpdateAndDeletesTheMappings() throws Exception
	{
		MSPTemplateAccountGroupUtil util = MSPTemplateAccountGroupUtil.getInstance("request_template");
		DataObject added = DataAccessUtil.getInstance().constructDataObject();
		Row template = new Row("RequestTemplate_List");
		template.set("TEMPLATENAME", "Scanner");
		added.addRow(template);
		// The mapping is added to the same DataObject before add, so the template and its mappings
		// are written together. The repeated 12201 must still yield a single group.
		util.mapEntityToAccountGroup(added, new String[] {"12201", "12203", "12201"}, "request_template", false);
		DataAccessUtil.getInstance().add(added);
		// The id is read only after add, from the row once it has been stored.
		Object templateId = template.get("TEMPLATEID");
		assertEquals(new HashSet(Arrays.asList(12201L, 12203L)), groupsOf(templateId));
		DataObject stored = DataAccessUtil.getInstance().get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
		// With the update flag true the new list replaces the old one: 12201 goes, 12202 joins and
		// 12203 stays.
		util.mapEntityToAccountGroup(stored, new String[] {"12203", "12202"}, "request_template", true);
		DataAccessUtil.getInstance().update(stored);
		assertEquals(new HashSet(Arrays.asList(12202L, 12203L)), groupsOf(templateId));
		// After delete the template has no account group left.
		util.deleteAccountGroupMapping(stored, "request_template");
		assertTrue(groupsOf(templateId).isEmpty());
	}

	/**
	 * Reads one column of the template row with the given id.
	 */
	static Object column(long templateId, String column) throws Exception
	{
		return DBUtilities.getInstance().getResultObject("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL), column);
	}

	@Test
	public void resavedTemplateKeepsOnlyWhatItsAccountsAllow() throws Exception
	{
		MSPTemplateAccountGroupUtil.getInstance("request_template").invokeUpdateAPI("request_template", 12201L);
		// Initech's category, the site and with it group and technician go; Initech's user group goes
		assertEquals(Arrays.asList(null, null, null, null), Arrays.asList(column(12201, "CATEGORYID"), column(12201, "SITEID"), column(12201, "GROUPID"), column(12201, "TECHNICIANID")));
		// Of the two user groups mapped to template 12201, only 12202, the one of account 12202,
		// is kept.
		assertEquals(Arrays.asList(12202L), DBUtilities.getInstance().getResultVector("ServiceUserGroupMapping", new Criteria(Column.getColumn("ServiceUserGroupMapping", "SERVICETEMPLATEID"), 12201L, QueryConstants.EQUAL), "USERGROUPID"));
		// The template's own account group mapping is left as seeded.
		assertEquals(new HashSet(Arrays.asList(12202L)), groupsOf(12201L));
		MSPTemplateAccountGroupUtil.getInstance("request_template").invokeUpdateAPI("request_template", 12202L);
		// a category of every account stays; Initech's desk and its technician go
		assertEquals(Arrays.asList(12202L, null, null), Arrays.asList(column(12202, "CATEGORYID"), column(12202, "GROUPID"), column(12202, "TECHNICIANID")));
	}
}
