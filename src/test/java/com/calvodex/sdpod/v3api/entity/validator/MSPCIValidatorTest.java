/*
 * Checks the CI validator's account look-ups by calling them directly, then the account and site a
 * CI gets when it is posted through the servlet. Both tests call the shared fixture for accounts
 * 4100 and 4200 and their sites.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.sdpod.v3api.V3APITestUtil.call;
import static org.junit.Assert.assertEquals;

import com.calvodex.sdpod.v3api.V3APITestUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The CI's account follows its site only under the MSP licence (never installed); the account look-ups are
 * called directly.
 */
public class MSPCIValidatorTest {
	@Test
	public void accountReferenceFieldAndSiteOfAnAccount() throws Exception {
		V3APITestUtil.fixture();
		// A validator for the entity registered as "ci".
		MSPCIValidator validator = new MSPCIValidator(Entity.getByName("ci"));
		assertEquals("accounts", validator.getRefField(new SDModule(null, "account")).getName());
		// The site of account 4100 is 4101, the default site the fixture gave it.
		assertEquals(Long.valueOf(4101), validator.getSiteId(new SDModule(null, "account"), 4100L));
		assertEquals("site", validator.getRefField(new SDModule(null, "site")).getName());
		// A CI posted with both site and account keeps account 4100.
		assertEquals(4100, call("administrator", "POST", "/cis", "{\"ci\":{\"name\":\"V3 Router\",\"site\":{\"id\":4101},\"account\":{\"id\":4100}}}").getJSONObject("ci").getJSONObject("account").getLong("id"));
	}

	@Test
	public void ciWithAccountsTakesTheSiteOfTheFirstAndKeepsThem() throws Exception {
		V3APITestUtil.fixture();
		// Only accounts are given. The site comes from the first one, 4101, and both accounts are
		// kept in the order sent.
		JSONObject ci = call("administrator", "POST", "/cis", "{\"ci\":{\"name\":\"V3 Switch\",\"accounts\":[{\"id\":4100},{\"id\":4200}]}}").getJSONObject("ci");
		assertEquals(4101, ci.getJSONObject("site").getLong("id"));
		assertEquals("[4100, 4200]", V3APITestUtil.ids(call("administrator", "GET", "/cis/" + ci.get("id"), null).getJSONObject("ci").getJSONArray("accounts")));
	}
}
