package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие перед удалением услуги договора.
 */
@XmlRootElement
public class BeforeServiceDeleteEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( BeforeServiceDeleteEvent.class );

    private ContractService contractService;

    protected BeforeServiceDeleteEvent()
    {
    }

    public BeforeServiceDeleteEvent( int userId, ContractService contractService )
    {
        super( 0, -1, userId );
        this.contractService = contractService;
    }

    public ContractService getContractService()
    {
        return contractService;
    }
}
