package ru.seltevo.bgbilling.kernel.event.events.system;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменены задания планировщика: перечитать расписание.
 */
@XmlRootElement
public class ScheduledTaskReloadEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ScheduledTaskReloadEvent.class );

    public ScheduledTaskReloadEvent()
    {
        super( 0, -1, -1 );
    }
}
