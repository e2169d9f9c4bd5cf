/*
 * Supplies the default approval level names for request templates through a singleton.
 */
package com.calvodex.servicedesk.template.request_templates;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request templates through the API: the default names of the approval levels.
 */
public class MSPRequestTemplateAPIHandler
{
	private static MSPRequestTemplateAPIHandler instance = null;

	public static synchronized MSPRequestTemplateAPIHandler getInstance()
	{
		if (instance == null) {
			instance = new MSPRequestTemplateAPIHandler();
		}
		return instance;
	}

	/**
	 * Approval level 1..5 to its default name, "Level 1" .. "Level 5".
	 */
	public Map getDefaultLevelNamesMap()
	{
		// A new LinkedHashMap on each call keeps the levels in order 1 to 5 and lets callers
		// change it; keys are Integer, boxed from the int counter, so a lookup with a Long key
		// finds nothing.
		Map names = new LinkedHashMap();
		for (int level = 1; level <= 5; level++) {
			names.put(level, "Level " + level);
		}
		return names;
	}
}
