/*
 * Holds the list_info object as given, without checking its keys; getListInfo returns that same
 * object.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The "list_info" of a request: search_criteria ({field, value} or an array of them), row_count, start_index.
 */
public class ListInfo {
	private final JSONObject listInfo;

	public ListInfo(JSONObject listInfo) {
		this.listInfo = listInfo;
	}

	public JSONObject getListInfo() {
		return listInfo;
	}
}
