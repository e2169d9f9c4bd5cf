/*
 * Binds the shared ActionExecutor to WorkOrder rows keyed by WORKORDERID and adds running a
 * request menu: the menu is found by id among all request menus, its optional account is checked
 * through isMenuAllowedForAccount, and then executeAction runs it on the request.
 */
package com.calvodex.servicedesk.actionplugin.workorder;

import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.servicedesk.actionplugin.executor.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;

import org.json.JSONObject;

/**
 * Custom actions and menus on requests (WorkOrder).
 */
public class WorkorderActionExecutor extends ActionExecutor
{
	public WorkorderActionExecutor(String module) throws Exception
	{
		super(module, "WorkOrder", "WORKORDERID");
	}

	/**
	 * Runs a request menu on the request, when the menu's account (if it has one) is allowed.
	 */
	public ExecutorData executeMenu(Long menuId, Long requestId) throws Exception
	{
		JSONObject menu = RequestActionExecutionUtil.getInstance().getAllMenuDetails().optJSONObject(menuId.toString());
		// An unknown menu id and a refused account throw the same exception; a menu with no
		// accountid key passes null to the check.
		if (menu == null || !isMenuAllowedForAccount(menu.has("accountid") ? menu.getLong("accountid") : null)) {
			throw new ServiceDeskException("The menu " + menuId + " is not available here");
		}
		return executeAction(requestId, null, menu);
	}

	/**
	 * Allows every account, null included, so by default any menu that exists can run.
	 */
	public boolean isMenuAllowedForAccount(Long accountId) throws Exception
	{
		return true;
	}
}
