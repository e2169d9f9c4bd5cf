package com.calvodex.servicedesk.actionplugin.workorder;

import com.calvodex.servicedesk.actionplugin.executor.ActionExecutor;

/**
 * Custom actions and menus on requests (WorkOrder).
 */
public class WorkorderActionExecutor extends ActionExecutor
{
	public WorkorderActionExecutor(String args) throws Exception
	{
		super("WorkOrder", "WORKORDERID");
	}

	public boolean isMenuAllowedForAccount(Long accountId) throws Exception
	{
		return true;
	}
}
