package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.ErrorReturnableEvent;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Перед изменением параметра объекта договора: обработчик может вернуть ошибку.
 */
@XmlRootElement
public class ContractObjectParameterBeforeUpdateEvent
    extends LocalEvent
    implements ErrorReturnableEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractObjectParameterBeforeUpdateEvent.class );

    private EntityAttr entityAttr;

    private String error;

    protected ContractObjectParameterBeforeUpdateEvent()
    {
    }

    public ContractObjectParameterBeforeUpdateEvent( int userId, int contractId, EntityAttr entityAttr )
    {
        super( 0, contractId, userId );
        this.entityAttr = entityAttr;
    }

    public EntityAttr getEntityAttr()
    {
        return entityAttr;
    }

    public String getError()
    {
        return error;
    }

    public void setError( String error )
    {
        this.error = error;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; error: " ).append( error );
    }
}
