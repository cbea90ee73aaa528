package ru.seltevo.bgbilling.kernel.application.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Ответ запущенного приложения на проверку: приложение с этим app.id уже работает.
 */
@XmlRootElement
public class ApplicationRunningEvent
	extends Event
{
	private int applicationId;

	protected ApplicationRunningEvent()
	{
		super();
	}

	public ApplicationRunningEvent( int applicationId )
	{
		super( 0, CONTRACT_GLOBAL, 0 );
		this.applicationId = applicationId;
	}

	public int getApplicationId()
	{
		return applicationId;
	}
}
