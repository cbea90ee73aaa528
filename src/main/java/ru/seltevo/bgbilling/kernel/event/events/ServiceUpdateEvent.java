package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Добавлена или изменена услуга договора.
 */
@XmlRootElement
public class ServiceUpdateEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ServiceUpdateEvent.class );

    @XmlTransient
    private ContractService contractService;

    protected ServiceUpdateEvent()
    {
    }

    public ServiceUpdateEvent( int userId, ContractService contractService )
    {
        super( 0, -1, userId );
        this.contractService = contractService;
    }

    public ContractService getContractService()
    {
        return contractService;
    }
}
