/*
 * Checks that queries over archived requests carry the account. List and detail queries join it,
 * scope criteria limit a user to the requests they may see, and archive rules pick requests of
 * inactive accounts. data seeds archived request 7501 in account 7501, and 7502 and 7503 in
 * account 7502, raised by requesters 7502, 7502 and 7503. It also seeds live row 7501 with an
 * inactive account and 7502 with an active one. ids runs a query and returns the matched ids as a
 * sorted string.
 */
package com.adventnet.servicedesk.archive.util;

import static com.calvodex.sdpod.v3api.V3APITestUtil.sql;
import static org.junit.Assert.*;

import com.adventnet.ds.query.*;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.*;
import java.util.*;
import org.junit.*;

public class MSPArchiveQueryUtilTest
{
	static MSPArchiveQueryUtil util;

	@BeforeClass
	public static void data() throws Exception
	{
		sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (7501, 'Arc Acme'), (7502, 'Arc Globex')",
			"INSERT INTO PortalAccounts (ACCOUNTID) VALUES (7501)",
			"INSERT INTO AaaUser VALUES (7501, 'sales rep'), (7502, 'requester'), (7503, 'colleague')",
			"INSERT INTO SDUser (USERID, TYPEID) VALUES (7501, 3), (7502, 2), (7503, 2)",
			"INSERT INTO TechnicianAccountMapping VALUES (7501, 7501)",
			"INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (7502, 7502), (7503, 7502)",
			"INSERT INTO Arc_WorkOrder (WORKORDERID, TITLE, REQUESTERID) VALUES (7501, 'printer', 7502), (7502, 'mail', 7502), (7503, 'vpn', 7503)",
			"INSERT INTO Arc_WorkOrderAccountMapping VALUES (7501, 7501), (7502, 7502), (7503, 7502)",
			"INSERT INTO WorkOrder (WORKORDERID, IS_ACCOUNT_ACTIVE) VALUES (7501, FALSE), (7502, TRUE)");
		util = MSPArchiveQueryUtil.getInstance();
	}

	/**
	 * A null criteria keeps the query's own, and a query without criteria takes the given one;
	 * otherwise both are ANDed. Ids outside 7501 to 7503 are dropped so other tests' rows don't
	 * change the result, and the TreeSet sorts the output, as in "[7501, 7502]".
	 */
	static String ids(SelectQuery query, String table, Criteria criteria) throws Exception
	{
		query.setCriteria(criteria == null ? query.getCriteria() : query.getCriteria() == null ? criteria : query.getCriteria().and(criteria));
		TreeSet ids = new TreeSet();
		DataAccessUtil.getInstance().get(query).get(table, "WORKORDERID").forEachRemaining(id -> { if ((Long) id > 7500 && (Long) id < 7504) ids.add(id); });
		return ids.toString();
	}

	/**
	 * Runs the archive list query under the given scope.
	 */
	static String archived(Criteria scope) throws Exception
	{
		return ids(util.getListViewQuery(false), "Arc_WorkOrder", scope);
	}

	@Test
	public void listAndDetailQueriesCarryTheAccount() throws Exception
	{
		SelectQuery list = util.getListViewQuery(false);
		list.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), 7501L, QueryConstants.EQUAL));
		// The list query exposes the account's name under AccountName.
		assertEquals("Arc Acme", DataAccessUtil.getInstance().get(list).getFirstValue("AccountDefinition", "AccountName"));
		assertEquals(7502L, DataAccessUtil.getInstance().get(util.getDetailViewQuery(7502L, false)).getFirstValue("Arc_WorkOrderAccountMapping", "ACCOUNTID"));
	}

	@Test
	public void scopesOfSalesRepsAndAccountManagers() throws Exception
	{
		MSPThreadLocal.set(new HashMap(Map.of("userId", 7501L)));
		// User 7501 is mapped to account 7501, so only request 7501 is in scope.
		assertEquals("sales rep: his accounts' requests", "[7501]", archived(util.getRequsterScopeCriteria(7501L)));
		MSPThreadLocal.set(new HashMap(Map.of("userId", 7502L)));
		Criteria own = util.getRequsterScopeCriteria(7502L);
		// Requester 7502 raised 7501 and 7502. The account request manager role adds colleague
		// 7503's request, which is in the same account 7502.
		assertEquals("[7501, 7502]", archived(own));
		assertEquals("[7501, 7502, 7503]", archived(util.modifyScopeCriteriaForManagerRole(own, 7502L, UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST)));
		// Any other role value, here 1, hands back the same criteria object, and so does the
		// All_Account_Requests filter.
		assertSame(own, util.modifyScopeCriteriaForManagerRole(own, 7502L, 1));
		assertSame(own, util.getFilterViewRequesterCriteria(7502L, "All_Account_Requests", own));
		assertEquals("[7503]", archived(util.getFilterViewRequesterCriteria(7503L, "My_Requests", null)));
	}

	@Test
	public void archiveRuleTakesRequestsOfInactiveAccounts() throws Exception
	{
		SelectQuery keep = new SelectQueryImpl(Table.getTable("WorkOrder"));
		keep.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		keep.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long[] {7501L, 7502L}, QueryConstants.IN));
		// Of live requests 7501 and 7502, only 7501, whose account is inactive, matches the
		// requests rule; the problems rule matches neither.
		assertEquals("[7501]", ids(util.getArchiveRuleSelectQuery(keep, "REQUESTS_ARCHIVE", false), "WorkOrder", null));
		assertEquals("[]", ids(util.getArchiveRuleSelectQuery(keep, "PROBLEMS_ARCHIVE", false), "WorkOrder", null));
		sql("INSERT INTO GlobalConfig VALUES ('Archive', 'INACTIVE_ENTITIES_ARCHIVING', 'true')");
		// Built while the flag is set and run after it is removed, so the rule is fixed when the
		// query is built. Even with no base query the result is [7501].
		SelectQuery inactiveOnly = util.getArchiveRuleSelectQuery(null, "REQUESTS_ARCHIVE", false);
		sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'Archive'");
		assertEquals("[7501]", ids(inactiveOnly, "WorkOrder", null));
	}
}
