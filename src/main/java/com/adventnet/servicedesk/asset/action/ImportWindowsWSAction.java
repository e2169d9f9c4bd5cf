/*
 * Handles the Windows domain import page: on submit it records a WindowsDomain scan through
 * NodeDiscoveryAction.recordScan, then always lists the account's domains.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.form.ImportWindowsWSForm;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.asset.util.MSPScanUtil;
import com.calvodex.servicedesk.mvc.Action;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Windows workstation import: lists the Windows domains of the thread's account and, on submit, records
 * the import of the workstations of the chosen domain as a scan.
 */
public class ImportWindowsWSAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ImportWindowsWSForm iwsForm = (ImportWindowsWSForm) form;
        // Both the submit flag and a domain name are needed, or the page only lists domains;
        // recordScan is called directly, so an override of NodeDiscoveryAction.handleScan does not
        // apply here.
        if (iwsForm.getCheckSubmit() != null && iwsForm.getDomainName() != null) {
            request.setAttribute("scanId", NodeDiscoveryAction.recordScan(new DiscoveryObject("WindowsDomain", iwsForm.getDomainName())));
        }
        // The thread's account id is passed unchanged, including 0.
        request.setAttribute("DomainsList", MSPScanUtil.getInstance().getDomains(MSPThreadLocal.getAccountId()));
        return mapping.findForward("success");
    }
}
