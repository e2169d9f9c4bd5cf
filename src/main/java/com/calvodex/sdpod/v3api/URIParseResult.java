/*
 * Splits a v3 API path into entity, id, parent (for a sub-entity) and a trailing operation name,
 * rejecting unknown entities and extra segments with code 4007.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * The parts of a v3 API path: {plural}[/{id}][/{sub-entity plural}[/{id}]][/{operation name}].
 */
public class URIParseResult {
	public Entity entity;
	public Long entityId;
	public String operationName = "";
	public NavigationInfo navigationInfo;

	public URIParseResult(String path) throws SDPAPIException {
		// Leading and trailing slashes are trimmed, and a run of slashes acts as one separator.
		String[] parts = path == null ? new String[0] : path.replaceAll("^/+|/+$", "").split("/+");
		int i = 0;
		entity = parts.length > 0 ? Entity.getByPlural(parts[i++]) : null;
		if (entity == null) {
			throw new SDPAPIException("Unknown entity", 4007, null);
		}
		// A non-numeric second segment is taken as the operation name, as in /parents/close.
		if (i < parts.length && parts[i].matches("\\d+")) {
			entityId = Long.valueOf(parts[i++]);
			Entity child = i < parts.length ? Entity.getByPlural(parts[i]) : null;
			// The identity comparison holds because Entity keeps one cached instance per name.
			// Example: /parents/7/children/9/close, where the parent of children is parents, gives
			// entity children, id 9, parent (parents, 7) and operation close.
			if (child != null && child.getParent() == entity) {
				navigationInfo = new NavigationInfo(entity, entityId);
				entity = child;
				// ++i always skips the child's plural; when no numeric id follows it, entityId
				// becomes null and the next segment becomes the operation name.
				entityId = ++i < parts.length && parts[i].matches("\\d+") ? Long.valueOf(parts[i++]) : null;
			}
		}
		if (i < parts.length) {
			operationName = parts[i++];
		}
		if (i < parts.length) {
			throw new SDPAPIException("Unknown URL", 4007, null);
		}
	}
}
