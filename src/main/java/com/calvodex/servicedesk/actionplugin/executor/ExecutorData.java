package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/**
 * One run of a custom action on a record: the action, the context it runs in (account, user), the
 * record now and before, and what the action answered.
 */
public class ExecutorData
{
	public JSONObject action;
	public JSONObject context = new JSONObject();
	public JSONObject entity;
	public JSONObject oldEntity;
	public JSONObject result;

	public ExecutorData(JSONObject action)
	{
		this.action = action;
	}
}
