package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

/**
 * MSP look-ups across modules: the account of a record (work order, purchase order, task, asset).
 */
public class MSPDeskUtil
{
	private static final Logger LOGGER = Logger.getLogger(MSPDeskUtil.class.getName());

	private static MSPDeskUtil instance = null;

	public static synchronized MSPDeskUtil getInstance()
	{
		if (instance == null) {
			instance = new MSPDeskUtil();
		}
		return instance;
	}

	/**
	 * The work order's site (WorkOrder.SITEID).
	 */
	public Long getSiteForWorkOrder(Long workOrderId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, 0), "SITEID");
	}

	/**
	 * The work order's support group (WorkOrder.GROUPID).
	 */
	public Long getGroupForWorkOrder(Long workOrderId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, 0), "GROUPID");
	}

	/**
	 * A GlobalConfig setting as a boolean; defaultValue when it is not set.
	 */
	public boolean getGlobalconfigBooleanValue(String category, String parameter, boolean defaultValue) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0));
		Object value = DBUtilities.getInstance().getResultObject("GlobalConfig", criteria, "PARAMVALUE");
		return value != null ? Boolean.parseBoolean(value.toString()) : defaultValue;
	}

	/**
	 * The billing contract of a request is shown to administrators and account managers.
	 */
	public boolean hasPermissionToViewAssociatedBillingContract() throws Exception
	{
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin");
	}
}
