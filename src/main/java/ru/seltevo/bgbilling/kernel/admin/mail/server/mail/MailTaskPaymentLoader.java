package ru.seltevo.bgbilling.kernel.admin.mail.server.mail;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Письмо задачи загрузки реестров платежей с ошибками загрузки.
 */
public class MailTaskPaymentLoader
	extends MailData
{
	public MailTaskPaymentLoader()
	{
		// ключ настройки письма
		super( "task.payment.loader" );
	}
}
