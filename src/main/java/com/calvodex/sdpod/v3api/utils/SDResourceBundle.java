/*
 * Resolves a v3 API message key by building a fresh help desk bundle with a null Long and
 * returning its string.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * Texts of the API's messages: the help desk's message bundle (com.adventnet.servicedesk.utils.SDResourceBundle).
 */
public class SDResourceBundle {
	/**
	 * The text of the key; the key itself when the bundle does not hold it.
	 */
	public static String getI18nMsg(String key) {
		return new com.adventnet.servicedesk.utils.SDResourceBundle((Long) null).getString(key);
	}
}
