/*
 * Runs the Windows workstation import inside an account scope. A submitted form supplies the
 * account from the persistentAccountId request parameter, and a new scope map replaces the current
 * thread-local one. Otherwise the existing map from MSPThreadLocal is reused, and in both cases
 * the superclass action runs under it.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.servicedesk.asset.form.ImportWindowsWSForm;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *MSPImportWindowsWSAction class is for ImportWindowsWS operation.
 */
public class MSPImportWindowsWSAction extends ImportWindowsWSAction{
    
    /**
     *This execute method overrides the superclass method. This method is used to handle the Account change and set accounts id in session
     *
     * @param mapping ActionMapping to be instantiated.
     * @param form ActionForm is to get parameters from the form.
     * @param request HttpServletRequest is the request object.
     * @param response HttpServletResponse is the response object.
     * @return ActionForward the page to be forwarded after method execution
     * @exception Exception
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
		HttpServletRequest request, HttpServletResponse response)
		throws Exception {
	
        ImportWindowsWSForm iwsf = (ImportWindowsWSForm) form;
        // The current thread-local map is the default, so a plain page load keeps whatever scope
        // is already active.
        HashMap scopeMap = MSPThreadLocal.get();
        if (iwsf.getCheckSubmit() != null) {
            String accountId = request.getParameter("persistentAccountId");
            // The chosen account is kept in the session so that later requests can read
            // persistentAccountId back.
            request.getSession(true).setAttribute("persistentAccountId", accountId);
            HashMap hm = new HashMap();
            hm.put("1", accountId);
            // The new map holds only the account id under "1" and the SDAdmin role flag under
            // "11". Other entries of the previous scope are not carried over.
            hm.put("11", request.isUserInRole("SDAdmin"));
            scopeMap = hm;
        }
        return MSPThreadLocalScope.<ActionForward, Exception>run(scopeMap, () -> {
            return super.execute(mapping, form, request, response);
        });
        
    }    
}
