/*
 * Lazily creates one shared instance that decides whether a history column may be shown to the
 * current user.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Worklog rules of the MSP layer.
 */
public class MSPWorklogUtil
{
	/**
	 * Column names are compared exactly, so "billingstatus" is not treated as a billing field.
	 */
	private static final List BILLING_FIELDS = Arrays.asList("Billingstatus", "Billedthrough", "Billpaid");

	private static MSPWorklogUtil instance = null;

	public static synchronized MSPWorklogUtil getInstance()
	{
		if (instance == null) {
			instance = new MSPWorklogUtil();
		}
		return instance;
	}

	/**
	 * The worklog billing fields (billing status, billed through, paid) of a history entry are shown
	 * to technicians only; other fields to everyone.
	 */
	public boolean hasBillingFieldsPermissionForHistoryView(String operation, String columnName) throws Exception
	{
		// E.g. "Billpaid" for a requester gives false, while "Subject" gives true for any user.
		return !BILLING_FIELDS.contains(columnName) || "Technician".equals(ServiceDeskUtil.getInstance().getUserType());
	}
}
