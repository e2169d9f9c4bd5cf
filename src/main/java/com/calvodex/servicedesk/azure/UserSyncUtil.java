/*
 * Imports chosen Azure AD users and creates or updates one synced user. azureOneTimeImport fetches
 * the domain's users through AzureGraphClient, keeps those whose user principal name is in the
 * given list, and hands each one to an SDPAzureADSyncUtil set up for the domain.
 * processUserDataAndInvokeAPI copies the mapped Azure fields into help-desk field names. It then
 * either builds new user, login, requester and contact rows in one DataObject or renames the
 * existing user with that login name, and can also attach the user to an account.
 */
package com.calvodex.servicedesk.azure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.azure.graph.AzureGraphClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Users of Azure AD domains: one-time import and the creation or update of a synced user.
 */
public class UserSyncUtil {

    /**
     * Created on the first getInstance call and shared after that.
     */
    private static UserSyncUtil userSyncUtil = null;

    public static UserSyncUtil getInstance() throws Exception {
        if (userSyncUtil == null) {
            userSyncUtil = new UserSyncUtil();
        }
        return userSyncUtil;
    }

    /**
     * Gives a new SDPAzureADSyncUtil on every call, so each import works on its own helper; a
     * subclass may return another one.
     */
    protected SDPAzureADSyncUtil getSDPAzureADSyncUtil() throws Exception {
        return new SDPAzureADSyncUtil();
    }

    /**
     * Imports the named users (comma-separated user principal names) of the domain once; answers the
     * fields of the imported users.
     */
    public JSONObject azureOneTimeImport(Long domainID, String userNames) throws Exception {
        SDPAzureADSyncUtil syncUtil = getSDPAzureADSyncUtil();
        syncUtil.domainID = domainID;
        List<String> names = Arrays.asList(userNames.toLowerCase().split("\\s*,\\s*"));
        JSONArray users = AzureGraphClient.getUsers(domainID);
        JSONArray imported = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            if (names.contains(users.getJSONObject(i).optString("userPrincipalName").toLowerCase())) {
                // Each matching user is passed with the helper's FIELD_MAP and every SDP field
                // name of that map, so all mapped fields are requested; the helper's answer map
                // becomes one JSON object of the result.
                imported.put(new JSONObject(syncUtil.processUserDataAndInvokeAPI(users.getJSONObject(i), SDPAzureADSyncUtil.FIELD_MAP, null, domainID, new ArrayList<String>(SDPAzureADSyncUtil.FIELD_MAP.values()))));
            }
        }
        return new JSONObject().put("status", "success").put("users", imported);
    }

    /**
     * Creates the Azure user as a requester, or renames the user of the same login name; with
     * isAccountUser the user becomes a requester of the account. Answers the user's fields (those of
     * userFieldsInSDP) and "userid".
     */
    public HashMap<String, String> processUserDataAndInvokeAPI(JSONObject userObject, HashMap<String, String> fieldMap, String domainName, Long domainInfoID, ArrayList<String> userFieldsInSDP, boolean isAccountUser, Long accountId) throws Exception {
        HashMap<String, String> userData = new HashMap<String, String>();
        for (Map.Entry<String, String> field : fieldMap.entrySet()) {
            // A field is copied only when userFieldsInSDP names its SDP field and the Azure object
            // holds the map key with a non-null value; an absent or null Azure property leaves the
            // field out of userData.
            if (userFieldsInSDP.contains(field.getValue()) && userObject.has(field.getKey()) && !userObject.isNull(field.getKey())) {
                userData.put(field.getValue(), userObject.getString(field.getKey()));
            }
        }
        String loginName = userData.get("login_name");
        // login_name is the key for finding an existing user, so a user without it is rejected
        // before anything is written.
        if (loginName == null) {
            throw new ServiceDeskException("Azure user without a user principal name");
        }
        // Without a mapped name, the login name also serves as the first name.
        String name = userData.getOrDefault("name", loginName);
        Long userId = ServiceDeskUtil.getInstance().getUserIdForLoginName(loginName);
        DataObject userDO = ResourcesUtil.getInstance().constructDataObject();
        Object userKey = userId;
        // New user: every row goes into userDO and is stored together by the add below. The rows
        // share the value that the AaaUser row holds in USER_ID (userKey).
        if (userId == null) {
            Row user = new Row("AaaUser");
            user.set("FIRST_NAME", name);
            userDO.addRow(user);
            userKey = user.get("USER_ID");
            Row login = new Row("AaaLogin");
            login.set("USER_ID", userKey);
            login.set("NAME", loginName);
            userDO.addRow(login);
            Row sdUser = new Row("SDUser");
            sdUser.set("USERID", userKey);
            userDO.addRow(sdUser);
            // Contact rows are built only when an email was mapped; the link row takes its
            // CONTACTINFO_ID from the new contact row.
            if (userData.containsKey("email_id")) {
                Row contact = new Row("AaaContactInfo");
                contact.set("EMAILID", userData.get("email_id"));
                userDO.addRow(contact);
                Row userContact = new Row("AaaUserContactInfo");
                userContact.set("USER_ID", userKey);
                userContact.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
                userDO.addRow(userContact);
            }
        } else {
            // Existing user: only FIRST_NAME is rewritten, at once and outside userDO; the stored
            // email and other fields stay as they are.
            UpdateQueryImpl rename = new UpdateQueryImpl("AaaUser");
            rename.setUpdateColumn("FIRST_NAME", name);
            rename.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
            ResourcesUtil.getInstance().update(rename);
        }
        // A mapping row is added for a new user, or for an existing user whose mapping update
        // changed no row. An existing user who is already mapped is moved by moveToAccount
        // instead. The order of the conditions makes moveToAccount run only for existing users.
        if (isAccountUser && accountId != null && (userId == null || moveToAccount(userId, accountId) == 0)) {
            Row accountMapping = new Row("RequesterAccountMapping");
            accountMapping.set("USERID", userKey);
            accountMapping.set("ACCOUNTID", accountId);
            userDO.addRow(accountMapping);
        }
        // For an existing user, userDO holds at most the account mapping row.
        ResourcesUtil.getInstance().add(userDO);
        // For a new user, the id is read back from the AaaUser row of userDO after add.
        userData.put("userid", String.valueOf(userId != null ? userId : userDO.getFirstRow("AaaUser").get("USER_ID")));
        return userData;
    }

    /**
     * Points every RequesterAccountMapping row of the user at the account and answers the number
     * of rows changed; 0 means the user had no mapping yet.
     */
    private int moveToAccount(Long userId, Long accountId) throws Exception {
        UpdateQueryImpl move = new UpdateQueryImpl("RequesterAccountMapping");
        move.setUpdateColumn("ACCOUNTID", accountId);
        move.setCriteria(new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, QueryConstants.EQUAL));
        return ResourcesUtil.getInstance().update(move);
    }
}
