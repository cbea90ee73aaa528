package ru.seltevo.bgbilling.kernel.event.events.system;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.event.ErrorReturnableEvent;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Создание договора по шаблону: проверка (check) и выполнение в модулях.
 */
@XmlRootElement
public class ContractCreateEvent
    extends LocalEvent
    implements ErrorReturnableEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractCreateEvent.class );

    private ContractPattern pattern;

    private Map<String, Object> params;

    private boolean check;

    private Date dateFrom;

    private Date dateTo;

    private String error;

    protected ContractCreateEvent()
    {
    }

    public ContractCreateEvent( int userId, int contractId, ContractPattern pattern, Map<String, Object> params, boolean check )
    {
        super( 0, contractId, userId );
        this.pattern = pattern;
        this.params = params;
        this.check = check;
    }

    public ContractPattern getPattern()
    {
        return pattern;
    }

    public Map<String, Object> getParams()
    {
        return params;
    }

    public boolean isCheck()
    {
        return check;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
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
        sb.append( "; dateFrom: " ).append( dateFrom );
        sb.append( "; dateTo: " ).append( dateTo );
        sb.append( "; error: " ).append( error );
    }
}
