package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Изменение состояния баланса договора относительно лимита (генерируется менеджером сведённого
 * баланса).
 */
@XmlRootElement
public class ConvergenceBalanceEvent
	extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ConvergenceBalanceEvent.class );

	@XmlAttribute
	private BigDecimal balance;

	@XmlAttribute
	private BigDecimal limit;

	protected ConvergenceBalanceEvent()
	{
	}

	public ConvergenceBalanceEvent( int contractId, BigDecimal balance, BigDecimal limit )
	{
		super( 0, contractId, 0 );
		this.balance = balance;
		this.limit = limit;
	}

	public BigDecimal getBalance()
	{
		return balance;
	}

	public BigDecimal getLimit()
	{
		return limit;
	}
}
