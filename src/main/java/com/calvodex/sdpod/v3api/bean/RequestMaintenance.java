/*
 * Typed reads of a scheduled request's JSON: the ids of its requester and site references.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * Bean of the request maintenance (scheduled request) entity.
 */
public class RequestMaintenance extends EntityBeanObject {
	public Long getRequesterID() {
		return getReferenceId("requester");
	}

	public Long getSiteID() {
		return getReferenceId("site");
	}
}
