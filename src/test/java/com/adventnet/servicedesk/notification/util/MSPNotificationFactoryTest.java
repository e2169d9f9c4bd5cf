/*
 * Tests MSPNotificationFactory against a GreenMail SMTP server. Notifications take account
 * variables from the related contract's account and go out through the outgoing server of the
 * recipient's account. Unapproved users and blocked addresses get nothing, and a failed send
 * becomes a ServiceDeskException. Account 9801 sends through GreenMail. Account 9802 sends through
 * a port that was released right after being opened, so mail for its user cannot be delivered.
 */
package com.adventnet.servicedesk.notification.util;

import static com.calvodex.sdpod.v3api.V3APITestUtil.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.Statement;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

public class MSPNotificationFactoryTest
{
	static GreenMail smtp;

	@BeforeClass
	public static void makeData() throws Exception
	{
		// A dynamic port avoids clashing with a fixed test port; it is read back when the mail
		// port rows are inserted.
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		int closedPort;
		// Binding port 0 gets a free port from the system, and closing the socket leaves nothing
		// listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.execute("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, DESCRIPTION) VALUES (9801, 'Acme <Co>', 'Tools'), (9802, 'Beta', NULL)");
			// The ports go in as bind parameters because both are only known at run time.
			query("INSERT INTO MailPortDetails (PORTID, PORT, EMAILTYPE, AUTHTYPEID, ACCOUNTID) VALUES (9801, ?, 'smtp', 1, 9801), (9802, ?, 'smtp', 1, 9802)", smtp.getSmtp().getPort(), closedPort);
			st.execute("INSERT INTO OutgoingMailServer (SERVERID, SERVERNAME, PORTID) VALUES (9801, 'localhost', 9801), (9802, 'localhost', 9802)");
			st.execute("INSERT INTO OutgoingMailAliases (SERVERID, EMAILADDRESS, SENDERNAME) VALUES (9801, 'desk@acme.test', 'Acme Desk'), (9802, 'desk@beta.test', 'Beta Desk')");
			st.execute("INSERT INTO OutgoingMailAccountMapping (SERVERID, ACCOUNTID) VALUES (9801, 9801), (9802, 9802)");
			st.execute("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (9811, 'req'), (9812, 'new'), (9813, 'beta')");
			st.execute("INSERT INTO SDUser (USERID, STATUS) VALUES (9811, 'ACTIVE'), (9812, 'UNAPPROVED'), (9813, 'ACTIVE')");
			st.execute("INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (9811, 'req@acme.test'), (9812, 'new@acme.test'), (9813, 'b@beta.test')");
			st.execute("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (9811, 9811), (9812, 9812), (9813, 9813)");
			// Users 9811 and 9812 belong to account 9801 and user 9813 to account 9802, and the
			// tests expect each user's mail to use that account's server.
			st.execute("INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (9811, 9801), (9812, 9801), (9813, 9802)");
			st.execute("INSERT INTO BlockedEmailAddress (EMAILID) VALUES ('blocked@acme.test')");
			st.execute("INSERT INTO MaintenanceContract (CONTRACTID, CONTRACTNAME) VALUES (9821, 'Support')");
			st.execute("INSERT INTO ContractAccountMapping (CONTRACTID, ACCOUNTID) VALUES (9821, 9801)");
			// The name "Acme <Co>" checks escaping: the expected subject keeps it raw, while the
			// HTML body carries it as entities.
			st.execute("INSERT INTO NotificationTemplate (TEMPLATENAME, SUBJECT, DESCRIPTION) VALUES ('ContractExpiry', 'Contract of $AccountName', '<p>$AccountName: $AccountDescription</p>')");
		}
	}

	@AfterClass
	public static void stop()
	{
		smtp.stop();
	}

	@Before
	public void clearMails() throws Exception
	{
		// Each test reads message 0, so mail from earlier tests is purged first.
		smtp.purgeEmailFromAllMailboxes();
	}

	@Test
	public void contractNotificationCarriesItsAccountAndGoesOutThroughTheAccountsServer() throws Exception
	{
		NotificationFactory factory = NotificationFactory.getInstance();
		assertTrue(factory instanceof MSPNotificationFactory);
		String[] content = factory.getNotificationContent("ContractExpiry", DataAccessUtil.getInstance().get(factory.getSelectQuery("Contract", 9821L)));
		// Type "Contract" with id 9821 lets the factory resolve account 9801 for the variables and
		// for the sending server.
		factory.sendMailNotification(null, factory.getNotifyToAddress(9811L, "email"), content[0], content[1], null, null, null, null, 9811L, null, null, null, "Contract", 9821L, false);
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("Contract of Acme <Co>", mail.getSubject());
		assertTrue(((MimeMultipart) mail.getContent()).getBodyPart(0).getContent().toString().contains("Acme &lt;Co&gt;: Tools"));
	}

	@Test
	public void unapprovedUsersGetNoNotification() throws Exception
	{
		assertNull(MSPNotificationFactory.getInstance().getNotifyToAddress(9812L, "email"));
	}

	@Test
	public void blockedAddressesAreDroppedAndAccountVariablesReplaced() throws Exception
	{
		// The blocked address is both in the to list and the cc argument. Only one mail is
		// expected, addressed to the other recipient, with no cc at all.
		MSPNotificationFactory.getInstance().sendMailNotification(null, "blocked@acme.test, req@acme.test", "Hi $AccountName", "x", "blocked@acme.test", null, "text/plain", null, 9811L, null, null, null, "Contract", 9821L, false);
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals(1, smtp.getReceivedMessages().length);
		assertEquals("req@acme.test", mail.getRecipients(Message.RecipientType.TO)[0].toString());
		assertNull(mail.getRecipients(Message.RecipientType.CC));
		assertEquals("Hi Acme <Co>", mail.getSubject());
	}

	@Test
	public void failureToSendBecomesError18009() throws Exception
	{
		try {
			// User 9813's account uses the server on the released port, and no contract is passed.
			MSPNotificationFactory.getInstance().sendMailNotification(null, "b@beta.test", "s", "d", null, null, null, null, 9813L, null, null, null, null, null, false);
			fail();
		} catch (ServiceDeskException ex) {
			assertEquals(18009, ex.getErrorCode());
		}
	}
}
