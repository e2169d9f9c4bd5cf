/*
 * Validates assets with the inherited hooks only, so every bean passes unchanged.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Validator of the asset entity.
 */
public class AssetValidator extends DefaultEntityValidator {
	public AssetValidator(Entity entity) {
		super(entity);
	}
}
