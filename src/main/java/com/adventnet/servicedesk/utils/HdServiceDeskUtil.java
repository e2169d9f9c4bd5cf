/*
 * Lazily created singleton answering request questions with single-value reads from
 * DBUtilities.getResultObject, which takes the first matching row.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * Help-desk look-ups on requests (work orders).
 */
public class HdServiceDeskUtil
{
	private static HdServiceDeskUtil instance = null;

	public static synchronized HdServiceDeskUtil getInstance()
	{
		if (instance == null) {
			instance = new HdServiceDeskUtil();
		}
		return instance;
	}

	/**
	 * Whether the work order was raised from a service catalog template.
	 */
	public boolean isServiceRequest(Long workOrderId) throws Exception
	{
		Object templateId = DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL), "TEMPLATEID");
		// Two reads: the work order's TEMPLATEID, then that template's ISCATALOG. A missing work
		// order, a null template, a missing template row or an ISCATALOG that is not Boolean.TRUE
		// all give false.
		return templateId != null && Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL), "ISCATALOG"));
	}

	/**
	 * A default configuration value (GlobalConfig, category "DefaultConfig"): a Boolean for true/false
	 * and for an unset key (false), else the text.
	 */
	public Object getDefaultConfigValue(String key) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DefaultConfig", QueryConstants.EQUAL).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), key, QueryConstants.EQUAL));
		// PARAMVALUE is cast to String, so a value of another type throws ClassCastException.
		String value = (String) DBUtilities.getInstance().getResultObject("GlobalConfig", criteria, "PARAMVALUE");
		// Examples: unset gives Boolean.valueOf(null), which is false; "TRUE" gives true; "30"
		// stays the String "30".
		return value == null || "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? Boolean.valueOf(value) : value;
	}
}
