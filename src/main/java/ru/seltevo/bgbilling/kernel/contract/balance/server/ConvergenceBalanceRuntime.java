package ru.seltevo.bgbilling.kernel.contract.balance.server;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ConvergenceBalanceEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import seltevo.billing.server.contract.bean.Contract;

/**
 * Кешируемый баланс договора за текущий месяц, изменяемый событиями изменения баланса.
 * Все суммы меняются под блокировкой экземпляра.
 */
public class ConvergenceBalanceRuntime
	implements ConvergenceBalance
{
	final int contractId;

	/**
	 * Для зависимого субдоговора - код головного договора, иначе -1 (0).
	 */
	final int superContractId;

	/**
	 * Время загрузки, мс.
	 */
	final long created;

	/**
	 * Время последнего обращения, мс.
	 */
	volatile long lastAccess;

	final int year;

	/**
	 * Месяц, 1-12.
	 */
	final int month;

	/**
	 * Границы месяца, мс.
	 */
	final long monthStartTime;
	final long monthEndTime;

	private BigDecimal incomingSaldo;
	private BigDecimal payments = BigDecimal.ZERO;
	private BigDecimal accounts = BigDecimal.ZERO;
	private BigDecimal charges = BigDecimal.ZERO;
	private BigDecimal reserve = BigDecimal.ZERO;
	private volatile BigDecimal limit;

	/**
	 * Состояние "баланс не ниже лимита" на момент последнего события; null - событие ещё не
	 * генерировалось.
	 */
	private Boolean lastExceedsLimit = null;

	public ConvergenceBalanceRuntime( int contractId, int superContractId, BigDecimal limit, ContractBalance balance, Calendar now )
	{
		this.contractId = contractId;
		this.superContractId = superContractId;
		this.limit = nvl( limit );

		this.created = System.currentTimeMillis();
		this.lastAccess = this.created;

		this.year = now.get( Calendar.YEAR );
		this.month = now.get( Calendar.MONTH ) + 1;

		Calendar start = new GregorianCalendar( year, month - 1, 1 );
		Calendar end = (Calendar)start.clone();
		end.add( Calendar.MONTH, 1 );

		this.monthStartTime = start.getTimeInMillis();
		this.monthEndTime = end.getTimeInMillis() - 1;

		if( balance != null )
		{
			this.incomingSaldo = nvl( balance.getIncomingSaldo() );
			this.payments = nvl( balance.getPayments() );
			this.accounts = nvl( balance.getAccounts() );
			this.charges = nvl( balance.getCharges() );
			this.reserve = nvl( balance.getReserve() );
		}
		else
		{
			this.incomingSaldo = BigDecimal.ZERO;
		}
	}

	/**
	 * Баланс за текущий месяц по данным месяца из БД.
	 */
	public ConvergenceBalanceRuntime( Contract contract, ContractBalance contractBalance, Calendar now )
	{
		this( contract.getId(), superIdOf( contract ), contract.getBalanceLimit(), contractBalance, now );
	}

	/**
	 * Баланс за новый месяц с входящим остатком incomingSaldo.
	 */
	public ConvergenceBalanceRuntime( Contract contract, BigDecimal incomingSaldo, Calendar now )
	{
		this( contract.getId(), superIdOf( contract ), contract.getBalanceLimit(), null, now );
		this.incomingSaldo = nvl( incomingSaldo );
	}

	private static int superIdOf( Contract contract )
	{
		return contract.isDependSub() ? contract.getSuperId() : -1;
	}

	private static BigDecimal nvl( BigDecimal value )
	{
		return value == null ? BigDecimal.ZERO : value;
	}

	/**
	 * Баланс для нового месяца: входящий остаток - исходящий остаток этого.
	 */
	public ConvergenceBalanceRuntime toNewer( Calendar now )
	{
		ConvergenceBalanceRuntime result;
		synchronized( this )
		{
			result = new ConvergenceBalanceRuntime( contractId, superContractId, limit, null, now );
			result.incomingSaldo = incomingSaldo.add( payments ).subtract( accounts ).subtract( charges );
			// резерв переходит в новый месяц
			result.reserve = reserve;
			result.lastExceedsLimit = lastExceedsLimit;
		}
		return result;
	}

	/**
	 * Баланс головного договора с лимитом зависимого субдоговора sub.
	 */
	public ConvergenceBalance subBalance( final ConvergenceBalanceRuntime sub )
	{
		final ConvergenceBalanceRuntime main = this;
		return new ConvergenceBalance()
		{
			@Override
			public BigDecimal getBalance()
			{
				return main.getBalance();
			}

			@Override
			public BigDecimal getSaldo()
			{
				return main.getSaldo();
			}

			@Override
			public BigDecimal getLimit()
			{
				return sub.getLimit();
			}

			@Override
			public boolean isBalanceExceedsLimit()
			{
				return getBalance().compareTo( getLimit() ) >= 0;
			}

			@Override
			public boolean isBalanceExceedsLimit( BigDecimal addAccount )
			{
				return getBalance().subtract( addAccount ).compareTo( getLimit() ) >= 0;
			}

			@Override
			@Deprecated
			public boolean isBalanceUnderLimit( BigDecimal addAccount )
			{
				return isBalanceExceedsLimit( addAccount );
			}

			@Override
			@Deprecated
			public boolean isBalanceUnderLimit()
			{
				return isBalanceExceedsLimit();
			}

			@Override
			public String toString()
			{
				return getBalance().toPlainString() + " [" + getLimit().toPlainString() + "]";
			}
		};
	}

	public synchronized void addAccount( BigDecimal summa, long now )
	{
		accounts = accounts.add( nvl( summa ) );
	}

	/**
	 * Замена наработки за месяц.
	 */
	public synchronized void setAccount( BigDecimal summa, long now )
	{
		accounts = nvl( summa );
	}

	public synchronized void addPayment( BigDecimal summa, long now )
	{
		payments = payments.add( nvl( summa ) );
	}

	public synchronized void addCharge( BigDecimal summa, long now )
	{
		charges = charges.add( nvl( summa ) );
	}

	public synchronized void addReserve( BigDecimal summa, long now )
	{
		reserve = reserve.add( nvl( summa ) );
	}

	public synchronized void subtractReserve( BigDecimal summa, long now )
	{
		reserve = reserve.subtract( nvl( summa ) );
	}

	public void setLimit( BigDecimal limit )
	{
		this.limit = nvl( limit );
	}

	@Override
	public synchronized BigDecimal getBalance()
	{
		lastAccess = System.currentTimeMillis();
		return incomingSaldo.add( payments ).subtract( accounts ).subtract( charges ).subtract( reserve );
	}

	@Override
	public synchronized BigDecimal getSaldo()
	{
		return payments.subtract( accounts ).subtract( charges );
	}

	@Override
	public BigDecimal getLimit()
	{
		return limit;
	}

	@Override
	public boolean isBalanceExceedsLimit()
	{
		return getBalance().compareTo( getLimit() ) >= 0;
	}

	@Override
	public boolean isBalanceExceedsLimit( BigDecimal addAccount )
	{
		return getBalance().subtract( addAccount ).compareTo( getLimit() ) >= 0;
	}

	@Override
	@Deprecated
	public boolean isBalanceUnderLimit( BigDecimal addAccount )
	{
		return isBalanceExceedsLimit( addAccount );
	}

	@Override
	@Deprecated
	public boolean isBalanceUnderLimit()
	{
		return isBalanceExceedsLimit();
	}

	/**
	 * Событие о балансе публикуется, только если изменилось состояние относительно лимита.
	 */
	public void tryGenerateConvergenceBalanceEvent()
		throws BGException
	{
		final boolean exceeds = isBalanceExceedsLimit();
		synchronized( this )
		{
			if( lastExceedsLimit != null && lastExceedsLimit == exceeds )
			{
				return;
			}
			lastExceedsLimit = exceeds;
		}
		publish();
	}

	/**
	 * Событие о балансе публикуется всегда.
	 */
	public void generateConvergenceBalanceEvent()
		throws BGException
	{
		final boolean exceeds = isBalanceExceedsLimit();
		synchronized( this )
		{
			lastExceedsLimit = exceeds;
		}
		publish();
	}

	private void publish()
		throws BGException
	{
		EventProcessor.getInstance().publish( new ConvergenceBalanceEvent( contractId, getBalance(), getLimit() ) );
	}

	@Override
	public String toString()
	{
		return "ConvergenceBalanceRuntime: cid=" + contractId + "; scid=" + superContractId + "; " + month + "." + year + "; balance="
			   + getBalance().toPlainString() + "; limit=" + limit.toPlainString();
	}
}
