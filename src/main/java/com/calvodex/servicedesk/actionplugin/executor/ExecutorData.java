package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/**
 * One run of a custom action on a record: the context it runs in (account, user).
 */
public class ExecutorData
{
	public JSONObject context = new JSONObject();
}
