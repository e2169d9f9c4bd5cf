/*
 * Removes blocked addresses from the recipient values of a mail, using a lazily created shared
 * instance. Each address is checked with its own BlockedEmailAddress query, so a list of n
 * addresses costs n queries.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.json.JSONArray;

/**
 * User administration of the MSP layer: the e-mail addresses that are blocked from notifications.
 */
public class MSPUserAdminUtil
{
	private static MSPUserAdminUtil instance = null;

	public static synchronized MSPUserAdminUtil getInstance()
	{
		if (instance == null) {
			instance = new MSPUserAdminUtil();
		}
		return instance;
	}

	/**
	 * Drops the blocked addresses (BlockedEmailAddress) from each value of the map ("TO", "CC", "BCC"):
	 * a comma-separated address list is replaced by the remaining addresses, a JSONArray of
	 * {"email_id"} is filtered in place.
	 */
	public HashMap<String, Object> getNonBlockedEmailIdsOnly(HashMap<String, Object> mailAddress) throws Exception
	{
		for (Map.Entry<String, Object> entry : mailAddress.entrySet()) {
			if (entry.getValue() instanceof JSONArray) {
				JSONArray emailIds = (JSONArray) entry.getValue();
				// The loop runs backwards so that remove(i) only shifts entries already checked. A
				// forward loop would skip the entry after each removed one.
				for (int i = emailIds.length() - 1; i >= 0; i--) {
					// optString gives "" when an entry has no email_id, and "" is then looked up
					// like any other address.
					if (isBlocked(emailIds.getJSONObject(i).optString("email_id"))) {
						emailIds.remove(i);
					}
				}
			} else if (entry.getValue() != null) {
				StringJoiner allowed = new StringJoiner(",");
				// Each part is trimmed, and empty parts are dropped. For example, "a, ,b" with b
				// blocked becomes "a".
				for (String emailId : entry.getValue().toString().split(",")) {
					if (!emailId.trim().isEmpty() && !isBlocked(emailId.trim())) {
						allowed.add(emailId.trim());
					}
				}
				// Replacing a value through the entry does not change the HashMap's structure, so
				// it is allowed during the iteration.
				entry.setValue(allowed.toString());
			}
		}
		return mailAddress;
	}

	private boolean isBlocked(String emailId) throws Exception
	{
		// An address counts as blocked when at least one BlockedEmailAddress row matches the
		// criteria.
		return !DataAccessUtil.getInstance().get("BlockedEmailAddress", new Criteria(Column.getColumn("BlockedEmailAddress", "EMAILID"), emailId, QueryConstants.EQUAL, false)).isEmpty();
	}
}
