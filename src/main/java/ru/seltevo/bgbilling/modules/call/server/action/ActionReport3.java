package ru.seltevo.bgbilling.modules.call.server.action;

/**
 * Отчёт "по загрузке по пулам за период" (call/ReportsList).
 */
public class ActionReport3
	extends LoadReportBase
{
	public ActionReport3()
	{
		super( true, PERIOD );
	}
}
