/*
 * Reads a project's account from ProjectAccMapping through DBUtilities, using one shared instance.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Account settings of projects.
 */
public class MSPProjectConfigUtil {

    private static MSPProjectConfigUtil instance = null;

    public static synchronized MSPProjectConfigUtil getInstance() {
        if (instance == null) {
            instance = new MSPProjectConfigUtil();
        }
        return instance;
    }

    /**
     * The account the project belongs to, or null.
     */
    public Long getProjectAccountID(Long projectId) throws Exception {
        // Looks up ACCOUNTID in the ProjectAccMapping row whose PROJECTID equals projectId, and
        // casts the result to Long.
        return (Long) DBUtilities.getInstance().getResultObject("ProjectAccMapping", new Criteria(Column.getColumn("ProjectAccMapping", "PROJECTID"), projectId, QueryConstants.EQUAL), "ACCOUNTID");
    }
}
