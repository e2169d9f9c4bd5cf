/*
 * Lazily creates one shared instance that looks up asset ids by name and site through DBUtilities.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Look-ups of asset records.
 */
public class AssetDOUtil {
	private static AssetDOUtil instance = null;

	/**
	 * synchronized keeps two threads from both creating an instance.
	 */
	public static synchronized AssetDOUtil getInstance() {
		if (instance == null) {
			instance = new AssetDOUtil();
		}
		return instance;
	}

	/**
	 * The id of the asset of that name (ignoring case) in the site, or null.
	 */
	public Long getResourceID(String assetName, Long siteId) throws Exception {
		// The false argument turns off case sensitivity for the name only, e.g. "Laptop-1" matches
		// "laptop-1"; SITEID must equal siteId.
		Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), assetName, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn("Resources", "SITEID"), siteId, QueryConstants.EQUAL));
		return (Long) DBUtilities.getInstance().getResultObject("Resources", criteria, "RESOURCEID");
	}
}
