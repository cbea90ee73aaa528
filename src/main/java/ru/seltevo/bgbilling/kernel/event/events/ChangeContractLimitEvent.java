package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Изменение лимита договора: обработчик может запретить (message) или выполнить сам (processed).
 */
@XmlRootElement
public class ChangeContractLimitEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ChangeContractLimitEvent.class );

    private String message;

    private boolean processed;

    protected ChangeContractLimitEvent()
    {
    }

    public ChangeContractLimitEvent( int contractId, int userId )
    {
        super( 0, contractId, userId );
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage( String message )
    {
        this.message = message;
    }

    public boolean isProcessed()
    {
        return processed;
    }

    public void setProcessed( boolean processed )
    {
        this.processed = processed;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; message: " ).append( message );
        sb.append( "; processed: " ).append( processed );
    }
}
