package ru.seltevo.bgbilling.kernel.admin.mail.server.mail;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Письмо задачи проверки баланса с найденными расхождениями.
 */
public class MailTaskBalanceValidator
	extends MailData
{
	public MailTaskBalanceValidator()
	{
		// ключ настройки письма
		super( "task.balance.validator" );
	}
}
