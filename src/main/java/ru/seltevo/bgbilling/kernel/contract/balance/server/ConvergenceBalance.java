package ru.seltevo.bgbilling.kernel.contract.balance.server;

import java.math.BigDecimal;

/**
 * Текущий (сведённый из событий) баланс договора и его лимит.
 */
public interface ConvergenceBalance
{
	/**
	 * Текущий баланс: входящий остаток + приход - наработка - расход - резерв.
	 */
	public BigDecimal getBalance();

	/**
	 * Оборот за текущий месяц: приход - наработка - расход.
	 */
	public BigDecimal getSaldo();

	/**
	 * Лимит договора.
	 */
	public BigDecimal getLimit();

	/**
	 * Баланс не ниже лимита.
	 */
	public boolean isBalanceExceedsLimit();

	/**
	 * Баланс, уменьшенный на addAccount, не ниже лимита.
	 */
	public boolean isBalanceExceedsLimit( BigDecimal addAccount );

	@Deprecated
	public boolean isBalanceUnderLimit( BigDecimal addAccount );

	@Deprecated
	public boolean isBalanceUnderLimit();
}
