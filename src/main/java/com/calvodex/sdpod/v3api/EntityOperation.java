/*
 * V3APIServlet maps any HTTP method other than POST, PUT or DELETE to GET.
 */
package com.calvodex.sdpod.v3api;

/**
 * The operation of a v3 API request: HTTP GET, POST, PUT and DELETE.
 */
public enum EntityOperation {
	GET, ADD, UPDATE, DELETE
}
