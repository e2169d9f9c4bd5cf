/*
 * Runs the per-field database validators named in the entity definition, then the default diff,
 * pre-process and validate steps.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.validator.MSPV3DataBaseModelValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;

import org.json.JSONObject;

/**
 * Checks of a request: the values of the fields named under "field_validators" in the entity definition go
 * through their database validator.
 */
public class WorkOrderValidator extends DefaultEntityValidator {
	public WorkOrderValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		JSONObject validators = entity.getDefinition().optJSONObject("field_validators");
		// Each entry maps a field name to a class name, and on every call that class is loaded and
		// built through its no-argument constructor, then given the whole new bean and that field.
		// When the definition has no field_validators, no check runs.
		for (String fieldName : validators == null ? new String[0] : JSONObject.getNames(validators)) {
			((MSPV3DataBaseModelValidator) Class.forName(validators.getString(fieldName)).getConstructor().newInstance()).validate(newBean, EntityFields.getFieldByName(entity, fieldName));
		}
		super.validateAndPreProcess(oldBean, newBean);
	}
}
