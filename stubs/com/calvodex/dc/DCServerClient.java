// Stands in for the endpoint-management ("DC") server, which can't be had: it reports no customers but
// those a dc-customers.json on the classpath lists (only the tests put one there); nothing else is done.
package com.calvodex.dc;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

public class DCServerClient
{
	/**
	 * The DC server's customers: [{"id", "name"}].
	 */
	public static JSONArray getCustomers() throws Exception
	{
		try (InputStream in = DCServerClient.class.getResourceAsStream("/dc-customers.json")) {
			return in == null ? new JSONArray() : new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
