/*
 * Combines query criteria so that callers can add a filter to a query that may have none yet.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;

/**
 * Criteria helpers of the v3 API.
 */
public class APIFrameworkUtil {
	public static Criteria mergeCriteria(Criteria first, Criteria second) {
		return mergeCriteria(first, second, true);
	}

	/**
	 * Joins two criteria with AND (isAnd true) or OR; a null side gives the other one.
	 */
	public static Criteria mergeCriteria(Criteria first, Criteria second, boolean isAnd) {
		if (first == null || second == null) {
			// Both null gives null, which leaves the query unfiltered.
			return first == null ? second : first;
		}
		return isAnd ? first.and(second) : first.or(second);
	}
}
