/*
 * Queue event carrying a contract's new credit limit as a BigDecimal, with newLimit written as an
 * XML attribute. The protected no-argument constructor serves JAXB deserialization. The public
 * constructor passes 0 as the module id along with the contract id.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class LimitChangedEvent
    extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( LimitChangedEvent.class );

	@XmlAttribute
	private BigDecimal newLimit;

	protected LimitChangedEvent()
	{}

	public LimitChangedEvent( int contractId, BigDecimal newLimit )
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
