/*
 * Lists templates through the in-process v3 API and edits template beans in place, stripping named
 * fields from their layouts and their default values. Nothing is copied: both remove methods
 * change the JSON they are given.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Templates of records: their layouts ([{name, sections: [{name, fields: [{name}]}]}]) and their default values
 * (under the name of the entity the template is of).
 */
public class TemplateUtil {
	/**
	 * The templates the signed-in user lists (as beans), with the list_info given.
	 */
	public static JSONArray getAllTemplates(String entityName, JSONObject listInfo) throws Exception {
		// The listing is an internal call, made as the logged-in user and without a parent.
		APIRequest apiRequest = SDPAPIUtil.invokeGetAPI(entityName, null, new JSONObject().put("list_info", listInfo), APIContext.getLoggedInUserId(), false, false, true, null);
		if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			// A failed listing is thrown, with the result JSON in its message, rather than
			// returned as an empty array.
			throw new Exception("Cannot list " + entityName + ": " + apiRequest.er.getResultJSON(EntityOperation.GET));
		}
		// The records sit under the entity's plural name in the result.
		return apiRequest.er.getResultJSON(EntityOperation.GET).getJSONArray(Entity.getByName(entityName).getPlural());
	}

	public static JSONArray getLayouts(EntityBeanObject template) {
		// Returns null when the template has no layouts array; removeFieldsFromLayout accepts that
		// null.
		return template.optJSONArray("layouts");
	}

	/**
	 * Removes the fields from every section of the layouts; true when one of them was placed there.
	 */
	public static boolean removeFieldsFromLayout(JSONArray layouts, List<String> fieldNames) {
		boolean removed = false;
		for (int i = 0; layouts != null && i < layouts.length(); i++) {
			JSONArray sections = layouts.getJSONObject(i).optJSONArray("sections");
			for (int j = 0; sections != null && j < sections.length(); j++) {
				JSONArray fields = sections.getJSONObject(j).optJSONArray("fields");
				// The loop walks backwards so that remove(k) shifts only fields already checked:
				// removing a and b from [a, b, c] checks c, then b, then a, leaving [c].
				for (int k = fields == null ? -1 : fields.length() - 1; k >= 0; k--) {
					if (fieldNames.contains(fields.getJSONObject(k).optString("name"))) {
						fields.remove(k);
						removed = true;
					}
				}
			}
		}
		return removed;
	}

	/**
	 * Removes the fields' default values from the template's section and from the contexts nested in it.
	 */
	public static void removeDefaultValueForFields(String section, EntityBeanObject template, List<String> fieldNames) {
		// getJSONObject throws when the template has no such section.
		JSONObject values = template.getJSONObject(section);
		// The keys are copied first, so removing entries does not disturb the iteration.
		for (String key : new ArrayList<String>(values.keySet())) {
			if (fieldNames.contains(key)) {
				values.remove(key);
			} else if (values.optJSONObject(key) != null) {
				// Removing from keySet() removes the entries themselves, since org.json returns
				// its backing map's key set; only one level is cleaned, so {"udf_fields":
				// {"udf_a": 1}} loses udf_a when udf_a is listed.
				values.getJSONObject(key).keySet().removeAll(fieldNames);
			}
		}
	}
}
