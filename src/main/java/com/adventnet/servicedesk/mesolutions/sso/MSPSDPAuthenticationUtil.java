/*
 * Adds the user's account name as a query parameter to plugin URLs after the superclass appends
 * the ticket, taking the account id from key "1" of the thread-local map and looking up its name
 * inside a scope bound to that account.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MSPSDPAuthenticationUtil extends SDPAuthenticationUtil {

	public static final String ACCOUNT_NAME = "accountName";

	@Override
	public String appendTicketToPluginURL(String finalURL, String sessionID) {

		finalURL = super.appendTicketToPluginURL(finalURL, sessionID);
		StringBuffer stf = new StringBuffer(finalURL);
		try {
			HashMap map = MSPThreadLocal.get();
			String oldAccountId = (String) map.get("1");
			// For current account as all accounts
			if (oldAccountId.equals("0")) {
				Map accountsMap = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
				Iterator accountIter = accountsMap.keySet().iterator();
				if (accountIter.hasNext()) {
					oldAccountId = "" + accountIter.next();
				}
			}

			String finalAccountId = oldAccountId;
			// The copy keeps the other thread-local entries, and key "1" is replaced only while
			// the name lookup runs.
			HashMap scopeMap = new HashMap<>(map);
			scopeMap.put("1", finalAccountId);
			String accountName = MSPThreadLocalScope.run(scopeMap,
					(() -> AccountUtil.getInstance().getAccountName(Long.parseLong(finalAccountId))));

			stf.append("&" + ACCOUNT_NAME + "=");
			stf.append(URLEncoder.encode(accountName, "UTF-8"));
		} catch (Exception e) {
			// Any failure is printed and the URL built up to that point is returned.
			e.printStackTrace();
		}

		return stf.toString();
	}
}
