package ru.seltevo.bgbilling.kernel.admin.mail.common.handler;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Обработчик письма: перед отправкой применяет к данным письма его настройку (шаблон,
 * тему, получателей).
 */
public interface MailConfigHandler
{
	public void applyMailConfig( MailData mailData, MailConfig mailConfig )
		throws BGException;
}
