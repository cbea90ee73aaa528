package ru.seltevo.bgbilling.kernel.event;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;

/**
 * Событие очереди, разделённой на части: назначение BG.Event.&lt;пакет&gt;.&lt;часть&gt;.&lt;класс&gt;.
 * Обработчики подписываются на все части сразу.
 */
public abstract class PartitionedQueueEvent
    extends QueueEvent
{
    @XmlAttribute
    private String partition;

    protected PartitionedQueueEvent()
    {
        super();
    }

    public PartitionedQueueEvent( int moduleId, int contractId, int userId, String partition )
    {
        super( moduleId, contractId, userId );
        this.partition = partition;
    }

    public String getPartition()
    {
        return partition;
    }

    @Override
    public String getDestination( final Class<?> clazz )
    {
        return "BG.Event." + clazz.getPackage().getName() + "." + partition + "." + clazz.getSimpleName();
    }
}
