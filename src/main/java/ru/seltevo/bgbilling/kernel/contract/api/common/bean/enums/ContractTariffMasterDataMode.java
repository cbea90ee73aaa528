package ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums;

/**
 * Режим мастера тарифа договора.
 */
public enum ContractTariffMasterDataMode
{
	/** Новый тариф. */
	NEW,
	/** Редактирование. */
	EDIT,
	/** Копия. */
	COPY,
	/** Смена тарифа. */
	CHANGE
}
