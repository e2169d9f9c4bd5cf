/*
 * Keeps one process-wide map from key to an array of the value, the modification ids read when it
 * was stored, and a copy of the table names. Every read re-reads those ids and drops the entry
 * when the list differs, so a hit costs one query per table. Both methods are synchronized on the
 * class, so reads, writes and their queries run one at a time.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Values computed from tables, kept until one of those tables changes: each entry keeps the tables'
 * modification ids (H2 INFORMATION_SCHEMA.TABLES.LAST_MODIFICATION) and is dropped when they differ.
 */
public class CacheUtil
{
	private static final HashMap<String, Object[]> CACHE = new HashMap<String, Object[]>();

	public static synchronized Object getFromCache(String key, ArrayList tables, boolean isSystemCache) throws Exception
	{
		Object[] entry = CACHE.get(key);
		// Example: stored with ids [12, 40]; a write moves the second table to 41, the lists
		// differ, the entry is removed and null returned. A stored null value also reads as a
		// miss.
		if (entry != null && !entry[1].equals(modifications((List) entry[2]))) {
			CACHE.remove(key);
			entry = null;
		}
		return entry != null ? entry[0] : null;
	}

	public static synchronized void addToCache(String key, Object value, ArrayList tables) throws Exception
	{
		CACHE.put(key, new Object[] {value, modifications(tables), new ArrayList(tables)});
	}

	private static List modifications(List tables) throws Exception
	{
		List modifications = new ArrayList();
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT LAST_MODIFICATION FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)")) {
			for (Object table : tables) {
				ps.setString(1, table.toString());
				try (ResultSet rs = ps.executeQuery()) {
					// A table that is not found gives null in its place, which stays equal on
					// later reads.
					modifications.add(rs.next() ? rs.getObject(1) : null);
				}
			}
		}
		return modifications;
	}
}
