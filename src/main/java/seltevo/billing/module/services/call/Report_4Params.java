package seltevo.billing.module.services.call;

/**
 * Параметры отчёта "по загрузке по группам за период": те же, что у отчёта по дням по группам.
 */
public class Report_4Params
	extends Report_1Params
{
}
