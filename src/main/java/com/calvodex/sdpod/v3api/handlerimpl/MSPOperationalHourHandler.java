/*
 * Hides the special-hours fields from the operational hour entity's metainfo and leaves every
 * other field to the parent's rule.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class MSPOperationalHourHandler extends OperationalHourHandler {
	public MSPOperationalHourHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        String fieldName = field.getName();

        // Names compare case-insensitively, so IS_SPECIAL is hidden as well. Returning false here
        // removes the field whatever the parent would decide.
        if("is_special".equalsIgnoreCase(fieldName) || "associated_operational_hours".equalsIgnoreCase(fieldName)  || "special_operational_hours".equalsIgnoreCase(fieldName)  || "special_operational_hours_count".equalsIgnoreCase(fieldName) ) {
            return false;
        } else {
            return super.includeFieldInMetainfo(field, inputData, parentInfo);
        }
    }
}
