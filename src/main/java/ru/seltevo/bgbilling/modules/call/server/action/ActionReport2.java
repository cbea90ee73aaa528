package ru.seltevo.bgbilling.modules.call.server.action;

/**
 * Отчёт "по загрузке по дням по пулам" (call/ReportsList).
 */
public class ActionReport2
	extends LoadReportBase
{
	public ActionReport2()
	{
		super( true, DAYS );
	}
}
