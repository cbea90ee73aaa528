/*
 * Holds the data for a contract password-reset mail on top of a MailData built with the key
 * "contract.password.reset": a link, a text, the password and its lifetime in minutes. Each setter
 * returns this, so the values can be set in one chained call.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.mail;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

public class MailContractPasswordReset
	extends MailData
{
	private String emailLink;

	private String emailText;

	private String password;

	/**
	 * Stays 0 until set.
	 */
	private long passwordExpireMinute;

	public MailContractPasswordReset()
	{
		super("contract.password.reset");
	}

	public String getEmailLink()
	{
		return emailLink;
	}

	public String getEmailText()
	{
		return emailText;
	}

	public String getPassword()
	{
		return password;
	}

	public long getPasswordExpireMinute()
	{
		return passwordExpireMinute;
	}

	public MailContractPasswordReset setEmailLink(String emailLink)
	{
		this.emailLink = emailLink;

		return this;
	}

	public MailContractPasswordReset setEmailText(String emailText)
	{
		this.emailText = emailText;

		return this;
	}

	public MailContractPasswordReset setPassword(String password)
	{
		this.password = password;

		return this;
	}

	public MailContractPasswordReset setPasswordExpireMinute(long passwordExpireMinute)
	{
		this.passwordExpireMinute = passwordExpireMinute;

		return this;
	}
}
