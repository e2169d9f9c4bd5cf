/*
 * The public GET and UPDATE entry points both go through invoke(), which builds the APIRequest,
 * marks whether it is internal and hands it to the entity's handler. Callers then test the
 * returned request with isAPICallSuccessfull and read its er.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * v3 API calls made in-process: the entity's handler serves them in this thread as the given user. A failure is
 * kept in the request's messages, not thrown. The flags other than isInternalReq are the callers' call options
 * that this API does not tell apart.
 */
public class SDPAPIUtil {
	private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());

	/**
	 * GET of a record, or of the listing when entityId is null (inputData may hold "list_info").
	 */
	public static APIRequest invokeGetAPI(String entityName, Long entityId, JSONObject inputData, Long userId, boolean isFromWebClient, boolean isBulk, boolean isInternalReq, NavigationInfo parentInfo) {
		// A GET never carries a bean, so null is passed.
		return invoke(entityName, EntityOperation.GET, entityId, inputData, null, userId, isInternalReq, parentInfo);
	}

	/**
	 * UPDATE of a record with the bean (or inputData's bean when bean is null).
	 */
	public static APIRequest invokeUpdateAPI(String entityName, Long entityId, JSONObject inputData, EntityBeanObject bean, Long userId, boolean skipHistory, boolean isFromWebClient, boolean isInternalReq, boolean isBulk,
			NavigationInfo parentInfo, boolean skipNotification, boolean skipWorkflow) {
		return invoke(entityName, EntityOperation.UPDATE, entityId, inputData, bean, userId, isInternalReq, parentInfo);
	}

	public static boolean isAPICallSuccessfull(APIRequest apiRequest) {
		// Also false when the handler left er unset, so a request that never produced a response
		// counts as failed.
		return apiRequest.er != null && !apiRequest.er.getMessages().isFailed();
	}

	private static APIRequest invoke(String entityName, EntityOperation operation, Long entityId, JSONObject inputData, EntityBeanObject bean, Long userId, boolean isInternalReq, NavigationInfo parentInfo) {
		// An empty request is made first, so a failure before the real one is built, for example
		// in Entity.getByName, still has an object to carry it.
		APIRequest apiRequest = new APIRequest();
		try {
			Entity entity = Entity.getByName(entityName);
			// Null inputData is replaced by an empty object, so the handler always receives input
			// JSON.
			apiRequest = new APIRequest(entity, operation, entityId, parentInfo, inputData != null ? inputData : new JSONObject(), bean, userId);
			apiRequest.isInternalReq = isInternalReq;
			entity.getHandler().handleAPICall(apiRequest);
		} catch (Exception e) {
			// The failure is logged only at FINE and reaches callers through the request's
			// messages.
			LOGGER.log(Level.FINE, "In-process API call failed", e);
			// The response is replaced, dropping anything the handler had already put in er, and
			// result is rebuilt from it so the two agree.
			apiRequest.er = new EntityOrRelationshipResponse(entityName);
			apiRequest.er.getMessages().addFailure(e);
			apiRequest.result = new APIResult(apiRequest.er);
		}
		return apiRequest;
	}
}
