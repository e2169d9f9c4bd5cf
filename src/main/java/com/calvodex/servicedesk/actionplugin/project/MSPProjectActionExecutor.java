/*
 * Runs each project action executor step inside an account scope built for the project's account,
 * so the inherited project logic executes under that account. For each call, buildScopeMap looks
 * up the project's account and turns it, with the current user id, into a map for
 * MSPThreadLocalScope.run. The superclass method then runs inside that scope. Each override
 * rebuilds the map per call, so no state is kept between calls.
 */
package com.calvodex.servicedesk.actionplugin.project;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.project.config.MSPProjectConfigUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class MSPProjectActionExecutor extends ProjectActionExecutor {

	public MSPProjectActionExecutor(String module) {
		super(module);
	}
	
	/**
	 * Looks up the project's account and builds the scope map from it. If any step throws, for
	 * example unboxing a null account id in Long.toString, it prints the stack trace and returns
	 * an empty map, and the call still runs.
	 */
	private HashMap buildScopeMap(Long entityId){
		HashMap scopeMap = new HashMap();
		try {
			Long accId = MSPProjectConfigUtil.getInstance().getProjectAccountID(entityId);
			scopeMap = AccountUtil.getInstance().buildThreadLocalMap(null, Long.toString(accId), MSPProjectActionExecutor.class.getName(),null,ServiceDeskUtil.getInstance().getUserId());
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
	public void handlePreInvokeAction(Long entityId, ExecutorData executorData) {
		MSPThreadLocalScope.run(buildScopeMap(entityId), () -> {
			super.handlePreInvokeAction(entityId, executorData);
		});
	}
	
	@Override
	protected JSONObject fetchOldDataObjectAsJSON(DataObject oldDO,String entityId){
		// The string id is parsed before any scope exists, so a non-numeric id throws
		// NumberFormatException without reaching the superclass.
		return MSPThreadLocalScope.run(buildScopeMap(Long.parseLong(entityId)),()->{
			return super.fetchOldDataObjectAsJSON(oldDO, entityId);
		});
	}
}
