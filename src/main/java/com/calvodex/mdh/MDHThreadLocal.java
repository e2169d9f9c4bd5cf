package com.calvodex.mdh;

import java.util.HashMap;

/**
 * Per-thread information of the multi-help-desk layer: additional information of the current request,
 * such as whether it runs in the ESM directory (the context above the help desks).
 */
public class MDHThreadLocal
{
	private static final ThreadLocal<HashMap> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

	public static boolean isESMDirectory()
	{
		return Boolean.TRUE.equals(ADDITIONAL_INFO.get().get("isESMDirectory"));
	}
}
