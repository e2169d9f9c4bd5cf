/*
 * Expands account groups into their member accounts by reading AccountGroupMapping. It is a lazily
 * created singleton with no other state.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Account groups: named sets of accounts (AccountGroup, AccountGroupMapping).
 */
public class MSPAccountGroupUtil
{
	private static MSPAccountGroupUtil instance = null;

	public static synchronized MSPAccountGroupUtil getInstance()
	{
		if (instance == null) {
			instance = new MSPAccountGroupUtil();
		}
		return instance;
	}

	/**
	 * The accounts of the account groups, each once.
	 */
	public Long[] getAccountIdsOfAccountGroups(Long[] accountGroupIds) throws Exception
	{
		// The LinkedHashSet drops an account that sits in several of the groups and keeps
		// first-read order. For example, groups holding {1, 2} and {2, 3} give [1, 2, 3].
		Set<Long> accounts = new LinkedHashSet<Long>(DBUtilities.getInstance().getResultVector("AccountGroupMapping", new Criteria(Column.getColumn("AccountGroupMapping", "ACCOUNTGROUPID"), accountGroupIds, QueryConstants.IN), "ACCOUNTID"));
		return accounts.toArray(new Long[0]);
	}
}
