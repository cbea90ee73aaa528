package ru.seltevo.bgbilling.kernel.admin.mail.server.mail;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Письмо задачи проверки новых необработанных адресов.
 */
public class MailTaskCheckNewAddressCustom
	extends MailData
{
	public MailTaskCheckNewAddressCustom()
	{
		// ключ настройки письма
		super( "task.check.new.address.custom" );
	}
}
