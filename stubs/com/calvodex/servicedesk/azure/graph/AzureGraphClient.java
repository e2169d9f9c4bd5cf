// Stands in for the Microsoft Graph client that reads the users of an Azure AD domain: it reports no users
// but those an azure-users.json on the classpath lists by domain id (only the tests put one there); no Azure
// tenant is contacted.
package com.calvodex.servicedesk.azure.graph;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class AzureGraphClient
{
	/**
	 * The domain's users as Graph answers them (displayName, mail, userPrincipalName, ...).
	 */
	public static JSONArray getUsers(Long domainId) throws Exception
	{
		try (InputStream in = AzureGraphClient.class.getResourceAsStream("/azure-users.json")) {
			return in == null ? new JSONArray() : new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONArray(domainId.toString(), new JSONArray());
		}
	}
}
