/*
 * Syncs the users of one Azure AD domain: initialize stores the domain id, fetches the users
 * through AzureGraphClient and hands each one, with FIELD_MAP and the target field names, to
 * UserSyncUtil, which creates or updates the user.
 */
package com.calvodex.servicedesk.azure;

import com.calvodex.servicedesk.azure.graph.AzureGraphClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sync of an Azure AD domain: each user the directory holds is created or updated as a requester.
 */
public class SDPAzureADSyncUtil {

    private static final Logger LOGGER = Logger.getLogger(SDPAzureADSyncUtil.class.getName());

    // Azure AD attribute -> user field
    static final HashMap<String, String> FIELD_MAP = new HashMap<String, String>();
    static {
        // Keys are Azure AD user attributes and values the user fields they fill; e.g.
        // userPrincipalName fills login_name.
        FIELD_MAP.put("displayName", "name");
        FIELD_MAP.put("mail", "email_id");
        FIELD_MAP.put("userPrincipalName", "login_name");
    }

    protected Long domainID = null;

    public void initialize(String domainName, Long domainID, Boolean isFullSync) throws Exception {
        this.domainID = domainID;
        JSONArray users = AzureGraphClient.getUsers(domainID);
        LOGGER.info("Azure AD sync of " + domainName + ": " + users.length() + " users");
        for (int i = 0; i < users.length(); i++) {
            // Each user gets a new list of the three target names, in HashMap value order; an
            // exception for one user ends the loop for those after it.
            processUserDataAndInvokeAPI(users.getJSONObject(i), FIELD_MAP, domainName, domainID, new ArrayList<String>(FIELD_MAP.values()));
        }
    }

    protected HashMap<String, String> processUserDataAndInvokeAPI(JSONObject userObject, HashMap<String, String> fieldMap, String domainName, Long domainInfoID, ArrayList<String> userFieldsInSDP) throws Exception {
        // Hands every user to UserSyncUtil with false and null as the last two arguments;
        // initialize does not use the returned map.
        return UserSyncUtil.getInstance().processUserDataAndInvokeAPI(userObject, fieldMap, domainName, domainInfoID, userFieldsInSDP, false, null);
    }
}
