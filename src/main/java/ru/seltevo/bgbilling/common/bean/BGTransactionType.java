package ru.seltevo.bgbilling.common.bean;

/**
 * Вид транзакции платежной системы.
 */
public enum BGTransactionType
{
	/** Оплата картой. */
	CARD
}
