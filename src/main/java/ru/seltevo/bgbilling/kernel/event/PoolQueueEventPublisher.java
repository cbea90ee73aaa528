package ru.seltevo.bgbilling.kernel.event;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Публикует накопленные события пачками в очередь класса событий.
 */
public class PoolQueueEventPublisher<E extends Event>
    extends PoolEventPublisher<E>
{
    PoolQueueEventPublisher( EventProcessor eventProcessor, Class<E> clazz, int moduleId, int pluginId )
    {
        super( eventProcessor, clazz, moduleId, pluginId );
    }

    PoolQueueEventPublisher( EventProcessor eventProcessor, Class<E> clazz, int moduleId, int pluginId, int capacity, long delay )
    {
        super( eventProcessor, clazz, moduleId, pluginId, capacity, delay );
    }

    @Override
    protected void publish( EventProcessor eventProcessor, Class<E> clazz, List<E> list )
        throws BGException
    {
        if( messageHandler != null )
        {
            messageHandler.handle( list );
        }
        eventProcessor.publish( new PoolQueueEventList<E>( clazz, moduleId, pluginId, list ) );
    }
}
