/*
 * Runs the parent software-home action inside an MSPThreadLocalScope map. Saving software details
 * gets a fresh empty HashMap, and every other operation reuses the map already current for the
 * thread.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPSoftwareHomeAction extends SoftwareHomeAction{

    public ActionForward execute(ActionMapping pActionmapping, ActionForm pActionform, HttpServletRequest pHttpservletrequest, HttpServletResponse pHttpservletresponse) throws Exception {
        HashMap hm = null;
        String operation = pHttpservletrequest.getParameter("operation");
        if("saveSoftwareDetails".equals(operation))
        {
            hm = new HashMap();
        }
        else
        {
            hm = MSPThreadLocalScope.getCurrentMap();
        }
        // The parent's ActionForward is returned as produced inside the scope.
        return MSPThreadLocalScope.run(hm, () -> super.execute(pActionmapping, pActionform, pHttpservletrequest, pHttpservletresponse)
            );
    }

}
