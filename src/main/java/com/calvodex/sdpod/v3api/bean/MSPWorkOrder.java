/*
 * Typed reads of a request's JSON: the ids of its requester, site and account references, each
 * null when unset.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * Bean of the request entity.
 */
public class MSPWorkOrder extends EntityBeanObject {
	public Long getRequesterID() {
		return getReferenceId("requester");
	}

	public Long getSiteID() {
		return getReferenceId("site");
	}

	public Long getAccountID() {
		return getReferenceId("account");
	}
}
