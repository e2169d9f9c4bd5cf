/*
 * Runs each change action-executor step inside a thread-local scope built for the account that
 * owns the change. buildScopeMap looks up that account from the entity id and builds the scope map
 * with the current user id. Each override wraps the matching parent call in
 * MSPThreadLocalScope.run with that map. If the lookup or map building throws, the exception is
 * printed and an empty map is used as the scope.
 */
package com.calvodex.servicedesk.actionplugin.change;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.util.HashMap;

import org.json.JSONObject;

public class MSPChangeActionExecutor extends ChangeActionExecutor {

    public MSPChangeActionExecutor(String module){
        super(module);
    }

    private HashMap buildScopeMap(Long entityId){
        HashMap scopeMap = new HashMap<>();
        try {
            // If the lookup returns null, unboxing it for Long.toString throws inside the try, and
            // the empty map is returned.
            Long accId = AccountUtil.getInstance().getAccountForChange(entityId);
            scopeMap = AccountUtil.getInstance().buildThreadLocalMap(null, Long.toString(accId), MSPChangeActionExecutor.class.getName(), null, ServiceDeskUtil.getInstance().getUserId());
        }catch(Exception e){
            e.printStackTrace();
        }
        return scopeMap;
    }

    @Override
    public void handleReturnOperation(Long entityId, JSONObject returnJSON, ExecutorData executorData) {
        // A fresh scope map is built for every call, so each call repeats the account lookup.
        MSPThreadLocalScope.run(buildScopeMap(entityId),() -> {
            super.handleReturnOperation(entityId, returnJSON, executorData);
        });
    }

    @Override
    public JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps) {
        return MSPThreadLocalScope.run(buildScopeMap(entityId),() -> {
            return super.fetchEntityAsJSON(entityId, additionalProps);
        });
    }

    @Override
    public void handlePreInvokeAction(Long entityId, ExecutorData executorData) {
        MSPThreadLocalScope.run(buildScopeMap(entityId),() -> {
            super.handlePreInvokeAction(entityId, executorData);
        });
    }
    @Override
    protected JSONObject fetchOldDataObjectAsJSON(DataObject oldDO, String entityId) {
        // entityId is parsed first. A non-numeric value throws NumberFormatException
        // before any scope is entered.
        return MSPThreadLocalScope.run(buildScopeMap(Long.parseLong(entityId)), () -> {
            return super.fetchOldDataObjectAsJSON(oldDO, entityId);
        });
    }
}
