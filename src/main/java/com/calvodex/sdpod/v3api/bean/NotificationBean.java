/*
 * Typed access to a notification's JSON: the to, cc and bcc address arrays and the type string.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

/**
 * Bean of a notification (e-mail): "to", "cc", "bcc" arrays of {"email_id"} and its "type".
 */
public class NotificationBean extends EntityBeanObject {
	public JSONArray getEmailTO() {
		// optJSONArray gives null when the key is missing or does not hold an array; the cc and
		// bcc getters behave the same way.
		return optJSONArray("to");
	}

	public void setEmailTO(JSONArray to) {
		put("to", to);
	}

	public JSONArray getEmailCC() {
		return optJSONArray("cc");
	}

	public void setEmailCC(JSONArray cc) {
		put("cc", cc);
	}

	public JSONArray getEmailBCC() {
		return optJSONArray("bcc");
	}

	public String getNotificationType() {
		return isNull("type") ? null : getString("type");
	}
}
