/*
 * Checks site deletion through the v3 DELETE /sites endpoint and the account-archive helpers of
 * MSPSiteUtil against rows inserted once for the whole class. Each test calls the API as a named
 * user, reads the status or the first response message, then queries the database directly through
 * DBUtilities to see what deletion or archiving left behind. All tests share the class data and
 * the code fixes no run order, so a delete or deactivation in one test changes rows the others can
 * read.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.V3APITestUtil.call;
import static com.calvodex.sdpod.v3api.V3APITestUtil.ids;
import static com.calvodex.sdpod.v3api.V3APITestUtil.sql;
import static com.calvodex.sdpod.v3api.V3APITestUtil.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.adventnet.servicedesk.setup.util.MSPSiteUtil;
import com.adventnet.servicedesk.utils.DBUtilities;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Site deletion through /api/v3 and the sites of an archived account. Accounts 11100 (default site 11101, site
 * 11102) and 11200 (default site 11201, site 11202); account admin tmpladm of 11100; technician 11014 of 11100 on
 * site 11102.
 */
public class SiteDeleteAPITest {
	/**
	 * Builds two accounts, each with a default site set through DEFAULTSITEID and a second site,
	 * so a non-default site can be deleted while its account keeps one. tmpladm gets the
	 * SDAccountAdmin role by copying its id from AaaRole and is mapped only to 11100. Technician
	 * 11014 is mapped to 11100 and to site 11102 alone, and site 11202 owns a department and a
	 * queue for the archive test.
	 */
	@BeforeClass
	public static void data() throws Exception {
		sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (11101, 'S A1'), (11102, 'S A2'), (11201, 'S B1'), (11202, 'S B2')",
				"INSERT INTO SiteDefinition (SITEID) VALUES (11101), (11102), (11201), (11202)",
				"INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, DEFAULTSITEID) VALUES (11100, 'S A', 11101), (11200, 'S B', 11201)",
				"INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (11101, 11100), (11102, 11100), (11201, 11200), (11202, 11200)",
				"INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (11013, 'tmpladm'), (11014, 'tmpltech')", "INSERT INTO AaaLogin (USER_ID, NAME) VALUES (11013, 'tmpladm')",
				"INSERT INTO AaaUserRole (USER_ID, ROLE_ID) SELECT 11013, ROLE_ID FROM AaaRole WHERE NAME = 'SDAccountAdmin'",
				"INSERT INTO TechnicianAccountMapping (USERID, ACCOUNTID) VALUES (11013, 11100), (11014, 11100)", "INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (11014, 11102)",
				"INSERT INTO SiteConfigSettings (SITEID, ACCOUNTID) VALUES (11102, 11100)",
				"INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (11060, 'D', 11202)", "INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, SITEID) VALUES (11070, 'Q', 11202)");
	}

	/**
	 * Returns the first entry of response_status.messages; org.json throws a JSONException if that
	 * path is missing, so it is only used on calls expected to fail with a message.
	 */
	private JSONObject message(JSONObject answer) {
		return answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
	}

	@Test
	public void defaultAndLastSiteOfAnAccountAreKept() throws Exception {
		// 11101 is the DEFAULTSITEID of account 11100, so the delete is refused with 4005 and the
		// reply names the site.
		JSONObject message = message(call("administrator", "DELETE", "/sites/11101", null));
		assertEquals(4005, message.getInt("status_code"));
		assertEquals("The site is the default site of an account and cannot be deleted.", message.getString("message"));
		assertEquals("S A1", message.getString("name"));
		// Account 11300 has no DEFAULTSITEID and two sites, so neither is blocked as a default;
		// deleting 11302 succeeds and leaves 11301 as the only site, which the next call must
		// refuse as the last one.
		sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (11301, 'S C1'), (11302, 'S C2')", "INSERT INTO SiteDefinition (SITEID) VALUES (11301), (11302)",
				"INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (11300, 'S C')", "INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (11301, 11300), (11302, 11300)");
		assertEquals(2000, status(call("administrator", "DELETE", "/sites/11302", null)));
		assertEquals("The site is the last site of its account and cannot be deleted.", message(call("administrator", "DELETE", "/sites/11301", null)).getString("message"));
	}

	@Test
	public void accountAdminDeletesOnlySitesOfTheirAccounts() throws Exception {
		// tmpladm administers only 11100 and 11202 belongs to 11200, so the refusal comes from
		// permission, not from the default or last-site rules.
		assertEquals("You are not allowed to do this.", message(call("tmpladm", "DELETE", "/sites/11202", null)).getString("message"));
	}

	@Test
	public void deletedSiteTakesItsTechniciansAccountMapping() throws Exception {
		// 11102 is neither the default nor the last site of 11100, so it can be deleted; the row
		// stays and is only flagged through ISDELETED.
		assertEquals(2000, status(call("tmpladm", "DELETE", "/sites/11102", null)));
		assertEquals("true", DBUtilities.getInstance().getOneValue("SELECT ISDELETED FROM SiteDefinition WHERE SITEID = 11102"));
		// Technician 11014 worked only on 11102, so after deletion no TechnicianAccountMapping row
		// may remain for them, and the site's SiteConfigSettings row must be gone as well.
		assertNull(DBUtilities.getInstance().getOneValue("SELECT ACCOUNTID FROM TechnicianAccountMapping WHERE USERID = 11014"));
		assertNull(DBUtilities.getInstance().getOneValue("SELECT ACCOUNTID FROM SiteConfigSettings WHERE SITEID = 11102"));
	}

	@Test
	public void siteAddedToAnAccountIsListedUntilDeleted() throws Exception {
		// Two sites are created under 11200 through POST; their ids are kept as strings so they
		// can be spliced into SQL and compared with the output of ids.
		String[] sites = new String[2];
		for (int i = 0; i < 2; i++) {
			sites[i] = call("administrator", "POST", "/sites", "{\"site\":{\"name\":\"S B" + (i + 3) + "\",\"account\":{\"id\":11200}}}").getJSONObject("site").get("id").toString();
		}
		// The comparison is order-sensitive: get_sites must list the two preset sites first, then
		// the new ones in creation order.
		assertEquals("[11201, 11202, " + sites[0] + ", " + sites[1] + "]", ids(call("administrator", "GET", "/accounts/11200/get_sites", null).getJSONArray("sites")));
		// Technician 11015 is placed on both new sites with a config row only for the second; the
		// account mapping is checked only after both sites are deleted, when the technician has no
		// site left in 11200.
		sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (11015, 'sitetech')", "INSERT INTO TechnicianAccountMapping (USERID, ACCOUNTID) VALUES (11015, 11200)",
				"INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (11015, " + sites[0] + "), (11015, " + sites[1] + ")", "INSERT INTO SiteConfigSettings (SITEID, ACCOUNTID) VALUES (" + sites[1] + ", 11200)");
		assertEquals(2000, status(call("administrator", "DELETE", "/sites/" + sites[0], null)));
		assertFalse(ids(call("administrator", "GET", "/accounts/11200/get_sites", null).getJSONArray("sites")).contains(sites[0]));
		assertEquals(2000, status(call("administrator", "DELETE", "/sites/" + sites[1], null)));
		assertNull(DBUtilities.getInstance().getOneValue("SELECT ACCOUNTID FROM TechnicianAccountMapping WHERE USERID = 11015"));
	}

	@Test
	public void archivedAccountsSitesAreDeactivatedWithoutChildren() throws Exception {
		// Archiving runs in two steps, deactivation and then child removal, each taking the site
		// ids as Long values in an Object array.
		MSPSiteUtil.getInstance().deactivateSitesForAccountArchive(new Object[]{11202L});
		MSPSiteUtil.getInstance().deleteChildEntitiesForAccountArchive(new Object[]{11202L});
		// The site must stay in place but inactive; its department row is expected gone, while its
		// queue is only flagged ISDELETED.
		assertEquals("false", DBUtilities.getInstance().getOneValue("SELECT ISACTIVE FROM SiteDefinition WHERE SITEID = 11202"));
		assertNull(DBUtilities.getInstance().getOneValue("SELECT DEPTNAME FROM DepartmentDefinition WHERE DEPTID = 11060"));
		assertEquals("true", DBUtilities.getInstance().getOneValue("SELECT ISDELETED FROM QueueDefinition WHERE QUEUEID = 11070"));
	}
}
