package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменён параметр договора.
 */
@XmlRootElement
public class ContractParamChangedEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractParamChangedEvent.class );

    @XmlAttribute
    private int parameterId;

    @XmlTransient
    private Object value;

    protected ContractParamChangedEvent()
    {
    }

    public ContractParamChangedEvent( int userId, int contractId, int parameterId, Object value )
    {
        super( 0, contractId, userId );
        this.parameterId = parameterId;
        this.value = value;
    }

    public int getParameterId()
    {
        return parameterId;
    }

    public Object getValue()
    {
        return value;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; parameterId: " ).append( parameterId );
    }
}
