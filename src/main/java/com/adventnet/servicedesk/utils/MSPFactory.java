package com.adventnet.servicedesk.utils;

import com.adventnet.mspdesk.util.AccountUtil;

/**
 * Hands out the MSP layer's utilities.
 */
public class MSPFactory
{
	public static AccountUtil getAccountUtil()
	{
		return AccountUtil.getInstance();
	}
}
