/*
 * Tests MSPProjectAction and MSPProjectUtil against one class-wide fixture. The fixture has
 * technician 5701 of account 5751, requesters in accounts 5752, 1 and 5751, and one project per
 * account. scope() sets the account scope (key "1") and the acting user ("userId") in
 * MSPThreadLocal before each action or helper call. run() feeds the action a mock request with the
 * chosen submitaction and, optionally, persistentAccountId. The results are read back from the
 * database, the session and the request attributes.
 */
package com.calvodex.servicedesk.project.action;

import static com.calvodex.sdpod.v3api.V3APITestUtil.query;
import static org.junit.Assert.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.project.form.MSPProjectForm;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class MSPProjectTest
{
	/**
	 * These are the forward names MSPProjectAction looks up. The double-brace form fills an
	 * anonymous HashMap subclass.
	 */
	static final ActionMapping MAPPING = new ActionMapping("x", "x", new HashMap<String, ActionForward>() {{
		put("viewProject", new ActionForward("/v.jsp"));
		put("newProject", new ActionForward("/n.jsp"));
		put("listProjects", new ActionForward("/l.jsp"));
	}});

	@BeforeClass
	public static void makeData() throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// 5701 is the technician, with account 5751 and site 5761, and is a member of project
			// 5782 of account 5752. Requesters are 5702 (5752), 5703 (account 1) and 5704 (5751).
			// Both sites have a department named IT.
			st.execute("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (5701, 'tech'), (5702, 'req beta'), (5703, 'req msp'), (5704, 'req acme')");
			st.execute("INSERT INTO SDUser (USERID, TYPEID, ISTECHNICIAN) VALUES (5701, 1, TRUE), (5702, 2, FALSE), (5703, 2, FALSE), (5704, 2, FALSE)");
			st.execute("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (5751, 'Proj Acme'), (5752, 'Proj Beta')");
			st.execute("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (5761, 'S1'), (5762, 'S2')");
			st.execute("INSERT INTO SiteDefinition (SITEID) VALUES (5761), (5762)");
			st.execute("INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (5761, 5751), (5762, 5752)");
			st.execute("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (5701, 5761)");
			st.execute("INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (5771, 'IT', 5761), (5772, 'IT', 5762)");
			st.execute("INSERT INTO TechnicianAccountMapping (USERID, ACCOUNTID) VALUES (5701, 5751)");
			st.execute("INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (5702, 5752), (5703, 1), (5704, 5751)");
			st.execute("INSERT INTO ProjectDetails (PROJECTID, TITLE) VALUES (5781, 'P-acme'), (5782, 'P-beta'), (5783, 'P-msp')");
			st.execute("INSERT INTO ProjectAccMapping (PROJECTID, ACCOUNTID) VALUES (5781, 5751), (5782, 5752), (5783, 1)");
			st.execute("INSERT INTO ProjectMembers (PROJECTID, USERID) VALUES (5782, 5701)");
		}
	}

	@After
	public void clear()
	{
		// Clears the scope that scope() set, so the next test starts without one.
		MSPThreadLocal.remove();
	}

	static void scope(String accountId, Long userId)
	{
		HashMap map = new HashMap();
		map.put("1", accountId);
		map.put("userId", userId);
		MSPThreadLocal.set(map);
	}

	/**
	 * A null accountId leaves persistentAccountId out, so the action must find the account some
	 * other way.
	 */
	static MockHttpServletRequest run(String submit, String accountId, ProjectForm form) throws Exception
	{
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("submitaction", submit);
		if (accountId != null) {
			request.addParameter("persistentAccountId", accountId);
		}
		new MSPProjectAction().execute(MAPPING, form, request, new MockHttpServletResponse());
		return request;
	}

	@Test
	public void addingWithAnAccessibleAccountStoresThatAccount() throws Exception
	{
		scope("0", 5701L);
		MSPProjectForm form = new MSPProjectForm();
		form.setTitle("New5");
		MockHttpServletRequest request = run("AddNew", "5751", form);
		// The action stores the new project's id back in the form, and that id is used to read the
		// mapping.
		assertEquals(5751L, query("SELECT ACCOUNTID FROM ProjectAccMapping WHERE PROJECTID = ?", form.getProjectid()));
		assertEquals("5751", request.getSession().getAttribute("WF_ACCOUNTID"));
		assertEquals("5751", request.getSession().getAttribute("WF_PROJECTREQUEST_ACCOUNTID"));
		assertEquals("Proj Acme", request.getAttribute("ProjectAccountName"));
		form = new MSPProjectForm();
		form.setTitle("NoAccount5");
		// 5752 is not an account of 5701, so no account name is set, even though 5701 is a member
		// of a 5752 project.
		assertNull(run("AddNew", "5752", form).getAttribute("ProjectAccountName"));
	}

	@Test
	public void viewingPutsTheProjectsAccountInSessionAndRequest() throws Exception
	{
		scope("0", 5701L);
		MSPProjectForm form = new MSPProjectForm();
		form.setProjectid(5782L);
		// No account is sent. The session and the request get 5752 from project 5782 itself.
		MockHttpServletRequest request = run("ViewProject", null, form);
		assertEquals("P-beta", ((ProjectForm) request.getAttribute("ProjectForm")).getTitle());
		assertEquals("5752", request.getSession().getAttribute("WF_ACCOUNTID"));
		assertEquals("Proj Beta", request.getAttribute("ProjectAccountName"));
	}

	@Test
	public void aRequestersProjectTakesTheRequestersAccount() throws Exception
	{
		scope("0", 5702L);
		// Requester 5702's new project takes the requester's account, 5752. So does adding one
		// directly with a null second argument.
		assertEquals("5752", run("NewProject", null, new MSPProjectForm()).getSession().getAttribute("WF_ACCOUNTID"));
		MSPProjectForm form = new MSPProjectForm();
		form.setTitle("Req5");
		MSPProjectUtil.getInstance().addProjectToDB(form, null);
		assertEquals(5752L, query("SELECT ACCOUNTID FROM ProjectAccMapping WHERE PROJECTID = ?", form.getProjectid()));
	}

	@Test
	public void listsAreScoped() throws Exception
	{
		// Under scope 5751 only that account's project is listed.
		scope("5751", 5701L);
		Map list = (Map) run(null, null, new MSPProjectForm()).getAttribute("ProjectList");
		assertTrue(list.containsKey(5781L));
		assertFalse(list.containsKey(5782L));
		scope("0", 5701L);
		list = (Map) run(null, null, new MSPProjectForm()).getAttribute("ProjectList");
		// With scope 0, 5701 sees its account's project 5781 and project 5782, where it is a
		// member, but not 5783 of account 1.
		assertTrue(list.containsKey(5781L) && list.containsKey(5782L));
		assertFalse(list.containsKey(5783L));
		// User 2, who is not in this fixture, lists all three projects.
		scope("0", 2L);
		list = (Map) run(null, null, new MSPProjectForm()).getAttribute("ProjectList");
		assertTrue(list.keySet().containsAll(Arrays.asList(5781L, 5782L, 5783L)));
	}

	@Test
	public void helpersAnswerFromTheData() throws Exception
	{
		scope("0", 5701L);
		MSPProjectUtil util = MSPProjectUtil.getInstance();
		// Unknown id 999 is simply left out of the map.
		assertEquals(Map.of(5781L, 5751L, 5782L, 5752L), util.getProjectAccountIdMap(new Long[]{5781L, 5782L, 999L}));
		assertTrue(util.validateRequesterAndAccount(5702L, 5752L));
		assertFalse(util.validateRequesterAndAccount(5702L, 5751L));
		// Requester 5703 of account 1 passes for 5751 when the fourth flag is true. With a null
		// requester the check is false.
		assertTrue(util.validateRequesterAndAccount(5703L, 5751L, false, true));
		assertTrue(util.validateRequesterAndAccount(5701L, 5751L, true));
		assertFalse(util.validateRequesterAndAccount(null, 5751L));
		assertTrue(util.validateAccountAndSite(5761L, 5751L));
		assertFalse(util.validateAccountAndSite(5762L, 5751L));
		assertTrue(util.validateAccountAndDepartment(5771L, 5751L));
		assertFalse(util.validateAccountAndDepartment(5772L, 5751L));
		// The same department name resolves per account: "IT" of 5752 is 5772, and an unknown name
		// gives null.
		assertEquals(Long.valueOf(5772), util.getDeptIDWithAccountIDandDeptName(5752L, "IT"));
		assertNull(util.getDeptIDWithAccountIDandDeptName(5752L, "HR"));
		Criteria members = util.getAllowedProjectMembersCriteria(5781L);
		// The members criteria are narrowed to this fixture's ids, 5700 and up. That leaves
		// requesters 5703 (account 1) and 5704 (account 5751).
		Criteria mine = members.and(new Criteria(Column.getColumn("SDUser", "USERID"), 5700L, QueryConstants.GREATER_EQUAL));
		assertEquals(new HashSet(Arrays.asList(5703L, 5704L)), new HashSet(DBUtilities.getInstance().getResultVector("SDUser", mine, "USERID")));
		// These checks are made for user 5701 from the scope, which is mapped to site 5761 and to
		// project 5781's account.
		assertTrue(util.isUserAllowedForSite(5761L));
		assertFalse(util.isUserAllowedForSite(5762L));
		assertTrue(util.isUserAllowedToAssociate("project", 5781L));
		assertFalse(util.isUserAllowedToAssociate("project", 5782L));
	}
}
