/*
 * Accepts a task only when its associated_entity is "general", or when it names a key of the same
 * bean that holds an object.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

/**
 * Checks of a task: it is "general" or names the record it belongs to under its associated_entity.
 */
public class TaskValidator extends DefaultEntityValidator {
	public TaskValidator(Entity entity) {
		super(entity);
	}

	/**
	 * Example: {"associated_entity":"problem","problem":{"id":4}} passes, while the same bean
	 * without the "problem" object fails with 4001; getString throws when associated_entity is
	 * missing.
	 */
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		String associatedEntity = currentBean.getString("associated_entity");
		return "general".equals(associatedEntity) || currentBean.optJSONObject(associatedEntity) != null;
	}
}
