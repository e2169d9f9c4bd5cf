/*
 * Binds the shared ActionExecutor to ProjectDetails rows keyed by PROJECTID, for the module passed
 * in.
 */
package com.calvodex.servicedesk.actionplugin.project;

import com.calvodex.servicedesk.actionplugin.executor.ActionExecutor;

/**
 * Custom actions on projects (ProjectDetails).
 */
public class ProjectActionExecutor extends ActionExecutor
{
	public ProjectActionExecutor(String module)
	{
		super(module, "ProjectDetails", "PROJECTID");
	}
}
