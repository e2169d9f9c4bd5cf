/*
 * Runs the base project action inside a thread-local scope map, and for "AddNew" first puts the
 * requested account id under key "1" if isAccountAccessible allows it. After the base action
 * returns, it publishes account details. For "AddNew" and "ViewProject" it reads the project's
 * account from ProjectAccMapping into the session and the request. For "NewProject" by a
 * non-technician it stores the user's requester account in the session.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.MSPProjectPermissionUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPProjectAction extends ProjectAction {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception {

        // The wrapper is used only to read parameters and the form attribute; the raw req is what
        // gets passed to the base action and used for session writes.
        SDRequestWrapper request = new SDRequestWrapper(req);
        String submit = request.getParameter("submitaction");
        String persistentAccId = request.getParameter("persistentAccountId");
        HashMap scopeMap = MSPThreadLocalScope.getCurrentMap();
        // Scope the request to the selected account when adding a project
        if ("AddNew".equals(submit) && persistentAccId != null && isAccountAccessible(persistentAccId)) {
            // An id that fails the access check is ignored without an error, so the base action
            // runs with the scope map unchanged.
            scopeMap.put("1", persistentAccId);
        }
        return MSPThreadLocalScope.run(scopeMap, () -> {
            ActionForward af = super.execute(mapping, form, req, response);

            if ("AddNew".equals(submit) || "ViewProject".equals(submit)) {
                // The form is read after the base action has run; if no "ProjectForm" attribute
                // exists, no account attributes are written.
                ProjectForm projectForm = (ProjectForm) request.getAttribute("ProjectForm");
                if (projectForm != null) {
                    Long projectId = projectForm.getProjectid();
                    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectAccMapping"));
                    sql.addSelectColumn(Column.getColumn("ProjectAccMapping", "ACCOUNTID"));
                    sql.addSelectColumn(Column.getColumn("ProjectAccMapping", "PROJECTID"));
                    sql.setCriteria(new Criteria(Column.getColumn("ProjectAccMapping", "PROJECTID"), projectId, QueryConstants.EQUAL));
                    String accId = DBUtilities.getInstance().getOneValue(RelationalAPI.getInstance().getSelectSQL(sql));
                    req.getSession().setAttribute("WF_ACCOUNTID", accId);
                    req.getSession().setAttribute("WF_PROJECTREQUEST_ACCOUNTID", accId);

                    // Long.parseLong expects a plain numeric id, e.g. "1502" becomes 1502L before
                    // the name lookup.
                    req.setAttribute("ProjectAccountName", accId == null ? null : AccountUtil.getInstance().getAccountName(Long.parseLong(accId)));
                }
            }
            if ("NewProject".equals(submit)) {
                Long userID = ServiceDeskUtil.getInstance().getUserId();
                // Only non-technicians get their own requester account stored, so technicians keep
                // whatever WF_ACCOUNTID the session already had.
                if (!ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
                    req.getSession().setAttribute("WF_ACCOUNTID", AccountUtil.getInstance().getRequesterAccount(userID).toString());
                }
            }
            return af;
        });
    }

    /**
     * View-all permission accepts any id. Otherwise the string form of each user account is
     * compared exactly, so account 42 matches "42" but not "042".
     */
    private boolean isAccountAccessible(String accId) throws Exception {
        if (MSPProjectPermissionUtil.getInstance().checkAccessForViewAllProjects()) {
            return true;
        }
        return AccountUtil.getInstance().getUserAccounts().stream().anyMatch((id) -> String.valueOf(id).equals(accId));
    }
}
