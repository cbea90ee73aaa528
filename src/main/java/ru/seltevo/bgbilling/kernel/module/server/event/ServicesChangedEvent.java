package ru.seltevo.bgbilling.kernel.module.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменился список услуг модулей.
 */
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
