/*
 * Extends user sync for multi-account use. It keeps a lazily created singleton and supplies
 * MSPAzureADSyncUtil as the Azure sync helper. It resolves an Azure domain's account through the
 * AzureDomainAccountMapping table, either directly or from domain JSON, and runs one-time imports
 * in that account's thread-local scope. It also strips department and reporting_to changes that a
 * portal technician is not allowed to make.
 */
package com.calvodex.servicedesk.azure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPUserSyncUtil  extends UserSyncUtil {

    private static final Logger LOGGER = Logger.getLogger(MSPUserSyncUtil.class.getName());
    private static MSPUserSyncUtil userSyncUtil = null;

    /**
     * Created on the first call and reused after that; the constructor takes no arguments.
     */
    public static MSPUserSyncUtil getInstance() throws Exception {
        if (userSyncUtil == null) {
            userSyncUtil = new MSPUserSyncUtil();
        }
        return userSyncUtil;
    }

    /**
     * Returns a new MSPAzureADSyncUtil on each call, so every sync run gets the account-scoped
     * initialize and per-user handling.
     */
    protected SDPAzureADSyncUtil getSDPAzureADSyncUtil() throws Exception{
        return new MSPAzureADSyncUtil();
    }

    /**
     * Returns ACCOUNTID from the first mapping row for the domain. It returns null when domainId
     * is null or the domain has no mapping row.
     */
    public Long getAzureDomainAccountId(Long domainId) throws Exception {
        if (domainId != null) {
            Criteria criteria = new Criteria(Column.getColumn("AzureDomainAccountMapping", "DOMAINID"), domainId, QueryConstants.EQUAL);
            DataObject domainDO = DataAccessUtil.getInstance().get("AzureDomainAccountMapping",criteria);
            if (domainDO.containsTable("AzureDomainAccountMapping")) {
                Row r = domainDO.getFirstRow("AzureDomainAccountMapping");
                return r.getLong("ACCOUNTID");
            }
        }
        return null;
    }

    /**
     * Accepts either a plain domain object or one wrapped as get_access_token.azure_domain. An
     * explicit account.id wins, for example {"account":{"id":3}} gives 3. Otherwise {"id":12} is
     * resolved through getAzureDomainAccountId(12), and null comes back when neither id is
     * present.
     */
    protected Long getAzureDomainAccountIdForMSP(JSONObject domainData) throws Exception{
        JSONObject domainObj = domainData;
        if (domainData.has("get_access_token") && !domainData.isNull("get_access_token")
                && domainData.getJSONObject("get_access_token").has("azure_domain") && !domainData.getJSONObject("get_access_token").isNull("azure_domain")) {
            domainObj = domainData.getJSONObject("get_access_token").getJSONObject("azure_domain");
        }
        if (domainObj.has("account") && !domainObj.isNull("account")) {
            JSONObject accObj = domainObj.getJSONObject("account");
            if (accObj.has("id") && !accObj.isNull("id")) {
                return accObj.getLong("id");
            }
        }

        if (domainObj.has("id") && !domainObj.isNull("id")) {
            return getAzureDomainAccountId(domainObj.getLong("id"));
        }

        return null;
    }

    @Override
    public JSONObject azureOneTimeImport(Long domainID, String userNames) throws Exception {
        // Uses the same scoping as MSPAzureADSyncUtil.initialize. The parent import runs inside
        // MSPThreadLocalScope.run and its JSON result is returned unchanged.
        HashMap<String, String> scopeMap = MSPThreadLocalScope.getCurrentMap();
        if (domainID != null) {
            Long accId = getInstance().getAzureDomainAccountId(domainID);
            if (accId != null) {
                scopeMap.put("1", accId+"");
            }
        }
        return MSPThreadLocalScope.run(scopeMap, () -> {
            return super.azureOneTimeImport(domainID, userNames);
        });
    }

    public JSONObject handleInputDataForMSP(JSONObject userInputData, Long userId) throws Exception {
        // Input from users who are not portal technicians of the default helpdesk is returned
        // untouched.
        if (!MDHUsers.getInstance().isPortalTechnician(userId, MDHSettings.getInstance().getDefaultHelpdeskId()))    {
            return userInputData;
        }
        if (userInputData.has("department") && !userInputData.isNull("department")) {
           // The department is removed unless it names a different department from the user's
           // current one and that department's site belongs to the MSP organization account. For
           // example, resubmitting the current department, or a customer site's department, drops
           // the field.
           boolean removeDept=true;
            JSONObject deptJson = userInputData.getJSONObject("department");
            if (deptJson.has("id") && !deptJson.isNull("id")) {
                long deptId = deptJson.getLong("id");
                Long preDeptId=UserAdminUtil.getInstance().getUserDepartment(userId);
                if(!Long.valueOf(deptId).equals(preDeptId)) {
                    Long siteId = DepartmentApiUtil.getInstance().getSite(deptId);
                    if (siteId != null) {
                        Long accId = AccountUtil.getInstance().getAccountForSite(siteId);
                        if (accId != null && accId.equals(AccountUtil.getInstance().getMSPOrganization())) {
                            removeDept=false;
                        }
                    }
                }
            }
            if (removeDept) {
                userInputData.remove("department");
            }
        }
        if (userInputData.has("reporting_to") && !userInputData.isNull("reporting_to")) {
            // reporting_to is kept only when it names a user who is a portal technician of the
            // default helpdesk; a missing or null id also drops it.
            boolean removeReportingTo=true;
            JSONObject reportingToJson = userInputData.getJSONObject("reporting_to");
            if (reportingToJson.has("id") && !reportingToJson.isNull("id")) {
                long repToId = reportingToJson.getLong("id");
                if(MDHUsers.getInstance().isPortalTechnician(Long.valueOf(repToId), MDHSettings.getInstance().getDefaultHelpdeskId())) {
                    removeReportingTo=false;
                }
            }
            if(removeReportingTo){
                userInputData.remove("reporting_to");
            }
        }
        return userInputData;
    }
}
