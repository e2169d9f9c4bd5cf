/*
 * Guards the delete, edit, update, view and print-preview operations on license agreements by
 * checking that each agreement id in the request belongs to an account the current user can reach.
 * If the check fails, it forwards to "AuthError"; otherwise it hands the request to the parent
 * action's execute. Users with the SDAdmin role, and the system user, skip the account check. For
 * delete, ids come from the multi-valued request parameter; for edit and update, from the form;
 * for view and print preview, from one request parameter.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.software.form.LicenseAgreementForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPLicenseAgreementAction extends LicenseAgreementAction{

    public ActionForward execute(ActionMapping actionMapping, ActionForm actionform, HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) throws Exception {
        LicenseAgreementForm licenseAgreementForm = (LicenseAgreementForm) actionform;
        String operation = licenseAgreementForm.getOperation();
        // A delete request may carry several agreementId values. A missing parameter gives null,
        // which validateAgreementIds accepts.
        if("deleteLA".equals(operation)){
            String[] agreementIds = httpservletrequest.getParameterValues("agreementId");
            boolean status = validateAgreementIds(agreementIds);
            if(!status){
                    return actionMapping.findForward("AuthError");
            }
        }
        else if("editagreement".equals(operation) || "updateagreement".equals(operation)){
            String[] agreementIds = {licenseAgreementForm.getAgreementId().toString()};
            boolean status = validateAgreementIds(agreementIds);
            if(!status){
                return actionMapping.findForward("AuthError");
            }        
        }
        else if(("printpreview".equals(operation) || "viewagreement".equals(operation)) && httpservletrequest.getParameter("agreementId")!=null){
            boolean status = validateAgreementIds(new String[] {httpservletrequest.getParameter("agreementId")});
            if(!status){
                return actionMapping.findForward("AuthError");
            }
        }
        return super.execute(actionMapping, actionform, httpservletrequest, httpservletresponse);
    }
    
    /**
     * Returns true for a null or empty array, for an SDAdmin user or for the system user.
     * Otherwise it returns true only if every id's account is in the user's read-only account set.
     * Example: the user's accounts are {5, 7} and the ids map to accounts 5 and 9; the second id
     * fails and the loop stops with false.
     */
    private boolean validateAgreementIds(String[] agreementIds) throws Exception{
        boolean flag = true;
        if(agreementIds != null && agreementIds.length >0){
            if(! ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                boolean isSystemUser = ServiceDeskUtil.getInstance().getSystemUser().equals(ServiceDeskUtil.getInstance().getUserId());
                if(! isSystemUser){
                    Set userAccs = AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId());
                    for(String agreementIdStr : agreementIds){
                        // A non-numeric id makes Long.valueOf throw NumberFormatException, which
                        // propagates out of execute.
                        Long agreementId = Long.valueOf(agreementIdStr);
                        Long agreementAccId = MSPDeskUtil.getInstance().getAgreementAccount(agreementId);
                        if(!userAccs.contains(agreementAccId)){
                            flag = false;
                            break;
                        }
                    }
                }
            }
        }
        return flag;
    }

}
