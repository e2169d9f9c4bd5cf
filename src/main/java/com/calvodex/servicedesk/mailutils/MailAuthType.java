/*
 * Maps the mail sign-in kinds to and from their stored ids.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * How a mail server signs in: BASIC (user name and password, AUTHTYPEID 1) or OAUTH (AUTHTYPEID 2).
 * The lower-case name ("basic", "oauth") is the form value and the key of the port details.
 */
public enum MailAuthType
{
	/**
	 * Ids come from ordinal() + 1, so reordering these constants or inserting one changes the
	 * stored ids.
	 */
	BASIC, OAUTH;

	public static Long getId(MailAuthType authType)
	{
		return authType == null ? null : Long.valueOf(authType.ordinal() + 1);
	}

	public static MailAuthType getAuthType(Long id)
	{
		// id must be 1 or 2; any other number throws ArrayIndexOutOfBoundsException, and null
		// throws NullPointerException.
		return values()[id.intValue() - 1];
	}

	@Override
	public String toString()
	{
		return name().toLowerCase();
	}
}
