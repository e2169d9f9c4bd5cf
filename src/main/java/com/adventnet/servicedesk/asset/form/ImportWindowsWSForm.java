/*
 * Carries two string values of the Windows workstation import page through plain getters and
 * setters, with no validation. A value never set reads back as null.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Windows workstation import page: the submit button and the Windows domain to import from.
 */
public class ImportWindowsWSForm extends ActionForm {

    private String checkSubmit;
    private String domainName;

    public String getCheckSubmit() {
        return checkSubmit;
    }

    public void setCheckSubmit(String checkSubmit) {
        this.checkSubmit = checkSubmit;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
}
