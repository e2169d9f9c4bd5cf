/*
 * Typed reads of an asset's JSON: its name, null when absent or JSON null, and the id of its site
 * reference.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * Bean of the asset entity.
 */
public class AssetBean extends EntityBeanObject {
	public String getName() {
		return isNull("name") ? null : getString("name");
	}

	public Long getSiteID() {
		return getReferenceId("site");
	}
}
