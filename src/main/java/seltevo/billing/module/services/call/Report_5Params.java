package seltevo.billing.module.services.call;

/**
 * Параметры отчёта "по средней загрузке пулов по времени суток": месяц с днями и выбранные пулы.
 */
public class Report_5Params
	extends Report_2Params
{
}
