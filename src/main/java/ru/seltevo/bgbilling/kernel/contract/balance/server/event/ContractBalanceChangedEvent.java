package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.kernel.event.common.PoolEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Изменение баланса договора.
 * Типы: 1 - наработка, 2 - наработка за месяц (замена), 3 - платёж, 4 - расход, 5 - установка
 * резерва, 6 - снятие резерва.
 */
@XmlRootElement
public class ContractBalanceChangedEvent
	extends PoolEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractBalanceChangedEvent.class );

	@XmlAttribute
	private int type;

	@XmlAttribute
	private int year;

	@XmlAttribute
	private int month;

	@XmlAttribute
	private BigDecimal summa;

	protected ContractBalanceChangedEvent()
	{
	}

	/**
	 * Изменение в текущем месяце.
	 */
	public ContractBalanceChangedEvent( int contractId, int type, BigDecimal summa )
	{
		this( contractId, type, new Date(), summa );
	}

	/**
	 * Изменение в месяце даты date.
	 */
	public ContractBalanceChangedEvent( int contractId, int type, Date date, BigDecimal summa )
	{
		super( 0, contractId, 0 );
		Calendar calendar = Calendar.getInstance();
		calendar.setTime( date != null ? date : new Date() );
		this.type = type;
		this.year = calendar.get( Calendar.YEAR );
		this.month = calendar.get( Calendar.MONTH ) + 1;
		this.summa = summa;
	}

	/**
	 * Изменение в месяце month (1-12) года year.
	 */
	public ContractBalanceChangedEvent( int contractId, int type, int year, int month, BigDecimal summa )
	{
		super( 0, contractId, 0 );
		this.type = type;
		this.year = year;
		this.month = month;
		this.summa = summa;
	}

	public int getType()
	{
		return type;
	}

	public int getYear()
	{
		return year;
	}

	/**
	 * Месяц, 1-12.
	 */
	public int getMonth()
	{
		return month;
	}

	public BigDecimal getSumma()
	{
		return summa;
	}

	@Override
	public String toString()
	{
		return "ContractBalanceChangedEvent: cid=" + getContractId() + "; type=" + type + "; " + month + "." + year + "; summa=" + summa;
	}
}
