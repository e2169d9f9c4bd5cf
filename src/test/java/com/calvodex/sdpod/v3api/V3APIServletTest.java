package com.calvodex.sdpod.v3api;

import static com.calvodex.sdpod.v3api.V3APITestUtil.call;
import static com.calvodex.sdpod.v3api.V3APITestUtil.status;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class V3APIServletTest {
	@Test
	public void addUpdateGetHistoryDeleteThroughTheServlet() throws Exception {
		JSONObject added = call("administrator", "POST", "/accounts", "{\"account\":{\"name\":\"Servlet Co\"}}");
		assertEquals(2000, status(added));
		long id = added.getJSONObject("account").getLong("id");
		assertEquals("Servlet Co 2", call("administrator", "PUT", "/accounts/" + id, "{\"account\":{\"name\":\"Servlet Co 2\"}}").getJSONObject("account").getString("name"));
		JSONObject history = call("administrator", "GET", "/accounts/" + id + "/_history", null).getJSONArray("history").getJSONObject(0);
		assertEquals("Servlet Co", history.getString("previous_value"));
		assertEquals(2000, status(call("administrator", "DELETE", "/accounts/" + id, null)));
		assertEquals(4007, status(call("administrator", "GET", "/accounts/" + id, null)));
	}

	@Test
	public void listSearchMetainfoAndErrors() throws Exception {
		JSONObject list = call("administrator", "GET", "/accounts", "{\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"value\":\"MSP Organization\"}}}");
		assertEquals(1, list.getJSONArray("accounts").length());
		assertEquals(true, call("administrator", "GET", "/accounts/_metainfo", null).getJSONObject("metainfo").getJSONObject("fields").getJSONObject("name").getBoolean("mandatory"));
		assertEquals(4007, status(call("administrator", "GET", "/nothings", null)));
		assertEquals(4001, status(call("administrator", "POST", "/accounts", "{bad")));
	}
}
