/*
 * Lazily creates one shared instance that reads a department's SITEID by DEPTID through
 * DBUtilities.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Departments (DepartmentDefinition) of the v3 API.
 */
public class DepartmentApiUtil
{
	private static DepartmentApiUtil instance = null;

	/**
	 * synchronized keeps concurrent first calls from creating two instances.
	 */
	public static synchronized DepartmentApiUtil getInstance()
	{
		if (instance == null) {
			instance = new DepartmentApiUtil();
		}
		return instance;
	}

	/**
	 * The department's site, or null.
	 */
	public Long getSite(Long deptId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL), "SITEID");
	}
}
