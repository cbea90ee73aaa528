package ru.seltevo.bgbilling.kernel.admin.mail.server.mail;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Письмо задачи удаления договоров со списком удалённых договоров.
 */
public class MailTaskContractCleaner
	extends MailData
{
	public MailTaskContractCleaner()
	{
		// ключ настройки письма
		super( "task.contract.cleaner" );
	}
}
