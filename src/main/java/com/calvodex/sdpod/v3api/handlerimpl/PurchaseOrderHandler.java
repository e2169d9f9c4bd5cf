/*
 * Purchase orders use the inherited handler as is; the constructor passes the entity up.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Handler of the purchase order entity: the default CRUD.
 */
public class PurchaseOrderHandler extends DefaultEntityHandler {
	public PurchaseOrderHandler(Entity entity) {
		super(entity);
	}
}
