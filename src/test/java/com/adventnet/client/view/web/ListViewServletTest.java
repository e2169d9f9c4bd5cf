/*
 * Renders list views through the servlet against seeded rows and asserts on the HTML they produce:
 * which account's records appear, which filters persist and how cells are built. makeData inserts
 * accounts 8821 and 8822 once for the class, with their sites, resources, software, contracts,
 * plans and SAML rows. open builds a GET request for a view name and returns the response body.
 * Every call in one test shares that test's session, so a chosen account or filter stored by one
 * call is seen by the next. clearScope wipes the thread-local scope between tests.
 */
package com.adventnet.client.view.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import javax.servlet.ServletRequest;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

public class ListViewServletTest
{
	/**
	 * One servlet for the whole class; makeData must initialise it before any test calls service.
	 */
	private static ListViewServlet servlet = new ListViewServlet();

	/**
	 * JUnit builds a new instance per test method, so each test gets a fresh session: state
	 * carries between calls within one test but never across tests.
	 */
	private MockHttpSession session = new MockHttpSession();

	@BeforeClass
	public static void makeData() throws Exception
	{
		servlet.init(new MockServletConfig());
		// Ids in the 88xx range keep these rows apart from other tests' data. Technician 8801 is
		// mapped to both accounts. Requesters 8802 and 8804 sit on site 8811 of account 8821, and
		// 8803 sits on site 8812 of account 8822; the auto-assign test depends on this split.
		sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (8801, 'V8 Tech'), (8802, 'V8 Ann'), (8803, 'V8 Bob'), (8804, 'V8 Cy')",
			"INSERT INTO AaaLogin (USER_ID, NAME) VALUES (8801, 'v8tech')",
			"INSERT INTO SDUser (USERID, TYPEID) VALUES (8801, 1), (8802, 2), (8803, 2), (8804, 2)",
			"INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (8821, 'V8 Zeta'), (8822, 'V8 Alpha')",
			"INSERT INTO TechnicianAccountMapping (USERID, ACCOUNTID) VALUES (8801, 8821), (8801, 8822)",
			"INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (8811, 'V8 Site Z'), (8812, 'V8 Site A')",
			"INSERT INTO SiteDefinition (SITEID) VALUES (8811), (8812)",
			"INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (8811, 8821), (8812, 8822)",
			"INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (8802, 8811), (8803, 8812), (8804, 8811)",
			"INSERT INTO Resources (RESOURCEID, RESOURCENAME, SITEID) VALUES (8831, 'V8-WS1', 8811), (8832, 'V8-WS2', 8812)",
			"INSERT INTO ResourceAccountMapping (RESOURCEID, ACCOUNTID) VALUES (8831, 8821), (8832, 8822)",
			"INSERT INTO WorkstationAutoAssign (WORKSTATIONID, SUGGESTEDTO, SUGGESTEDUSER) VALUES (8831, 8803, 'V8 Bob'), (8832, 8803, 'V8 Bob')",
			"INSERT INTO SoftwareManufacturer (MANUFACTURERID, NAME) VALUES (8841, 'V8Soft'), (8842, 'V8Other')",
			"INSERT INTO SoftwareInfo (SOFTWAREID, SOFTWARENAME, MANUFACTURERID) VALUES (8851, 'V8Word', 8841), (8852, 'V8Paint', 8841), (8853, 'V8Calc', 8842)",
			"INSERT INTO SoftwareInstallation (RESOURCEID, SOFTWAREID) VALUES (8832, 8851), (8832, 8853), (8831, 8852)",
			"INSERT INTO ServicePlan (SERVICEPLANID, PLANNAME) VALUES (8861, 'V8 Gold'), (8862, 'V8 Silver')",
			"INSERT INTO AccountContract (CONTRACTID, CONTRACTNO, CONTRACTNAME, ACCOUNTID, SERVICEPLANID) VALUES (8871, 'C-8871', 'V8 Support', 8821, 8861)",
			"INSERT INTO ContractBill (BILLID, CONTRACTID, BILLDATE, AMOUNT) VALUES (8881, 8871, DATE '2026-01-31', 100)",
			"INSERT INTO TopUpPlan (TOPUPPLANID, PLANNAME) VALUES (8891, 'V8 Extra 10h'), (8892, 'V8 Extra 5h')",
			"INSERT INTO TopUpServicePlanMapping (TOPUPPLANID, SERVICEPLANID) VALUES (8891, 8861), (8891, 8862)",
			"INSERT INTO SAMLSP (ID, NAME, ENABLED) VALUES (8895, 'V8 <IdP>', TRUE), (8896, 'V8 Okta', FALSE)");
	}

	private static void sql(String... statements) throws Exception
	{
		// Opens one connection and statement and runs each string in order; the first failing
		// statement throws and skips the rest.
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			for (String statement : statements) {
				st.execute(statement);
			}
		}
	}

	/**
	 * Takes params as flat name, value pairs: ("site", "8811") adds one parameter, and an odd
	 * count throws on the missing value.
	 */
	private String open(String view, String user, String... params) throws Exception
	{
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/view/" + view);
		// Set separately because the mock request does not derive path info from the URI.
		request.setPathInfo("/" + view);
		request.setRemoteUser(user);
		// Attaching the shared session is what lets persisted choices survive to the next open.
		request.setSession(session);
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The cast selects the service(ServletRequest, ServletResponse) overload rather than the
		// HTTP-typed one.
		servlet.service((ServletRequest) request, response);
		return response.getContentAsString();
	}

	@After
	public void clearScope()
	{
		// A request can leave a scope map on the thread; removing it keeps one test's account from
		// reaching the next.
		MSPThreadLocal.remove();
	}

	@Test
	public void softwareListPicksFirstAccountByNameAndKeepsFilters() throws Exception
	{
		// No account is chosen, so the servlet stores 8822, the first of the technician's accounts
		// by name. Its resource 8832 has V8Word and V8Calc, but not V8Paint, which is installed on
		// 8831.
		String page = open("SoftwareList", "v8tech");
		assertEquals("8822", session.getAttribute("persistentAccountId"));
		assertTrue(page.contains("V8Calc") && page.contains("V8Word"));
		assertFalse(page.contains("V8Paint"));
		// The manufacturer 8841 filter drops V8Calc, which is made by 8842. The plain open after
		// it shows the filter was kept in the session.
		assertFalse(open("SoftwareList", "v8tech", "softwareManufacturer", "8841").contains("V8Calc"));
		page = open("SoftwareList", "v8tech");
		assertTrue(page.contains("V8Word"));
		assertFalse(page.contains("V8Calc"));
		// Switching to account 8821 with site 8811 shows resource 8831's V8Paint and hides V8Word,
		// which belongs to account 8822.
		page = open("SoftwareList", "v8tech", "persistentAccountId", "8821", "softwareManufacturer", "null", "site", "8811");
		assertTrue(page.contains("V8Paint"));
		assertFalse(page.contains("V8Word"));
	}

	@Test
	public void cabSearchListShowsSitesOfAccountAndMSPOrganization() throws Exception
	{
		String page = open("CABSearchList", "administrator", "accountId", "8821");
		// Account 8821 lists its own site 8811 plus the Base Site, but not site 8812 of account
		// 8822.
		assertTrue(page.contains("V8 Site Z") && page.contains("Base Site"));
		assertFalse(page.contains("V8 Site A"));
		page = open("CABSearchList", "administrator");
		assertTrue(page.contains("V8 Site Z"));
	}

	@Test
	public void autoAssignShowsSuggestedUserOfSameAccountAndRequestersOfAccount() throws Exception
	{
		String page = open("WorkstationAutoAssign", "administrator");
		// Workstation 8831 belongs to account 8821, while suggested user 8803 is on a site of
		// account 8822, so the suggestion cell is blank. 8832 shares 8803's account and shows the
		// user.
		assertTrue(page.contains("data-wsid=\"8831\">&nbsp; <img"));
		assertTrue(page.contains("data-wsid=\"8832\">V8 Bob <img"));
		assertTrue(page.contains("<option value=\"8803\" selected>V8 Bob</option>"));
		// Cuts out 8831's user dropdown, from its userName_8831 marker to the next closing select,
		// so the checks below see only that list. It must hold requesters 8802 and 8804 of account
		// 8821, in that order, and never 8803.
		String ws1 = page.substring(page.indexOf("userName_8831"), page.indexOf("</select>", page.indexOf("userName_8831")));
		assertTrue(ws1.contains("<option value=\"8802\">V8 Ann</option><option value=\"8804\">V8 Cy</option>"));
		assertFalse(ws1.contains("8803"));
	}

	@Test
	public void billReportLinksAndContractColumns() throws Exception
	{
		String page = open("BillReport", "administrator");
		assertTrue(page.contains("class=\"regen-bill\" data-billid=\"8881\" data-contractid=\"8871\">Regenerate</a>"));
		// Without a contract the report adds contract columns; with contractId 8871 those columns
		// are dropped but the bill row stays.
		assertTrue(page.contains("<th>ContractNo</th>") && page.contains("C-8871"));
		assertTrue(page.contains("class=\"billInvoiceMigrationPopUp\">Open</a>"));
		page = open("BillReport", "administrator", "contractId", "8871");
		assertFalse(page.contains("ContractNo") || page.contains("V8 Support"));
		assertTrue(page.contains("data-billid=\"8881\""));
	}

	@Test
	public void billEditLinkAfterMigration() throws Exception
	{
		// The migration flag is removed in finally so the other BillReport test never sees it,
		// even when this assertion fails.
		sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('MIGRATION', 'BILL_INVOICE_ATTACHMENTS', 'true')");
		try {
			assertTrue(open("BillReport", "administrator").contains("<a href=\"javascript:void(0);\" title='Edit bill details' rel='uitip'></a>"));
		} finally {
			sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'MIGRATION'");
		}
	}

	@Test
	public void topUpPlansCountMappedServicePlans() throws Exception
	{
		String page = open("TopUpPlans", "administrator");
		// Plan 8891 maps to service plans 8861 and 8862, which gives the count 2; 8892 has no
		// mapping and reads None.
		assertTrue(page.contains("data-planid=\"8891\"><span class=\"cspr link icon-sm mr5\"></span> 2 Service Plans</a>"));
		assertTrue(page.contains("data-planid=\"8892\"><span class=\"cspr link icon-sm mr5\"></span> None</a>"));
	}

	@Test
	public void samlProvidersCells() throws Exception
	{
		String page = open("SAMLServiceProviders", "administrator");
		// The provider name is HTML-escaped inside the link, and each toggle's title offers the
		// opposite of its ENABLED value.
		assertTrue(page.contains("class=\"edit-msp-saml\" data-spid=\"8895\">V8 &lt;IdP&gt;</a>"));
		assertTrue(page.contains("class=\"delete-msp-saml-row\" data-spid=\"8896\"></a>"));
		assertTrue(page.contains("data-spid=\"8896\" data-enabled=\"false\" title=\"Click to enable\"><span class=\"cspr disable-no"));
		assertTrue(page.contains("data-enabled=\"true\" title=\"Click to disable\"><span class=\"cspr enable icon-sm"));
	}
}
