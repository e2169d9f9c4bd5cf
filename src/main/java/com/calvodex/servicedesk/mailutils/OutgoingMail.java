/*
 * Plain holder of one outgoing mail's fields; every field is public and set directly, with no
 * checks.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * One mail to send: addresses, subject, body and where it comes from.
 */
public class OutgoingMail
{
	public String sender;
	public String toAddress;
	public String ccAddress;
	public String bccAddress;
	public String subject;
	public String description;
	public String contentType;
	public String[] fileAttachments;
	public Long userId;
	public Long queueId;
	public String inReplyTo;
	public boolean sendPartial;
}
