/*
 * Base of the entity validators. validateAndPreProcess takes the field diff between the old and
 * new beans, lets preProcess change the new bean, then asks validate for a verdict. Subclasses
 * override either hook, or the whole method to act before the diff is taken.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Map;

/**
 * Runs on add (oldBean null) and update: preProcess with the diff (null on add), then validate; a false
 * validate refuses the request (4001).
 */
public class DefaultEntityValidator {
	protected Entity entity;

	public DefaultEntityValidator(Entity entity) {
		this.entity = entity;
	}

	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
		// The diff is computed before preProcess, so changes made there are not in it; validate
		// runs afterwards and so sees the bean as it will be stored.
		preProcess(diff, newBean);
		if (!validate(diff, newBean, APIContext.getAPIRequest())) {
			throw new SDPAPIException(4001);
		}
	}

	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
	}

	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		return true;
	}
}
