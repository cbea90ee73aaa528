package ru.seltevo.bgbilling.kernel.event.events.system;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменена конфигурация модуля (0 - ядро).
 */
@XmlRootElement
public class ModuleConfigModifiedEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ModuleConfigModifiedEvent.class );

    protected ModuleConfigModifiedEvent()
    {
    }

    public ModuleConfigModifiedEvent( int moduleId, int userId )
    {
        super( moduleId, -1, userId );
    }
}
