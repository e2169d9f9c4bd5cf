/*
 * Carries the e-mail settings fields between the request and EMailDefAction through plain getters
 * and setters with no checks. The action reads mailType to choose incoming or outgoing, and treats
 * a non-null add or edit button as a save request. It then copies the server fields into the
 * stored rows as given.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The e-mail settings form: incoming (mailType "incoming") or outgoing server of an account (accountId,
 * 0 or empty = global), the outgoing option ("javamail", "ews", "graph"), the server's address and
 * sign-in, and the add/edit buttons that save it.
 */
public class MSPEMailDefForm extends ActionForm
{
	/**
	 * Only "incoming" selects the incoming server; any other value, including null, saves an
	 * outgoing one.
	 */
	private String mailType;
	private Long accountId;
	/**
	 * The action reads null as "javamail".
	 */
	private String outgoingMailOption;
	/**
	 * Only whether this is non-null matters to the action, as with editEmailSetting.
	 */
	private String addEmailSetting;
	private String editEmailSetting;
	/**
	 * The initial value is "" rather than null, so a request that never sets it stores an empty
	 * address.
	 */
	private String toEmail = "";
	private String senderName;
	private String serverName;
	private String protocol;
	/**
	 * The port goes to applyPortDetails together with protocol, tlsEnabled and the auth type, and
	 * the result becomes PORTID.
	 */
	private Long port;
	private String userName;
	private String password;
	/**
	 * The action upper-cases this name to pick the MailAuthType and uses BASIC when it is null.
	 * The "graph" option ignores it.
	 */
	private String authType;
	private String tlsEnabled;
	/**
	 * This is a Boolean rather than a boolean so it can be unset. The action treats null as false.
	 */
	private Boolean smtpAuthRequired;

	public String getMailType()
	{
		return mailType;
	}

	public void setMailType(String mailType)
	{
		this.mailType = mailType;
	}

	public Long getAccountId()
	{
		return accountId;
	}

	public void setAccountId(Long accountId)
	{
		this.accountId = accountId;
	}

	public String getOutgoingMailOption()
	{
		return outgoingMailOption;
	}

	public void setOutgoingMailOption(String outgoingMailOption)
	{
		this.outgoingMailOption = outgoingMailOption;
	}

	public String getAddEmailSetting()
	{
		return addEmailSetting;
	}

	public void setAddEmailSetting(String addEmailSetting)
	{
		this.addEmailSetting = addEmailSetting;
	}

	public String getEditEmailSetting()
	{
		return editEmailSetting;
	}

	public void setEditEmailSetting(String editEmailSetting)
	{
		this.editEmailSetting = editEmailSetting;
	}

	public String getToEmail()
	{
		return toEmail;
	}

	public void setToEmail(String toEmail)
	{
		this.toEmail = toEmail;
	}

	public String getSenderName()
	{
		return senderName;
	}

	public void setSenderName(String senderName)
	{
		this.senderName = senderName;
	}

	public String getServerName()
	{
		return serverName;
	}

	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	public Long getPort()
	{
		return port;
	}

	public void setPort(Long port)
	{
		this.port = port;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getAuthType()
	{
		return authType;
	}

	public void setAuthType(String authType)
	{
		this.authType = authType;
	}

	public String getTlsEnabled()
	{
		return tlsEnabled;
	}

	public void setTlsEnabled(String tlsEnabled)
	{
		this.tlsEnabled = tlsEnabled;
	}

	public Boolean getSmtpAuthRequired()
	{
		return smtpAuthRequired;
	}

	public void setSmtpAuthRequired(Boolean smtpAuthRequired)
	{
		this.smtpAuthRequired = smtpAuthRequired;
	}
}
