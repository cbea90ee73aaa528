package ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums;

/**
 * Режим баланса договора.
 */
public enum ContractMode
{
	/** Кредитный. */
	CREDIT,
	/** Дебетовый. */
	DEBET
}
