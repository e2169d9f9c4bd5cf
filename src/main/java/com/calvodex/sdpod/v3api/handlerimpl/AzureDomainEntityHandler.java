/*
 * Serves this entity through the inherited handling only; none of the default hooks is overridden.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Handler of the Azure domain entity: the default CRUD.
 */
public class AzureDomainEntityHandler extends DefaultEntityHandler {
	public AzureDomainEntityHandler(Entity entity) {
		super(entity);
	}
}
