// Stands in for the Exchange Web Services (EWS) and Microsoft Graph mail clients: neither service can be
// had here, so no connection is made and every check answers that the server is not reachable.
package com.calvodex.servicedesk.mailutils;

import javax.mail.MessagingException;

public class CloudMailClient
{
	public static void checkConnection(String mailOption, Object emailAddress) throws MessagingException
	{
		throw new MessagingException(("ews".equals(mailOption) ? "The Exchange EWS" : "The Microsoft Graph") + " server of " + emailAddress + " can't be reached from this installation.");
	}
}
