/*
 * Gathers a response's messages in a JSON array, with a failed flag that never clears once a
 * failure, a FAILED message or a merged failed set has set it.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages of a response; any failure makes the response status "failed" (4000).
 */
public class EntityMessages {
	private static final Logger LOGGER = Logger.getLogger(EntityMessages.class.getName());
	private final JSONArray messages = new JSONArray();
	private boolean failed;

	public void addFailure(Exception e) {
		failed = true;
		if (e instanceof SDPAPIException) {
			messages.put(((SDPAPIException) e).toJSON());
		} else {
			LOGGER.log(Level.SEVERE, "API failure", e);
			// Other exceptions are logged and shown only as a generic 4004 message.
			messages.put(new SDPAPIException(4004).toJSON());
		}
	}

	public void addMessageObject(MessageType type, int code, JSONObject message) {
		failed |= type == MessageType.FAILED;
		JSONObject json = new JSONObject().put("type", type.name().toLowerCase()).put("status_code", code);
		// Keys are copied after type and status_code, so a message key of the same name overrides
		// them.
		for (String key : message.keySet()) {
			json.put(key, message.get(key));
		}
		messages.put(json);
	}

	public void addAll(EntityMessages other) {
		failed |= other.failed;
		messages.putAll(other.messages);
	}

	public boolean isFailed() {
		return failed;
	}

	public JSONObject getStatusJSON() {
		JSONObject status = new JSONObject().put("status_code", failed ? 4000 : 2000).put("status", failed ? "failed" : "success");
		// With no messages the "messages" key is left out.
		return messages.length() > 0 ? status.put("messages", messages) : status;
	}
}
