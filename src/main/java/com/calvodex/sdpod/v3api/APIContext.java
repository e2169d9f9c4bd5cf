/*
 * Keeps the current v3 API request and its parsed path per thread; only classes in this package
 * can set or clear them, and getLoggedInUserId prefers the request's user.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The v3 API request and parsed URL of the current thread.
 */
public class APIContext {
	private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<APIRequest>();
	private static final ThreadLocal<URIParseResult> URI = new ThreadLocal<URIParseResult>();

	public static APIRequest getAPIRequest() {
		return REQUEST.get();
	}

	public static URIParseResult getURIContext() {
		return URI.get();
	}

	public static Long getLoggedInUserId() {
		APIRequest request = REQUEST.get();
		// Falls back to ServiceDeskUtil's user when this thread has no request set or the request
		// has no userId.
		return request != null && request.userId != null ? request.userId : ServiceDeskUtil.getInstance().getUserId();
	}

	static void set(APIRequest request, URIParseResult uri) {
		REQUEST.set(request);
		URI.set(uri);
	}

	/**
	 * Uses remove rather than set(null), so a pooled thread carries nothing into its next request.
	 */
	static void clear() {
		REQUEST.remove();
		URI.remove();
	}
}
