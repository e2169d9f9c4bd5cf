/*
 * Two-way map between numeric foreign-key rule codes and their names, 1 for "cascade" and 2 for
 * "set_null", so either side can be looked up from the other.
 */
package com.calvodex.servicedesk.additionalfields;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * Codes of additional fields: the rule of a reference field's foreign key when the referred row goes.
 */
public class AdditionalFieldConstants {
	public static final BidiMap<Integer, String> FK_CONSTRAINTS = new DualHashBidiMap<Integer, String>();

	static {
		FK_CONSTRAINTS.put(1, "cascade");
		FK_CONSTRAINTS.put(2, "set_null");
	}
}
