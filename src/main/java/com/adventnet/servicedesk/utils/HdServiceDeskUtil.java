package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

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
		Object templateId = DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, 0), "TEMPLATEID");
		return templateId != null && Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0), "ISCATALOG"));
	}
}
