package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Добавлен или изменён тариф договора.
 */
@XmlRootElement
public class ContractTariffUpdateEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractTariffUpdateEvent.class );

    @XmlElement
    private ContractTariff contractTariff;

    @XmlAttribute
    private boolean add;

    protected ContractTariffUpdateEvent()
    {
    }

    public ContractTariffUpdateEvent( int userId, int contractId, ContractTariff contractTariff, boolean add )
    {
        super( 0, contractId, userId );
        this.contractTariff = contractTariff;
        this.add = add;
    }

    public ContractTariff getContractTariff()
    {
        return contractTariff;
    }

    public boolean isAdd()
    {
        return add;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; add: " ).append( add );
    }
}
