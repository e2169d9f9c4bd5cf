/*
 * Builds the select query for the software list view. If the thread-local map holds account "0"
 * under key "1", it temporarily puts a concrete account id there and always restores the prior
 * value afterwards. When the request was not forwarded, it reads the manufacturer, site, type and
 * compliance-type filters from request parameters, request attributes or view state, and writes
 * found values back as state parameters. It then asks SoftwareUtil for the query. Forwarded
 * requests use the parent's query instead.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPSoftwareListViewController extends SoftwareListViewController {

    private static Logger logger = Logger.getLogger(MSPSoftwareListViewController.class.getName());

    public MSPSoftwareListViewController() {
    }

    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewctx) throws Exception {
        String defaultAccount;
        HashMap map = MSPThreadLocal.get();
        // The value is saved before any change so the finally block can put it back even if
        // building the query throws.
        String originalAccountId = (String) map.get("1");
        try {
            defaultAccount = (String) map.get("1");
            MSPFactory.getAccountUtil();
            // no account selected: use the first account by name while building the query
            if (defaultAccount.equals("0")) {
                // The TreeMap keyed by name sorts the accounts, so the first key is the
                // alphabetically smallest name. Example: {3:"Beta", 8:"Alpha"} selects id 8. If
                // two accounts share a name, the later id wins; if there are none, accountId stays
                // null and "null" is stored.
                Map allAccounts = MSPFactory.getAccountUtil().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
                TreeMap accountNames = new TreeMap();
                Long accountId = null;
                String accountName = null;
                Iterator itr = allAccounts.keySet().iterator();
                
                while (itr.hasNext()) {
                    accountId = (Long) itr.next();
                    accountName = (String) allAccounts.get(accountId);
                    accountNames.put(accountName, accountId);
                }
                
                itr = accountNames.keySet().iterator();
                if (itr.hasNext()) {
                    accountName = (String) itr.next();
                    accountId = (Long) accountNames.get(accountName);
                }
                
                map.put("1", "" + accountId);
                MSPThreadLocal.set(map);
                
                // Unlike the map entry, which the finally block resets, this session attribute
                // keeps the chosen id after the call.
                viewctx.getRequest().getSession().setAttribute("persistentAccountId", "" + accountId);
            }
            // The request attribute takes precedence over the view's state parameter.
            String forwardedFrom = (String) viewctx.getRequest().getAttribute("forwardedFrom");
            if (forwardedFrom == null) {
                forwardedFrom = (String) viewctx.getStateParameter("forwardedFrom");
            }
            if (forwardedFrom == null) {
                Long softwareManufacturerId = getId((getFromParamAndSetStateParam("softwareManufacturer", viewctx)));
                if (softwareManufacturerId == null) {
                    // Manufacturer and site fall back to -1 when absent, "null" or "0", while the
                    // type id is left null in those cases.
                    softwareManufacturerId = -1L;
                }
                Long siteId = getId(getFromParamAndSetStateParam("site", "siteId", viewctx));
                if (siteId == null) {
                    siteId = -1L;
                }
                Long swTypeId = getId(getFromParamAndSetStateParam("swType", "SwType", viewctx));
                String softwareComplianceType = getFromParamAndSetStateParam("swComplianceType", "SWCompType", viewctx);
                // A compliance type of "0" means no compliance filter, so it becomes null and no
                // id is parsed.
                softwareComplianceType = "0".equals(softwareComplianceType)? null : softwareComplianceType;
               
                String fromRarelyUsedLink = getFromParamAndSetStateParam("fromRarelyUsedLink", viewctx);
                // Called only so that the value, if present, is stored as a state parameter for
                // later renders.
                getFromParamAndSetStateParam("isFromSoftwareHomePage", viewctx);
                boolean appendSWUsageCriteria = false;
                if (fromRarelyUsedLink != null) {
                    appendSWUsageCriteria = true;
                }

                SoftwareUtil softwareUtil = new SoftwareUtil();
                Long complianceTypeId = softwareComplianceType == null ? null : new Long(softwareComplianceType);
                SelectQuery sq = softwareUtil.getSoftwareSelectQuery(swTypeId, null, complianceTypeId, siteId, softwareManufacturerId);
                logger.log(Level.INFO, "swType : {0}", swTypeId);
                // The built query is passed through RelationalAPI's getModifiedQuery before it is
                // returned.
                return (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
            }
            return super.fetchAndCacheSelectQuery(viewctx);
        } 
        finally
        {
            // restore the account that was selected before this call
            map.put("1", originalAccountId);
            MSPThreadLocal.set(map);
            
        }
    }

    /**
     * method to set state param in viewcontext
     * e.g. is softwareManufacturer is 'All' then this should set as a
     * state param in viewcontext and should use the same everytime
     * eg. 	String softwareManufacturer = getFromParamAndSetStateParam("softwareModel",viewctx);
     * @param key key in state param and also which is looked in request/state param
     * @param viewctx viewContext
     * @return String value from either request or state param
     */
    private String getFromParamAndSetStateParam(String key, ViewContext viewctx) {
        Object returnValue = null;
        if (viewctx.getRequest().getParameter(key) != null) {
            returnValue = viewctx.getRequest().getParameter(key);
        }
        if (returnValue == null && viewctx.getRequest().getAttribute(key) != null) {
            returnValue = viewctx.getRequest().getAttribute(key);
        }
        if (returnValue == null && viewctx.getStateParameter(key) != null) {
            returnValue = viewctx.getStateParameter(key);
        }
        // Lookup order is request parameter, then request attribute, then state parameter, and the
        // first non-null value wins. The literal string "null" counts as absent and yields null
        // without touching the state.
        if (returnValue != null && !"null".equals(returnValue)) {
            viewctx.setStateParameter(key, returnValue.toString());
            return returnValue.toString();
        }
        return null;
    }

    private String getFromParamAndSetStateParam(String key, String keyAlt, ViewContext viewctx) {
        // Tries key first and keyAlt only if that yields nothing. Each lookup stores a found value
        // under its own name.
        String returnValue = this.getFromParamAndSetStateParam(key, viewctx);
        if (returnValue == null) {
            returnValue = this.getFromParamAndSetStateParam(keyAlt, viewctx);
        }
        return returnValue;
    }

    private Long getId(String pId) {
        Long id = null;
        // Null, "null" and "0" all map to null, and any other non-numeric text throws
        // NumberFormatException.
        if (pId != null && !"null".equals(pId) && !"0".equals(pId)) {
            id = new Long(pId);
        }
        return id;
    }
}
