/*
 * The lowercased name is written as a message's "type".
 */
package com.calvodex.sdpod.v3api.message;

/**
 * The type of a message in a response status.
 */
public enum MessageType {
	INFO, FAILED
}
