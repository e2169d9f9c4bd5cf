package com.adventnet.servicedesk.helpdesk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.workorder.util.BillingTimerUtilTest;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MSPRequestHistoryUtilsTest
{
	MSPRequestHistoryUtils util = MSPRequestHistoryUtils.getInstance();
	SDResourceBundle bnd = new SDResourceBundle(2L);

	@BeforeClass
	public static void requester() throws Exception
	{
		BillingTimerUtilTest.sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (12010, 'Rita Requester')", "INSERT INTO SDUser (USERID, TYPEID) VALUES (12010, 2)");
	}

	static void signIn(long userId)
	{
		HashMap map = new HashMap();
		map.put("userId", userId);
		MSPThreadLocal.set(map);
	}

	@After
	public void signOut()
	{
		MSPThreadLocal.remove();
	}

	static Row row(String table, String column, Object value) throws Exception
	{
		Row row = new Row(table);
		row.set(column, value);
		return row;
	}

	@Test
	public void billingEntryIsRelabelledForATechnician() throws Exception
	{
		signIn(2L);
		Row history = row("WorkOrderHistory", "OPERATION", "REQBILL");
		JSONObject diff = new JSONObject().put("field", "ISBILLABLE").put("current_value", "true");
		JSONObject entry = util.createHistoryObject(history, new JSONArray().put(diff).put(new JSONObject()), bnd);
		assertEquals("Billing status changed", entry.getString("operation"));
		JSONArray diffs = entry.getJSONArray("diff");
		assertEquals(1, diffs.length());
		assertTrue(diffs.getJSONObject(0).similar(new JSONObject().put("field", "Status").put("filter_entity", "Billing").put("current_value", "Marked as billable")));
		assertEquals("cspr monitor2 icon-sm", util.getClassName(row("WorkOrderHistory", "OPERATION", "ZOOM_MEETING")));
		assertEquals("Request created", util.getOperationName(row("WorkOrderHistory", "OPERATION", "CREATE")));
		assertNull(util.createHistoryObject(row("WorkOrderHistory", "OPERATION", "ConsumeAllowance"), new JSONArray(), bnd));
	}

	@Test
	public void visibilityFollowsRoleAndUserType() throws Exception
	{
		Row billRule = row("WorkOrderHistory", "OPERATION", "BillRuleHistory");
		Row zoom = row("WorkOrderHistory", "OPERATION", "ZOOM_MEETING");
		signIn(2L);
		assertTrue(util.isTechnician(bnd, billRule));
		assertTrue(util.isTechnician(bnd, zoom));
		assertTrue(util.checkMSPBillingFieldsViewPermission("UPDATE", "Total_charge"));
		assertFalse(util.checkMSPBillingFieldsViewPermission("UPDATE", "internalreference"));
		signIn(12010L);
		assertFalse(util.isTechnician(bnd, billRule));
		assertFalse(util.isTechnician(bnd, zoom));
		assertFalse(util.isTechnician(bnd, row("WorkOrderHistory", "OPERATION", "CREATE")));
		for (String column : Arrays.asList("CONTRACTID", "Total_charge", "Billingstatus")) {
			assertFalse(column, util.checkMSPBillingFieldsViewPermission("UPDATE", column));
		}
		assertTrue(util.checkMSPBillingFieldsViewPermission("UPDATE", "SUBJECT"));
	}

	@Test
	public void addressReasonsBecomeComments() throws Exception
	{
		signIn(2L);
		Row history = row("WorkOrderHistory", "OPERATION", "UPDATE");
		Row from = row("WorkOrderHistoryDiff", "COLUMNNAME", "FROM_ADDRESS_REASON");
		from.set("CURRENT_VALUE", "{&quot;from_address_reason&quot;:&quot;USER_ACC_SUPPORT_MAIL&quot;,&quot;account_name&quot;:&quot;Acme &amp; Co&quot;,&quot;user_id&quot;:7}");
		Row account = row("WorkOrderHistoryDiff", "COLUMNNAME", "REQUEST_ACCOUNT_REASON");
		account.set("CURRENT_VALUE", "{&quot;request_account_reason&quot;:&quot;QUEUE_MAIL&quot;}");
		Row subject = row("WorkOrderHistoryDiff", "COLUMNNAME", "ACCOUNTID");
		subject.set("CURRENT_VALUE", "5");
		JSONArray diffs = util.getHistoryDiff(Arrays.asList(from, account, subject).iterator(), history, bnd, "1", null, null, null);
		assertEquals(3, diffs.length());
		assertEquals("Comments", diffs.getJSONObject(0).getString("field"));
		assertEquals("Notification sent from the support address of account Acme & Co, the account of user 7", diffs.getJSONObject(0).getString("current_value"));
		assertEquals("Account chosen from the mail queue", diffs.getJSONObject(1).getString("current_value"));
		assertEquals("Account", diffs.getJSONObject(2).getString("field"));
		assertEquals("Status", util.getFieldName(bnd, "STATUS", null));
		assertNull(util.getFieldName(bnd, null, null));
		assertEquals(0, util.getHistoryDiff(Arrays.asList(subject).iterator(), row("WorkOrderHistory", "OPERATION", "JOBSHEET"), bnd, "1", null, null, null).length());
		signIn(12010L);
		assertTrue(util.createDiffObject(bnd, from, history).isEmpty());
	}

	@Test
	public void replaceCharUnescapesAmpersandFirst() throws Exception
	{
		assertEquals("<a href=\"x\">'&'</a> <", util.replaceChar("&lt;a href=&quot;x&quot;&gt;&#39;&amp;&#39;&lt;/a&gt; &amp;lt;"));
		assertNull(util.replaceChar(null));
	}
}
