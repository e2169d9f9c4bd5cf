/*
 * Points the generic action executor at change records: the ChangeDetails table keyed by CHANGEID.
 */
package com.calvodex.servicedesk.actionplugin.change;

import com.calvodex.servicedesk.actionplugin.executor.ActionExecutor;

/**
 * Custom actions on changes (ChangeDetails).
 */
public class ChangeActionExecutor extends ActionExecutor
{
	public ChangeActionExecutor(String module)
	{
		super(module, "ChangeDetails", "CHANGEID");
	}
}
