package ru.seltevo.bgbilling.modules.call.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменён список NAS модуля: RADIUS процессор перечитывает список.
 */
@XmlRootElement
public class NasListModifiedEvent
	extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( NasListModifiedEvent.class );

	protected NasListModifiedEvent()
	{
	}

	public NasListModifiedEvent( int moduleId, int userId )
	{
		super( moduleId, -1, userId );
	}
}
