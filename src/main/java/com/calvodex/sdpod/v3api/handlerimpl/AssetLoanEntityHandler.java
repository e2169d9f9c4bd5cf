/*
 * Serves asset loans through the inherited handling only, with no hook overridden.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Handler of the asset loan entity: the default CRUD.
 */
public class AssetLoanEntityHandler extends DefaultEntityHandler {
	public AssetLoanEntityHandler(Entity entity) {
		super(entity);
	}
}
