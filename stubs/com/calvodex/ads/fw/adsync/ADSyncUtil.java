// Stands in for the AD sync framework (ADSyncUtil): it keeps, in memory, which OUs of which domain
// have their objects synced; no directory is contacted and nothing is imported.
package com.calvodex.ads.fw.adsync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ADSyncUtil
{
	private static final Logger LOGGER = Logger.getLogger(ADSyncUtil.class.getName());

	private static final Map<String, Boolean> SYNC = new HashMap<String, Boolean>();

	public static synchronized void enableSync(Long domainId, String objectType, String baseDN, String searchString, List<String> attributes, boolean isSubTree)
	{
		LOGGER.info("Sync enabled: " + objectType + " of " + baseDN + " in domain " + domainId);
		SYNC.put(domainId + ":" + objectType + ":" + baseDN.toLowerCase(), true);
	}

	public static synchronized void disableSync(Long domainId, String objectType, String baseDN)
	{
		LOGGER.info("Sync disabled: " + objectType + " of " + baseDN + " in domain " + domainId);
		SYNC.put(domainId + ":" + objectType + ":" + baseDN.toLowerCase(), false);
	}

	/**
	 * True or false once sync of the OU was enabled or disabled, null before.
	 */
	public static synchronized Boolean isSyncEnabled(Long domainId, String objectType, String baseDN)
	{
		return SYNC.get(domainId + ":" + objectType + ":" + baseDN.toLowerCase());
	}
}
