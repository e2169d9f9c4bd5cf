/*
 * Checks and fills in the account of a request being saved, changing newBean in place.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

/**
 * The MSP checks of a request: it belongs to one account, which its site and requester belong to.
 */
public class MSPWorkOrderValidationUtil {
	private static MSPWorkOrderValidationUtil instance = null;

	public static synchronized MSPWorkOrderValidationUtil getInstance() {
		if (instance == null) {
			instance = new MSPWorkOrderValidationUtil();
		}
		return instance;
	}

	/**
	 * A request without account gets the account of its site, else of its requester; a site or requester of
	 * another account is refused (4001).
	 */
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// newBean must be an MSPWorkOrder, or the cast fails.
		MSPWorkOrder request = (MSPWorkOrder) newBean;
		Long siteAccount = request.getSiteID() == null ? null : AccountUtil.getInstance().getAccountForSite(request.getSiteID());
		Long requesterAccount = request.getRequesterID() == null ? null : AccountUtil.getInstance().getRequesterAccount(request.getRequesterID());
		// An explicit account comes first, then the site's, then the requester's: with no account,
		// a site of account 5 and a requester of account 7, accountId is 5 and the requester check
		// throws.
		Long accountId = request.getAccountID() != null ? request.getAccountID() : siteAccount != null ? siteAccount : requesterAccount;
		// A site or requester whose account lookup gives null is not checked.
		if (siteAccount != null && !siteAccount.equals(accountId)) {
			throw new SDPAPIException(4001, "site");
		}
		if (requesterAccount != null && !requesterAccount.equals(accountId)) {
			throw new SDPAPIException(4001, "requester");
		}
		if (accountId != null) {
			// The account is set only after both checks pass, so a refused request leaves newBean
			// unchanged.
			newBean.put("account", EntityBeanUtil.getTempObject("account", accountId));
		}
	}
}
