package ru.seltevo.bgbilling.kernel.event;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Публикует накопленные события пачками в топик класса событий.
 */
public class PoolTopicEventPublisher<E extends Event>
    extends PoolEventPublisher<E>
{
    PoolTopicEventPublisher( EventProcessor eventProcessor, Class<E> clazz, int moduleId, int pluginId )
    {
        super( eventProcessor, clazz, moduleId, pluginId );
    }

    PoolTopicEventPublisher( EventProcessor eventProcessor, Class<E> clazz, int moduleId, int pluginId, int capacity, long delay )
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
        eventProcessor.publish( new PoolTopicEventList<E>( clazz, moduleId, pluginId, list ) );
    }
}
