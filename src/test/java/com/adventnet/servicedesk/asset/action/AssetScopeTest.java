/*
 * Runs the asset import, export, Windows domain import and network discovery actions against two
 * accounts. Each must work in the account of the chosen site, parameter or session value. makeData
 * seeds technician 5001 mapped to account 5101, and sites 5201 and 5202 of accounts 5101 and 5102.
 * It also adds a domain and a network per account, and credentials for no account, for 5101 and
 * for 5102. scope puts an account, an admin flag and a user id on the thread before each action,
 * and clear removes them afterwards.
 */
package com.adventnet.servicedesk.asset.action;

import static com.calvodex.sdpod.v3api.V3APITestUtil.query;
import static org.junit.Assert.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.asset.form.ExportImportForm;
import com.adventnet.servicedesk.asset.form.ImportWindowsWSForm;
import com.adventnet.servicedesk.asset.form.NodeDiscoveryForm;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import javax.servlet.http.Cookie;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class AssetScopeTest
{
	/**
	 * One mapping with a success forward for every action; the actions are called directly, so a
	 * forward is only returned, never rendered.
	 */
	static final ActionMapping MAPPING = new ActionMapping("x", "x", new HashMap<String, ActionForward>() {{ put("success", new ActionForward("/x.jsp")); }});

	@BeforeClass
	public static void makeData() throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.execute("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (5001, 'tech5')");
			st.execute("INSERT INTO SDUser (USERID, TYPEID, ISTECHNICIAN) VALUES (5001, 1, TRUE)");
			st.execute("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (5201, 'Site A'), (5202, 'Site B')");
			st.execute("INSERT INTO SiteDefinition (SITEID) VALUES (5201), (5202)");
			st.execute("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (5101, 'Acme5'), (5102, 'Beta5')");
			st.execute("INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (5201, 5101), (5202, 5102)");
			st.execute("INSERT INTO TechnicianAccountMapping (USERID, ACCOUNTID) VALUES (5001, 5101)");
			st.execute("INSERT INTO DomainInfo (DOMAINID, DOMAINNAME, ACCOUNTID) VALUES (5301, 'ACME', 5101), (5302, 'BETA', 5102)");
			st.execute("INSERT INTO NetworkInfo (NETWORKADDRESS, ACCOUNTID) VALUES ('10.5.1.0', 5101), ('10.5.2.0', 5102)");
			st.execute("INSERT INTO Credentials (CREDENTIALID, CREDENTIALNAME, DEVICETYPE) VALUES (5401, 'global', 'Win'), (5402, 'acme', 'Win'), (5403, 'beta', 'Win')");
			st.execute("INSERT INTO CredentialsAccountMapping (CREDENTIALID, ACCOUNTID) VALUES (5401, NULL), (5402, 5101), (5403, 5102)");
		}
	}

	@After
	public void clear()
	{
		MSPThreadLocal.remove();
	}

	/**
	 * Key "1" takes the account, which every test sets to "0", key "11" takes the admin flag, and
	 * "userId" names the acting technician.
	 */
	static void scope(String accountId, Boolean admin, Long userId)
	{
		HashMap map = new HashMap();
		map.put("1", accountId);
		map.put("11", admin);
		map.put("userId", userId);
		MSPThreadLocal.set(map);
	}

	@Test
	public void exportAndImportWorkInTheAccountOfTheChosenSite() throws Exception
	{
		// Import into site 5202 puts both assets in account 5102, and the quoted "PC, 1" stays one
		// name despite its comma.
		scope("0", false, 5001L);
		ExportImportForm form = new ExportImportForm();
		form.setSubmit("Import");
		form.setSite("5202");
		form.setCsvData("Asset Name\n\"PC, 1\"\nPC2\n");
		MockHttpServletRequest request = new MockHttpServletRequest();
		new MSPExportImportAction().execute(MAPPING, form, request, new MockHttpServletResponse());
		assertEquals(2, request.getAttribute("importedCount"));
		assertEquals(Arrays.asList("PC, 1", "PC2"), request.getAttribute("assetList"));

		form.setSubmit("Export");
		MockHttpServletResponse response = csvResponse();
		// Export writes the CSV to the response itself and returns no forward. Every name is
		// quoted on the way out; the header is not.
		assertNull(new MSPExportImportAction().execute(MAPPING, form, new MockHttpServletRequest(), response));
		assertEquals("Asset Name\n\"PC, 1\"\n\"PC2\"\n", response.getContentAsString());
		// Site 5201 belongs to account 5101, which has none of the imported assets, so only the
		// header comes back.
		form.setSite("5201");
		response = csvResponse();
		new MSPExportImportAction().execute(MAPPING, form, new MockHttpServletRequest(), response);
		assertEquals("Asset Name\n", response.getContentAsString());
	}

	/**
	 * Ignores the content type the action sets, so the mock keeps its default encoding when the
	 * body is read back.
	 */
	private static MockHttpServletResponse csvResponse()
	{
		return new MockHttpServletResponse() {
			public void setContentType(String type) {}
		};
	}

	@Test
	public void windowsImportRunsInTheChosenAccountWithTheAdminFlag() throws Exception
	{
		scope("0", false, 5001L);
		ImportWindowsWSForm form = new ImportWindowsWSForm();
		form.setCheckSubmit("Import");
		form.setDomainName("ACME");
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The account comes from this parameter and is saved in the session. Only ACME, 5101's
		// domain, is listed, and the scan row is stored under 5101.
		request.addParameter("persistentAccountId", "5101");
		new MSPImportWindowsWSAction().execute(MAPPING, form, request, new MockHttpServletResponse());
		assertEquals("5101", request.getSession().getAttribute("persistentAccountId"));
		assertEquals(Arrays.asList("ACME"), request.getAttribute("DomainsList"));
		assertEquals(5101L, query("SELECT ACCOUNTID FROM AssetScan WHERE SCANID = ? AND TARGET = 'ACME' AND SCANTYPE = 'WindowsDomain'", request.getAttribute("scanId")));

		// without an account the domains of every account are listed to SDAdmin only
		request = new MockHttpServletRequest();
		// A new request carries no account: with the SDAdmin role every account's domains are
		// listed, and without it the list is empty.
		request.addUserRole("SDAdmin");
		new MSPImportWindowsWSAction().execute(MAPPING, form, request, new MockHttpServletResponse());
		assertTrue(((java.util.List) request.getAttribute("DomainsList")).containsAll(Arrays.asList("ACME", "BETA")));
		request = new MockHttpServletRequest();
		new MSPImportWindowsWSAction().execute(MAPPING, form, request, new MockHttpServletResponse());
		assertEquals(Arrays.asList(), request.getAttribute("DomainsList"));
	}

	@Test
	public void discoveryListsAndScansInTheAccount() throws Exception
	{
		scope("0", false, 5001L);
		NodeDiscoveryForm form = new NodeDiscoveryForm();
		form.setDomain_network("1");
		form.setDevType("Win");
		MockHttpServletRequest request = new MockHttpServletRequest();
		// Session account 5102 and cookie account 5101 disagree; the domain list shows 5102's
		// network, so the session value wins.
		request.getSession().setAttribute("persistentAccountId", "5102");
		request.setCookies(new Cookie("ACCOUNTID", "5101"));
		new MSPNodeDiscoveryAction().execute(MAPPING, form, request, new MockHttpServletResponse());
		assertEquals(Arrays.asList("10.5.2.0"), request.getAttribute("DomainsList"));
		// Credentials follow technician 5001's own account 5101 plus the credential with no
		// account, not the session's 5102.
		assertEquals(Arrays.asList("global", "acme"), request.getAttribute("CredentialsList"));

		form.setScan("Scan");
		form.setTarget("10.5.2.0");
		request = new MockHttpServletRequest();
		// The scan takes its account from site 5202, which gives 5102.
		request.addParameter("site", "5202");
		new MSPNodeDiscoveryAction().execute(MAPPING, form, request, new MockHttpServletResponse());
		assertEquals(5102L, query("SELECT ACCOUNTID FROM AssetScan WHERE SCANID = ? AND SCANTYPE = 'Network'", request.getAttribute("scanId")));
	}

	@Test
	public void credentialsOfAllAccountsAreLimitedToTheUsersAccountsUnlessAdmin() throws Exception
	{
		// Without the admin flag, beta (mapped to 5102) is hidden; with the flag, every credential
		// is listed.
		scope("0", false, 5001L);
		assertEquals(Arrays.asList("global", "acme"), credentials());
		scope("0", true, 5001L);
		assertEquals(Arrays.asList("global", "acme", "beta"), credentials());
	}

	/**
	 * Runs discovery with only a device type set and returns the credential names it offers.
	 */
	private static Object credentials() throws Exception
	{
		NodeDiscoveryForm form = new NodeDiscoveryForm();
		form.setDevType("Win");
		MockHttpServletRequest request = new MockHttpServletRequest();
		new MSPNodeDiscoveryAction().execute(MAPPING, form, request, new MockHttpServletResponse());
		return request.getAttribute("CredentialsList");
	}
}
