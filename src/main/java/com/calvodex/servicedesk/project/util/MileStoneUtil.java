/*
 * Finds the project that a milestone belongs to, using one shared instance.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Milestones of projects (ProjectMilestone).
 */
public class MileStoneUtil {
	private static MileStoneUtil instance = null;

	public static synchronized MileStoneUtil getInstance() {
		if (instance == null) {
			instance = new MileStoneUtil();
		}
		return instance;
	}

	/**
	 * Reads PROJECTID from the ProjectMilestone row whose MILESTONEID matches, through
	 * DBUtilities, and casts it to Long.
	 */
	public Long getParentProjectID(Long milestoneId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("ProjectMilestone", new Criteria(Column.getColumn("ProjectMilestone", "MILESTONEID"), milestoneId, QueryConstants.EQUAL), "PROJECTID");
	}
}
