package ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums;

/**
 * Тип лица договора.
 */
public enum ContractFace
{
	/** Физическое лицо. */
	FIZIC,
	/** Юридическое лицо. */
	URIC
}
