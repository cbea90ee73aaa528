package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Сервер запущен.
 */
@XmlRootElement
public class ServerStartEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ServerStartEvent.class );

    public ServerStartEvent()
    {
        super( 0, -1, -1 );
    }
}
