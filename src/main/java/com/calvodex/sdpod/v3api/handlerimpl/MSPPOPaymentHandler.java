/*
 * Adds an account check to purchase order payment authorization: after the parent approves, the
 * user's read-only accounts must contain the account of the parent purchase order.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class MSPPOPaymentHandler extends POPaymentHandler{
	public MSPPOPaymentHandler(Entity entity) {
		super(entity);
	}
	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray jArr, EntityBeanObject eo, APIRequest apiRequest) throws Exception {
		
		if(!super.isAuthorized(authInfo, jArr, eo, apiRequest)){
			return false;
		}
		
		// Defaults to true, so a missing user, missing parent id or missing purchase order account
		// leaves the parent's approval standing.
		boolean isAuthorized = true;
		//Account Security check
		Long poID = authInfo.parentInfo.getParentId();
		Long userId = apiRequest.userId != null ? apiRequest.userId : ServiceDeskUtil.getInstance().getUserId()!= null ? ServiceDeskUtil.getInstance().getUserId() : null;

		if(userId!=null && poID!=null) {
			Long poAccId = MSPDeskUtil.getInstance().getPOAccountId(poID);
			if(poAccId!=null) {
				// Example: a PO on account 5 is authorized for a user whose read-only accounts are
				// {3,5} and rejected for {3}.
				isAuthorized = AccountUtil.getInstance().getUserAccounts_ReadOnly(userId).contains(poAccId);
			}
		}

		return isAuthorized;
	}
}
