package ru.seltevo.bgbilling.kernel.event.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Локальное событие: обрабатывается синхронно в нити и транзакции запросившего, через шину не передаётся.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class LocalEvent
    extends QueueEvent
{
    protected LocalEvent()
    {
        super();
    }

    public LocalEvent( int moduleId, int pluginId, int contractId, int userId )
    {
        super( moduleId, pluginId, contractId, userId );
    }

    public LocalEvent( int moduleId, int contractId, int userId )
    {
        super( moduleId, contractId, userId );
    }
}
