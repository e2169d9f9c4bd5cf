package com.adventnet.servicedesk.archive.util;

import static org.junit.Assert.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.authentication.saml.action.MSPSamlActionTest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class MSPArchiveQueryUtilTest
{
	static MSPArchiveQueryUtil util;

	@BeforeClass
	public static void data() throws Exception
	{
		MSPSamlActionTest.sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (7501, 'Arc Acme'), (7502, 'Arc Globex')",
			"INSERT INTO PortalAccounts (ACCOUNTID) VALUES (7501)",
			"INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (7501, 'sales rep'), (7502, 'requester'), (7503, 'colleague')",
			"INSERT INTO SDUser (USERID, TYPEID) VALUES (7501, 3), (7502, 2), (7503, 2)",
			"INSERT INTO TechnicianAccountMapping (USERID, ACCOUNTID) VALUES (7501, 7501)",
			"INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (7502, 7502), (7503, 7502)",
			"INSERT INTO Arc_WorkOrder (WORKORDERID, TITLE, REQUESTERID) VALUES (7501, 'printer', 7502), (7502, 'mail', 7502), (7503, 'vpn', 7503)",
			"INSERT INTO Arc_WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (7501, 7501), (7502, 7502), (7503, 7502)",
			"INSERT INTO WorkOrder (WORKORDERID, IS_ACCOUNT_ACTIVE) VALUES (7501, FALSE), (7502, TRUE)");
		util = MSPArchiveQueryUtil.getInstance();
	}

	static TreeSet ids(SelectQuery query, String table, String column, Criteria criteria) throws Exception
	{
		query.setCriteria(query.getCriteria() == null ? criteria : criteria == null ? query.getCriteria() : query.getCriteria().and(criteria));
		TreeSet ids = new TreeSet();
		for (Iterator it = DataAccessUtil.getInstance().get(query).get(table, column); it.hasNext();) {
			Object id = it.next();
			if (((Long) id) >= 7501 && ((Long) id) <= 7503) {
				ids.add(id);
			}
		}
		return ids;
	}

	static void user(long userId)
	{
		HashMap scope = new HashMap();
		scope.put("userId", userId);
		MSPThreadLocal.set(scope);
	}

	@Test
	public void listAndDetailQueriesCarryTheAccount() throws Exception
	{
		SelectQuery list = util.getListViewQuery(false);
		list.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), 7501L, 0));
		DataObject row = DataAccessUtil.getInstance().get(list);
		assertEquals("Arc Acme", row.getFirstValue("AccountDefinition", "AccountName"));
		assertEquals(7501L, row.getFirstValue("Arc_WorkOrderAccountMapping", "accountId"));
		assertEquals(7502L, DataAccessUtil.getInstance().get(util.getDetailViewQuery(7502L, false)).getFirstValue("Arc_WorkOrderAccountMapping", "ACCOUNTID"));
	}

	@Test
	public void salesRepsSeeTheRequestsOfTheirAccounts() throws Exception
	{
		user(7501);
		assertEquals("[7501]", ids(util.getListViewQuery(false), "Arc_WorkOrder", "WORKORDERID", util.getRequsterScopeCriteria(7501L)).toString());
		user(7502);
		assertEquals("[7501, 7502]", ids(util.getListViewQuery(false), "Arc_WorkOrder", "WORKORDERID", util.getRequsterScopeCriteria(7502L)).toString());
	}

	@Test
	public void accountManagersSeeTheRequestsOfTheirAccount() throws Exception
	{
		Criteria own = util.getRequsterScopeCriteria(7502L);
		Criteria manager = util.modifyScopeCriteriaForManagerRole(own, 7502L, UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST);
		assertEquals("[7501, 7502, 7503]", ids(util.getListViewQuery(false), "Arc_WorkOrder", "WORKORDERID", manager).toString());
		assertSame(own, util.modifyScopeCriteriaForManagerRole(own, 7502L, 1));
		assertSame(own, util.getFilterViewRequesterCriteria(7502L, "All_Account_Requests", own));
		assertEquals("[7503]", ids(util.getListViewQuery(false), "Arc_WorkOrder", "WORKORDERID", util.getFilterViewRequesterCriteria(7503L, "My_Requests", null)).toString());
	}

	@Test
	public void archiveRuleTakesRequestsOfInactiveAccounts() throws Exception
	{
		SelectQuery keep = new SelectQueryImpl(Table.getTable("WorkOrder"));
		keep.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		keep.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long[] {7501L, 7502L}, 8));
		assertEquals("[7501]", ids(util.getArchiveRuleSelectQuery(keep, "REQUESTS_ARCHIVE", false), "WorkOrder", "WORKORDERID", null).toString());
		assertEquals("[]", ids(util.getArchiveRuleSelectQuery(keep, "PROBLEMS_ARCHIVE", false), "WorkOrder", "WORKORDERID", null).toString());
		MSPSamlActionTest.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Archive', 'INACTIVE_ENTITIES_ARCHIVING', 'true')");
		SelectQuery inactiveOnly = util.getArchiveRuleSelectQuery(null, "REQUESTS_ARCHIVE", false);
		MSPSamlActionTest.sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'Archive'");
		assertEquals("[7501]", ids(inactiveOnly, "WorkOrder", "WORKORDERID", null).toString());
	}
}
