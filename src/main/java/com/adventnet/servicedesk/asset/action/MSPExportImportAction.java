/*
 * Runs the asset export or import inside an account scope taken from the chosen site. When the
 * form was submitted with a real site, the site's account id is written under key "1" of the
 * current thread-local scope map. The superclass action then runs with that map.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.servicedesk.asset.form.ExportImportForm;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPExportImportAction extends ExportImportAction {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ExportImportForm eiForm = (ExportImportForm) form;
        String submit = eiForm.getSubmit();
        
        HashMap scopeMap = MSPThreadLocalScope.getCurrentMap();
        if(submit != null){
            String site = eiForm.getSite();
            
            // Scope the operation to the account of the selected site
            if(site!=null && !site.equals("-1")){
                // A site of "-1" or no site leaves the map as it was. A non-numeric site throws
                // from the Long constructor before the action runs.
                scopeMap.put("1",""+AccountUtil.getInstance().getAccountForSite(new Long(site)));
            }
            
        }
        
        return MSPThreadLocalScope.<ActionForward, Exception>run(scopeMap, () -> {
            return super.execute(mapping, form, request, response);
        });
       
    }
}
