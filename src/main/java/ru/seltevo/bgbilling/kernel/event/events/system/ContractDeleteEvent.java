package ru.seltevo.bgbilling.kernel.event.events.system;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.ErrorReturnableEvent;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Удаление договора: проверка (check) и выполнение в модулях.
 */
@XmlRootElement
public class ContractDeleteEvent
    extends LocalEvent
    implements ErrorReturnableEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractDeleteEvent.class );

    private boolean check;

    private String error;

    protected ContractDeleteEvent()
    {
    }

    public ContractDeleteEvent( int moduleId, int userId, int contractId, boolean check )
    {
        super( moduleId, contractId, userId );
        this.check = check;
    }

    public boolean isCheck()
    {
        return check;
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
        sb.append( "; check: " ).append( check );
        sb.append( "; error: " ).append( error );
    }
}
