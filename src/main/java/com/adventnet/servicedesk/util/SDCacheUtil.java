/*
 * Forwards to CacheUtil; reads pass no tables because the entry keeps its own, and writes copy the
 * names, so tableNames must not be null.
 */
package com.adventnet.servicedesk.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The help desk's cache by key (CacheUtil): an entry is dropped when one of the tables it was read from changes.
 */
public class SDCacheUtil
{
	public static Object getFromCache(String key) throws Exception
	{
		return CacheUtil.getFromCache(key, null, false);
	}

	public static void addToCache(String key, Object value, List tableNames) throws Exception
	{
		CacheUtil.addToCache(key, value, new ArrayList(tableNames));
	}
}
