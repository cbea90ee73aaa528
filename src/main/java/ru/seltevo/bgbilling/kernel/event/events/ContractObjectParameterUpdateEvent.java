package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Изменён параметр объекта договора.
 */
@XmlRootElement
public class ContractObjectParameterUpdateEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractObjectParameterUpdateEvent.class );

    @XmlTransient
    private EntityAttr entityAttr;

    protected ContractObjectParameterUpdateEvent()
    {
    }

    public ContractObjectParameterUpdateEvent( int userId, int contractId, EntityAttr entityAttr )
    {
        super( 0, contractId, userId );
        this.entityAttr = entityAttr;
    }

    public EntityAttr getEntityAttr()
    {
        return entityAttr;
    }
}
