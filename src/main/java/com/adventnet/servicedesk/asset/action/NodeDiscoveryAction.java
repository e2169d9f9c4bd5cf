/*
 * Drives the node discovery page. A scan request becomes a DiscoveryObject and goes to the
 * handleScan hook; recordScan then stores it as an AssetScan row and starts it in DiscoveryEngine,
 * and the scan's id is placed in the request as scanId. The page then lists credential names for
 * the chosen device type. recordScan is static and package-visible, so ImportWindowsWSAction
 * records scans the same way.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.discovery.DiscoveryEngine;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.form.NodeDiscoveryForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.mvc.Action;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Node discovery page: offers the credentials of a device type and, on "scan", records a scan of a domain
 * or network in the thread's account and hands it to the discovery engine.
 */
public class NodeDiscoveryAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        NodeDiscoveryForm ndForm = (NodeDiscoveryForm) form;
        if (ndForm.getScan() != null && ndForm.getTarget() != null) {
            // Any domain_network value other than null or "0" means a network scan; e.g. "1" gives
            // Network, while null or "0" gives Domain.
            String scanType = ndForm.getDomain_network() != null && !ndForm.getDomain_network().equals("0") ? "Network" : "Domain";
            request.setAttribute("scanId", handleScan(ndForm, request, new DiscoveryObject(scanType, ndForm.getTarget())));
        }
        ArrayList credentials = new ArrayList();
        // Credentials are listed on every request, after any scan, so the page always gets
        // CredentialsList.
        DataObject dob = DataAccessUtil.getInstance().get(getCredentialQuery(ndForm.getDevType(), request));
        for (Iterator it = dob.getRows("Credentials"); it.hasNext();) {
            credentials.add(((Row) it.next()).get("CREDENTIALNAME"));
        }
        request.setAttribute("CredentialsList", credentials);
        return mapping.findForward("success");
    }

    /**
     * The credentials of the device type (all when it is null).
     */
    protected SelectQuery getCredentialQuery(String devTypeId, HttpServletRequest request) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Credentials"));
        query.addSelectColumn(Column.getColumn("Credentials", "*"));
        if (devTypeId != null) {
            query.setCriteria(new Criteria(Column.getColumn("Credentials", "DEVICETYPE"), devTypeId, QueryConstants.EQUAL));
        }
        return query;
    }

    /**
     * The default hook only records and starts the scan, without using the form or the request; a
     * subclass may override it to act on them.
     */
    protected Long handleScan(NodeDiscoveryForm form, HttpServletRequest request, DiscoveryObject disObj) throws Exception {
        return recordScan(disObj);
    }

    /**
     * Stores the scan with the thread's account (none for all accounts), hands it to the discovery engine
     * and returns its id.
     */
    static Long recordScan(DiscoveryObject disObj) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        Row scan = new Row("AssetScan");
        scan.set("SCANTYPE", disObj.getScanType());
        scan.set("TARGET", disObj.getTarget());
        Long accountId = MSPThreadLocal.getAccountId();
        // An account id of 0 is stored as a null ACCOUNTID rather than 0.
        scan.set("ACCOUNTID", accountId != 0L ? accountId : null);
        // Scan time is in milliseconds since the epoch.
        scan.set("SCANTIME", System.currentTimeMillis());
        dob.addRow(scan);
        DataAccessUtil.getInstance().add(dob);
        // The id is read from the row after it is stored and before the engine starts, so the
        // engine and the caller receive the same value.
        Long scanId = (Long) scan.get("SCANID");
        DiscoveryEngine.getInstance().startScan(scanId, disObj.getScanType(), disObj.getTarget());
        return scanId;
    }
}
