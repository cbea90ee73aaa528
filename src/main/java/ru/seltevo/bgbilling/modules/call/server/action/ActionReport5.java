package ru.seltevo.bgbilling.modules.call.server.action;

/**
 * Отчёт "по средней загрузке пулов по времени суток" (call/ReportsList).
 */
public class ActionReport5
	extends LoadReportBase
{
	public ActionReport5()
	{
		super( true, HOURS );
	}
}
