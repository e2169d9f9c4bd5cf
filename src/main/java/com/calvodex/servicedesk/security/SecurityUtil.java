/*
 * Makes one random nonce per HTTP request for the page's content security policy and caches it as
 * a request attribute, so repeated calls within that request agree.
 */
package com.calvodex.servicedesk.security;

import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

/**
 * The content security policy of the pages: inline scripts carry the nonce of the request they are
 * written for.
 */
public class SecurityUtil
{
	private static final String NONCE_ATTRIBUTE = "CSP_NONCE";

	private static final SecureRandom RANDOM = new SecureRandom();

	private static SecurityUtil instance = null;

	public static synchronized SecurityUtil getInstance()
	{
		if (instance == null) {
			instance = new SecurityUtil();
		}
		return instance;
	}

	/**
	 * The nonce of this request: made at the first call and kept in a request attribute, so every script
	 * of one page carries the same value.
	 */
	public String getCSPNonce(HttpServletRequest request)
	{
		String nonce = (String) request.getAttribute(NONCE_ATTRIBUTE);
		if (nonce == null) {
			// Sixteen random bytes Base64-encode to 24 characters ending in "==", made only when
			// the request has no nonce yet.
			byte[] bytes = new byte[16];
			RANDOM.nextBytes(bytes);
			nonce = Base64.getEncoder().encodeToString(bytes);
			request.setAttribute(NONCE_ATTRIBUTE, nonce);
		}
		return nonce;
	}
}
