/*
 * Sends account operations through the servlet as different users and checks the status each
 * refusal or success yields; the pairs of calls show that the first failing check decides the
 * code.
 */
package com.calvodex.sdpod.v3api.utils.account;

import static com.calvodex.sdpod.v3api.V3APITestUtil.call;
import static com.calvodex.sdpod.v3api.V3APITestUtil.status;
import static org.junit.Assert.assertEquals;

import com.calvodex.sdpod.v3api.V3APITestUtil;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The checks of AccountConvenienceOperations.getOperation through the servlet, in their order: HTTP operation
 * (4020), role (4002), licence or web client (4007).
 */
public class AccountConvenienceRulesTest {
	/**
	 * Header name and value that mark a call as coming from the web client; passed as the extra
	 * argument of call and reused by AccountConvenienceOpTest.
	 */
	static final String[] WEB = {"X-Requested-With", "XMLHttpRequest"};

	@Test
	public void rules() throws Exception {
		V3APITestUtil.fixture();
		// A PUT to a GET operation and a GET to a PUT one fail on the operation check, so the
		// role, even of v3req, is never the reason.
		assertEquals(4020, status(call("v3req", "PUT", "/accounts/1/get_technicians", "{}")));
		assertEquals(4020, status(call("administrator", "GET", "/accounts/1/_merge", null)));
		assertEquals(4002, status(call("v3req", "GET", "/accounts/1/get_technicians", null)));
		// v3req is refused by role even with the web header, while administrator gets past the
		// role and fails on licence or web client.
		assertEquals(4002, status(call("v3req", "PUT", "/accounts/_archive", "{\"ids\":[1]}", WEB)));
		assertEquals(4007, status(call("administrator", "PUT", "/accounts/_archive", "{\"ids\":[1]}", WEB)));
		assertEquals(4007, status(call("administrator", "GET", "/accounts/1/sold_products", null)));
		// The same call differs only by the header: without it the reply is 4007, with it 2000.
		assertEquals(4007, status(call("administrator", "GET", "/accounts/get_all_accounts", null)));
		assertEquals(2000, status(call("administrator", "GET", "/accounts/get_all_accounts", null, WEB)));
		assertEquals(2000, status(call("administrator", "GET", "/accounts/1/get_technicians", null)));
		assertEquals(2000, status(call("system", "GET", "/accounts/1/get_technicians", null)));
		// info is open to v3req, unlike get_technicians.
		assertEquals(2000, status(call("v3req", "GET", "/accounts/1/info", null)));
		// An unknown operation name ends in the 4007 branch and is echoed in the message.
		JSONObject unknown = call("administrator", "GET", "/accounts/1/no_such_operation", null);
		assertEquals(4007, status(unknown));
		assertEquals("Unknown operation no_such_operation", unknown.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
		assertEquals("MSP Organization", call("v3req", "GET", "/accounts/1", null).getJSONObject("account").getString("name"));
	}
}
