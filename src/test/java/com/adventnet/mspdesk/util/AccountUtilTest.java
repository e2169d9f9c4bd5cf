package com.adventnet.mspdesk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class AccountUtilTest
{
	@BeforeClass
	public static void makeData() throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.execute("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (9001, 'tech'), (9002, 'req')");
			st.execute("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, ISACTIVE) VALUES (9101, 'Acme', TRUE), (9102, 'Old', FALSE), (9103, 'Other', TRUE)");
			st.execute("INSERT INTO TechnicianAccountMapping (USERID, ACCOUNTID) VALUES (9001, 9101), (9001, 9102)");
			st.execute("INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (9002, 9103)");
		}
	}

	@Test
	public void technicianSeesMappedAccountsAndOnlyActiveOnesToUse()
	{
		assertEquals(Arrays.asList(9101L, 9102L), new java.util.ArrayList(AccountUtil.getInstance().getUserAccounts_ReadOnly(9001L)));
		assertEquals(Arrays.asList(9101L), AccountUtil.getInstance().getUserAccounts(9001L));
	}

	@Test
	public void requesterUsesOwnAccountAndAdminUsesAll()
	{
		assertEquals(Arrays.asList(9103L), AccountUtil.getInstance().getUserAccounts(9002L));
		assertEquals(Long.valueOf(9103L), AccountUtil.getInstance().getRequesterAccount(9002L));
		assertTrue(AccountUtil.getInstance().getUserAccounts(2L).containsAll(Arrays.asList(1L, 9101L, 9103L)));
		assertFalse(AccountUtil.getInstance().getUserAccounts(2L).contains(9102L));
	}

	@Test
	public void threadMapCarriesAccountUserAndAdminFlag()
	{
		HashMap map = AccountUtil.getInstance().buildThreadLocalMap(null, "9101", "test", null, 9001L);
		assertEquals("9101", map.get("1"));
		assertEquals(Boolean.FALSE, map.get("11"));
		assertEquals(9001L, map.get("userId"));
		assertEquals(Boolean.TRUE, AccountUtil.getInstance().buildThreadLocalMap(null, "0", "test", null, 2L).get("11"));
	}

	@Test
	public void lookupsOfSeedData()
	{
		assertEquals(Long.valueOf(1L), AccountUtil.getInstance().getMSPOrganization());
		assertEquals(Long.valueOf(1L), AccountUtil.getInstance().getAccountForSite(1L));
		assertEquals("MSP Organization", AccountUtil.getInstance().getAccountName(1L));
		assertEquals(Long.valueOf(1L), ServiceDeskUtil.getInstance().getSystemUser());
		assertNull(ServiceDeskUtil.getInstance().getUserIdForLoginName("nobody"));
		assertTrue(ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig", 2L));
		assertFalse(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", 9001L));
	}
}
