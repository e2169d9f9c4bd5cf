/*
 * Wraps the request's input JSON together with the bean and id, and parses "list_info" into a
 * ListInfo when present.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONObject;

/**
 * The "input_data" of a request, the bean being added or updated, and the id of the URL.
 */
public class InputData {
	public ListInfo listInfoObj;
	private final JSONObject inputJSON;
	private final EntityBeanObject currentBean;
	private final Long currentEntityID;

	public InputData(JSONObject inputJSON, EntityBeanObject currentBean, Long currentEntityID) {
		this.inputJSON = inputJSON;
		this.currentBean = currentBean;
		this.currentEntityID = currentEntityID;
		// Only an object under "list_info" is parsed; a missing or non-object value leaves
		// listInfoObj null. inputJSON itself must not be null.
		if (inputJSON.optJSONObject("list_info") != null) {
			listInfoObj = new ListInfo(inputJSON.getJSONObject("list_info"));
		}
	}

	public JSONObject getInputJSON() {
		return inputJSON;
	}

	public EntityBeanObject getCurrentBeanObject() {
		return currentBean;
	}

	public Long getCurrentEntityID() {
		return currentEntityID;
	}
}
