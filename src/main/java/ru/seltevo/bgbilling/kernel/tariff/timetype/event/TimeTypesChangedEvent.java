package ru.seltevo.bgbilling.kernel.tariff.timetype.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменился справочник типов времени: кэш типов времени перечитывается.
 */
@XmlRootElement
public class TimeTypesChangedEvent
	extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( TimeTypesChangedEvent.class );

	public TimeTypesChangedEvent()
	{
		super( 0, 0, 0 );
	}
}
