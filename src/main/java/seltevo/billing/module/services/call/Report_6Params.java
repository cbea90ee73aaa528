package seltevo.billing.module.services.call;

/**
 * Параметры отчёта "по средней наработке групп по времени суток": месяц с днями и выбранные группы.
 */
public class Report_6Params
	extends Report_1Params
{
}
