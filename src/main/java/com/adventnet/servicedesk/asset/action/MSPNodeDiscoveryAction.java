/*
 * Extends node discovery so that domains, networks, credentials and scans follow the current
 * account. execute runs the superclass first and then supplies the domain or network list for the
 * account from the request or session. getCredentialQuery joins credentials to their account
 * mapping and filters them by account. handleScan runs the scan under the account of the requested
 * site.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.form.NodeDiscoveryForm;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.MSPScanUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Node discovery action that scopes domains, networks, credentials and scans to the current account.
 */
public class MSPNodeDiscoveryAction extends NodeDiscoveryAction {

    private static Logger logger = Logger.getLogger(MSPNodeDiscoveryAction.class.getName());

    @Override
    public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionForward forward = super.execute(mapping, form, request, response);
        NodeDiscoveryForm userForm = (NodeDiscoveryForm) form;
        ArrayList list = null;
        Long accIDL = null;
        
        // The request parameter wins, and the session value stored by the import action is only
        // the fallback.
        String accIDStr = request.getParameter("persistentAccountId");
        if (accIDStr==null) {
            accIDStr = (String) request.getSession().getAttribute("persistentAccountId");
        }
        // A missing or empty account id leaves accIDL null, and that null is what MSPScanUtil
        // receives below.
        if (accIDStr == null || accIDStr.isEmpty()) {
            list = new ArrayList();
        }
        else {
            accIDL = new Long(accIDStr);
        }

        // A domain_network value other than null or "0" selects networks, and anything else
        // selects domains.
        if ((userForm.getDomain_network() != null) && (!userForm.getDomain_network().equals("0"))) {
            list = MSPScanUtil.getInstance().getNetwork(accIDL);
        }else {
            list = MSPScanUtil.getInstance().getDomains(accIDL);
        }
        request.setAttribute("DomainsList", list);
        return forward;
    }
    
    @Override
    protected SelectQuery getCredentialQuery(String devTypeId, HttpServletRequest request) throws Exception {
        SelectQuery sel = super.getCredentialQuery(devTypeId, request);
        
        // The ACCOUNTID cookie takes priority over the account held in MSPThreadLocal. A
        // non-numeric cookie value throws NumberFormatException.
        String accountId = new RememberMeUtil().getCookieValue(request, "ACCOUNTID");
        Long accID = null;
        if (accountId != null) {
            accID = Long.valueOf(accountId);
        }
        else {
            accID = MSPThreadLocal.getAccountId();
        }
        if (accID != null) {
            String[] baseTableColumns = {"CREDENTIALID"};
            String[] referencedTableColumns = {"CREDENTIALID"};
            // The INNER join keeps only credentials that have an account mapping row, even when no
            // account criteria is added below.
            sel.addJoin(new Join("Credentials", "CredentialsAccountMapping", baseTableColumns, referencedTableColumns, Join.INNER_JOIN));
            sel.addSelectColumn(Column.getColumn("CredentialsAccountMapping", "MAPPINGID", "MAPPINGID"));
            Criteria accCri = null;
            Criteria nullCri = new Criteria(Column.getColumn("CredentialsAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL);
            // A nonzero account id keeps credentials mapped to that account or to a null account.
            // For example, account 5 matches mapping rows with ACCOUNTID 5 or the null criteria.
            if ( accID != 0L){
                accCri = new Criteria(Column.getColumn("CredentialsAccountMapping", "ACCOUNTID"), accID, QueryConstants.EQUAL);
                accCri = accCri.or(nullCri);
            }
            else if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                Object[] accountIds = AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()).toArray();
                accCri = nullCri.or(new Criteria(Column.getColumn("CredentialsAccountMapping", "ACCOUNTID"),accountIds, QueryConstants.IN));
            }
            if (accCri != null) {
                // The account filter is ANDed onto any existing criteria, so it only narrows what
                // the superclass query already selects.
                if (sel.getCriteria() != null) {
                    sel.setCriteria(sel.getCriteria().and(accCri));
                }
                else {
                    sel.setCriteria(accCri);
                }
            }
        }
        return sel;
    }

    @Override
     protected Long handleScan(NodeDiscoveryForm form, final HttpServletRequest request, final DiscoveryObject disObj) throws Exception {
      String siteIdStr = request.getParameter("site");
      logger.log(Level.INFO,"siteIdStr: {0}", siteIdStr);
      HashMap scopeMap = MSPThreadLocalScope.getCurrentMap();
        // With no site parameter the current scope is used unchanged. A non-numeric site throws
        // NumberFormatException, and the account id is stored under key "1" as a string.
        if(siteIdStr != null){
            String accId = AccountUtil.getInstance().getAccountForSite(Long.parseLong(siteIdStr)).toString();
            scopeMap.put("1",accId);
        }
        return MSPThreadLocalScope.<Long, Exception>run(scopeMap, () -> {
            return super.handleScan(form, request, disObj);
        });
    }
}
