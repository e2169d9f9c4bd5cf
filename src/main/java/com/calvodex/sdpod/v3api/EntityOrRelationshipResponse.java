/*
 * Collects a response's data in a JSONObject alongside its messages, then builds the answer by
 * copying the data and adding "response_status" from the messages.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONObject;

/**
 * The answer of a request: the data under the entity name (or any other key) and the messages that make the
 * "response_status".
 */
public class EntityOrRelationshipResponse {
	private final String entityName;
	private final JSONObject result = new JSONObject();
	private final EntityMessages messages = new EntityMessages();

	public EntityOrRelationshipResponse(String entityName) {
		this.entityName = entityName;
	}

	public void setResult(Object value) {
		// Stores the value under the entity name given at construction; a second call replaces the
		// first value.
		result.put(entityName, value);
	}

	public void put(String key, Object value) {
		result.put(key, value);
	}

	public EntityMessages getMessages() {
		return messages;
	}

	public void addMessages(EntityMessages em) {
		messages.addAll(em);
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		JSONObject json = new JSONObject();
		for (String key : result.keySet()) {
			json.put(key, result.get(key));
		}
		// Added last, so it replaces any data key that is also named "response_status".
		return json.put("response_status", messages.getStatusJSON());
	}
}
