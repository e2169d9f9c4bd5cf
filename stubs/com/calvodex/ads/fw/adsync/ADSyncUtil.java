// Stands in for the AD sync framework (ADSyncUtil): it only logs which OUs of which domain have their
// objects synced; no directory is contacted and nothing is imported.
package com.calvodex.ads.fw.adsync;

import java.util.List;
import java.util.logging.Logger;

public class ADSyncUtil
{
	private static final Logger LOGGER = Logger.getLogger(ADSyncUtil.class.getName());

	public static synchronized void enableSync(Long domainId, String objectType, String baseDN, String searchString, List<String> attributes, boolean isSubTree)
	{
		LOGGER.info("Sync enabled: " + objectType + " of " + baseDN + " in domain " + domainId);
	}

	public static synchronized void disableSync(Long domainId, String objectType, String baseDN)
	{
		LOGGER.info("Sync disabled: " + objectType + " of " + baseDN + " in domain " + domainId);
	}
}
