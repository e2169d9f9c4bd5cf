/*
 * Covers three smaller entities through the servlet: loan choices, operational hours and
 * domain-to-account mappings. Each test seeds what it needs with direct SQL on top of the shared
 * fixture. Config rows that change behaviour are removed in finally blocks, so later tests see the
 * default settings.
 */
package com.calvodex.sdpod.v3api;

import static com.calvodex.sdpod.v3api.V3APITestUtil.call;
import static com.calvodex.sdpod.v3api.V3APITestUtil.ids;
import static com.calvodex.sdpod.v3api.V3APITestUtil.sql;
import static com.calvodex.sdpod.v3api.V3APITestUtil.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Asset loans, operational hours and Azure domains through the servlet.
 */
public class MSPV3EntitiesTest {
	@BeforeClass
	public static void data() throws Exception {
		V3APITestUtil.fixture();
	}

	@Test
	public void loanedToChoicesCarryThePortalTechniciansSubQuery() throws Exception {
		// Marks 4001 as a portal technician; the row stays for the rest of the run.
		sql("INSERT INTO PortalTechnicians (USERID) VALUES (4001)");
		String users = ids(call("administrator", "POST", "/asset_loans/_allowed_values", "{\"field\":\"loaned_to\"}").getJSONArray("loaned_to"));
		// The marked user is left out of the choices while requester 4002 stays in.
		assertFalse(users.contains("4001"));
		assertTrue(users.contains("4002"));
	}

	@Test
	public void operationalHoursAreRegularAndHideSpecialFields() throws Exception {
		JSONObject fields = call("administrator", "GET", "/operational_hours/_metainfo", null).getJSONObject("metainfo").getJSONObject("fields");
		// Keys are sorted through a TreeSet so the check does not depend on JSON key order; only
		// name and site may be exposed.
		assertEquals("[name, site]", new java.util.TreeSet<>(fields.keySet()).toString());
		JSONObject added = call("administrator", "POST", "/operational_hours", "{\"operational_hour\":{\"name\":\"Night\",\"is_special\":true,\"site\":{\"id\":4101}}}");
		// The body asked for is_special true, but the stored hour comes back regular.
		assertFalse(added.getJSONObject("operational_hour").getBoolean("is_special"));
		String hour = "/operational_hours/" + added.getJSONObject("operational_hour").getLong("id");
		// An update that keeps the same name must not add any history entry.
		call("administrator", "PUT", hour, "{\"operational_hour\":{\"name\":\"Night\"}}");
		assertEquals(0, call("administrator", "GET", hour + "/_history", null).getJSONArray("history").length());
	}

	@Test
	public void unmappedAccountsOfAzureDomains() throws Exception {
		call("administrator", "POST", "/azure_domains", "{\"azure_domain\":{\"name\":\"acme.example\",\"account\":{\"id\":4100}}}");
		// The header pair goes through call's varargs. Without it the same operation answers 4007,
		// as the last assertion shows.
		String unmapped = ids(call("administrator", "GET", "/azure_domains/_get_unmapped_accounts", null, "X-Requested-With", "XMLHttpRequest").getJSONArray("account"));
		// Once mapped to a domain, account 4100 drops out of the unmapped list while 4200 stays.
		assertTrue(unmapped.contains("4200") && !unmapped.contains("4100"));
		// With several domains allowed per account, 4100 is offered again. The finally block
		// removes the setting even when the assertion fails.
		sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('AZURE_DOMAIN', 'ALLOW_MULTIPLE_DOMAINS_FOR_ACCOUNTS', 'true')");
		try {
			assertTrue(ids(call("administrator", "GET", "/azure_domains/_get_unmapped_accounts", null, "X-Requested-With", "XMLHttpRequest").getJSONArray("account")).contains("4100"));
		} finally {
			sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'AZURE_DOMAIN'");
		}
		assertEquals(4007, status(call("administrator", "GET", "/azure_domains/_get_unmapped_accounts", null)));
	}
}
