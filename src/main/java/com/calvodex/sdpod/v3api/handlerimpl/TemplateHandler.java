/*
 * Stores templates of one module's records: the template in TemplateDefinition and each field's
 * default value in its own TemplateDefaultValue row. getEntityNameForTemplate derives the module's
 * entity name from this entity's name. That name selects both the module id used for scoping and
 * the EntityFieldDefinition rows (by CATEGORY) that resolve field ids and names. convertToDO
 * writes the values from the bean, deleting the stored ones first on update, and convertToJSON
 * rebuilds the nested object from the value rows. Every value is stored as a one-element JSON
 * array so that any JSON type fits the text column.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Templates of records (TemplateDefinition) of one module: name, layouts and the default values of the entity's
 * fields (EntityFieldDefinition), which the bean holds under the entity's name, additional fields nested under
 * their context. Listings hold the module's templates of the thread's help desk.
 */
public class TemplateHandler extends DefaultEntityHandler {
	public TemplateHandler(Entity entity) {
		super(entity);
	}

	/**
	 * The entity whose records the templates make: "account" for "account_template".
	 */
	public String getEntityNameForTemplate() {
		// Only a trailing "_template" is removed; a name without it is returned unchanged.
		return entity.getName().replaceFirst("_template$", "");
	}

	protected Criteria getModuleCriteriaForTemplate() throws SDPAPIException {
		return new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), SDModuleUtil.getModuleDetails(getEntityNameForTemplate()).getId(), QueryConstants.EQUAL);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// The module filter is merged with any criteria already on the query; the help desk filter
		// is added only when the thread has one, so without it templates of every help desk match.
		Criteria criteria = APIFrameworkUtil.mergeCriteria(query.getCriteria(), getModuleCriteriaForTemplate());
		if (MDHThreadLocal.getHelpdesk() != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("TemplateDefinition", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
	}

	private DataObject getFieldsDO() throws Exception {
		// Both conversions resolve field ids and names through these rows; the table is queried
		// again on each call.
		return DataAccessUtil.getInstance().get("EntityFieldDefinition", new Criteria(Column.getColumn("EntityFieldDefinition", "CATEGORY"), getEntityNameForTemplate(), QueryConstants.EQUAL));
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dataObject) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dataObject);
		Object layouts = dataObject.getRow("TemplateDefinition").get("LAYOUTS");
		bean.put("layouts", new JSONArray(layouts == null ? "[]" : layouts.toString()));
		DataObject fieldsDO = getFieldsDO();
		JSONObject values = new JSONObject();
		Criteria templateCriteria = new Criteria(Column.getColumn("TemplateDefaultValue", "TEMPLATEID"), bean.getId(), QueryConstants.EQUAL);
		for (Iterator rows = DataAccessUtil.getInstance().get("TemplateDefaultValue", templateCriteria).getRows("TemplateDefaultValue"); rows.hasNext();) {
			Row value = (Row) rows.next();
			Row field = fieldsDO.getRow("EntityFieldDefinition", new Criteria(Column.getColumn("EntityFieldDefinition", "FIELDID"), value.get("FIELDID"), QueryConstants.EQUAL));
			JSONObject holder = values;
			// A field with a CONTEXT goes into a nested object of that name, made on first use,
			// e.g. CONTEXT "c" and NAME "n" give {"c":{"n":value}}.
			if (field.get("CONTEXT") != null) {
				holder = values.optJSONObject(field.getString("CONTEXT"));
				if (holder == null) {
					holder = new JSONObject();
					values.put(field.getString("CONTEXT"), holder);
				}
			}
			// Element 0 unwraps the one-element array written by setDefaultValueInDO.
			holder.put(field.getString("NAME"), new JSONArray(value.getString("DEFAULTVALUE")).get(0));
		}
		bean.put(getEntityNameForTemplate(), values);
		return bean;
	}

	/**
	 * The template's row with its layouts, module and help desk, and a row per default value given; on update the
	 * stored default values are replaced.
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject templateDO = super.convertToDO(apiRequest);
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		Row row = templateDO.getRow("TemplateDefinition");
		JSONArray layouts = bean.optJSONArray("layouts");
		if (layouts != null) {
			row.set("LAYOUTS", layouts.toString());
		}
		if (apiRequest.operation == EntityOperation.ADD) {
			row.set("ENTITY_ID", SDModuleUtil.getModuleDetails(getEntityNameForTemplate()).getId());
			row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		}
		JSONObject values = bean.optJSONObject(getEntityNameForTemplate());
		// Without the values object the stored defaults are kept, even on update, because the
		// delete below is never reached.
		if (values == null) {
			return templateDO;
		}
		if (apiRequest.operation == EntityOperation.UPDATE) {
			// The delete runs at once through DataAccessUtil, before the returned object is saved,
			// so an update replaces the whole set: a field left out loses its default.
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("TemplateDefaultValue", "TEMPLATEID"), apiRequest.entityId, QueryConstants.EQUAL));
		}
		// Maps field id and name in both directions, so setDefaultValueInDO can map a name back to
		// its FIELDID; contexts maps each name to its CONTEXT, which is null for a plain field.
		BidiMap<Long, String> entityFieldMap = new DualHashBidiMap<Long, String>();
		Map<String, String> contexts = new HashMap<String, String>();
		for (Iterator rows = getFieldsDO().getRows("EntityFieldDefinition"); rows.hasNext();) {
			Row field = (Row) rows.next();
			entityFieldMap.put(field.getLong("FIELDID"), field.getString("NAME"));
			contexts.put(field.getString("NAME"), field.getString("CONTEXT"));
		}
		Map<String, LayoutField> layoutFields = new HashMap<String, LayoutField>();
		// Walks layouts[].sections[].fields[].name and skips missing levels; without layouts in
		// the input the map stays empty and each lookup below yields null.
		for (int i = 0; layouts != null && i < layouts.length(); i++) {
			JSONArray sections = layouts.getJSONObject(i).optJSONArray("sections");
			for (int j = 0; sections != null && j < sections.length(); j++) {
				JSONArray fields = sections.getJSONObject(j).optJSONArray("fields");
				for (int k = 0; fields != null && k < fields.length(); k++) {
					String name = fields.getJSONObject(k).optString("name");
					layoutFields.put(name, new LayoutField(contexts.get(name)));
				}
			}
		}
		for (String fieldName : entityFieldMap.values()) {
			// A field with a context is read from the nested object of that name; a missing object
			// or a null value gives null, which adds no row.
			JSONObject holder = contexts.get(fieldName) == null ? values : values.optJSONObject(contexts.get(fieldName));
			Object value = holder == null || holder.isNull(fieldName) ? null : holder.get(fieldName);
			setDefaultValueInDO(templateDO, fieldName, value, layoutFields.get(fieldName), entityFieldMap);
		}
		return templateDO;
	}

	/**
	 * Adds the field's default value (kept as JSON) to the template's rows; a null value is not kept.
	 */
	protected void setDefaultValueInDO(DataObject templateDO, String fieldName, Object fieldValue, LayoutField layoutField, BidiMap<Long, String> entityFieldMap) throws DataAccessException {
		if (fieldValue == null) {
			return;
		}
		Row row = new Row("TemplateDefaultValue");
		row.set("TEMPLATEID", templateDO.getRow("TemplateDefinition").get("TEMPLATEID"));
		row.set("FIELDID", entityFieldMap.getKey(fieldName));
		// E.g. the text "High" is stored as ["High"], and a number or an object keeps its JSON
		// type the same way.
		row.set("DEFAULTVALUE", new JSONArray().put(fieldValue).toString());
		templateDO.addRow(row);
	}
}
