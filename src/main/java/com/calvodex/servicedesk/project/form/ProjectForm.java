/*
 * Holds one project's fields. ActionServlet fills them from the parameters projectid, title,
 * statusid, scheduledStartTime and scheduledEndTime. ProjectUtil reads and writes them by
 * reflection through the getter and setter names listed in getProjectDBTOJForm, so renaming a
 * property breaks both.
 */
package com.calvodex.servicedesk.project.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * A project as the project pages show and post it.
 */
public class ProjectForm extends ActionForm {

    /**
     * Null until the project is stored; addProjectToDB sets it.
     */
    private Long projectid;
    private String title;
    private Long statusid;
    private Long scheduledStartTime;
    private Long scheduledEndTime;

    public Long getProjectid() {
        return projectid;
    }

    public void setProjectid(Long projectid) {
        this.projectid = projectid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getStatusid() {
        return statusid;
    }

    public void setStatusid(Long statusid) {
        this.statusid = statusid;
    }

    public Long getScheduledStartTime() {
        return scheduledStartTime;
    }

    public void setScheduledStartTime(Long scheduledStartTime) {
        this.scheduledStartTime = scheduledStartTime;
    }

    public Long getScheduledEndTime() {
        return scheduledEndTime;
    }

    public void setScheduledEndTime(Long scheduledEndTime) {
        this.scheduledEndTime = scheduledEndTime;
    }
}
