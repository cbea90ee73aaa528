package ru.seltevo.bgbilling.kernel.module.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменился список услуг модулей.
 */
@XmlRootElement
public class ServicesChangedEvent
	extends Event
{
	protected ServicesChangedEvent()
	{
		super();
	}

	public ServicesChangedEvent( int userId )
	{
		super( 0, CONTRACT_GLOBAL, userId );
	}
}
