/*
 * Turns a plain map into a request that the help-desk code can read, for calls made without an
 * HTTP request. A dynamic proxy answers the parameter and attribute methods of HttpServletRequest
 * from two maps, and the proxy is wrapped in SDRequestWrapper.
 */
package com.calvodex.servicedesk.framework.util;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Requests built from forms and maps for in-process calls.
 */
public class SDFormUtil
{
	private static SDFormUtil instance = null;

	public static synchronized SDFormUtil getInstance()
	{
		if (instance == null) {
			instance = new SDFormUtil();
		}
		return instance;
	}

	/**
	 * A request whose parameters are the map's entries (values as text) and whose attributes start
	 * empty; the flag is not used.
	 */
	public SDRequestWrapper loadMapToRequestWrapper(Map map, boolean flag)
	{
		Map<String, String[]> parameters = new HashMap<String, String[]>();
		// Each entry becomes a one-value parameter through String.valueOf, so a null value turns
		// into the text "null"; keys are taken through toString.
		map.forEach((key, value) -> parameters.put(key.toString(), new String[] {String.valueOf(value)}));
		Map<String, Object> attributes = new HashMap<String, Object>();
		// Both maps belong to this proxy alone, and each call builds fresh ones, so attributes set
		// on one such request are not seen by another.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getParameter":
					return parameters.containsKey(args[0]) ? parameters.get(args[0])[0] : null;
				case "getParameterValues":
					return parameters.get(args[0]);
				case "getParameterMap":
					return Collections.unmodifiableMap(parameters);
				case "getParameterNames":
					return Collections.enumeration(parameters.keySet());
				case "getAttribute":
					return attributes.get(args[0]);
				case "setAttribute":
					return attributes.put((String) args[0], args[1]);
				case "removeAttribute":
					return attributes.remove(args[0]);
				case "getAttributeNames":
					return Collections.enumeration(attributes.keySet());
				default:
					// Every other method answers a default. Primitive boolean, int and long
					// results need a non-null value, since a proxy that returns null for a
					// primitive result throws NullPointerException.
					return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? 0 : method.getReturnType() == long.class ? 0L : null;
			}
		});
		return new SDRequestWrapper(request);
	}
}
