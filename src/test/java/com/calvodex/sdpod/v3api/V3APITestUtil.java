package com.calvodex.sdpod.v3api;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Calls the v3 API servlet as a signed-in user, and the data of the v3 tests: accounts 4100 "V3 Acme" (site
 * 4101) and 4200 "V3 Globex" (site 4201); technician v3tech (4001) of Acme, requesters v3req (4002, Acme) and
 * v3glob (4003, Globex).
 */
public class V3APITestUtil {
	private static boolean created;

	public static synchronized void fixture() throws Exception {
		if (created) {
			return;
		}
		created = true;
		for (String[] a : new String[][]{{"4100", "4101", "V3 Acme"}, {"4200", "4201", "V3 Globex"}}) {
			sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (" + a[1] + ", '" + a[2] + " Site')", "INSERT INTO SiteDefinition (SITEID) VALUES (" + a[1] + ")",
					"INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, DEFAULTSITEID) VALUES (" + a[0] + ", '" + a[2] + "', " + a[1] + ")",
					"INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (" + a[1] + ", " + a[0] + ")");
		}
		for (String[] u : new String[][]{{"4001", "v3tech", "TRUE"}, {"4002", "v3req", "FALSE"}, {"4003", "v3glob", "FALSE"}}) {
			sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (" + u[0] + ", '" + u[1] + "')", "INSERT INTO AaaLogin (USER_ID, NAME) VALUES (" + u[0] + ", '" + u[1] + "')",
					"INSERT INTO SDUser (USERID, ISTECHNICIAN) VALUES (" + u[0] + ", " + u[2] + ")");
		}
		sql("INSERT INTO TechnicianAccountMapping (USERID, ACCOUNTID) VALUES (4001, 4100)", "INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (4002, 4100), (4003, 4200)",
				"INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (4002, 4101), (4003, 4201)");
	}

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

	/** The "id"s of the array's objects as text, e.g. "[4100, 4200]". */
	public static String ids(JSONArray array) {
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < array.length(); i++) {
			ids.append(i == 0 ? "" : ", ").append(array.getJSONObject(i).get("id"));
		}
		return "[" + ids + "]";
	}

	public static void sql(String... statements) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			for (String statement : statements) {
				st.execute(statement);
			}
		}
	}
}
