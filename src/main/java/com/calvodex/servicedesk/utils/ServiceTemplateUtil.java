/*
 * Builds the queries behind approver choices. The user query is returned for the caller to
 * execute, while the organisation roles are read here and folded into an id-to-name map. The
 * singleton is created lazily and keeps no state.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Who may approve service requests: active users (with their department and e-mail address) and the
 * organisation roles.
 */
public class ServiceTemplateUtil
{
	private static ServiceTemplateUtil instance = null;

	public static synchronized ServiceTemplateUtil getInstance()
	{
		if (instance == null) {
			instance = new ServiceTemplateUtil();
		}
		return instance;
	}

	/**
	 * Active users with their department (DepartmentDefinition, through RequesterAccountMapping) and
	 * e-mail address, by name.
	 */
	public SelectQuery getServiceApproverSQL()
	{
		// The query is returned unexecuted, so callers can add criteria or paging before running
		// it.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		// Because this is an inner join, only users with an SDUser row are returned, and the
		// STATUS filter needs that row.
		sq.addJoin(new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		// Left joins keep users without an account mapping, department or contact info; a user
		// with several RequesterAccountMapping rows yields one joined row per mapping.
		sq.addJoin(new Join("AaaUser", "RequesterAccountMapping", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("RequesterAccountMapping", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		for (String table : new String[] {"AaaUser", "AaaUserContactInfo", "AaaContactInfo"}) {
			sq.addSelectColumn(Column.getColumn(table, "*"));
		}
		sq.setCriteria(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
		// Only the first name is sorted on, so users sharing a first name have no further order
		// set here.
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		return sq;
	}

	public DataObject getOrgRoles() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("OrgRoles"));
		sq.addSelectColumn(Column.getColumn("OrgRoles", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("OrgRoles", "ORGROLENAME"), true));
		return DataAccessUtil.getInstance().get(sq);
	}

	public HashMap getOrgRoleMap() throws Exception
	{
		// The HashMap drops the ORGROLENAME order of getOrgRoles, so use getOrgRoles when order
		// matters; keys are the ORGROLEID values as read from the rows.
		HashMap orgRoleMap = new HashMap();
		for (Iterator rows = getOrgRoles().getRows("OrgRoles"); rows.hasNext();) {
			Row row = (Row) rows.next();
			orgRoleMap.put(row.get("ORGROLEID"), row.get("ORGROLENAME"));
		}
		return orgRoleMap;
	}
}
