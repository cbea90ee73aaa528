package ru.seltevo.bgbilling.kernel.event.events.system;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.event.ErrorReturnableEvent;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Закрытие договора: проверка (check) и выполнение в модулях.
 */
@XmlRootElement
public class ContractCloseEvent
    extends LocalEvent
    implements ErrorReturnableEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractCloseEvent.class );

    private Date date;

    private boolean check;

    private String error;

    protected ContractCloseEvent()
    {
    }

    public ContractCloseEvent( int userId, int contractId, Date date, boolean check )
    {
        super( 0, contractId, userId );
        this.date = date;
        this.check = check;
    }

    public Date getDate()
    {
        return date;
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
        sb.append( "; date: " ).append( date );
        sb.append( "; check: " ).append( check );
        sb.append( "; error: " ).append( error );
    }
}
