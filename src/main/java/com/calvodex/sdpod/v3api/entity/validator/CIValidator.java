/*
 * Fills in a CI's missing site before the default validation runs. It walks every row of
 * ModuleDefinition and, for each module, looks for a CI field with the module's name. When the
 * bean sends a record in that field, the site stored on that record is copied into the bean.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validator of the CI entity, with the look-ups of a module a CI is linked to: the CI field that refers to it
 * and the site of one of its records.
 */
public class CIValidator extends DefaultEntityValidator {
	public CIValidator(Entity entity) {
		super(entity);
	}

	/**
	 * A CI sent without a site takes the site of the first record of a linked module (ModuleDefinition) that is
	 * sent in the CI's field for that module.
	 */
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// The loop stops once "site" is set, so the first module in row order whose record has a
		// site wins; a bean that arrives with a non-null site skips the search entirely.
		for (Iterator rows = DataAccessUtil.getInstance().get("ModuleDefinition", null).getRows("ModuleDefinition"); rows.hasNext() && newBean.isNull("site");) {
			Row row = (Row) rows.next();
			SDModule module = new SDModule(row.getLong("MODULEID"), row.getString("MODULENAME"));
			Field field = getRefField(module);
			Object records = field == null ? null : newBean.opt(field.getName());
			// A multiple field sends an array, of which only element 0 is used; a single reference
			// sends one object; any other value gives no record.
			JSONObject first = records instanceof JSONArray ? ((JSONArray) records).optJSONObject(0) : records instanceof JSONObject ? (JSONObject) records : null;
			Long siteId = first == null || first.isNull("id") ? null : getSiteId(module, first.getLong("id"));
			if (siteId != null) {
				newBean.put("site", EntityBeanUtil.getTempObject("site", siteId));
			}
		}
		super.validateAndPreProcess(oldBean, newBean);
	}

	protected Field getRefField(SDModule moduleDetail) throws Exception {
		return EntityFields.getFieldByName(entity, moduleDetail.getName());
	}

	/**
	 * The site of a linked record: the record's own "site" field when its entity has one.
	 */
	protected Long getSiteId(SDModule moduleDetail, Long linkedInstanceId) throws Exception {
		// A module with no entity of that name, or an entity without a "site" field, gives null
		// instead of an error.
		Entity linked = Entity.getByName(moduleDetail.getName());
		if (linked == null || !linked.getFields().containsKey("site")) {
			return null;
		}
		// The record is read with no request, so no parent filter applies; a missing record fails
		// with getBean's 4007 rather than returning null.
		EntityBeanObject site = linked.getHandler().getBean(null, linkedInstanceId).getEntityBeanObject("site");
		return site == null ? null : site.getId();
	}
}
