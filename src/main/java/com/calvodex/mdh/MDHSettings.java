package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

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

	/**
	 * Whether several help desks are set up (GlobalConfig MDH / MDH_SETUP).
	 */
	public boolean isMDHSetup() throws Exception
	{
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("MDH", "MDH_SETUP");
	}
}
