/*
 * Moves project data between ProjectForm objects and ProjectDetails rows. getProjectDBTOJForm
 * pairs each Table:COLUMN with a form property name, and loading, adding and updating all walk
 * that one map, reaching the form's getters and setters by reflection. Adding and updating build
 * or change a DataObject through formToDataObject and then restore stored values for columns left
 * null. The listing builds a filtered, title-sorted query and returns ordered id-to-title pairs.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Projects: stored from and loaded into a ProjectForm through the table-column to form-property map of
 * getProjectDBTOJForm, and listed by title.
 */
public class ProjectUtil {

    /**
     * Project id to title of the projects with the status (any for null) scheduled within the times
     * (open-ended for null), ordered by title; projectToTime receives each project's scheduled end time.
     */
    public HashMap getProjectTitleMap(Long projectStatus, HashMap projectToTime, Long endTime, Long startTime) throws Exception {
        // A LinkedHashMap keeps the title order of the query in the answer.
        HashMap titles = new LinkedHashMap();
        DataObject dob = DataAccessUtil.getInstance().get(getProjectTitleMapSQL(projectStatus, projectToTime, endTime, startTime));
        for (Iterator it = dob.getRows("ProjectDetails"); it.hasNext();) {
            Row row = (Row) it.next();
            titles.put(row.get("PROJECTID"), row.get("TITLE"));
            // Keyed by project id, like titles, so the two maps line up.
            projectToTime.put(row.get("PROJECTID"), row.get("SCHEDULEDENDTIME"));
        }
        return titles;
    }

    protected SelectQuery getProjectTitleMapSQL(Long projectStatus, HashMap projectToTime, Long endTime, Long startTime) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        sql.addSelectColumn(Column.getColumn("ProjectDetails", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("ProjectDetails", "TITLE"), true));
        // A null filter adds no condition. A project passes the time filters when its scheduled
        // span overlaps the given span: its end is at or after startTime and its start is at or
        // before endTime. For example, a project scheduled 10–20 with filter 15–30 passes, since
        // 20 ≥ 15 and 10 ≤ 30.
        Criteria[] conditions = {
            projectStatus == null ? null : new Criteria(Column.getColumn("ProjectDetails", "STATUSID"), projectStatus, QueryConstants.EQUAL),
            startTime == null ? null : new Criteria(Column.getColumn("ProjectDetails", "SCHEDULEDENDTIME"), startTime, QueryConstants.GREATER_EQUAL),
            endTime == null ? null : new Criteria(Column.getColumn("ProjectDetails", "SCHEDULEDSTARTTIME"), endTime, QueryConstants.LESS_EQUAL)};
        Criteria criteria = null;
        for (Criteria condition : conditions) {
            // mergeCriteria folds the conditions one by one into a single criteria.
            criteria = APIFrameworkUtil.mergeCriteria(criteria, condition);
        }
        sql.setCriteria(criteria);
        return sql;
    }

    /**
     * The project with its rows of the tables of getProjectDBTOJForm, in a form from getProjectForm.
     */
    public ProjectForm loadProjectForm(Long projectId) throws Exception {
        SelectQueryImpl sql = getProjectSelectQuery();
        sql.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectId, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        // No matching project row means the answer is null, not an empty form.
        if (!dob.containsTable("ProjectDetails")) {
            return null;
        }
        // getProjectForm may be overridden, so the form filled here can be a subclass.
        ProjectForm form = getProjectForm();
        for (Iterator it = getProjectDBTOJForm().entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String[] tableColumn = ((String) entry.getKey()).split(":");
            // Only the first row of each table is used.
            Row row = dob.getFirstRow(tableColumn[0]);
            if (row != null) {
                // The setter is found by its name alone, and it receives the stored object as it
                // is, so the property's type must match the column's value type, or invoke throws.
                property(form, "set" + entry.getValue()).invoke(form, row.get(tableColumn[1]));
            }
        }
        return form;
    }

    public ProjectForm addProjectToDB(ProjectForm projectForm, SDRequestWrapper request) throws Exception {
        // A new DataObject gets the form's values, and null columns fall back to stored values
        // before the add.
        DataObject dob = ignoreNullEntries(formToDataObject(DataAccessUtil.getInstance().constructDataObject(), projectForm), projectForm);
        DataAccessUtil.getInstance().add(dob);
        // Reads back the PROJECTID that the stored project row holds after add, so the caller's
        // form carries the id.
        projectForm.setProjectid((Long) dob.getFirstValue("ProjectDetails", "PROJECTID"));
        return projectForm;
    }

    public void updateProjectToDB(DataObject dob, ProjectForm presentForm, SDRequestWrapper request) throws Exception {
        // dob is the caller's loaded project; the form's values overwrite it, and columns the form
        // leaves null keep their stored values.
        DataAccessUtil.getInstance().update(ignoreNullEntries(formToDataObject(dob, presentForm), presentForm));
    }

    /**
     * Puts the form's values into the rows of dob, adding the rows that are missing; the other rows
     * reference the project row.
     */
    private DataObject formToDataObject(DataObject dob, ProjectForm form) throws Exception {
        // An empty DataObject gets a fresh project row, which all other rows reference.
        if (!dob.containsTable("ProjectDetails")) {
            dob.addRow(new Row("ProjectDetails"));
        }
        Row project = dob.getFirstRow("ProjectDetails");
        for (Iterator it = getProjectDBTOJForm().entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String[] tableColumn = ((String) entry.getKey()).split(":");
            if (!dob.containsTable(tableColumn[0])) {
                Row row = new Row(tableColumn[0]);
                // A new row of another table copies the project row's PROJECTID.
                row.set("PROJECTID", project.get("PROJECTID"));
                dob.addRow(row);
            }
            Row row = dob.getFirstRow(tableColumn[0]);
            // The project row's own PROJECTID is never written from the form, so a null form id
            // cannot overwrite the key.
            if (row != project || !tableColumn[1].equals("PROJECTID")) {
                row.set(tableColumn[1], property(form, "get" + entry.getValue()).invoke(form));
                // updateRow records the change in the DataObject, so the later add or update
                // stores it.
                dob.updateRow(row);
            }
        }
        return dob;
    }

    /**
     * Takes the first public method with that name, whatever its parameters, and throws
     * IllegalArgumentException when none exists.
     */
    private static Method property(Object form, String name) {
        for (Method method : form.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * Keeps the stored value of each project column the form leaves empty.
     */
    public DataObject ignoreNullEntries(DataObject dob, ProjectForm projectForm) throws Exception {
        Row project = dob.getFirstRow("ProjectDetails");
        // For example, an update whose form title is null gets back the title the row held before
        // formToDataObject set it.
        for (String column : project.getColumns()) {
            if (project.get(column) == null) {
                project.set(column, project.getOriginalValue(column));
            }
        }
        return dob;
    }

    /**
     * Table:COLUMN of the stored project to the form property holding it.
     */
    public Hashtable getProjectDBTOJForm() throws Exception {
        // A new table on every call; its iteration order is unspecified, which is harmless since
        // each entry sets one separate column. Adding an entry extends loading, adding and
        // updating together.
        Hashtable dbToJForm = new Hashtable();
        dbToJForm.put("ProjectDetails:PROJECTID", "Projectid");
        dbToJForm.put("ProjectDetails:TITLE", "Title");
        dbToJForm.put("ProjectDetails:STATUSID", "Statusid");
        dbToJForm.put("ProjectDetails:SCHEDULEDSTARTTIME", "ScheduledStartTime");
        dbToJForm.put("ProjectDetails:SCHEDULEDENDTIME", "ScheduledEndTime");
        return dbToJForm;
    }

    public SelectQueryImpl getProjectSelectQuery() throws Exception {
        // Only ProjectDetails is selected, so loadProjectForm finds rows only for map entries of
        // that table.
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        query.addSelectColumn(Column.getColumn("ProjectDetails", "*"));
        return query;
    }

    /**
     * The form class the project pages use.
     */
    public ProjectForm getProjectForm() {
        return new ProjectForm();
    }
}
