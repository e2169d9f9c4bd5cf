/*
 * Checks a V2 API form before it runs and records any failure in the form's own output JSON, so
 * callers only need the boolean to stop; the lazily created, synchronized singleton keeps no
 * state.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import org.json.JSONObject;

/**
 * Checks of a V2 API call before it runs.
 */
public class SDPAPIValidations
{
	private static SDPAPIValidations instance = null;

	public static synchronized SDPAPIValidations getInstance()
	{
		if (instance == null) {
			instance = new SDPAPIValidations();
		}
		return instance;
	}

	/**
	 * A call needs an entity and an id, and an update needs its input; otherwise the form's output
	 * gets a failed response_status and false is returned.
	 */
	public boolean invokeAPIInputValidation(SDPAPIForm apiForm) throws Exception
	{
		boolean valid = apiForm.getEntity() != null && apiForm.getEntityID() != null;
		// Only the update operation, matched ignoring case, needs input; optJSONObject(0) is null
		// both for an empty array and for a first element that is not an object.
		if (valid && "update".equalsIgnoreCase(apiForm.getOperationName())) {
			valid = apiForm.getEntityInputArray() != null && apiForm.getEntityInputArray().optJSONObject(0) != null;
		}
		if (!valid) {
			apiForm.getOutputJson().put("response_status", new JSONObject().put("status", "failed").put("message", "Entity, id or input missing"));
		}
		return valid;
	}
}
