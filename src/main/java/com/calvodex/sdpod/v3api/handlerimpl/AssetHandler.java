/*
 * Serves assets with the inherited list, get, add, update, delete and operations, unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Handler of the asset entity: the default CRUD.
 */
public class AssetHandler extends DefaultEntityHandler {
	public AssetHandler(Entity entity) {
		super(entity);
	}
}
