package seltevo.billing.module.services.call;

/**
 * Параметры отчёта "по загрузке по пулам за период": те же, что у отчёта по дням по пулам.
 */
public class Report_3Params
	extends Report_2Params
{
}
