package ru.seltevo.bgbilling.kernel.event.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Событие очереди, публикуемое пачками через {@link ru.seltevo.bgbilling.kernel.event.PoolEventPublisher}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class PoolQueueEvent
    extends QueueEvent
{
    protected PoolQueueEvent()
    {
        super();
    }

    public PoolQueueEvent( int moduleId, int pluginId, int contractId, int userId )
    {
        super( moduleId, pluginId, contractId, userId );
    }

    public PoolQueueEvent( int moduleId, int contractId, int userId )
    {
        super( moduleId, contractId, userId );
    }
}
