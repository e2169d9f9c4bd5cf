// Stand-in for the device discovery engine, which reaches the devices of a network and the workstations
// of a Windows domain (WMI / Active Directory). Neither can be reached here: a scan handed to it is only
// logged, and it finds nothing.
package com.adventnet.discovery;

import java.util.logging.Logger;

public class DiscoveryEngine {

    private static final Logger LOGGER = Logger.getLogger(DiscoveryEngine.class.getName());

    private static DiscoveryEngine instance = new DiscoveryEngine();

    public static DiscoveryEngine getInstance() {
        return instance;
    }

    public void startScan(Long scanId, String scanType, String target) {
        LOGGER.info("Scan " + scanId + " (" + scanType + " " + target + ") recorded; no devices can be reached");
    }
}
