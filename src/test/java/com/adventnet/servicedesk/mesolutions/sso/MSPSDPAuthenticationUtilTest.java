package com.adventnet.servicedesk.mesolutions.sso;

import static org.junit.Assert.*;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.authentication.saml.action.MSPSamlActionTest;

import java.util.HashMap;

import org.junit.Test;

public class MSPSDPAuthenticationUtilTest
{
	static String link(String accountId) throws Exception
	{
		MSPSamlActionTest.sql("MERGE INTO AccountDefinition (ORG_ID, ORG_NAME) KEY (ORG_ID) VALUES (7201, 'Plugin Acme'), (7202, 'Plugin Globex')",
			"MERGE INTO AaaUser (USER_ID, FIRST_NAME) KEY (USER_ID) VALUES (7201, 'plugin tech')",
			"MERGE INTO TechnicianAccountMapping (USERID, ACCOUNTID) KEY (USERID, ACCOUNTID) VALUES (7201, 7202)");
		HashMap scope = new HashMap();
		scope.put("1", accountId);
		scope.put("userId", 7201L);
		MSPThreadLocal.set(scope);
		return new MSPSDPAuthenticationUtil().appendTicketToPluginURL("http://plugin.test/sso?x=1", "S7201");
	}

	@Test
	public void linkCarriesTheTicketAndTheAccountOfTheScope() throws Exception
	{
		String url = link("7201");
		assertTrue(url, url.matches("http://plugin\\.test/sso\\?x=1&ticket=[0-9a-f-]+&accountName=Plugin Acme"));
		String ticket = url.replaceAll(".*ticket=([^&]+).*", "$1");
		assertEquals("S7201", DBUtilities.getInstance().getResultObject("PluginTicket", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("PluginTicket", "TICKET"), ticket, 0), "SESSIONID"));
	}

	@Test
	public void allAccountsGiveTheUsersFirstAccount() throws Exception
	{
		assertTrue(link("0").endsWith("&accountName=Plugin Globex"));
	}
}
