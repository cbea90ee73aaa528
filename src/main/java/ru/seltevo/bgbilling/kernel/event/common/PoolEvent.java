package ru.seltevo.bgbilling.kernel.event.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Событие, публикуемое пачками (топик) через {@link ru.seltevo.bgbilling.kernel.event.PoolEventPublisher}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class PoolEvent
    extends Event
{
    protected PoolEvent()
    {
        super();
    }

    public PoolEvent( int moduleId, int pluginId, int contractId, int userId )
    {
        super( moduleId, pluginId, contractId, userId );
    }

    public PoolEvent( int moduleId, int contractId, int userId )
    {
        super( moduleId, contractId, userId );
    }
}
