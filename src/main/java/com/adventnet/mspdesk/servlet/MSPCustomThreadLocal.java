/*
 * Keeps one map per thread, created by the first set. get never creates the map and returns null
 * until then. remove drops every key at once, so flags stay on a pooled thread until remove runs.
 */
package com.adventnet.mspdesk.servlet;

import java.util.HashMap;

/**
 * A second per-thread store for flags that one call sets for the calls it makes.
 */
public class MSPCustomThreadLocal
{
	private static final ThreadLocal<HashMap<String, Object>> MAP = new ThreadLocal<HashMap<String, Object>>();

	public static void set(String key, Object value)
	{
		if (MAP.get() == null) {
			MAP.set(new HashMap<String, Object>());
		}
		MAP.get().put(key, value);
	}

	public static Object get(String key)
	{
		return MAP.get() != null ? MAP.get().get(key) : null;
	}

	public static void remove()
	{
		MAP.remove();
	}
}
