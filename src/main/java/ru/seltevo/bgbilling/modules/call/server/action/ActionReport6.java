package ru.seltevo.bgbilling.modules.call.server.action;

/**
 * Отчёт "по средней наработке групп по времени суток" (call/ReportsList).
 */
public class ActionReport6
	extends LoadReportBase
{
	public ActionReport6()
	{
		super( false, HOURS );
	}
}
