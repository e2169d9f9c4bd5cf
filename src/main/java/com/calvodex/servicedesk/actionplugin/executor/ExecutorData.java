/*
 * Plain holder for one action run: context starts as an empty JSON object, while entity and
 * oldEntity start null until set.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/**
 * One run of a custom action on a record: the context it runs in (account, user) and the record now
 * and before.
 */
public class ExecutorData
{
	public JSONObject context = new JSONObject();
	public JSONObject entity;
	public JSONObject oldEntity;
}
