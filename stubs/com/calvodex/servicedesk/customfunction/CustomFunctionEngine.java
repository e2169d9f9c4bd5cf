// Stands in for the custom function engine (scripts and webhook endpoints, a custom action's own body), which can't be had: it runs nothing.
package com.calvodex.servicedesk.customfunction;

import org.json.JSONObject;

public class CustomFunctionEngine
{
	/**
	 * The answer of the action's function for the input; nothing runs, so the answer is empty.
	 */
	public static JSONObject execute(JSONObject action, JSONObject input)
	{
		return new JSONObject();
	}
}
