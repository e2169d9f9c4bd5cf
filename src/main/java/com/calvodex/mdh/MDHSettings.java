package com.calvodex.mdh;

/**
 * Settings of the multi-help-desk layer.
 */
public class MDHSettings
{
	private static MDHSettings instance = null;

	public static synchronized MDHSettings getInstance()
	{
		if (instance == null) {
			instance = new MDHSettings();
		}
		return instance;
	}

	/**
	 * The default help desk: without a multi-help-desk setup the only one, id 1 (the HELPDESKID columns'
	 * default).
	 */
	public Long getDefaultHelpdeskId()
	{
		return 1L;
	}
}
