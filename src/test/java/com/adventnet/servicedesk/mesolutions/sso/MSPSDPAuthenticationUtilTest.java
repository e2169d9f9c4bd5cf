/*
 * Tests appendTicketToPluginURL. It appends a ticket, stored in PluginTicket against the session
 * id, and the URL-encoded name of the account in scope, which comes from the "1" entry of
 * MSPThreadLocal.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import static com.calvodex.sdpod.v3api.V3APITestUtil.sql;
import static com.calvodex.sdpod.v3api.V3APITestUtil.query;
import static org.junit.Assert.*;

import com.adventnet.servicedesk.utils.MSPThreadLocal;
import java.util.HashMap;
import org.junit.Test;

public class MSPSDPAuthenticationUtilTest
{
	static String link(String accountId) throws Exception
	{
		// MERGE keeps the setup repeatable, since link runs once for each assertion.
		sql("MERGE INTO AccountDefinition (ORG_ID, ORG_NAME) KEY (ORG_ID) VALUES (7201, 'Plugin Acme'), (7202, 'Plugin Globex'), (7203, 'Plugin A&B')",
			"MERGE INTO AaaUser (USER_ID, FIRST_NAME) KEY (USER_ID) VALUES (7201, 'plugin tech')",
			"MERGE INTO TechnicianAccountMapping KEY (USERID, ACCOUNTID) VALUES (7201, 7202)");
		MSPThreadLocal.set(new HashMap(java.util.Map.of("1", accountId, "userId", 7201L)));
		return new MSPSDPAuthenticationUtil().appendTicketToPluginURL("http://plugin.test/sso?x=1", "S7201");
	}

	@Test
	public void linkCarriesTheTicketAndTheAccountOfTheScope() throws Exception
	{
		String url = link("7201");
		assertTrue(url, url.matches("http://plugin\\.test/sso\\?x=1&ticket=[0-9a-f-]+&accountName=Plugin\\+Acme"));
		assertEquals("S7201", query("SELECT SESSIONID FROM PluginTicket WHERE TICKET = ?", url.replaceAll(".*ticket=([^&]+).*", "$1")));
		// With "0" as the scope, the name is expected to come from the account mapped to the user,
		// 7202.
		assertTrue("all accounts: the user's first", link("0").endsWith("&accountName=Plugin+Globex"));
		// The ampersand is percent-encoded and spaces become plus signs.
		assertTrue(link("7203").endsWith("&accountName=Plugin+A%26B"));
	}
}
