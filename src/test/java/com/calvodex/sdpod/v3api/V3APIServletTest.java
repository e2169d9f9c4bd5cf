/*
 * One walk through the servlet's generic behaviour: add an account, find it by name, delete it,
 * then check the error codes for a missing record, an unknown path, malformed JSON and a broken
 * reference.
 */
package com.calvodex.sdpod.v3api;

import static com.calvodex.sdpod.v3api.V3APITestUtil.call;
import static com.calvodex.sdpod.v3api.V3APITestUtil.status;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class V3APIServletTest {
	@Test
	public void searchDeleteAndErrors() throws Exception {
		long id = call("administrator", "POST", "/accounts", "{\"account\":{\"name\":\"Servlet Co\"}}").getJSONObject("account").getLong("id");
		// A GET still carries input_data, here holding the search criteria.
		assertEquals(1, call("administrator", "GET", "/accounts", "{\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"value\":\"Servlet Co\"}}}").getJSONArray("accounts").length());
		assertEquals(2000, status(call("administrator", "DELETE", "/accounts/" + id, null)));
		// After the delete the id answers 4007, the same code as a path with no entity.
		assertEquals(4007, status(call("administrator", "GET", "/accounts/" + id, null)));
		assertEquals(4007, status(call("administrator", "GET", "/nothings", null)));
		// Malformed JSON gives 4001, as does a task pointing at a request that does not exist.
		assertEquals(4001, status(call("administrator", "POST", "/accounts", "{bad")));
		assertEquals(4001, status(call("administrator", "POST", "/tasks", "{\"task\":{\"title\":\"T\",\"associated_entity\":\"request\",\"request\":{\"id\":999999}}}")));
	}
}
