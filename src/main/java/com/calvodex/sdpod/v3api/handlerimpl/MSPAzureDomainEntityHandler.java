/*
 * Serves the "_get_unmapped_accounts" convenience operation for Azure domains, sent from the web
 * client, with the account list a domain can be mapped to. A global setting decides whether that
 * is every account or only accounts with no AzureDomainAccountMapping row. Other requests go to
 * the parent handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountConvenienceOpUtil;

import java.util.logging.Logger;

public class MSPAzureDomainEntityHandler extends AzureDomainEntityHandler {
    private static final Logger LOGGER = Logger.getLogger(MSPAzureDomainEntityHandler.class.getName());
    public MSPAzureDomainEntityHandler(Entity entity) {super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception{
        // Both the operation name and a web-client origin are required; otherwise the request goes
        // to the parent handler.
        if("_get_unmapped_accounts".equals(apiRequest.convenienceOperationName) && apiRequest.isFromWebClient()){
            if(isMultipleDomainsAllowedForAnAccount()){
                return AccountConvenienceOpUtil.getInstance().getAllAccounts(apiRequest, "account");
            }
            else{
                // Only accounts without an ACCOUNTID in AzureDomainAccountMapping are returned, so
                // each account keeps at most one domain.
                return AccountAPIUtil.getInstance().getAllUnmappedAccounts("AzureDomainAccountMapping", "ACCOUNTID", "account");
            }
        }

        return super.handleOperation(apiRequest);
    }

    /**
     * Reads the ALLOW_MULTIPLE_DOMAINS_FOR_ACCOUNTS switch from the AZURE_DOMAIN global
     * configuration.
     */
    private boolean isMultipleDomainsAllowedForAnAccount() throws Exception{
        return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("AZURE_DOMAIN", "ALLOW_MULTIPLE_DOMAINS_FOR_ACCOUNTS");
    }
}
