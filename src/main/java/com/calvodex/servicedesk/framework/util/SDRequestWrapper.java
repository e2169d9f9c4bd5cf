/*
 * Passes every call to the request it wraps; SDFormUtil wraps its map-backed proxy in it and
 * ProjectAction wraps the live request.
 */
package com.calvodex.servicedesk.framework.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request as the help-desk's own code reads it: parameters and attributes of the wrapped request.
 */
public class SDRequestWrapper extends HttpServletRequestWrapper {

    public SDRequestWrapper(HttpServletRequest request) {
        super(request);
    }
}
