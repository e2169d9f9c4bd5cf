/*
 * Checks that problem notification recipients are filtered by the account held in MSPThreadLocal.
 * appendUserAddress turns user ids into email addresses and appends them to the TO or CC list of a
 * NotificationActionDetail. Two accounts each get a technician and 9701 also gets a requester;
 * each test sets its own scope and clearScope removes it after each, so a test that sets none runs
 * with no account.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher.NotificationActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher.NotificationAddressType;

public class MSPProblemWorkFlowRuleUtilTest
{
	@BeforeClass
	public static void makeData() throws Exception
	{
		// Contact info ids equal the user ids, so each user has exactly one email.
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.execute("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (9701, 'Prob A'), (9702, 'Prob B')");
			st.execute("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (9711, 'a tech'), (9712, 'b tech'), (9713, 'a req')");
			st.execute("INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (9711, 'a@x.test'), (9712, 'b@x.test'), (9713, 'r@x.test')");
			st.execute("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (9711, 9711), (9712, 9712), (9713, 9713)");
			st.execute("INSERT INTO TechnicianAccountMapping (USERID, ACCOUNTID) VALUES (9711, 9701), (9712, 9702)");
			st.execute("INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (9713, 9701)");
		}
	}

	@After
	public void clearScope()
	{
		// Removing the scope after each test keeps one test's account from leaking into the next
		// on the same thread; the unscoped test relies on this.
		MSPThreadLocal.remove();
	}

	private static NotificationActionDetail recipients() throws Exception
	{
		NotificationActionDetail detail = new NotificationActionDetail();
		// TO mixes a technician of each account; CC adds the requester of 9701 and user 2, who has
		// no account mapping in this data.
		new MSPProblemWorkFlowRuleUtil().appendUserAddress(List.of(9711L, 9712L), null, detail, NotificationAddressType.TO);
		new MSPProblemWorkFlowRuleUtil().appendUserAddress(List.of(9713L, 2L), null, detail, NotificationAddressType.CC);
		return detail;
	}

	@Test
	public void problemMailGoesOnlyToUsersOfTheThreadsAccount() throws Exception
	{
		HashMap scope = new HashMap();
		// Account 9701 is put in scope as a string under key "1"; only its technician and
		// requester are then expected, and user 2 is dropped.
		scope.put("1", "9701");
		MSPThreadLocal.set(scope);
		NotificationActionDetail detail = recipients();
		assertEquals(List.of("a@x.test"), detail.toAddress);
		assertEquals(List.of("r@x.test"), detail.ccAddress);
	}

	@Test
	public void withoutAnAccountEveryUserIsNotified() throws Exception
	{
		// Without a scope both technicians are addressed, in the order their ids were passed.
		assertEquals(List.of("a@x.test", "b@x.test"), recipients().toAddress);
	}
}
