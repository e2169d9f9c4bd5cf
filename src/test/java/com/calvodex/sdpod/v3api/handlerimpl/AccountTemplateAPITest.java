/*
 * Checks the account template and the additional account fields through /api/v3, all as
 * administrator except one refused call. Template 1 is rewritten with a layout built from LAYOUTS
 * and read back under its id and under two named paths. The field tests create and delete fields
 * under /udf_fields. They set the helpdesk id on the thread because the servlet runs on the
 * calling thread.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.V3APITestUtil.call;
import static com.calvodex.sdpod.v3api.V3APITestUtil.query;
import static com.calvodex.sdpod.v3api.V3APITestUtil.sql;
import static com.calvodex.sdpod.v3api.V3APITestUtil.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.calvodex.mdh.MDHThreadLocal;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Account templates and additional fields of accounts through /api/v3.
 */
public class AccountTemplateAPITest {
	/**
	 * Layout body with a %s slot after udf_multiselect_10 for extra fields; pass "" for none.
	 */
	private static final String LAYOUTS = "\"layouts\": [{\"name\": \"Account\", \"sections\": [{\"name\": \"Details\", \"fields\": [{\"name\": \"name\"}, {\"name\": \"domain_name\"}, {\"name\": \"udf_multiselect_10\"}%s]}]}]";

	@BeforeClass
	public static void data() throws Exception {
		// Registers field 10002 under accountudf_fields so the template may hold it; the row is
		// left in place.
		sql("INSERT INTO EntityFieldDefinition (FIELDID, CATEGORY, NAME, CONTEXT) VALUES (10002, 'account', 'udf_multiselect_10', 'accountudf_fields')");
	}

	@Test
	public void conveniencesAnswerTheDefaultTemplateShapedForOutput() throws Exception {
		// domain_name is sent as the string "[]", not as an array.
		String input = "{\"account_template\": {" + String.format(LAYOUTS, "") + ", \"account\": {\"name\": \"Acme\", \"domain_name\": \"[]\"}}}";
		assertEquals(2000, status(call("administrator", "PUT", "/account_templates/1", input)));
		JSONObject template = call("administrator", "GET", "/account_templates/accounts", null).getJSONObject("account_template");
		assertEquals(1, template.getLong("id"));
		JSONObject account = template.getJSONObject("account");
		assertEquals("Acme", account.getString("name"));
		// The string is answered as an empty array, and the multiselect field, never sent, comes
		// back as an empty array too.
		assertEquals(0, account.getJSONArray("domain_name").length());
		assertEquals(0, account.getJSONObject("accountudf_fields").getJSONArray("udf_multiselect_10").length());
		// The account_info path answers the same template 1 as the accounts path.
		assertEquals(1, call("administrator", "GET", "/account_templates/account_info", null).getJSONObject("account_template").getLong("id"));
	}

	@Test
	public void deleteIsRefused() throws Exception {
		// Template 1 cannot be deleted; the answer is 4007.
		assertEquals(4007, status(call("administrator", "DELETE", "/account_templates/1", null)));
	}

	@Test
	public void addedFieldIsGlobalWithoutSeveralHelpdesks() throws Exception {
		// The finally block resets the id so later tests run with no helpdesk on the thread.
		MDHThreadLocal.setHelpdeskId(1L);
		try {
			JSONObject field = call("administrator", "POST", "/udf_fields", "{\"udf_field\": {\"name\": \"udf_char_12\", \"category\": \"account\"}}").getJSONObject("udf_field");
			// HELPDESKID left null marks the new field as global, and no global_add info remains
			// on the thread.
			assertNull(query("SELECT HELPDESKID FROM EntityFieldDefinition WHERE FIELDID = ?", field.getLong("id")));
			assertNull(MDHThreadLocal.getAdditionalInfo("global_add"));
		} finally {
			MDHThreadLocal.setHelpdeskId(null);
		}
		// A requester adding a field is refused with 4002.
		assertEquals(4002, status(call("v3req", "POST", "/udf_fields", "{\"udf_field\": {\"name\": \"udf_char_13\", \"category\": \"account\"}}")));
	}

	@Test
	public void deletedFieldLeavesLayoutsAndDefaultValues() throws Exception {
		long id = call("administrator", "POST", "/udf_fields", "{\"udf_field\": {\"name\": \"udf_char_11\", \"category\": \"account\"}}").getJSONObject("udf_field").getLong("id");
		String input = "{\"account_template\": {" + String.format(LAYOUTS, ", {\"name\": \"udf_char_11\"}") + ", \"account\": {\"accountudf_fields\": {\"udf_char_11\": \"x\"}}}}";
		// The default value set on the new field comes back in the saved template.
		JSONObject account = call("administrator", "PUT", "/account_templates/1", input).getJSONObject("account_template").getJSONObject("account");
		assertEquals("x", account.getJSONObject("accountudf_fields").getString("udf_char_11"));
		assertEquals(2000, status(call("administrator", "DELETE", "/udf_fields/" + id, null)));
		JSONObject template = call("administrator", "GET", "/account_templates/1", null).getJSONObject("account_template");
		// After the field is deleted, neither the layouts nor the default account values mention
		// it.
		assertFalse(template.getJSONArray("layouts").toString().contains("udf_char_11"));
		assertFalse(template.getJSONObject("account").toString().contains("udf_char_11"));
	}
}
