// Stands in for the Microsoft Graph client that reads the users of an Azure AD domain: the users are
// held in memory per domain (added with addUser); no Azure tenant is contacted.
package com.calvodex.servicedesk.azure.graph;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AzureGraphClient
{
	private static final Map<Long, JSONArray> USERS = new HashMap<Long, JSONArray>();

	/**
	 * The domain's users as Graph answers them (displayName, mail, userPrincipalName, ...).
	 */
	public static synchronized JSONArray getUsers(Long domainId)
	{
		return new JSONArray(USERS.getOrDefault(domainId, new JSONArray()).toString());
	}

	public static synchronized void addUser(Long domainId, JSONObject user)
	{
		USERS.computeIfAbsent(domainId, d -> new JSONArray()).put(user);
	}
}
