/*
 * Wraps update queries with one shared instance whose update passes the query straight to
 * ResourcesUtil and returns its result.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Persistence beans of the help desk. ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION writes across all help
 * desks (portals) of the installation; they share one database here.
 */
public class SDPersistenceBeanUtil
{
	public static final SDPersistenceBeanUtil ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION = new SDPersistenceBeanUtil();

	public int update(UpdateQuery query) throws Exception
	{
		return ResourcesUtil.getInstance().update(query);
	}
}
