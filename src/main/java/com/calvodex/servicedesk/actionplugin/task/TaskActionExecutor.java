/*
 * Binds the shared ActionExecutor to TaskDetails rows keyed by TASKID, for the module passed in.
 */
package com.calvodex.servicedesk.actionplugin.task;

import com.calvodex.servicedesk.actionplugin.executor.ActionExecutor;

/**
 * Custom actions on tasks (TaskDetails).
 */
public class TaskActionExecutor extends ActionExecutor
{
	public TaskActionExecutor(String module)
	{
		super(module, "TaskDetails", "TASKID");
	}
}
