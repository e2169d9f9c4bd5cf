/*
 * Checks that action executors for change, project, task and request records run in the account of
 * the record they act on, put back the caller's thread scope, and limit request menus to the
 * thread's account. runIn picks an executor by module name, runs it on a record id and reads the
 * account from the returned context. The change executor is also used to write returned fields and
 * read the previous record, and scope is removed from MSPThreadLocal after each test.
 */
package com.calvodex.servicedesk.actionplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.actionplugin.change.MSPChangeActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.workorder.MSPWorkorderActionExecutor;

public class MSPActionExecutorTest
{
	@BeforeClass
	public static void makeData() throws Exception
	{
		// Change 9521 and request 9551 reach account 9501 through site 9511, while project 9531
		// and task 9541 are mapped to 9502 directly; change 9522 has no site and so no account.
		// Menus 9561 and 9562 belong to one account each.
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.execute("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (9501, 'Exec A'), (9502, 'Exec B')");
			st.execute("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (9511, 'Exec site')");
			st.execute("INSERT INTO SiteDefinition (SITEID) VALUES (9511)");
			st.execute("INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (9511, 9501)");
			st.execute("INSERT INTO ChangeDetails (CHANGEID, TITLE, SITEID) VALUES (9521, 'Patch', 9511), (9522, 'No site', NULL)");
			st.execute("INSERT INTO ProjectDetails (PROJECTID, TITLE) VALUES (9531, 'Move')");
			st.execute("INSERT INTO ProjectAccMapping (PROJECTID, ACCOUNTID) VALUES (9531, 9502)");
			st.execute("INSERT INTO TaskDetails (TASKID, TITLE) VALUES (9541, 'Call')");
			st.execute("INSERT INTO TaskAccountMapping (TASKID, ACCOUNTID) VALUES (9541, 9502)");
			st.execute("INSERT INTO WorkOrder (WORKORDERID, SITEID) VALUES (9551, 9511)");
			st.execute("INSERT INTO MenuAction (MENUID, MENUNAME, MODULE) VALUES (9561, 'Of A', 'Request'), (9562, 'Of B', 'Request')");
			st.execute("INSERT INTO MenuActionAccountMapping (MENUID, ACCOUNTID) VALUES (9561, 9501), (9562, 9502)");
		}
	}

	@After
	public void clearScope()
	{
		MSPThreadLocal.remove();
	}

	private static long runIn(String module, long id) throws Exception
	{
		// The entity returned must be the record asked for; its id column is WORKORDERID for
		// requests and the upper-cased module plus ID otherwise, so change gives CHANGEID.
		ExecutorData data = ActionExecutor.getExecutor(module).executeAction(id, null, new JSONObject().put("function", "f"));
		assertEquals(Long.valueOf(id), Long.valueOf(data.entity.getLong(module.equals("request") ? "WORKORDERID" : module.toUpperCase() + "ID")));
		// getLong throws if "account" is absent, so even an unscoped run must report an account,
		// which the test expects to be 0.
		return data.context.getLong("account");
	}

	@Test
	public void eachExecutorRunsInItsRecordsAccountOrUnscopedWithoutOne() throws Exception
	{
		HashMap outer = new HashMap();
		outer.put("1", "9502");
		// The outer scope 9502 differs from the change and request accounts, so a result of 9501
		// shows that the executor switched to the record's account.
		MSPThreadLocal.set(outer);
		assertEquals(9501L, runIn("change", 9521));
		assertEquals(9502L, runIn("project", 9531));
		assertEquals(9502L, runIn("task", 9541));
		assertEquals(9501L, runIn("request", 9551));
		// After all runs the outer scope is still 9502, so each executor restored the caller's
		// scope.
		assertEquals("9502", MSPThreadLocal.get().get("1"));
		assertEquals(0L, runIn("change", 9522));
	}

	@Test
	public void returnedFieldsAreWrittenAndOldRecordIsRead() throws Exception
	{
		MSPChangeActionExecutor executor = new MSPChangeActionExecutor("change");
		// The update object maps a column to its new value; a fresh executor instance reads the
		// record back to see the write.
		executor.handleReturnOperation(9522L, new JSONObject().put("update", new JSONObject().put("TITLE", "Renamed")), new ExecutorData());
		assertEquals("Renamed", new MSPChangeActionExecutor("change").fetchEntityAsJSON(9522L, null).get("TITLE"));
		// With a DataObject passed in, oldEntity must hold the record as stored, titled Patch.
		ExecutorData data = executor.executeAction(9521L, DataAccessUtil.getInstance().get("ChangeDetails", null), new JSONObject());
		assertEquals("Patch", data.oldEntity.getString("TITLE"));
	}

	@Test
	public void requestMenuRunsOnlyForTheThreadsAccount() throws Exception
	{
		HashMap scope = new HashMap();
		scope.put("1", "9501");
		MSPThreadLocal.set(scope);
		MSPWorkorderActionExecutor executor = new MSPWorkorderActionExecutor("request");
		// Menu 9561 is mapped to the scoped account 9501 and runs; 9562 belongs to 9502 and must
		// throw ServiceDeskException.
		assertEquals(9501L, executor.executeMenu(9561L, 9551L).context.getLong("account"));
		try {
			executor.executeMenu(9562L, 9551L);
			fail();
		} catch (ServiceDeskException ex) {
			// A null account is accepted as allowed.
			assertTrue(executor.isMenuAllowedForAccount(null));
		}
	}
}
