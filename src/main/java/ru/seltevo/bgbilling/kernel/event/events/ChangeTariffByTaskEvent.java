package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.event.ErrorReturnableEvent;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.common.SerialUtils;

/**
 * Смена тарифа договора по заданию (переход в группе тарифов).
 */
@XmlRootElement
public class ChangeTariffByTaskEvent
    extends LocalEvent
    implements ErrorReturnableEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ChangeTariffByTaskEvent.class );

    private TariffGroup tariffGroup;

    private ContractTariff fromContractTariff;

    private TariffPlan toTariffPlan;

    private Date date;

    private String message;

    private boolean processed;

    private String error;

    protected ChangeTariffByTaskEvent()
    {
    }

    public ChangeTariffByTaskEvent( int userId, int contractId, TariffGroup tariffGroup, ContractTariff fromContractTariff, TariffPlan toTariffPlan, Date date )
    {
        super( 0, contractId, userId );
        this.tariffGroup = tariffGroup;
        this.fromContractTariff = fromContractTariff;
        this.toTariffPlan = toTariffPlan;
        this.date = date;
    }

    public TariffGroup getTariffGroup()
    {
        return tariffGroup;
    }

    public ContractTariff getFromContractTariff()
    {
        return fromContractTariff;
    }

    public TariffPlan getToTariffPlan()
    {
        return toTariffPlan;
    }

    public Date getDate()
    {
        return date;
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
        sb.append( "; message: " ).append( message );
        sb.append( "; processed: " ).append( processed );
        sb.append( "; error: " ).append( error );
    }
}
