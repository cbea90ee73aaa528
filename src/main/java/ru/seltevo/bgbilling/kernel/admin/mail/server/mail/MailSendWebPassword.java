package ru.seltevo.bgbilling.kernel.admin.mail.server.mail;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Письмо абоненту с данными для входа в личный кабинет.
 */
public class MailSendWebPassword
	extends MailData
{
	public MailSendWebPassword()
	{
		// ключ настройки письма
		super( "contract.web.password" );
	}
}
