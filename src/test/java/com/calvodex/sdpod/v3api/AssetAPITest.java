/*
 * Exercises the asset endpoints of the v3 API from end to end. A class fixture seeds the shared
 * accounts and users, then adds three assets whose ids stay in static fields for every test. Each
 * test calls the servlet as a given login through the helper and reads ids or status codes from
 * the JSON answers. All tests use one database, and two of them share the printer to the same
 * accounts. Assertions therefore hold in any test order, but rows added here are never removed.
 */
package com.calvodex.sdpod.v3api;

import static com.calvodex.sdpod.v3api.V3APITestUtil.call;
import static com.calvodex.sdpod.v3api.V3APITestUtil.ids;
import static com.calvodex.sdpod.v3api.V3APITestUtil.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class AssetAPITest {
	/**
	 * Filled once per class: printer and server are placed in site 1, laptop in site 4101, which
	 * the fixture maps to account 4100.
	 */
	private static long printer, laptop, server;

	@BeforeClass
	public static void assets() throws Exception {
		// Must run before the adds, because the laptop's site 4101 and accounts 4100 and 4200 only
		// exist once the fixture has inserted them.
		V3APITestUtil.fixture();
		printer = add("{\"asset\":{\"name\":\"V3 Printer\",\"site\":{\"id\":1}}}");
		laptop = add("{\"asset\":{\"name\":\"V3 Laptop\",\"site\":{\"id\":4101}}}");
		server = add("{\"asset\":{\"name\":\"V3 Server\",\"site\":{\"id\":1}}}");
	}

	/**
	 * Posts the body as administrator and returns the new asset's id. If the add is refused the
	 * answer has no "asset" object, so this throws and the class setup fails.
	 */
	private static long add(String input) throws Exception {
		return call("administrator", "POST", "/assets", input).getJSONObject("asset").getLong("id");
	}

	@Test
	public void newAssetTakesItsSitesAccount() throws Exception {
		// The laptop was posted with a site but no account, so account 4100 can only come from
		// site 4101's account mapping.
		assertEquals(4100, call("administrator", "GET", "/assets/" + laptop, null).getJSONObject("asset").getJSONObject("account").getLong("id"));
	}

	@Test
	public void shareToAccountsListsThemAndHistoryNamesThem() throws Exception {
		JSONObject shared = call("administrator", "PUT", "/assets/" + printer + "/_share_asset_to_accounts", "{\"asset\":{\"shared_accounts\":[{\"id\":4100},{\"id\":4200}]}}");
		assertEquals("[4100, 4200]", ids(shared.getJSONObject("asset").getJSONArray("shared_accounts")));
		// Reads the printer's first history entry, the one written by the share above.
		JSONObject diff = call("administrator", "GET", "/assets/" + printer + "/_history", null).getJSONArray("history").getJSONObject(0);
		assertEquals("", diff.getString("previous_value"));
		// The entry lists the two account names joined by ", " in the order they were sent, with
		// an empty previous value.
		assertEquals("V3 Acme, V3 Globex", diff.getString("current_value"));
		// Sharing to an empty list is refused with 4001 rather than clearing the shares.
		assertEquals(4001, status(call("administrator", "PUT", "/assets/" + laptop + "/_share_asset_to_accounts", "{\"asset\":{\"shared_accounts\":[]}}")));
	}

	@Test
	public void requestAssetChoicesAreTheAccountsAndSharedAssets() throws Exception {
		// Repeats the share so this test does not depend on the other test having run first.
		call("administrator", "PUT", "/assets/" + printer + "/_share_asset_to_accounts", "{\"asset\":{\"shared_accounts\":[{\"id\":4100},{\"id\":4200}]}}");
		// Scanner is owned by user 4002, the requester whose choices are asked for below.
		long scanner = add("{\"asset\":{\"name\":\"V3 Scanner\",\"site\":{\"id\":1},\"user\":{\"id\":4002}}}");
		call("administrator", "PUT", "/assets/" + scanner + "/_share_asset_to_accounts", "{\"asset\":{\"shared_accounts\":[{\"id\":4100}]}}");
		String choices = ids(call("v3req", "POST", "/requests/_allowed_values", "{\"field\":\"asset\",\"request\":{\"site\":{\"id\":4101},\"requester\":{\"id\":4002}}}").getJSONArray("asset"));
		// Only the laptop and the scanner come back, in that order. The printer is shared to 4100
		// but is not listed.
		assertEquals("shared assets only of the requester", "[" + laptop + ", " + scanner + "]", choices);
		assertFalse(choices.contains(String.valueOf(server)));
		// Request maintenances must offer exactly the same list as requests.
		assertEquals(choices, ids(call("v3req", "POST", "/request_maintenances/_allowed_values", "{\"field\":\"asset\",\"request_maintenance\":{\"site\":{\"id\":4101},\"requester\":{\"id\":4002}}}").getJSONArray("asset")));
	}

	@Test
	public void departmentChoicesAreTheDepartments() throws Exception {
		// Adds department 4102 in site 4101; the row is left in place.
		V3APITestUtil.sql("INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (4102, 'V3 Desk', 4101)");
		assertTrue(ids(call("administrator", "POST", "/assets/_allowed_values", "{\"field\":\"department\"}").getJSONArray("department")).contains("4102"));
	}

	@Test
	public void metadataMarksAccountOptional() throws Exception {
		JSONObject fields = call("administrator", "GET", "/assets/_metainfo", null).getJSONObject("metainfo").getJSONObject("fields");
		assertFalse(fields.getJSONObject("account").getBoolean("mandatory"));
	}

	@Test
	public void duplicateNameInTheSiteIsRefused() throws Exception {
		// The name differs from the laptop's only in case, yet it is refused with 4008, so the
		// site-wide name check ignores case.
		assertEquals(4008, status(call("administrator", "POST", "/assets", "{\"asset\":{\"name\":\"v3 laptop\",\"site\":{\"id\":4101}}}")));
		// Saving the laptop under its own name passes, so a record is not counted as its own
		// duplicate.
		assertEquals(2000, status(call("administrator", "PUT", "/assets/" + laptop, "{\"asset\":{\"name\":\"V3 Laptop\"}}")));
	}
}
