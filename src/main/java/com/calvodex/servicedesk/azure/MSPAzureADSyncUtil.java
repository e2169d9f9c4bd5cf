/*
 * Runs Azure AD user sync in the scope of the account that an Azure domain is mapped to.
 * initialize finds that account, adds its id to the thread-local scope map and calls the parent
 * initialize inside that scope. It also sets an "isAzureDomain" flag for the duration of the sync.
 * processUserDataAndInvokeAPI sends each user through UserSyncUtil with the mapped account id, and
 * it falls back to the parent only when the domain has no account mapping.
 */
package com.calvodex.servicedesk.azure;

import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPAzureADSyncUtil extends SDPAzureADSyncUtil{

    private static final Logger LOGGER = Logger.getLogger(MSPAzureADSyncUtil.class.getName());

    /*
    Runs the Azure sync in the scope of the account that the Azure domain belongs to.
    Apart from this, its normal functionality remains the same
     */

    @Override
    public void initialize(String domainName, Long domainID, Boolean isFullSync) throws Exception {
        HashMap<String, String> scopeMap = MSPThreadLocalScope.getCurrentMap();
        if (domainID != null) {
            Long accId = MSPUserSyncUtil.getInstance().getAzureDomainAccountId(domainID);
            if (accId != null) {
                // The account id is stored as a string under key "1" of the scope map given to
                // MSPThreadLocalScope.run. An unmapped domain runs in the current scope unchanged.
                scopeMap.put("1", accId+"");
            }
        }
        // The flag is set before the scoped run and removed in finally, so it does not stay on the
        // thread when the sync throws.
        MDHThreadLocal.setAdditionalInfo("isAzureDomain", true);
        try {
            MSPThreadLocalScope.run(scopeMap, () -> {
                super.initialize(domainName, domainID, isFullSync);
            });
        } finally {
            MDHThreadLocal.removeAdditionalInfo("isAzureDomain");
        }
    }

    @Override
    protected HashMap<String, String> processUserDataAndInvokeAPI(JSONObject userObject, HashMap<String, String> fieldMap, String domainName, Long domainInfoID, ArrayList<String> userFieldsInSDP) throws Exception {
        // Uses the domainID field held by the parent rather than the domainInfoID argument to look
        // up the account.
        if (super.domainID != null) {
            Long accountId = MSPUserSyncUtil.getInstance().getAzureDomainAccountId(super.domainID);
            if (accountId != null) {
                return UserSyncUtil.getInstance().processUserDataAndInvokeAPI(userObject, fieldMap, domainName, domainInfoID, userFieldsInSDP, true, accountId);
            }
        }
        return super.processUserDataAndInvokeAPI(userObject, fieldMap, domainName, domainInfoID, userFieldsInSDP);
    }
}
