/*
 * Checks that customer-to-account associations are scoped and authorised by account. It also
 * checks the counting and bulk-mapping operations under /dc_associations. Setup maps customer 501
 * to account 4100 and 502 to 4200. Tests that add more rows delete them again, because the counts
 * asserted elsewhere depend on what is in the table.
 */
package com.calvodex.sdpod.v3api;

import static com.calvodex.sdpod.v3api.V3APITestUtil.call;
import static com.calvodex.sdpod.v3api.V3APITestUtil.ids;
import static com.calvodex.sdpod.v3api.V3APITestUtil.sql;
import static com.calvodex.sdpod.v3api.V3APITestUtil.status;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class DCAssociationAPITest {
	@BeforeClass
	public static void data() throws Exception {
		V3APITestUtil.fixture();
		// Rows left for the whole class; the scoping and authorisation tests rely on 501 belonging
		// to 4100 and 502 to 4200.
		sql("INSERT INTO DCAssociation (CUSTOMERID, ACCOUNTID) VALUES (501, 4100), (502, 4200)");
	}

	@Test
	public void listIsScopedToTheUsersAccounts() throws Exception {
		// v3tech is a technician of 4100 only and v3glob a requester of 4200, so each sees just
		// the one customer of its account.
		assertEquals("[501]", ids(call("v3tech", "GET", "/dc_associations", null).getJSONArray("dc_associations")));
		assertEquals("[502]", ids(call("v3glob", "GET", "/dc_associations", null).getJSONArray("dc_associations")));
	}

	@Test
	public void addAndUpdateAreAuthorisedAgainstTheCustomersAccount() throws Exception {
		// Each of these is refused with 4002. In order they add to a foreign account, move foreign
		// 502 into the user's own account, and do the same with a different customer_id in the
		// body.
		assertEquals(4002, status(call("v3tech", "POST", "/dc_associations", "{\"dc_association\":{\"id\":503,\"account\":{\"id\":4200}}}")));
		assertEquals(4002, status(call("v3tech", "PUT", "/dc_associations/502", "{\"dc_association\":{\"account\":{\"id\":4100}}}")));
		assertEquals("the record written, not the body's customer", 4002, status(call("v3tech", "PUT", "/dc_associations/502", "{\"dc_association\":{\"customer_id\":501,\"account\":{\"id\":4100}}}")));
		// Moving the user's own customer 501 into a foreign account is refused too, so both the
		// old and the new account are checked.
		assertEquals(4002, status(call("v3tech", "PUT", "/dc_associations/501", "{\"dc_association\":{\"account\":{\"id\":4200}}}")));
		// Adding to the user's own account passes, and the id given in the body is kept.
		JSONObject added = call("v3tech", "POST", "/dc_associations", "{\"dc_association\":{\"id\":503,\"account\":{\"id\":4100}}}");
		assertEquals(503, added.getJSONObject("dc_association").getLong("id"));
		assertEquals(2000, status(call("administrator", "PUT", "/dc_associations/503", "{\"dc_association\":{\"account\":{\"id\":4200}}}")));
		// Removed so the customer counts in the other test are not changed by 503.
		sql("DELETE FROM DCAssociation WHERE CUSTOMERID = 503");
	}

	/**
	 * GETs a named operation on /dc_associations as administrator.
	 */
	private static JSONObject get(String operation) throws Exception {
		return call("administrator", "GET", "/dc_associations/" + operation, null);
	}

	@Test
	public void convenienceOperationsAnswerAndErrorsBecome4004() throws Exception {
		assertEquals(3, get("_get_total_customers").getInt("total_customers"));
		// Customer 599 exists only while the combined counts are read. It is deleted before any
		// assertion, so a failure cannot leave it behind.
		sql("INSERT INTO DCAssociation (CUSTOMERID, ACCOUNTID) VALUES (599, 4100)");
		JSONObject counts = get("_get_all_count").getJSONObject("count");
		sql("DELETE FROM DCAssociation WHERE CUSTOMERID = 599");
		assertEquals(1, counts.getInt("unmapped_customers"));
		// Each single-count operation must agree with the matching field of the combined count.
		assertEquals(counts.getInt("total_accounts"), get("_get_total_accounts").getInt("total_accounts"));
		assertEquals(4100, get("_get_mapped_accounts").getJSONArray("mapped_accounts").getJSONObject(0).getJSONObject("account").getInt("id"));
		assertEquals(counts.getInt("unmapped_accounts"), get("_get_unmapped_accounts").getJSONArray("accounts").length());
		// Body template for one mapping: the %d is the customer id and the account is always 1.
		String add = "{\"mappings\":[{\"customer_id\":%d,\"account\":{\"id\":1}}]}";
		// Mapping new customer 503 answers with three mapped accounts; the row is deleted straight
		// after.
		assertEquals(3, call("administrator", "POST", "/dc_associations/_add_account_mapping", String.format(add, 503)).getJSONArray("mapped_accounts").length());
		sql("DELETE FROM DCAssociation WHERE CUSTOMERID = 503");
		// An unknown customer 999 is refused with 4001, while a body without mappings answers
		// 4004.
		assertEquals(4001, status(call("administrator", "POST", "/dc_associations/_add_account_mapping", String.format(add, 999))));
		assertEquals(4004, status(call("administrator", "POST", "/dc_associations/_add_account_mapping", "{}")));
	}
}
