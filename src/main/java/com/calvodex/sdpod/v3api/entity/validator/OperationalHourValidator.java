/*
 * Validates operational hours with the inherited hooks only, so every bean passes unchanged.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Validator of the operational hour entity.
 */
public class OperationalHourValidator extends DefaultEntityValidator {
	public OperationalHourValidator(Entity entity) {
		super(entity);
	}
}
