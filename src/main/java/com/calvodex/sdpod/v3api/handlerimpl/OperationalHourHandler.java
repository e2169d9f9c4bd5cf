/*
 * Operational hours use the inherited handler as is; the constructor only passes the entity up.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Handler of the operational hour entity: the default CRUD.
 */
public class OperationalHourHandler extends DefaultEntityHandler {
	public OperationalHourHandler(Entity entity) {
		super(entity);
	}
}
