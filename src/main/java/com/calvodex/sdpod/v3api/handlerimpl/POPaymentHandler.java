/*
 * Purchase order payments use the inherited handler as is, passing only the entity up.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Handler of the purchase order payment entity: the default CRUD.
 */
public class POPaymentHandler extends DefaultEntityHandler {
	public POPaymentHandler(Entity entity) {
		super(entity);
	}
}
