/*
 * Carries a contract id and a new credit limit as an XML attribute, like LimitChangedEvent but
 * derived from plain Event instead of QueueEvent. The protected no-argument constructor serves
 * JAXB. The public one passes 0 as the module id.
 */
package ru.seltevo.bgbilling.kernel.event.events.system;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class SystemLimitChangedEvent
    extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( SystemLimitChangedEvent.class );

	@XmlAttribute
	private BigDecimal newLimit;

	protected SystemLimitChangedEvent()
	{}

	public SystemLimitChangedEvent( int contractId, BigDecimal newLimit )
	{
		super( 0, contractId, 0 );
		this.newLimit = newLimit;
	}

	/**
	 * Новый кредитный лимит.
	 */
	public BigDecimal getNewLimit()
	{
		return newLimit;
	}
}
