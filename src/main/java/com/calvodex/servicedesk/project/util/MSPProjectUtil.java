/*
 * Extends the base project utility with per-account behaviour, exposed through a lazily created
 * singleton. Project list queries are joined to ProjectAccMapping and narrowed, either by the
 * account stored under thread-local key "1" or by the user's memberships and accounts. Adds and
 * updates run inside a scope map in which a requester's own account replaces any selected one. The
 * remaining helpers build project-to-account maps and check requesters, sites, departments and
 * entities against an account. They also build criteria for the users who may become project
 * members.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.config.MSPProjectConfigUtil;
import com.calvodex.servicedesk.project.form.MSPProjectForm;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPProjectUtil extends ProjectUtil {
    /**
     * Created on first getInstance call; the synchronized getter keeps concurrent first calls from
     * creating two instances.
     */
    private static MSPProjectUtil mspProjectUtil = null;
    private static Logger logger = Logger.getLogger(MSPProjectUtil.class.getName());

    public static synchronized MSPProjectUtil getInstance() throws Exception {
        if (mspProjectUtil == null) {
            mspProjectUtil = new MSPProjectUtil();
        }
        return mspProjectUtil;
    }

    @Override
    protected SelectQuery getProjectTitleMapSQL(Long projectStatus, HashMap projectToTime, Long endTime, Long startTime) throws Exception {

        SelectQuery sql = super.getProjectTitleMapSQL(projectStatus, projectToTime, endTime, startTime);
        // Key "1" carries the account id placed in the scope map by callers such as
        // buildRequesterScopeMap; null means no account filter from this source.
        String accId = (String) MSPThreadLocal.get().get("1");
        modifyProjectScopeSQL(sql, accId);

        return sql;
    }

    @Override
    public void updateProjectToDB(DataObject dob, ProjectForm presentForm, SDRequestWrapper request) throws Exception {
        // The base update runs with the requester-adjusted scope map in force, so code it reaches
        // can read key "1".
        MSPThreadLocalScope.run(buildRequesterScopeMap(), () -> {
            super.updateProjectToDB(dob, presentForm, request);
        });
    }

    @Override
    public ProjectForm addProjectToDB(ProjectForm projectForm, SDRequestWrapper request) throws Exception {
        return MSPThreadLocalScope.run(buildRequesterScopeMap(), () -> {
            return super.addProjectToDB(projectForm, request);
        });
    }

    /**
     * The user comes from the API context. For a requester, the map gets that user's own account
     * under "1", overwriting any selected account. For anyone else the current map is returned
     * untouched.
     */
    private HashMap buildRequesterScopeMap() throws Exception {
        Long loggedInUserId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        HashMap scopeMap = MSPThreadLocalScope.getCurrentMap();
        if (UserAdminUtil.getInstance().isRequester(loggedInUserId)) {
            scopeMap.put("1", Long.toString(AccountUtil.getInstance().getRequesterAccount(loggedInUserId)));
        }
        return scopeMap;
    }

    @Override
    public DataObject ignoreNullEntries(DataObject dob, ProjectForm projectForm) throws Exception {

        dob = super.ignoreNullEntries(dob, projectForm);
        // The cast needs the form to be an MSPProjectForm, as built by getProjectForm; any other
        // ProjectForm subclass throws ClassCastException.
        MSPProjectForm mspprojectForm = (MSPProjectForm) projectForm;
        if (mspprojectForm.getAccountId() == null) {
            // A null criteria is passed, so every ProjectAccMapping row in the DataObject is
            // removed, leaving the project with no account link.
            dob.deleteRows("ProjectAccMapping", (Criteria) null);
        }
        return dob;
    }

    /**
     * The join is added as an inner join when missing, so after this call projects without a
     * mapping row drop out of the results.
     */
    public void modifyProjectScopeSQL(SelectQuery sql, String accId) throws Exception {
        Criteria crit = sql.getCriteria();
        List tableList = sql.getTableList();
        if (!tableList.contains(Table.getTable("ProjectAccMapping"))) {
            sql.addJoin(new Join("ProjectDetails", "ProjectAccMapping", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, Join.INNER_JOIN));
        }
        // Technicians with a selected account see only that account's projects
        if (ServiceDeskUtil.getInstance().isTechnician() && accId != null && !"0".equals(accId)) {
            // "0" is handled like null, so such a technician falls to the permission branch. An id
            // like "12" instead adds ACCOUNTID = 12, ANDed with the existing criteria.
            crit = APIFrameworkUtil.mergeCriteria(crit, new Criteria(Column.getColumn("ProjectAccMapping", "ACCOUNTID"), new Long(accId), QueryConstants.EQUAL));
        }
        // Without view-all access, limit to projects the user is a member of or that belong to the user's accounts
        else if (!MSPProjectPermissionUtil.getInstance().checkAccessForViewAllProjects()) {
            // Collects the PROJECTID of every ProjectMembers row for the current API user.
            Vector vect = DBUtilities.getInstance().getResultVector("ProjectMembers", new Criteria(Column.getColumn("ProjectMembers", "USERID"), ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), QueryConstants.EQUAL), "PROJECTID");
            Criteria crit1 = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), vect.toArray(), QueryConstants.IN);

            // The membership and account conditions are ORed, so meeting either one keeps a
            // project; the result is then ANDed with the query's existing criteria.
            crit1 = crit1.or(new Criteria(Column.getColumn("ProjectAccMapping", "ACCOUNTID"), AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserIdFromAPIContext()).toArray(), QueryConstants.IN));

            crit = APIFrameworkUtil.mergeCriteria(crit, crit1);
        }
        // The criteria is written back even when neither branch changed it.
        sql.setCriteria(crit);
    }

    /**
     * Projects with no mapping row are absent from the returned map; if a project had several
     * rows, the last row read wins.
     */
    public HashMap<Long, Long> getProjectAccountIdMap(Long[] projectIDArr) throws Exception {
        HashMap<Long, Long> projectAccountIdMap = new HashMap<>();
        Long projectId = null;
        Long accountId = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectAccMapping"));
        sql.addSelectColumn(new Column("ProjectAccMapping", "PROJECTID"));
        sql.addSelectColumn(new Column("ProjectAccMapping", "ACCOUNTID"));

        sql.setCriteria(new Criteria(Column.getColumn("ProjectAccMapping", "PROJECTID"), projectIDArr, QueryConstants.IN));
        DataObject projectDO = DataAccessUtil.getInstance().get(sql);
        if (projectDO != null) {
            // The put sits in the loop's update clause, so it runs after the body has assigned
            // that row's projectId and accountId.
            for (Iterator projRowItr = projectDO.getRows("ProjectAccMapping"); projRowItr.hasNext(); projectAccountIdMap.put(projectId, accountId)) {
                Row projRow = (Row) projRowItr.next();
                projectId = (Long) projRow.get("PROJECTID");
                accountId = (Long) projRow.get("ACCOUNTID");
            }
        }
        return projectAccountIdMap;
    }

    @Override
    public Hashtable getProjectDBTOJForm() throws Exception {
        Hashtable dbToJForm = super.getProjectDBTOJForm();
        // Adds the mapping table's ACCOUNTID column to the column-to-form-field table under the
        // field name "AccountId".
        dbToJForm.put("ProjectAccMapping:ACCOUNTID", "AccountId");
        return dbToJForm;
    }

    @Override
    public SelectQueryImpl getProjectSelectQuery() throws Exception {
        SelectQueryImpl projectDetailsQuery = super.getProjectSelectQuery();
        // A left join, unlike the inner join in modifyProjectScopeSQL, so projects without an
        // account are still returned, with null mapping columns.
        projectDetailsQuery.addJoin(new Join("ProjectDetails", "ProjectAccMapping", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, Join.LEFT_JOIN));
        projectDetailsQuery.addSelectColumn(Column.getColumn("ProjectAccMapping", "*"));
        return projectDetailsQuery;
    }

    /**
     * Supplies the MSPProjectForm subclass that ignoreNullEntries casts to.
     */
    public ProjectForm getProjectForm() {
        logger.log(Level.INFO, "MSPPrjectForm");
        return new MSPProjectForm();
    }

    public boolean validateRequesterAndAccount(Long requesterID, Long accountID) throws Exception {
        // Both extra checks default to false, so only the requester's own account counts.
        return validateRequesterAndAccount(requesterID, accountID, false);
    }

    public boolean validateRequesterAndAccount(Long requesterID, Long accountID, boolean includeAccountTechs) throws Exception {
        return validateRequesterAndAccount(requesterID, accountID, includeAccountTechs, false);
    }

    /**
     * Returns true on the first check that passes: the requester's own account equals accountID;
     * else, if allowed, the requester is in the MSP organization; else, if enabled, the requester
     * is a technician tied to the account. A null id on either side yields false.
     */
    public boolean validateRequesterAndAccount(Long requesterID, Long accountID, boolean includeAccountTechs, boolean allow_All_MSP_Users) throws Exception {
        boolean isValid = false;
        if (requesterID != null && accountID != null) {
            Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(requesterID);
            if (accountID.equals(requesterAccount)) {
                isValid = true;
            } else if (allow_All_MSP_Users && AccountUtil.getInstance().getMSPOrganization().equals(requesterAccount)) {
                isValid = true;
            } else if (includeAccountTechs && MSPUserAPIUtil.getInstance().isTechAssociatedWithAccount(accountID, requesterID)) {
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * True only when both ids are given and the site's account equals accountID.
     */
    public boolean validateAccountAndSite(Long siteID, Long accountID) throws Exception {
        boolean isValid = false;
        if (siteID != null && accountID != null) {
            Long siteAccountID = AccountUtil.getInstance().getAccountForSite(siteID);
            if (accountID.equals(siteAccountID)) {
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * True only when deptID appears in the department list for that single account.
     */
    public boolean validateAccountAndDepartment(Long deptID, Long accountID) throws Exception {
        boolean isValid = false;
        if (deptID != null && accountID != null) {
            List accountDeptList = MSPDeskUtil.getInstance().getDepartmentIDsForAccounts(new Long[]{accountID});
            if (accountDeptList.contains(deptID)) {
                isValid = true;
            }
        }
        return isValid;
    }

    public Long getDeptIDWithAccountIDandDeptName(Long accountID, String deptName) throws Exception {
        Long deptID = null;

        // Getting the departments of the given account
        DataObject accDeptDO = MSPDeskUtil.getInstance().getDepartmentsForAccountsDO(new Long[]{accountID});
        // Filters the account's departments by exact name and takes the first match; null is
        // returned when no department has that name.
        Iterator itr = accDeptDO.getRows("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, QueryConstants.EQUAL));
        if (itr.hasNext()) {
            Row deptRow = (Row) itr.next();
            deptID = (Long) deptRow.get("DEPTID");
        }
        return deptID;
    }

    public Criteria getProjectMemberCriteria(Long projectId) throws Exception {
        Long projectAccountID = MSPProjectConfigUtil.getInstance().getProjectAccountID(projectId);

        // Project members must be mapped to the project's account
        Criteria accountCri = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), projectAccountID, QueryConstants.EQUAL);

        // Users of the MSP organization are allowed as well
        Long mspAccountID = AccountUtil.getInstance().getMSPOrganization();
        // Skips the extra OR when the project already belongs to the MSP organization, which would
        // otherwise repeat the same condition.
        if (!mspAccountID.equals(projectAccountID)) {
            accountCri = accountCri.or(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), mspAccountID, QueryConstants.EQUAL));
        }
        return accountCri;
    }

    public Criteria getAllowedProjectMembersCriteria(Long projectID) throws Exception {
        Criteria accountCri = getProjectMemberCriteria(projectID);
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
        subQuery.addSelectColumn(Column.getColumn("RequesterAccountMapping", "USERID"));
        subQuery.setCriteria(accountCri);
        // Yields SDUser.USERID IN (user ids from RequesterAccountMapping under the member
        // criteria), applied as a subquery rather than a precomputed id list.
        return new Criteria(Column.getColumn("SDUser", "USERID"), new DerivedColumn("USERID", subQuery), QueryConstants.IN);
    }

    public boolean isUserAllowedForSite(Long siteID) throws Exception {
        // A site is allowed only when its id is a key in the current API user's site map.
        Map userPermittedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
        return userPermittedSites.containsKey(siteID);
    }

    public boolean isUserAllowedToAssociate(String entity, Long entityID) throws Exception {
        ArrayList<Long> userAcc = AccountUtil.getInstance().getUserAccounts();
        Long entityAccID = MSPDeskUtil.getInstance().getEntityAccountID(entity, entityID);
        // Allowed when any of the user's accounts is the entity's account or the MSP organization,
        // so a user mapped to the MSP organization may associate any entity.
        return userAcc.stream().anyMatch((accID) -> (accID.equals(entityAccID) || accID.equals(AccountUtil.getInstance().getMSPOrganization())));
    }
}
