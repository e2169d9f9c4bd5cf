/*
 * Holds per-thread state: a free-form key/value map, whose "isESMDirectory" key isESMDirectory
 * reads, and the current help desk id.
 */
package com.calvodex.mdh;

import java.util.HashMap;

/**
 * Per-thread information of the multi-help-desk layer: additional information of the current request,
 * such as whether it runs in the ESM directory (the context above the help desks).
 */
public class MDHThreadLocal
{
	/**
	 * withInitial gives each thread its own empty map on first use; entries stay until removed, so
	 * on a reused thread they outlive the request that set them.
	 */
	private static final ThreadLocal<HashMap> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

	public static boolean isESMDirectory()
	{
		// True only for a Boolean.TRUE value; a missing key or the string "true" gives false.
		return Boolean.TRUE.equals(ADDITIONAL_INFO.get().get("isESMDirectory"));
	}

	public static void setAdditionalInfo(String key, Object value)
	{
		ADDITIONAL_INFO.get().put(key, value);
	}

	public static void removeAdditionalInfo(String key)
	{
		ADDITIONAL_INFO.get().remove(key);
	}

	/**
	 * Unlike the map, this has no initial value, so reads give null until setHelpdeskId runs on
	 * the same thread.
	 */
	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<Long>();

	public static Object getAdditionalInfo(String key)
	{
		return ADDITIONAL_INFO.get().get(key);
	}

	/**
	 * The help desk the thread works in; null when none is chosen.
	 */
	public static Long getHelpdesk()
	{
		return HELPDESK.get();
	}

	public static void setHelpdeskId(Long helpdeskId)
	{
		HELPDESK.set(helpdeskId);
	}
}
