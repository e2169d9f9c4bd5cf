/*
 * Tests how MSPRequestHistoryUtils turns WorkOrderHistory rows and their diff rows into history
 * entries, and what it shows to whom. signIn puts a userId into MSPThreadLocal, which decides
 * visibility, and signOut clears it after each test so no user leaks into the next. User 2 sees
 * technician entries and billing fields. User 12010, added in requester as an SDUser of type 2,
 * sees neither.
 */
package com.adventnet.servicedesk.helpdesk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.workorder.util.BillingTimerUtilTest;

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
		BillingTimerUtilTest.sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (12010, 'Rita')", "INSERT INTO SDUser (USERID, TYPEID) VALUES (12010, 2)");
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

	/**
	 * A table whose name ends in "Diff" gets the second value as CURRENT_VALUE, any other table as
	 * OPERATIONTIME. So rows built by history have a null OPERATIONTIME.
	 */
	static Row row(String table, String column, Object value, Object currentValue) throws Exception
	{
		Row row = new Row(table);
		row.set(column, value);
		row.set(table.endsWith("Diff") ? "CURRENT_VALUE" : "OPERATIONTIME", currentValue);
		return row;
	}

	static Row history(String operation) throws Exception
	{
		return row("WorkOrderHistory", "OPERATION", operation, null);
	}

	@Test
	public void billingEntryIsRelabelledForATechnician() throws Exception
	{
		signIn(2L);
		// The empty second diff has no field. The expected result keeps only the ISBILLABLE diff,
		// rewritten as a Status change under the Billing entity.
		JSONArray diffs = new JSONArray().put(new JSONObject().put("field", "ISBILLABLE").put("current_value", "true")).put(new JSONObject());
		JSONObject entry = util.createHistoryObject(history("REQBILL"), diffs, bnd);
		assertEquals("Billing status changed", entry.getString("operation"));
		assertTrue(entry.getJSONArray("diff").similar(new JSONArray("[{field:Status,filter_entity:Billing,current_value:'Marked as billable'}]")));
		assertEquals("cspr monitor2 icon-sm", util.getClassName(history("ZOOM_MEETING")));
		assertEquals("Request created", util.getOperationName(history("CREATE")));
		// A ConsumeAllowance row yields no entry at all, even with an empty diff list.
		assertNull(util.createHistoryObject(history("ConsumeAllowance"), new JSONArray(), bnd));
	}

	@Test
	public void visibilityFollowsRoleAndUserType() throws Exception
	{
		signIn(2L);
		assertTrue(util.isTechnician(bnd, history("BillRuleHistory")) && util.isTechnician(bnd, history("ZOOM_MEETING")));
		assertTrue(util.checkMSPBillingFieldsViewPermission("UPDATE", "Total_charge"));
		// Total_charge is a billing column user 2 may see, while internalreference stays hidden
		// even from it.
		assertFalse(util.checkMSPBillingFieldsViewPermission("UPDATE", "internalreference"));
		signIn(12010L);
		for (String operation : Arrays.asList("BillRuleHistory", "ZOOM_MEETING", "CREATE")) {
			assertFalse(operation, util.isTechnician(bnd, history(operation)));
		}
		for (String column : Arrays.asList("CONTRACTID", "Total_charge", "Billingstatus")) {
			assertFalse(column, util.checkMSPBillingFieldsViewPermission("UPDATE", column));
		}
		assertTrue(util.checkMSPBillingFieldsViewPermission("UPDATE", "SUBJECT"));
	}

	@Test
	public void addressReasonsBecomeCommentsAndOtherColumnsGoToTheBase() throws Exception
	{
		signIn(2L);
		// Diff values arrive HTML-escaped. The expected comment text shows the JSON is unescaped
		// and parsed, with the escaped ampersand in the account name decoded.
		Row from = row("WorkOrderHistoryDiff", "COLUMNNAME", "FROM_ADDRESS_REASON", "{&quot;from_address_reason&quot;:&quot;USER_ACC_SUPPORT_MAIL&quot;,&quot;account_name&quot;:&quot;Acme &amp; Co&quot;,&quot;user_id&quot;:7}");
		Row account = row("WorkOrderHistoryDiff", "COLUMNNAME", "REQUEST_ACCOUNT_REASON", "{&quot;request_account_reason&quot;:&quot;QUEUE_MAIL&quot;}");
		Row accountId = row("WorkOrderHistoryDiff", "COLUMNNAME", "ACCOUNTID", "5");
		// The three rows come out in input order: the two reason rows become texts, and ACCOUNTID
		// keeps a field labelled Account.
		JSONArray diffs = util.getHistoryDiff(Arrays.asList(from, account, accountId).iterator(), history("UPDATE"), bnd, "1", null, null, null);
		assertTrue(diffs.getJSONObject(0).similar(new JSONObject().put("field", "Comments").put("current_value", "Notification sent from the support address of account Acme & Co, the account of user 7")));
		assertEquals("Account chosen from the mail queue", diffs.getJSONObject(1).getString("current_value"));
		assertEquals("Account", diffs.getJSONObject(2).getString("field"));
		assertEquals("Status", util.getFieldName(bnd, "STATUS", null));
		// For a JOBSHEET operation the same ACCOUNTID row gives no diff entry.
		assertEquals(0, util.getHistoryDiff(Arrays.asList(accountId).iterator(), history("JOBSHEET"), bnd, "1", null, null, null).length());
		signIn(12010L);
		// As user 12010 the from-address reason is hidden, so its diff object is empty.
		assertTrue(util.createDiffObject(bnd, from, history("UPDATE")).isEmpty());
		// The doubly escaped "&amp;lt;" is expected to end as a plain "<", not as the text "&lt;".
		assertEquals("<a href=\"x\">'&'</a> <", util.replaceChar("&lt;a href=&quot;x&quot;&gt;&#39;&amp;&#39;&lt;/a&gt; &amp;lt;"));
	}
}
