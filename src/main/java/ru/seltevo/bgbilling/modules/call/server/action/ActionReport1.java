package ru.seltevo.bgbilling.modules.call.server.action;

/**
 * Отчёт "по загрузке по дням по группам" (call/ReportsList).
 */
public class ActionReport1
	extends LoadReportBase
{
	public ActionReport1()
	{
		super( false, DAYS );
	}
}
