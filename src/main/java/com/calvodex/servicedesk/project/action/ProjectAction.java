/*
 * Serves the project pages with a ProjectForm filled by ActionServlet. It calls ProjectUtil for
 * storage and lookups, then returns the mapping's newProject, viewProject or listProjects forward.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.mvc.Action;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Project pages by "submitaction": "NewProject" shows the form, "AddNew" stores the posted project and
 * "ViewProject" shows one (both with the request attribute "ProjectForm"); otherwise the projects are
 * listed by title ("ProjectList", filtered by the form's status and scheduled times).
 */
public class ProjectAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // ProjectUtil is taken from ServiceDeskUtil under the key PROJECT_UTIL, with a new
        // ProjectUtil passed along.
        ProjectUtil projectUtil = (ProjectUtil) ServiceDeskUtil.getUtilClassInstance("PROJECT_UTIL", new ProjectUtil());
        // The mapping must name ProjectForm or a subclass as its form class; without one, form is
        // null and every branch but NewProject fails.
        ProjectForm projectForm = (ProjectForm) form;
        String submit = request.getParameter("submitaction");
        if ("NewProject".equals(submit)) {
            return mapping.findForward("newProject");
        }
        if ("AddNew".equals(submit)) {
            // The stored form, now carrying its new project id, is shown by the same view that
            // ViewProject uses.
            request.setAttribute("ProjectForm", projectUtil.addProjectToDB(projectForm, new SDRequestWrapper(request)));
            return mapping.findForward("viewProject");
        }
        if ("ViewProject".equals(submit)) {
            // When no project has that id, the attribute is null.
            request.setAttribute("ProjectForm", projectUtil.loadProjectForm(projectForm.getProjectid()));
            return mapping.findForward("viewProject");
        }
        HashMap projectToTime = new HashMap();
        // The end time comes before the start time here, matching getProjectTitleMap's parameter
        // order; projectToTime is filled during the call.
        request.setAttribute("ProjectList", projectUtil.getProjectTitleMap(projectForm.getStatusid(), projectToTime, projectForm.getScheduledEndTime(), projectForm.getScheduledStartTime()));
        request.setAttribute("ProjectToTime", projectToTime);
        return mapping.findForward("listProjects");
    }
}
