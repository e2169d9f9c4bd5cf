/*
 * Validates purchase orders with the inherited hooks only, so every bean passes unchanged.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Validator of the purchase order entity.
 */
public class PurchaseOrderValidator extends DefaultEntityValidator {
	public PurchaseOrderValidator(Entity entity) {
		super(entity);
	}
}
