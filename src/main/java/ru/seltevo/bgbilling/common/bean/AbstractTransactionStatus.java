package ru.seltevo.bgbilling.common.bean;

/**
 * Статус транзакции платежной системы; реализуется перечислениями статусов модулей.
 */
public interface AbstractTransactionStatus
{
	/**
	 * Код статуса, передаваемый в запросах.
	 */
	public String getCode();

	/**
	 * Название статуса для показа.
	 */
	public String getTitle();
}
