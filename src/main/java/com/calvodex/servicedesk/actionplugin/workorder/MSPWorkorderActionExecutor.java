/*
 * Runs request (work order) action executor steps inside the scope of the account that owns the
 * request's site. buildScopeMap resolves the work order's site, then the account for that site,
 * and builds the map MSPThreadLocalScope.run needs for the superclass call. Every override
 * rebuilds this map per call. isMenuAllowedForAccount adds an account check: a menu tied to one
 * account is offered only when that account is the current one in AccountThreadLocal.
 */
package com.calvodex.servicedesk.actionplugin.workorder;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.HashMap;

import org.json.JSONObject;

public class MSPWorkorderActionExecutor extends WorkorderActionExecutor {

	public MSPWorkorderActionExecutor(String module) throws Exception {
		super(module);
	}
	
	/**
	 * Takes two steps, work order to site and site to account. If either step fails or yields
	 * null, the stack trace is printed and an empty map is returned.
	 */
	private HashMap buildScopeMap(Long entityId){
		HashMap scopeMap = new HashMap();
		try {
			Long accId = AccountUtil.getInstance().getAccountForSite(MSPDeskUtil.getInstance().getSiteForWorkOrder(entityId));
			scopeMap = AccountUtil.getInstance().buildThreadLocalMap(null, Long.toString(accId), MSPWorkorderActionExecutor.class.getName(),null,ServiceDeskUtil.getInstance().getUserId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return scopeMap;
	}
	
	@Override
	public void handleReturnOperation(Long entityId, JSONObject returnJSON, ExecutorData executorData) {
		MSPThreadLocalScope.run(buildScopeMap(entityId), () -> {
			super.handleReturnOperation(entityId, returnJSON, executorData);
		});
	}

	@Override
	public JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps) {
		return MSPThreadLocalScope.run(buildScopeMap(entityId),()->{
			return super.fetchEntityAsJSON(entityId,additionalProps);
		});
	}
	
	@Override
	protected JSONObject fetchOldDataObjectAsJSON(DataObject oldWODO,String requestID){
		// requestID is parsed to a long before the scope is built, so a non-numeric id throws
		// NumberFormatException.
		return MSPThreadLocalScope.run(buildScopeMap(Long.parseLong(requestID)),()->{
			return super.fetchOldDataObjectAsJSON(oldWODO, requestID);
		});
	}
	
	@Override
	public void handlePreInvokeAction(Long entityId, ExecutorData executorData) {
		MSPThreadLocalScope.run(buildScopeMap(entityId), () -> {
			super.handlePreInvokeAction(entityId, executorData);
		});
	}
	
	/**
	 * A null accountId means the menu is not limited to one account, so it is allowed. Otherwise
	 * the ids must match: 5 against current 5 gives true, and 5 against a null current account
	 * gives false.
	 */
	public boolean isMenuAllowedForAccount(Long accountId) throws Exception {
		boolean allowedForAccount = false;
		if (accountId == null) {
			allowedForAccount = true;
		} else {
			Long currentAccountID = AccountThreadLocal.getAccountId();
			if (accountId.equals(currentAccountID)) {
				allowedForAccount = true;
			}
		}
		return allowedForAccount; 
	}
	
}
