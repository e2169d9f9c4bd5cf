/*
 * Checks that purchase orders and their payments are limited to the accounts a user may use. Setup
 * creates one order as v3tech in account 4100 and one as administrator in 4200. The tests then try
 * to read, change or pay each as v3tech. A refused update is also checked directly in the table to
 * confirm nothing was saved.
 */
package com.calvodex.sdpod.v3api;

import static com.calvodex.sdpod.v3api.V3APITestUtil.call;
import static com.calvodex.sdpod.v3api.V3APITestUtil.ids;
import static com.calvodex.sdpod.v3api.V3APITestUtil.status;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class PurchaseOrderAPITest {
	/**
	 * acmePO belongs to account 4100, which v3tech may use; globexPO belongs to 4200, which it may
	 * not.
	 */
	private static long acmePO, globexPO;

	@BeforeClass
	public static void orders() throws Exception {
		V3APITestUtil.fixture();
		acmePO = call("v3tech", "POST", "/purchase_orders", "{\"purchase_order\":{\"name\":\"V3 Acme PO\",\"account\":{\"id\":4100}}}").getJSONObject("purchase_order").getLong("id");
		globexPO = call("administrator", "POST", "/purchase_orders", "{\"purchase_order\":{\"name\":\"V3 Globex PO\",\"account\":{\"id\":4200}}}").getJSONObject("purchase_order").getLong("id");
	}

	@Test
	public void accountTheUserMayNotUseIsRefused() throws Exception {
		// Each attempt is refused with 4002: creating in 4200, reading or renaming the 4200 order,
		// and moving the user's own order into 4200.
		assertEquals(4002, status(call("v3tech", "POST", "/purchase_orders", "{\"purchase_order\":{\"name\":\"V3 PO\",\"account\":{\"id\":4200}}}")));
		assertEquals(4002, status(call("v3tech", "GET", "/purchase_orders/" + globexPO, null)));
		assertEquals(4002, status(call("v3tech", "PUT", "/purchase_orders/" + globexPO, "{\"purchase_order\":{\"name\":\"Mine\"}}")));
		assertEquals(4002, status(call("v3tech", "PUT", "/purchase_orders/" + acmePO, "{\"purchase_order\":{\"account\":{\"id\":4200}}}")));
		// Saving the user's own order with its unchanged name still succeeds.
		assertEquals(2000, status(call("v3tech", "PUT", "/purchase_orders/" + acmePO, "{\"purchase_order\":{\"name\":\"V3 Acme PO\"}}")));
	}

	@Test
	public void aRefusedUpdateWritesNothing() throws Exception {
		// The name change and the null account arrive in one update. The whole update is refused
		// with 4001.
		assertEquals(4001, status(call("administrator", "PUT", "/purchase_orders/" + globexPO, "{\"purchase_order\":{\"name\":\"Half\",\"account\":null}}")));
		// Read straight from the table to confirm the name was not written.
		assertEquals("V3 Globex PO", V3APITestUtil.query("SELECT PONAME FROM PurchaseOrder WHERE PURCHASEORDERID = ?", globexPO));
	}

	@Test
	public void listIsScopedToTheUsersAccounts() throws Exception {
		// Only acmePO is listed; this holds while no other test creates an order in account 4100.
		assertEquals("[" + acmePO + "]", ids(call("v3tech", "GET", "/purchase_orders", null).getJSONArray("purchase_orders")));
	}

	@Test
	public void requestedByMustBelongToThePOAccount() throws Exception {
		// Requester 4003 belongs to account 4200, not to the order's 4100, so it is refused with
		// 4001.
		assertEquals(4001, status(call("v3tech", "PUT", "/purchase_orders/" + acmePO, "{\"purchase_order\":{\"requested_by\":{\"id\":4003}}}")));
		// A requester given by login name is resolved to user id 4002.
		JSONObject po = call("v3tech", "PUT", "/purchase_orders/" + acmePO, "{\"purchase_order\":{\"requested_by\":{\"name\":\"v3req\"}}}").getJSONObject("purchase_order");
		assertEquals(4002, po.getJSONObject("requested_by").getLong("id"));
	}

	@Test
	public void paymentsNeedThePurchaseOrdersAccount() throws Exception {
		// Both adding and listing payments on the 4200 order are refused for v3tech.
		assertEquals(4002, status(call("v3tech", "POST", "/purchase_orders/" + globexPO + "/payments", "{\"po_payment\":{\"amount\":10}}")));
		assertEquals(4002, status(call("v3tech", "GET", "/purchase_orders/" + globexPO + "/payments", null)));
		// An unknown order id answers 4007 even for administrator.
		assertEquals(4007, status(call("administrator", "POST", "/purchase_orders/999999/payments", "{\"po_payment\":{\"amount\":1}}")));
		call("v3tech", "POST", "/purchase_orders/" + acmePO + "/payments", "{\"po_payment\":{\"amount\":25.5}}");
		// The amount is a double, so it is compared with a 0.001 tolerance.
		assertEquals(25.5, call("v3tech", "GET", "/purchase_orders/" + acmePO + "/payments", null).getJSONArray("payments").getJSONObject(0).getDouble("amount"), 0.001);
	}
}
