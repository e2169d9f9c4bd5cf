/*
 * Wraps a response; the key/value constructor builds a fresh response named by the key and sets
 * the value as its result.
 */
package com.calvodex.sdpod.v3api;

/**
 * The result of a handler operation.
 */
public class APIResult {
	public EntityOrRelationshipResponse er;

	public APIResult(EntityOrRelationshipResponse er) {
		this.er = er;
	}

	/**
	 * A result holding the value under the key.
	 */
	public APIResult(String key, Object value) {
		this(new EntityOrRelationshipResponse(key));
		er.setResult(value);
	}
}
