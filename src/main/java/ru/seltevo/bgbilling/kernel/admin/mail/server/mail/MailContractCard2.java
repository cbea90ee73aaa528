package ru.seltevo.bgbilling.kernel.admin.mail.server.mail;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Письмо с печатной карточкой договора (PDF во вложении).
 */
public class MailContractCard2
	extends MailData
{
	public MailContractCard2()
	{
		// ключ настройки письма
		super( "contract.card2" );
	}
}
