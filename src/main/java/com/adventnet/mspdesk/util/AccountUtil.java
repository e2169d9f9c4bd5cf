package com.adventnet.mspdesk.util;

import java.util.logging.Logger;

/**
 * Accounts of the MSP layer: the account of a site, of a user, and the thread's account scope.
 */
public class AccountUtil
{
	private static final Logger LOGGER = Logger.getLogger(AccountUtil.class.getName());

	private static AccountUtil instance = null;

	public static synchronized AccountUtil getInstance()
	{
		if (instance == null) {
			instance = new AccountUtil();
		}
		return instance;
	}
}
