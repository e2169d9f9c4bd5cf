/*
 * Static accessors that return the AaaccountUtil and MSPDeskUtil singletons, so callers need not
 * call those classes' getInstance themselves.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;

/**
 * Hands out the MSP layer's utilities.
 */
public class MSPFactory
{
	public static AccountUtil getAccountUtil()
	{
		return AccountUtil.getInstance();
	}

	public static MSPDeskUtil getMSPDeskUtil()
	{
		return MSPDeskUtil.getInstance();
	}
}
