/*
 * Passes every cache read and write straight to CacheUtil, so the entries stored here are the ones
 * CacheUtil holds. On add, the table list links an entry to the tables whose changes drop it.
 */
package com.adventnet.mspdesk.cache.util;

import com.adventnet.servicedesk.util.CacheUtil;

import java.util.ArrayList;

/**
 * The MSP layer's cache: CacheUtil's entries, dropped when one of their tables changes.
 */
public class MSPCacheUtil
{
	public static Object getFromCache(String key, ArrayList tables, Boolean isSystemCache) throws Exception
	{
		// Boolean.TRUE.equals reads a null flag as false instead of unboxing it, so callers may
		// pass null for a non-system cache.
		return CacheUtil.getFromCache(key, tables, Boolean.TRUE.equals(isSystemCache));
	}

	public static void addToCache(String key, Object value, ArrayList tables) throws Exception
	{
		CacheUtil.addToCache(key, value, tables);
	}

	/**
	 * The value cached under the key, or null when there is none or one of its tables changed.
	 */
	public static Object getFromCache(String key) throws Exception
	{
		return CacheUtil.getFromCache(key, null, false);
	}
}
