/*
 * Carries four string values of the node discovery page through plain getters and setters, with no
 * validation or conversion.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Node discovery page: domain ("0") or network scan, the domain name or network address to scan, the
 * device type of the credentials to offer, and the scan button.
 */
public class NodeDiscoveryForm extends ActionForm {

    /**
     * Kept as a string; per the class comment, "0" marks a domain scan and the other value a
     * network scan. The getter and setter keep the underscore in their names.
     */
    private String domain_network;
    private String target;
    /**
     * Chooses the device type whose credentials the page offers, stored exactly as given.
     */
    private String devType;
    private String scan;

    public String getDomain_network() {
        return domain_network;
    }

    public void setDomain_network(String domain_network) {
        this.domain_network = domain_network;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getScan() {
        return scan;
    }

    public void setScan(String scan) {
        this.scan = scan;
    }
}
