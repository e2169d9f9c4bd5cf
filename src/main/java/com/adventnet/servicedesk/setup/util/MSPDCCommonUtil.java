/*
 * Two static helpers: one narrows menu query criteria, and one maps a DC customer id to its
 * account through DCAssociation.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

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
		// The existing criteria is combined by mergeCriteria with the condition ACTIONTYPE not
		// equal to "DC".
		return APIFrameworkUtil.mergeCriteria(existing, new Criteria(Column.getColumn("MenuAction", "ACTIONTYPE"), "DC", QueryConstants.NOT_EQUAL));
	}

	/**
	 * The account a DC customer is mapped to (DCAssociation), as text; null when unmapped.
	 */
	public static String getAccountIdForCustomerId(String customerId) throws Exception
	{
		// Reads the ACCOUNTID of the DCAssociation row whose CUSTOMERID matches. toString turns a
		// numeric id of 5 into "5".
		Object accountId = DBUtilities.getInstance().getResultObject("DCAssociation", new Criteria(Column.getColumn("DCAssociation", "CUSTOMERID"), customerId, QueryConstants.EQUAL), "ACCOUNTID");
		return accountId == null ? null : accountId.toString();
	}
}
