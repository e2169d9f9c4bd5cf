/*
 * Carries one v3 API call from the servlet to the entity handler: the parsed target, the
 * operation, the input wrapped in InputData, authorisation details and, afterwards, the response
 * fields er and result. The full constructor builds AuthInfo and InputData from its arguments.
 * V3APIServlet then fills in convenienceOperationName, fromWebClient and authInfo's operation
 * name. Handlers can keep per-call values with setTransientValue.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * One v3 API request: the entity and id of the URL, the convenience operation name ("" when none), the
 * operation, the input, the signed-in user and, once handled, its result.
 */
public class APIRequest {
	public Entity entity;
	public Long entityId;
	public String convenienceOperationName = "";
	public EntityOperation operation;
	public InputData inputData;
	public AuthInfo authInfo;
	public NavigationInfo navigationInfo;
	public boolean isInternalReq;
	public Long userId;
	public boolean beginNewTxn;
	public APIResult result;
	public EntityOrRelationshipResponse er;
	/**
	 * Package-private: only code in this package sets it, from the X-Requested-With header.
	 */
	boolean fromWebClient;
	/**
	 * Per-request scratch values; they live only as long as this request object.
	 */
	private final HashMap<String, Object> transientValues = new HashMap<String, Object>();

	public APIRequest() {
	}

	/**
	 * A request of the operation on the entity (its record entityId, under the parent record of parentInfo) by the
	 * user; the bean being added or updated is the given one, else the input's JSON under the entity's name.
	 */
	public APIRequest(Entity entity, EntityOperation operation, Long entityId, NavigationInfo parentInfo, JSONObject input, EntityBeanObject bean, Long userId) throws Exception {
		this.entity = entity;
		this.operation = operation;
		this.entityId = entityId;
		this.navigationInfo = parentInfo;
		this.userId = userId;
		authInfo = new AuthInfo(entity, operation);
		authInfo.parentInfo = parentInfo;
		// input must not be null: it is read here when no bean is given, and InputData reads it
		// again for list_info. The bean comes from input {"<entity name>": {...}}; a non-object
		// value under that key leaves the bean null.
		if (bean == null && input.optJSONObject(entity.getName()) != null) {
			bean = EntityBeanUtil.getBeanObject(entity, input.getJSONObject(entity.getName()));
		}
		inputData = new InputData(input, bean, entityId);
	}

	/**
	 * Whether the request came from the product's own web client (it sends X-Requested-With: XMLHttpRequest).
	 */
	public boolean isFromWebClient() {
		return fromWebClient;
	}

	/**
	 * Starts or joins the request's transaction. V3APIServlet runs the whole call in one transaction, so it is
	 * already begun here.
	 */
	public void beginTxn() {
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}
}
