/*
 * Two read-only checks: one GlobalConfig switch read through MSPDeskUtil, and one role check on
 * the signed-in user. Apart from the lazy singleton it keeps no state.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Billing settings and billing permissions of the MSP layer.
 */
public class MSPBillingUtil
{
	private static MSPBillingUtil instance = null;

	public static synchronized MSPBillingUtil getInstance()
	{
		if (instance == null) {
			instance = new MSPBillingUtil();
		}
		return instance;
	}

	/**
	 * Whether the work order's SLA decides which billing buckets count: GlobalConfig BILLING /
	 * DIFF_HOURS_SLA_BASED, off by default.
	 */
	public boolean showDiffHoursSLABased() throws Exception
	{
		// The stored text goes through Boolean.parseBoolean, so any value other than "true" in
		// some letter case counts as off.
		return MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("BILLING", "DIFF_HOURS_SLA_BASED", false);
	}

	/**
	 * Total and technician charges are shown to administrators (role SDAdmin).
	 */
	public boolean isAllowedToViewTotalCost() throws Exception
	{
		// The one-argument role check looks at the signed-in user, not at a user passed in.
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
	}
}
