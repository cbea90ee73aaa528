package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.ErrorReturnableEvent;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Перед изменением параметра договора: обработчик может вернуть ошибку.
 */
@XmlRootElement
public class ContractParamBeforeChangeEvent
    extends LocalEvent
    implements ErrorReturnableEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractParamBeforeChangeEvent.class );

    private int parameterId;

    private Object value;

    private String error;

    protected ContractParamBeforeChangeEvent()
    {
    }

    public ContractParamBeforeChangeEvent( int userId, int contractId, int parameterId, Object value )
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
        sb.append( "; parameterId: " ).append( parameterId );
        sb.append( "; error: " ).append( error );
    }
}
