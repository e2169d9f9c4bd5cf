/*
 * Plain holder whose constructor sets nothing. APIRequest fills in parentInfo and V3APIServlet
 * fills in operationName after construction; oldBean stays null unless other code sets it.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What a handler's isAuthorized is asked about (for an operation on an entity): the operation's name, the
 * stored bean on update and the parent of a sub-entity.
 */
public class AuthInfo {
	public String operationName;
	public EntityBeanObject oldBean;
	public NavigationInfo parentInfo;

	public AuthInfo(Entity entity, EntityOperation operation) {
	}
}
