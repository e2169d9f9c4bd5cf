/*
 * Each thread holds its own map: set installs it, remove clears it, and get returns null until
 * set, in which case getAccountId gives 0.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * Per-thread scope of the MSP layer: one HashMap a thread. Key "1" holds the current account id as a
 * String ("0", blank or null means all accounts), "11" the SDAdmin flag, "15" the HttpServletRequest and "17"
 * the SDRequestWrapper.
 */
public class MSPThreadLocal
{
	private static final ThreadLocal<HashMap> MAP = new ThreadLocal<HashMap>();

	public static HashMap get()
	{
		return MAP.get();
	}

	public static void set(HashMap map)
	{
		MAP.set(map);
	}

	public static void remove()
	{
		MAP.remove();
	}

	public static Long getAccountId()
	{
		HashMap map = MAP.get();
		Object accountId = map != null ? map.get("1") : null;
		// Example "42" gives 42; null or an empty value gives 0; a non-numeric value throws
		// NumberFormatException.
		return accountId != null && !accountId.toString().isEmpty() ? Long.valueOf(accountId.toString()) : 0L;
	}
}
