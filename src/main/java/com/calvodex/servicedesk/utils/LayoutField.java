/*
 * Immutable holder of a layout field's value context, set once in the constructor.
 */
package com.calvodex.servicedesk.utils;

/**
 * A field placed in a template's layout, with the context (nested object of the record, e.g. "accountudf_fields"
 * for additional fields of accounts) its value is kept under; null context for the record's own fields.
 */
public class LayoutField {
	private final String context;

	public LayoutField(String context) {
		this.context = context;
	}

	public String getContext() {
		return context;
	}
}
