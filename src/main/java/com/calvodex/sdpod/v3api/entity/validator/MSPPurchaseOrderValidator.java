/*
 * Validates MSP purchase orders. The account is resolved from the beans through AccountAPIUtil. If
 * none resolves and the request targets an existing purchase order, the stored order's account is
 * used instead. Any requested_by the caller sent must belong to that account before the parent
 * PurchaseOrderValidator runs. When the fallback account was used on an update, the account node
 * is removed from the bean after the parent has run.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.Set;

import org.json.JSONObject;

public class MSPPurchaseOrderValidator extends PurchaseOrderValidator {
    public MSPPurchaseOrderValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Check if a valid account is in beans
        APIRequest apiRequest = APIContext.getAPIRequest();
        Long accountId = AccountAPIUtil.getInstance().validateAccountInBean(oldBean, newBean, apiRequest);
        boolean removeAccountBean = false;
        // if account is not set and current entity is a purchase order, take the purchase order's account
        if (accountId ==  null && apiRequest.entity != null && "purchase_order".equals(apiRequest.entity.getName()) && apiRequest.entityId != null ) {
            accountId = MSPDeskUtil.getInstance().getPOAccountId(apiRequest.entityId);
            removeAccountBean = true;
        }
        // The requester check runs before the parent validator and uses the resolved account,
        // which may still be null.
        validateAccountAndRequestedBy(accountId, newBean);
        super.validateAndPreProcess(oldBean, newBean);

        // The account node is stripped only on UPDATE with the fallback account, and only after
        // the parent validator has processed the bean.
        if(apiRequest.operation == EntityOperation.UPDATE && removeAccountBean){
            newBean.remove("account");
        }
    }

    protected void validateAccountAndRequestedBy(Long accountId, EntityBeanObject newBean) throws Exception {
        Long requesterID = null;

        // Only a requested_by sent by the caller is checked; a null requested_by object passes
        // without checks.
        if(newBean.isUserGivenField("requested_by")) {
            JSONObject requesterJSON = newBean.optJSONObject("requested_by");
            if(requesterJSON != null && !JSONObject.NULL.equals(requesterJSON)) {
                // An explicit id takes precedence over name and email_id.
                if(requesterJSON.has("id")) {
                    requesterID = requesterJSON.getLong("id");
                }
                else if(requesterJSON.has("name") || requesterJSON.has("email_id")) {
                    String requesterName = null, requesterMail = null;
                    if(requesterJSON.has("name")) {
                        requesterName = requesterJSON.optString("name");
                    }
                    if(requesterJSON.has("email_id")) {
                        requesterMail = requesterJSON.optString("email_id");
                    }
                    // Resolves the user by name and/or email within the account. The found id is
                    // written back into the requested_by node so that later steps see a resolved
                    // requester.
                    requesterID = MSPDeskUtil.getInstance().getUserIdForUserNameSite(null, requesterName, null, accountId, requesterMail);
                    //in case of any changes to requester details update the bean
                    requesterJSON.put("id", requesterID);
                    newBean.put("requested_by", requesterJSON);
                }
                // An unresolved name or email ends here with 4001, and so does a requested_by node
                // with none of id, name or email_id.
                if (requesterID == null) {
                    throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg" ,"requested_by", 4001, "requested_by");
                }
                // The requester's accounts must include the resolved account, or requested_by
                // fails with 4001.
                Set userAccs = AccountUtil.getInstance().getUserAccounts_ReadOnly(requesterID);
                // validating if entered account is one of the allowed account of the requester.
                if (!userAccs.contains(accountId)) {
                    throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg" ,"requested_by", 4001, "requested_by");
                }
            }
        }

    }

    public boolean removeAccountFromBean() throws Exception {
        return true;
    }
}
