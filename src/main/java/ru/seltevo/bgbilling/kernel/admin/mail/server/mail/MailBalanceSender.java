package ru.seltevo.bgbilling.kernel.admin.mail.server.mail;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Письмо абоненту с отчётом о балансе договора во вложении; номер договора доступен шаблону.
 */
public class MailBalanceSender
	extends MailData
{
	private String contractTitle;

	public MailBalanceSender()
	{
		// ключ настройки письма
		super( "balance.sender" );
	}

	public String getContractTitle()
	{
		return contractTitle;
	}

	public MailBalanceSender setContractTitle( String contractTitle )
	{
		this.contractTitle = contractTitle;
		return this;
	}
}
