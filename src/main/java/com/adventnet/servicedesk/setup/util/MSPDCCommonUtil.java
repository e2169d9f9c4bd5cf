package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * The MSP layer's side of the endpoint-management (DC) integration.
 */
public class MSPDCCommonUtil
{
	/**
	 * Leaves out the menus of endpoint-management actions (MenuAction.ACTIONTYPE "DC"), which the MSP layer does not implement.
	 */
	public static Criteria excludeUnimplementedMenus(Criteria existing)
	{
		Criteria implemented = new Criteria(Column.getColumn("MenuAction", "ACTIONTYPE"), "DC", QueryConstants.NOT_EQUAL);
		return existing != null ? existing.and(implemented) : implemented;
	}
}
