/*
 * Builds beans and compares them. getDiff walks the new bean's keys and compares both values as
 * text through getValueAsText, so nested references count as equal when their ids match.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helpers for beans: a reference stub and the difference between two beans.
 */
public class EntityBeanUtil {
	public static EntityBeanObject getTempObject(String entityName, Long id) {
		EntityBeanObject bean = new EntityBeanObject();
		// A null id becomes JSONObject.NULL, so the "id" key is still present.
		bean.put("id", id == null ? JSONObject.NULL : id);
		return bean;
	}

	/**
	 * A bean of the entity's bean class holding the caller's JSON; its keys are the user-given fields.
	 */
	public static EntityBeanObject getBeanObject(Entity entity, JSONObject input) throws Exception {
		EntityBeanObject bean = entity.newBean();
		bean.putAll(input);
		bean.setUserGivenFields(input.keySet());
		return bean;
	}

	/**
	 * The fields of newBean whose value differs from oldBean's (references compared by id); null without an
	 * old bean.
	 */
	public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) {
		if (oldBean == null) {
			return null;
		}
		Map<String, FieldDiff> diff = new HashMap<String, FieldDiff>();
		// A key present only in the old bean is never reported.
		for (String key : newBean.keySet()) {
			Object oldValue = oldBean.opt(key);
			Object newValue = newBean.opt(key);
			// String.valueOf turns null into "null", so an absent value and JSON null compare
			// equal; e.g. {"id":5} against 5 is no change.
			if (!String.valueOf(getValueAsText(oldValue)).equals(String.valueOf(getValueAsText(newValue)))) {
				diff.put(key, new FieldDiff(oldValue, newValue));
			}
		}
		return diff;
	}

	/**
	 * A field's value as text: a reference's id; null for none.
	 */
	public static String getValueAsText(Object value) {
		if (value instanceof JSONObject) {
			value = ((JSONObject) value).opt("id");
		}
		return value == null || value == JSONObject.NULL ? null : value.toString();
	}
}
