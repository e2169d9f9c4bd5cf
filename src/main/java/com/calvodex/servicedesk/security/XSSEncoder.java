/*
 * Escapes the five HTML-significant characters one at a time; the singleton keeps no state, so one
 * instance serves all callers.
 */
package com.calvodex.servicedesk.security;

/**
 * Encodes text for output in HTML, so that data shown in a page cannot add markup or scripts.
 */
public class XSSEncoder
{
	private static XSSEncoder instance = null;

	public static synchronized XSSEncoder getInstance()
	{
		if (instance == null) {
			instance = new XSSEncoder();
		}
		return instance;
	}

	/**
	 * Replaces the characters that HTML treats as markup (&amp; &lt; &gt; &quot; &#39;) by their entities.
	 * Null stays null.
	 */
	public String encodeHTML(String value)
	{
		if (value == null) {
			return null;
		}
		StringBuilder encoded = new StringBuilder(value.length());
		// Each character is handled once, so an existing entity is encoded again: "&lt;" becomes
		// "&amp;lt;", and "a<b 'c'" becomes "a&lt;b &#39;c&#39;".
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': encoded.append("&amp;"); break;
				case '<': encoded.append("&lt;"); break;
				case '>': encoded.append("&gt;"); break;
				case '"': encoded.append("&quot;"); break;
				case '\'': encoded.append("&#39;"); break;
				default: encoded.append(c);
			}
		}
		return encoded.toString();
	}
}
