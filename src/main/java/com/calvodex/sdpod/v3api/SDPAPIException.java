/*
 * Carries a numeric status code and an optional field name, with a message looked up in the
 * ApplicationResources bundle, and turns them into a failed-status JSON.
 */
package com.calvodex.sdpod.v3api;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 * A failure of a v3 API request with its status code (4001 invalid value, 4002 not authorised, 4004 internal
 * error, 4007 not found or not allowed, 4008 not unique, 4012 mandatory value missing, 4020 wrong HTTP operation)
 * and the field it concerns.
 */
public class SDPAPIException extends Exception {
	private final int code;
	private final String field;

	public SDPAPIException(int code) {
		this(null, code, null);
	}

	public SDPAPIException(int code, String field) {
		this(null, code, field);
	}

	public SDPAPIException(String message, int code, String field) {
		this(message, null, code, field);
	}

	public SDPAPIException(String messageKey, String messageArg, int code, String field) {
		super(getText(messageKey, messageArg));
		this.code = code;
		this.field = field;
	}

	private static String getText(String key, String arg) {
		// The one- and two-argument constructors pass no key, so their message is null and toJSON
		// leaves out "message".
		if (key == null) {
			return null;
		}
		try {
			// The key's text is formatted with the single argument as {0}. A missing key or a
			// missing bundle yields the key itself, so plain text such as "Unknown entity" passed
			// as a message comes through unchanged.
			return MessageFormat.format(ResourceBundle.getBundle("ApplicationResources").getString(key), arg);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public JSONObject toJSON() {
		// putOpt skips null values: new SDPAPIException(4001) gives
		// {"status_code":4001,"type":"failed"}.
		return new JSONObject().put("status_code", code).put("type", "failed").putOpt("field", field).putOpt("message", getMessage());
	}
}
