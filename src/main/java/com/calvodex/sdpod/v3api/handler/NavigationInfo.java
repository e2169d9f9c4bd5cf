/*
 * Carries the parent entity and id from a nested URL. Handlers filter by getParentId and can load
 * the full parent bean through the parent entity's handler.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * The parent record of a sub-entity request (for example the purchase order of /purchase_orders/5/payments).
 */
public class NavigationInfo {
	private final Entity parentEntity;
	private final Long parentId;

	public NavigationInfo(Entity parentEntity, Long parentId) {
		this.parentEntity = parentEntity;
		this.parentId = parentId;
	}

	public Long getParentId() {
		return parentId;
	}

	public JSONObject getParentBean() throws Exception {
		// Reads with the current request from APIContext; getBean fails with 4007 when the parent
		// record no longer exists.
		return parentEntity.getHandler().getBean(APIContext.getAPIRequest(), parentId);
	}
}
