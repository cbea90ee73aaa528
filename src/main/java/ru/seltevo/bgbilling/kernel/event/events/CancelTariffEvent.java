package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.event.ErrorReturnableEvent;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Отмена перехода на тариф: возврат к предыдущему тарифу договора.
 */
@XmlRootElement
public class CancelTariffEvent
    extends LocalEvent
    implements ErrorReturnableEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( CancelTariffEvent.class );

    private ContractTariff contractTariff;

    private ContractTariff contractTariffPrevious;

    private String message;

    private boolean processed;

    private String error;

    protected CancelTariffEvent()
    {
    }

    public CancelTariffEvent( int userId, int contractId, ContractTariff contractTariff, ContractTariff contractTariffPrevious )
    {
        super( 0, contractId, userId );
        this.contractTariff = contractTariff;
        this.contractTariffPrevious = contractTariffPrevious;
    }

    public ContractTariff getContractTariff()
    {
        return contractTariff;
    }

    public ContractTariff getContractTariffPrevious()
    {
        return contractTariffPrevious;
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
        sb.append( "; message: " ).append( message );
        sb.append( "; processed: " ).append( processed );
        sb.append( "; error: " ).append( error );
    }
}
