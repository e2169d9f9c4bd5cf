/*
 * Immutable pair of a field's old and new value; either may be null.
 */
package com.calvodex.sdpod.v3api;

/**
 * The change of one field between the stored bean and the new one.
 */
public class FieldDiff {
	public final Object oldValue;
	public final Object newValue;

	public FieldDiff(Object oldValue, Object newValue) {
		this.oldValue = oldValue;
		this.newValue = newValue;
	}
}
