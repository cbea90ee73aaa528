package seltevo.billing.module.services.call;

/**
 * Параметры отчёта "по загрузке по дням по пулам": месяц с днями и выбранные пулы (NAS модуля).
 */
public class Report_2Params
	extends Report_1Params
{
	@Override
	protected String getItemsTitle()
	{
		return "Пулы";
	}

	@Override
	protected String[] getItemsSource()
	{
		return new String[] { "NASList", "//nas_list" };
	}
}
