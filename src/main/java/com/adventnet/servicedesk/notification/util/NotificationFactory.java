/*
 * Abstract base for sending notifications. getInstance loads the concrete factory named in the
 * util-class settings, and subclasses supply getHDNotificationUtilInstance, to which address
 * look-ups are handed. getSelectQuery fetches a module record and getNotificationContent a
 * template's subject and description. sendMailNotification packs its arguments into an
 * OutgoingMail for sendMail, which builds a MIME message and sends it through the SMTP session and
 * transport from MailUtilities.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import java.io.File;
import java.util.Map;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Notifications: a template filled for a module record, sent by mail to a user through the outgoing
 * SMTP server of the thread's scope.
 */
public abstract class NotificationFactory
{
	/**
	 * Maps a module name to {table, key column}; an unknown module has no entry.
	 */
	private static final Map<String, String[]> MODULE_TABLES = Map.of("Contract", new String[] {"MaintenanceContract", "CONTRACTID"},
			"PurchaseOrder", new String[] {"PurchaseOrder", "PURCHASEORDERID"}, "Request", new String[] {"WorkOrder", "WORKORDERID"});

	private static NotificationFactory instance = null;

	/**
	 * The factory class named under NOTIFICATION_FACTORY in the util-class settings.
	 */
	public static synchronized NotificationFactory getInstance() throws Exception
	{
		if (instance == null) {
			// null is passed as the fallback instance, so the result depends entirely on the
			// setting, and the cast requires it to be a NotificationFactory.
			instance = (NotificationFactory) ServiceDeskUtil.getUtilClassInstance("NOTIFICATION_FACTORY", null);
		}
		return instance;
	}

	/**
	 * The record of the module ("Contract", "PurchaseOrder", "Request").
	 */
	public SelectQueryImpl getSelectQuery(String moduleName, Object id)
	{
		// An unknown module name gives null here, and the next line then throws a
		// NullPointerException.
		String[] table = MODULE_TABLES.get(moduleName);
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(table[0]));
		sq.addSelectColumn(Column.getColumn(table[0], "*"));
		// Example: ("Request", 7) selects WorkOrder.* where WORKORDERID = 7.
		sq.setCriteria(new Criteria(Column.getColumn(table[0], table[1]), id, QueryConstants.EQUAL));
		return sq;
	}

	/**
	 * {subject, description} of the template (NotificationTemplate).
	 */
	public String[] getNotificationContent(String templateName, DataObject dObj) throws Exception
	{
		Row template = DataAccessUtil.getInstance().get("NotificationTemplate", new Criteria(Column.getColumn("NotificationTemplate", "TEMPLATENAME"), templateName, QueryConstants.EQUAL)).getFirstRow("NotificationTemplate");
		// An unknown template name is refused with a ServiceDeskException; when several rows
		// match, only the first is used.
		if (template == null) {
			throw new ServiceDeskException("No notification template " + templateName);
		}
		return new String[] {(String) template.get("SUBJECT"), (String) template.get("DESCRIPTION")};
	}

	public String getNotifyToAddress(Long userID, String type) throws ServiceDeskException, Exception
	{
		// Delegates to the subclass's notification util; MSPHdNotificationUtil, for example,
		// answers the user's e-mail address for any type.
		return getHDNotificationUtilInstance().getNotifyToAddress(userID, type);
	}

	protected abstract NotificationUtilInterface getHDNotificationUtilInstance() throws Exception;

	public String sendMailNotification(String sender, String toAddress, String title, String description, String ccAddress, String bccAddress, String contentType, String[] fileAttachments, Long userId, Long queueId, String inReplyTo, String reportTitle, String module, Long moduleId, boolean sendPartial) throws ServiceDeskException
	{
		OutgoingMail mail = new OutgoingMail();
		mail.sender = sender;
		mail.toAddress = toAddress;
		mail.ccAddress = ccAddress;
		mail.bccAddress = bccAddress;
		mail.subject = title;
		mail.description = description;
		mail.contentType = contentType;
		mail.fileAttachments = fileAttachments;
		mail.userId = userId;
		mail.queueId = queueId;
		mail.inReplyTo = inReplyTo;
		mail.sendPartial = sendPartial;
		return sendMail(mail);
	}

	/**
	 * Sends the mail through the enabled SMTP server of the thread's scope and answers its message id.
	 * Without a server it is refused; a failure to send is unchecked.
	 */
	public String sendMail(OutgoingMail mail) throws ServiceDeskException
	{
		try {
			MailUtilities mailUtil = MailUtilities.getInstance();
			// Always uses the JavaMail (SMTP) server of the scope; its alias join supplies the
			// default sender.
			DataObject serverDO = mailUtil.getEnabledOutgoingJavaMailServer();
			Row server = serverDO.getFirstRow("OutgoingMailServer");
			// Checked before any message is built: no enabled SMTP row, or a null or empty To
			// address, fails with a ServiceDeskException, which the catch below rethrows
			// unchanged.
			if (server == null || mail.toAddress == null || mail.toAddress.isEmpty()) {
				throw new ServiceDeskException(server == null ? "No outgoing mail server is enabled" : "The mail has no recipient");
			}
			Session session = mailUtil.getSMTPSession(server, mail.sendPartial);
			MimeMessage message = new MimeMessage(session);
			// An explicit sender is parsed as a full address. Otherwise the first alias's address
			// and sender name become the From.
			message.setFrom(mail.sender != null ? new InternetAddress(mail.sender) : new InternetAddress((String) serverDO.getFirstValue("OutgoingMailAliases", "EMAILADDRESS"), (String) serverDO.getFirstValue("OutgoingMailAliases", "SENDERNAME")));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail.toAddress));
			// A null CC or BCC list passes null, which leaves that header off the message.
			message.setRecipients(Message.RecipientType.CC, mail.ccAddress != null ? InternetAddress.parse(mail.ccAddress) : null);
			message.setRecipients(Message.RecipientType.BCC, mail.bccAddress != null ? InternetAddress.parse(mail.bccAddress) : null);
			message.setSubject(mail.subject, "UTF-8");
			if (mail.inReplyTo != null) {
				message.setHeader("In-Reply-To", mail.inReplyTo);
			}
			MimeMultipart content = new MimeMultipart();
			MimeBodyPart body = new MimeBodyPart();
			// The body is HTML in UTF-8 when the mail names no content type.
			body.setContent(mail.description, mail.contentType != null ? mail.contentType : "text/html; charset=UTF-8");
			content.addBodyPart(body);
			// The null check sits in the loop condition, so a null attachment array adds no parts.
			// Each entry is a file path.
			for (int i = 0; mail.fileAttachments != null && i < mail.fileAttachments.length; i++) {
				MimeBodyPart attachment = new MimeBodyPart();
				attachment.attachFile(new File(mail.fileAttachments[i]));
				content.addBodyPart(attachment);
			}
			message.setContent(content);
			// saveChanges sets the headers, Message-ID included, before sending, so getMessageID
			// below has a value.
			message.saveChanges();
			// try-with-resources closes the transport after sending, even when sending throws.
			try (Transport transport = mailUtil.connectSMTP(server, session)) {
				// Sends to all TO, CC and BCC addresses in one exchange.
				transport.sendMessage(message, message.getAllRecipients());
			}
			return message.getMessageID();
		} catch (ServiceDeskException ex) {
			// Refusals keep their checked type. Every other failure, from address parsing to the
			// SMTP exchange, becomes an unchecked IllegalStateException that carries the cause.
			throw ex;
		} catch (Exception ex) {
			throw new IllegalStateException("The mail to " + mail.toAddress + " could not be sent", ex);
		}
	}
}
