/*
 * Holds the scan type and target of one discovery scan. Both are set only by the constructor and
 * read back through the two getters, with no check on either value.
 */
package com.adventnet.servicedesk.asset.discovery;

/**
 * What one scan covers: its type ("Domain", "Network" or "WindowsDomain") and the domain name or network
 * address.
 */
public class DiscoveryObject {

    private String scanType;
    private String target;

    public DiscoveryObject(String scanType, String target) {
        this.scanType = scanType;
        this.target = target;
    }

    public String getScanType() {
        return scanType;
    }

    public String getTarget() {
        return target;
    }
}
