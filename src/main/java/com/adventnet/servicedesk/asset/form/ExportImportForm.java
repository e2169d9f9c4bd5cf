/*
 * Carries three string values of the export/import page through plain getters and setters, with no
 * checks or conversion. A value never set reads back as null, and csvData holds the whole CSV text
 * exactly as given.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Asset export/import page: the button pressed ("Export" or "Import"), the site and the CSV text to import.
 */
public class ExportImportForm extends ActionForm {

    private String submit;
    private String site;
    private String csvData;

    public String getSubmit() {
        return submit;
    }

    public void setSubmit(String submit) {
        this.submit = submit;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getCsvData() {
        return csvData;
    }

    public void setCsvData(String csvData) {
        this.csvData = csvData;
    }
}
