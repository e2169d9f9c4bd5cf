package com.calvodex.sdpod.v3api.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the API's messages from the message bundle (ApplicationResources.properties).
 */
public class SDResourceBundle {
	/**
	 * The text of the key; the key itself when the bundle does not hold it.
	 */
	public static String getI18nMsg(String key) {
		try {
			return ResourceBundle.getBundle("ApplicationResources").getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
