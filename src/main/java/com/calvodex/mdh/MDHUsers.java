/*
 * Checks whether a user is a portal technician of one help desk by querying PortalTechnicians for
 * a row that matches both ids.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Users of the help desks of the multi-help-desk layer.
 */
public class MDHUsers
{
	private static MDHUsers instance = null;

	public static synchronized MDHUsers getInstance()
	{
		if (instance == null) {
			instance = new MDHUsers();
		}
		return instance;
	}

	/**
	 * Whether the user is a portal technician of the help desk (PortalTechnicians).
	 */
	public boolean isPortalTechnician(Long userId, Long helpdeskId) throws Exception
	{
		// Both conditions are joined with AND, so a row for the same user in another help desk
		// does not count; one or more matching rows give true.
		Criteria criteria = new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("PortalTechnicians", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
		return !DataAccessUtil.getInstance().get("PortalTechnicians", criteria).isEmpty();
	}
}
