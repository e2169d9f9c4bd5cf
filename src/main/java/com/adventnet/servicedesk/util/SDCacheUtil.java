package com.adventnet.servicedesk.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Values cached by key; an entry is dropped when one of the tables it was read from has changed.
 */
public class SDCacheUtil
{
	private static final Logger LOGGER = Logger.getLogger(SDCacheUtil.class.getName());

	private static final HashMap CACHE = new HashMap();

	/**
	 * The cached value, or null when there is none or one of its tables changed since it was cached.
	 */
	public static synchronized Object getFromCache(String key)
	{
		Object[] entry = (Object[]) CACHE.get(key);
		try {
			if (entry != null && (Long) entry[2] == getModificationStamp((List) entry[1])) {
				return entry[0];
			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Unable to check the cache entry " + key, ex);
		}
		CACHE.remove(key);
		return null;
	}

	public static synchronized void addToCache(String key, Object value, List tableNames)
	{
		try {
			CACHE.put(key, new Object[] {value, tableNames, getModificationStamp(tableNames)});
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Unable to cache " + key, ex);
		}
	}

	// H2 counts the modifications of each table (cascades included); their sum grows with every change.
	private static long getModificationStamp(List tableNames) throws Exception
	{
		String marks = String.join(", ", Collections.nCopies(tableNames.size(), "?"));
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT SUM(LAST_MODIFICATION) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN (" + marks + ")")) {
			for (int i = 0; i < tableNames.size(); i++) {
				ps.setString(i + 1, tableNames.get(i).toString().toUpperCase());
			}
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}
}
