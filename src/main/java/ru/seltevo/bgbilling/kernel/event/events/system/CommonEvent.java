package ru.seltevo.bgbilling.kernel.event.events.system;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Общее системное событие договора, передаваемое модулям договора.
 */
@XmlRootElement
public class CommonEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( CommonEvent.class );

    protected CommonEvent()
    {
    }

    public CommonEvent( int moduleId, int contractId, int userId )
    {
        super( moduleId, contractId, userId );
    }
}
