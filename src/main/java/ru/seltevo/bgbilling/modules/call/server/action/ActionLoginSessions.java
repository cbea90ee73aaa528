package ru.seltevo.bgbilling.modules.call.server.action;

/**
 * Отчёт по сессиям логинов договора (карточка договора: Отчет - Dial-Up - Сессии). Своей
 * таблицы стилей модуль не имеет: она задаётся в конфигурации модуля (xslt.1, xslt.1.csv).
 */
public class ActionLoginSessions
	extends seltevo.billing.server.call.action.ActionLoginSessions
{
	@Override
	protected String getDefaultXslt()
	{
		return null;
	}

	@Override
	protected String getDefaultXsltCsv()
	{
		return null;
	}
}
