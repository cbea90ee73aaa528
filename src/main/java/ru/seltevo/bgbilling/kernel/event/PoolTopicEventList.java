package ru.seltevo.bgbilling.kernel.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Пачка событий, публикуемая в топик.
 */
@XmlRootElement
public class PoolTopicEventList<E extends Event>
    extends PoolEventList<E>
{
    protected PoolTopicEventList()
    {
        super();
    }

    public PoolTopicEventList( Class<E> clazz, int moduleId, int pluginId, List<E> list )
    {
        super( clazz, moduleId, pluginId, list );
    }
}
