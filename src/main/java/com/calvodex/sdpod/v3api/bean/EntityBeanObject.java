/*
 * A JSONObject with typed helpers: nested objects are read as beans, reference ids are read from
 * {"id"} objects, and a set records which fields the caller supplied.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * One record of an entity as JSON, with the fields the caller gave in the request.
 */
public class EntityBeanObject extends JSONObject {
	private final Set<String> userGivenFields = new HashSet<String>();

	public Long getId() {
		return isNull("id") ? null : getLong("id");
	}

	public EntityBeanObject getEntityBeanObject(String key) {
		Object value = opt(key);
		// A plain nested JSONObject is copied into a new bean and stored back under the key, so
		// later calls return that same bean and changes to it show in this object.
		if (value instanceof JSONObject && !(value instanceof EntityBeanObject)) {
			EntityBeanObject bean = new EntityBeanObject();
			bean.putAll((JSONObject) value);
			put(key, bean);
			return bean;
		}
		return value instanceof EntityBeanObject ? (EntityBeanObject) value : null;
	}

	public boolean isUserGivenField(String key) {
		return userGivenFields.contains(key);
	}

	public void putAll(JSONObject source) {
		for (String key : source.keySet()) {
			put(key, source.get(key));
		}
	}

	public void setUserGivenFields(Set<String> keys) {
		// Adds to the set and never clears it, so repeated calls accumulate.
		userGivenFields.addAll(keys);
	}

	protected Long getReferenceId(String key) {
		JSONObject ref = optJSONObject(key);
		// Null when the key is missing or not an object, or when its "id" is missing or JSON null.
		return ref == null || ref.isNull("id") ? null : ref.getLong("id");
	}
}
