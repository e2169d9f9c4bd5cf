package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;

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
	boolean fromWebClient;
	private final HashMap<String, Object> transientValues = new HashMap<String, Object>();

	/**
	 * Whether the request came from the product's own web client (it sends X-Requested-With: XMLHttpRequest).
	 */
	public boolean isFromWebClient() {
		return fromWebClient;
	}

	/**
	 * Starts or joins the request's transaction. The persistence layer writes each DataObject in its own
	 * JDBC transaction, so there is no longer transaction to start here.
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
