/*
 * Reads one archive switch from the global configuration through a shared, lazily created
 * instance.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Archive settings of the MSP layer.
 */
public class MSPArchiveUtil {

    private static MSPArchiveUtil instance = null;

    public static synchronized MSPArchiveUtil getInstance() {
        if (instance == null) {
            instance = new MSPArchiveUtil();
        }
        return instance;
    }

    /**
     * Whether archiving takes only the requests of inactive accounts (GlobalConfig Archive /
     * INACTIVE_ENTITIES_ARCHIVING).
     */
    public boolean isInactiveEntitiesArchiving() throws Exception {
        // Nothing is cached here; each call reads the setting again through ServiceDeskUtil.
        return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Archive", "INACTIVE_ENTITIES_ARCHIVING");
    }
}
