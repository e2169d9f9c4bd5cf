/*
 * Constant names must match operation names, since UDFFieldHandler converts with valueOf.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * What happened to a record: added, updated or deleted.
 */
public enum EventType {
	ADD, UPDATE, DELETE
}
