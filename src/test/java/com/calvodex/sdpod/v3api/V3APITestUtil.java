/*
 * Test helpers that seed a shared fixture, drive the v3 servlet with mock HTTP objects, and reduce
 * JSON answers to ids and status codes. fixture inserts the common accounts, sites and users once
 * per JVM. call builds a request, runs a new servlet on it and parses the body as JSON. sql and
 * query run statements on a connection taken from RelationalAPI for setup and direct checks.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Calls the v3 API servlet as a user. Data: accounts 4100 "V3 Acme" (site 4101), 4200 "V3 Globex" (site 4201);
 * technician v3tech (4001) of Acme, requesters v3req (4002, Acme), v3glob (4003, Globex).
 */
public class V3APITestUtil {
	/**
	 * Set on the first fixture call so later test classes in the same JVM skip the inserts.
	 */
	private static boolean created;

	/**
	 * Synchronized so two classes starting together cannot both insert and hit duplicate keys; the
	 * rows are never removed.
	 */
	public static synchronized void fixture() throws Exception {
		if (created) {
			return;
		}
		created = true;
		// Runs in order: AaaLogin is filled by copying the AaaUser rows inserted just before it.
		sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (4101, 'V3 Acme Site'), (4201, 'V3 Globex Site')", "INSERT INTO SiteDefinition (SITEID) VALUES (4101), (4201)",
				"INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, DEFAULTSITEID) VALUES (4100, 'V3 Acme', 4101), (4200, 'V3 Globex', 4201)",
				"INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (4101, 4100), (4201, 4200)",
				"INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (4001, 'v3tech'), (4002, 'v3req'), (4003, 'v3glob')",
				"INSERT INTO AaaLogin (USER_ID, NAME) SELECT USER_ID, FIRST_NAME FROM AaaUser WHERE USER_ID BETWEEN 4001 AND 4003",
				"INSERT INTO SDUser (USERID, ISTECHNICIAN) VALUES (4001, TRUE), (4002, FALSE), (4003, FALSE)",
				"INSERT INTO TechnicianAccountMapping (USERID, ACCOUNTID) VALUES (4001, 4100)", "INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (4002, 4100), (4003, 4200)",
				"INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (4002, 4101), (4003, 4201)");
	}

	/**
	 * The path after /api/v3 is set as path info, which the servlet sees as the container would
	 * split it. The login is the remote user, and the body is always sent as the input_data
	 * parameter, even on GET and DELETE.
	 */
	public static JSONObject call(String user, String method, String path, String inputData, String... headers) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/api/v3" + path);
		request.setServletPath("/api/v3");
		request.setPathInfo(path);
		request.setRemoteUser(user);
		if (inputData != null) {
			request.setParameter("input_data", inputData);
		}
		// Headers come in name/value pairs; a trailing name without a value is skipped by the i +
		// 1 bound.
		for (int i = 0; i + 1 < headers.length; i += 2) {
			request.addHeader(headers[i], headers[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A new servlet handles each call. The answer must be JSON, or the JSONObject constructor
		// throws.
		new V3APIServlet().service(request, response);
		return new JSONObject(response.getContentAsString());
	}

	public static int status(JSONObject answer) {
		JSONObject status = answer.getJSONObject("response_status");
		// A failed answer with messages gives its first message's code instead. For example, a
		// top-level 4000 with a message coded 4002 gives 4002, while 2000 is always returned as
		// is.
		return status.has("messages") && status.getInt("status_code") != 2000 ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	public static String ids(JSONArray array) {
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < array.length(); i++) {
			// Reads each element's id as stored, giving strings such as "[4100, 4200]"; an empty
			// array gives "[]".
			ids.append(i == 0 ? "" : ", ").append(array.getJSONObject(i).get("id"));
		}
		return "[" + ids + "]";
	}

	/**
	 * Runs the statements; the first column of the first row of the first query among them, else null.
	 */
	public static Object sql(String... statements) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			for (String statement : statements) {
				// execute is true only for a statement that returns rows. The method returns
				// there, so statements after the first query are not run.
				if (st.execute(statement)) {
					ResultSet rs = st.getResultSet();
					return rs.next() ? rs.getObject(1) : null;
				}
			}
		}
		return null;
	}

	/**
	 * Binds params to the ? markers in order from 1. It returns the first column of the first row,
	 * or null for inserts and updates.
	 */
	public static Object query(String sql, Object... params) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			if (ps.execute()) {
				try (ResultSet rs = ps.getResultSet()) {
					return rs.next() ? rs.getObject(1) : null;
				}
			}
		}
		return null;
	}
}
