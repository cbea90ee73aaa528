package ru.seltevo.bgbilling.kernel.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Пачка событий, отправляемая в очередь.
 */
@XmlRootElement
public class PoolQueueEventList<E extends Event>
    extends PoolEventList<E>
{
    protected PoolQueueEventList()
    {
        super();
    }

    public PoolQueueEventList( Class<E> clazz, int moduleId, int pluginId, List<E> list )
    {
        super( clazz, moduleId, pluginId, list );
    }
}
