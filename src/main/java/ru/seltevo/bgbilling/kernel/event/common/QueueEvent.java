package ru.seltevo.bgbilling.kernel.event.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Событие очереди: доставляется одному получателю, поддерживает запрос с ответом.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class QueueEvent
    extends Event
{
    protected QueueEvent()
    {
        super();
    }

    public QueueEvent( int moduleId, int pluginId, int contractId, int userId )
    {
        super( moduleId, pluginId, contractId, userId );
    }

    public QueueEvent( int moduleId, int contractId, int userId )
    {
        super( moduleId, contractId, userId );
    }
}
