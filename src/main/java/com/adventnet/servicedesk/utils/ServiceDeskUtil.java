package com.adventnet.servicedesk.utils;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * The help-desk's common look-ups: the signed-in user, roles, licence and configuration.
 */
public class ServiceDeskUtil
{
	private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());

	private static ServiceDeskUtil instance = null;

	public static synchronized ServiceDeskUtil getInstance()
	{
		if (instance == null) {
			instance = new ServiceDeskUtil();
		}
		return instance;
	}

	/**
	 * Licence check of the MSP edition. No licence is installed, so this answers false.
	 */
	public static boolean isMSPLicense()
	{
		return false;
	}

	/**
	 * Licence check of the service-provider (SCP) edition. No licence is installed, so this answers false.
	 */
	public static boolean isSCPLicense()
	{
		return false;
	}

	/**
	 * The signed-in user of this thread, as the web starts and AccountUtil.buildThreadLocalMap put it
	 * in the thread scope under "userId".
	 */
	public Long getUserId()
	{
		HashMap map = MSPThreadLocal.get();
		Object userId = map != null ? map.get("userId") : null;
		return userId != null ? Long.valueOf(userId.toString()) : null;
	}
}
