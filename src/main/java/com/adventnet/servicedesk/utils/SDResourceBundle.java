/*
 * Both constructors ignore their argument, and every instance loads ApplicationResources in the
 * JVM default locale when it is created. A missing key comes back unchanged, and the formatting
 * overload then runs MessageFormat on it, so a missing key "Saved {0}" with argument "x" gives
 * "Saved x".
 */
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The message bundle (ApplicationResources.properties); a key the bundle does not hold is returned as
 * it is.
 */
public class SDResourceBundle
{
	private ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources");

	/**
	 * The bundle of a user. Users have no language setting, so all read the same bundle.
	 */
	public SDResourceBundle(Long userId)
	{
	}

	public String getString(String key)
	{
		try {
			return bundle.getString(key);
		}
		catch (MissingResourceException e) {
			return key;
		}
	}

	public String getString(String key, Object[] args)
	{
		return MessageFormat.format(getString(key), args);
	}

	/**
	 * The bundle of a request's user; all read the same bundle.
	 */
	public SDResourceBundle(javax.servlet.http.HttpServletRequest request)
	{
	}
}
