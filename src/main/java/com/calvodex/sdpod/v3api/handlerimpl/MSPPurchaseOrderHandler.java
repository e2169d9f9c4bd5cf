/*
 * Adds account scoping to purchase order authorization and listing. isAuthorized first takes the
 * parent's result, then validates the body's account for the calling user.
 * applyScopingRulesForSelectQuery restricts queries through POAccMapping, which links
 * PURCHASEORDERID to ACCOUNTID.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPPurchaseOrderHandler extends PurchaseOrderHandler{
	
	public MSPPurchaseOrderHandler(Entity entity) {
		super(entity);
	}
	
	private static Logger logger = Logger.getLogger(MSPPurchaseOrderHandler.class.getName());

	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray jArr, EntityBeanObject eo, APIRequest apiRequest) throws Exception {
		boolean returnValue = super.isAuthorized(authInfo, jArr, eo, apiRequest);
		// The account check runs only when the body has an account key; bodies without one keep
		// the parent's result.
		if(returnValue && eo!=null && eo.has("account")) {
			//Account scope check
			JSONObject accJson = eo.optJSONObject("account");
            // Without an account in the body, fall back to the purchase order's own account
			if((accJson==null || accJson==JSONObject.NULL) && apiRequest.entity!=null && "purchase_order".equals(apiRequest.entity.getName()) && apiRequest.entityId !=null){
				// When the account key is null on a purchase_order request with an entity id, the
				// order's stored account is checked instead.
				accJson = new JSONObject().put("id", MSPDeskUtil.getInstance().getPOAccountId(apiRequest.entityId));
			}
			// A null account id from validation denies authorization.
			Long accountId = AccountAPIUtil.getInstance().validateAndGetAccountIdForAPI(accJson,null, apiRequest.userId);
			if(accountId == null) {
				returnValue = false;
			}
		}
		return returnValue;
	}

	@Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Parent scoping is applied first, and the account restriction is then added to the same
		// query.
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		//Account scope check
		AccountAPIUtil.getInstance().applyAccountScopeForAPI(apiRequest, query, "PurchaseOrder", "PURCHASEORDERID", "POAccMapping", "PURCHASEORDERID", "ACCOUNTID");
	}
	
}
