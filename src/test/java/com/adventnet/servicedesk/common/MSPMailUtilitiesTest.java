/*
 * Checks per-account outgoing mail: which server and address an account uses, validity flags, TLS,
 * port details, connectivity, and a cache whose keys carry the account. data starts an in-process
 * GreenMail SMTP server and points port row 1 of global server 6200 at it. It also gives account
 * 6201 its own server 6201 on a port with no listener, while accounts 6202 and 6203 have none. in
 * runs a task with key "1" set to an account, so methods reading the account from the thread see
 * it. stop shuts the server down after the class.
 */
package com.adventnet.servicedesk.common;

import static com.calvodex.sdpod.v3api.V3APITestUtil.query;
import static com.calvodex.sdpod.v3api.V3APITestUtil.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class MSPMailUtilitiesTest
{
	static GreenMail smtp;

	static MSPMailUtilities util = MSPMailUtilities.getInstance();

	/**
	 * Binds an ephemeral port and closes it at once, so the returned number usually has no
	 * listener and connecting to it fails.
	 */
	static int closedPort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void data() throws Exception
	{
		// A dynamic port avoids clashing with anything already bound.
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		// the global SMTP server is the in-process one; account 6201 has its own server on a closed port
		sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (6201, 'Mail Own Server'), (6202, 'Mail No Server'), (6203, 'Mail Ports')");
		// Global port row 1 is rewritten to GreenMail's port, so sending through server 6200
		// reaches it.
		query("UPDATE MailPortDetails SET PORT = ? WHERE PORTID = 1", smtp.getSmtp().getPort());
		// TLSENABLED stays null here, which the TLS assertions below rely on.
		query("INSERT INTO MailPortDetails (PORTID, PORT, EMAILTYPE, AUTHTYPEID, TLSENABLED, ACCOUNTID) VALUES (6202, ?, 'smtp', 1, NULL, 6201)", closedPort());
		sql("INSERT INTO OutgoingMailServer (SERVERID, SERVERNAME, PORTID) VALUES (6200, 'localhost', 1), (6201, 'localhost', 6202)",
			"INSERT INTO OutgoingMailAliases (SERVERID, EMAILADDRESS, SENDERNAME) VALUES (6200, 'desk@msp.test', 'MSP Desk'), (6201, 'desk@own.test', 'Own Desk')",
			"INSERT INTO OutgoingMailAccountMapping (SERVERID, ACCOUNTID) VALUES (6201, 6201)");
	}

	@AfterClass
	public static void stop()
	{
		smtp.stop();
	}

	/**
	 * Builds a scope map with key "1" set to the account and runs the task inside it through
	 * MSPThreadLocalScope.run.
	 */
	static <T> T in(String account, MSPThreadLocalScope.MSPScopedTask<T> task)
	{
		HashMap scope = new HashMap();
		scope.put("1", account);
		return MSPThreadLocalScope.run(scope, task);
	}

	@Test
	public void accountWithoutOwnServerFallsBackToTheGlobalOne() throws Exception
	{
		assertEquals("javamail", util.getAccBasedSelectedOutgoingServer(6202L));
		// 6202 has no server mapping and gets the global alias; 6201 gets the alias of its own
		// server.
		assertEquals("desk@msp.test", in("6202", () -> util.getOutgoingEmailAddress()).getString("emailAddress"));
		assertEquals("desk@own.test", in("6201", () -> util.getOutgoingEmailAddress()).getString("emailAddress"));
		assertEquals(6201L, util.getEnabledOutgoingJavaMailServer(6201L).getFirstValue("OutgoingMailServer", "SERVERID"));
		// Marking 6202 valid writes to global server 6200, since 6202 has no server of its own.
		// Marking 6201 invalid leaves it unconfigured.
		util.updateOutgoingValidConfigStatus(true, 6202L);
		util.updateOutgoingValidConfigStatus(false, 6201L);
		assertTrue(util.isOutgoingServerValidConfig("javamail", 6202L));
		assertTrue(util.isOutgoingMailConfigured(6202L));
		assertFalse(util.isOutgoingMailConfigured(6201L));
		assertEquals(true, sql("SELECT IS_VALID_CONFIGURATION FROM OutgoingMailServer WHERE SERVERID = 6200"));
		// the account's smtp row names no TLS: the global row's answers
		assertEquals(Boolean.FALSE, in("6201", () -> util.getTLS("smtp", MailAuthType.BASIC, "javamail")));
		assertEquals(Boolean.TRUE, in("6201", () -> util.getTLS("smtp", MailAuthType.OAUTH, "javamail")));
	}

	@Test
	public void connectivityCheckReachesTheSMTPServerOrSaysWhy() throws Exception
	{
		// 6202 goes through the global server to GreenMail and succeeds, marking 6200 valid.
		// 6201's own server points at the closed port, so the check fails with the connection
		// message and marks 6201 invalid.
		JSONObject ok = util.checkOutgoingConnectivity(new MockHttpServletRequest(), 6202L);
		assertEquals("success", ok.getString("type"));
		assertEquals(true, sql("SELECT IS_VALID_CONFIGURATION FROM OutgoingMailServer WHERE SERVERID = 6200"));
		JSONObject failed = util.checkOutgoingConnectivity(new MockHttpServletRequest(), 6201L);
		assertEquals("failure", failed.getString("type"));
		assertTrue(failed.getString("message"), failed.getString("message").contains("Couldn't connect to host"));
		assertEquals(false, sql("SELECT IS_VALID_CONFIGURATION FROM OutgoingMailServer WHERE SERVERID = 6201"));
	}

	@Test
	public void portDetailsAreStoredPerAccountAndNamesCarryTheAccount() throws Exception
	{
		// A second call for the same account, protocol and auth type returns the first port id:
		// the row is updated to 2527 rather than a new one added.
		Long portId = in("6203", () -> util.applyPortDetails("smtp", 2526L, "true", MailAuthType.BASIC));
		assertEquals(portId, in("6203", () -> util.applyPortDetails("smtp", 2527L, "false", MailAuthType.BASIC)));
		assertEquals(6203L, query("SELECT ACCOUNTID FROM MailPortDetails WHERE PORTID = ?", portId));
		JSONObject ports = in("6203", () -> util.getMailPortDetailsJson(null));
		assertEquals(2527, ports.getJSONObject("basic").getJSONObject("smtp").getInt("port"));
		// The account set only smtp, yet smtps still reads 465. Outside any account, smtp shows
		// the global GreenMail port.
		assertEquals(465, ports.getJSONObject("basic").getJSONObject("smtps").getInt("port"));
		assertEquals(smtp.getSmtp().getPort(), util.getMailPortDetailsJson(null).getJSONObject("basic").getJSONObject("smtp").getInt("port"));
		// Names built inside an account scope get the _ACC_ suffix with the account id; scope "0"
		// gets none.
		assertEquals("OUTGOING_smtp_basic_ACC_6203", in("6203", () -> util.getCustomTrustStoreModuleName("OUTGOING", "smtp", MailAuthType.BASIC)));
		assertEquals("OUTGOING_smtp_basic", in("0", () -> util.getCustomTrustStoreModuleName("OUTGOING", "smtp", MailAuthType.BASIC)));
		// Cache keys carry the account: names stored in 6203 are hidden from scope "0" and
		// reachable outside any scope as names_6203.
		in("6203", () -> { util.addToCache("names", "of 6203", Arrays.asList("MailPortDetails")); return null; });
		assertEquals("of 6203", in("6203", () -> util.getFromCache("names", Arrays.asList("MailPortDetails"))));
		assertNull(in("0", () -> util.getFromCache("names", Arrays.asList("MailPortDetails"))));
		assertEquals("of 6203", util.getFromCache("names_6203", Arrays.asList("MailPortDetails")));
	}

	@Test
	public void cachedEntryIsDroppedWhenItsTableChanges() throws Exception
	{
		// Outside any account scope the key is used as given. The entry is tied to GlobalConfig,
		// and setSMTPAuthentication is expected to drop it.
		util.addToCache("entry", "value", Arrays.asList("GlobalConfig"));
		assertEquals("value", util.getFromCache("entry", Arrays.asList("GlobalConfig")));
		util.setSMTPAuthentication(true, 6203L);
		assertNull(util.getFromCache("entry", Arrays.asList("GlobalConfig")));
	}
}
