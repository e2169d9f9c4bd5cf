package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.entity.SDModule;

/**
 * Validator of the CI entity, with the look-ups of a module a CI is linked to: the CI field that refers to it
 * and the site of one of its records.
 */
public class CIValidator extends DefaultEntityValidator {
	public CIValidator(Entity entity) {
		super(entity);
	}

	protected Field getRefField(SDModule moduleDetail) throws Exception {
		return EntityFields.getFieldByName(entity, moduleDetail.getName());
	}

	/**
	 * The site of a linked record: the record's own "site" field when its entity has one.
	 */
	protected Long getSiteId(SDModule moduleDetail, Long linkedInstanceId) throws Exception {
		Entity linked = Entity.getByName(moduleDetail.getName());
		if (linked == null || !linked.getFields().containsKey("site")) {
			return null;
		}
		EntityBeanObject site = linked.getHandler().getBean(null, linkedInstanceId).getEntityBeanObject("site");
		return site == null ? null : site.getId();
	}
}
