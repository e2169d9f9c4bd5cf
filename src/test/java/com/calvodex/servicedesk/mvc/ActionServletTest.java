/*
 * Drives ActionServlet end to end with Spring mock requests, for technician tech3, who is mapped
 * only to account 3101, and for administrator. The tests check site picking, account checks on
 * purchase orders and license agreements, and how the account scope is chosen. One servlet and one
 * database fixture are built once per class. The request field always holds the last request sent,
 * so tests read its attributes after call() returns. After each test the thread-local scope is
 * cleared so it cannot leak into the next test.
 */
package com.calvodex.servicedesk.mvc;

import static org.junit.Assert.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import org.json.JSONArray;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

public class ActionServletTest
{
	/**
	 * One servlet instance is shared by every test, so init() runs only once.
	 */
	static ActionServlet servlet = new ActionServlet();

	/**
	 * Overwritten by every call(), so it holds the request of the latest call, not the first one
	 * in a test.
	 */
	MockHttpServletRequest request;

	@BeforeClass
	public static void start() throws Exception
	{
		// The context is rooted at src/main/webapp, so forwards resolve against the real JSP
		// paths.
		servlet.init(new MockServletConfig(new MockServletContext("src/main/webapp", new FileSystemResourceLoader())));
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// tech3 is mapped only to account 3101. Account 3101 owns sites 3201 and 3203, and
			// 3203 is deleted; account 3102 owns site 3202. Each account has one purchase order
			// and one agreement. The invoice and the payment both belong to PO 3302 of account
			// 3102.
			st.execute("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (3001, 'tech3')");
			st.execute("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (3001, 'tech3')");
			st.execute("INSERT INTO SDUser (USERID, TYPEID, ISTECHNICIAN) VALUES (3001, 1, TRUE)");
			st.execute("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (3201, 'Site A3'), (3202, 'Site B3'), (3203, 'Old3')");
			st.execute("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (3201, FALSE), (3202, FALSE), (3203, TRUE)");
			st.execute("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (3101, 'Acme3'), (3102, 'Beta3')");
			st.execute("INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (3201, 3101), (3202, 3102), (3203, 3101)");
			st.execute("INSERT INTO TechnicianAccountMapping (USERID, ACCOUNTID) VALUES (3001, 3101)");
			st.execute("INSERT INTO PurchaseOrder (PURCHASEORDERID, PONAME, SITEID) VALUES (3301, 'PO A', 3201), (3302, 'PO B', 3202)");
			st.execute("INSERT INTO POAccMapping (PURCHASEORDERID, ACCOUNTID) VALUES (3301, 3101), (3302, 3102)");
			st.execute("INSERT INTO POInvoiceDetails (INVOICEDETAILSID, POID, INVOICENO, AMOUNT) VALUES (3401, 3302, 'INV-B', 10)");
			st.execute("INSERT INTO POPaymentDetails (PAYMENTDETAILSID, POID, AMOUNT) VALUES (3501, 3302, 5)");
			st.execute("INSERT INTO LicenseAgreement (AGREEMENTID, AGREEMENTNO) VALUES (3601, 'LA-A'), (3602, 'LA-B')");
			st.execute("INSERT INTO LicenseAgreementAccMapping (AGREEMENTID, ACCOUNTID) VALUES (3601, 3101), (3602, 3102)");
		}
	}

	@After
	public void clear()
	{
		// Without this, an account scope set during one test would still be in place for the next
		// test on the same thread.
		MSPThreadLocal.remove();
	}

	/**
	 * Parameters come as name, value pairs, so an odd count throws on params[i + 1]. The mock
	 * leaves the servlet path empty unless it is set, so it is set to the same path.
	 */
	MockHttpServletResponse call(String user, String path, String... params) throws Exception
	{
		request = new MockHttpServletRequest("POST", path);
		request.setServletPath(path);
		request.setRemoteUser(user);
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	/**
	 * The reply is JSONP. substring(3, length - 1) strips "cb(" and the closing ")" and leaves the
	 * array. For example, "cb([{...}])" becomes "[{...}]".
	 */
	JSONArray sites(String... params) throws Exception
	{
		String body = call("tech3", "/SiteSelect.do", params).getContentAsString();
		assertTrue(body, body.startsWith("cb(["));
		return new JSONArray(body.substring(3, body.length() - 1));
	}

	@Test
	public void sitePickerListsTheSitesOfTheUsersAccounts() throws Exception
	{
		// The callback "cb()" still yields a "cb([" prefix. There are two entries: "All sites"
		// with id "-1", and 3201. Site 3202 is in another account and 3203 is deleted. Text reads
		// "account, site".
		JSONArray all = sites("page", "1", "callback", "cb()");
		assertEquals(2, all.length());
		assertEquals("-1", all.getJSONObject(0).get("id"));
		assertEquals("All sites", all.getJSONObject(0).get("text"));
		assertEquals(3201L, all.getJSONObject(1).getLong("id"));
		assertEquals("Acme3, Site A3", all.getJSONObject(1).get("text"));
		// Filtering by account 3101 and the text "a3" leaves one entry.
		assertEquals(1, sites("page", "1", "callback", "cb", "persistentAccountId", "3101", "searchText", "a3").length());
		// When noallsiteoption is given, the first entry is the site itself, named without its
		// account.
		assertEquals("Site A3", sites("page", "1", "callback", "cb", "persistentAccountId", "3101", "noallsiteoption", "no").getJSONObject(0).getString("text"));
		// Account 3102, which tech3 is not mapped to, still gives one entry.
		assertEquals(1, sites("page", "1", "callback", "cb", "persistentAccountId", "3102").length());
		// Every site fits on page 1, so page 2 is empty.
		assertEquals(0, sites("page", "2", "callback", "cb").length());
		// A non-numeric page ends in a 500 status, not a redirect.
		assertEquals(500, call("tech3", "/SiteSelect.do", "page", "x").getStatus());
	}

	@Test
	public void purchaseOrdersOfOtherAccountsForwardToAuthError() throws Exception
	{
		// Each way of naming an object of account 3102 is refused: the PO id, the delete checkbox,
		// the invoice id and the payment id.
		assertEquals("/WEB-INF/jsp/AuthError.jsp", call("tech3", "/PurchaseOrder.do", "poID", "3302").getForwardedUrl());
		assertEquals("/WEB-INF/jsp/AuthError.jsp", call("tech3", "/PurchaseOrder.do", "module", "delete_po", "checkbox", "3302").getForwardedUrl());
		assertEquals("/WEB-INF/jsp/AuthError.jsp", call("tech3", "/PurchaseOrder.do", "invDetID", "3401").getForwardedUrl());
		assertEquals("/WEB-INF/jsp/AuthError.jsp", call("tech3", "/PurchaseOrder.do", "paymentDetailsID", "3501").getForwardedUrl());
		// administrator is not limited by account. request now holds that call, so the invoice
		// list seen is PO 3302's single invoice 3401.
		assertEquals("/WEB-INF/jsp/PurchaseOrder.jsp", call("administrator", "/PurchaseOrder.do", "poID", "3302").getForwardedUrl());
		assertEquals(1, ((List) request.getAttribute("invoices")).size());
	}

	@Test
	public void addedPurchaseOrderIsShownWithItsAccountAndTheFormWithTheAccountsSites() throws Exception
	{
		// Adding a PO redirects to its view, with the new id after "=".
		String view = call("tech3", "/PurchaseOrder.do", "module", "add_new_po", "poName", "New PO", "siteID", "3201").getForwardedUrl();
		assertTrue(view, view.startsWith("/PurchaseOrder.do?poID="));
		MockHttpServletRequest first = request;
		request = new MockHttpServletRequest("POST", "/PurchaseOrder.do");
		request.setServletPath("/PurchaseOrder.do");
		request.setRemoteUser("tech3");
		// The second request is built by hand so it can carry over the mode attribute that the add
		// left on the first request.
		request.setAttribute("mode", first.getAttribute("mode"));
		request.addParameter("poID", view.substring(view.indexOf('=') + 1));
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		assertEquals("/WEB-INF/jsp/PurchaseOrder.jsp", response.getForwardedUrl());
		// The account comes from site 3201, which belongs to account 3101.
		assertEquals(3101L, request.getAttribute("account"));
		assertEquals("New PO", ((Row) request.getAttribute("po")).get("PONAME"));

		call("administrator", "/PurchaseOrder.do", "module", "add_new_po", "persistentAccountId", "3101");
		// Only live sites of account 3101 are offered. 3203 is deleted and 3202 belongs to 3102.
		assertEquals("{3201=Site A3}", request.getAttribute("sites").toString());
	}

	@Test
	public void licenceAgreementsOfOtherAccountsForwardToAuthErrorExceptForAdmins() throws Exception
	{
		assertEquals("/WEB-INF/jsp/AuthError.jsp", call("tech3", "/LicenseAgreement.do", "operation", "viewagreement", "agreementId", "3602").getForwardedUrl());
		// One foreign id among two refuses the whole deletion, so 3601 is not deleted either.
		assertEquals("/WEB-INF/jsp/AuthError.jsp", call("tech3", "/LicenseAgreement.do", "operation", "deleteLA", "agreementId", "3601", "agreementId", "3602").getForwardedUrl());
		assertEquals("/WEB-INF/jsp/AuthError.jsp", call("tech3", "/LicenseAgreement.do", "operation", "updateagreement", "agreementId", "3602", "agreementNo", "X").getForwardedUrl());
		// Editing tech3's own agreement reaches the form, with edit set.
		assertEquals("/WEB-INF/jsp/LicenseAgreement.jsp", call("tech3", "/LicenseAgreement.do", "operation", "editagreement", "agreementId", "3601").getForwardedUrl());
		assertEquals(Boolean.TRUE, request.getAttribute("edit"));
		// The administrator may update an agreement of account 3102, and the database shows the
		// new number.
		call("administrator", "/LicenseAgreement.do", "operation", "updateagreement", "agreementId", "3602", "agreementNo", "LA-B2");
		assertEquals("LA-B2", DBUtilities.getInstance().getOneValue("SELECT AGREEMENTNO FROM LicenseAgreement WHERE AGREEMENTID = 3602"));
		// The new agreement is left in the request, and its id is used next to delete it again.
		call("tech3", "/LicenseAgreement.do", "operation", "addagreement", "agreementNo", "LA-C", "persistentAccountId", "3101");
		assertEquals("LA-C", ((Row) request.getAttribute("agreement")).get("AGREEMENTNO"));
		assertEquals("/WEB-INF/jsp/LicenseAgreement.jsp", call("tech3", "/LicenseAgreement.do", "operation", "deleteLA", "agreementId", ((Row) request.getAttribute("agreement")).get("AGREEMENTID").toString()).getForwardedUrl());
		assertEquals(1, request.getAttribute("deleted"));
	}

	@Test
	public void aBlankAccountOrOneTheUserMayNotUseIsNotSelected() throws Exception
	{
		// A blank account parameter and an account tech3 is not mapped to both resolve to 0.
		call("tech3", "/SoftwareHome.do", "persistentAccountId", "");
		assertEquals(0L, request.getAttribute("accountId"));
		call("tech3", "/SoftwareHome.do", "persistentAccountId", "3102");
		assertEquals(0L, request.getAttribute("accountId"));
		// Both actions still answer 200 when the account parameter is blank.
		assertEquals(200, call("tech3", "/NodeDiscovery.do", "domain_network", "0", "persistentAccountId", "").getStatus());
		assertEquals(200, call("tech3", "/ImportWindowsWS.do", "checkSubmit", "Import", "persistentAccountId", "", "domainName", "D3").getStatus());
	}

	@Test
	public void softwareIsSavedInAnEmptyScopeAndShownInTheAccountScope() throws Exception
	{
		// Software is stored under account 0, even though account 3101 was sent, and it is listed
		// right after saving.
		call("tech3", "/SoftwareHome.do", "operation", "saveSoftwareDetails", "softwareName", "Editor3", "persistentAccountId", "3101");
		assertEquals(0L, request.getAttribute("accountId"));
		assertTrue(request.getAttribute("software").toString().contains("Editor3"));
		// This time the account comes from the session, not from a parameter, so a fresh request
		// is given a session holding it.
		request = new MockHttpServletRequest("GET", "/SoftwareHome.do");
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("persistentAccountId", "3101");
		request.setSession(session);
		request.setServletPath("/SoftwareHome.do");
		request.setRemoteUser("tech3");
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		assertEquals("/WEB-INF/jsp/SoftwareHome.jsp", response.getForwardedUrl());
		// The session account 3101 is a mapped account of tech3, so it becomes the scope.
		assertEquals(3101L, request.getAttribute("accountId"));
	}
}
