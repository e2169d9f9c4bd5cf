package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What a handler's isAuthorized is asked about: the entity, the operation, the stored bean on update and the
 * parent of a sub-entity.
 */
public class AuthInfo {
	public final Entity entity;
	public final EntityOperation operation;
	public String operationName;
	public EntityBeanObject oldBean;
	public NavigationInfo parentInfo;

	public AuthInfo(Entity entity, EntityOperation operation) {
		this.entity = entity;
		this.operation = operation;
	}
}
