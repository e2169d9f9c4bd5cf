/*
 * Loads the user groups mapped to a set of accounts in one query, joining UserGroupsAccMapping to
 * UserGroups and combining an account filter with the caller's extra criteria; the singleton holds
 * no state.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/**
 * User groups of accounts.
 */
public class MSPUserGroupUtil
{
	private static MSPUserGroupUtil instance = null;

	public static synchronized MSPUserGroupUtil getInstance()
	{
		if (instance == null) {
			instance = new MSPUserGroupUtil();
		}
		return instance;
	}

	/**
	 * The UserGroupsAccMapping and UserGroups rows of the accounts' user groups, narrowed by criteria
	 * when it is given.
	 */
	public DataObject getUsergroupsDOForAccounts(Long[] accountIds, Criteria criteria) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("UserGroupsAccMapping"));
		// The inner join drops mapping rows whose USERGROUPID has no UserGroups row with that ID.
		sq.addJoin(new Join("UserGroupsAccMapping", "UserGroups", new String[] {"USERGROUPID"}, new String[] {"ID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "*"));
		sq.addSelectColumn(Column.getColumn("UserGroups", "*"));
		// This is an IN on ACCOUNTID, so a group mapped to two of the given accounts yields two
		// mapping rows.
		Criteria accountCriteria = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountIds, QueryConstants.IN);
		sq.setCriteria(APIFrameworkUtil.mergeCriteria(accountCriteria, criteria));
		return DataAccessUtil.getInstance().get(sq);
	}
}
