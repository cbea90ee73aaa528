package ru.seltevo.bgbilling.kernel.customer.server.event;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Удаление контрагента.
 */
@XmlRootElement
public class CustomerDeletedEvent
	extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( CustomerDeletedEvent.class );

	@XmlAttribute
	private int customerId;

	protected CustomerDeletedEvent()
	{
	}

	public CustomerDeletedEvent( int customerId, int userId )
	{
		super( 0, CONTRACT_GLOBAL, userId );
		this.customerId = customerId;
	}

	public int getCustomerId()
	{
		return customerId;
	}
}
