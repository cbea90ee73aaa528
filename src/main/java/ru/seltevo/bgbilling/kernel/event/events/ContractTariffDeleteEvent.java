package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Удалён тариф договора.
 */
@XmlRootElement
public class ContractTariffDeleteEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractTariffDeleteEvent.class );

    @XmlAttribute
    private int contractTariffId;

    protected ContractTariffDeleteEvent()
    {
    }

    public ContractTariffDeleteEvent( int userId, int contractId, int contractTariffId )
    {
        super( 0, contractId, userId );
        this.contractTariffId = contractTariffId;
    }

    public int getContractTariffId()
    {
        return contractTariffId;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; contractTariffId: " ).append( contractTariffId );
    }
}
