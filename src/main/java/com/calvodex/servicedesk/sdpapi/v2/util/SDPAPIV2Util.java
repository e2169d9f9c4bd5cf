/*
 * Hands out the module executor for a V2 API call through a lazily created singleton.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

public class SDPAPIV2Util
{
	private static SDPAPIV2Util instance = null;

	public static synchronized SDPAPIV2Util getInstance()
	{
		if (instance == null) {
			instance = new SDPAPIV2Util();
		}
		return instance;
	}

	/**
	 * The executor of the entity's module for the call.
	 */
	public SDPAPIV2ModuleExecutor getV2APIModuleExecutor(String entity, SDPAPIForm apiForm) throws Exception
	{
		// A new executor is built on every call and bound to the given form, so no executor is
		// shared between calls.
		return new SDPAPIV2ModuleExecutor(apiForm);
	}
}
