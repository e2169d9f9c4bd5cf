/*
 * Reads the current thread's account id by delegating to MSPThreadLocal.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.MSPThreadLocal;

/**
 * The current thread's account, read from the same key of {@link MSPThreadLocal}; 0 means all accounts.
 */
public class AccountThreadLocal
{
	public static Long getAccountId()
	{
		return MSPThreadLocal.getAccountId();
	}
}
