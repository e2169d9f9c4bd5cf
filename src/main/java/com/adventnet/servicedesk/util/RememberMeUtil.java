/*
 * Reads a cookie's value by exact, case-sensitive name; the first matching cookie wins, and null
 * comes back when the request has no cookies or none matches.
 */
package com.adventnet.servicedesk.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Values the browser remembers for the user in cookies.
 */
public class RememberMeUtil {

    public String getCookieValue(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
