package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменён статус объекта договора (топик).
 */
@XmlRootElement
public class ContractObjectStatusChangedTopicEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractObjectStatusChangedTopicEvent.class );

    @XmlElement
    private ContractStatus status;

    protected ContractObjectStatusChangedTopicEvent()
    {
    }

    public ContractObjectStatusChangedTopicEvent( ContractStatus status, int userId )
    {
        super( 0, status.getContractId(), userId );
        this.status = status;
    }

    public ContractStatus getStatus()
    {
        return status;
    }
}
