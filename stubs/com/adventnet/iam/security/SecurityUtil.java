// Stands in for the maker's web security framework (com.adventnet.iam.security): only the hand-over of
// the request being served to code that has no request parameter. The list-view servlet sets it.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil
{
	private static final ThreadLocal<HttpServletRequest> CURRENT = new ThreadLocal<HttpServletRequest>();

	public static HttpServletRequest getCurrentRequest()
	{
		return CURRENT.get();
	}

	public static void setCurrentRequest(HttpServletRequest request)
	{
		if (request == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(request);
		}
	}
}
