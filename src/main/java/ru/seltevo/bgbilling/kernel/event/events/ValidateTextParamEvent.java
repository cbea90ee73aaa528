package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.ErrorReturnableEvent;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Проверка значения текстового параметра договора: обработчик может вернуть ошибку.
 */
@XmlRootElement
public class ValidateTextParamEvent
    extends LocalEvent
    implements ErrorReturnableEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ValidateTextParamEvent.class );

    private String value;

    private String error;

    protected ValidateTextParamEvent()
    {
    }

    public ValidateTextParamEvent( int contractId, String value )
    {
        super( 0, contractId, -1 );
        this.value = value;
    }

    public String getValue()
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
        sb.append( "; value: " ).append( value );
        sb.append( "; error: " ).append( error );
    }
}
