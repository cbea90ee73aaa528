package ru.seltevo.bgbilling.modules.call.server.action;

/**
 * Отчёт "по загрузке по группам за период" (call/ReportsList).
 */
public class ActionReport4
	extends LoadReportBase
{
	public ActionReport4()
	{
		super( false, PERIOD );
	}
}
