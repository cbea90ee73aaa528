package ru.seltevo.bgbilling.kernel.application.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Проверка при запуске приложения: не работает ли уже приложение с этим app.id.
 */
@XmlRootElement
public class CheckApplicationRunEvent
	extends Event
{
	private int applicationId;

	protected CheckApplicationRunEvent()
	{
		super();
	}

	public CheckApplicationRunEvent( int applicationId )
	{
		super( 0, CONTRACT_GLOBAL, 0 );
		this.applicationId = applicationId;
	}

	public int getApplicationId()
	{
		return applicationId;
	}
}
