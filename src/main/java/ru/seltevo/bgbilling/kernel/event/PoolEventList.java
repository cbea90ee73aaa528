package ru.seltevo.bgbilling.kernel.event;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Пачка событий одного класса, передаваемая одним сообщением в назначение класса событий.
 * Получатель разбирает пачку и передаёт события обработчикам по одному.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class PoolEventList<E extends Event>
    extends Event
{
    /**
     * Класс событий пачки (определяет назначение), по шине не передаётся.
     */
    transient Class<E> clazz;

    @XmlAnyElement(lax = true)
    List<Object> list = new ArrayList<Object>();

    protected PoolEventList()
    {
        super();
    }

    protected PoolEventList( Class<E> clazz, int moduleId, int pluginId, List<E> list )
    {
        super( moduleId, pluginId, -1, -1 );
        this.clazz = clazz;
        this.list = new ArrayList<Object>( list );
    }

    public Class<E> getClazz()
    {
        return clazz;
    }

    @SuppressWarnings("unchecked")
    public List<E> getList()
    {
        return (List<E>)(List<?>)list;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; size: " ).append( list.size() );
    }
}
