package com.calvodex.sdpod.v3api;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Calls the v3 API servlet as a signed-in user and runs SQL to make test data.
 */
public class V3APITestUtil {
	public static JSONObject call(String user, String method, String path, String inputData, String... headers) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/api/v3" + path);
		request.setServletPath("/api/v3");
		request.setPathInfo(path);
		request.setRemoteUser(user);
		if (inputData != null) {
			request.setParameter("input_data", inputData);
		}
		for (int i = 0; i + 1 < headers.length; i += 2) {
			request.addHeader(headers[i], headers[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new V3APIServlet().service(request, response);
		return new JSONObject(response.getContentAsString());
	}

	public static int status(JSONObject answer) {
		JSONObject status = answer.getJSONObject("response_status");
		return status.has("messages") && status.getInt("status_code") != 2000 ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	public static void sql(String... statements) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			for (String statement : statements) {
				st.execute(statement);
			}
		}
	}
}
